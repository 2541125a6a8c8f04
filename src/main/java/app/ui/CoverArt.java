/*
 * Keeps the cover shown on the player screen. A frame image from setImage fixes the area, and the
 * cover itself is either an image handed to setCoverFromSource or one found in the track's folder,
 * scaled to the frame's width and drawn centred inside it. currentPath remembers the last folder
 * searched, so repeated calls for the same folder don't read it again. Setting an embedded image
 * or calling clearScaled resets currentPath to empty, so the next folder lookup runs again.
 */
package app.ui;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Functions to show Album (Cover) in player
 */
public final class CoverArt
{
    /**
     * Frame image; its size bounds the displayed cover
     */
    private Image coverImage;

    /**
     * Resized image with actual cover to display on screen
     */
    private Image scaledImage;

    /**
     * Top-left point of screen to display cover
     */
    private int offsetX = 0, offsetY = 0;
    /**
     * Last folder searched, compared case-insensitively in loadCover; empty means no folder yet,
     * so any folder is searched.
     */
    private String currentPath = "";

    public CoverArt ()
    {
       
    }
    
    /**
     * Looks for a cover image in the given folder
     */
    private void loadCover(String rootOrPath)
    {
        // Needs a frame (coverImage) and a folder path ending in '/'; the same folder as last
        // time, ignoring case, is not searched again.
        if( rootOrPath == null )
        {
            return;
        }
        if( coverImage == null )
        {
            return;
        }

        if( currentPath.toLowerCase().equals( rootOrPath.toLowerCase() ) )
        {
            return;
        }
        try
        {
            // The old cover is cleared first, so a folder without a matching image leaves no
            // cover.
            scaledImage = null;
            FileBrowser fb = new FileBrowser();

            String[] bitmapNames = fb.listFiles( rootOrPath,
                false, new String[] { ".jpg", ".gif", ".png",
                    ".bmp" }, false, false );

            String normalName = null;
            if( bitmapNames != null && bitmapNames.length > 0 )
            {
                // Album name is the last folder name: for "/E:/Music/Album/" the search starts
                // before the trailing '/', stops at the '/' before "Album", and upper-casing the
                // part in between gives "ALBUM". An empty album name matches every file, so the
                // first listed image is then used.
                int beginPos = rootOrPath.length()-2;
                int col = -1;
                for( int n = beginPos; n >= 0; n-- )
                {
                    if( rootOrPath.charAt( n ) == '/' )
                    {
                        col = n;
                        break;
                    }
                }
                String albumName = null;
                try
                {
                    albumName = TextUtil.toUpperRussian(
                        rootOrPath.substring( col + 1, rootOrPath.length() - 1 ) );
                }
                catch( Exception ne )
                {
                }

                if( albumName == null )
                {
                    albumName = "";
                }

                String upper;
                // The first image, in listing order, whose upper-case name starts with COVER,
                // FOLDER or the album name wins.
                for( int n = 0; n <bitmapNames.length; n++ )
                {
                    upper = TextUtil.toUpperRussian( bitmapNames[ n ] );

                    if( upper.startsWith( "COVER" )
                        || upper.startsWith( "FOLDER" )
                        || upper.startsWith( albumName ) )
                    {
                        normalName = bitmapNames[ n ];
                        break;
                    }
                }
            }

            if( normalName != null )
            {
                fb.open( "file://" + rootOrPath + normalName, Connector.READ );

                InputStream is;

                try
                {
                    is = fb.openInputStream();

                    // Decoding errors, including running out of memory, are swallowed, so a bad
                    // image just leaves no cover.
                    try
                    {
                        Image image = Image.createImage( is );

                        if( image != null )
                        {
                            scaledImage = scaleImage( image,
                                coverImage.getWidth() );
                        }
                    }
                    catch( Throwable t )
                    {
                    }
                    is.close();
                }
                catch( Exception e )
                {

                }
                fb.close();
            }
        }
        catch( Exception ne )
        {
        }
        // The path is recorded even when no cover was found or loading failed, so the folder isn't
        // searched again until currentPath is reset.
        currentPath = null;
        currentPath = rootOrPath;
    }

    /**
     * Set Album (Cover)
     */
    public final void setCoverFromSource( Image image, String coverPath )
    {
        // An embedded image is used only when showAlbumArt is on; the folder is searched only when
        // there is no image and coverFromFolder is on; any other case clears the cover.
        if( image != null && AppController.showAlbumArt )
        {
            if( coverImage != null )
            {
                scaledImage = scaleImage( image,
                    coverImage.getWidth() );
            }
            else
            {
                scaledImage = null;
            }
            // Resetting the path lets a later folder lookup search again.
            currentPath = null;
            currentPath = "";
        }
        else if( image == null && coverPath != null && AppController.coverFromFolder )
        {
            loadCover( coverPath );
        }
        else
        {
            scaledImage = null;
            currentPath = "";
        }

        System.gc();
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }
    public final void setImage(Image image)
    {
        coverImage = null;
        coverImage = image;

        // An existing cover is rescaled to the new frame's width; a scaling error is ignored and
        // keeps the previous scaled image.
        if(scaledImage != null && coverImage != null)
        {
            try
            {
                scaledImage = scaleImage (scaledImage, coverImage.getWidth() );
            }
            catch( Exception ne )
            {
            }
        }
    }

    public final void clearScaled()
    {
        scaledImage = null;
        currentPath = "";
    }

    /**
     * Paint cover on Canvas
     * 
     * @param g
     *            Graphics object
     */
    public final void paintCover( Graphics g )
    {        
        int offX = 0;
        int offY = 0;
        if( scaledImage == null )
        {
            if(coverImage!= null)
            {
                g.drawImage( coverImage, offsetX + offX, offsetY + offY, 0 );
            }
        }
        else
        {
            // Centres the cover in the frame: a 100x100 frame and a 100x75 cover give offX 0 and
            // offY 12.
            offX = ( coverImage.getWidth() - scaledImage.getWidth() ) / 2;
            offY = ( coverImage.getHeight() - scaledImage.getHeight() ) / 2;
            g.drawImage( scaledImage, offsetX + offX, offsetY + offY, 0 );
        }
    }

    /**
     * Scales the image to the given width, keeping its aspect ratio
     * (nearest neighbour)
     */
    static private Image scaleImage( final Image src, final int targetWidth )
    {
        // Uses fixed point with 9 fraction bits. A 200x150 source scaled to width 100 gives
        // scaleFactorInt (200<<9)/100 = 1024, which is 2.0, so the result is 100x75 and takes
        // every second pixel of every second row. targetWidth must be above zero and at most
        // oWidth*512, or the divisions throw ArithmeticException.
        if( src == null )
        {
            return null;
        }
        final int oWidth = src.getWidth();
        final int oHeight = src.getHeight();

        final int[] data = new int[ oWidth ];

        // source step per target pixel, fixed point with 9 fraction bits
        final int scaleFactorInt = ( oWidth << 9 ) / targetWidth;

        final int iHeight = ( oHeight << 9 ) / scaleFactorInt;
        final int iWidth = ( oWidth << 9 ) / scaleFactorInt;

        int sX = 0;
        int sY = 0;

        final int[] rgb = new int[ iWidth ];

        final Image img = Image.createImage( iWidth, iHeight );
        if( img == null )
        {
            return null;
        }
        final Graphics g = img.getGraphics();
        if( g == null )
        {
            return null;
        }

        for( int i = 0; i < iHeight; i++ )
        {
            sX = 0;
            // One source row is fetched per output row; sY>>9 picks it, clamped to the image.
            src.getRGB( data, 0, oWidth, Math.max( 0, Math.min( oWidth - 1, 0 ) ),
                Math.max( 0, Math.min( oHeight - 1, sY >> 9 ) ), oWidth, 1 );

            for( int j = 0; j < iWidth; j++  )
            {
                rgb[ j ] = data[ Math.max( 0, Math.min( oWidth, sX >> 9 ) ) ];

                sX = sX + scaleFactorInt;
            }
            g.drawRGB( rgb, 0, iWidth, 0, i, iWidth, 1, false );

            sY = sY + scaleFactorInt;
        }

        return img;
    }
}
