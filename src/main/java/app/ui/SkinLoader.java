/*
 * Loads a player skin from the application record store, from bundled resources, or from a pair of
 * device files, and applies it to the player's menu screen, playback view, command menu and
 * visualizer. load picks the source and hands the tag text and the sheet image to applySkin.
 * applySkin clears the previous look, splits the text into <name value> tags that parseTag and
 * storeTag keep in private fields, then turns those fields into images, positions, colors and
 * sizes. Image tags name corner rectangles that cropImage cuts from the one sheet image. Position
 * tags are comma lists that computePosition resolves against the screen size and the rotation
 * flag, which applySkin sets first. The static tagText keeps the text before the first tag so
 * readSkinInfo can pull header entries from it, and cleanup drops it.
 */
package app.ui;

import app.CommandInterceptor;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Класс. скинлоадер.
 */
public final class SkinLoader {


  /**
   * расширения файлов скина.
   */
  public static final String[] fileExtensions = { "kds" };


  /**
   * скин повёрнут (тэг rot).
   */
  private boolean vertical;

  /**
   * Receives every UI change made by applySkin; the playerlet argument of load is used only for
   * skinName and the loadSkin fallback, so UI changes land here even if load is given a different
   * controller.
   */
  public AppController player;

  /** 
   * текст скина до первого тэга.
   */
  public static String tagText = null;

  /** 
   * граница скина.
   */
  private short[] border;
  /** 
   * Кадр на задний план 1.
   */
  private Image bkgnd1;
  /** 
   * цвет заднего плана 1.
   */
  private short[] bkgnd1Color;
  /** 
   * Кадр заголовка.
   */
  private Image title;
  /** 
   * Положение заголовка.
   */
  private String titlePos;
  /** 
   * Кадр полосы.
   */
  private Image bar;
  /** 
   * Положение полосы.
   */
  private String barPos;
  /** 
   * Кадр основной 1.
   */
  private Image posbar1;
  /** 
   * Кадр основной 2.
   */
  private Image posbar2;
  /** 
   * Coordinates.
   */
  private String posbarPos;
  /** 
   * Кадр основной 1.
   */
  private Image sound1;
  /** 
   * Кадр основной 2.
   */
  private Image sound2;
  /** 
   * Координаты.
   */
  private String soundPos;
  /** 
   * Кадр основной 1.
   */
  private Image back1;
  /** 
   * Кадр основной 2.
   */
  private Image back2;
  /** 
   * Координаты.
   */
  private String backPos;
  /** 
   * Кадр основной 1.
   */
  private Image play1;
  /** 
   * Кадр основной 2.
   */
  private Image play2;
  /** 
   * Координаты.
   */
  private String playPos;
  /** 
   * Кадр основной 1.
   */
  private Image next1;
  /** 
   * Кадр основной 2.
   */
  private Image next2;
  /** 
   * Координаты.
   */
  private String nextPos;
  /** 
   * album art.
   */
  private Image albumArt;
  /** 
   * album art position.
   */
  private String albumArtPos;
  /** 
   * shuffle.
   */
  private Image shuffle;
  /** 
   * shuffle place.
   */
  private String shufflePos;
  /** 
   * Cyclic.
   */
  private Image repeat;
  /** 
   * repeat position.
   */
  private String repeatPos;
  /** 
   * key.
   */
  private Image key;
  /** 
   * key position.
   */
  private String keyPos;
  /** 
   * strings.
   */
  private String menuText;
  /** 
   * strings.
   */
  private String softLeftFont;
  /** 
   * strings.
   */
  private String playText;
  /** 
   * strings.
   */
  private String softCenterFont;
  /** 
   * strings.
   */
  private String stopText;
  /** 
   * strings.
   */
  private String softRightFont;
  /** 
   * strings.
   */
  private String mediaTimeText;
  /** 
   * strings.
   */
  private String mediaTimeFont;
  /** 
   * strings.
   */
  private String durationText;
  /** 
   * strings.
   */
  private String durationFont;
  /** 
   * strings.
   */
  private String artistText;
  /** 
   * strings.
   */
  private String artistFont;
  /** 
   * strings.
   */
  private String titleText;
  /** 
   * strings.
   */
  private String titleFont;
  /** 
   * strings.
   */
  private String albumText;
  /** 
   * strings.
   */
  private String albumFont;
  /** 
   * strings.
   */
  private String fileText;
  /** 
   * strings.
   */
  private String fileFont;
  /** 
   * strings.
   */
  private String indexText;
  /** 
   * strings.
   */
  private String indexFont;
  /** 
   * strings.
   */
  private String bitrateText;
  /** 
   * strings.
   */
  private String bitrateFont;
  /** 
   * strings.
   */
  private String sampleRateText;
  /** 
   * strings.
   */
  private String sampleRateFont;

  /** 
   * pl background.
   */
  private Image bkgnd2;
  /** 
   * pl backgrond color.
   */
  private short[] bkgnd2Color;
  /** 
   * waiting image.
   */
  private Image wait;
  /** 
   * Lt.
   */
  private Image menuTopLeft;
  /** 
   * Ct.
   */
  private Image menuTopCenter;
  /** 
   * Rt.
   */
  private Image menuTopRight;

  /** 
   * Lb.
   */
  private Image menuBotLeft;
  /** 
   * Cb.
   */
  private Image menuBotCenter;
  /** 
   * Rb.
   */
  private Image menuBotRight;

  /** 
   * lS.
   */
  private Image menuSelLeft;
  /** 
   * cS.
   */
  private Image menuSelCenter;
  /** 
   * rS.
   */
  private Image menuSelRight;

  /** 
   * visualizer color 1.
   */
  private short[] visual1Color1;
  /** 
   * visualizer color 2.
   */
  private short[] visual1Color2;
  /** 
   * pl menu props.
   */
  private String menuTextFont;
  /** 
   * pl menu props.
   */
  private String menuCaption;
  /** 
   * pl menu props.
   */
  private String menuTime;
  /** 
   * pl menu props.
   */
  private String menuMsgBkgnd;
  /** 
   * soft key props.
   */
  private String softText1;
  /** 
   * soft key props.
   */
  private String softText2;
  /** 
   * soft key props.
   */
  private String softText3;
  /** 
   * soft key props.
   */
  private String softSelText4;
  /** 
   * soft key props.
   */
  private String softBorder1;
  /** 
   * soft player flag.
   */
  private short softPlayer;
  /** 
   * list icons.
   */
  private Image icons;

  /**
   * konstructor for skinloader
   * @param playerlet player
   */
  public SkinLoader(final AppController playerlet) {
    // Only stores the controller; nothing is applied until load is called.
    player = playerlet;
  }

  /**
   * возвращаем параметры скина.
   * @return параметры скина в массиве
   */
  public static String[] readSkinInfo() {
    final String[] i = new String[8];
    if (tagText != null) {
      // startPtr marks the first character of the current line. A line is examined only when its
      // '\r' is reached, and the '\n' after a '\r' is skipped by moving startPtr one place, so
      // this scan expects CR LF line ends.
      int startPtr = 0;
      final int length = tagText.length();
      for (int index = 0; index < length; index++) {
        if (tagText.charAt(index) == '\n') {
          startPtr++;
        } else if (tagText.charAt(index) == '\r') {
          // строка вида "* имя: значение"
          String value = null;
          // Example: the line "* Name: Blue" gives name "Name"; spaces and tabs after the colon
          // are skipped and value becomes "Blue". A line with only blanks after the colon leaves
          // value null, and a line not starting with "* " or lacking a colon is ignored.
          final String valueS = tagText.substring(startPtr, index);
          final int equalPos;
          if ((valueS != null) && valueS.startsWith("* ")
              && ((equalPos = valueS.indexOf(':')) != -1)) {
            final String name = valueS.substring(2, equalPos);
            if (name != null) {
              int pos = equalPos + 1;
              while ((pos < valueS.length())
                     && ((valueS.charAt(pos) == ' ') 
                          || (valueS.charAt(pos) == '\t'))) {
                pos++;
              }
              if (pos < valueS.length()) {
                value = valueS.substring(pos, valueS.length());
              }
              // Keys are compared in lower case, so "Name" and "NAME" both fill slot 0. An unknown
              // key is dropped, and a repeated key overwrites the earlier value.
              if (name.toLowerCase().equals("name")) {
                i[0] = value;
              } else if (name.toLowerCase().equals("copyright")) {
                i[1] = value;
              } else if (name.toLowerCase().equals("version")) {
                i[2] = value;
              } else if (name.toLowerCase().equals("date")) {
                i[3] = value;
              } else if (name.toLowerCase().equals("display")) {
                i[4] = value;
              } else if (name.toLowerCase().equals("e-mail")) {
                i[5] = value;
              } else if (name.toLowerCase().equals("homepage")) {
                i[6] = value;
              } else if (name.toLowerCase().equals("info")) {
                i[7] = value;
              }
            }
          }
          // The next line starts right after the '\r', so a last line with no trailing '\r' is
          // never examined.
          startPtr = index + 1;
        }
      }
    }
    return i;
  }

  /**
   * перечитываем скин с диска/ресурса или загруженного скина.
   * загружаем таги,фоновый рисунок и настраиваем положения 
   * @param playerlet объект с данными плеера
   * @param skinPath полный путь к файлу
   * @param loadStored сначала пробуем сохранённый скин
   * @return статус операции
   */
  public String load(final AppController playerlet, final String skinPath,
                         final boolean loadStored) {
    // Stays null on success; any text returned is an error message for the caller.
    String err = null;
    // Starts as the caller's wish to use the stored skin and is narrowed at each check; if it ends
    // false, the bundled default skin is loaded instead.
    boolean storedExist = loadStored;

    // Requests a collection before large byte arrays and a new sheet image are allocated, while
    // the previous skin's images are still referenced.
    System.gc();
    if (skinPath == null) {
      // внутренний или сохраненный
      if (storedExist) {
        final SaveData ss = new SaveData();
        // The first record of store "kd_player_1" holds a one-byte flag. Only the value 1 accepts
        // the stored skin, because the file branch below writes 0 before saving and writes 1 only
        // after every other record has been saved.
        final byte[] info = ss.readRecord(1, "kd_player_1");
        if (info != null) {
          storedExist = (info[0] == (byte) 1);
          if (storedExist) {
            try {
              // Records 3, 4 and 2 hold the tag text, the encoded sheet image and the UTF-16 skin
              // name that the file branch writes; if any one is missing, the stored skin is
              // rejected.
              final byte[] tags = ss.readRecord( 3, "kd_player_1");
              final byte[] data = ss.readRecord( 4, "kd_player_1");
              final byte[] fn = ss.readRecord( 2, "kd_player_1");
              storedExist = ( tags != null) && ( data != null) && ( fn != null);
              if (storedExist) {
                final Image im = Image.createImage( data, 0, data.length);
                // The stored skin counts only if applySkin returns null; a format error also falls
                // through to the bundled default below.
                storedExist = ( im != null) && ( applySkin( tags, im) == null);
                if (storedExist) {
                  try {
                    // A name that fails to decode is ignored: skinName is left unchanged and the
                    // stored skin stays applied.
                    playerlet.skinName = TextUtil.utf16ToString( fn);
                  } catch (Exception ex) {
                  }
                }
              }
            } catch (Throwable exc) {
              // Any throwable while reading or applying the stored data, such as an out-of-memory
              // error on a large image, deletes the whole store so the same data is not tried
              // again, shows an alert and lets the default skin load below.
              storedExist = false;
              new SaveData();
              SaveData.deleteStore( "kd_player_1");
              AppController.showAlert( StringTable.strings[131],
                                           StringTable.strings[214], null);
              System.gc();
            }
          }
        } else {
          storedExist = false;
        }
      }
      // Reached when no stored skin was requested or the stored one was rejected or failed.
      if (!storedExist) {
        // внутренний
        try {
          // Applies the bundled /skin/default.kds tag text together with the /skin/default.kdi
          // sheet, both obtained through CommandInterceptor; a thrown exception's message becomes
          // the result.
          err = applySkin( SaveData.readStream( 
                              CommandInterceptor.openResourceStream( 
                                    getClass(), "/skin/default.kds", 
                                    98, 0), 0L),
                           CommandInterceptor.readResourceBytes( 
                                    "/skin/default.kdi",  
                                    98, 0));
        } catch (Exception e) {
          err = e.getMessage();
        }
        if (err == null) {
          // skinName is cleared and the stored copy deleted only after the default skin applied
          // without error.
          playerlet.skinName = null;
          new SaveData();
          SaveData.deleteStore( "kd_player_1");
        }
      }
    } else {
      try {
        final FileBrowser fsData = new FileBrowser();
        fsData.open( ( "file://" + skinPath), Connector.READ);
        final FileBrowser fsFile = new FileBrowser();
        // The sheet path replaces the last three characters with "kdi": "/card/skins/blue.kds"
        // becomes "/card/skins/blue.kdi", so skinPath needs a three-letter extension.
        fsFile.open( ( "file://" + skinPath.substring( 0, skinPath.length() - 3) +  "kdi"), 
			   Connector.READ);
        // The non-short-circuit & checks both files, and the skin loads only when the text file
        // and the image file both exist.
        final boolean status = fsData.exists() & fsFile.exists();
        
        if ( status) {
          // Each file is read in full by its reported size, and both connections are closed before
          // the image is decoded.
          final byte[] image = SaveData.readStream( fsFile.openInputStream(), fsFile.fileSize());
          final byte[] skinData =  SaveData.readStream( fsData.openInputStream(), fsData.fileSize());
          fsFile.close();
          fsData.close();

          // The sheet is decoded once; cropImage later cuts every skin element from this one
          // image.
          final Image imageT = Image.createImage( image, 0, image.length);
          if (imageT != null) {
            err = applySkin( skinData, imageT);
            if (err == null) {
              playerlet.skinName = TextUtil.fileBaseName( skinPath);
              final SaveData ss = new SaveData();
              final byte[] sflag = new byte[1];

              // флаг сбрасывается, пока записи не сохранены
              sflag[0] = (byte) 0;
              // Save order: flag 0, name as record 2, tag text as record 3, image bytes as record
              // 4, then flag 1. Each write runs only if the one before returned null, so a failed
              // or interrupted save leaves the flag at 0 and the stored branch rejects it.
              err = ss.writeRecord( sflag, 1, "kd_player_1", (byte) 4);
              if (err == null) {
                err = ss.writeRecord( TextUtil.stringToUtf16( playerlet.skinName), 2,
                    "kd_player_1", (byte) 4);
              }
              if (err == null) {
                err = ss.writeRecord( skinData, 3, "kd_player_1", (byte) 4);
              }
              if (err == null) {
                err = ss.writeRecord( image, 4, "kd_player_1", (byte) 4);
              }
              // The flag byte is always set to 1 here, but it is written only when every earlier
              // write succeeded.
              sflag[0] = (byte) 1;
              if (err == null) {
                err = ss.writeRecord( sflag, 1, "kd_player_1", (byte) 4);
              }
            } else {
              // When the file skin fails to apply, the controller's loadSkin is called with a null
              // path, while err still carries the applySkin message back to the caller.
              playerlet.skinName = null;
              playerlet.loadSkin( null, false);
            }
          } else {
            err = "Invalid image";
          }
        } else {
          // Both connections were opened above, so they are closed here too even though nothing
          // was read.
          fsFile.close();
          fsData.close();
	  err = "Files not exists";
	}
      } catch (Throwable e) {
        // Any throwable, such as a failed open or read, reloads the bundled default through the
        // null-path branch with loadStored false, so the stored copy is skipped. The result then
        // reports the exception's class name and message.
        load( playerlet, null, false);
        err = "FileConnection: " + e.getClass().getName() + ": "
              + e.getMessage();
        e.printStackTrace();
      }
    }
    return err;
  }

  /**
   * config the skin.
   * @param data bytes array with skin
   * @param image image to print
   * @return null on success, otherwise the error text
   */
  private String applySkin( final byte[] data,
                                final Image image) {
    // Holds a format error found while scanning. The exception paths return their own messages
    // early, and null means the skin applied.
    String errorS = null;
    // The non-short-circuit | tests both arguments; if either is missing, the call ends before
    // anything on screen is cleared.
    if ((data == null) | (image == null)) {
      return "Error readtags #2";
    }

    // Everything a skin can set is cleared first, so an element whose tag is absent from the new
    // skin shows nothing rather than the old graphics. This runs before the header check, so a
    // rejected file still leaves these elements cleared.
    try {
      // сбрасываем прежний скин
      player.menuScreen.background = null;
      player.menuScreen.badgeImage = null;
      player.menuScreen.overlayImage = null;
      player.menuScreen.leftButton.setImages( null, null);
      player.menuScreen.okButton.setImages( null, null);
      player.menuScreen.rightButton.setImages( null, null);
      player.menuScreen.setBackgroundColor( null);
      player.menuScreen.setBorderColor( (short[]) null);
      player.menuScreen.topIndicator.setImages( null, null, null, (byte) 0);
      player.menuScreen.bottomIndicator.setImages( null, null, null, (byte) 0);
      player.menuScreen.dialSprite = null;
      player.menuScreen.tickSprite = null;
      player.menuScreen.pauseButton.setImages( null, null);
      player.menuScreen.coverArt.setImage( (Image) null);
      player.playbackView.listMenu.setBackground( null);
      player.playbackView.bottomImage = null;
      player.playbackView.topImage = null;
      player.playbackView.overlayImage = null;
      // Only these three skin fields are reset. Most text, position and color fields keep the
      // value from the last skin that set them until a new tag replaces them, and image fields are
      // emptied as they are used below.
      vertical = false;
      bkgnd1Color = null;
      bkgnd2Color = null;
      System.gc();

      // The bytes become text in the platform default encoding, and the data must begin with the
      // literal "kdskin".
      final String strings = new String( data);
      if (!strings.startsWith( "kdskin")) {
        return ( "Invalid fileformat");
      }
      // Characters before the first '<' are collected in nodataS. Each '<' starts a tag that runs
      // to the next '>' and goes to parseTag without the brackets, and text between tags is
      // skipped.
      StringBuffer dataS = new StringBuffer( strings);
      final int length = dataS.length();
      boolean dataNotEnded = true;
      final StringBuffer nodataS = new StringBuffer();
      for (int textPtr = 0; textPtr < length; textPtr++) {
        if (dataS.charAt( textPtr) == '<') {
          // At the first tag, the collected header text, including the leading "kdskin", replaces
          // tagText for readSkinInfo. If the data contains no tag at all, tagText keeps its
          // previous value.
          if (dataNotEnded) {
            // текст до первого тэга
            tagText = null;
            tagText = nodataS.toString();
            dataNotEnded = false;
          }
          // if found tag
          textPtr++;
          final int startPtr = textPtr;
          // A second '<' before '>' stops the scan with "Invalid tagformat", and no later tag is
          // parsed. For a final tag with no '>', the & evaluates charAt past the end, and that
          // exception returns "Error readtags".
          for (; (textPtr < length) & (dataS.charAt( textPtr) != '>'); textPtr++) {
            if (dataS.charAt( textPtr) == '<') {
              errorS = "Invalid tagformat";
              dataS = null;
              textPtr = length;
              break;
            }
          }
          if (textPtr < length) {
            // Example: "<bar 0,0,239,19>" passes "bar 0,0,239,19". Tags are parsed in file order,
            // so a later duplicate overwrites an earlier one.
            parseTag( dataS.toString().substring( startPtr, textPtr), image);
          }
        }
        // Only characters before the first tag are collected; once a tag is found this branch
        // never runs again.
        if (dataNotEnded) {
          // push data
          nodataS.append( dataS.charAt( textPtr));
        }
      }
    } catch (Exception e) {
      return "Error readtags";
    }
    /** 
     * applying to implementing fields
     */
    if (errorS == null) {

      // Rotation is set before any position is computed, because computePosition reads
      // AppController.rotated to decide whether screen width and height are swapped.
      AppController.rotated = vertical;

      // parseShorts always returns three values for this tag, so the length test passes whenever
      // the field is set, and each value goes through ColorUtil.clampColor. While the field is
      // null, the visualizer background falls back to 0,0,0.
      if (visual1Color1 != null) {
        if (visual1Color1.length > 2) {
          SpectrumVisualizer.bckgrndColor[0] = ColorUtil.clampColor( visual1Color1[0]);
          SpectrumVisualizer.bckgrndColor[1] = ColorUtil.clampColor( visual1Color1[1]);
          SpectrumVisualizer.bckgrndColor[2] = ColorUtil.clampColor( visual1Color1[2]);
        }
      } else {
        SpectrumVisualizer.bckgrndColor[0] = 0;
        SpectrumVisualizer.bckgrndColor[1] = 0;
        SpectrumVisualizer.bckgrndColor[2] = 0;
      }
      if (visual1Color2 != null) {
        if (visual1Color2.length > 2) {
          SpectrumVisualizer.barColor[0] = ColorUtil.clampColor( visual1Color2[0]);
          SpectrumVisualizer.barColor[1] = ColorUtil.clampColor( visual1Color2[1]);
          SpectrumVisualizer.barColor[2] = ColorUtil.clampColor( visual1Color2[2]);
        }
      } else {
        // Default bar color, used while no visual1_color2 value has been stored.
        SpectrumVisualizer.barColor[0] = 251;
        SpectrumVisualizer.barColor[1] = 132;
        SpectrumVisualizer.barColor[2] = 45;
      }

      // An image background applies only when no bkgnd1_color is set. With a color, any bkgnd1
      // image is dropped. With neither, no background is set and bar and title stay in their
      // fields.
      final boolean b = (bkgnd1 != null) & (bkgnd1Color == null);
      if (b) {
        player.menuScreen.setBackgroundColor(null);
        final Image im;
        // The canvas is screen-sized, with width and height swapped when rotated, so it matches
        // the orientation used by every computed position.
        if (!vertical) {
          im = Image.createImage( AppController.screenWidth, AppController.screenHeight);
        } else {
          im = Image.createImage( AppController.screenHeight, AppController.screenWidth);
        }
        final Graphics graphics = im.getGraphics();
        final int w = bkgnd1.getWidth();
        final int h = bkgnd1.getHeight();

        // set background
        int maxXTiles, maxYTiles;
        if (!vertical) {
          // Tile counts round down and the loops run to them inclusively, so the last partial tile
          // is drawn as well: a 240-pixel width with 50-pixel tiles gives 4 and draws at 0, 50,
          // 100, 150 and 200.
          maxXTiles = AppController.screenWidth / w;
          maxYTiles = AppController.screenHeight / h;
        } else {
          maxXTiles = AppController.screenHeight / w;
          maxYTiles = AppController.screenWidth / h;
        }
        for (int i = 0; i <= maxXTiles; i++) {
          for (int j = 0; j <= maxYTiles; j++) {
            graphics.drawImage(bkgnd1, i * w, j * h, 0);
          }
        }

        // bar
        if (bar != null) {
          // bar and then title are painted onto the canvas once and dropped, since the canvas now
          // holds them. Their position text uses the "vertical,horizontal,x,y" form read by
          // computePosition.
          int tw = 0, th = 0;
          final String[] s = splitValues(barPos, 4);
          tw = computePosition( bar.getWidth(), s, true);
          th = computePosition( bar.getHeight(), s, false);
          graphics.drawImage( bar,
                         tw, th,
                         0);
          bar = null;
          barPos = null;
        }
        // title
        if (title != null) {
          int tw = 0, th = 0;
          final String[] s = splitValues(titlePos, 4);
          tw = computePosition( title.getWidth(), s, true);
          th = computePosition( title.getHeight(), s, false);
          graphics.drawImage(title,
                         tw, th,
                         0);
          title = null;
          titlePos = null;
        }
        // The composed canvas becomes the menu background, and border is cleared, so no border
        // color is applied together with an image background.
        player.menuScreen.background = im;
        bkgnd1 = null;
        border = null;
      } else {
        // With a solid color, bar and title are kept as separate overlay and badge images, each
        // with its own computed coordinates.
        if (bkgnd1Color != null) {
          bkgnd1 = null;
          player.menuScreen.setBackgroundColor( bkgnd1Color);
          if (bar != null) {
            final String[] s = splitValues(barPos, 4);
            player.menuScreen.overlayImage = bar;
            player.menuScreen.overlayX = computePosition(bar.getWidth(), s, true);
            player.menuScreen.overlayY = computePosition(bar.getHeight(), s, false);
            bar = null;
            barPos = null;
            System.gc();
          }

          if (title != null) {
            final String[] s = splitValues(titlePos, 4);
            player.menuScreen.badgeImage = title;
            player.menuScreen.badgeX = computePosition( title.getWidth(), s, true);
            player.menuScreen.badgeY = computePosition( title.getHeight(), s, false);
            title = null;
            titlePos = null;
            System.gc();
          }
        }
      }

      if ( border != null) {
        player.menuScreen.setBorderColor( border);
      }

      // Each button needs both its first image and a position, and the second image may be null.
      // The fields are emptied either way, so a later skin starts without them.
      if ((play1 != null) & (playPos != null)) {
        final String[] s = splitValues(playPos, 4);
        player.menuScreen.okButton.setImages( play1, play2);
        player.menuScreen.okButton.setPosition( computePosition( play1.getWidth(), s, true),
                            computePosition( play1.getHeight(), s, false));
      }
      play1 = null;
      play2 = null;
      playPos = null;

      if ((back1 != null) & (backPos != null)) {
        final String[] s = splitValues(backPos, 4);
        player.menuScreen.leftButton.setImages( back1, back2);
        player.menuScreen.leftButton.setPosition( computePosition( back1.getWidth(), s, true),
                            computePosition( back1.getHeight(), s, false));
      }
      back1 = null;
      back2 = null;
      backPos = null;

      if ((next1 != null) & (nextPos != null)) {
        final String[] s = splitValues(nextPos, 4);
        player.menuScreen.rightButton.setImages( next1, next2);
        player.menuScreen.rightButton.setPosition( computePosition( next1.getWidth(), s, true),
                            computePosition( next1.getHeight(), s, false));
      }
      next1 = null;
      next2 = null;
      nextPos = null;

      if ( posbar1 != null) {
        // Position text here carries six comma values: the four position parts, then a margin at
        // index 4 and an alignment byte at index 5, with unreadable values becoming 0. A null
        // position skips this element, but the fields are still cleared.
        final String[] s = splitValues( posbarPos, 6);
        if (s != null) {
          byte align;
          int abranch;

          try {
            align = Byte.parseByte( s[5]);
          } catch (Exception ex) {
            align = 0;
          }
          try {
            abranch = Integer.parseInt( s[4]);
          } catch (Exception ex) {
            abranch = 0;
          }
          final short tw =
            computePosition(posbar1.getWidth(), s, true);
          final short th =
            computePosition(posbar1.getHeight(), s, false);
          // подложка вырезается из готового фона
          Image im = null;
          try {
            // The backing is cut from the menu background built above. Without a background it
            // stays null, and if the rectangle falls outside the background, createImage throws
            // and posbar1 itself is used as the backing.
            if (player.menuScreen.background != null) {
              im = Image.createImage( player.menuScreen.background,
                                          tw, th, posbar1.getWidth(),
                  posbar1.getHeight(), 0);
            }
          } catch (Exception c) {
            im = posbar1;
          }
          player.menuScreen.topIndicator.setImages(im,
                               posbar1,
                               posbar2, align);
          player.menuScreen.topIndicator.setPosition( tw, th);
          player.menuScreen.topIndicator.setMargin( abranch);
        }
        posbarPos = null;
        posbar1 = null;
        posbar2 = null;
      }

      // Same six-value layout and backing rule as posbar, applied to bottomIndicator.
      if (sound1 != null) {

        final String[] s = splitValues( soundPos, 6);
        if (s != null) {
          byte align;
          int abranch;

          try {
            align = Byte.parseByte( s[5]);
          } catch (Exception ex) {
            align = 0;
          }
          try {
            abranch = Integer.parseInt( s[4]);
          } catch (Exception ex) {
            abranch = 0;
          }
          final short tw = computePosition( sound1.getWidth(), s, true);
          final short th = computePosition(sound1.getHeight(), s, false);
          Image im = null;
          try {
            if (player.menuScreen.background != null) {
              im = Image.createImage( player.menuScreen.background,
                                          tw, th, sound1.getWidth(),
                  sound1.getHeight(), 0);
            }
          } catch (Exception c) {
            im = sound1;
          }
          player.menuScreen.bottomIndicator.setImages( im,
                               sound1,
                               sound2, align);
          player.menuScreen.bottomIndicator.setPosition( tw, th);
          player.menuScreen.bottomIndicator.setMargin( abranch);
        }
        soundPos = null;
        sound1 = null;
        sound2 = null;

      }

      // The shuffle strip is split into four equal frames side by side, so an 80-pixel strip gives
      // 20-pixel frames, and its position uses one frame's width. Sprite needs the strip width to
      // be a multiple of the frame width, so a width such as 81 throws and dialSprite stays null.
      final String[] s = splitValues( shufflePos, 4);
      if (shuffle != null) {
        try {
          player.menuScreen.dialSprite = null;
          player.menuScreen.dialSprite =
            new Sprite( shuffle,
                        shuffle.getWidth() / 4,
                        shuffle.getHeight());
          player.menuScreen.dialSprite.setPosition( 
                   computePosition( shuffle.getWidth() / 4, s, true), 
                   computePosition( shuffle.getHeight(), s, false));
        } catch (Exception e) {
        }
        shuffle = null;
        try {
          // Frame 2 is shown when shuffle is already on; otherwise the sprite stays on its
          // starting frame 0.
          if ((player.menuScreen.dialSprite != null) && player.playback.shuffle) {
            player.menuScreen.dialSprite.setFrame( 2);
          }
        } catch (Exception e) {
        }
      }
      shufflePos = null;

      // The repeat strip holds six equal frames. repeatMode 2 shows frame 2, repeatMode 3 shows
      // frame 4, and any other mode keeps frame 0. As with shuffle, a strip width that is not a
      // multiple of six leaves tickSprite null.
      final String[] s_1 = splitValues( repeatPos, 4);
      if (repeat != null) {
        try {
          player.menuScreen.tickSprite = null;
          player.menuScreen.tickSprite = new Sprite(
                                      repeat, repeat.getWidth() / 6, repeat.getHeight());
          player.menuScreen.tickSprite.setPosition(
                              computePosition( repeat.getWidth() / 6, s_1, true), 
                              computePosition( repeat.getHeight(), s_1, false));
        } catch (Exception e) {
        }
        repeat = null;
        try {
          if (player.menuScreen.tickSprite != null) {
            if (player.playback.repeatMode == 2) {
              player.menuScreen.tickSprite.setFrame( 2);
            } else {
              if (player.playback.repeatMode == 3) {
                player.menuScreen.tickSprite.setFrame( 4);
              }
            }
          }
        } catch (Exception e) {
        }
      }
      repeatPos = null;

      // The key image goes into the second image slot of pauseButton, with the first slot left
      // null.
      if ((keyPos != null) & (key != null)) {
        final String[] s_2 = splitValues( keyPos, 4);
        player.menuScreen.pauseButton.setImages( null, key);
        player.menuScreen.pauseButton.setPosition( computePosition( key.getWidth(), s_2, true), 
        computePosition( key.getHeight(), s_2, false));
      }
      key = null;
      keyPos = null;

      // The cover image gets an offset computed like the other positions; a null albumart_pos
      // makes splitValues return null and computePosition yield 0,0.
      if (albumArt != null) {
        final String[] s_3 = splitValues( albumArtPos, 4);
        player.menuScreen.coverArt.setImage( albumArt);
        player.menuScreen.coverArt.setOffset( computePosition( albumArt.getWidth(), s_3, true), 
        computePosition( albumArt.getHeight(), s_3, false));
        albumArt = null;
        albumArtPos = null;
      }

      // Copied on every apply, so a skin without soft_player reuses the value an earlier skin
      // stored, or 0 if none ever did.
      player.menuScreen.barOffset = softPlayer;
      // Each *_text value goes to applyStyle and each *_font value to applyFont on the matching
      // label; a null field leaves that label's current style or font untouched.
      if (menuText != null) {
        player.menuScreen.hintLabel.applyStyle( menuText);
      }
      // Each of the three soft-key fonts is applied to both the menu-screen label and the
      // playback-view label.
      if (softLeftFont != null) {
        player.menuScreen.hintLabel.applyFont( softLeftFont);
        player.playbackView.leftKeyLabel.applyFont( softLeftFont);
      }
      if (playText != null) {
        player.menuScreen.centerKeyLabel.applyStyle( playText);
      }
      if (softCenterFont != null) {
        player.menuScreen.centerKeyLabel.applyFont( softCenterFont);
        player.playbackView.centerKeyLabel.applyFont( softCenterFont);
      }
      if (stopText != null) {
        player.menuScreen.headerLabel.applyStyle( stopText);
      }
      if (softRightFont != null) {
        player.menuScreen.headerLabel.applyFont( softRightFont);
        player.playbackView.rightKeyLabel.applyFont( softRightFont);
      }
      if (mediaTimeText != null) {
        player.menuScreen.timeLabel.applyStyle( mediaTimeText);
      }
      if (mediaTimeFont != null) {
        player.menuScreen.timeLabel.applyFont( mediaTimeFont);
      }
      if (durationText != null) {
        player.menuScreen.durationLabel.applyStyle( durationText);
      }
      if (durationFont != null) {
        player.menuScreen.durationLabel.applyFont( durationFont);
      }
      if (indexText != null) {
        player.menuScreen.infoLabel.applyStyle( indexText);
      }
      if (indexFont != null) {
        player.menuScreen.infoLabel.applyFont( indexFont);
      }
      // The bitrate and sample-rate labels always get a style, either the skin's value or the
      // fixed string "T,L,0,-50".
      if (bitrateText != null) {
        player.menuScreen.bitrateLabel.applyStyle( bitrateText);
      } else {
        player.menuScreen.bitrateLabel.applyStyle( "T,L,0,-50");
      }
      if (bitrateFont != null) {
        player.menuScreen.bitrateLabel.applyFont( bitrateFont);
      }
      if (sampleRateText != null) {
        player.menuScreen.sampleRateLabel.applyStyle( sampleRateText);
      } else {
        player.menuScreen.sampleRateLabel.applyStyle( "T,L,0,-50");
      }
      if (sampleRateFont != null) {
        player.menuScreen.sampleRateLabel.applyFont( sampleRateFont);
      }
      if (artistText != null) {
        player.menuScreen.itemLabel1.applyStyle( artistText);
      }
      if (artistFont != null) {
        player.menuScreen.itemLabel1.applyFont( artistFont);
      }
      if (titleText != null) {
        player.menuScreen.itemLabel2.applyStyle( titleText);
      }
      if (titleFont != null) {
        player.menuScreen.itemLabel2.applyFont( titleFont);
      }
      if (albumText != null) {
        player.menuScreen.itemLabel3.applyStyle( albumText);
      }
      if (albumFont != null) {
        player.menuScreen.itemLabel3.applyFont( albumFont);
      }
      if (fileText != null) {
        player.menuScreen.itemLabel4.applyStyle( fileText);
      }
      if (fileFont != null) {
        player.menuScreen.itemLabel4.applyFont( fileFont);
      }
      // layout runs before the playlist background is drawn and is told whether a solid bkgnd2
      // color is in use; the tiled path below also requires backBuffer to be non-null after this
      // call.
      player.playbackView.layout( vertical, (bkgnd2Color != null));
      final boolean hasBkgnd2Color = bkgnd2Color != null;
      // Tiling needs a bkgnd2 image, no bkgnd2_color and an existing back buffer. Otherwise a
      // color selects the path that builds separate top and bottom images, and with neither, no
      // playlist background is drawn.
      final boolean tiled = (bkgnd2 != null) & !hasBkgnd2Color
                            & (player.playbackView.backBuffer != null);
      if (tiled) {
        player.playbackView.setBackgroundColor( (short[]) null);
        // Tiles and bars are painted straight into the playback view's back buffer, using the same
        // inclusive tile counts as the menu background.
        final Graphics graphics = player.playbackView.backBuffer.getGraphics();
        final int w = bkgnd2.getWidth();
        final int h = bkgnd2.getHeight();

        int maxXTiles, maxYTiles;
        if (!vertical) {
          maxXTiles = AppController.screenWidth / w;
          maxYTiles = AppController.screenHeight / h;
        } else {
          maxXTiles = AppController.screenHeight / w;
          maxYTiles = AppController.screenWidth / h;
        }
        for (int i = 0; i <= maxXTiles; i++) {
          for (int j = 0; j <= maxYTiles; j++) {
            graphics.drawImage(bkgnd2, i * w, j * h, 0);
          }
        }

        // верхняя панель
        int h0 = 5;
        // The top bar tiles the center piece across the back-buffer width and then draws the
        // corner pieces over its ends. h0 becomes the tallest piece and is 5 when there is no
        // center piece.
        if (menuTopCenter != null) {
          final int ws = menuTopCenter.getWidth();
          final int count = player.playbackView.backBuffer.getWidth() / ws;
          for (int j = 0; j <= count; j++) {
            graphics.drawImage(menuTopCenter, j * ws, 0, 0);
          }
          h0 = menuTopCenter.getHeight();
        }
        if (menuTopLeft != null) {
          graphics.drawImage(menuTopLeft, 0, 0, 0);
          h0 = Math.max(h0, menuTopLeft.getHeight());
        }
        if (menuTopRight != null) {
          graphics.drawImage(menuTopRight,
                        player.playbackView.backBuffer.getWidth()
                        - menuTopRight.getWidth(), 0, 0);
          h0 = Math.max(h0, menuTopRight.getHeight());
        }
        // The list starts three pixels below the top bar: pieces 16, 18 and 16 pixels high give
        // scrollY 21.
        player.playbackView.scrollY = ((short) (h0 + 3));

        // нижняя панель
        int h1 = 0;
        // The bottom bar is drawn flush with the back buffer's bottom edge; its height starts at
        // 0, so with no pieces bottomImageHeight becomes 3.
        final int h5 = player.playbackView.backBuffer.getHeight();
        if (menuBotCenter != null) {
          final int ws = menuBotCenter.getWidth();
          final int count = player.playbackView.backBuffer.getWidth() / ws;
          for (int j = 0; j <= count; j++) {
            graphics.drawImage(menuBotCenter, j * ws, h5
                          - menuBotCenter.getHeight(), 0);
          }
          h1 = menuBotCenter.getHeight();
        }
        if (menuBotLeft != null) {
          graphics.drawImage(menuBotLeft, 0, h5
                        - menuBotLeft.getHeight(), 0);
          h1 = Math.max(h1, menuBotLeft.getHeight());
        }
        if (menuBotRight != null) {
          graphics.drawImage(menuBotRight,
                        player.playbackView.backBuffer.getWidth()
                        - menuBotRight.getWidth(),
                        h5 - menuBotRight.getHeight(), 0);
          h1 = Math.max(h1, menuBotRight.getHeight());
        }
        player.playbackView.bottomImageHeight = ((short) (h1 + 3));
        // Only bkgnd2 and the top pieces are released here; the bottom pieces are released after
        // either branch.
        bkgnd2 = null;
        menuTopRight = null;
        menuTopCenter = null;
        menuTopLeft = null;
      } else if (hasBkgnd2Color) {
        bkgnd2 = null;
        player.playbackView.setBackgroundColor( bkgnd2Color);
        // In the color path, a top image is built only when all three pieces exist. It is one
        // screen width wide, or screen height when rotated, and as tall as the center piece, so
        // taller corner pieces are clipped while scrollY still uses the tallest height.
        if (( menuTopCenter != null) 
             & ( menuTopLeft != null) & ( menuTopRight != null)) {
          final int h = menuTopCenter.getHeight();
          final Image im;
          // AppController.rotated equals vertical here, since it was assigned at the start of this
          // phase.
          if (AppController.rotated) {
            im = Image.createImage(AppController.screenHeight, h);
          } else {
            im = Image.createImage(AppController.screenWidth, h);
          }
          if (im != null) {
            final Graphics g = im.getGraphics();
            if (g != null) {
              int maxXTiles;
              final int w = menuTopCenter.getWidth();
              if (AppController.rotated) {
                maxXTiles = AppController.screenHeight / w;
              } else {
                maxXTiles = AppController.screenWidth / w;
              }
              for (int j = 0; j <= maxXTiles; j++) {
                g.drawImage( menuTopCenter, j * w, 0, 0);
              }
              final int h0 = menuTopCenter.getHeight();
              g.drawImage( menuTopLeft, 0, 0, 0);
              final int h5 = Math.max( h0, menuTopLeft.getHeight());
              if (AppController.rotated) {
                g.drawImage(menuTopRight,
                            AppController.screenHeight - menuTopRight
                            .getWidth(), 0, 0);
              } else {
                g.drawImage(menuTopRight,
                            AppController.screenWidth - menuTopRight
                            .getWidth(), 0, 0);
              }
              final int h1 = Math.max( h5, menuTopRight.getHeight());
              player.playbackView.topImage = im;
              player.playbackView.scrollY = (short) (h1 + 3);
            }
          }
        }
        menuTopRight = null;
        menuTopCenter = null;
        menuTopLeft = null;
        System.gc();
        // The bottom image follows the same rule as the top: all three pieces are required, the
        // image is as tall as the center piece, and the pieces are drawn at its top edge.
        if (( menuBotCenter != null) &
            ( menuBotLeft != null) & ( menuBotRight != null)) {
          final int h = menuBotCenter.getHeight();
          final Image im;
          if (AppController.rotated) {
            im = Image.createImage(AppController.screenHeight, h);
          } else {
            im = Image.createImage(AppController.screenWidth, h);
          }
          final Graphics g;
          if ((im != null) && ((g = im.getGraphics()) != null)) {
            int maxXTiles;
            final int w = menuBotCenter.getWidth();
            if (AppController.rotated) {
              maxXTiles = AppController.screenHeight / w;
            } else {
              maxXTiles = AppController.screenWidth / w;
            }
            for (int j = 0; j <= maxXTiles; j++) {
              g.drawImage(menuBotCenter, j * w, 0, 0);
            }
            final int h0 = menuBotCenter.getHeight();
            g.drawImage(menuBotLeft, 0, 0, 0);
            final int h5 = Math.max(h0, menuBotLeft.getHeight());
            if (AppController.rotated) {
              g.drawImage(menuBotRight,
                          AppController.screenHeight - menuBotRight
                          .getWidth(), 0, 0);
            } else {
              g.drawImage(menuBotRight,
                          AppController.screenWidth - menuBotRight
                          .getWidth(), 0, 0);
            }
            final int h1 = Math.max(h5, menuBotRight.getHeight());
            player.playbackView.bottomImage = im;
            player.playbackView.bottomImageHeight = (short) (h1 + 3);
          }
        }
      }
      // The bottom pieces are released in either drawing path; with neither, they stay in their
      // fields for a later apply.
      if (tiled | hasBkgnd2Color) {
        menuBotRight = null;
        menuBotCenter = null;
        menuBotLeft = null;
        System.gc();
      }

      // The selection bar needs all three pieces. Its image is seven pixels narrower than the
      // screen width, or the height when rotated, matching the list width set below, and is as
      // tall as the tallest piece. The center is tiled first so the end pieces cover it.
      if (( menuSelLeft != null) &
          ( menuSelCenter != null) & (menuSelRight != null)) {
        final int h0 = menuSelLeft.getHeight();
        final int h1 = menuSelCenter.getHeight();
        final int h2 = menuSelRight.getHeight();
        final int h5 = Math.max(Math.max(h0, h1), h2);
        final Image im;
        if (AppController.rotated) {
          im = Image.createImage(AppController.screenHeight - 7, h5);
        } else {
          im = Image.createImage(AppController.screenWidth - 7, h5);
        }
        if (im != null) {
          final Graphics g = im.getGraphics();
          final int w = menuSelCenter.getWidth();
          final int maxXTiles = im.getWidth() / w;
          for (int i = 0; i <= maxXTiles; i++) {
            g.drawImage(menuSelCenter, i * w, 0, 0);
          }
          g.drawImage(menuSelLeft, 0, 0, 0);
          g.drawImage(menuSelRight, im.getWidth() - menuSelRight.getWidth(), 0, 0);
        }
        player.playbackView.listMenu.setBackground( im);
        menuSelRight = null;
        menuSelCenter = null;
        menuSelLeft = null;
        System.gc();
      }

      // List and text list fill the space between the top and bottom bars: on an unrotated 240x320
      // screen with scrollY 21 and bottomImageHeight 19, both become 233 by 280.
      if (AppController.rotated) {
        player.playbackView.listMenu.setSize( (AppController.screenHeight - 7),
                                (AppController.screenWidth - player.playbackView.scrollY - player.playbackView.bottomImageHeight));
        player.playbackView.textList.setSize(
          (AppController.screenHeight - 7),
          (AppController.screenWidth - player.playbackView.scrollY - player.playbackView.bottomImageHeight));
      } else {
        player.playbackView.listMenu.setSize( AppController.screenWidth
            - 7,
            AppController.screenHeight - player.playbackView.scrollY
            - player.playbackView.bottomImageHeight);
        player.playbackView.textList.setSize( AppController.screenWidth
            - 7,
            AppController.screenHeight - player.playbackView.scrollY
            - player.playbackView.bottomImageHeight);
      }

      // шрифт, цвет текста и цвет выделения списка
      if (menuTextFont != null) {
        // Seven comma values: font index at 0, text color RGB at 1 to 3, selected color RGB at 4
        // to 6. Missing parts come back as empty strings, which make parseShort throw and select
        // the fallbacks.
        final String[] s2 = splitValues( menuTextFont, 7);
        byte font = 0;
        // An unreadable font index leaves font at 0.
        try {
          font = Byte.parseByte( s2[0]);
        } catch (Exception e) {
        }
        player.playbackView.listMenu.setFont( (int) font);
        try {
          player.playbackView.listMenu.setTextColor( (int) Short.parseShort( s2[1]),
              (int) Short.parseShort( s2[2]), (int) Short.parseShort( s2[3]));
          player.playbackView.textList.setTextColor( Short.parseShort( s2[1]),
              Short.parseShort( s2[2]), Short.parseShort( s2[3]));
        } catch (Exception e) {
          // Unreadable text colors fall back to 255,255,255 for both lists.
          player.playbackView.listMenu.setTextColor( 255, 255, 255);
          player.playbackView.textList.setTextColor( 255, 255, 255);
        }
        try {
          player.playbackView.listMenu.setSelectedColor( Short.parseShort( s2[4]),
              Short.parseShort( s2[5]), Short.parseShort( s2[6]));
          player.playbackView.titleLabel.setColor( Short.parseShort( s2[4]),
              Short.parseShort( s2[5]), Short.parseShort( s2[6]));
          player.playbackView.sliderLabel.setColor( Short.parseShort( s2[4]),
              Short.parseShort( s2[5]), Short.parseShort( s2[6]));
          // The selected color is also stored in the shared Theme.textColor, besides the list,
          // title and slider labels.
          Theme.textColor[0] = Short.parseShort( s2[4]);
          Theme.textColor[1] = Short.parseShort( s2[5]);
          Theme.textColor[2] = Short.parseShort( s2[6]);
        } catch (Exception e) {
          player.playbackView.listMenu.setSelectedColor( 255, 255, 255);
          player.playbackView.titleLabel.setColor( 255, 255, 255);
          player.playbackView.sliderLabel.setColor( 255, 255, 255);
          Theme.textColor[0] = 255;
          Theme.textColor[1] = 255;
          Theme.textColor[2] = 255;
        }
        try {
          // Icons are recolored with the text and selected colors; if parsing fails, fixed
          // fallback values are passed. icons is null when no icons tag has ever been stored.
          player.playbackView.listMenu.loadIcons( icons,
              ColorUtil.rgb( Short.parseShort( s2[1]), Short.parseShort( s2[2]),
                  Short.parseShort( s2[3])),
              ColorUtil.rgb( Short.parseShort( s2[4]), Short.parseShort( s2[5]),
                  Short.parseShort( s2[6])));
        } catch (Exception e) {
          player.playbackView.listMenu.loadIcons( icons, 16777215, 16777215);
          e.printStackTrace();
        }
      }
      // menu_caption, menu_time and menu_msg_bkgnd are RGB triples, and parseShorts turns missing
      // or unreadable parts into 0.
      if (menuCaption != null) {
        final short[] s2 = parseShorts( menuCaption, 3);
        player.playbackView.headerLabel.setColor( s2[0], s2[1], s2[2]);
      }
      if (menuTime != null) {
        final short[] s2 = parseShorts( menuTime, 3);
        player.playbackView.statusLabel.setColor( s2[0], s2[1], s2[2]);
      }
      if (menuMsgBkgnd != null) {
        final short[] s2 = parseShorts( menuMsgBkgnd, 3);
        // One array is shared by the playback view and Theme.bgColor.
        player.playbackView.messageBgColor = s2;
        Theme.bgColor = s2;
      }
      // Always assigned, so a skin without a wait image clears any earlier overlay. The image is
      // centered: a 240-pixel screen width and a 40-pixel image give x 100.
      player.playbackView.overlayImage = wait;
      if (wait != null) {
        // картинка ожидания по центру экрана
        if (!vertical) {
          player.playbackView.overlayX = (short) ((AppController.screenWidth - wait.getWidth()) / 2);
          player.playbackView.overlayY = (short) ((AppController.screenHeight - wait.getHeight()) / 2);
        } else {
          player.playbackView.overlayX = (short) ((AppController.screenHeight - wait.getWidth()) / 2);
          player.playbackView.overlayY = (short) ((AppController.screenWidth - wait.getHeight()) / 2);
        }
        wait = null;
      }
      // The command-menu colors are each applied only when their tag was stored, and each is read
      // as an RGB triple.
      if (softText1 != null) {
        final short[] s2 = parseShorts( softText1, 3);
        player.commandMenu.setFillColor( s2[0], s2[1], s2[2]);
      }
      if (softBorder1 != null) {
        final short[] s2 = parseShorts( softBorder1, 3);
        player.commandMenu.setBorderColor( s2[0], s2[1], s2[2]);
      }
      if (softText3 != null) {
        final short[] s2 = parseShorts( softText3, 3);
        player.commandMenu.setTextColor( s2[0], s2[1], s2[2]);
      }
      if (softSelText4 != null) {
        final short[] s2 = parseShorts( softSelText4, 3);
        player.commandMenu.setSelectedTextColor( s2[0], s2[1], s2[2]);
      }
      // The selection image needs both soft_text2 and soft_border1, so soft_border1 is parsed
      // again here to pair with soft_text2.
      if ((softText2 != null) & (softBorder1 != null)) {
        final short[] s2 = parseShorts( softBorder1, 3);
        final short[] s3 = parseShorts( softText2, 3);
        player.commandMenu.buildSelectionImage( s3[0], s3[1], s3[2], s2[0], s2[1], s2[2]);
      }
    }

    // Requests a collection after the many cropped and composed images released above; errorS is
    // null when the skin applied.
    System.gc();
    return errorS;
  }

  /**
   * Парсим строку-тэг и ставим соответсвующие переменные.
   * @param s тэг: имя, пробел, значение
   * @param image image to parse
   */
  private void parseTag(final String s, final Image image) {
    // Trims the tag, ignores one shorter than three characters and splits it at the first space:
    // "bar 0,0,9,9" gives name "bar" and value "0,0,9,9". A tag with no space yields an empty
    // value, which storeTag ignores.
    if (s == null) {
      return;
    }
    final String tag = s.trim();
    if (tag.length() < 3) {
      return;
    }
    final StringBuffer name = new StringBuffer();
    final StringBuffer value = new StringBuffer();
    int pos = 0;
    final int length = tag.length();
    char c;
    for (; (pos < length) && ((c = tag.charAt(pos)) != ' '); pos++) {
      name.append(c);
    }
    // ++pos skips the space that ended the name; every later character, including further spaces,
    // goes into the value.
    while (++pos < length) {
      value.append(tag.charAt(pos));
    }
    storeTag(name.toString(), value, image);
  }

  /**
   * Сохраняем значение тэга в поле скина.
   * @param name имя тэга
   * @param value значение тэга
   * @param image image to crop
   */
  private void storeTag(final String name, final StringBuffer value, final Image image) {
    // An empty name or value is ignored, leaving the matching field with whatever it held before.
    if (name == null) {
      return;
    }
    if (name.length() < 1) {
      return;
    }
    if (value == null) {
      return;
    }
    if (value.length() < 1) {
      return;
    }
    // Names match exactly and case-sensitively. The first matching branch stores the value and
    // returns, and an unknown name has no effect.
    if (name.compareTo("rot") == 0) {
      // поворот включён при значении из четырёх символов
      vertical = value.length() == 4;
      return;
    }
    // Color tags are parsed at once into three shorts, with missing parts becoming 0.
    if (name.compareTo("border") == 0) {
      border = null;
      border = parseShorts(value.toString(), 3);
      return;
    }
    if (name.compareTo("bkgnd1_color") == 0) {
      bkgnd1Color = null;
      bkgnd1Color = parseShorts(value.toString(), 3);
      return;
    }
    if (name.compareTo("bkgnd2_color") == 0) {
      bkgnd2Color = null;
      bkgnd2Color = parseShorts(value.toString(), 3);
      return;
    }
    if (name.compareTo("bkgnd1") == 0) {
      // Image tags give inclusive corner coordinates x1,y1,x2,y2 into the sheet; cropImage returns
      // null for a bad rectangle, which leaves the field empty.
      final short[] ss = parseShorts(value.toString(), 4);
      bkgnd1 = null;
      bkgnd1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("title") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      title = null;
      title = cropImage(image, ss);
      return;
    }
    // Position tags keep the raw comma text and are split only in applySkin, where screen size and
    // rotation are known.
    if (name.compareTo("title_pos") == 0) {
      titlePos = null;
      titlePos = value.toString();
      return;
    }
    if (name.compareTo("bar") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      bar = null;
      bar = cropImage(image, ss);
      return;
    }
    if (name.compareTo("bar_pos") == 0) {
      barPos = null;
      barPos = value.toString();
      return;
    }
    if (name.compareTo("back1") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      back1 = null;
      back1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("back2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      back2 = null;
      back2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("back_pos") == 0) {
      backPos = value.toString();
      return;
    }
    if (name.compareTo("play1") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      play1 = null;
      play1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("play2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      play2 = null;
      play2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("play_pos") == 0) {
      playPos = value.toString();
      return;
    }
    if (name.compareTo("next1") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      next1 = null;
      next1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("next2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      next2 = null;
      next2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("next_pos") == 0) {
      nextPos = value.toString();
      return;
    }
    if (name.compareTo("posbar1") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      posbar1 = null;
      posbar1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("posbar2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      posbar2 = null;
      posbar2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("posbar_pos") == 0) {
      posbarPos = value.toString();
      return;
    }
    if (name.compareTo("sound1") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      sound1 = null;
      sound1 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("sound2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      sound2 = null;
      sound2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("sound_pos") == 0) {
      soundPos = value.toString();
      return;
    }
    if (name.compareTo("albumart") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      albumArt = null;
      albumArt = cropImage(image, ss);
      return;
    }
    if (name.compareTo("albumart_pos") == 0) {
      albumArtPos = null;
      albumArtPos = value.toString();
      return;
    }
    if (name.compareTo("shuff") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      shuffle = null;
      shuffle = cropImage(image, ss);
      return;
    }
    if (name.compareTo("shuff_pos") == 0) {
      shufflePos = null;
      shufflePos = value.toString();
      return;
    }
    if (name.compareTo("repeat") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      repeat = null;
      repeat = cropImage(image, ss);
      return;
    }
    if (name.compareTo("repeat_pos") == 0) {
      repeatPos = null;
      repeatPos = value.toString();
      return;
    }
    if (name.compareTo("key") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      key = null;
      key = cropImage(image, ss);
      return;
    }
    if (name.compareTo("key_pos") == 0) {
      keyPos = null;
      keyPos = value.toString();
      return;
    }
    if (name.compareTo("bkgnd2") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      bkgnd2 = null;
      bkgnd2 = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_top_l") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuTopLeft = null;
      menuTopLeft = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_top_c") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuTopCenter = null;
      menuTopCenter = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_top_r") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuTopRight = null;
      menuTopRight = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_bot_l") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuBotLeft = null;
      menuBotLeft = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_bot_c") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuBotCenter = null;
      menuBotCenter = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_bot_r") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuBotRight = null;
      menuBotRight = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_sel_l") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuSelLeft = null;
      menuSelLeft = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_sel_c") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuSelCenter = null;
      menuSelCenter = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_sel_r") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      menuSelRight = null;
      menuSelRight = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_text_font") == 0) {
      menuTextFont = null;
      menuTextFont = value.toString();
      return;
    }
    if (name.compareTo("menu_caption") == 0) {
      menuCaption = null;
      menuCaption = value.toString();
      return;
    }
    if (name.compareTo("menu_time") == 0) {
      menuTime = null;
      menuTime = value.toString();
      return;
    }
    if (name.compareTo("menu_msg_bkgnd") == 0) {
      menuMsgBkgnd = null;
      menuMsgBkgnd = value.toString();
      return;
    }
    if (name.compareTo("wait") == 0) {
      final short[] ss = parseShorts(value.toString(), 4);
      wait = null;
      wait = cropImage(image, ss);
      return;
    }
    if (name.compareTo("menu_text") == 0) {
      menuText = null;
      menuText = value.toString();
      return;
    }
    if (name.compareTo("softL_font") == 0) {
      softLeftFont = null;
      softLeftFont = value.toString();
      return;
    }
    if (name.compareTo("play_text") == 0) {
      playText = null;
      playText = value.toString();
      return;
    }
    if (name.compareTo("softC_font") == 0) {
      softCenterFont = null;
      softCenterFont = value.toString();
      return;
    }
    if (name.compareTo("stop_text") == 0) {
      stopText = null;
      stopText = value.toString();
      return;
    }
    if (name.compareTo("softR_font") == 0) {
      softRightFont = null;
      softRightFont = value.toString();
      return;
    }
    if (name.compareTo("mediatime_text") == 0) {
      mediaTimeText = null;
      mediaTimeText = value.toString();
      return;
    }
    if (name.compareTo("mediatime_font") == 0) {
      mediaTimeFont = null;
      mediaTimeFont = value.toString();
      return;
    }
    if (name.compareTo("duration_text") == 0) {
      durationText = null;
      durationText = value.toString();
      return;
    }
    if (name.compareTo("duration_font") == 0) {
      durationFont = null;
      durationFont = value.toString();
      return;
    }
    if (name.compareTo("artist_text") == 0) {
      artistText = null;
      artistText = value.toString();
      return;
    }
    if (name.compareTo("artist_font") == 0) {
      artistFont = null;
      artistFont = value.toString();
      return;
    }
    if (name.compareTo("title_text") == 0) {
      titleText = null;
      titleText = value.toString();
      return;
    }
    if (name.compareTo("title_font") == 0) {
      titleFont = null;
      titleFont = value.toString();
      return;
    }
    if (name.compareTo("album_text") == 0) {
      albumText = null;
      albumText = value.toString();
      return;
    }
    if (name.compareTo("album_font") == 0) {
      albumFont = null;
      albumFont = value.toString();
      return;
    }
    if (name.compareTo("file_text") == 0) {
      fileText = null;
      fileText = value.toString();
      return;
    }
    if (name.compareTo("file_font") == 0) {
      fileFont = null;
      fileFont = value.toString();
      return;
    }
    if (name.compareTo("index_text") == 0) {
      indexText = null;
      indexText = value.toString();
      return;
    }
    if (name.compareTo("index_font") == 0) {
      indexFont = null;
      indexFont = value.toString();
      return;
    }
    if (name.compareTo("bitrate_text") == 0) {
      bitrateText = null;
      bitrateText = value.toString();
      return;
    }
    if (name.compareTo("bitrate_font") == 0) {
      bitrateFont = null;
      bitrateFont = value.toString();
      return;
    }
    if (name.compareTo("samplerate_text") == 0) {
      sampleRateText = null;
      sampleRateText = value.toString();
      return;
    }
    if (name.compareTo("samplerate_font") == 0) {
      sampleRateFont = null;
      sampleRateFont = value.toString();
      return;
    }
    if (name.compareTo("soft_text1") == 0) {
      softText1 = null;
      softText1 = value.toString();
      return;
    }
    if (name.compareTo("soft_text2") == 0) {
      softText2 = null;
      softText2 = value.toString();
      return;
    }
    if (name.compareTo("soft_text3") == 0) {
      softText3 = null;
      softText3 = value.toString();
      return;
    }
    if (name.compareTo("soft_sel_text4") == 0) {
      softSelText4 = null;
      softSelText4 = value.toString();
      return;
    }
    if (name.compareTo("soft_border1") == 0) {
      softBorder1 = null;
      softBorder1 = value.toString();
      return;
    }
    if (name.compareTo("soft_border2") == 0) {
      value.toString();
      return;
    }
    if (name.compareTo("soft_player") == 0) {
      // Zeroed before parsing, so an unreadable number stores 0 instead of keeping the previous
      // value.
      softPlayer = 0;
      try {
        softPlayer = Short.parseShort(value.toString());
        return;
      } catch (Exception e) {
        return;
      }
    }
    if (name.compareTo("visual1_color1") == 0) {
      visual1Color1 = null;
      visual1Color1 = parseShorts(value.toString(), 3);
      return;
    }
    if (name.compareTo("visual1_color2") == 0) {
      visual1Color2 = null;
      visual1Color2 = parseShorts(value.toString(), 3);
      return;
    }
    // Same cropping as the other image tags; the parsed sheet region becomes the list icons.
    if (name.equals("icons")) {
      final short[] ss = parseShorts(value.toString(), 4);
      icons = null;
      icons = cropImage(image, ss);
    }
  }

  /**
   * Разбираем числа через запятую.
   * @param s строка
   * @param count сколько чисел
   * @return массив чисел, нечитаемые равны 0
   */
  private static short[] parseShorts(final String s, final int count) {
    // The array is zero-filled, so any missing or unreadable number stays 0, and a null string
    // returns all zeros.
    final short[] ss = new short[count];
    for (byte b = 0; b < count; b++) {
      ss[b] = 0;
    }
    if (s == null) {
      return ss;
    }
    final short length = (short) s.length();
    int startPtr = 0;
    byte index = 0;
    // A number ends at each comma or at the last character, where pos is pushed one place further
    // so the substring includes that character: "255,128,0" gives 255, 128 and 0. Values beyond
    // count are ignored.
    for (short pos = 0; (index < count) & (pos < length); pos++) {
      if ((s.charAt(pos) == ',') | (pos == length - 1)) {
        try {
          if (pos == length - 1) {
            pos++;
          }
          // Short.parseShort rejects spaces, so " 128" stores 0.
          ss[index] = Short.parseShort(s.substring(startPtr, pos));
        } catch (Exception e) {
          ss[index] = 0;
        }
        index++;
        startPtr = pos + 1;
      }
    }
    return ss;
  }

  /**
   * Разбиваем строку по запятым.
   * @param s строка
   * @param count сколько частей
   * @return массив частей или null
   */
  public static String[] splitValues(final String s, final int count) {
    // Null input or a count of zero or less returns null. Otherwise every part starts as "", so
    // missing parts read as empty strings rather than null.
    if (s == null) {
      return null;
    }
    if (count > 0) {
      final String[] ss = new String[count];
      for (int i = 0; i < count; i++) {
        ss[i] = "";
      }
      final short length = (short) s.length();
      int startPtr = 0;
      byte index = 0;
      // Splits like parseShorts: "T,C,5,10" with count 4 gives "T", "C", "5", "10", and with count
      // 6 the last two parts stay "". Parts are not trimmed.
      for (short pos = 0; (index < count) & (pos < length); pos++) {
        if ((s.charAt(pos) == ',') | (pos == length - 1)) {
          try {
            if (pos == length - 1) {
              pos++;
            }
            ss[index] = null;
            ss[index] = s.substring(startPtr, pos);
          } catch (Exception e) {
            ss[index] = null;
            ss[index] = "";
          }
          index++;
          startPtr = pos + 1;
        }
      }
      return ss;
    }
    return null;
  }

  /**
   * Вырезаем кадр по координатам углов (x1,y1,x2,y2).
   * @param image исходная картинка
   * @param ss координаты
   * @return кадр или null
   */
  private static Image cropImage(final Image image, final short[] ss) {
    // A null image, a null array or fewer than four coordinates returns null.
    if (image == null) {
      return null;
    }
    if (ss == null) {
      return null;
    }
    if (ss.length < 4) {
      return null;
    }
    // Corners are inclusive: 10,20,49,39 cuts a 40 by 20 region starting at 10,20. A region
    // outside the sheet, or one of zero or negative size, makes createImage throw and the result
    // is null.
    try {
      return Image.createImage(image, ss[0], ss[1], ss[2] - ss[0] + 1, ss[3] - ss[1] + 1, 0);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Считаем координату по описанию "верт,гориз,x,y".
   * @param size ширина или высота элемента
   * @param s описание положения
   * @param horizontal true для x, false для y
   * @return координата
   */
  private static short computePosition(final int size, final String[] s, final boolean horizontal) {
    // Returns 0 unless there are at least four non-null parts; an unreadable offset counts as 0.
    if (s == null) {
      return 0;
    }
    if (s.length < 4) {
      return 0;
    }
    for (int i = 0; i < 4; i++) {
      if (s[i] == null) {
        return 0;
      }
    }
    short offset;
    try {
      if (horizontal) {
        offset = Short.parseShort(s[2]);
      } else {
        offset = Short.parseShort(s[3]);
      }
    } catch (Exception e) {
      offset = 0;
    }
    // Horizontal: "C" centers and adds the offset, "R" measures the offset from the right edge,
    // and anything else is the offset from the left. With a 240-pixel width, size 40 and offset 5,
    // C gives 105, R gives 195 and L gives 5; when rotated, the screen height serves as the width.
    if (horizontal) {
      if (s[1].compareTo("C") == 0) {
        if (!AppController.rotated) {
          return (short) ((AppController.screenWidth - size) / 2 + offset);
        }
        return (short) ((AppController.screenHeight - size) / 2 + offset);
      }
      if (s[1].compareTo("R") != 0) {
        return offset;
      }
      if (AppController.rotated) {
        return (short) (AppController.screenHeight - size - offset);
      }
      return (short) (AppController.screenWidth - size - offset);
    }
    // Vertical: only "B" counts from the bottom, so a 320-pixel height, size 20 and offset 10 give
    // 290; any other value, such as "T", is the offset from the top. When rotated, the screen
    // width serves as the height.
    if (s[0].compareTo("B") != 0) {
      return offset;
    }
    if (!AppController.rotated) {
      return (short) (AppController.screenHeight - size - offset);
    }
    return (short) (AppController.screenWidth - size - offset);
  }

  public static void cleanup() {
    // After this, readSkinInfo returns eight nulls until another skin's tags are applied.
    tagText = null;
  }
}
