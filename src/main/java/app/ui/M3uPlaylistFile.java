/*
 * Reads and writes extended M3U playlists. save checks whether the file exists, replaces it, and
 * writes a #EXTM3U header followed by each playlist entry: an optional #EXTINF line and the track
 * path relative to the playlist's root, with Cyrillic text turned into Windows-1251 codes.
 * loadFromFile reads the whole file and splits it into lines decoded from Windows-1251. It then
 * resolves each path against the playlist location, adds the tracks to the library and collects
 * their library indices in the playlist field. Both return null on success or an error text.
 */
package app.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * READ/WRITE M3U file operations
 */
public final class M3uPlaylistFile
{
    public static final String[] extensions = { ".m3u" };

    // CR LF
    private final byte[] lineEnd = { 13, 10 };

    /**
     * Result of the last loadFromFile; null when the header was wrong or reading failed.
     */
    public Playlist playlist = null;

    public M3uPlaylistFile()
    {

    }

    /**
     * Save M3U file
     */
    public final String save( AppController ctrl, String localPlaylistPath,
        Playlist playlist )
    {
        if( playlist == null | localPlaylistPath == null | ctrl == null )
        {
            return "null...";
        }
        OutputStream os = null;

        FileBrowser fb = null;
        boolean fileExists = false;

        String errorDescription = null;

        fb = new FileBrowser();
        // checkExists answers "true", "false" or an error text; any other answer is returned as
        // the error and nothing is written.
        String ret = fb.checkExists( localPlaylistPath );

        if( ( "true".compareTo( ret ) == 0 ) )
        {
            fileExists = true;
        }
        else if( ( "false".compareTo( ret ) == 0 ) )
        {
            fileExists = false;
        }
        else
        {
            errorDescription = ret;
        }
        fb = null;

        if( errorDescription == null )
        {
            try
            {
                fb = new FileBrowser();
                fb.open( "file://" + localPlaylistPath, Connector.WRITE );

                // An existing file is deleted and created again, so the playlist is written from
                // scratch.
                if( fileExists )
                {
                    fb.delete();
                }
                fb.create();

                os = fb.openOutputStream();

                errorDescription = writeEntries( ctrl, os, playlist,
                    localPlaylistPath );
                os.close();

                fb.close();
                fb = null;
            }
            catch( Exception e )
            {
                errorDescription = e.getMessage();
            }
        }
        try
        {
            if( fb != null )
            {
                fb.close();
            }
        }
        catch( Exception ne )
        {

        }

        return errorDescription;
    }

    /**
     * Writes the header, then for each non-null index an #EXTINF line such as "#EXTINF:215,Artist
     * - Song", but only when the library's duration is positive and formatTitle gives non-empty
     * text, followed by the path. Any Throwable becomes the returned message.
     */
    private String writeEntries( AppController ctrl, OutputStream os, Playlist playlist,
        String localPlaylistPath )
    {
        if( playlist == null | os == null | ctrl == null )
        {
            return "null";
        }
        String errorDescription = null;
        try
        {
            os.flush();

            os.write( "#EXTM3U".getBytes() );
            os.write( lineEnd );

            int size = playlist.indices.size();

            for( int n = 0; n < size; n++ )
            {
                Integer indexInLibrary = (Integer) playlist.indices.elementAt( n );
                if( indexInLibrary == null )
                {
                    continue;
                }
                int duration = ctrl.library.getDuration(
                    indexInLibrary );

                if( duration > 0 )
                {
                    String title = formatTitle( ctrl.library.getArtist(
                        indexInLibrary.intValue() ), ctrl.library.getTitle(
                        indexInLibrary.intValue() ) );
                    if( title.length() > 0 )
                    {
                        final String find = "#EXTINF:" + duration + ","
                                            + title;
                        os.write( toCp1251( find ).getBytes() );
                        os.write( lineEnd );
                    }
                }
                String storedPath = toRelativePath(
                    ctrl.library.getPath(
                    indexInLibrary.intValue() ), localPlaylistPath );
                os.write( storedPath.getBytes() );
                os.write( lineEnd );
            }
            os.close();
        }
        catch( Throwable t )
        {
            errorDescription = t.getMessage();
        }
        return errorDescription;
    }

    /**
     * Load M3U file
     */
    public final String loadFromFile( Journal library, String localPlaylistPath )
    {
        if( localPlaylistPath == null | library == null )
        {
            return "null...";
        }
        InputStream is = null;
        FileBrowser fb = null;
        String errorDescription = null;
        try
        {
            fb = new FileBrowser();
            fb.open( "file://" + localPlaylistPath, Connector.READ );

            long fileSize = 0;
            is = fb.openInputStream();

            fileSize = fb.fileSize();

            errorDescription = readEntries( library, is,
                localPlaylistPath, fileSize );

            is.close();

        }
        catch( Exception e )
        {
            errorDescription = e.getMessage();
        }
        // Closing runs in its own try, so a close error does not replace the reading result.
        try
        {
            fb.close();
        }
        catch( Exception ne )
        {

        }

        return errorDescription;
    }

    /**
     * code records the last step reached, so the error text names it, for example " - readM3U (5)"
     * when splitting failed. The first 7 bytes must be exactly #EXTM3U; otherwise playlist is null
     * and "Invalid M3U file" is returned.
     */
    private String readEntries( Journal library, InputStream is,
        String localPlaylistPath, long fileSize )
    {
        if( is == null )
        {
            return "InputStream is null...";
        }
        String errorDescription = null;

        playlist = null;
        playlist = new Playlist();

        boolean entryFolled = false;
        String artist = null;
        String title = null;
        int duration = 0;

        int code = 0;
        try
        {
            code = 1;

            byte[] m3u = new byte[ 7 ]; // "#EXTM3U"
            is.read( m3u );

            code = 2;
            String str = new String( m3u );

            code = 3;

            if( ( str.compareTo( "#EXTM3U" ) != 0 ) )
            {
                playlist = null;
                errorDescription = "Invalid M3U file";
            }
            else
            {
                code = 4;

                str = null;
                m3u = null;
                // The rest is read in one call; its size is available(), or fileSize minus the 7
                // header bytes when available() reports nothing.
                int len = is.available();
                if( len < 1 )
                {
                    len = (int) ( fileSize - 7 );
                }
                m3u = new byte[ len ];

                if( is.read( m3u ) != -1 )
                {
                    str = new String( m3u );
                }
                m3u = null;

                code = 5;

                String[] lines = splitLines( str );
                int totalLines = 0;
                if( lines != null )
                {
                    totalLines = lines.length;
                }
                code = 6;

                str = null;

                for( int n = 0; n < totalLines; n++ )
                {
                    String line = lines[ n ];

                    // splitLines never returns empty strings, so charAt(0) always has a character.
                    int len_m = line.charAt( 0 );
                    if( ( len_m == '#' ) )
                    {
                        // "#EXTINF:215,Artist - Song" gives duration 215, artist "Artist" and
                        // title "Song"; without " - " the whole name is the title. Lines of 10
                        // characters or fewer, or without a comma, are ignored.
                        if( line.startsWith( "#EXTINF:" ) )
                        {
                            if( line.length() > 10 )
                            {
                                String finded = line.substring( 8, line.length() );
                                if( finded != null && finded.length() > 2 )
                                {
                                    int col = finded.indexOf(
                                        ',' );
                                    if( col != -1 )
                                    {
                                        entryFolled = true;
                                        artist = null;
                                        title = null;

                                        try
                                        {
                                            final String dur = finded.substring(
                                                0, col );

                                            duration = Integer.parseInt(
                                                dur );

                                            if( ( finded.length() - col - 1 ) > 0 )
                                            {
                                                String name = finded.substring(
                                                    col + 1, finded.length() );
                                                if( name != null )
                                                {
                                                    col = name.indexOf(
                                                        " - " );
                                                    if( col != -1 )
                                                    {
                                                        artist = name.substring(
                                                            0, col );
                                                        title = name.substring(
                                                            col + 3,
                                                            name.length() );
                                                    }
                                                    else
                                                    {
                                                        title = name;
                                                    }

                                                }
                                            }
                                        }
                                        catch( Exception ne )
                                        {
                                            // A duration that isn't a number discards the whole
                                            // entry.
                                            entryFolled = false;
                                            artist = null;
                                            title = null;
                                            duration = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Path entries containing '?', or resolving to null or a single character,
                        // are skipped.
                        String realPath = resolvePath( line,
                            localPlaylistPath );

                        if( realPath != null && realPath.length() > 1 )
                        {
                            int tag2 = realPath.indexOf( '?' );
                            if( tag2 == -1 )
                            {
                                int index;
                                // The #EXTINF details are used only when they came right before
                                // this path and titlesFromPlaylist is on; an index of -1 from the
                                // library is not added.
                                if( entryFolled
                                    & AppController.titlesFromPlaylist )
                                {
                                    index = library.addSongWithDetails(
                                        realPath, true, artist, title,
                                        null, duration );
                                }
                                else
                                {
                                    index = library.addSong( realPath );
                                }
                                if( index != -1 )
                                {
                                    playlist.indices.addElement(
                                        new Integer( index ) );
                                }
                            }
                        }

                        // Cleared after each path, so an #EXTINF applies only to the next path.
                        entryFolled = false;
                    }
                }
            }
        }
        catch( Exception e )
        {
            playlist = null;

            errorDescription = e.getMessage() + " - readM3U (" + code + ")";
        }
        try
        {
            is.close();
        }
        catch( Exception e2 )
        {
        }
        return errorDescription;
    }

    /**
     * CR and LF each end a line, and a CR LF pair counts as one break; blank lines are dropped,
     * and a last line without a break keeps its final character. "a\r\nb" gives "a" and then,
     * after the LF is skipped, "b". Each line is decoded from Windows-1251.
     */
    private String[] splitLines( String str )
    {
        if( str == null )
        {
            return null;
        }

        String[] lines = null;

        Vector s = new Vector();
        int len = str.length();

        int pos1 = 0;
        int pos2 = 0;

        char ch = 0;

        for( int n = 0; n < len; n++ )
        {
            ch = str.charAt( n );

            boolean passed = ( ch == lineEnd[ 0 ] ) | ( ch == lineEnd[ 1 ] ) | ( n == len - 1 );
            if( !passed )
            {
                continue;
            }

            // a last line without a line break keeps its final character
            pos2 = ( ch == lineEnd[ 0 ] || ch == lineEnd[ 1 ] ) ? n : n + 1;

            if( ( pos2 - pos1 ) > 0 )
            {
                s.addElement( str.substring( pos1, pos2 ) );
            }
            pos1 = ( n + 1 );

            if( pos1 < len && str.charAt( pos1 ) == lineEnd[ 1 ] )
            {
                pos1++;
                n++;
            }

            if( pos1 >= len )
            {
                break;
            }
        }

        int totalLines = s.size();

        int count = 0;

        if( totalLines > 0 )
        {
            lines = new String[ totalLines ];

            for( int n = 0; n < totalLines; n++ )
            {
                str = (String) s.elementAt( n );
                lines[ count++ ] = TextUtil.fromCp1251( str );
            }
            str = null;
            s = null;
        }
        return lines;
    }

    /**
     * Backslashes become '/'. A leading '/' puts the path on the playlist's root. When the root
     * TextUtil.rootOfPath finds in "/" + path ends with ':', or TextUtil.isListed accepts it, the
     * path becomes absolute with a '/' in front. Anything else is taken relative to the playlist's
     * parent folder, and any exception returns null.
     */
    static private String resolvePath( String path, String localPlaylistPath )
    {
        try
        {

            String realPath = null;

            if( path == null )
            {
                return realPath;
            }
            path = path.replace( '\\', '/' );

            if( path.charAt( 0 ) == '/' )
            {
                realPath = TextUtil.rootOfPath(
                    localPlaylistPath, false ) + path;
            }
            else
            {

                String root = TextUtil.rootOfPath( "/" + path, false );

                if( root.endsWith( ":" ) )
                {
                    realPath = "/" + path;
                }
                else
                {

                    if( TextUtil.isListed( root + '/' ) )
                    {
                        realPath = "/" + path;
                    }
                    else
                    {
                        realPath = TextUtil.parentPath(
                            localPlaylistPath ) + path;
                    }
                }
            }

            return realPath;
        }
        catch( Exception ne2 )
        {
            return null;
        }
    }

    /**
     * Artist and title give "Artist - Title" and a title alone gives the title; an artist without
     * a title gives "", which makes writeEntries skip the #EXTINF line.
     */
    static private String formatTitle( String artist, String title )
    {
        String pp = "";

        if( artist == null )
        {
            artist = "";
        }

        if( title == null )
        {
            title = "";
        }

        boolean first = ( artist.length() > 0 ) & ( title.length() > 0 );

        if( first )
        {
            pp += artist + " - " + title;
        }
        else if( artist.length() < 1 )
        {
            pp += title;
        }

        return pp;
    }

    /**
     * Maps 'А'..'я' (U+0410..U+044F) down by 0x350 to 0xC0..0xFF, so 'Д' (U+0414) becomes 0xC4;
     * 'Ё' becomes 0xA8 and 'ё' 0xB8. Other characters above 0xFF become '!', and NUL characters
     * are dropped. Callers write the result with getBytes(), so the bytes for values 0x80..0xFF
     * follow the platform's default encoding.
     */
    private static String toCp1251( String text )
    {
        if( text == null )
        {
            return text;
        }

        final StringBuffer newcode = new StringBuffer();
        char ch = 0;

        for( int n = 0; n < text.length(); n++ )
        {
            final int code = text.charAt( n );

            final boolean passed = ( code >= 'А' ) & ( code <= 'я' );

            if( passed )
            {
                ch = (char) ( code - 0x350 );
            }
            else if( code == 'Ё' )
            {
                ch = (char) 0xA8;
            }
            else if( code == 'ё' )
            {
                ch = (char) 0xB8;
            }
            else if( code > 0XFF )
            {
                ch = '!';
            }
            else
            {
                ch = (char) code;
            }
            if( ch != 0 )
            {
                newcode.append( ch );
            }
        }

        return newcode.toString();
    }

    /**
     * Drops the leading character, turns '/' into '\' and, when the track lies
     * on the playlist's root, strips that root.
     */
    private String toRelativePath( String filenameHolder,
        String localPlaylistPath )
    {
        if( filenameHolder == null )
        {
            return "";
        }
        StringBuffer newcode = new StringBuffer();

        char ch = 0;

        int len = filenameHolder.length();

        for( int n = 1; n < len; n++ )
        {
            ch = filenameHolder.charAt( n );
            if( ch == '/' )
            {
                ch = '\\';
            }
            newcode.append( ch );
        }

        String root1 = TextUtil.rootOfPath( filenameHolder, false );
        String root2 = TextUtil.rootOfPath( localPlaylistPath, false );

        boolean simplePath = ( root1.compareTo( root2 ) ) == 0;

        // For track "/E:/Music/a.mp3" the buffer holds "E:\Music\a.mp3"; when both roots match,
        // deleting up to the first '\' leaves "\Music\a.mp3".
        if( simplePath )
        {
            int pos = 0;
            for( pos = 0; pos < len; pos++ )
            {
                ch = newcode.charAt( pos );
                if( ch == '\\' )
                {
                    break;
                }
            }
            newcode.delete( 0, pos );
        }

        root1 = null;
        root2 = null;

        return toCp1251( newcode.toString() );
    }

    public static void cleanup()
    {

    }
}
