package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import app.CommandInterceptor;
import app.ScreenManager;

public final class AppController implements Runnable
{
    public final KDPlayer midlet;
    
    private boolean paused;
    
    private Thread loaderThread;
    
    /**
     * Tick counter of the worker loop
     */
    public byte tick;
    
    /**
     * Determines whether worker can run
     */
    private boolean running;

    /**
     * Current display object (main canvas)
     */
    public static ScreenManager display;

    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * current playlist entry should be repeated?
     */
    public static boolean repeat;

    public static boolean skipIntro;

    /**
     * Current file path , NULL if no file to play selected
     */
    public String currentFile;

    public static boolean deviceFlag;

    // --- User settings ------------------

    /**
     * Detected device platform: 0 - default/touch, 1 - Nokia, 2 - J2ME
     * emulator, 3 - Siemens, 4 - Samsung
     */
    public static byte platform;

    /**
     * Menu layout: 0, 1 or 2 depending on the platform
     */
    public static byte layoutMode;

    /**
     * Specifies whether pointer events (touch-screen)are supported
     */
    public static boolean pointerEvents;

    /**
     * Auto-advance playlist
     */
    public static boolean autoAdvance;

    /**
     * Time display mode: 0 - normal; 1 - reverse (time left)
     */
    public static byte displayMode;

    /**
     * Equalizer mode
     */
    public static byte equalizerMode;

    /**
     * Use artist and album titles as playlist entries
     */
    public static boolean useSelectionTitle;

    /**
     * Soft-key set: Nokia <-> Sony-Ericsson
     */
    public static boolean swapKeys;

    /**
     * Specifies whether vibration flag is set or not
     */
    public static boolean vibrate;

    /**
     * Show track number near title in track list
     */
    public static boolean showTrackNumbers;

    public static boolean limitedFileSystem;

    /**
     * used to display cover of music album
     */
    public static boolean showCover;

    public static boolean showTimeLeft;

    /**
     * Use player skin
     */
    public static boolean useSkin;

    /**
     * Use live updates
     */
    public static boolean liveUpdates;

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
     * Application settings
     */
    public Menu settings;
    
    /**
     * Main canvas (for display control and LCD display output)
     */
    public static DisplayCanvas mainCanvas;
    
    /**
     * Main menu (files selection)
     */
    public ListScreen playbackView;
    
    /**
     * List of music files
     */
    public MenuController listScreen;
    
    /**
     * Settings screen
     */
    public MenuScreen menuScreen;

    /**
     * Full-screen visualizer
     */
    public  SpectrumVisualizer libraryScreen;
    
    /**
     * Audio player
     */
    public PlaybackController playerScreen;
    
    /**
     * Optional equalizer (AMMS)
     */
    public EqualizerController equalizer;
    
    private Displayable savedDisplayable;
    
    public AppController( KDPlayer midlet )
    {
        this.midlet = midlet;

        display = ScreenManager.create(this.midlet );
        screenWidth=1;
        screenHeight=1;

        repeat = false;

        deviceFlag = TextUtil.hasFileProtocol();

        pointerEvents = false;
        autoAdvance = true;
        limitedFileSystem = false;
        showCover = false;
        showTimeLeft = false;

        useSelectionTitle = false;

        currentFile = null;

        swapKeys = false;
        displayMode = 0;

        vibrate = true;

        showTrackNumbers = false;
        equalizerMode = 0;
        useSkin = false;
        skipIntro = false;
        liveUpdates = true;
        redrawPending = false;

        paused = false;
    }
    
    public final void initialize()
    {
        if(paused)
        {
            return;
        }
        if( mainCanvas == null )
        {
            paused = true;
            
            mainCanvas = new DisplayCanvas(this );

            screenWidth = mainCanvas.getWidth();
            screenHeight = mainCanvas.getHeight();

            running = true;

            tick = 11;
            loaderThread = new Thread( this );
            loaderThread.start();

            mainCanvas.setMessage( "Loading language" );
            display.setCurrent( mainCanvas );
          
            pointerEvents = mainCanvas.hasPointerEvents();

            detectPlatform();
            // Nokia
            if( platform == 1 )
            {
                layoutMode = 0;
            }
            else
            {
                layoutMode = 1;
            }
            
            new StringTable();
            StringTable.loadStrings();

            SaveData saveData = new SaveData();

            try
            {

                saveData.loadPlayerState();
            }
            catch( Exception ne )
            {

            }
            mainCanvas.setMessage( StringTable.strings[ 1 ] );

            listScreen = new MenuController( this);
            settings = new Menu();
            library = new Journal();
            
            playerScreen = new PlaybackController(this );
            menuScreen = new MenuScreen(this );
            playbackView = new ListScreen(this );

            screenWidth = mainCanvas.getWidth();
            screenHeight = mainCanvas.getHeight();

            try
            {

                saveData.restoreVector( library.recentPaths );

                saveData.saveAllRecords( this );

                saveData.loadNames( listScreen );
                saveData.loadSlot(playerScreen );
            }
            catch( Exception ne )
            {

            }

            mainCanvas.setMessage( StringTable.strings[ 0 ] );

            loadPlaylist( null, true );

            menuScreen.updateItemLabels();

            // 2 - player mode, 1 - browser mode
            if( skipIntro )
            {
                mainCanvas.setMode( (byte) 2 );
            }
            else
            {
                listScreen.startWorker();
                mainCanvas.setMode( (byte) 1 );
            }
           
            display.setCurrent( mainCanvas );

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

            paused = false;           
            return;
        }
        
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
    public final void shutdown()
    {
        SaveData saveData = new SaveData();

        // 2 - player mode
        saveData.saveSlot(
            playerScreen, mainCanvas.mode == 2 );

        playerScreen.reset( true );

        running = false;
        try
        {
            loaderThread.join();
        }
        catch( Exception ne )
        {
        }
        loaderThread = null;

        if( equalizer != null )
        {
            equalizer.release();
            equalizer = null;
        }
    }
    
    public final void releaseResources()
    {
        mainCanvas = null;
        
        menuScreen = null;
        playbackView = null;
        playerScreen = null;
        library = null;
        settings = null;
        
        
        listScreen = null;
        libraryScreen = null;
    }
    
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
                        AppController.displayMode) );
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
                playerScreen.updatePosition();

                if( liveUpdates )
                {
                    menuScreen.itemLabel1.advanceScroll();
                    menuScreen.itemLabel2.advanceScroll();
                    menuScreen.itemLabel3.advanceScroll();
                    menuScreen.itemLabel4.advanceScroll();
                }
                mainCanvas.repaint();
            }
            tick++;

            if( tick > 20 )
            {
                System.gc();
            }

            try
            {
                if( liveUpdates & mainCanvas.mode == 2 )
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

    public final void suspend()
    {
        savedDisplayable = display.getCurrent();
        display.setCurrent( null );
    }

    /**
     * Select full-screen mode for canvas
     */
    public final void showFullScreen()
    {
        mainCanvas.setFullScreenMode( true );
        mainCanvas.setMode( (byte) 2 );

        display.setCurrent( mainCanvas  );

        libraryScreen = null;
    }

    /**
     * Select browser mode for main screen
     */
    public final void showPlayer()
    {
        playbackView.statusLabel.setText(TextUtil.formatClock(
            AppController.displayMode));
        mainCanvas.setFullScreenMode( true );

        listScreen.screenMode = 0;
        listScreen.focusIndex = 0;

        mainCanvas.setMode( (byte) 1 );
        display.setCurrent( mainCanvas );
        listScreen.forward = true;
        listScreen.startWorker();

        libraryScreen = null;
    }

    /**
     * Visualization screen
     */
    public final void showLibrary()
    {
        libraryScreen = new SpectrumVisualizer(this );
        display.setCurrent( libraryScreen );
        libraryScreen.start();
        mainCanvas.releaseBuffer();
    }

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
    public final void loadPlaylist( String skinPath, boolean skipConfig )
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

            limitedFileSystem = true;
            showCover = true;
            showTimeLeft = true;
            layoutMode = 2;

        }
        else
        {
            // Nokia
            if( platform == 1 )
            {
                equalizerMode = 2;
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

    public static void cleanup()
    {
        display = null;
        mainCanvas = null;
        screenWidth = 0;
        screenHeight = 0;
        repeat = false;
        skipIntro = false;
        deviceFlag = false;
        platform = 0;
        layoutMode = 0;
        pointerEvents = false;
        autoAdvance = false;
        displayMode = 0;
        equalizerMode = 0;
        useSelectionTitle = false;
        swapKeys = false;
        vibrate = false;
        showTrackNumbers = false;
        limitedFileSystem = false;
        showCover = false;
        showTimeLeft = false;
        useSkin = false;
        liveUpdates = false;
        redrawPending = false;
    }
}
