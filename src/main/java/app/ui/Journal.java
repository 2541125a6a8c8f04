/*
 * Keeps an in-memory music library as parallel Vectors indexed by song number, plus named
 * playlists, rule-based lists, a favourites list and a set of scanned folders, and persists each change
 * through SaveData. Songs enter through addSong, addSongWithDetails or addSongs, which also
 * expands playlist files, and folder scans run on a SearchThread. syncWithDisk later reloads every
 * entry, drops songs whose load reports a playback error, and picks up new files from the recent
 * folders. The browse getters build sorted, de-duplicated name arrays, and the song getters also
 * leave selectedIndices mapping each displayed row to a song number, so callers must read that
 * field right after the getter that filled it. Nearly every reader first calls alignVectors so the
 * metadata vectors are at least as long as paths.
 */
package app.ui;

import java.util.Vector;

/**
 * A song number is a position in paths, and it is shared by titles, artists, albums and durations.
 * Every stored copy of a song number, in plainIndices, specialIndices, favoriteIndices and each
 * Playlist, must be shifted when a song is removed, and removeSongAt does that shifting.
 */
public final class Journal {
    /**
     * Authoritative song list: its size is the song count, and alignVectors pads the other
     * metadata vectors to match it.
     */
    public Vector paths;
    public Vector titles;
    public Vector artists;
    public Vector albums;
    /**
     * Integer seconds per song, with 0 used as padding by alignVectors.
     */
    public Vector durations;
    /**
     * Song numbers whose TrackInfo file type was 0. They are kept separate from specialIndices,
     * and removeSongAt renumbers both.
     */
    public Vector plainIndices;
    /**
     * Display text per favourite, kept position-for-position with favoriteIndices.
     */
    public Vector favoriteTitles;
    public Vector favoriteIndices;
    /**
     * Playlist objects, each holding a name and a Vector of Integer song numbers.
     */
    public Vector playlists;
    /**
     * PlaylistItem rule lists, whose matching songs RuleFilter computes on demand.
     */
    public Vector lists;
    public Vector specialIndices;
    /**
     * Maps each row of the array last returned by a song or favourites getter back to its song number.
     * It is null after clearAll and until one of those getters runs.
     */
    public int[] selectedIndices;
    public Vector recentPaths;
    /**
     * Folder handed from scanInBackground to SearchThread, which clears it when the scan finishes.
     */
    public String pendingPath;
    /**
     * Checked by every loop in syncWithDisk. That method resets it to false on entry, so only a
     * set made during the run stops the run.
     */
    public boolean cancelled;

    /**
     * Every Vector starts empty, while selectedIndices and pendingPath stay null until used.
     */
    public Journal() {
        this.paths = new Vector();
        this.titles = new Vector();
        this.artists = new Vector();
        this.albums = new Vector();
        this.durations = new Vector();
        this.plainIndices = new Vector();
        this.favoriteTitles = new Vector();
        this.favoriteIndices = new Vector();
        this.playlists = new Vector();
        this.lists = new Vector();
        this.specialIndices = new Vector();
        this.recentPaths = new Vector();
    }

    public final int getCount() {
        return this.paths.size();
    }

    /**
     * Collects each distinct artist of the non-.amr songs, with a missing artist counted as the
     * empty string. Duplicates are found case-insensitively by findIndex, so the first spelling
     * seen wins. Returns null when the artists vector is empty.
     */
    public final String[] getArtists() {
        int l = this.artists.size();
        if (l < 1) {
            return null;
        }

        Vector artistList = new Vector();
        // Aligning first guarantees that artists.elementAt(i) exists for every path index read
        // below.
        alignVectors();
        l = this.paths.size();

        for (int i = 0; i < l; ++i) {
            String p = (String) this.paths.elementAt(i);
            String lowerP = p.toLowerCase();

            // The extension is tested on the lowercased path, so .AMR files are skipped as well.
            if (!lowerP.endsWith(".amr")) {
                String a = (String) this.artists.elementAt(i);

                if (a == null) {
                    a = "";
                }

                int found = findIndex(artistList, a);
                if (found == -1) {
                    artistList.addElement(a);
                }
            }
        }

        int n = artistList.size();

        String[] residual = new String[n];

        for (int i = 0; i < n; ++i) {
            residual[i] = (String) artistList.elementAt(i);
        }

        // residual is returned as the sorter leaves it, and the index array the sorter returns is
        // not needed here.
        IndexSorter sorter = new IndexSorter();
        sorter.sortIndices(residual);

        String X = null;
        int target = 0;

        // De-duplication leaves at most one empty name. After sorting, this loop puts
        // StringTable.strings[16] at the front in its place. For example, sorted ["ABBA", "",
        // "Queen"] becomes [strings[16], "ABBA", "Queen"], because the former front entry moves
        // into the empty slot. Sorted ["", "ABBA"] takes the else branch and becomes [strings[16],
        // "ABBA"]. Entries are never null here, because nulls were turned into "" before they were
        // added.
        while (target < residual.length) {
            if (residual[target].length() < 1) {
                if (target != 0) {
                    // Swapping
                    X = residual[0];
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    residual[target] = null;
                    residual[target] = X;
                    break;
                }
                else {
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    break;
                }
            }
            ++target;
        }

        System.gc();
        return residual;
    }

    /**
     * Works like getArtists, but on album names, and it also skips null paths. Returns null when
     * the albums vector is empty, and an empty array when every song is skipped.
     */
    public final String[] getAlbums() {
        String p;
        String a;
        int l = this.albums.size();
        if (l < 1) {
            return null;
        }

        Vector albumList = new Vector();
        alignVectors();
        l = this.paths.size();

        for (int i = 0; i < l; ++i) {
            p = (String) this.paths.elementAt(i);
            if (p == null) {
                continue;
            }
            String lowerP = p.toLowerCase();
            if (lowerP.endsWith(".amr")) continue;

            a = (String) this.albums.elementAt(i);
            if (a == null) {
                a = "";
            }
            if (findIndex(albumList, a) != -1) continue;
            albumList.addElement(a);
        }

        int n = albumList.size();

        String[] residual = new String[n];

        for (int i = 0; i < n; ++i) {
            residual[i] = (String) albumList.elementAt(i);
        }

        IndexSorter sorter = new IndexSorter();
        sorter.sortIndices(residual);

        String X = null;
        int target = 0;

        // Same front placement of StringTable.strings[16] for the single empty album name as in
        // getArtists.
        while (target < residual.length) {
            if (residual[target].length() < 1) {
                if (target != 0) {
                    // Swapping
                    X = residual[0];
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    residual[target] = null;
                    residual[target] = X;
                    break;
                }
                else {
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    break;
                }
            }
            ++target;
        }

        System.gc();
        return residual;
    }

    /**
     * Lists the distinct albums of one artist, with the artist matched by exact, case-sensitive
     * compareTo. Albums are de-duplicated case-insensitively. Unlike the other getters it returns
     * an empty array, not null, when nothing matches.
     */
    public final String[] albumsOfArtist(String artist) {
        Vector albumList = new Vector();
        alignVectors();

        // This is a reference comparison, so only the very placeholder object placed by getArtists
        // maps back to "". That mapping lets the row chosen for songs without an artist find those
        // songs.
        if (artist == StringTable.strings[16]) {
            artist = "";
        }

        int albumCount = this.albums.size();
        for (int i = 0; i < albumCount; ++i) {
            String p = (String) this.paths.elementAt(i);
            String lowerP = p.toLowerCase();
            if (lowerP.endsWith(".amr")) continue;

            String a = (String) this.artists.elementAt(i);
            if (a == null) {
                a = "";
            }

            if (a.compareTo(artist) != 0) continue;

            String s = (String) this.albums.elementAt(i);
            if (s == null) {
                s = "";
            }

            int found = findIndex(albumList, s);
            if (found == -1) {
                albumList.addElement(s);
            }
        }

        String[] residual = null;

        residual = new String[albumList.size()];

        for (int i = 0; i < residual.length; ++i) {
            residual[i] = (String) albumList.elementAt(i);
        }

        IndexSorter sorter = new IndexSorter();
        sorter.sortIndices(residual);

        // The album named "" gets the same front placement as in getArtists.
        int target = 0;
        String X = null;

        while (target < residual.length) {
            if (residual[target].length() < 1) {
                if (target != 0) {
                    // Swapping
                    X = residual[0];
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    residual[target] = null;
                    residual[target] = X;
                    break;
                }
                else {
                    residual[0] = null;
                    residual[0] = StringTable.strings[16];
                    break;
                }
            }
            ++target;
        }

        System.gc();
        return residual;
    }

    /**
     * Returns the titles of one artist's non-.amr songs, ordered by file base name rather than by
     * title. It also rebuilds selectedIndices so that row i plays song selectedIndices[i].
     */
    public final String[] getSongsByArtist(String artist) {
        if (artist == null) {
            return null;
        }

        Vector titleList = new Vector();
        alignVectors();

        // The placeholder row from getArtists stands for songs whose artist is empty.
        if (artist == StringTable.strings[16]) {
            artist = "";
        }

        for (int i = 0; i < this.titles.size(); ++i) {
            String p = (String) this.paths.elementAt(i);
            String lowerP = p.toLowerCase();
            if (!lowerP.endsWith(".amr")) {
                String a = (String) this.artists.elementAt(i);

                if (a == null) {
                    a = "";
                }

                if (a.compareTo(artist) == 0) {
                    // The song number is stored instead of a name, because the final order is
                    // known only after sorting.
                    titleList.addElement(new Integer(i));
                }
            }
        }

        String[] residual = null;

        residual = new String[titleList.size()];

        // The sort keys are file base names taken from the stored paths.
        for (int i = 0; i < residual.length; ++i) {
            String p = getPath((Integer) titleList.elementAt(i));
            residual[i] = TextUtil.fileBaseName(p);
        }

        IndexSorter sorter = new IndexSorter();
        int[] sortedIndices = sorter.sortIndices(residual);

        // The sorter's result is read as the original position of each sorted row. Example: songs
        // 4 (b.mp3, title Zulu) and 9 (a.mp3, title Alpha) give keys [b, a] and sortedIndices [1,
        // 0]. That yields selectedIndices [9, 4] and residual [Alpha, Zulu].
        if (sortedIndices != null) {
            // selectedIndices is replaced only when the sorter returns an array. Otherwise the
            // previous mapping stays in place, and residual keeps the base names.
            this.selectedIndices = null;
            this.selectedIndices = new int[sortedIndices.length];

            for (int i = 0; i < this.selectedIndices.length; ++i) {
                this.selectedIndices[i] = ((Integer) titleList.elementAt(sortedIndices[i]))
                        .intValue();
                residual[i] = null;
                residual[i] = getTitle(this.selectedIndices[i]);
            }
        }

        System.gc();
        return residual;
    }

    /**
     * Same flow as getSongsByArtist, but a song must match both artist and album exactly, with
     * case-sensitive compareTo. The non-short-circuit | tests both arguments, and null for either
     * returns null.
     */
    public final String[] tracksOfAlbum(String artist, String album) {
        if ((artist == null | album == null)) {
            return null;
        }

        Vector titleList = new Vector();
        alignVectors();

        // Each placeholder object is mapped to "" separately, so a placeholder row chosen for the
        // artist and for the album both work.
        if (artist == StringTable.strings[16]) {
            artist = "";
        }
        if (album == StringTable.strings[16]) {
            album = "";
        }

        int itemCount = this.titles.size();
        for (int i = 0; i < itemCount; ++i) {
            String p = (String) this.paths.elementAt(i);
            String lowerP = p.toLowerCase();
            if (lowerP.endsWith(".amr")) continue;

            String a = (String) this.artists.elementAt(i);

            if (a == null) {
                a = "";
            }

            if (a.compareTo(artist) != 0) continue;

            String b = (String) this.albums.elementAt(i);

            if (b == null) {
                b = "";
            }

            if (b.compareTo(album) != 0) continue;

            titleList.addElement(new Integer(i));
        }

        String[] residual = null;

        residual = new String[titleList.size()];

        for (int i = 0; i < residual.length; ++i) {
            String p = getPath((Integer) titleList.elementAt(i));
            residual[i] = TextUtil.fileBaseName(p);
        }

        IndexSorter sorter = new IndexSorter();
        int[] sortedIndices = sorter.sortIndices(residual);

        if (sortedIndices != null) {
            this.selectedIndices = null;
            this.selectedIndices = new int[sortedIndices.length];

            for (int i = 0; i < this.selectedIndices.length; ++i) {
                this.selectedIndices[i] = ((Integer) titleList.elementAt(sortedIndices[i]))
                        .intValue();
                residual[i] = null;
                residual[i] = getTitle(this.selectedIndices[i]);
            }
        }

        System.gc();
        return residual;
    }

    /**
     * Sorts the titles of the plain songs and maps the rows back through plainIndices. Returns
     * null when there are none.
     */
    public final String[] getPlainSongs() {
        Integer i;
        int l = this.plainIndices.size();
        if (l < 1) {
            return null;
        }

        String[] residual = new String[l];
        alignVectors();

        for (int a = 0; a < l; a++) {
            i = (Integer) this.plainIndices.elementAt(a);
            // getTitle falls back to the file base name, so a song with an empty title still gets
            // a sort key.
            residual[a] = getTitle(i.intValue());
        }
        IndexSorter sorter = new IndexSorter();
        int[] sortedIndices = sorter.sortIndices(residual);

        // The titles themselves are the sort keys. Only the index map is rebuilt here, and
        // residual is returned as the sorter left it.
        if (sortedIndices != null) {
            this.selectedIndices = null;
            this.selectedIndices = new int[sortedIndices.length];

            for (int b = 0; b < this.selectedIndices.length; b++) {
                i = (Integer) this.plainIndices.elementAt(sortedIndices[b]);
                this.selectedIndices[b] = i.intValue();
            }
        }

        return residual;
    }

    /**
     * Lists the non-.amr songs of one album by exact, case-sensitive match, whatever the artist.
     * It sorts by file base name, shows titles, and rebuilds selectedIndices the same way as
     * getSongsByArtist.
     */
    public final String[] albumTracks(String album) {
        if (album == null) {
            return null;
        }

        Vector titleList = new Vector();
        alignVectors();

        if (album == StringTable.strings[16]) {
            album = "";
        }

        int tk = this.albums.size();
        for (int i = 0; i < tk; ++i) {
            String p = (String) this.paths.elementAt(i);
            String lowerP = p.toLowerCase();
            if (lowerP.endsWith(".amr")) continue;

            String a = (String) this.albums.elementAt(i);

            if (a == null) {
                a = "";
            }

            if (a.compareTo(album) != 0) continue;
            titleList.addElement(new Integer(i));
        }

        String[] residual = null;

        residual = new String[titleList.size()];

        for (int i = 0; i < residual.length; ++i) {
            String p = getPath((Integer) titleList.elementAt(i));
            residual[i] = TextUtil.fileBaseName(p);
        }

        IndexSorter sorter = new IndexSorter();
        int[] sortedIndices = sorter.sortIndices(residual);

        if (sortedIndices != null) {
            this.selectedIndices = null;
            this.selectedIndices = new int[sortedIndices.length];

            for (int i = 0; i < this.selectedIndices.length; ++i) {
                this.selectedIndices[i] = ((Integer) titleList.elementAt(sortedIndices[i]))
                        .intValue();
                residual[i] = null;
                residual[i] = getTitle(this.selectedIndices[i]);
            }
        }

        System.gc();
        return residual;
    }

    /**
     * Lists the special-type songs by file base name, which is both the sort key and the displayed
     * text. No title replacement takes place.
     */
    public final String[] getSpecialSongs() {
        String p;
        int l = this.specialIndices.size();
        if (l < 1) {
            return null;
        }

        String[] residual = new String[l];
        alignVectors();

        for (int a = 0; a < l; ++a) {
            Integer i = (Integer) this.specialIndices.elementAt(a);
            p = (String) this.paths.elementAt(i.intValue());
            residual[a] = TextUtil.fileBaseName(p);
        }

        IndexSorter sorter = new IndexSorter();
        int[] sortedIndices = sorter.sortIndices(residual);

        // Each sorted row is translated through specialIndices, so selectedIndices holds song
        // numbers, not positions in specialIndices.
        if (sortedIndices != null) {
            this.selectedIndices = null;
            this.selectedIndices = new int[sortedIndices.length];

            for (int b = 0; b < this.selectedIndices.length; ++b) {
                Integer i = (Integer) this.specialIndices.elementAt(sortedIndices[b]);
                this.selectedIndices[b] = i.intValue();
            }
        }

        return residual;
    }

    /**
     * Linear, case-insensitive search that returns the first position whose element equals k after
     * both pass through TextUtil.toUpperRussian. A null k is searched as "", and a null or empty
     * vector gives -1. Every element must be a String.
     */
    private static int findIndex(Vector vector, String k) {
        int ret = -1;

        if (k == null) {
            k = "";
        }

        if (vector != null) {
            int i = vector.size();

            if (i < 1) {
                return -1;
            }

            String x = TextUtil.toUpperRussian(k);

            for (int a = 0; a < i; ++a) {
                String y = TextUtil.toUpperRussian((String) vector.elementAt(a));

                if (x.equals(y)) {
                    ret = a;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the existing song number when the path is already known, compared
     * case-insensitively. Otherwise it loads tags with TrackInfo, appends one entry to each
     * parallel vector, and files the new number under plainIndices or specialIndices. A null path
     * returns -1.
     */
    public final int addSong(String path) {
        int ret = -1;

        if (path != null) {
            // The vectors are aligned before appending, so the new song gets the same position in
            // every vector.
            alignVectors();
            ret = findIndex(this.paths, path);

            if (ret != -1) {
                return ret;
            }

            TrackInfo fnd = new TrackInfo();
            fnd.load(path, false);

            // The path stored is the one TrackInfo reports, fnd.filePath, not necessarily the
            // argument string.
            this.paths.addElement(fnd.filePath);

            if (fnd.title != null) {
                this.titles.addElement(fnd.title);
            } else {
                this.titles.addElement("");
            }

            if (fnd.artist != null) {
                this.artists.addElement(fnd.artist);
            } else {
                this.artists.addElement("");
            }

            if (fnd.album != null) {
                this.albums.addElement(fnd.album);
            } else {
                this.albums.addElement("");
            }

            this.durations.addElement(new Integer(fnd.durationSeconds));
            ret = this.paths.size() - 1;

            // Any file type other than 0 goes to specialIndices, unlike addSongWithDetails, which
            // files only type 1 there.
            if (fnd.fileType == 0) {
                this.plainIndices.addElement(new Integer(ret));
            } else {
                this.specialIndices.addElement(new Integer(ret));
            }
        }
        return ret;
    }

    /**
     * Appends a song with metadata the caller already has, so no TrackInfo load happens. When
     * checkPath is false, the duplicate search is skipped and the caller must ensure the path is
     * new. Null metadata strings are stored as "".
     */
    public final int addSongWithDetails(String path, boolean checkPath,
            String artist, String title, String album,
            int duration) {
        int ret = -1;

        if (path != null) {
            alignVectors();

            if (checkPath) {
                ret = findIndex(this.paths, path);
            } else {
                ret = -1;
            }

            if (ret != -1) {
                return ret;
            }

            if (path != null) {
                this.paths.addElement(path);
            } else {
                this.paths.addElement("");
            }

            if (title != null) {
                this.titles.addElement(title);
            } else {
                this.titles.addElement("");
            }

            if (artist != null) {
                this.artists.addElement(artist);
            } else {
                this.artists.addElement("");
            }

            if (album != null) {
                this.albums.addElement(album);
            } else {
                this.albums.addElement("");
            }

            this.durations.addElement(new Integer(duration));
            // The type is derived from the path alone. Types other than 0 and 1 leave the song out
            // of both index lists, although it is still in paths.
            int ft = TrackInfo.fileTypeOf(path);

            if (ft == 0) {
                this.plainIndices.addElement(new Integer(this.paths.size() - 1));
            } else if (ft == 1) {
                this.specialIndices.addElement(new Integer(this.paths.size() - 1));
            }

            ret = this.paths.size() - 1;
        }
        return ret;
    }

    /**
     * Returns the song numbers for the given paths in input order, or null for a null array. Null
     * entries are skipped. A path ending in the first M3U extension, matched case-insensitively,
     * is expanded into the indices its playlist holds. Other paths go through addSong, so an
     * already known song contributes its existing number.
     */
    public final int[] addSongs(String[] items) {
        if (items != null) {
            int i = 0;
            int a = 0;
            int b = 0;
            M3uPlaylistFile file = null;
            Vector tmp = new Vector();

            for (i = 0; i < items.length; ++i) {
                if (items[i] == null) {
                    continue;
                }

                String s = items[i].toLowerCase();

                if (s.endsWith(M3uPlaylistFile.extensions[0])) {
                    file = new M3uPlaylistFile();
                    // A non-null return from loadFromFile is treated as failure, and that file
                    // then adds nothing.
                    String s2 = file.loadFromFile(this, items[i]);
                    if (s2 != null) {
                        continue;
                    }
                    b = file.playlist.indices.size();

                    for (a = 0; a < b; ++a) {
                        tmp.addElement(file.playlist.indices.elementAt(a));
                    }

                    continue;
                }

                int r = addSong(items[i]);
                // Paths that addSong rejects with -1 are dropped, so the result can be shorter
                // than items.
                if (r != -1) {
                    tmp.addElement(new Integer(r));
                }
            }

            int[] results = new int[tmp.size()];

            for (i = 0; i < results.length; ++i) {
                results[i] = ((Integer) tmp.elementAt(i)).intValue();
            }

            return results;
        }

        return null;
    }

    /**
     * Scans pendingPath for files with TrackInfo.extensions and adds every result through
     * addSongs.
     */
    private class SearchThread implements Runnable {
        SearchThread() {
        }

        public final void run() {
            String[] paths = null;
            // AppController.alternativeScan chooses between FileBrowser.listFiles and
            // FileBrowser.findFiles for the scan.
            if (!AppController.alternativeScan) {
                FileBrowser browser = new FileBrowser();

                paths = browser.listFiles(Journal.this.pendingPath, false,
                        TrackInfo.extensions, true, false);
            } else {
                FileBrowser browser = new FileBrowser();

                paths = browser.findFiles(Journal.this.pendingPath,
                        TrackInfo.extensions);
            }

            Journal.this.addSongs(paths);
            // Clearing happens after addSongs, so pendingPath stays set for the whole scan.
            Journal.this.pendingPath = null;
        }
    }

    /**
     * Despite running on a new Thread, the join makes the caller wait until the scan ends. Any
     * exception from join is ignored, and the library groups are then saved whether or not the
     * scan added anything.
     */
    private void scanInBackground(String path) {
        this.pendingPath = null;
        this.pendingPath = path;
        SearchThread t = new SearchThread();
        Thread x = new Thread(t);
        x.start();
        try {
            x.join();
        } catch (Exception e) {
        }
        SaveData saver = new SaveData();
        saver.saveEntryGroups(this);
    }

    public final String getPath(int position) {
        try {
            // The non-short-circuit & still gives the right answer, since both bounds are always
            // tested. Out-of-range positions return null.
            if (!((position >= 0) & (position < this.paths.size()))) {
                return null;
            }

            return (String) this.paths.elementAt(position);
        } catch (Exception q) {
        }
        return null;
    }

    /**
     * Returns the stored title, or the file base name when the title is null or empty. A failure
     * while reading triggers alignVectors and returns null.
     */
    public final String getTitle(int p) {
        try {
            if (!((p >= 0) & (p < this.paths.size()))) {
                return null;
            }

            String temp = (String) this.titles.elementAt(p);

            if (temp == null) {
                temp = TextUtil.fileBaseName(getPath(p));
            } else if (temp.length() < 1) {
                temp = TextUtil.fileBaseName(getPath(p));
            }
            return temp;
        } catch (Exception q) {
            alignVectors();
        }
        return null;
    }

    public final String getAlbum(int p) {
        try {
            // The bound is this vector's own size, not paths, so an unaligned albums vector just
            // yields null.
            if (!((p >= 0) & (p < this.albums.size()))) {
                return null;
            }

            return (String) this.albums.elementAt(p);
        } catch (Exception q) {
            alignVectors();
        }
        return null;
    }

    public final String getArtist(int p) {
        try {
            if (!((p >= 0) & (p < this.artists.size()))) {
                return null;
            }

            return (String) this.artists.elementAt(p);
        } catch (Exception q) {
            alignVectors();
        }
        return null;
    }

    /**
     * Returns seconds, or 0 for out-of-range positions, missing values or read failures.
     */
    public final int getDuration(int p) {
        try {
            if (!((p >= 0) & (p < this.paths.size()))) {
                return 0;
            }

            Integer i = (Integer) this.durations.elementAt(p);
            if (i == null) {
                return 0;
            }

            return i.intValue();
        } catch (Exception q) {
            alignVectors();
        }
        return 0;
    }

    /**
     * Sums the durations of the given song numbers. An invalid number raises an exception that
     * stops the loop and returns the partial sum reached so far. A null array gives 0.
     */
    public final int totalDuration(int[] indices) {
        int ret = 0;

        try {
            if (indices != null) {
                for (int x = 0; x < indices.length; ++x) {
                    Integer i = (Integer) this.durations.elementAt(indices[x]);
                    ret += i.intValue();
                }
            }
        } catch (Exception q) {
            alignVectors();
        }
        return ret;
    }

    /**
     * Returns a copy of the folder list, or null when it is empty.
     */
    public final String[] getRecentPaths() {
        String[] ret = null;
        int lim = this.recentPaths.size();
        if (lim > 0) {
            ret = new String[lim];
            for (int a = 0; a < lim; ++a) {
                ret[a] = (String) this.recentPaths.elementAt(a);
            }
        }
        return ret;
    }

    /**
     * Only the folder entry is removed and saved, and songs already found in that folder stay in
     * the library.
     */
    public final void removeRecentPath(int position) {
        if ((position >= 0) & (position < this.recentPaths.size())) {
            this.recentPaths.removeElementAt(position);
            SaveData saver = new SaveData();
            saver.saveVectorRecord(this.recentPaths);
        }
    }

    /**
     * Replaces the folder at position only when the new path is not already listed, compared
     * case-insensitively. It then scans the new folder, blocking until done, and saves the list.
     * Duplicates and out-of-range positions are silently ignored.
     */
    public final void setRecentPath(int position, String path) {
        if ((position >= 0) & (position < this.recentPaths.size())) {
            int i = findIndex(this.recentPaths, path);
            if (i == -1) {
                this.recentPaths.setElementAt(path, position);
                scanInBackground(path);
                SaveData saver = new SaveData();
                saver.saveVectorRecord(this.recentPaths);
            }
        }
    }

    /**
     * Adds and scans a folder unless it is already listed, compared case-insensitively. Unlike
     * setRecentPath, this has no position to check.
     */
    public final void addRecentPath(String path) {
        if (path != null) {
            int i = findIndex(this.recentPaths, path);
            if (i == -1) {
                this.recentPaths.addElement(path);
                scanInBackground(path);
                SaveData saver = new SaveData();
                saver.saveVectorRecord(this.recentPaths);
            }
        }
    }

    /**
     * Returns the playlist names in storage order, or null when there are no playlists.
     */
    public final String[] getPlaylistNames() {
        String[] ret = null;
        if (this.playlists.size() < 1) {
            return null;
        }

        ret = new String[this.playlists.size()];

        for (int a = 0; a < ret.length; ++a) {
            Playlist p = (Playlist) this.playlists.elementAt(a);
            ret[a] = p.name;
        }

        return ret;
    }

    public final int playlistCount() {
        return this.playlists.size();
    }

    /**
     * This is an exact, case-sensitive match, unlike findIndex. The loop keeps going after a hit
     * but still returns true.
     */
    public final boolean hasPlaylistName(String q) {
        if (q != null) {
            String[] a = getPlaylistNames();
            if (a != null) {
                boolean k = false;

                for (int i = 0; i < a.length; ++i) {
                    if (q.compareTo(a[i]) == 0) {
                        k = true;
                    }
                }

                return k;
            }
        }

        return false;
    }

    /**
     * Rejects null and duplicate names with false. Otherwise it appends an empty playlist and
     * saves the player records. The name check is skipped when no playlists exist, because there
     * is nothing to collide with.
     */
    public final boolean addPlaylist(AppController mainApp, String name) {
        if (name == null) {
            return false;
        }

        int l = this.playlists.size();

        if (l > 0) {
            boolean s = hasPlaylistName(name);

            if (s) {
                return false;
            }

            Playlist np = new Playlist();
            np.name = name;
            this.playlists.addElement(np);
        } else {
            Playlist np = new Playlist();
            np.name = name;
            this.playlists.addElement(np);
        }

        SaveData saver = new SaveData();
        saver.savePlayerRecords(mainApp);
        return true;
    }

    /**
     * Reorders the playlist at position through PlaylistOrder, using mainApp.library rather than
     * this instance, and then saves. An invalid position throws from elementAt.
     */
    public final void sortPlaylist(AppController mainApp, int position,
            byte sortOrder) {
        PlaylistOrder axis = new PlaylistOrder();
        Playlist lst = (Playlist) this.playlists.elementAt(position);
        axis.reorder(mainApp.library, lst, sortOrder, 0);
        this.playlists.setElementAt(lst, position);
        SaveData saver = new SaveData();
        saver.savePlayerRecords(mainApp);
    }

    public final Playlist playlistAt(int p) {
        Playlist lst = (Playlist) this.playlists.elementAt(p);
        return lst;
    }

    /**
     * Copies a playlist's song numbers into an int array, which has length 0 for an empty
     * playlist.
     */
    public final int[] playlistTracks(int p) {
        int[] indices = null;

        Playlist lst = playlistAt(p);

        if (lst != null) {
            indices = new int[lst.indices.size()];

            Integer t = null;

            for (int i = 0; i < indices.length; ++i) {
                t = (Integer) lst.indices.elementAt(i);
                indices[i] = t.intValue();
            }
        }
        return indices;
    }

    /**
     * Appends the given song numbers to a playlist in order, without removing duplicates, and then
     * saves.
     */
    public final void addToPlaylist(AppController mainApp, int index,
            int[] indices) {
        Playlist p = (Playlist) this.playlists.elementAt(index);

        if (p != null) {
            int i = indices.length;

            for (int a = 0; a < i; ++a) {
                p.indices.addElement(new Integer(indices[a]));
            }
            this.playlists.setElementAt(p, index);
            SaveData saver = new SaveData();
            saver.savePlayerRecords(mainApp);
        }
    }

    /**
     * Returns the song number at position x of a playlist. An x outside the playlist throws from
     * elementAt.
     */
    public final int playlistTrackAt(int playlistIndex, int x) {
        int indice = -1;

        Playlist p = (Playlist) this.playlists.elementAt(playlistIndex);

        if (p != null) {
            Integer k = (Integer) p.indices.elementAt(x);
            indice = k.intValue();
        }

        return indice;
    }

    public final void removeFromPlaylist(AppController mainApp,
            int playlistIndex, int x) {
        Playlist p = (Playlist) this.playlists.elementAt(playlistIndex);

        if (p != null) {
            p.indices.removeElementAt(x);
            this.playlists.setElementAt(p, playlistIndex);
            SaveData saver = new SaveData();
            saver.savePlayerRecords(mainApp);
        }
    }

    public final void clearPlaylist(AppController mainApp, int playlistIndex) {
        Playlist p = (Playlist) this.playlists.elementAt(playlistIndex);

        if (p != null) {
            p.indices.removeAllElements();
            this.playlists.setElementAt(p, playlistIndex);
            SaveData saver = new SaveData();
            saver.savePlayerRecords(mainApp);
        }
    }

    /**
     * Returns 2 for a null or empty name and 1 when any playlist already has that exact name,
     * including the playlist being renamed. It returns 0 after renaming and saving.
     */
    public final byte renamePlaylist(AppController mainApp, int playlistIndex,
            String newName) {
        if (newName == null) {
            return 2;
        }

        if (newName.length() < 1) {
            return 2;
        }

        boolean k = hasPlaylistName(newName);
        if (k) {
            return 1;
        }

        Playlist p = playlistAt(playlistIndex);
        if (p != null) {
            p.name = null;
            p.name = newName;
        }
        this.playlists.setElementAt(p, playlistIndex);
        SaveData saver = new SaveData();
        saver.savePlayerRecords(mainApp);

        return 0;
    }

    /**
     * Playlists are addressed only by position, so later positions shift down by one.
     */
    public final void removePlaylist(AppController mainApp, int p) {
        this.playlists.removeElementAt(p);
        SaveData saver = new SaveData();
        saver.savePlayerRecords(mainApp);
    }

    /**
     * Sums the stored durations of every entry in the playlist. Repeated songs are counted once
     * per occurrence.
     */
    public final int getPlaylistDuration(int index) {
        int ret = 0;

        int[] tmp = playlistTracks(index);
        if (tmp != null) {
            Integer k = null;
            for (int i = 0; i < tmp.length; ++i) {
                k = (Integer) this.durations.elementAt(tmp[i]);
                ret += k.intValue();
            }
        }
        return ret;
    }

    public final int getPlaylistSize(int index) {
        Playlist p = (Playlist) this.playlists.elementAt(index);
        return p.indices.size();
    }

    public final String getPlaylistName(int index) {
        Playlist p = (Playlist) this.playlists.elementAt(index);
        return p.name;
    }

    /**
     * Appends an existing Playlist object as is, with no duplicate-name check, and saves.
     */
    public final void restorePlaylist(AppController mainApp, Playlist p) {
        this.playlists.addElement(p);
        SaveData saver = new SaveData();
        saver.savePlayerRecords(mainApp);
    }

    /**
     * Returns the rule-list names from each PlaylistItem's info, or null when there are none.
     */
    public final String[] getListNames() {
        String[] ret = null;
        if (this.lists.size() < 1) {
            return null;
        }

        ret = new String[this.lists.size()];

        for (int a = 0; a < ret.length; ++a) {
            PlaylistItem pi = (PlaylistItem) this.lists.elementAt(a);
            ret[a] = pi.info.name;
        }

        return ret;
    }

    public final String smartListName(int index) {
        PlaylistItem pi = (PlaylistItem) this.lists.elementAt(index);
        return pi.info.name;
    }

    public final PlaylistItem getList(int index) {
        return (PlaylistItem) this.lists.elementAt(index);
    }

    /**
     * Same rules as addPlaylist, but for rule lists, which are persisted with saveEntries instead
     * of savePlayerRecords.
     */
    public final boolean addList(String name) {
        if (name == null) {
            return false;
        }

        int l = this.lists.size();

        if (l > 0) {
            boolean s = hasListName(name);

            if (s) {
                return false;
            }

            PlaylistItem lst = new PlaylistItem();
            lst.info.name = name;
            this.lists.addElement(lst);
        } else {
            PlaylistItem lst = new PlaylistItem();
            lst.info.name = name;
            this.lists.addElement(lst);
        }

        SaveData saver = new SaveData();
        saver.saveEntries(this);

        return true;
    }

    /**
     * Exact, case-sensitive name match over all rule lists.
     */
    private boolean hasListName(String q) {
        if (q != null) {
            String[] a = getListNames();
            if (a != null) {
                boolean k = false;

                for (int i = 0; i < a.length; ++i) {
                    if (q.compareTo(a[i]) == 0) {
                        k = true;
                    }
                }
                return k;
            }
        }

        return false;
    }

    public final int smartListCount() {
        return this.lists.size();
    }

    /**
     * Each child VectorHolder is a group of conditions, stored as parallel entries in operators,
     * fields and values. itemIndex is 1-based here: 0 or less starts a new group, and n appends to
     * group n-1. For example, itemIndex 2 adds a condition to children[1]. setListItem and
     * removeListItem take 0-based group positions instead.
     */
    public final void addRule(int listIndex, int itemIndex, byte operator,
            byte field, String value) {
        PlaylistItem lst = getList(listIndex);
        if (lst != null) {
            VectorHolder vh = null;

            if (itemIndex > 0) {
                vh = (VectorHolder) lst.children.elementAt(itemIndex - 1);
                vh.operators.addElement(new Byte(operator));
                vh.fields.addElement(new Byte(field));
                vh.values.addElement(value);
                lst.children.setElementAt(vh, itemIndex - 1);
            } else {
                vh = new VectorHolder();
                vh.operators.addElement(new Byte(operator));
                vh.fields.addElement(new Byte(field));
                vh.values.addElement(value);
                lst.children.addElement(vh);
            }

            this.lists.setElementAt(lst, listIndex);
            SaveData saver = new SaveData();
            saver.saveEntries(this);
        }
    }

    /**
     * Overwrites condition x inside group itemIndex, a 0-based position, in all three parallel
     * vectors, then saves.
     */
    public final void setListItem(int listIndex, int itemIndex, int x,
            byte operator, byte field, String value) {
        PlaylistItem lst = getList(listIndex);
        if (lst != null) {
            VectorHolder vh = (VectorHolder) lst.children.elementAt(itemIndex);
            vh.operators.setElementAt(new Byte(operator), x);
            vh.fields.setElementAt(new Byte(field), x);
            vh.values.setElementAt(value, x);
            lst.children.setElementAt(vh, itemIndex);
            this.lists.setElementAt(lst, listIndex);
            SaveData saver = new SaveData();
            saver.saveEntries(this);
        }
    }

    /**
     * Removes condition sub from group item, and removes the whole group once it holds no
     * conditions. Later groups then shift down by one position.
     */
    public final void removeListItem(int list, int item, int sub) {
        PlaylistItem lst = getList(list);
        if (lst != null) {
            VectorHolder vh = (VectorHolder) lst.children.elementAt(item);
            vh.operators.removeElementAt(sub);
            vh.fields.removeElementAt(sub);
            vh.values.removeElementAt(sub);

            if (vh.operators.size() < 1) {
                lst.children.removeElementAt(item);
            } else {
                lst.children.setElementAt(vh, item);
            }

            this.lists.setElementAt(lst, list);
            SaveData saver = new SaveData();
            saver.saveEntries(this);
        }
    }

    /**
     * Counts groups, not individual conditions, which getListTotalCount counts.
     */
    public final int getListItemCount(int list) {
        PlaylistItem lst = getList(list);
        if (lst != null) {
            return lst.children.size();
        }
        return 0;
    }

    /**
     * RuleFilter.apply runs before the copy, so the result reflects the library as it is now, not
     * a stored snapshot.
     */
    public final int[] smartListTracks(int list) {
        int[] ret = null;

        PlaylistItem lst = getList(list);
        if (lst != null) {
            RuleFilter filter = new RuleFilter();
            filter.apply(this, lst);
            ret = new int[lst.info.indices.size()];
            Integer k = null;
            for (int i = 0; i < ret.length; ++i) {
                k = (Integer) lst.info.indices.elementAt(i);
                ret[i] = k.intValue();
            }
        }

        return ret;
    }

    /**
     * Re-runs the rule filter through smartListTracks and sums the durations of the matching songs.
     */
    public final int getListDuration(int list) {
        int ret = 0;

        int[] tmp = smartListTracks(list);
        if (tmp != null) {
            Integer k = null;
            for (int i = 0; i < tmp.length; ++i) {
                k = (Integer) this.durations.elementAt(tmp[i]);
                ret += k.intValue();
            }
        }
        return ret;
    }

    /**
     * Adds up the condition count of every group. An invalid list position throws, because lst is
     * used without a null check.
     */
    public final int getListTotalCount(int list) {
        PlaylistItem lst = getList(list);
        int ret = 0;
        int l = lst.children.size();
        for (int a = 0; a < l; ++a) {
            VectorHolder vh = (VectorHolder) lst.children.elementAt(a);
            ret += vh.operators.size();
        }
        return ret;
    }

    public final void setListType(int list, byte kind) {
        PlaylistItem lst = getList(list);
        if (lst != null) {
            lst.kind = kind;
            this.lists.setElementAt(lst, list);
            SaveData saver = new SaveData();
            saver.saveEntries(this);
        }
    }

    public final void removeList(int x) {
        this.lists.removeElementAt(x);
        SaveData saver = new SaveData();
        saver.saveEntries(this);
    }

    /**
     * Same return codes as renamePlaylist: 2 for null or empty, 1 for a taken name, 0 on success.
     */
    public final byte renameList(int index, String newName) {
        if (newName == null) {
            return 2;
        }

        if (newName.length() < 1) {
            return 2;
        }

        boolean k = hasListName(newName);
        if (k) {
            return 1;
        }

        PlaylistItem p = getList(index);
        if (p != null) {
            p.info.name = null;
            p.info.name = newName;
        }
        this.lists.setElementAt(p, index);
        SaveData saver = new SaveData();
        saver.saveEntries(this);

        return 0;
    }

    /**
     * Builds "artist - title" when the artist is non-empty, or just the title. The title falls
     * back to the file base name.
     */
    private String describeSong(int song) {
        String ret = null;
        String art = getArtist(song);
        String cnam = getTitle(song);
        if (art != null) {
            if (art.length() > 0) {
                ret = art + " - " + cnam;
            } else {
                ret = cnam;
            }
        } else {
            ret = cnam;
        }

        return ret;
    }

    /**
     * Returns the favourites' display names and points selectedIndices at the favourite song numbers, row
     * for row. Returns null when there are no favourites, and then selectedIndices is left untouched.
     */
    public final String[] favoriteNames() {
        int l = this.favoriteTitles.size();
        if (l < 1) {
            return null;
        }

        String[] result = new String[l];
        this.selectedIndices = null;
        this.selectedIndices = new int[l];

        for (int a = 0; a < l; ++a) {
            String tmp = (String) this.favoriteTitles.elementAt(a);
            result[a] = tmp;
            Integer k = (Integer) this.favoriteIndices.elementAt(a);
            this.selectedIndices[a] = k.intValue();
        }

        return result;
    }

    /**
     * The display text is computed once, when a song is added. Later metadata updates do not
     * change names already in the favourites.
     */
    public final void addFavorites(int[] indices) {
        if (indices != null) {
            for (int a = 0; a < indices.length; ++a) {
                String cnam = describeSong(indices[a]);
                this.favoriteTitles.addElement(cnam);
                this.favoriteIndices.addElement(new Integer(indices[a]));
            }
            SaveData saver = new SaveData();
            saver.saveEntryExtras(this);
        }
    }

    public final void renameFavorite(int position, String newName) {
        if (newName != null) {
            this.favoriteTitles.setElementAt(newName, position);
            SaveData saver = new SaveData();
            saver.saveEntryExtras(this);
        }
    }

    /**
     * Removes matching positions from both favourites vectors so they stay paired.
     */
    public final void removeFavorite(int position) {
        if (position > -1) {
            this.favoriteTitles.removeElementAt(position);
            this.favoriteIndices.removeElementAt(position);
            SaveData saver = new SaveData();
            saver.saveEntryExtras(this);
        }
    }

    /**
     * Updates a song's metadata and reports whether a change was detected. Once result is true,
     * the artist and album branches rewrite their fields even when the values are equal. A null
     * new value is stored as "".
     */
    public final boolean updateSong(int index, String title, String artist,
            String album, int duration) {
        boolean result = false;

        if ((index >= 0) & (index < this.paths.size())) {
            try {
                String xtitle = (String) this.titles.elementAt(index);

                if ((xtitle != null) & (title != null)) {
                    result = !title.equals(xtitle);
                } else if (xtitle == title) // null
                {
                    result = false;
                }

                if (result) {
                    if (title != null) {
                        this.titles.setElementAt(title, index);
                    } else {
                        this.titles.setElementAt("", index);
                    }
                }

                xtitle = (String) this.artists.elementAt(index);

                if ((xtitle != null) & (artist != null)) {
                    result = !artist.equals(xtitle) | result;
                } else if (xtitle == artist) // null
                {
                    result = false;
                }

                if (result) {
                    if (artist != null) {
                        this.artists.setElementAt(artist, index);
                    } else {
                        this.artists.setElementAt("", index);
                    }
                }

                xtitle = (String) this.albums.elementAt(index);

                if ((xtitle != null) & (album != null)) {
                    result = !album.equals(xtitle) | result;
                } else if (xtitle == album) // null
                {
                    result = false;
                }

                if (result) {
                    if (album != null) {
                        this.albums.setElementAt(album, index);
                    } else {
                        this.albums.setElementAt("", index);
                    }
                }

                // Any duration difference is written and counts as a change by itself.
                Integer k = (Integer) this.durations.elementAt(index);
                if (k.intValue() != duration) {
                    this.durations.setElementAt(new Integer(duration), index);
                    result = true;
                }
            } catch (Exception q) {
                alignVectors();
                result = true;
            }
        }

        return result;
    }

    /**
     * Deletes every entry equal to item from index, together with the same position in index2 when
     * one is given, and decrements entries above item. Example: index [2, 5, 3] with item 3
     * becomes [2, 4]. The counters step back after each removal so that the element shifted into
     * position a is checked too.
     */
    private static void removeIndexFromVectors(int item, Vector index, Vector index2) {
        if (index != null) {
            int y = index.size();
            int upper = 0;

            for (int a = 0; a < y; ++a) {
                int k = ((Integer) index.elementAt(a)).intValue();

                if (k == item) {
                    index.removeElementAt(a);

                    if (index2 != null) {
                        index2.removeElementAt(a);
                    }

                    --a;
                    --y;
                } else if (k > item) {
                    index.setElementAt(new Integer(k - 1), a);
                }
            }
        }
    }

    /**
     * Removes one song from every parallel vector, then renumbers the plain, special and favourite
     * index lists and every playlist. Favourite names are removed along with their indices.
     * Out-of-range positions do nothing.
     */
    private void removeSongAt(int index) {
        if ((index >= 0) & (index < this.paths.size())) {
            this.paths.removeElementAt(index);
            this.titles.removeElementAt(index);
            this.artists.removeElementAt(index);
            this.albums.removeElementAt(index);
            this.durations.removeElementAt(index);

            removeIndexFromVectors(index, this.plainIndices, null);
            removeIndexFromVectors(index, this.favoriteIndices, this.favoriteTitles);
            removeIndexFromVectors(index, this.specialIndices, null);

            Playlist temp = null;

            int y = this.playlists.size();
            for (int a = 0; a < y; ++a) {
                temp = playlistAt(a);

                removeIndexFromVectors(index, temp.indices, null);
                this.playlists.setElementAt(temp, a);
            }
        }
    }

    /**
     * Reloads every song from disk with progress shown on mainApp.playbackView. Songs whose load
     * reports a playback error are removed, and the metadata of the others is updated. It then
     * rescans each recent folder and adds files not yet in the library. Returns false only when a
     * device error occurred, and in that case nothing is saved. A null mainApp returns true
     * without doing anything.
     */
    public final boolean syncWithDisk(AppController mainApp) {
        FileBrowser browser = null;
        boolean result = true;

        if (mainApp != null) {
            AppController.redrawPending = true;
            this.cancelled = false;
            alignVectors();

            String p = null;
            TrackInfo fnd = new TrackInfo();
            int itemCount = this.paths.size();

            // The non-short-circuit & evaluates every condition each pass. A cancel request or a
            // failed or device-error load stops the loop before the next song.
            for (int a = 0; (a < itemCount)
                    & !this.cancelled
                    & !fnd.failed
                    & !fnd.deviceError; ++a) {
                p = (String) this.paths.elementAt(a);
                mainApp.playbackView.setProgress(a, itemCount);
                mainApp.playbackView.setSliderText(TextUtil.fileBaseName(p));
                fnd.load(p, true);
                // Before the library entry is removed, the player queue is renumbered. Entries
                // above a drop by one, and an entry equal to a goes to removeTrack(b + 1). b
                // and l2 then step back, so the loop rereads position b as if that entry were
                // gone.
                if (fnd.playbackError & !fnd.failed & !fnd.deviceError) {
                    int l2 = mainApp.playback.playlist.indices.size();
                    int b = 0;
                    int z = 0;
                    for (b = 0; b < l2; ++b) {
                        z = ((Integer) mainApp.playback.playlist.indices
                                .elementAt(b)).intValue();
                        if (z > a) {
                            mainApp.playback.playlist.indices.setElementAt(
                                    new Integer(z - 1), b);
                        } else if (z == a) {
                            mainApp.playback.removeTrack(b + 1);
                            b--;
                            l2--;
                        }
                    }
                    removeSongAt(a);
                    // Stepping back makes the next pass read the song that moved into position a.
                    a--;
                    itemCount--;
                } else if (fnd.deviceError) {
                    AppController.showAlert(StringTable.strings[155],
                            StringTable.strings[211], null);
                } else if (!fnd.failed) {
                    updateSong(a, fnd.title, fnd.artist, fnd.album, fnd.durationSeconds);
                }
            }

            System.gc();
            int b = 0;
            String[] recentPaths = getRecentPaths();
            String[] tmp = null;

            if (recentPaths != null) {
                for (b = 0; (b < recentPaths.length)
                        & !this.cancelled
                        & !fnd.failed
                        & !fnd.deviceError; ++b) {
                    mainApp.playbackView.setProgress(b, recentPaths.length);

                    mainApp.playbackView.setSliderText(StringTable.strings[158]);

                    if (!AppController.alternativeScan) {
                        browser = new FileBrowser();
                        tmp = browser.listFiles(recentPaths[b], false,
                                TrackInfo.extensions, true, false);
                    } else {
                        browser = new FileBrowser();
                        tmp = browser.findFiles(recentPaths[b], TrackInfo.extensions);
                    }

                    if (tmp != null) {
                        for (int c = 0; (c < tmp.length)
                                & !this.cancelled
                                & !fnd.failed
                                & !fnd.deviceError; ++c) {
                            mainApp.playbackView.setProgress(c, tmp.length);
                            mainApp.playbackView.setSliderText(TextUtil.fileBaseName(tmp[c]));

                            // Paths already in the library are skipped before any load, using a
                            // case-insensitive match. That makes the later addSongWithDetails call
                            // safe with checkPath false.
                            int index = findIndex(this.paths, tmp[c]);
                            if (index == -1) {
                                fnd.load(tmp[c], true);
                                // Files that fail to load or report a playback error are not
                                // added.
                                if (!fnd.playbackError & !fnd.failed) {
                                    addSongWithDetails(tmp[c], false, fnd.artist, fnd.title,
                                            fnd.album, fnd.durationSeconds);
                                }
                            }
                        }
                    }
                }
            }

            System.gc();
            // A cancelled run still counts as success here, so the partial results are saved.
            result = !fnd.deviceError;
            AppController.redrawPending = false;
            if (result) {
                SaveData saver = new SaveData();
                saver.saveEntryGroups(this);
                saver.saveEntryExtras(this);
                saver.savePlayerRecords(mainApp);
            }
        }

        return result;
    }

    /**
     * Empties the songs, index lists, playlists, rule lists and favourites, and deletes the
     * "kd_player_3" store. recentPaths is kept.
     */
    public final void clearAll() {
        this.paths.removeAllElements();
        this.titles.removeAllElements();
        this.artists.removeAllElements();
        this.albums.removeAllElements();
        this.durations.removeAllElements();
        this.plainIndices.removeAllElements();
        this.specialIndices.removeAllElements();
        this.playlists.removeAllElements();
        this.lists.removeAllElements();
        this.favoriteIndices.removeAllElements();
        this.favoriteTitles.removeAllElements();
        new SaveData();
        SaveData.deleteStore("kd_player_3");
        this.selectedIndices = null;
    }

    /**
     * Pads artists, albums and titles with "" and durations with Integer 0 until each is as long
     * as paths. It never shortens a vector and never touches the index lists. Example: 5 paths and
     * 3 durations add two zeros.
     */
    private void alignVectors() {
        int p = this.paths.size();
        int a = this.artists.size();
        int b = this.albums.size();
        int c = this.titles.size();
        int d = this.durations.size();

        if (p > a) {
            padVector(this.artists, p);
        }

        if (p > b) {
            padVector(this.albums, p);
        }

        if (p > c) {
            padVector(this.titles, p);
        }

        if (p > d) {
            int x = p - d;
            for (int i = 0; i < x; ++i) {
                this.durations.addElement(new Integer(0));
            }
        }
    }

    /**
     * Appends "" until the vector reaches newSize, and adds nothing when it is already that long
     * or longer.
     */
    private static void padVector(Vector vector, int newSize) {
        int x = (newSize - vector.size());

        for (int i = 0; i < x; ++i) {
            vector.addElement("");
        }
    }
}
