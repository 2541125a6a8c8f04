package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.CommandInterceptor;

public final class AboutInfo {
    public String[] titles;
    public String[] texts;

    public AboutInfo() {
        reset();
    }

    private void reset() {
        this.titles = null;
        this.texts = null;
    }

    /**
     * Replaces both arrays with fresh five-entry arrays, so callers holding the old arrays keep
     * the old content. Titles and texts are parallel: titles[i] labels texts[i].
     */
    public final void fill() {
        reset();
        this.titles = new String[5];
        this.texts = new String[5];
        this.titles[0] = "KD Player";
        this.texts[0] = new StringBuffer().append(StringTable.strings[61]).append(" ").append("01.12.2008").toString();
        this.titles[1] = StringTable.strings[62];
        this.texts[1] = "0.9.6";
        this.titles[2] = StringTable.strings[63];
        this.texts[2] = "© 2004-2008 by Sample Author\n(Example Country, Example Town)";
        this.titles[3] = "WebMoney:";
        this.texts[3] = "R000000000000\nU000000000000\nZ000000000000\nE000000000000";
        Runtime rt = Runtime.getRuntime();
        // A collection is requested before the heap figures are read, so the free-memory figure
        // reflects memory left after garbage can be reclaimed.
        rt.gc();
        long free_mem = rt.freeMemory();
        long all_mem = rt.totalMemory();
        this.titles[4] = StringTable.strings[64];
        // Shows total heap and then free heap on two lines, each number followed by
        // StringTable.strings[58] as its unit.
        this.texts[4] = new StringBuffer().append(StringTable.strings[65]).append(" ").append(all_mem).append(" ").append(StringTable.strings[58]).append("\n").append(StringTable.strings[66]).append(" ").append(free_mem).append(" ").append(StringTable.strings[58]).toString();
    }

    /**
     * Accepts ids 0 to 6; for example 3 reads "/lang/text3.lng". Returns null for any other id, a
     * missing resource, an empty file or any I/O failure.
     */
    public final String textFor(int idLang) {
        String result = null;
        if (((idLang >= 0 ? 1 : 0) & (idLang < 7 ? 1 : 0)) != 0) {
            try {
                InputStream is = CommandInterceptor.getResourceAsStream(getClass(), new StringBuffer().append("/lang/text").append(idLang).append(".lng").toString(), 98, 0);
                if (is == null) {
                    return null;
                }
                // skip the UTF-8 byte order mark
                is.skip(3L);
                // The rest is read until the stream ends, since available() and a single read may
                // give only part of it; the first three bytes were already skipped.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                byte[] tmpArray = out.toByteArray();
                is.close();
                if (tmpArray.length > 0) {
                    result = new String(tmpArray, "UTF-8");
                }
            } catch (Exception exp) {
                result = null;
            }
        }
        return result;
    }
}
