/*
 * Draws a full-screen list view on a Graphics supplied by the caller and turns key events into
 * Command calls. It keeps text labels for a header, a status line, three soft keys, a one-shot
 * message box and a slider. Below them it paints one of four bodies chosen by viewMode: a
 * selectable list, a paged text, a slider under an overlay image, or the canvas equalizer.
 * Soft-key and navigation actions go to the registered listener. enterSelectMode and
 * exitSelectMode temporarily replace the soft keys with select and back while canvas.commandMenu
 * is shown. The static rotated flag swaps the roles of screen width and height throughout.
 */
package app.ui;

import app.CommandInterceptor;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen
        implements CommandListener {
     /**
      * Red, green and blue of the box drawn behind a pending message in draw.
      */
     public short[] messageBgColor;

    public boolean inputLocked;
    public AppController canvas;
     /**
      * 0 shows listMenu, 1 shows textList, 2 shows the slider and 3 hands drawing and most keys to
      * the equalizer; draw and the key handlers both branch on it.
      */
     public byte viewMode = 0;
     public int slideOffset = 0;
     /**
      * Repeats counted since the last press or release, capped at 10 in keyRepeated so the byte
      * never grows past that.
      */
     private byte repeatCount;
     public ColorUtil listMenu;
     public TextPager textList;
     /**
      * While true, every key handler and commandAction return at once, and draw shows only the
      * background and overlayImage when one is set.
      */
     public boolean overlayActive;
     public Image overlayImage;
     public short overlayX;
     public short overlayY;
     public Image topImage;
     public Image bottomImage;
     public short[] backgroundColor;
     /**
      * Top y of the list or text body and of its scrollbar frame.
      */
     public short scrollY;
     /**
      * When set, draw copies it as the whole background instead of filling backgroundColor and
      * drawing topImage and bottomImage.
      */
     public Image backBuffer;
     /**
      * Used to place bottomImage against the bottom edge and to lift the command menu above it.
      */
     public short bottomImageHeight;
     /**
      * True while the command menu is shown; key releases then go to this object's commandAction
      * rather than to listener.
      */
     public boolean selecting;
     private Command selectCommand;
     private Command backCommand;
     private Command leftCommand;
     private Command centerCommand;
     private Command rightCommand;
     /**
      * Soft-key commands that were active before enterSelectMode, restored and cleared when select
      * mode ends.
      */
     private Command savedLeftCommand;
     private Command savedCenterCommand;
     private Command savedRightCommand;
     /**
      * The slider fill is (listMenu.width - 3) * sliderValue / sliderRange pixels wide; the
      * constructor starts the range at 1 so this division is defined.
      */
     public int sliderValue;
     public int sliderRange;
     public TextLabel headerLabel;
     public TextLabel statusLabel;
     public TextLabel leftKeyLabel;
     public TextLabel centerKeyLabel;
     public TextLabel rightKeyLabel;
     public TextLabel titleLabel;
     public TextLabel sliderLabel;
    /**
     * Receives commands outside select mode; key handlers call it without a null check, so
     * setListener must run before input arrives.
     */
    public CommandListener listener;

    /**
     * Labels are created before layout because layout styles them; passing true as skipBuffer
     * leaves backBuffer null.
     */
    public ListScreen(AppController appController) {
        canvas = appController;
        inputLocked = false;
        selecting = false;
        overlayActive = false;
         listener = null;
        headerLabel = new TextLabel();
        statusLabel = new TextLabel();
        messageBgColor = new short[3];
        titleLabel = new TextLabel();
        sliderValue = 1;
        sliderRange = 1;
        sliderLabel = new TextLabel();
        leftKeyLabel = new TextLabel();
        centerKeyLabel = new TextLabel();
        rightKeyLabel = new TextLabel();
        layout(false, true);
        // The list and pager are made 5 pixels narrower than the screen; draw puts the 5-pixel
        // scrollbar frame at listMenu.width + 1.
        listMenu = new ColorUtil(AppController.screenWidth - 5, AppController.screenHeight);
        textList = new TextPager(AppController.screenWidth - 5, AppController.screenHeight);
        // Both commands share type and priority, so commandAction tells them apart by identity.
        selectCommand = new Command(StringTable.strings[6], Command.OK, 0);
        backCommand = new Command(StringTable.strings[7], Command.OK, 0);
        backgroundColor = new short[3];
    }

    /**
     * Positions every label for the current orientation and, unless skipBuffer is set, allocates a
     * screen-sized backBuffer, swapping width and height when rotated.
     */
    public void layout(boolean rotated, boolean skipBuffer) {
        backBuffer = null;
        // The old buffer is released and collection requested before a new image is allocated, so
        // both are not held at once.
        System.gc();
        if (!rotated) {
            if (!skipBuffer) {
                backBuffer = Image.createImage(AppController.screenWidth, AppController.screenHeight);
            }
            headerLabel.applyStyle(new StringBuffer().append("T,L,3,3,").append(AppController.screenWidth - 35).toString());
            headerLabel.applyFont("2,0,0,0");
            statusLabel.applyStyle("T,R,3,3,0");
            statusLabel.applyFont("0,0,0,0");
            leftKeyLabel.applyStyle("B,L,3,3,0");
            centerKeyLabel.applyStyle("B,C,0,3,0");
            rightKeyLabel.applyStyle("B,R,3,3,0");
            // The font is set before the style because the style's vertical offset reads
            // getHeight; with a screen height of 320 and a label height of 16 the offset is 160 -
            // 16 = 144.
            titleLabel.applyFont("0,0,0,0");
            titleLabel.applyStyle(new StringBuffer().append("T,C,0,").append(AppController.screenHeight / 2 - titleLabel.getHeight()).append(",0").toString());
            sliderLabel.applyFont("0,0,0,0");
            sliderLabel.applyStyle(new StringBuffer().append("T,C,0,").append(AppController.screenHeight / 2 - sliderLabel.getHeight()).append(",0").toString());
        } else {
            // rotated screen: width and height are swapped
            if (!skipBuffer) {
                backBuffer = Image.createImage(AppController.screenHeight, AppController.screenWidth);
            }
            headerLabel.applyStyle(new StringBuffer().append("T,L,3,3,").append(AppController.screenHeight - 35).toString());
            headerLabel.applyFont("2,0,0,0");
            statusLabel.applyStyle("B,L,3,3,0");
            statusLabel.applyFont("0,0,0,0");
            leftKeyLabel.applyStyle("B,R,3,3,0");
            centerKeyLabel.applyStyle("B,C,0,3,0");
            rightKeyLabel.applyStyle("T,R,3,3,0");
            titleLabel.applyFont("0,0,0,0");
            titleLabel.applyStyle(new StringBuffer().append("T,C,0,").append(AppController.screenWidth / 2 - titleLabel.getHeight()).append(",0").toString());
            sliderLabel.applyFont("0,0,0,0");
            sliderLabel.applyStyle(new StringBuffer().append("T,C,0,").append(AppController.screenWidth / 2 - titleLabel.getHeight()).append(",0").toString());
        }
    }

   public void setHeader(String s) {
        headerLabel.setText(s);
   }

   public void setCenterCommand(Command cmd) {
        centerCommand = cmd;
        if(cmd != null) {
             centerKeyLabel.setText(cmd.getLabel());
        }else {
             centerKeyLabel.setText("");
        }
   }

   public void setLeftCommand(Command cmd) {
        leftCommand = cmd;
        if(cmd != null) {
             leftKeyLabel.setText(cmd.getLabel());
        }else {
             leftKeyLabel.setText("");
        }
   }

   public void setRightCommand(Command cmd) {
        rightCommand = cmd;
        if(cmd != null) {
             rightKeyLabel.setText(cmd.getLabel());
        }else {
             rightKeyLabel.setText("");
        }
   }

   public void clearCommands() {
        canvas.commandMenu.clear();
   }

   public void addCommand(Command cmd) {
        if(cmd != null) {
             canvas.commandMenu.addCommand(cmd);
        }
   }

   /**
    * Paints in layers: clip, background, the overlay shortcut, labels, the body for viewMode, a
    * pending message, then the command menu. Any exception thrown while painting is caught and
    * ends the frame. A null Graphics draws nothing.
    */
   public void draw(Graphics gfx) {
        if (gfx != null) {
            try {
                if (AppController.rotated) {
                    gfx.setClip(0, 0, AppController.screenHeight, AppController.screenWidth);
                } else {
                    gfx.setClip(0, 0, AppController.screenWidth, AppController.screenHeight);
                }
    
                if (backBuffer != null) {
                    gfx.drawImage(backBuffer, 0, 0, 0);
                } else if (backgroundColor != null) {
                    gfx.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
                    if (AppController.rotated) {
                        gfx.fillRect(0, 0, AppController.screenHeight, AppController.screenWidth);
                    } else {
                        gfx.fillRect(0, 0, AppController.screenWidth, AppController.screenHeight);
                    }
    
                    if (topImage != null) {
                        gfx.drawImage(topImage, 0, 0, 0);
                    }
                    if (bottomImage != null) {
                        if (AppController.rotated) {
                            // With a width of 240 and bottomImageHeight 30, the bottom image
                            // starts at y 240 - 30 + 3 = 213.
                            gfx.drawImage(bottomImage, 0, AppController.screenWidth - bottomImageHeight + 3, 0);
                        } else {
                            gfx.drawImage(bottomImage, 0, AppController.screenHeight - bottomImageHeight + 3, 0);
                        }
                    }
                }
    
                // An active overlay hides labels, body, message and command menu for this frame.
                if (overlayActive && overlayImage != null) {
                    gfx.drawImage(overlayImage, overlayX, overlayY, 0);
                    return;
                }
    
                headerLabel.paint(gfx);
                statusLabel.paint(gfx);
                leftKeyLabel.paint(gfx);
                centerKeyLabel.paint(gfx);
                rightKeyLabel.paint(gfx);
    
                if (viewMode == 0) {
                    listMenu.paint(gfx, slideOffset, scrollY);
                    gfx.setColor(listMenu.textColor[0], listMenu.textColor[1], listMenu.textColor[2]);
                    gfx.drawRect(listMenu.width + 1, scrollY, 5, listMenu.height);
                    int scrollPos = 0;
                    if (listMenu.size() > 1) {
                        // Thumb offset is selected * (height - 14) / (size - 1), and the 10-pixel
                        // thumb is drawn 2 pixels below scrollY. With height 100 and 11 items,
                        // item 5 gives 5 * 86 / 10 = 43 and the last item 86, whose thumb ends at
                        // 98 inside the 100-pixel frame. Size 1 or less leaves the thumb at the
                        // top and avoids dividing by zero.
                        scrollPos = listMenu.getSelectedIndex() * (listMenu.height - 14) / (listMenu.size() - 1);
                    }
                    int i = scrollPos + (scrollY + 2);
                    gfx.drawRect(listMenu.width + 3, i, 1, 10);
                } else if (viewMode == 1) {
                    textList.paint(gfx, slideOffset, scrollY);
                    gfx.setColor(listMenu.textColor[0], listMenu.textColor[1], listMenu.textColor[2]);
                    gfx.drawRect(listMenu.width + 1, scrollY, 5, listMenu.height);
                    int scrollPos = 0;
                    // Same thumb arithmetic with the pager's page offset and page count, using
                    // listMenu's frame size.
                    if (textList.getPageCount() > 1) {
                        scrollPos = textList.scrollOffset * (listMenu.height - 14) / (textList.getPageCount() - 1);
                    }
                    int i = scrollPos + (scrollY + 2);
                    gfx.drawRect(listMenu.width + 3, i, 1, 10);
                } else if (viewMode == 2) {
                    if (overlayImage != null) {
                        gfx.drawImage(overlayImage, overlayX, overlayY, 0);
                    }
                    sliderLabel.paint(gfx);
                    gfx.setColor(listMenu.textColor[0], listMenu.textColor[1], listMenu.textColor[2]);
                    gfx.drawRect(2, sliderLabel.y - 7, listMenu.width + 1, 5);
                    // For a list width of 200, value 50 and range 100, the fill is 197 * 50 / 100
                    // = 98 pixels wide.
                    gfx.drawRect(4, sliderLabel.y - 5, (listMenu.width - 3) * sliderValue / sliderRange, 1);
                } else if (viewMode == 3) {
                    canvas.equalizer.paint(gfx, slideOffset);
                }
    
                // a pending title is shown for one frame as a framed box
                if (pendingTitle != null) {
                    gfx.setColor(messageBgColor[0], messageBgColor[1], messageBgColor[2]);
                    // The fill and its frame start 2 pixels above and left of the label and are
                    // one pixel wider and taller than it.
                    gfx.fillRect(titleLabel.x - 2, titleLabel.y - 2, titleLabel.getWidth() + 1, titleLabel.getHeight() + 1);
                    gfx.setColor(titleLabel.color[0], titleLabel.color[1], titleLabel.color[2]);
                    gfx.drawRect(titleLabel.x - 2, titleLabel.y - 2, titleLabel.getWidth() + 1, titleLabel.getHeight() + 1);
                    titleLabel.paint(gfx);
                    // Clearing it here means the box appears only in the next frame drawn after
                    // showMessage.
                    pendingTitle = null;
                }
    
                if (selecting) {
                    if (AppController.rotated) {
                        // The menu's bottom sits just above the bottom image: y = height -
                        // bottomImageHeight - menu height + 1.
                        canvas.commandMenu.paint(gfx, 0, AppController.screenWidth - bottomImageHeight - canvas.commandMenu.height + 1);
                    } else {
                        canvas.commandMenu.paint(gfx, 0, AppController.screenHeight - bottomImageHeight - canvas.commandMenu.height + 1);
                    }
                }
            } catch (Exception ex) {}
        }
    }

   /**
    * Presses on the soft keys and fire only set the label's shadow; the matching command is
    * dispatched by keyReleased. Star suspends the canvas, 0 goes full screen and resets the list,
    * and the clear key leaves select mode or sends the right command. Remaining keys go to the
    * equalizer in mode 3, otherwise to navigation whose directions depend on rotated.
    */
   public void keyPressed(int keyCode, int keyGameAction) {
        if (inputLocked) {
            return;
        }
        
        if (overlayActive) {
            return;
        }
        
        // A new press restarts repeat counting for keyRepeated.
        repeatCount = (byte) 0x00;
        
        if (keyCode == TextUtil.rightSoftKey) {
            rightKeyLabel.shadow = true;
        } else if (keyCode == TextUtil.leftSoftKey) {
            leftKeyLabel.shadow = true;
        } else if (keyCode == Canvas.KEY_STAR) {
            canvas.suspend();
        } else if (keyCode == Canvas.KEY_NUM0) {
            canvas.showFullScreen();
            // Select mode is left first so the saved soft-key commands come back before the list
            // is cleared.
            if (selecting) {
                exitSelectMode();
            }
            listMenu.clear();
            canvas.menuController.resetState();
        } else if (keyCode == TextUtil.clearKey) {
            if (selecting) {
                exitSelectMode();
            } else {
                listener.commandAction(rightCommand, null);
            }
        } else {
            if (viewMode == 3 && !selecting) {
                canvas.equalizer.keyPressed(keyCode, keyGameAction);
                return;
            }
            
            if (keyGameAction == Canvas.FIRE) {
                centerKeyLabel.shadow = true;
            } else if (keyGameAction == Canvas.UP) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listMenu.scrollUp();
                            // Each list scroll is followed by menuController.refresh.
                            canvas.menuController.refresh();
                        } else {
                            textList.scrollUp();
                        }
                    } else if (viewMode == 0) {
                        listener.commandAction(rightCommand, null);
                    }
                } else if (!AppController.rotated) {
                    canvas.commandMenu.scrollUp();
                }
            } else if (keyGameAction == Canvas.DOWN) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listMenu.scrollDown();
                            canvas.menuController.refresh();
                        } else {
                            textList.scrollDown();
                        }
                    } else if (viewMode == 0 && listMenu.getSuffix(listMenu.getSelectedIndex()) == " >") {
                        // only items marked " >" open on this key
                        listener.commandAction(centerCommand, null);
                    }
                } else if (!AppController.rotated) {
                    canvas.commandMenu.scrollDown();
                }
            } else if (keyGameAction == Canvas.RIGHT) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0 && listMenu.getSuffix(listMenu.getSelectedIndex()) == " >") {
                            listener.commandAction(centerCommand, null);
                        }
                    } else if (viewMode == 0) {
                        listMenu.scrollUp();
                        canvas.menuController.refresh();
                    } else {
                        textList.scrollUp();
                    }
                } else if (AppController.rotated) {
                    canvas.commandMenu.scrollUp();
                }
            } else if (keyGameAction == Canvas.LEFT) {
                if (!selecting) {
                    // Unrotated, LEFT in list mode sends the right command, like the clear key
                    // does outside select mode.
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listener.commandAction(rightCommand, null);
                        }
                    } else if (viewMode == 0) {
                        listMenu.scrollDown();
                        canvas.menuController.refresh();
                    } else {
                        textList.scrollDown();
                    }
                } else if (AppController.rotated) {
                    canvas.commandMenu.scrollDown();
                }
            }
        }
    }

   /**
    * Repeats the directional handling of keyPressed; soft keys, fire, star, 0 and clear have no
    * repeat action. The two alternate keys act only when the count reaches exactly 3, so one hold
    * steps one item back or forward in canvas.menuScreen.
    */
   public void keyRepeated(int keyCode, int keyGameAction) {
        if (inputLocked) return;
        if (overlayActive) return;
        
        repeatCount++;
        if (repeatCount > 10) {
            repeatCount = (byte) 10;
        }
        
        if (keyCode == TextUtil.upAltKey) {
            if (repeatCount == 3) {
                canvas.menuScreen.playPrevious();
            }
        } else if (keyCode == TextUtil.downAltKey) {
            if (repeatCount == 3) {
                canvas.menuScreen.playNext();
            }
        } else {
            if (viewMode == 3 && !selecting) {
                // The equalizer receives repeats through its keyPressed as well.
                canvas.equalizer.keyPressed(keyCode, keyGameAction);
                return;
            }
            
            if (keyGameAction == Canvas.UP) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listMenu.scrollUp();
                            canvas.menuController.refresh();
                        } else {
                            textList.scrollUp();
                        }
                    } else if (viewMode == 0) {
                        listener.commandAction(rightCommand, null);
                    }
                } else if (!AppController.rotated) {
                    canvas.commandMenu.scrollUp();
                }
            } else if (keyGameAction == Canvas.DOWN) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listMenu.scrollDown();
                            canvas.menuController.refresh();
                        } else {
                            textList.scrollDown();
                        }
                    } else if (viewMode == 0 && listMenu.getSuffix(listMenu.getSelectedIndex()) == " >") {
                        listener.commandAction(centerCommand, null);
                    }
                } else if (!AppController.rotated) {
                    canvas.commandMenu.scrollDown();
                }
            } else if (keyGameAction == Canvas.RIGHT) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0 && listMenu.getSuffix(listMenu.getSelectedIndex()) == " >") {
                            listener.commandAction(centerCommand, null);
                        }
                    } else if (viewMode == 0) {
                        listMenu.scrollUp();
                        canvas.menuController.refresh();
                    } else {
                        textList.scrollUp();
                    }
                } else if (AppController.rotated) {
                    canvas.commandMenu.scrollUp();
                }
            } else if (keyGameAction == Canvas.LEFT) {
                if (!selecting) {
                    if (!AppController.rotated) {
                        if (viewMode == 0) {
                            listener.commandAction(rightCommand, null);
                        }
                    } else if (viewMode == 0) {
                        listMenu.scrollDown();
                        canvas.menuController.refresh();
                    } else {
                        textList.scrollDown();
                    }
                } else if (AppController.rotated) {
                    canvas.commandMenu.scrollDown();
                }
            }
        }
    }

   /**
    * Releasing a soft key or fire clears its shadow and dispatches its command. Outside select
    * mode it goes to listener; inside, to this object's commandAction, which handles the select
    * and back commands.
    */
   public void keyReleased(int keyCode, int keyGameAction) {
        if (inputLocked) {
            return;
        }
        
        if (overlayActive) {
            return;
        }
        
        repeatCount = (byte) 0x00;
        
        if (keyCode == TextUtil.rightSoftKey) {
            rightKeyLabel.shadow = false;
            if (!selecting) {
                listener.commandAction(rightCommand, null);
            } else {
                commandAction(rightCommand, null);
            }
        } else if (keyCode == TextUtil.leftSoftKey) {
            leftKeyLabel.shadow = false;
            if (!selecting) {
                listener.commandAction(leftCommand, null);
            } else {
                commandAction(leftCommand, null);
            }
        } else if (keyGameAction == Canvas.FIRE) {
            centerKeyLabel.shadow = false;
            if (!selecting) {
                listener.commandAction(centerCommand, null);
            } else {
                commandAction(centerCommand, null);
            }
        }
    }

    /**
     * CommandInterceptor.intercept sees every command first, before the null, locked and overlay
     * checks, and a true result ends handling. Only the back and select commands are acted on
     * here.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (CommandInterceptor.intercept(this, command, displayable)) {
            return;
        }
        if (command == null) {
            return;
        }
        if (inputLocked) {
            return;
        }
        if (overlayActive) {
            return;
        }
        
        if (command == backCommand) {
            exitSelectMode();
        } else if (command == selectCommand && selecting) {
            // The soft keys are restored before the chosen command is forwarded, so the listener
            // sees the normal commands again if it reads them.
            selecting = false;
            setLeftCommand(savedLeftCommand);
            setCenterCommand(savedCenterCommand);
            setRightCommand(savedRightCommand);
            savedLeftCommand = null;
            savedCenterCommand = null;
            savedRightCommand = null;
            listener.commandAction(canvas.commandMenu.selectedCommand(), null);
            if (canvas.commandMenu != null) {
                canvas.commandMenu.resetScroll();
            }
        }
    }

    private String pendingTitle = null;

    /**
     * Shows text in the title box on the next frame and sets canvas.tick to 0.
     */
    public void showMessage(String s) {
        pendingTitle = null;
        pendingTitle = s;
        titleLabel.setText(pendingTitle);
        canvas.tick = 0;
    }

   /**
    * Does nothing when already selecting or when the command menu is empty. Otherwise it lays out
    * the menu, saves the current soft-key commands, and puts back on the right key, select in the
    * centre and nothing on the left.
    */
   public void enterSelectMode() {
        if (!selecting && canvas.commandMenu.commandCount() > 0) {
            canvas.commandMenu.layout();
            savedLeftCommand = leftCommand;
            savedCenterCommand = centerCommand;
            savedRightCommand = rightCommand;
            setRightCommand(backCommand);
            setCenterCommand(selectCommand);
            setLeftCommand(null);
            selecting = true;
        }
    }

    /**
     * Does nothing outside select mode, so the saved commands are never restored twice.
     */
    private void exitSelectMode() {
        if (selecting) {
            selecting = false;
            canvas.commandMenu.resetScroll();
            setLeftCommand(savedLeftCommand);
            setCenterCommand(savedCenterCommand);
            setRightCommand(savedRightCommand);
            savedLeftCommand = null;
            savedCenterCommand = null;
            savedRightCommand = null;
        }
    }

   /**
    * Only list mode moves the selection; compare setScrollPosition, which always moves it and also
    * repaints.
    */
   public void scrollTo(int index) {
        if (viewMode == 0) {
            listMenu.setSelected(index);
            canvas.menuController.refresh();
        }
   }

   /**
    * Empties both the list and the pager whatever the mode, then refreshes menuController in list
    * mode.
    */
   public void refresh() {
        listMenu.clear();
        textList.clear();
        if (viewMode == 0) {
            canvas.menuController.refresh();
        }
   }

   /**
    * In every mode other than 0 the entry goes to the pager and iconIndex is ignored.
    */
   public void addItem(String title, String value, int iconIndex) {
        if (viewMode == 0) {
            listMenu.addItem(title, value, iconIndex);
            canvas.menuController.refresh();
        } else {
            textList.addEntry(title, value);
        }
   }

   /**
    * Removes from the list in every mode; only list mode triggers a refresh.
    */
   public void removeTrack(int index) {
        listMenu.removeItem(index);
        if (viewMode == 0) {
            canvas.menuController.refresh();
        }
   }

   /**
    * Outside list mode this is the pager's page offset.
    */
   public int getSelectedIndex() {
        if (viewMode == 0) {
            return listMenu.getSelectedIndex();
        }
        return textList.scrollOffset;
   }

   public String getItemText(int index) {
        return listMenu.getTitle(index);
   }

   /**
    * Modes 2 and 3 report 0 items.
    */
   public int getItemCount() {
        if (viewMode == 0) {
            return listMenu.size();
        }
        if (viewMode == 1) {
            return textList.getPageCount();
        }
        return 0;
   }

   /**
    * Sets the list selection in any mode, refreshes only in list mode, and asks
    * AppController.mainCanvas to repaint.
    */
   public void setScrollPosition(int index) {
        listMenu.setSelected(index);
        if (viewMode == 0) {
            canvas.menuController.refresh();
        }
        AppController.mainCanvas.repaint();
   }

   public int getListSize() {
        return listMenu.size();
   }

   /**
    * Only a different listener replaces the current one; passing null removes it.
    */
   public void setListener(CommandListener commandListener) {
        if (commandListener != listener) {
            listener = null;
            listener = commandListener;
        }
   }

   /**
    * Leaving mode 3 clears the equalizer labels, entering it sets the equalizer up with the list
    * colour and geometry, and entering mode 2 moves the slider label below the overlay. The old
    * mode is read before the new one is stored.
    */
   public void setViewMode(byte viewMode) {
        if (this.viewMode == 3 && viewMode != 3) {
            canvas.equalizer.clearLabels();
        }
        if (viewMode == 2) {
            if (overlayImage != null) {
                // With overlayY 40 and an overlay 100 pixels tall, the slider label goes to y 40 +
                // 100 + 15 = 155.
                sliderLabel.applyStyle(new StringBuffer().append("T,C,0,").append(overlayY + overlayImage.getHeight() + 15).append(",0").toString());
            }
        } else if (viewMode == 3) {
            canvas.equalizer.setup(listMenu.textColor, scrollY, bottomImageHeight);
        }
        this.viewMode = viewMode;
   }

   /**
    * Stored unchecked and read by draw in mode 2.
    */
   public void setProgress(int value, int range) {
        sliderValue = value;
        sliderRange = range;
   }

    public void setSliderText(String text) {
        sliderLabel.setText(text);
    }

    /**
     * Null turns off the colour fill in draw. Otherwise a new three-element array is kept, not the
     * caller's; input shorter than 3 gives black, and each component passes through
     * ColorUtil.clampColor.
     */
    public void setBackgroundColor(short[] color) {
        if (color == null) {
            backgroundColor = null;
        } else {
            short[] normalizedColor = new short[3];
            normalizedColor[0] = 0;
            normalizedColor[1] = 0;
            normalizedColor[2] = 0;
            backgroundColor = null;
            backgroundColor = normalizedColor;
            
            if (color.length > 2) {
                backgroundColor[0] = ColorUtil.clampColor(color[0]);
                backgroundColor[1] = ColorUtil.clampColor(color[1]);
                backgroundColor[2] = ColorUtil.clampColor(color[2]);
            }
        }
    }
}
