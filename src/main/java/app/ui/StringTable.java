/*
 * Fills a static table of 226 interface strings from the text given by AboutInfo.textFor(0), one
 * entry per CR-LF terminated line. Other classes read the entries by index. An empty line becomes
 * "???", and text after the last CR or beyond entry 226 is not stored. Slots past the last line
 * stay null. When no text is available, every entry is "?".
 */
package app.ui;

public final class StringTable {

    public static String[] strings;

    public static void loadStrings() {
        strings = new String[226];
        AboutInfo src = new AboutInfo();
        String encoded;
        if ((encoded = src.textFor(0)) != null) {
            int len = encoded.length();
            int start = 0;
            int count = 0;
            // Entries are separated by "\r\n"; the '\n' after each '\r' is skipped.
            for (int pos = 0; (pos < len) & (count < 226); pos++) {
                // Example: for "ab\r\n\r\n" the CR at 2 stores "ab" and sets start to 4. The CR at
                // 4 equals start, so entry 1 becomes "???", and pos is bumped past the LF.
                if (encoded.charAt(pos) == 13) {
                    if (start < pos) {
                        String part = encoded.substring(start, pos++);
                        start = pos + 1;
                        strings[count] = part;
                    } else {
                        strings[count] = "???";
                        start = ++pos + 1;
                    }
                    count++;
                }
            }
            // A collection is requested once the encoded text is no longer needed.
            System.gc();
        } else {
            for (int fill = 0; fill < 226; fill++) {
                strings[fill] = "?";
            }
        }
    }

    public static void cleanup() {
        // Drops the table; loadStrings must run again before any entry is used.
        strings = null;
    }
}
