/*
 * Runs the application's start-up, background worker loop and shutdown. initialize builds the main
 * canvas first and starts a worker thread that repaints the canvas on a timer according to its
 * mode. It then detects the platform, loads strings, settings and saved records, builds the
 * browser, player and playback objects, loads the default skin and picks the start mode. Most user
 * settings are static fields, which classes such as CoverArt and SettingsForm2 read directly; the
 * constructor gives them defaults, loaded settings may change them, and cleanup resets them.
 * shutdown saves the playback slot, stops the worker and releases the equalizer; releaseResources
 * then drops the screen references.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import app.CommandInterceptor;
import app.ScreenManager;

public final class AppController implements Runnable
{
    public final KDPlayer midlet;
    
    /**
     * Set while the first initialize call is running, so a repeated call during start-up returns
     * at once instead of building a second set of screens.
     */
    private boolean initializing;
    
    /**
     * Runs run(); it is started in initialize and joined in shutdown.
     */
    private Thread workerThread;
    
    /**
     * Tick counter of the worker loop
     */
    public byte tick;
    
    /**
     * Determines whether worker can run
     */
    private boolean running;

    /**
     * The MIDlet's display
     */
    public static ScreenManager display;

    /**
     * Canvas size: 1 until initialize reads the real size from the main canvas, and 0 after
     * cleanup.
     */
    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * The skin turns the screen by 90 degrees (its "rot" tag)
     */
    public static boolean rotated;

    /**
     * When set at the end of initialize, the app opens in player mode (2) instead of the browser.
     */
    public static boolean startInPlayer;

    /**
     * Name of the loaded skin, NULL for the built-in skin
     */
    public String skinName;

    /**
     * Result of TextUtil.hasFileProtocol(), read once in the constructor.
     */
    public static boolean hasFileProtocol;

    // --- User settings ------------------

    /**
     * Detected device platform: 0 - default/touch, 1 - Nokia, 2 - J2ME
     * emulator, 3 - Siemens, 4 - Samsung
     */
    public static byte platform;

    /**
     * Tag reading: 0 - file name only, 1 - player metadata, 2 - file headers
     */
    public static byte tagSource;

    /**
     * Specifies whether pointer events (touch-screen)are supported
     */
    public static boolean pointerEvents;

    /**
     * Slide animation between browser screens
     */
    public static boolean slideAnimation;

    /**
     * Hour offset of the clock (0..23)
     */
    public static byte clockOffset;

    /**
     * Seek step choice (0..4)
     */
    public static byte seekStepMode;

    /**
     * Take artist and title from the #EXTINF lines of a playlist file
     */
    public static boolean titlesFromPlaylist;

    /**
     * Alternative folder scan: subfolders are scanned too
     */
    public static boolean alternativeScan;

    /**
     * Take titles from file names when a track has none
     */
    public static boolean titlesFromFileNames;

    /**
     * Start playing the restored track on start
     */
    public static boolean playOnStart;

    /**
     * Offered in the interface settings group, and switched on by default for the Siemens
     * platform.
     */
    public static boolean showBitrateInfo;

    /**
     * Load the cover from the track's folder
     */
    public static boolean coverFromFolder;

    /**
     * Lets CoverArt use an image passed to setCoverFromSource; on by default for the Siemens
     * platform.
     */
    public static boolean showAlbumArt;

    /**
     * The player shows the time left instead of the length
     */
    public static boolean showTimeLeft;

    /**
     * Scrolling text on the player screen
     */
    public static boolean scrollingText;

    /**
     * 
     * Worker should refresh screen
     */
    public static boolean redrawPending;

    /**
     * Where selections are stored
     */
    public Journal library;

    /**
     * Pop-up menu of the current screen's commands
     */
    public Menu commandMenu;
    
    /**
     * Main canvas (for display control and LCD display output)
     */
    public static DisplayCanvas mainCanvas;
    
    /**
     * Browser list screen
     */
    public ListScreen playbackView;
    
    /**
     * Browser screens and their commands
     */
    public MenuController menuController;
    
    /**
     * Player screen
     */
    public MenuScreen menuScreen;

    /**
     * Full-screen visualizer
     */
    public  SpectrumVisualizer visualizer;
    
    /**
     * Audio player
     */
    public PlaybackController playback;
    
    /**
     * Optional equalizer (AMMS)
     */
    public EqualizerController equalizer;
    
    /**
     * Screen stored by suspend or rememberDisplayable; the next initialize call after start-up
     * shows it again and clears it.
     */
    private Displayable savedDisplayable;
    
    /**
     * Only creates the ScreenManager and sets setting defaults; no screen or thread exists until
     * initialize is called.
     */
    public AppController( KDPlayer midlet )
    {
        this.midlet = midlet;

        display = ScreenManager.create(this.midlet );
        screenWidth=1;
        screenHeight=1;

        rotated = false;

        hasFileProtocol = TextUtil.hasFileProtocol();

        pointerEvents = false;
        slideAnimation = true;
        showBitrateInfo = false;
        coverFromFolder = false;
        showAlbumArt = false;

        titlesFromPlaylist = false;

        skinName = null;

        alternativeScan = false;
        clockOffset = 0;

        titlesFromFileNames = true;

        playOnStart = false;
        seekStepMode = 0;
        showTimeLeft = false;
        startInPlayer = false;
        scrollingText = true;
        redrawPending = false;

        initializing = false;
    }
    
    /**
     * The first call, when no main canvas exists yet, does the whole start-up; later calls only
     * restore a stored screen.
     */
    public final void initialize()
    {
        if(initializing)
        {
            return;
        }
        if( mainCanvas == null )
        {
            initializing = true;
            
            // The canvas is built before anything else so it can show progress messages while
            // strings, settings and records load.
            mainCanvas = new DisplayCanvas(this );

            screenWidth = mainCanvas.getWidth();
            screenHeight = mainCanvas.getHeight();

            // The worker starts here and in mode 0 only animates the loading dots; tick starts at
            // 11 so the first browser-mode pass already passes the tick > 10 check and updates the
            // clock.
            running = true;

            tick = 11;
            workerThread = new Thread( this );
            workerThread.start();

            mainCanvas.setMessage( "Loading language" );
            display.setCurrent( mainCanvas );
          
            // pointerEvents must be known before detectPlatform, which uses it to choose the clear
            // key on the default platform.
            pointerEvents = mainCanvas.hasPointerEvents();

            detectPlatform();
            // Nokia
            if( platform == 1 )
            {
                tagSource = 0;
            }
            else
            {
                tagSource = 1;
            }
            
            // Strings must be loaded before StringTable.strings is read for the progress messages
            // below.
            new StringTable();
            StringTable.loadStrings();

            SaveData saveData = new SaveData();

            // A failed settings load is ignored, leaving the defaults from the constructor and
            // detectPlatform in place.
            try
            {

                saveData.loadSettings();
            }
            catch( Exception ne )
            {

            }
            mainCanvas.setMessage( StringTable.strings[ 1 ] );

            menuController = new MenuController( this);
            commandMenu = new Menu();
            library = new Journal();
            
            playback = new PlaybackController(this );
            menuScreen = new MenuScreen(this );
            playbackView = new ListScreen(this );

            // Size is read again after the screens are built so the static fields match the canvas
            // at this point.
            screenWidth = mainCanvas.getWidth();
            screenHeight = mainCanvas.getHeight();

            // Recent paths, records, folders and the playback slot are restored in this order; the
            // first exception skips the remaining steps and is ignored, so start-up still
            // completes.
            try
            {

                saveData.restoreVector( library.recentPaths );

                saveData.loadAllRecords( this );

                saveData.loadFolders( menuController );
                saveData.loadSlot(playback );
            }
            catch( Exception ne )
            {

            }

            mainCanvas.setMessage( StringTable.strings[ 0 ] );

            // A failing skin load only shows an alert; start-up continues.
            loadSkin( null, true );

            menuScreen.updateItemLabels();

            // 2 - player mode, 1 - browser mode
            if( startInPlayer )
            {
                mainCanvas.setMode( (byte) 2 );
            }
            else
            {
                menuController.startWorker();
                mainCanvas.setMode( (byte) 1 );
            }
           
            display.setCurrent( mainCanvas );

            // The probe throws when the AMMS equalizer class is absent, which skips the equalizer;
            // if initialize() returns false it is dropped as well, so equalizer stays null in both
            // cases.
            try
            {

                CommandInterceptor.probe(
                    "javax.microedition.amms.control.audioeffect.EqualizerControl",
                    (byte) 98, 0 );

                equalizer = new EqualizerController();
                if( !equalizer.initialize() )
                {
                    equalizer = null;
                }
            }
            catch( Throwable t )
            {
            }
            System.gc();

            initializing = false;           
            return;
        }
        
        // Later calls restore the screen saved by suspend or rememberDisplayable, once.
        if(savedDisplayable!=null)
        {
            display.setCurrent( savedDisplayable );           
            savedDisplayable = null;
        }
    }
    
    public final void rememberDisplayable()
    {
        savedDisplayable = display.getCurrent();
    }
    /**
     * The slot is saved before playback.reset, together with whether the canvas is in player mode.
     * Clearing running and joining makes the caller wait for the worker's current pass and sleep,
     * up to 500 ms, before the equalizer is released.
     */
    public final void shutdown()
    {
        SaveData saveData = new SaveData();

        // 2 - player mode
        saveData.saveSlot(
            playback, mainCanvas.mode == 2 );

        playback.reset( true );

        running = false;
        try
        {
            workerThread.join();
        }
        catch( Exception ne )
        {
        }
        workerThread = null;

        if( equalizer != null )
        {
            equalizer.release();
            equalizer = null;
        }
    }
    
    /**
     * Call after shutdown: run() reads mainCanvas, playbackView, playback and menuScreen on every
     * pass while running is true.
     */
    public final void releaseResources()
    {
        mainCanvas = null;
        
        menuScreen = null;
        playbackView = null;
        playback = null;
        library = null;
        commandMenu = null;
        
        
        menuController = null;
        visualizer = null;
    }
    
    /**
     * Each pass works according to the canvas mode, then sleeps 200 ms in player mode with
     * scrolling text and 500 ms otherwise. In browser mode the clock text and a repaint happen
     * when tick exceeds 10, after which tick restarts at 0; this gives one update every 11 passes,
     * about 5.5 s, and between them only a pending redraw repaints.
     */
    public final void run()
    {
        while( running)
        {
            // modes: 0 - startup, 1 - browser, 2 - player
            if( mainCanvas.mode == 0 )
            {
                mainCanvas.animateDots();
            }
            else if( mainCanvas.mode == 1 )
            {
                if( tick > 10 )
                {
                    playbackView.statusLabel.setText(TextUtil.formatClock(
                        AppController.clockOffset) );
                    mainCanvas.repaint();

                    tick = 0;
                }
                else if( redrawPending )
                {
                    mainCanvas.repaint();
                }
            }
            else if( mainCanvas.mode == 2 )
            {
                // Player mode updates the playback position, scrolls the four item labels and
                // repaints on every pass.
                playback.updatePosition();

                if( scrollingText )
                {
                    menuScreen.itemLabel1.advanceScroll();
                    menuScreen.itemLabel2.advanceScroll();
                    menuScreen.itemLabel3.advanceScroll();
                    menuScreen.itemLabel4.advanceScroll();
                }
                mainCanvas.repaint();
            }
            // Outside browser mode tick is never reset, so once it passes 20, gc runs on every
            // pass until the byte wraps from 127 to -128 and climbs back past 20.
            tick++;

            if( tick > 20 )
            {
                System.gc();
            }

            try
            {
                if( scrollingText & mainCanvas.mode == 2 )
                {
                    Thread.sleep( 200 );
                }
                else
                {
                    Thread.sleep( 500 );
                }
            }
            catch( Exception e )
            {

            }
        }
    }
    
    
    public final void quit()
    {         
        midlet.quit();
    }

    /**
     * Stores the current screen and clears the display; the next initialize call shows it again.
     */
    public final void suspend()
    {
        savedDisplayable = display.getCurrent();
        display.setCurrent( null );
    }

    /**
     * Select player mode for main screen
     */
    public final void showFullScreen()
    {
        mainCanvas.setFullScreenMode( true );
        mainCanvas.setMode( (byte) 2 );

        display.setCurrent( mainCanvas  );

        // The visualizer reference is dropped when player mode is shown.
        visualizer = null;
    }

    /**
     * Select browser mode for main screen
     */
    public final void showBrowser()
    {
        // The clock label is set before the canvas switches, so the first browser frame shows the
        // current time; screenMode and focusIndex are reset to 0 and forward is set before the
        // MenuController worker starts.
        playbackView.statusLabel.setText(TextUtil.formatClock(
            AppController.clockOffset));
        mainCanvas.setFullScreenMode( true );

        menuController.screenMode = 0;
        menuController.focusIndex = 0;

        mainCanvas.setMode( (byte) 1 );
        display.setCurrent( mainCanvas );
        menuController.forward = true;
        menuController.startWorker();

        visualizer = null;
    }

    /**
     * Visualization screen
     */
    public final void showVisualizer()
    {
        // The main canvas buffer is released only after the visualizer is current and started;
        // showFullScreen and showBrowser later drop the visualizer reference.
        visualizer = new SpectrumVisualizer(this );
        display.setCurrent( visualizer );
        visualizer.start();
        mainCanvas.releaseBuffer();
    }

    /**
     * Works only after initialize, since it reads the static display and mainCanvas. While the
     * canvas is showing, the message is drawn on it so the screen isn't replaced; otherwise a
     * system alert stays until the user dismisses it.
     */
    public static void showAlert( String title, String message,
        final AlertType type )
    {
        // If main screen is active show by drawing to canvas...
        if( display.getCurrent() == mainCanvas )
        {
            mainCanvas.showMessage( title, message );
        }
        // ...otherwise using system alert
        else
        {
            Alert alert = new Alert( title, message, null, type );
            alert.setTimeout( Alert.FOREVER );

            display.setCurrent( alert );
        }
    }

    /**
     * Runs the skin loader and shows an error alert if it fails
     */
    public final void loadSkin( String skinPath, boolean skipConfig )
    {
        SkinLoader loader = new SkinLoader(this );

        String errorDescription = loader.load( this, skinPath, skipConfig );

        if( errorDescription != null )
        {
            AppController.showAlert( StringTable.strings[ 128 ],
                StringTable.strings[ 131 ]
                                    + "\nException: " + errorDescription,
                AlertType.ERROR );
        }
    }

    /**
     * Platform starts at 0. A microedition.platform prefix of "nokia" gives 1, and "j2me" gives 2
     * and sets soft keys -21 and -22. Class probes may then override it: the Samsung class gives
     * 4, and either Siemens class gives 3, which wins when both are found because it is probed
     * last. An exception while reading the property skips to the probes.
     */
    private static void detectPlatform()
    {
        platform = 0;
        try
        {
            String platformName = System.getProperty(
                "microedition.platform" ).toLowerCase();

            if( platformName != null )
            {
                if( platformName.startsWith( "nokia" ) )
                {
                    platform = 1;
                }
                else if( platformName.startsWith( "j2me" ) )
                {
                    platform = 2;

                    TextUtil.leftSoftKey = -21;
                    TextUtil.rightSoftKey = -22;
                }
                // A separate if, so it is checked whether or not a nokia or j2me prefix matched;
                // it replaces entry 10 of TrackInfo.extensions.
                if( platformName.startsWith( "sonyericssonw900" ) )
                {
                    TrackInfo.extensions[ 10 ] = "*MP4 is blocked*";
                }
            }
        }
        catch( Exception ne )
        {
        }

        try
        {
            CommandInterceptor.probe( "com.samsung.util.LCDLight", (byte) 98, 0 );
            platform = 4;
        }
        catch( Exception ne )
        {

        }

        try
        {
            CommandInterceptor.probe( "com.siemens.mp.io.file.FileConnection",
                (byte) 98, 0 );
            platform = 3;
        }
        catch( Exception ne )
        {

        }

        try
        {
            CommandInterceptor.probe( "com.siemens.mp.media.TunerControl",
                (byte) 98, 0 );
            platform = 3;
        }
        catch( Exception ne )
        {

        }

        // Siemens
        if( platform == 3 )
        {
            TextUtil.leftSoftKey = -1;
            TextUtil.rightSoftKey = -4;
            TextUtil.clearKey = -12;
            TextUtil.upAltKey = -13;
            TextUtil.downAltKey = -14;

            showBitrateInfo = true;
            coverFromFolder = true;
            showAlbumArt = true;
            tagSource = 2;

        }
        else
        {
            // Nokia
            if( platform == 1 )
            {
                seekStepMode = 2;
            }
            else if( platform == 0 )
            {
                if( pointerEvents )
                {

                    TextUtil.clearKey = -8;
                }
            }
        }
    }

    /**
     * Resets every static field of this class to null, zero or false. These differ from the
     * constructor defaults (slideAnimation, titlesFromFileNames and scrollingText are false here),
     * and the next constructor sets its own defaults again.
     */
    public static void cleanup()
    {
        display = null;
        mainCanvas = null;
        screenWidth = 0;
        screenHeight = 0;
        rotated = false;
        startInPlayer = false;
        hasFileProtocol = false;
        platform = 0;
        tagSource = 0;
        pointerEvents = false;
        slideAnimation = false;
        clockOffset = 0;
        seekStepMode = 0;
        titlesFromPlaylist = false;
        alternativeScan = false;
        titlesFromFileNames = false;
        playOnStart = false;
        showBitrateInfo = false;
        coverFromFolder = false;
        showAlbumArt = false;
        showTimeLeft = false;
        scrollingText = false;
        redrawPending = false;
    }
}
