/*
 * Persists the player's settings, playback state, remembered folders and the whole media library
 * in two MIDP record stores, and opens, lists and removes stores only through CommandInterceptor.
 * writeRecord and readRecord are the single points of raw record I/O. Each save method builds a
 * byte array by hand, and the matching load method parses it back in the same field order, with
 * four-byte big-endian integers for lengths, counts and indices. Settings, playback state and
 * folders use records 1 to 5 of one store, and library lists, playlists and items use records 2 to
 * 12 of the other. Loading appends to the caller's vectors rather than replacing them, so loading
 * into vectors that already hold data adds to that data.
 */
package app.ui;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.CommandInterceptor;
import javax.microedition.rms.RecordStore;

/**
 * RMS persistence of the player's settings, playback state, library lists,
 * playlists and library items.
 */
public final class SaveData {

    /**
     * Store for the small per-user records: settings (1), playback state (2), a string list (3),
     * the media folder (4) and the skin folder (5).
     */
    private static final String UPDATES_STORE = "kd_player_2";
    private static final String DATABASE_STORE = "kd_player_3";

    private static final int PLAYER_SETTINGS_RECORD = 1;
    private static final int PLAYBACK_STATE_RECORD = 2;
    private static final byte FOLDERS_RECORD = 3;
    private static final int MEDIA_FOLDER_RECORD = 4;
    private static final int SKIN_FOLDER_RECORD = 5;

    /**
     * Record numbers within DATABASE_STORE; they reuse values of the settings-store constants
     * above but address a different store.
     */
    private static final byte TITLES_RECORD = 2;
    private static final byte ARTISTS_RECORD = 3;
    private static final byte ALBUMS_RECORD = 4;
    private static final byte PATHS_RECORD = 5;
    private static final byte PLAIN_INDICES_RECORD = 6;
    private static final byte SPECIAL_INDICES_RECORD = 7;
    private static final byte FAVORITE_TITLES_RECORD = 8;
    private static final byte FAVORITE_INDICES_RECORD = 9;
    private static final byte LENGTHS_RECORD = 10;
    private static final int PLAYLISTS_RECORD = 11;
    private static final int ITEMS_RECORD = 12;

    /**
     * Written in place of a null folder name; loadFolders turns it back into "/".
     */
    private static final String EMPTY_TEXT = "null!!!";
    /**
     * Stored instead of null or empty data so that setRecord always gets at least one byte;
     * readRecord reports a record holding exactly this text as null, so an empty list comes back
     * as nothing to load.
     */
    private static final String EMPTY_ENTRIES = "null...";

    /** Deletes every record store when more than three exist. */
    static {
        String stores[];
        // Every CommandInterceptor call in this class passes the same trailing arguments 98 and 0.
        // A null store list removes nothing.
        if ((stores = CommandInterceptor.listRecordStores(98, 0)) != null && stores.length > 3) {
            for (int i = 0; i < stores.length; i++) {
                try {
                    // Each failed removal is swallowed so the remaining stores are still tried.
                    CommandInterceptor.removeRecordStore(stores[i], 98, 0);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Removes a record store. */
    public static void deleteStore(String storeName) {
        try {
            // Failures, such as a store that does not exist, are ignored, so the caller cannot
            // tell whether anything was removed.
            CommandInterceptor.removeRecordStore(storeName, 98, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes data into the given record, first padding the store up to minRecords;
     * returns an error message, or null on success.
     */
    public final String writeRecord(byte[] data, int index, String store, byte minRecords) {
        // Null and zero-length data are both replaced by the EMPTY_ENTRIES bytes, which readRecord
        // later maps back to null.
        if (data == null) {
            try {
                data = EMPTY_ENTRIES.getBytes();
            } catch (Exception ignored) {
            }
        }
        else if (data.length < 1) {
            try {
                data = EMPTY_ENTRIES.getBytes();
            } catch (Exception ignored) {
            }
        }

        RecordStore rs = null;
        String message = null;
        try {
            // The store is opened with create-if-missing set, so the first save creates it; if the
            // interceptor returns null, nothing is written and null is returned.
            if ((rs = CommandInterceptor.openRecordStore(store, true, 98, 0)) != null) {
                int currentRecords;
                // RMS record ids start at 1 and setRecord only replaces an id that exists, so a
                // store with too few records is first filled with placeholders by padRecords.
                if ((currentRecords = rs.getNumRecords()) < (int) minRecords)
                    message = padRecords(rs, minRecords);

                // A padding error skips the write, but the store is still closed below.
                if (message == null)
                    rs.setRecord(index, data, 0, data.length);

                closeStore(rs);
            }
        }
        catch (Exception ex) {
            // Any RMS failure is turned into a "ClassName: message" text and returned as the
            // method's message.
            message = ex.getClass().getName() + ": " + ex.getMessage();
            closeStore(rs);
        }

        return message;
    }

    /**
     * Returns the bytes of record index, or null when the store cannot be opened, the record is
     * missing, reading fails, or the record holds exactly the EMPTY_ENTRIES text; unlike
     * writeRecord it never creates the store.
     */
    public final byte[] readRecord(int index, String store) {
        byte[] result = null;
        RecordStore rs = null;

        try {
            if ((rs = CommandInterceptor.openRecordStore(store, false, 98, 0)) != null) {
                // getNumRecords() >= index serves as the existence test, which holds when ids run
                // from 1 without gaps, as padRecords produces them.
                if (rs.getNumRecords() >= index && (result = rs.getRecord(index)) != null) {
                    try {
                        String text;
                        // Only a record whose whole text equals EMPTY_ENTRIES counts as empty; a
                        // one-byte padding record is returned as is, which is why the loaders
                        // check a minimum length.
                        if ((text = new String(result)).equals(EMPTY_ENTRIES))
                            result = null;
                    } catch (Exception ignored) {
                    }
                }
                closeStore(rs);
            }
        } catch (Exception ignored) {
            // Any exception discards the partial result and closes the store.
            result = null;
            closeStore(rs);
        }

        return result;
    }

    /**
     * Encodes items as text lines (asStrings) or as four-byte integers and writes them to record
     * index; returns writeRecord's message, or null without writing when items or store is null.
     * The bitwise & of the two 0/1 flags is a plain both-not-null test.
     */
    private String saveVector(Vector items, boolean asStrings, byte index, String store, byte minRecords) {
        String message = null;
        if (((items != null ? 1 : 0) & (store != null ? 1 : 0)) > 0) {
            Object stored = null;
            byte[] data;
            if (asStrings)
                data = vectorToBytes(items);
            else
                data = integersToBytes(items);

            // An empty integer vector encodes to null, which writeRecord stores as the
            // EMPTY_ENTRIES marker.
            message = writeRecord(data, index, store, minRecords);
        }
        return message;
    }

    /**
     * Appends the decoded contents of record index to items and leaves items unchanged when the
     * record is absent or empty; asStrings must match the flag used when saving, because neither
     * encoding says which one it is.
     */
    private void loadVector(Vector items, boolean asStrings, byte index, String store) {
        byte[] data;
        if (((items != null ? 1 : 0) & (store != null ? 1 : 0)) > 0 && (data = readRecord(index, store)) != null) {
            if (asStrings)
                appendEnumeration(items, data);
            else
                appendIntegers(items, data);
        }
    }

    /** Adds one-byte placeholder records from the current record count up to count. */
    private static String padRecords(RecordStore rs, int count) {
        String message = null;
        try {
            byte[] marker;
            (marker = new byte[1])[0] = 127;
            int current;
            // The loop runs from the current count up to count inclusive, so it adds count -
            // current + 1 records; e.g. an empty store with count 5 gets six one-byte records with
            // ids 1 to 6, and a store holding 3 gets ids 4 to 6.
            for (int i = current = rs.getNumRecords(); i <= count; ++i)
                rs.addRecord(marker, 0, marker.length);
        }
        catch (Exception ex) {
            // The error is returned with an "rms1: " prefix instead of being thrown, and
            // writeRecord then skips its setRecord.
            message = "rms1: " + ex.getMessage();
        }
        return message;
    }

    /**
     * Closes rs when it is not null; close failures are ignored, so cleanup never throws from the
     * callers' error paths.
     */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /** Saves the player settings into one record. */
    public final void saveSettings() {
        // Twelve bytes in fixed order: 0/1 flags at 0, 3 to 8, 10 and 11, and the raw bytes
        // clockOffset at 1, tagSource at 2 and seekStepMode at 9; loadSettings reads the same
        // offsets.
        byte[] blob;
        (blob = new byte[12])[ 0] = booleanToByte(AppController.slideAnimation);
        blob[1] = AppController.clockOffset;
        blob[2] = AppController.tagSource;

        blob[3] = booleanToByte(AppController.titlesFromPlaylist);
        blob[4] = booleanToByte(AppController.alternativeScan);
        blob[5] = booleanToByte(AppController.titlesFromFileNames);

        blob[6] = booleanToByte(AppController.playOnStart);
        blob[7] = booleanToByte(AppController.coverFromFolder);
        blob[8] = booleanToByte(AppController.showAlbumArt);
        blob[9] = AppController.seekStepMode;
        blob[10] = booleanToByte(AppController.showTimeLeft);
        blob[11] = booleanToByte(AppController.showBitrateInfo);

        // minRecords 5 ensures that records 1 to 5 of the settings store exist, so the playback
        // and folder records can later be set in any order.
        writeRecord(blob, PLAYER_SETTINGS_RECORD, UPDATES_STORE, (byte) 5);
    }

    /** Loads the persisted settings. */
    public final void loadSettings() {
        byte[] blob;
        // The length check rejects the one-byte padding record and anything shorter than the
        // twelve-byte layout, and the current settings then stay untouched.
        if ((blob = readRecord(PLAYER_SETTINGS_RECORD, UPDATES_STORE)) != null && blob.length > 11) {
            AppController.slideAnimation = byteToBoolean(blob[0]);
            AppController.clockOffset = blob[1];
            AppController.tagSource = blob[2];
            AppController.titlesFromPlaylist = byteToBoolean(blob[3]);
            AppController.alternativeScan = byteToBoolean(blob[4]);
            AppController.titlesFromFileNames = byteToBoolean(blob[5]);
            AppController.playOnStart = byteToBoolean(blob[6]);
            AppController.coverFromFolder = byteToBoolean(blob[7]);
            AppController.showAlbumArt = byteToBoolean(blob[8]);
            AppController.seekStepMode = blob[9];
            AppController.showTimeLeft = byteToBoolean(blob[10]);
            AppController.showBitrateInfo = byteToBoolean(blob[11]);
        }
    }

    /** Saves the current playback state to its record. */
    public final void saveSlot(PlaybackController player, boolean onPlayerScreen) {
        if (player != null) {
            // Thirteen bytes: the screen flag at 0, the track index at 1 to 4, shuffle at 5,
            // repeat mode at 6, volume at 7, the position at 8 to 11 and the scrolling-text flag
            // at 12.
            byte[] blob;
            (blob = new byte[13])[0] = booleanToByte(onPlayerScreen);
            byte[] tmp;
            blob[1] = (tmp = intToBytes(player.index))[0];
            blob[2] = tmp[1];
            blob[3] = tmp[2];
            blob[4] = tmp[3];
            blob[5] = booleanToByte(player.shuffle);
            blob[6] = player.repeatMode;
            blob[7] = player.volume;
            // Refreshes player.position before it is read below; casting the long position to int
            // keeps only its low 32 bits.
            player.updatePosition();
            blob[8] = (tmp = intToBytes((int)player.position))[0];
            blob[9] = tmp[1];
            blob[10] = tmp[2];
            blob[11] = tmp[3];
            blob[12] = booleanToByte(AppController.scrollingText);
            writeRecord(blob, PLAYBACK_STATE_RECORD, UPDATES_STORE, (byte) 5);
        }
    }

    /** Restores the playback state saved by {@link #saveSlot(PlaybackController, boolean)}. */
    public final void loadSlot(PlaybackController player) {
        byte[] data;
        // The record must hold all thirteen bytes written by saveSlot; anything shorter, such as a
        // padding record, is ignored.
        if ((data = readRecord(PLAYBACK_STATE_RECORD, UPDATES_STORE)) != null && data.length > 12) {
            AppController.startInPlayer = byteToBoolean(data[0]);
            // One four-byte buffer is reused for both integers, the index first and then the
            // position.
            byte[] slice = new byte[4];
            slice[0] = data[1];
            slice[1] = data[2];
            slice[2] = data[3];
            slice[3] = data[4];
            player.index = bytesToInt(slice);
            player.setShuffle(byteToBoolean(data[5]));
            player.setRepeatMode(data[6]);
            player.volume = data[7];
            slice[0] = data[8];
            slice[1] = data[9];
            slice[2] = data[10];
            slice[3] = data[11];
            // Uses AppController.playOnStart as it stands at this moment, so the saved preference
            // only applies if loadSettings ran before; the restored position is passed as the
            // second argument.
            player.playFrom(AppController.playOnStart, bytesToInt(slice));
            AppController.scrollingText = byteToBoolean(data[12]);
        }
    }

    /** Saves the given string list to record 3 of the settings store. */
    public final String saveVectorRecord(Vector folders) {
        // Uses the settings store's padding to five records and writes the strings as TextUtil
        // lines.
        return saveVector(folders, true, FOLDERS_RECORD, UPDATES_STORE, (byte) 5);
    }

    /** Restores the string list saved by {@link #saveVectorRecord(Vector)}. */
    public final void restoreVector(Vector folders) {
        // Appends the saved strings to folders; if the record is missing or empty, the vector
        // stays unchanged.
        loadVector(folders, true, FOLDERS_RECORD, UPDATES_STORE);
    }

    /** Writes the media browser folder and the skin folder to their records. */
    public final void saveFolders(String mediaFolder, String skinFolder) {
        byte[] data = null;
        try {
            // A null folder is stored as EMPTY_TEXT so that the record always holds text; both
            // folders are UTF-16 encoded by TextUtil.
            if (mediaFolder != null)
                data = TextUtil.stringToUtf16(mediaFolder);
            else
                data = TextUtil.stringToUtf16(EMPTY_TEXT);
        }
        catch (Exception ignored) {
        }
        // If encoding threw, data stays null and the earlier media folder record is kept.
        if (data != null)
            writeRecord(data, MEDIA_FOLDER_RECORD, UPDATES_STORE, (byte) 5);

        // Reset so that a failed skin-folder encoding cannot write the media folder bytes into
        // record 5.
        data = null;
        try {
            if (skinFolder != null)
                data = TextUtil.stringToUtf16(skinFolder);
            else
                data = TextUtil.stringToUtf16(EMPTY_TEXT);
        }
        catch (Exception ignored) {
        }
        if (data != null)
            writeRecord(data, SKIN_FOLDER_RECORD, UPDATES_STORE, (byte) 5);
    }

    /**
     * Reads the media browser folder and the skin folder recorded by {@link #saveFolders(String, String)};
     * a leading '\u007f' is replaced by '/'.
     */
    public final void loadFolders(MenuController browser) {
        if (browser != null) {
            String playlistName = null;
            // A missing or undecodable record leaves playlistName null, and the folder is then set
            // to null.
            byte[] data = readRecord(MEDIA_FOLDER_RECORD, UPDATES_STORE);
            try {
                if (data != null)
                    playlistName = TextUtil.utf16ToString(data);
            }
            catch (Exception ignored) {
            }
            // The EMPTY_TEXT marker that was written for a null folder comes back as "/", not as
            // null.
            if (playlistName != null && playlistName.compareTo(EMPTY_TEXT) == 0)
                playlistName = "/";
            browser.lastMediaFolder = playlistName;
            if (browser.lastMediaFolder != null && browser.lastMediaFolder.length() > 0 && browser.lastMediaFolder.charAt(0) == '\u007f') {
                String rest;
                if (browser.lastMediaFolder.length() > 1) {
                    rest = browser.lastMediaFolder.substring(1);
                }
                else
                    rest = "";
                browser.lastMediaFolder = null;
                browser.lastMediaFolder = "/" + rest;
            }

            playlistName = null;
            // The skin folder goes through exactly the same steps, using record 5.
            data = readRecord(SKIN_FOLDER_RECORD, UPDATES_STORE);
            try {
                if (data != null)
                    playlistName = TextUtil.utf16ToString(data);
            }
            catch (Exception ignored) {
            }
            if (playlistName != null && playlistName.compareTo(EMPTY_TEXT) == 0)
                playlistName = "/";

            browser.lastSkinFolder = playlistName;
            if (browser.lastSkinFolder != null && browser.lastSkinFolder.length() > 0 && browser.lastSkinFolder.charAt(0) == '\u007f') {
                String rest;
                if (browser.lastSkinFolder.length() > 1) {
                    rest = browser.lastSkinFolder.substring(1);
                }
                else
                    rest = "";
                browser.lastSkinFolder = null;
                browser.lastSkinFolder = "/" + rest;
            }
        }
    }

    /** Saves the player's playlist and the library playlists into one record of the database store. */
    public final String savePlayerRecords(AppController app) {
        String message = null;
        if (app != null) {
            Object stored;
            // Each playlist is encoded on its own, the player's playlist first and then the
            // library playlists in order; loadPlayerRecords relies on this order to tell them
            // apart.
            Vector chunks = new Vector();
            byte[] data;
            int totalLength;
            chunks.addElement(data = encodeItem(app.playback.playlist));
            // totalLength sums the encoded sizes so that the joined array is allocated once.
            totalLength = 0 + data.length;
            for (int i = 0, count = app.library.playlists.size(); i < count; i++) {
                chunks.addElement(data = encodeItem(app.library.playlistAt(i)));
                totalLength += data.length;
            }
            stored = null;
            byte[] joined = new byte[totalLength];
            // offset runs across all chunks and copies them back to back with no separators,
            // because each encodeItem block carries its own length fields.
            for (int i = 0, offset = 0, count = chunks.size(); i < count; i++) {
                byte[] chunk;
                if ((chunk = (byte[]) chunks.elementAt(i)) != null) {
                    for (int j = 0; j < chunk.length; j++)
                        joined[offset++] = chunk[j];
                }
            }

            // Padding to twelve makes all database-store ids up to at least 12 exist before record
            // 11 is set.
            message = writeRecord(joined, PLAYLISTS_RECORD, DATABASE_STORE, (byte) 12);
            System.gc();
        }
        return message;
    }

    /**
     * Rebuilds playlists from PLAYLISTS_RECORD: the first block goes into app.playback.playlist,
     * and each following block becomes a new Playlist appended to app.library.playlists. Decoding
     * ends when the offset returned by decodeItem reaches the end of the record.
     */
    private void loadPlayerRecords(AppController app) {
        byte[] raw;
        // A length of one or less means the padding marker, so nothing is loaded.
        if ((raw = readRecord(PLAYLISTS_RECORD, DATABASE_STORE)) != null && raw.length > 1) {
            int length = raw.length;
            Object stored = null;
            Playlist playlist = new Playlist();
            // decodeItem adds to any indices the playback playlist already holds.
            int offset = decodeItem(raw, 0, app.playback.playlist);
            while (offset < length) {
                playlist = new Playlist();
                offset = decodeItem(raw, offset, playlist);
                app.library.playlists.addElement(playlist);
            }
        }
    }

    /** Serializes the journal's item records and writes them to the database store. */
    public final String saveEntries(Journal journal) {
        String message = EMPTY_ENTRIES;
        if (journal != null) {
            Object stored;
            Vector chunks = new Vector();
            byte[] item;
            int totalLength = 0;
            // Each element of journal.lists is encoded by encodeRecord and joined in list order,
            // which loadEntries follows when decoding.
            int count = journal.lists.size();
            for (int i = 0; i < count; ++i) {
                chunks.addElement(item = encodeRecord(journal.getList(i)));
                totalLength += item.length;
            }
            stored = null;
            byte[] joined = new byte[totalLength];
            for (int i = 0, offset = 0, total = chunks.size(); i < total; ++i) {
                byte[] chunk;
                if ((chunk = (byte[]) chunks.elementAt(i)) != null) {
                    for (int j = 0; j < chunk.length; ++j)
                        joined[offset++] = chunk[j];
                }
            }

            // Items go to record 12 of the database store, with the same twelve-record padding as
            // the other database saves.
            message = writeRecord(joined, ITEMS_RECORD, DATABASE_STORE, (byte) 12);
            System.gc();
        }
        return message;
    }

    /**
     * Decodes PlaylistItem blocks one after another from ITEMS_RECORD and appends each to
     * journal.lists in saved order.
     */
    private void loadEntries(Journal journal) {
        byte[] raw;
        if (journal != null && (raw = readRecord(ITEMS_RECORD, DATABASE_STORE)) != null) {
            // A one-byte record is the padding marker and holds no items.
            if (raw.length > 1) {
                int length = raw.length;
                Object stored = null;
                PlaylistItem entry;
                for (int offset = 0; offset < length; ) {
                    entry = new PlaylistItem();
                    offset = decodeRecord(raw, offset, entry);
                    journal.lists.addElement(entry);
                }
            }
            System.gc();
        }
    }

    /** Writes the journal's grouping lists (titles, artists, albums, paths, plainIndices, specialIndices, durations). */
    public final String saveEntryGroups(Journal journal) {
        String message;
        // Each list is saved to its own record in this order, and the chain stops at the first
        // error message, so later records keep their old contents; plainIndices, specialIndices
        // and durations are written as four-byte integers, and the others as text lines.
        if ((message = saveVector(journal.titles, true, TITLES_RECORD, DATABASE_STORE, (byte) 12)) == null)
            message = saveVector(journal.artists, true, ARTISTS_RECORD, DATABASE_STORE, (byte) 12);
        if (message == null)
            message = saveVector(journal.albums, true, ALBUMS_RECORD, DATABASE_STORE, (byte) 12);
        if (message == null)
            message = saveVector(journal.paths, true, PATHS_RECORD, DATABASE_STORE, (byte) 12);
        if (message == null)
            message = saveVector(journal.plainIndices, false, PLAIN_INDICES_RECORD, DATABASE_STORE, (byte) 12);
        if (message == null)
            message = saveVector(journal.specialIndices, false, SPECIAL_INDICES_RECORD, DATABASE_STORE, (byte) 12);
        if (message == null)
            message = saveVector(journal.durations, false, LENGTHS_RECORD, DATABASE_STORE, (byte) 12);

        return message;
    }

    /** Writes the journal's extra lists (favoriteIndices and favoriteTitles). */
    public final String saveEntryExtras(Journal journal) {
        String message;
        // Favorite indices are written first; if that fails, the favorite titles are not saved and
        // the error is returned.
        if ((message = saveVector(journal.favoriteIndices, false, FAVORITE_INDICES_RECORD, DATABASE_STORE, (byte) 12)) == null)
            message = saveVector(journal.favoriteTitles, true, FAVORITE_TITLES_RECORD, DATABASE_STORE, (byte) 12);
        return message;
    }

    /** Restores all cached library records (groups, extras, playlists, and entry items). */
    public final void loadAllRecords(AppController app) {
        // Each list is appended to what the library vector already holds, so calling this on a
        // filled library duplicates its entries; each asStrings flag matches the one used by the
        // save methods.
        loadVector(app.library.titles, true, TITLES_RECORD, DATABASE_STORE);
        loadVector(app.library.artists, true, ARTISTS_RECORD, DATABASE_STORE);
        loadVector(app.library.albums, true, ALBUMS_RECORD, DATABASE_STORE);
        loadVector(app.library.paths, true, PATHS_RECORD, DATABASE_STORE);
        loadVector(app.library.plainIndices, false, PLAIN_INDICES_RECORD, DATABASE_STORE);
        loadVector(app.library.specialIndices, false, SPECIAL_INDICES_RECORD, DATABASE_STORE);
        loadVector(app.library.favoriteTitles, true, FAVORITE_TITLES_RECORD, DATABASE_STORE);
        loadVector(app.library.favoriteIndices, false, FAVORITE_INDICES_RECORD, DATABASE_STORE);
        loadVector(app.library.durations, false, LENGTHS_RECORD, DATABASE_STORE);
        // Playlists and items are read last, after all nine list records.
        loadPlayerRecords(app);
        loadEntries(app.library);
    }

    /** Reads the available bytes of a stream, or size bytes when none are reported available. */
    public static byte[] readStream(InputStream in, long size) {
        byte[] data = null;
        try {
            int available;
            // in.available() is used first; size decides the length only when available reports 0,
            // and when both are 0 the method returns null.
            if ((available = in.available()) != 0)
                data = new byte[available];
            else if (size != 0L)
                data = new byte[(int)size];

            int read = 0, n;
            // Reads until the buffer is full or read returns 0 or -1; a short stream leaves the
            // tail zeroed, e.g. available 0, size 100 and 60 bytes in the stream give a 100-byte
            // array whose last 40 bytes are 0.
            while (data != null && read < data.length && (n = in.read(data, read, data.length - read)) > 0)
                read += n;
        } catch (Exception e) {
            // An I/O error, or a size that cannot become an array length such as a negative one,
            // makes the method return null.
            data = null;
        }

        return data;
    }

    /** Converts a boolean to a one-byte flag. */
    public static byte booleanToByte(boolean value) {
        // true maps to 1 and false to 0; byteToBoolean accepts only 1 as true.
        int result = 0;
        if (value)
            result = 1;

        return (byte)result;
    }

    /** Converts a vector of strings to a byte array. */
    private static byte[] vectorToBytes(Vector strings) {
        byte[] bytes = null;
        // TextUtil.encodeLines defines the line encoding, and appendEnumeration decodes it with
        // TextUtil.linesFromBytes.
        if (strings != null)
            bytes = TextUtil.encodeLines(strings);

        return bytes;
    }

    /** Converts a vector of integers to a byte array. */
    private byte[] integersToBytes(Vector values) {
        byte[] buffer;
        byte[] buffer0;
        int count;
        // Null and empty vectors give null, which writeRecord turns into the EMPTY_ENTRIES marker.
        if (values == null || (count = values.size()) <= 0)
            buffer = null;
        else {
            int offset = 0;
            // Four bytes per value, so three values give a 12-byte array.
            buffer = new byte[count * 4];
            buffer0 = null;
            for (int i = 0; i < count; ++i) {
                // Every element must be an Integer, otherwise the cast throws.
                int iv = ((Integer) values.elementAt(i)).intValue();
                buffer0 = intToBytes(iv);

                buffer[offset++] = buffer0[0];
                buffer[offset++] = buffer0[1];
                buffer[offset++] = buffer0[2];
                buffer[offset++] = buffer0[3];
            }
        }

        return buffer;
    }

    /** Packs an integer into its four big-endian bytes. */
    public static byte[] intToBytes(int value) {
        // Shifting and masking with 255 gives the bytes from high to low; e.g. 258 gives 0, 0, 1,
        // 2 and -1 gives four 0xFF bytes.
        byte[] buffer;
        (buffer = new byte[4])[0] = (byte) (255 & value >> 24);
        buffer[1] = (byte) (255 & value >> 16);
        buffer[2] = (byte) (255 & value >> 8);
        buffer[3] = (byte) (255 & value);

        return buffer;
    }

    /** Serializes a playlist (name and indices) to bytes. */
    private byte[] encodeItem(Playlist playlist) {
        // Layout: one flag byte (written false, so decodeItem reads the indices), a four-byte name
        // length, the UTF-16 name, a four-byte byte length for the indices, then four bytes per
        // index. A null playlist gives null.
        byte[] result = null;

        if (playlist != null) {
            byte[] nameBytes = null;
            byte[] indexBytes = null;
            if (playlist.name != null) {
                try {
                    // A failed encoding leaves nameBytes null, and the name is then stored with
                    // length 0.
                    nameBytes = TextUtil.stringToUtf16(playlist.name);
                }
                catch (Exception ignored) {
                }
            }

            indexBytes = integersToBytes(playlist.indices);
            int nameLength = 0;
            int indexLength = 0;
            int totalLength = 0;
            if (nameBytes != null) {
                totalLength += nameBytes.length;
                nameLength = nameBytes.length;
            }
            if (indexBytes != null) {
                totalLength += indexBytes.length;
                indexLength = indexBytes.length;
            }

            (result = new byte[totalLength + 9])[0] = booleanToByte(false);
            // The nine fixed bytes are the flag and the two length fields; e.g. a 6-byte name and
            // three indices give 9 + 6 + 12 = 27 bytes.
            int offset = 1;
            byte[] lenBytes;
            result[offset++] = (lenBytes = intToBytes(nameLength))[0];
            result[offset++] = lenBytes[1];
            result[offset++] = lenBytes[2];
            result[offset++] = lenBytes[3];
            for (int i = 0; i < nameLength; ++i)
                result[offset++] = nameBytes[i];
            // This length counts bytes, not indices, which is why decodeItem divides it by 4.
            result[offset++] = (lenBytes = intToBytes(indexLength))[0];
            result[offset++] = lenBytes[1];
            result[offset++] = lenBytes[2];
            result[offset++] = lenBytes[3];
            for (int i = 0; i < indexLength; ++i)
                result[offset++] = indexBytes[i];
        }
        return result;
    }

    /** Serializes a journal item group (operator and field bytes and the value strings). */
    private byte[] encodeGroup(VectorHolder holder) {
        byte[] result = null;
        if (holder != null) {
            int count;
            // A group with no operators is written as a four-byte count of 0 alone, which
            // decodeGroup recognises and stops after.
            if ((count = holder.operators.size()) > 0) {
                byte[] operatorBytes = new byte[count];
                byte[] fieldBytes = new byte[count];
                byte[] fullBuffer = vectorToBytes(holder.values);
                int fullLength = fullBuffer.length;
                // The size is the count field, one operator byte and one field byte per entry, a
                // length field and the value text; e.g. count 2 with 10 value bytes gives 4 + 2 +
                // 2 + 4 + 10 = 22.
                int bufferSize = 4 + count + count + 4 + fullLength;
                int offset = 0;
                result = new byte[bufferSize];
                for (int i = 0; i < count; ++i)
                    operatorBytes[i] = ((Byte) holder.operators.elementAt(i)).byteValue();
                byte[] lenBytes;
                result[offset++] = (lenBytes = intToBytes(count))[0];
                result[offset++] = lenBytes[1];
                result[offset++] = lenBytes[2];
                result[offset++] = lenBytes[3];
                for (int i = 0; i < count; ++i)
                    result[offset++] = operatorBytes[i];
                for (int i = 0; i < count; ++i)
                    fieldBytes[i] = ((Byte) holder.fields.elementAt(i)).byteValue();
                for (int i = 0; i < count; ++i)
                    result[offset++] = fieldBytes[i];
                result[offset++] = (lenBytes = intToBytes(fullLength))[0];
                result[offset++] = lenBytes[1];
                result[offset++] = lenBytes[2];
                result[offset++] = lenBytes[3];
                for (int i = 0; i < fullLength; ++i)
                    result[offset++] = fullBuffer[i];
            }
            else
                result = intToBytes(count);
        }
        return result;
    }

    /** Serializes one journal item, its name, and its child groups. */
    private byte[] encodeRecord(PlaylistItem entry) {
        byte[] result = null;
        if (entry != null) {
            Object stored = null;
            byte[] nameBuffer = null;
            int nameLength = 0;
            if (entry.info.name != null) {
                try {
                    nameBuffer = TextUtil.stringToUtf16(entry.info.name);
                }
                catch (Exception ignored) {
                }
                if (nameBuffer != null)
                    nameLength = nameBuffer.length;
            }
            // The child count written is the number of groups, not a byte length, so decodeRecord
            // must decode the groups one by one to find where the item ends.
            int childCount = entry.children.size();
            byte[] childBuffer = null;
            if (childCount > 0) {
                Vector buffers = new Vector();
                byte[] childData;
                int childTotal = 0;
                for (int i = 0; i < childCount; ++i) {
                    // Each child must be a VectorHolder; its encoded block is kept and copied into
                    // a single buffer below.
                    buffers.addElement(childData = encodeGroup((VectorHolder) entry.children.elementAt(i)));
                    childTotal += childData.length;
                }
                stored = null;
                childBuffer = new byte[childTotal];
                for (int i = 0, offset = 0; i < childCount; ++i) {
                    childData = (byte[]) buffers.elementAt(i);
                    for (int j = 0; j < childData.length; ++j)
                        childBuffer[offset++] = childData[j];
                }
            }

            byte[] sizeBuffer = null;
            int totalLength = 0;
            // The total adds the kind byte, the four-byte name length, the name, the four-byte
            // child count and all group blocks; e.g. an 8-byte name and one empty group give 1 + 4
            // + 8 + 4 + 4 = 21.
            totalLength++;
            totalLength += (sizeBuffer = intToBytes(nameLength)).length;
            if (nameBuffer != null)
                totalLength += nameBuffer.length;
            totalLength += (sizeBuffer = intToBytes(childCount)).length;
            if (childBuffer != null)
                totalLength += childBuffer.length;
            (result = new byte[totalLength])[0] = entry.kind;
            // The kind byte goes first as it is, and decodeRecord reads it back at the same place.
            int offset = 1;
            result[offset++] = (sizeBuffer = intToBytes(nameLength))[0];
            result[offset++] = sizeBuffer[1];
            result[offset++] = sizeBuffer[2];
            result[offset++] = sizeBuffer[3];
            for (int i = 0; i < nameLength; ++i)
                result[offset++] = nameBuffer[i];
            result[offset++] = (sizeBuffer = intToBytes(childCount))[0];
            result[offset++] = sizeBuffer[1];
            result[offset++] = sizeBuffer[2];
            result[offset++] = sizeBuffer[3];
            if (childBuffer != null) {
                for (int i = 0; i < childBuffer.length; ++i)
                    result[offset++] = childBuffer[i];
            }
        }

        return result;
    }

    /** Converts a one-byte flag back to a boolean. */
    public static boolean byteToBoolean(byte value) {
        boolean result = false;
        // Only exactly 1 is true, so the padding value 127 or any other byte reads as false.
        if (value == 1)
            result = true;

        return result;
    }

    /** Converts a four-byte big-endian array back to an integer. */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        // Each byte is masked with 255 before shifting so that negative bytes do not sign-extend;
        // {0, 0, 1, 2} gives 258, and four 0xFF bytes give -1. Only the first four bytes are used.
        return (result = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255);
    }

    /** Decodes the data with TextUtil and appends the resulting elements to the vector. */
    private static void appendEnumeration(Vector strings, byte[] data) {
        Enumeration lines;
        // Nothing is added when either argument is null or TextUtil returns no enumeration.
        if (((strings != null ? 1 : 0) & (data != null ? 1 : 0)) > 0 && (lines = TextUtil.linesFromBytes(data)) != null) {
            while (lines.hasMoreElements())
                strings.addElement(lines.nextElement());
        }
    }

    /** Reads four-byte integers from data and appends them to the vector. */
    private void appendIntegers(Vector values, byte[] data) {
        if (((values != null ? 1 : 0) & (data != null ? 1 : 0)) > 0 && data.length > 0) {
            byte[] buffer = new byte[4];
            // Bytes left over beyond a multiple of four are ignored; e.g. 9 bytes give two
            // integers, and the one-byte padding record gives none.
            int count = data.length / 4;
            int offset = 0;
            for (int i = 0; i < count; ++i) {
                buffer[0] = data[offset++];
                buffer[1] = data[offset++];
                buffer[2] = data[offset++];
                buffer[3] = data[offset++];
                values.addElement(new Integer(bytesToInt(buffer)));
            }
        }
    }

    /** Decodes a playlist (name and indices) from data into the playlist; returns the offset after it. */
    private int decodeItem(byte[] data, int offset, Playlist playlist) {
        int result = offset;
        // Arrays of 8 bytes or fewer, shorter than the nine-byte header, return offset unchanged.
        if (data != null && data.length > 8) {
            int position = offset;
            // encodeItem always writes this flag as false, and the indices are read only when it
            // is false.
            boolean indicesExcluded = byteToBoolean(data[position++]);
            byte[] buffer;
            (buffer = new byte[4])[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            int nameLength;
            // A zero name length sets the name to null; a failed UTF-16 decode keeps the previous
            // name, while position still moves past the name bytes.
            if ((nameLength = bytesToInt(buffer)) > 0) {
                byte[] nameBytes = new byte[nameLength];
                for (int i = 0; i < nameLength; ++i)
                    nameBytes[i] = data[position++];
                try {
                    playlist.name = TextUtil.utf16ToString(nameBytes);
                } catch (Exception ignored) {
                }
            }
            else
                playlist.name = null;

            buffer[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            int indexLength = bytesToInt(buffer);
            if (!indicesExcluded) {
                // indexLength is a byte count; e.g. 12 bytes give three indices, each appended to
                // the indices the playlist already holds.
                int count = indexLength / 4;
                for (int i = 0; i < count; ++i) {
                    buffer[0] = data[position++];
                    buffer[1] = data[position++];
                    buffer[2] = data[position++];
                    buffer[3] = data[position++];
                    playlist.indices.addElement(new Integer(bytesToInt(buffer)));
                }
            }
            // The returned position is where the next playlist block starts.
            result = position;
        }
        return result;

    }

    /** Decodes a journal group written by {@link #encodeGroup(VectorHolder)}. */
    private int decodeGroup(byte[] data, int offset, VectorHolder holder) {
        int result = offset;
        if (((holder != null ? 1 : 0) & (data != null ? 1 : 0)) > 0) {
            int position = offset;
            byte[] buffer;
            (buffer = new byte[4])[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            int count = bytesToInt(buffer);
            if (count < 1) // a group without entries is written as its count alone
                return position;
            // All operators are read before the fields, in the same order encodeGroup writes them.
            for (int i = 0; i < count; ++i)
                holder.operators.addElement(new Byte(data[position++]));
            for (int i = 0; i < count; ++i)
                holder.fields.addElement(new Byte(data[position++]));
            buffer[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            // The value text has its own byte length, so position ends just after this group,
            // where the next group starts.
            int fullLength = bytesToInt(buffer);
            byte[] fullBuffer = new byte[fullLength];
            for (int i = 0; i < fullLength; ++i)
                fullBuffer[i] = data[position++];
            appendEnumeration(holder.values, fullBuffer);
            result = position;
        }

        return result;

    }

    /** Decodes a single journal item written by {@link #encodeRecord(PlaylistItem)}. */
    private int decodeRecord(byte[] data, int offset, PlaylistItem entry) {
        int result = offset;
        if (data != null && entry != null) {
            int position = offset;
            // Unlike decodeItem, a zero name length leaves entry.info.name as it was instead of
            // clearing it.
            entry.kind = data[position++];
            byte[] buffer = null;
            buffer = new byte[4];
            buffer[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            int nameLength;
            if ((nameLength = bytesToInt(buffer)) > 0) {
                byte[] nameBytes = new byte[nameLength];
                for (int i = 0; i < nameLength; ++i)
                    nameBytes[i] = data[position++];
                try {
                    entry.info.name = TextUtil.utf16ToString(nameBytes);
                } catch (Exception ignored) {
                }
            }
            buffer[0] = data[position++];
            buffer[1] = data[position++];
            buffer[2] = data[position++];
            buffer[3] = data[position++];
            // Each group is decoded from the position where the previous one ended, because the
            // item stores only the number of groups.
            int childCount = bytesToInt(buffer);
            for (int i = 0; i < childCount; ++i) {
                VectorHolder holder = new VectorHolder();
                position = decodeGroup(data, position, holder);
                entry.children.addElement(holder);
            }
            // The returned position is where the next item starts in the ITEMS_RECORD bytes.
            result = position;
        }

        return result;
    }
}
