/*
 * Runs the player's menu screens on one shared canvas view: browsing the library by artist, album,
 * track, recording and favorite, stored and rule-based playlists, a file and folder picker, the
 * add-to menu, settings, skins, library scan and equalizer presets. The byte screenMode names the
 * active screen. commandAction dispatches each command by object identity, and the shared OK, back
 * and add-to commands also by screenMode. A navigation step sets screenMode, focusIndex and
 * forward and then calls startWorker; the worker thread animates the slide and calls
 * refreshScreen, which rebuilds the list for the new mode. Text boxes, alerts and forms replace
 * the canvas for a while and return to it by setting screenMode and starting the worker again.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.CommandInterceptor;

/**
 * Serves as the CommandListener for the canvas view and for every form, alert and text box it
 * shows. It is also the Runnable that startWorker gives to a new thread on each screen change.
 */
public final class MenuController implements CommandListener, Runnable {

    /**
     * Header text of the home menu. It is static, and cleanup restores it.
     */
    public static String appName = "KD Player";
    public AppController player;

    /**
     * Code of the active screen, read by commandAction, refreshScreen, resetState and refresh. 0
     * is home, 1 artists, 2 albums, 3 all tracks, 4 recordings, 5 favorites, 6 playlists, 7
     * rule-based lists and 8 a track list. 10 to 13 are the artist and album drill-downs, 20 and
     * 21 the equalizer, 55 skin info, 100 to 106 tools, settings, folders, skins, scan and reset,
     * and 119 the read-me. 120 is add-to, 121 to 124 the rule and sort screens, 125 info, 126
     * track details and 127 the picker.
     */
    public byte screenMode;
    /**
     * Direction of the next slide in run. True slides the old screen out to the left and the new
     * one in from the right, which is used when going deeper. False does the reverse and is used
     * by back steps.
     */
    public boolean forward;
    /**
     * Row that run scrolls to after the new screen is built. Several builders overwrite it, for
     * example with the row of the item the user just came back from.
     */
    public int focusIndex;
    /**
     * Row to refocus when a list is rebuilt after the info or add-to screen. The pick methods set
     * it, the list builders use it once and reset it, and -1 means none.
     */
    public int pendingIndex;

    /**
     * OK, back and menu serve the soft keys of most screens, and add-to sits in the option menu of
     * the browsing screens. The other public commands belong to the home menu; showHomeMenu
     * recreates them and clearHomeCommands drops them.
     */
    public Command okCommand;
    public Command backCommand;
    public Command menuCommand;
    public Command addToCommand;
    public Command minimizeCommand;
    public Command nowPlayingCommand;
    public Command toolsCommand;
    public Command scanCommand;
    public Command settingsCommand;
    public Command helpCommand;
    public Command quitCommand;

    /**
     * The per-screen commands below are created when their screen is built and nulled by the
     * matching clear method when the screen is left. A nulled field can no longer equal an
     * incoming command in commandAction.
     */
    private Command artistInfoCommand;
    private Command artistPlayCommand;
    private String selectedName;
    private Command artistAlbumInfoCommand;
    private Command artistAlbumPlayCommand;
    private String selectedItem;
    private Command artistTrackInfoCommand;
    private Command albumInfoCommand;
    private Command albumPlayCommand;
    private String selectedAlbum;
    private Command albumTrackInfoCommand;
    private Command trackInfoCommand;
    private Command recordingInfoCommand;
    private Command favoriteInfoCommand;
    private Command favoriteRenameCommand;
    private Command favoriteRemoveCommand;
    /**
     * Library index of the track that buildTrackDetails shows. It is checked against the library
     * count there.
     */
    private int detailTrack;
    /**
     * Screen code that backFromTrackDetails restores. -1 returns to the full-screen player
     * instead.
     */
    private byte detailReturnMode;
    /**
     * Header, labels and values passed from showInfoScreen to buildInfoScreen, which runs later on
     * the worker thread. The labels and values are dropped once the page is built.
     */
    private String title;
    private String[] titles;
    private String[] details;
    /**
     * Screen code that backFromInfo restores. -1 means the full-screen player.
     */
    private byte infoReturnMode;
    private Command orderConfirmCommand;
    /**
     * Screen that the sort-choice screen returns to on back: 8 for a track list, 123 for the rules
     * screen.
     */
    private byte orderReturnMode;
    private Command playlistPlayCommand;
    private Command playlistInfoCommand;
    private Command playlistRemoveCommand;
    private Command playlistRenameCommand;
    /**
     * Single text box shared by the new, rename and import playlist prompts, the new and rename
     * rule-based list prompts and the new-playlist prompt of the add-to menu. Only one of these is
     * open at a time.
     */
    private TextBox inputBox;
    private Command newPlaylistOkCommand;
    private Command newPlaylistCancelCommand;
    private Command renamePlaylistOkCommand;
    private Command renamePlaylistCancelCommand;
    private String importPath;
    private Command importPickCommand;
    private Command importOkCommand;
    private Command importCancelCommand;
    private int selectedRow;
    private Command smartEditCommand;
    private Command smartPlayCommand;
    private Command smartInfoCommand;
    private Command smartRemoveCommand;
    private Command smartRenameCommand;
    private Command newSmartOkCommand;
    private Command newSmartCancelCommand;
    private Command renameSmartOkCommand;
    private Command renameSmartCancelCommand;
    private Command ruleShowCommand;
    private Command ruleAddCommand;
    private Command ruleEditCommand;
    private Command ruleRemoveCommand;
    private Command ruleOrderCommand;
    private Command ruleOrderOkCommand;
    private OptionsForm ruleForm;
    private Command ruleFormOkCommand;
    private Command ruleFormCancelCommand;
    private Command ruleValueBackCommand;
    /**
     * Decides what picking a rule value does. 2 removes the rule, and any other value (the edit
     * command sets 1) opens it in the rule form.
     */
    private byte ruleListMode;
    /**
     * Rule group whose rules screen 121 lists. pickRuleValue and saveRuleForm also use it to
     * address a rule.
     */
    private int ruleGroupIndex;
    /**
     * Row of the rule being edited in the rule form, or -1 while the form adds a new rule.
     * saveRuleForm branches on it.
     */
    private int ruleValueIndex;
    public String lastMediaFolder;
    /**
     * Kind of list shown on screen 8: 0 means the now-playing queue or a stored playlist, 1 means
     * a rule-based list.
     */
    public byte listKind;
    /**
     * Stored or rule-based list shown on screen 8, or -1 for the now-playing queue. The playlist
     * and rule-based list screens also read it to refocus the row of the list the user returns
     * from.
     */
    public int playlistIndex;
    /**
     * Tracks that matched the rule-based list being shown or saved, as worked out by RuleFilter.
     * Pick, info and save read track numbers from its indices.
     */
    private Playlist filteredList;
    /**
     * Sort code chosen on the sort screen. The next showTrackList of a queue or stored playlist
     * applies it once and then resets it to -1.
     */
    private byte sortOrder;
    /**
     * Track-list row to focus when screen 8 is rebuilt, or -1 to use the default row.
     */
    public int lastIndex;
    private Command addFilesCommand;
    private Command trackListInfoCommand;
    private Command removeTrackCommand;
    private Command clearListCommand;
    private Command sortCommand;
    private Command saveListCommand;
    private Command addFilesDoneCommand;
    private Command playlistSortOkCommand;
    private String saveFolder;
    private Command saveFolderPickedCommand;
    private Command saveNameOkCommand;
    private Command saveNameCancelCommand;
    private TextBox saveNameBox;
    private Alert overwriteAlert;
    private Command overwriteOkCommand;
    private Command overwriteCancelCommand;
    /**
     * True when the picker chooses folders instead of files. The extension filter is then ignored
     * and the select-folder commands are offered.
     */
    private boolean folderMode;
    private String[] extensions;
    public String currentPath;
    private String[] entries;
    /**
     * Number of picked files after which the picker reports done at once. 0 means no limit, and 1
     * makes it a single-file chooser.
     */
    public int maxSelections;
    /**
     * Paths collected by the picker. It is null after a cancel, and the done handlers treat that
     * as nothing chosen.
     */
    public Vector selections;
    private Command pickerDoneCommand;
    /**
     * Receives pickerDoneCommand, with a null displayable, when the picker ends.
     */
    private CommandListener selectionListener;
    /**
     * Path of the folder just left, so that loadDirectory can focus its entry in the parent
     * listing.
     */
    private String returnPath;
    private Command pickerFinishCommand;
    private Command pickerAddAllCommand;
    private Command pickerRootCommand;
    private Command pickerCancelCommand;
    private Command pickerSelectFolderCommand;
    private Command pickerSelectCurrentCommand;
    /**
     * Row that carries the playing icon in the now-playing queue, or -1. updatePlayingMark and
     * removeTrackFromList keep it in step with the view.
     */
    private int playingRow;
    private TextBox favoriteRenameBox;
    private Command favoriteRenameOkCommand;
    private Command favoriteRenameCancelCommand;
    /**
     * Selects which add-to rows are hidden: 0 none, 1 the now-playing row, 2 the favorites row.
     */
    private byte addMenuVariant;
    private int[] addTracks;
    /**
     * Screen the add-to menu returns to. -1 means the full-screen player.
     */
    private byte addReturnMode;
    private Command addPlaylistOkCommand;
    private Command addPlaylistCancelCommand;
    private Command clearLibraryCommand;
    public String lastSkinFolder;
    private Command skinPickedCommand;
    /**
     * Skin file chosen in the picker. showSkinInfo loads it on the worker thread and then clears
     * it.
     */
    private String pendingSkin;
    private SettingsForm settingsForm;
    private Command settingsOkCommand;
    private Command settingsCancelCommand;
    private SettingsForm2 displayForm;
    private Command displayOkCommand;
    private Command displayCancelCommand;
    /**
     * Folder picked for the folder list. The next showFolders applies it.
     */
    private String pendingFolder = null;
    /**
     * Row of the folder list that the picked folder replaces, or -1 when the picked folder is
     * added as a new entry.
     */
    private int folderIndex = -1;
    private Command folderEditCommand;
    private Command folderAddCommand;
    private Command folderRemoveCommand;
    private Command folderPickedCommand;
    private Command scanStartCommand;
    private Command scanCloseCommand;
    private Command equalizerOnOffCommand;
    private Command defaultPresetCommand;
    private Command presetsCommand;
    private Command savePresetCommand;
    private Command equalizerDoneCommand;
    private TextBox presetNameBox;
    private Command presetNameOkCommand;
    private Command presetNameCancelCommand;
    private Command renamePresetCommand;
    private Command removePresetCommand;
    private TextBox renameBox;
    private Command renameEntryOkCommand;
    private Command renameEntryFinishCommand;
    /**
     * Preset name before renaming. After a successful rename it holds the new name, so
     * finishRenameEntry can find and focus that preset.
     */
    private String renamedPreset;

    /**
     * Creates only the four commands shared across screens; all others are built together with
     * their screen. In the index fields, -1 means nothing selected or pending, and the picker
     * starts at the root path.
     */
    public MenuController(AppController player) {
        this.player = player;

        okCommand = new Command(StringTable.strings[6], Command.OK, 0);
        backCommand = new Command(StringTable.strings[7], Command.BACK, 0);
        menuCommand = new Command(StringTable.strings[5], Command.SCREEN, 0);
        addToCommand = new Command(StringTable.strings[34], Command.SCREEN, 0);

        pendingIndex = -1;
        screenMode = 0;
        forward = true;
        playlistIndex = -1;
        selectedRow = -1;
        ruleValueIndex = -1;
        lastIndex = -1;
        sortOrder = -1;
        currentPath = "/";
    }

    public final void commandAction(Command c, Displayable d) {
        // When the interceptor returns true, the command is taken as handled and nothing below
        // runs.
        if (CommandInterceptor.intercept(this, c, d)) {
            return;
        }
        if (c != null) {
            // OK acts on the selected row of the current screen. The handler is chosen by
            // screenMode, and screens without an entry ignore OK.
            if (c == okCommand) {
                if (screenMode == 0) {
                    handleHomeSelection();
                } else if (screenMode == 1) {
                    openArtist();
                } else if (screenMode == 2) {
                    openAlbum();
                } else if (screenMode == 3) {
                    playTrack();
                } else if (screenMode == 4) {
                    playRecording();
                } else if (screenMode == 5) {
                    playFavorite();
                } else if (screenMode == 6) {
                    openPlaylistEntry();
                } else if (screenMode == 7) {
                    openSmartList();
                } else if (screenMode == 10) {
                    openArtistAlbum();
                } else if (screenMode == 11 | screenMode == 12) {
                    playArtistTrack();
                } else if (screenMode == 13) {
                    playAlbumTrack();
                } else if (screenMode == 120) {
                    applyAddTo();
                } else if (screenMode == 100) {
                    handleToolsOption();
                } else if (screenMode == 101) {
                    handleSettingsOption();
                } else if (screenMode == 103) {
                    handleSkinOption();
                } else if (screenMode == 122) {
                    openRuleGroup();
                } else if (screenMode == 121) {
                    pickRuleValue();
                } else if (screenMode == 8) {
                    playFromTrackList();
                } else if (screenMode == 127) {
                    selectPickerEntry();
                } else if (screenMode == 21) {
                    applyPreset();
                }
            } else if (c == menuCommand) {
                // The left soft key switches the view into its own option-selection mode, which
                // lists the commands added for the current screen.
                player.playbackView.enterSelectMode();
            } else if (c == backCommand) {
                if (screenMode == 1) {
                    backFromArtists();
                } else if (screenMode == 2) {
                    backFromAlbums();
                } else if (screenMode == 3) {
                    backFromAllTracks();
                } else if (screenMode == 4) {
                    backFromRecordings();
                } else if (screenMode == 5) {
                    backFromFavorites();
                } else if (screenMode == 6) {
                    backFromPlaylists();
                } else if (screenMode == 7) {
                    backFromSmartLists();
                } else if (screenMode == 10) {
                    backFromArtistAlbums();
                } else if (screenMode == 11 | screenMode == 12) {
                    backFromArtistTracks();
                } else if (screenMode == 13) {
                    backFromAlbumTracks();
                } else if (screenMode == 120) {
                    finishAddTo();
                } else if (screenMode == 100) {
                    backFromTools();
                } else if (screenMode == 101) {
                    backFromSettingsMenu();
                } else if (screenMode == 102) {
                    backFromFolders();
                } else if (screenMode == 104) {
                    backFromScanPrompt();
                } else if (screenMode == 103) {
                    backFromSkinMenu();
                } else if (screenMode == 55) {
                    backFromSkinInfo();
                } else if (screenMode == 106) {
                    backFromReset();
                } else if (screenMode == 123) {
                    backFromRules();
                } else if (screenMode == 122) {
                    backFromRuleGroups();
                } else if (screenMode == 121) {
                    backFromRuleValues();
                } else if (screenMode == 8) {
                    backFromTrackList();
                } else if (screenMode == 124) {
                    backFromSortChoices();
                } else if (screenMode == 125) {
                    backFromInfo();
                } else if (screenMode == 126) {
                    backFromTrackDetails();
                } else if (screenMode == 127) {
                    pickerUp();
                } else if (screenMode == 21) {
                    backToEqualizerMenu();
                } else if (screenMode == 119) {
                    backToTools();
                }
            } else if (c == addToCommand) {
                // Add-to first turns the selection into library track numbers. Each picker returns
                // null when no track applies, and then no menu opens. The current screenMode
                // becomes the return screen of the add-to menu.
                int[] indices = null;
                if (screenMode == 8) {
                    indices = pickTrackListTrack();
                } else if (screenMode == 1) {
                    indices = pickArtistTracks();
                } else if (screenMode == 2) {
                    indices = pickAlbumTracks();
                } else if (screenMode == 4) {
                    indices = pickRecording();
                } else if (screenMode == 5) {
                    indices = pickFavoriteTrack();
                } else if (screenMode == 3) {
                    indices = pickTrack();
                } else if (screenMode == 6) {
                    // Screens 6 and 7 both list whole lists. The flag tells pickListTracks whether
                    // the row is a rule-based list, which changes the header offset.
                    indices = pickListTracks(false);
                } else if (screenMode == 7) {
                    indices = pickListTracks(true);
                } else if (screenMode == 10) {
                    indices = pickArtistAlbumTracks();
                } else if (screenMode == 12) {
                    indices = pickArtistTrack();
                } else if (screenMode == 11) {
                    indices = pickArtistTrack();
                } else if (screenMode == 13) {
                    indices = pickAlbumTrack();
                }
                if (indices != null) {
                    showAddTo(indices, screenMode);
                }
            } else if (c == minimizeCommand) {
                player.suspend();
            } else if (c == nowPlayingCommand) {
                player.showFullScreen();
                player.playbackView.refresh();
                clearHomeCommands();
            } else if (c == toolsCommand) {
                showToolsMenu();
            } else if (c == scanCommand) {
                showScanPrompt();
            } else if (c == settingsCommand) {
                showSettingsMenu();
            } else if (c == helpCommand) {
                showHelp(2, (byte) 0);
            } else if (c == quitCommand) {
                player.quit();
            } else if (c == settingsOkCommand) {
                applyGeneralForm();
            } else if (c == settingsCancelCommand) {
                closeGeneralForm();
            } else if (c == displayOkCommand) {
                applyDisplayForm();
            } else if (c == displayCancelCommand) {
                closeDisplayForm();
            } else if (c == folderEditCommand) {
                editFolder();
            } else if (c == folderAddCommand) {
                addFolder();
            } else if (c == folderRemoveCommand) {
                removeFolder();
            } else if (c == folderPickedCommand) {
                onFolderPicked();
            } else if (c == scanStartCommand) {
                startScan();
            } else if (c == scanCloseCommand) {
                finishScan();
            } else if (c == addFilesCommand) {
                // Opens a file picker with the media extensions and no selection limit, starting
                // in the last media folder. addFilesDoneCommand reports the result back here, and
                // addPickedFiles adds the files to the list being shown.
                screenMode = 127;
                forward = true;
                openPicker(addFilesDoneCommand, this, TrackInfo.extensions, false, lastMediaFolder, 0);
            } else if (c == trackListInfoCommand) {
                showTrackListInfo();
            } else if (c == removeTrackCommand) {
                removeTrackFromList();
            } else if (c == clearListCommand) {
                clearTrackList();
            } else if (c == sortCommand) {
                showSortChoices((byte) 8, playlistSortOkCommand);
            } else if (c == saveListCommand) {
                startSaveList();
            } else if (c == addFilesDoneCommand) {
                addPickedFiles();
            } else if (c == saveFolderPickedCommand) {
                showSaveNameBox();
            } else if (c == saveNameCancelCommand) {
                // Cancelling the file name returns to the track list. playlistIndex and listKind
                // stay set, so the same list is rebuilt.
                saveNameBox = null;
                saveNameOkCommand = null;
                saveNameCancelCommand = null;
                screenMode = 8;
                forward = false;
                AppController.display.setCurrent(AppController.mainCanvas);
                startWorker();
            } else if (c == saveNameOkCommand) {
                checkSaveName();
            } else if (c == playlistSortOkCommand) {
                applySortOrder();
            } else if (c == overwriteOkCommand) {
                confirmOverwrite();
            } else if (c == overwriteCancelCommand) {
                cancelOverwrite();
            } else if (c == artistInfoCommand) {
                showArtistInfo();
            } else if (c == artistPlayCommand) {
                playArtist();
            } else if (c == artistAlbumInfoCommand) {
                showArtistAlbumInfo();
            } else if (c == artistAlbumPlayCommand) {
                playArtistAlbum();
            } else if (c == artistTrackInfoCommand) {
                showArtistTrackInfo();
            } else if (c == albumInfoCommand) {
                showAlbumInfo();
            } else if (c == albumPlayCommand) {
                playAlbum();
            } else if (c == albumTrackInfoCommand) {
                showAlbumTrackInfo();
            } else if (c == trackInfoCommand) {
                showTrackInfo();
            } else if (c == recordingInfoCommand) {
                showRecordingInfo();
            } else if (c == favoriteInfoCommand) {
                showFavoriteInfo();
            } else if (c == favoriteRenameCommand) {
                showFavoriteRenameBox();
            } else if (c == favoriteRemoveCommand) {
                removeFavorite();
            } else if (c == favoriteRenameOkCommand) {
                confirmFavoriteRename();
            } else if (c == favoriteRenameCancelCommand) {
                closeFavoriteRename();
            } else if (c == playlistPlayCommand) {
                playPlaylist();
            } else if (c == playlistInfoCommand) {
                showPlaylistInfo();
            } else if (c == playlistRemoveCommand) {
                removePlaylist();
            } else if (c == playlistRenameCommand) {
                showRenamePlaylistBox();
            } else if (c == newPlaylistCancelCommand) {
                cancelNewPlaylist();
            } else if (c == newPlaylistOkCommand) {
                confirmNewPlaylist();
            } else if (c == renamePlaylistCancelCommand) {
                closeRenamePlaylist();
            } else if (c == renamePlaylistOkCommand) {
                confirmRenamePlaylist();
            } else if (c == importPickCommand) {
                showImportNameBox();
            } else if (c == importCancelCommand) {
                closeImport();
            } else if (c == importOkCommand) {
                confirmImport();
            } else if (c == skinPickedCommand) {
                onSkinPicked();
            } else if (c == clearLibraryCommand) {
                resetLibrary();
            } else if (c == newSmartCancelCommand) {
                cancelNewSmart();
            } else if (c == newSmartOkCommand) {
                confirmNewSmart();
            } else if (c == renameSmartCancelCommand) {
                closeRenameSmart();
            } else if (c == renameSmartOkCommand) {
                confirmRenameSmart();
            } else if (c == smartPlayCommand) {
                playSmartList();
            } else if (c == smartInfoCommand) {
                showSmartListInfo();
            } else if (c == smartEditCommand) {
                editSmartList();
            } else if (c == smartRemoveCommand) {
                removeSmartList();
            } else if (c == smartRenameCommand) {
                showRenameSmartBox();
            } else if (c == ruleShowCommand) {
                showRuleTracks();
            } else if (c == ruleAddCommand) {
                ruleValueIndex = -1;
                // ruleValueIndex -1 tells saveRuleForm that the form adds a new rule. The form
                // receives the list's group count from getListItemCount for the current list.
                showRuleForm(false, player.library.getListItemCount(selectedRow), (byte) -1, (byte) -1, null);
            } else if (c == ruleEditCommand) {
                // ruleListMode 1 makes picking a rule value open it for editing.
                ruleListMode = 1;
                showRuleGroupsScreen();
            } else if (c == ruleRemoveCommand) {
                // ruleListMode 2 makes picking a rule value remove it at once.
                ruleListMode = 2;
                showRuleGroupsScreen();
            } else if (c == ruleOrderCommand) {
                // Reuses the playlist sort screen. Here it returns to the rules screen and
                // confirms with ruleOrderOkCommand, which stores the order as the list type.
                showSortChoices((byte) 123, ruleOrderOkCommand);
            } else if (c == ruleOrderOkCommand) {
                applyRuleOrder();
            } else if (c == ruleValueBackCommand) {
                backFromRuleValuesToRules();
            } else if (c == ruleFormOkCommand) {
                saveRuleForm();
            } else if (c == ruleFormCancelCommand) {
                cancelRuleForm();
            } else if (c == pickerCancelCommand) {
                // Cancel clears selections before reporting done, so the done handler sees null
                // and backs out without using any pick.
                selections = null;
                selectionListener.commandAction(pickerDoneCommand, null);
            } else if (c == pickerFinishCommand) {
                selectionListener.commandAction(pickerDoneCommand, null);
            } else if (c == pickerSelectFolderCommand) {
                // Adds the highlighted entry under the current folder and ends the picker at once.
                addPickerSelection(false);
                selectionListener.commandAction(pickerDoneCommand, null);
            } else if (c == pickerSelectCurrentCommand) {
                // The root path "/" is one character long and cannot be chosen as a folder.
                if (currentPath.length() < 2) {
                    return;
                }
                addPickerSelection(true);
                selectionListener.commandAction(pickerDoneCommand, null);
            } else if (c == pickerRootCommand) {
                // Jumps to the root of the current path and does nothing when already there.
                // returnPath gets the head of the old path, so the root listing focuses the branch
                // that was left.
                if (currentPath == "/") {
                    return;
                }
                String s;
                if ((s = TextUtil.rootOfPath(currentPath, true)).compareTo(currentPath) == 0) {
                    return;
                }
                if (currentPath != s) {
                    returnPath = null;
                    returnPath = TextUtil.pathHead(currentPath);
                    currentPath = null;
                    currentPath = s;
                    forward = false;
                    startWorker();
                }
            } else if (c == pickerAddAllCommand) {
                // Only adds when a listing has been loaded.
                if (entries != null) {
                    addAllFiles();
                }
            } else if (c == addPlaylistOkCommand) {
                confirmAddPlaylist();
            } else if (c == addPlaylistCancelCommand) {
                cancelAddPlaylist();
            } else if (c == equalizerDoneCommand) {
                backFromEqualizerMenu();
            } else if (c == equalizerOnOffCommand) {
                // The equalizer commands do nothing while no equalizer exists.
                if (player.equalizer != null) {
                    player.equalizer.toggleEnabled();
                }
            } else if (c == presetsCommand) {
                openPresetList(true);
            } else if (c == defaultPresetCommand) {
                if (player.equalizer != null) {
                    // Selects the preset named by string entry 197.
                    player.equalizer.selectPreset(StringTable.strings[197]);
                }
            } else if (c == savePresetCommand) {
                showPresetNameBox();
            } else if (c == presetNameOkCommand || c == presetNameCancelCommand) {
                confirmPresetName(c == presetNameOkCommand);
            } else if (c == removePresetCommand) {
                if (player.equalizer != null) {
                    // Removes the highlighted preset. A null error removes its row in place, while
                    // a non-null error string keeps the row and is shown in an alert.
                    int index = player.playbackView.getSelectedIndex();
                    String error = null;
                    if (index >= 0) {
                        error = player.equalizer.removePreset(player.playbackView.getItemText(index));
                    }
                    if (error == null) {
                        player.playbackView.removeTrack(index);
                        return;
                    }
                    AppController.showAlert(StringTable.strings[24], error, null);
                }
            } else if (c == renamePresetCommand) {
                renameSelectedPreset();
            } else if (c == renameEntryOkCommand) {
                confirmRenameEntry();
            } else if (c == renameEntryFinishCommand) {
                finishRenameEntry();
            }
        }
    }

    // Slides the current screen out, rebuilds it and slides the new one in.
    public final void run() {
        // Input is blocked for the whole transition, so commands cannot act on a screen that is
        // only half built.
        player.playbackView.inputLocked = true;
        try {
            int step = 0;
            int limit = 0;
            // The slide distance is the screen extent along the slide axis. It is taken from the
            // height when the display is rotated.
            if (AppController.slideAnimation) {
                int offset = 0;
                if (AppController.rotated) {
                    limit = AppController.screenHeight;
                } else {
                    limit = AppController.screenWidth;
                }
                // Each frame moves a quarter of the extent, with a 10 ms pause. For example, a
                // width of 240 gives steps of 60. The outgoing loop then draws offsets -60 to -300
                // in five frames, because it keeps going while the offset is still at or above
                // -240.
                step = limit / 4;
                player.playbackView.slideOffset = 0;
                if (forward) {
                    while (offset >= -limit) {
                        offset -= step;
                        player.playbackView.slideOffset = offset;
                        AppController.mainCanvas.repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    while (offset < limit) {
                        offset += step;
                        player.playbackView.slideOffset = offset;
                        AppController.mainCanvas.repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // The overlay flag is up while refreshScreen rebuilds the list. After that the view
            // scrolls to focusIndex, which the builder may have changed.
            player.playbackView.overlayActive = true;
            AppController.mainCanvas.repaint();
            refreshScreen();
            player.playbackView.setScrollPosition(focusIndex);
            player.playbackView.overlayActive = false;
            // The new screen enters from the side opposite to where the old one left. Each step is
            // clamped, so the last frame lands exactly on offset 0; for example 240 wide at 60 per
            // step gives 180, 120, 60, 0.
            if (AppController.slideAnimation) {
                if (forward) {
                    int offset = limit;
                    while (offset > 0) {
                        if ((offset -= step) < 0) {
                            offset = 0;
                        }
                        player.playbackView.slideOffset = offset;
                        AppController.mainCanvas.repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    int offset = -limit;
                    while (offset < 0) {
                        if ((offset += step) > 0) {
                            offset = 0;
                        }
                        player.playbackView.slideOffset = offset;
                        AppController.mainCanvas.repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception during the transition resets the view to an unshifted offset. Input is
            // unlocked afterwards in either case.
            player.playbackView.slideOffset = 0;
        }
        player.playbackView.inputLocked = false;
    }

    /**
     * Each call starts a new thread that runs run, so the slide and the rebuild happen off the
     * caller's thread. Callers set screenMode, focusIndex and forward before calling it, because
     * the thread reads them.
     */
    public final void startWorker() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Registers this object as the view's listener and rebuilds the list for screenMode. Mode 0,
     * and any code without its own builder, shows the home menu. An exception from a builder
     * becomes an alert with the exception class and message instead of ending the thread silently.
     */
    private void refreshScreen() {
        try {
            player.playbackView.setListener(this);
            if (screenMode == 1) {
                showArtists();
            } else if (screenMode == 2) {
                showAlbums();
            } else if (screenMode == 3) {
                showAllTracks();
            } else if (screenMode == 8) {
                showTrackList();
            } else if (screenMode == 4) {
                showRecordings();
            } else if (screenMode == 5) {
                showFavorites();
            } else if (screenMode == 6) {
                showPlaylists();
            } else if (screenMode == 7) {
                showSmartLists();
            } else if (screenMode == 10) {
                showArtistAlbums();
            } else if (screenMode == 11) {
                showArtistTracks(false);
            } else if (screenMode == 12) {
                showArtistTracks(true);
            } else if (screenMode == 13) {
                showAlbumTracks();
            } else if (screenMode == 120) {
                buildAddTo();
            } else if (screenMode == 100) {
                buildToolsMenu();
            } else if (screenMode == 119) {
                showReadMe();
            } else if (screenMode == 101) {
                buildSettingsMenu();
            } else if (screenMode == 106) {
                showResetPrompt();
            } else if (screenMode == 102) {
                showFolders();
            } else if (screenMode == 104) {
                buildScanPrompt();
            } else if (screenMode == 105) {
                showScanProgress();
            } else if (screenMode == 103) {
                showSkinMenu();
            } else if (screenMode == 55) {
                showSkinInfo();
            } else if (screenMode == 123) {
                showRules();
            } else if (screenMode == 122) {
                showRuleGroups();
            } else if (screenMode == 121) {
                showRuleValues();
            } else if (screenMode == 124) {
                buildSortChoices();
            } else if (screenMode == 125) {
                buildInfoScreen();
            } else if (screenMode == 126) {
                buildTrackDetails();
            } else if (screenMode == 127) {
                loadDirectory();
            } else if (screenMode == 20) {
                showEqualizerMenu();
            } else if (screenMode == 21) {
                showPresetList();
            } else {
                showHomeMenu();
            }
        } catch (Exception ex) {
            AppController.showAlert("Error",
                    new StringBuffer().append(ex.getClass().getName()).append(": ").append(ex.getMessage()).toString(),
                    null);
        }
    }

    /**
     * Drops the commands of the current screen and every selection field, leaving focus on row 0
     * and no list, row or track selected. For the scan progress screen it also sets the library's
     * cancelled flag, the same flag finishScan sets.
     */
    public final void resetState() {
        if (screenMode == 0) {
            clearHomeCommands();
        } else if (screenMode == 1) {
            clearArtistCommands();
        } else if (screenMode == 10) {
            clearArtistAlbumCommands();
        } else if (screenMode == 11) {
            clearArtistTrackCommands();
        } else if (screenMode == 12) {
            clearArtistTrackCommands();
        } else if (screenMode == 2) {
            clearAlbumCommands();
        } else if (screenMode == 13) {
            clearAlbumTrackCommands();
        } else if (screenMode == 3) {
            clearAllTrackCommands();
        } else if (screenMode == 4) {
            clearRecordingCommands();
        } else if (screenMode == 5) {
            clearFavoriteCommands();
        } else if (screenMode == 6) {
            clearPlaylistCommands();
        } else if (screenMode == 7) {
            clearSmartCommands();
        } else if (screenMode == 8) {
            clearTrackListCommands();
        } else if (screenMode == 127) {
            clearPicker();
        } else if (screenMode == 123) {
            clearRuleCommands();
        } else if (screenMode == 121) {
            clearRuleValueCommand();
        } else if (screenMode == 120) {
            clearFavoriteCommands();
        } else if (screenMode == 102) {
            clearFolderCommands();
        } else if (screenMode == 104) {
            clearScanPromptCommand();
        } else if (screenMode == 105) {
            player.library.cancelled = true;
            clearScanProgressCommand();
        } else if (screenMode == 20) {
            clearEqualizerMenuCommands();
        } else if (screenMode == 21) {
            clearPresetListCommands();
        }
        selectedName = null;
        selectedItem = null;
        selectedAlbum = null;
        listKind = 0;
        filteredList = null;
        playlistIndex = -1;
        selectedRow = -1;
        pendingIndex = -1;
        focusIndex = 0;
        player.library.selectedIndices = null;
        title = null;
        titles = null;
        details = null;
    }

    public final void refresh() {
        // Shows the left menu key only when the selected row has options. On the playlists screen,
        // rows 0 to 2 (new, import, separator) have none. On the rule-based lists screen, rows 0
        // and 1 (new, separator) have none.
        int sel = player.playbackView.getSelectedIndex();
        switch (screenMode) {
            case 6:
                if (sel < 3) {
                    player.playbackView.setLeftCommand(null);
                    break;
                }
                player.playbackView.setLeftCommand(menuCommand);
                break;
            case 7:
                if (sel < 2) {
                    player.playbackView.setLeftCommand(null);
                    break;
                }
                player.playbackView.setLeftCommand(menuCommand);
                break;
            default:
                break;
        }
        // && binds tighter than ||, so listKind is only checked for screen 8. On these browsing
        // screens the key is hidden while no row is selected.
        if (screenMode == 5 || screenMode == 4 || screenMode == 3
                || screenMode == 2 || screenMode == 1 || screenMode == 13
                || screenMode == 10 || screenMode == 12 || screenMode == 11
                || screenMode == 8 && listKind == 1) {
            if (sel < 0) {
                player.playbackView.setLeftCommand(null);
                return;
            }
            player.playbackView.setLeftCommand(menuCommand);
        }
    }

    /**
     * Row positions equal the screen codes they open: rows 1 to 7 lead to modes 1 to 7 through
     * handleHomeSelection, and row 0 returns to the player. The home-only commands are made again
     * on each build, because clearHomeCommands drops them whenever the home screen is left.
     */
    private void showHomeMenu() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(appName);
        player.playbackView.addItem(StringTable.strings[8], null, 0);
        player.playbackView.addItem(StringTable.strings[9], " >", 1);
        player.playbackView.addItem(StringTable.strings[10], " >", 2);
        player.playbackView.addItem(StringTable.strings[11], " >", 7);
        player.playbackView.addItem(StringTable.strings[12], " >", 3);
        player.playbackView.addItem(StringTable.strings[13], " >", 4);
        player.playbackView.addItem(StringTable.strings[14], " >", 5);
        player.playbackView.addItem(StringTable.strings[15], " >", 6);
        minimizeCommand = new Command(StringTable.strings[17], Command.OK, 0);
        nowPlayingCommand = new Command(StringTable.strings[8], Command.OK, 0);
        toolsCommand = new Command(StringTable.strings[22], Command.OK, 0);
        scanCommand = new Command(StringTable.strings[27], Command.OK, 0);
        settingsCommand = new Command(StringTable.strings[23], Command.OK, 0);
        helpCommand = new Command(StringTable.strings[20], Command.OK, 0);
        quitCommand = new Command(StringTable.strings[18], Command.OK, 0);
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(null);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(minimizeCommand);
        player.playbackView.addCommand(toolsCommand);
        player.playbackView.addCommand(scanCommand);
        player.playbackView.addCommand(settingsCommand);
        player.playbackView.addCommand(helpCommand);
        player.playbackView.addCommand(quitCommand);
    }

    /**
     * Row 0 shows the full-screen player. Any other row number becomes the next screenMode as it
     * is; for example, row 6 opens the playlists (mode 6).
     */
    private void handleHomeSelection() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (index == 0) {
            player.showFullScreen();
            player.playbackView.refresh();
            clearHomeCommands();
            return;
        }
        screenMode = (byte) index;
        focusIndex = 0;
        forward = true;
        startWorker();
        clearHomeCommands();
    }

    private void clearHomeCommands() {
        minimizeCommand = null;
        nowPlayingCommand = null;
        toolsCommand = null;
        scanCommand = null;
        settingsCommand = null;
        helpCommand = null;
        quitCommand = null;
    }

    /**
     * Lists library.getArtists and focuses the artist named in selectedName, so returning from
     * that artist's albums lands on the same row. With no match, or no name, focus goes to row 0.
     * selectedName is cleared afterwards.
     */
    private void showArtists() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[9]);
        String[] names;
        if ((names = player.library.getArtists()) != null) {
            focusIndex = -1;
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], " >", 1);
                // The first match wins. Later rows with the same name are skipped by the
                // focusIndex < 0 test.
                if (focusIndex < 0 & selectedName != null && names[i].compareTo(selectedName) == 0) {
                    focusIndex = i;
                }
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        artistInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        artistPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(artistInfoCommand);
        player.playbackView.addCommand(artistPlayCommand);
        player.playbackView.addCommand(addToCommand);
        selectedName = null;
    }

    /**
     * Keeps the artist name for the albums screen (mode 10), which uses it as its header and
     * query.
     */
    private void openArtist() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        selectedName = player.playbackView.getItemText(index);
        screenMode = 10;
        forward = true;
        focusIndex = 0;
        startWorker();
        clearArtistCommands();
    }

    /**
     * Returns home with focus on row 1, the artists row.
     */
    private void backFromArtists() {
        screenMode = 0;
        forward = false;
        focusIndex = 1;
        startWorker();
        clearArtistCommands();
    }

    private void clearArtistCommands() {
        artistInfoCommand = null;
        artistPlayCommand = null;
    }

    /**
     * getSongsByArtist fills library.selectedIndices with the artist's track numbers, and this
     * method returns that array. It returns null when no row is selected.
     */
    private int[] pickArtistTracks() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        selectedName = player.playbackView.getItemText(index);
        player.library.getSongsByArtist(selectedName);
        return player.library.selectedIndices;
    }

    /**
     * Replaces the playback selection with all of the artist's tracks and starts at position 1,
     * since playback positions count from 1.
     */
    private void playArtist() {
        int[] tracks;
        if ((tracks = pickArtistTracks()) != null && tracks.length > 0) {
            player.playback.addSelection(tracks);
            player.playback.playIndex(1, true);
            player.showFullScreen();
            player.playbackView.refresh();
            clearArtistCommands();
        }
        selectedName = null;
    }

    /**
     * Builds a four-row info page: artist name, album names, track count and total duration. The
     * page returns to the artists screen (mode 1).
     */
    private void showArtistInfo() {
        int selected;
        if ((selected = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        selectedName = player.playbackView.getItemText(selected);
        String[] list = player.library.albumsOfArtist(selectedName);
        int[] indices;
        int count = (indices = pickArtistTracks()).length;
        int duration = player.library.totalDuration(indices);

        String[] labels = new String[4], values = new String[4];
        labels[0] = new StringBuffer().append(StringTable.strings[52]).append(":").toString();
        values[0] = selectedName;

        labels[1] = new StringBuffer().append(StringTable.strings[126]).append(":").toString();
        values[1] = "";
        for (int i = 0; i < list.length; i++) {
            // Album names are joined with newlines, so A, B, C become "A\nB\nC".
            values[1] = new StringBuffer().append(values[1]).append(i > 0 ? "\n" : "").append(list[i]).toString();
        }

        labels[2] = new StringBuffer().append(StringTable.strings[90]).append(":").toString();
        values[2] = new StringBuffer().append(count).append("").toString();

        labels[3] = new StringBuffer().append(StringTable.strings[55]).append(":").toString();
        values[3] = TextUtil.formatTime(duration, 0);

        showInfoScreen(StringTable.strings[24], labels, values, (byte) 1);
        clearArtistCommands();
        System.gc();
    }

    /**
     * When the artist has albums, row 0 is an all-tracks entry, so album i sits on row i + 1; that
     * is why a focus match adds one. selectedItem, the album being returned from, picks the
     * focused row and is then cleared. selectedName stays set for the queries below.
     */
    private void showArtistAlbums() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(selectedName);
        String[] list;
        if ((list = player.library.albumsOfArtist(selectedName)) != null) {
            if (list.length > 0) {
                player.playbackView.addItem(StringTable.strings[123], " >", 2);
            }
            focusIndex = -1;
            for (int i = 0; i < list.length; i++) {
                player.playbackView.addItem(list[i], " >", 2);
                if (focusIndex < 0 & selectedItem != null && list[i].compareTo(selectedItem) == 0) {
                    focusIndex = i + 1;
                }
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        artistAlbumInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        artistAlbumPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(artistAlbumInfoCommand);
        player.playbackView.addCommand(artistAlbumPlayCommand);
        player.playbackView.addCommand(addToCommand);
        selectedItem = null;
    }

    /**
     * Row 0 opens every track of the artist (mode 12, no album). Other rows open the tracks of
     * that album by the artist (mode 11).
     */
    private void openArtistAlbum() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (index == 0) {
            selectedItem = null;
            screenMode = 12;
        } else {
            selectedItem = player.playbackView.getItemText(index);
            screenMode = 11;
        }
        forward = true;
        focusIndex = 0;
        startWorker();
        clearArtistAlbumCommands();
    }

    /**
     * Clears the album choice but keeps selectedName, so showArtists can refocus the artist.
     */
    private void backFromArtistAlbums() {
        selectedItem = null;
        screenMode = 1;
        forward = false;
        startWorker();
        clearArtistAlbumCommands();
    }

    private void clearArtistAlbumCommands() {
        artistAlbumInfoCommand = null;
        artistAlbumPlayCommand = null;
    }

    /**
     * Row 0 selects every track of the artist and other rows the tracks of one album. Either
     * library call fills library.selectedIndices, which is returned.
     */
    private int[] pickArtistAlbumTracks() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        if (index == 0) {
            selectedItem = null;
            player.library.getSongsByArtist(selectedName);
        } else {
            selectedItem = player.playbackView.getItemText(index);
            player.library.tracksOfAlbum(selectedName, selectedItem);
        }
        return player.library.selectedIndices;
    }

    /**
     * Three rows: album name, track count and duration. Back returns to mode 10. On row 0 the name
     * shown is the all-tracks label.
     */
    private void showArtistAlbumInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        selectedItem = player.playbackView.getItemText(index);
        int[] indices;
        int count = (indices = pickArtistAlbumTracks()).length;
        int duration = player.library.totalDuration(indices);

        String[] labels = new String[3], values = new String[3];

        labels[0] = new StringBuffer().append(StringTable.strings[54]).append(":").toString();
        values[0] = selectedItem;

        labels[1] = new StringBuffer().append(StringTable.strings[90]).append(":").toString();
        values[1] = new StringBuffer().append(count).append("").toString();

        labels[2] = new StringBuffer().append(StringTable.strings[55]).append(":").toString();
        values[2] = TextUtil.formatTime(duration, 0);

        showInfoScreen(StringTable.strings[24], labels, values, (byte) 10);
        clearArtistAlbumCommands();
        System.gc();
    }

    /**
     * Queues the chosen album, or all of the artist's tracks for row 0, and starts at position 1.
     * Both selection names are cleared afterwards.
     */
    private void playArtistAlbum() {
        int[] tracks;
        if ((tracks = pickArtistAlbumTracks()) != null && tracks.length > 0) {
            player.playback.addSelection(tracks);
            player.playback.playIndex(1, true);
            player.showFullScreen();
            player.playbackView.refresh();
            clearArtistAlbumCommands();
        }
        selectedName = null;
        selectedItem = null;
    }

    /**
     * all picks every track of the artist (mode 12), otherwise only the tracks of selectedItem's
     * album (mode 11). The list call also fills library.selectedIndices, which maps each row to
     * its library track for play and pick. A pendingIndex left by a pick refocuses that row once.
     */
    private void showArtistTracks(boolean all) {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        String[] list;
        if (all) {
            player.playbackView.setHeader(StringTable.strings[123]);
            list = player.library.getSongsByArtist(selectedName);
        } else {
            player.playbackView.setHeader(selectedItem);
            list = player.library.tracksOfAlbum(selectedName, selectedItem);
        }
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                player.playbackView.addItem(list[i], null, 7);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        artistTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(artistTrackInfoCommand);
        player.playbackView.addCommand(addToCommand);
        if (pendingIndex != -1) {
            focusIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    /**
     * Queues the whole listed set and starts at the chosen row. Row 0 is playback position 1, so
     * row r plays position r + 1.
     */
    private void playArtistTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.playback.addSelection(player.library.selectedIndices);
        player.playback.playIndex(index + 1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearArtistTrackCommands();
        player.library.selectedIndices = null;
        selectedItem = null;
        selectedName = null;
    }

    /**
     * The row-to-track mapping belongs to this list, so it is dropped before going back to the
     * albums.
     */
    private void backFromArtistTracks() {
        player.library.selectedIndices = null;
        screenMode = 10;
        forward = false;
        startWorker();
        clearArtistTrackCommands();
    }

    private void clearArtistTrackCommands() {
        artistTrackInfoCommand = null;
    }

    /**
     * Maps the selected row to its library track through selectedIndices. It stores the row in
     * pendingIndex, so the list refocuses it when rebuilt after add-to or details.
     */
    private int[] pickArtistTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        indices[0] = player.library.selectedIndices[index];
        pendingIndex = index;
        return indices;
    }

    /**
     * Opens the details page for the selected track. Details return to this same mode, and
     * focusIndex keeps the row.
     */
    private void showArtistTrackInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        int[] tracks;
        if ((tracks = pickArtistTrack()) != null && tracks.length > 0) {
            focusIndex = index;
            showTrackDetails(tracks[0], screenMode);
            clearArtistTrackCommands();
        }
    }

    /**
     * Lists every album and focuses the one named in selectedAlbum, which is the album the user
     * returns from; otherwise row 0. selectedAlbum is cleared afterwards.
     */
    private void showAlbums() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[10]);
        String[] names;
        if ((names = player.library.getAlbums()) != null) {
            focusIndex = -1;
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], " >", 2);
                if (focusIndex < 0 & selectedAlbum != null && names[i].compareTo(selectedAlbum) == 0) {
                    focusIndex = i;
                }
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        albumInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        albumPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(albumInfoCommand);
        player.playbackView.addCommand(albumPlayCommand);
        player.playbackView.addCommand(addToCommand);
        selectedAlbum = null;
    }

    /**
     * Keeps the album name for mode 13, which uses it as header and query.
     */
    private void openAlbum() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        selectedAlbum = player.playbackView.getItemText(index);
        screenMode = 13;
        forward = true;
        focusIndex = 0;
        startWorker();
        clearAlbumCommands();
    }

    /**
     * Returns home with focus on row 2, the albums row.
     */
    private void backFromAlbums() {
        screenMode = 0;
        forward = false;
        focusIndex = 2;
        startWorker();
        clearAlbumCommands();
    }

    private void clearAlbumCommands() {
        albumInfoCommand = null;
        albumPlayCommand = null;
    }

    /**
     * albumTracks fills library.selectedIndices with the album's tracks, and this method returns
     * that array. It returns null when no row is selected.
     */
    private int[] pickAlbumTracks() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        selectedAlbum = player.playbackView.getItemText(index);
        player.library.albumTracks(selectedAlbum);
        return player.library.selectedIndices;
    }

    /**
     * Three rows: album name, track count and duration. The page returns to the albums screen
     * (mode 2).
     */
    private void showAlbumInfo() {
        int selected;
        if ((selected = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        selectedAlbum = player.playbackView.getItemText(selected);
        int[] files;
        int count = (files = pickAlbumTracks()).length;
        int duration = player.library.totalDuration(files);

        String[] tags = new String[3], values = new String[3];
        tags[0] = new StringBuffer().append(StringTable.strings[54]).append(":").toString();
        values[0] = selectedAlbum;
        tags[1] = new StringBuffer().append(StringTable.strings[90]).append(":").toString();
        values[1] = new StringBuffer().append(count).append("").toString();
        tags[2] = new StringBuffer().append(StringTable.strings[55]).append(":").toString();
        values[2] = TextUtil.formatTime(duration, 0);

        showInfoScreen(StringTable.strings[24], tags, values, (byte) 2);
        clearAlbumCommands();
        System.gc();
    }

    /**
     * Queues the whole album and starts at position 1. The album name is cleared whether or not
     * anything played.
     */
    private void playAlbum() {
        int[] files;
        if ((files = pickAlbumTracks()) != null && files.length > 0) {
            player.playback.addSelection(files);
            player.playback.playIndex(1, true);
            player.showFullScreen();
            player.playbackView.refresh();
            clearAlbumCommands();
        }
        selectedAlbum = null;
    }

    /**
     * The albumTracks call also fills library.selectedIndices, the row-to-track mapping that play
     * and pick use. A pendingIndex from a pick refocuses its row once.
     */
    private void showAlbumTracks() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(selectedAlbum);
        String[] list;
        if ((list = player.library.albumTracks(selectedAlbum)) != null) {
            for (int i = 0; i < list.length; i++) {
                player.playbackView.addItem(list[i], null, 7);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        albumTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(albumTrackInfoCommand);
        player.playbackView.addCommand(addToCommand);
        if (pendingIndex != -1) {
            focusIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    /**
     * Queues the listed album and starts at the chosen row, one-based.
     */
    private void playAlbumTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.playback.addSelection(player.library.selectedIndices);
        player.playback.playIndex(index + 1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearAlbumTrackCommands();
        selectedAlbum = null;
    }

    /**
     * Drops the album's row mapping and returns to the albums, which then refocus selectedAlbum.
     */
    private void backFromAlbumTracks() {
        player.library.selectedIndices = null;
        screenMode = 2;
        forward = false;
        startWorker();
        clearAlbumTrackCommands();
    }

    private void clearAlbumTrackCommands() {
        albumTrackInfoCommand = null;
    }

    /**
     * Same mapping as the other track pickers: selectedIndices turns the row into a track, and
     * pendingIndex keeps the row for the rebuild.
     */
    private int[] pickAlbumTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        indices[0] = player.library.selectedIndices[index];
        pendingIndex = index;
        return indices;
    }

    /**
     * Opens details for the selected album track and returns to mode 13.
     */
    private void showAlbumTrackInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        int[] tracks;
        if ((tracks = pickAlbumTrack()) != null && tracks.length > 0) {
            focusIndex = index;
            showTrackDetails(tracks[0], screenMode);
            clearAlbumTrackCommands();
        }
    }

    /**
     * getPlainSongs also fills library.selectedIndices, which maps each row to a library track. A
     * pendingIndex from a pick refocuses its row once.
     */
    private void showAllTracks() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[11]);
        String[] list;
        if ((list = player.library.getPlainSongs()) != null) {
            for (int i = 0; i < list.length; i++) {
                player.playbackView.addItem(list[i], null, 7);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        trackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(trackInfoCommand);
        player.playbackView.addCommand(addToCommand);
        if (pendingIndex != -1) {
            focusIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    /**
     * Queues every listed track and plays the chosen row, one-based.
     */
    private void playTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.playback.addSelection(player.library.selectedIndices);
        player.playback.playIndex(index + 1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearAllTrackCommands();
    }

    /**
     * Returns home with focus on row 3, the all-tracks row.
     */
    private void backFromAllTracks() {
        screenMode = 0;
        forward = false;
        focusIndex = 3;
        startWorker();
        clearAllTrackCommands();
    }

    private void clearAllTrackCommands() {
        trackInfoCommand = null;
    }

    /**
     * Maps the selected row to its track through selectedIndices and keeps the row in
     * pendingIndex.
     */
    private int[] pickTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        indices[0] = player.library.selectedIndices[index];
        pendingIndex = index;
        return indices;
    }

    /**
     * Opens details for the selected track, returning to screen 3.
     */
    private void showTrackInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        int[] tracks;
        if ((tracks = pickTrack()) != null && tracks.length > 0) {
            focusIndex = index;
            showTrackDetails(tracks[0], (byte) 3);
            clearAllTrackCommands();
        }
    }

    // Moves the "playing" icon to the current track in the now playing list.
    public final void updatePlayingMark() {
        // Only the now-playing queue (screen 8 with no list index) carries the mark. The old row
        // gets the plain track icon 7 back, and row index - 1 gets icon 0, because playback.index
        // counts from 1.
        if (screenMode == 8 && playlistIndex == -1) {
            player.playbackView.listMenu.setIcon(playingRow, 7);
            player.playbackView.listMenu.setIcon(player.playback.index - 1, 0);
            playingRow = player.playback.index - 1;
            AppController.mainCanvas.repaint();
        }
    }

    /**
     * Builds screen 8 for the now-playing queue (playlistIndex -1), a stored playlist or a
     * rule-based list (listKind 1). Each row shows a track title and its duration. Any pending
     * sortOrder is applied first. The row commands depend on the kind of list: only the queue and
     * stored playlists get the editing commands.
     */
    private void showTrackList() {
        playingRow = -1;
        String track = null;
        String time = null;
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        // For the queue, reorder returns the new row of the current track, and playback.index
        // follows it. For example, a current track at index 5 (row 4) that moves to row 9 sets
        // index 10. Stored playlists are sorted in the library instead. With listKind 1 nothing is
        // sorted and sortOrder stays set.
        if (sortOrder != -1 & listKind == 0) {
            if (playlistIndex == -1) {
                int index = new PlaylistOrder().reorder(player.library,
                        player.playback.playlist, sortOrder, player.playback.index - 1);
                player.playback.index = index + 1;
            } else {
                player.library.sortPlaylist(player, playlistIndex, sortOrder);
            }
            sortOrder = -1;
        }
        if (playlistIndex == -1) {
            player.playbackView.setHeader(StringTable.strings[8]);
            // Focus goes back to the row left for details or add-to, or else to the playing track.
            if (lastIndex == -1) {
                focusIndex = player.playback.index - 1;
            } else {
                focusIndex = lastIndex;
            }
            lastIndex = -1;
            int count = player.playback.playlist.indices.size();
            for (int i = 0; i < count; i++) {
                try {
                    Integer trackNo = (Integer) player.playback.playlist.indices.elementAt(i);
                    track = player.library.getTitle(trackNo.intValue());
                    int duration;
                    // A track with no known duration gets six spaces in place of a time.
                    if ((duration = player.library.getDuration(trackNo.intValue())) > 0) {
                        time = new StringBuffer().append("  ").append(TextUtil.formatTime(duration, 0)).toString();
                    } else {
                        time = "      ";
                    }
                } catch (Exception ex) {
                }
                // The playing row gets icon 0 and is kept in playingRow for updatePlayingMark.
                if (player.playback.index - 1 == i) {
                    playingRow = i;
                    player.playbackView.addItem(track, time, 0);
                } else {
                    player.playbackView.addItem(track, time, 7);
                }
                track = null;
                time = null;
            }
        } else {
            Playlist entry = null;
            if (listKind == 0) {
                entry = player.library.playlistAt(playlistIndex);
            } else if (listKind == 1) {
                PlaylistItem smart = player.library.getList(playlistIndex);
                // The rules are worked out now. smart.info holds the matching tracks and is kept
                // in filteredList for pick, info and save.
                new RuleFilter().apply(player.library, smart);
                filteredList = null;
                filteredList = smart.info;
                entry = smart.info;
            }
            if (entry != null) {
                player.playbackView.setHeader(entry.name);
            }
            if (lastIndex == -1) {
                focusIndex = 0;
            } else {
                focusIndex = lastIndex;
            }
            lastIndex = -1;
            int count;
            if (entry == null) {
                count = 0;
            } else {
                count = entry.indices.size();
            }
            for (int i = 0; i < count; i++) {
                try {
                    Integer trackNo = (Integer) entry.indices.elementAt(i);
                    track = player.library.getTitle(trackNo.intValue());
                    int duration;
                    if ((duration = player.library.getDuration(trackNo.intValue())) > 0) {
                        time = new StringBuffer().append("  ").append(TextUtil.formatTime(duration, 0)).toString();
                    } else {
                        time = "      ";
                    }
                } catch (Exception ex) {
                }
                player.playbackView.addItem(track, time, 7);
                track = null;
                time = null;
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        trackListInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        addFilesCommand = new Command(StringTable.strings[37], Command.OK, 0);
        removeTrackCommand = new Command(StringTable.strings[67], Command.OK, 0);
        clearListCommand = new Command(StringTable.strings[38], Command.OK, 0);
        sortCommand = new Command(StringTable.strings[39], Command.OK, 0);
        saveListCommand = new Command(StringTable.strings[40], Command.OK, 0);
        // These two commands have empty labels and are never shown. They only carry the picker's
        // result back to commandAction.
        addFilesDoneCommand = new Command("", Command.OK, 0);
        saveFolderPickedCommand = new Command("", Command.OK, 0);
        playlistSortOkCommand = new Command(StringTable.strings[6], Command.OK, 0);
        player.playbackView.clearCommands();
        // The queue and stored playlists get the editing commands. Rule-based lists only get OK,
        // info, add-to and save.
        if (listKind == 0) {
            addTrackListCommands();
            return;
        }
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.addCommand(trackListInfoCommand);
        player.playbackView.addCommand(addToCommand);
        player.playbackView.addCommand(saveListCommand);
    }

    /**
     * Rebuilds the option list from the current row count, so an emptied list keeps only add-files
     * and loses OK. It is called again after each removal or clear, which change the count without
     * a rebuild.
     */
    private void addTrackListCommands() {
        player.playbackView.clearCommands();
        int count;
        if ((count = player.playbackView.getItemCount()) > 0) {
            player.playbackView.setCenterCommand(okCommand);
            player.playbackView.addCommand(trackListInfoCommand);
            player.playbackView.addCommand(addToCommand);
        } else {
            player.playbackView.setCenterCommand(null);
        }
        player.playbackView.addCommand(addFilesCommand);
        if (count > 0) {
            player.playbackView.addCommand(removeTrackCommand);
            player.playbackView.addCommand(clearListCommand);
            player.playbackView.addCommand(sortCommand);
            player.playbackView.addCommand(saveListCommand);
        }
    }

    /**
     * For the queue it only jumps to the row. For a stored or rule-based list it first replaces
     * the playback selection with that list's tracks. Positions count from 1 in both cases, and
     * playlistIndex is reset to -1 at the end.
     */
    private void playFromTrackList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (playlistIndex == -1) {
            player.playback.playIndex(index + 1, true);
            player.showFullScreen();
            player.playbackView.refresh();
            clearTrackListCommands();
        } else {
            filteredList = null;
            int[] tracks = null;
            if (listKind == 0) {
                tracks = player.library.playlistTracks(playlistIndex);
            } else if (listKind == 1) {
                tracks = player.library.smartListTracks(playlistIndex);
            }
            // A list that yields no tracks leaves the screen unchanged.
            if (tracks == null) {
                return;
            }
            if (tracks.length < 1) {
                return;
            }
            player.playback.addSelection(tracks);
            player.playback.playIndex(index + 1, true);
            player.showFullScreen();
            player.playbackView.refresh();
            clearTrackListCommands();
        }
        playlistIndex = -1;
    }

    /**
     * The queue is opened from the player, so back returns to full screen. A stored list returns
     * to the playlists screen and a rule-based list to the rule-based lists screen; those builders
     * refocus from playlistIndex, which is still set when they run.
     */
    private void backFromTrackList() {
        if (playlistIndex == -1) {
            player.showFullScreen();
            player.playbackView.refresh();
            lastIndex = -1;
        } else {
            if (listKind == 0) {
                screenMode = 6;
                focusIndex = playlistIndex + 2;
            } else {
                screenMode = 7;
                focusIndex = playlistIndex + 1;
            }
            forward = false;
            startWorker();
        }
        filteredList = null;
        clearTrackListCommands();
        lastIndex = -1;
    }

    private void clearTrackListCommands() {
        addFilesCommand = null;
        trackListInfoCommand = null;
        removeTrackCommand = null;
        sortCommand = null;
        saveListCommand = null;
        clearListCommand = null;
        playlistSortOkCommand = null;
        addFilesDoneCommand = null;
    }

    /**
     * Maps the selected row to one library track. For the queue it goes through playback,
     * one-based; for a stored list through the library; for a rule-based list through
     * filteredList, returning null when no filtered result is held. lastIndex keeps the row for
     * refocusing.
     */
    private int[] pickTrackListTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        lastIndex = index;
        if (listKind == 0) {
            if (playlistIndex == -1) {
                indices[0] = player.playback.getTrackAt(index + 1);
            } else {
                indices[0] = player.library.playlistTrackAt(playlistIndex, index);
            }
        } else if (listKind == 1) {
            if (filteredList != null) {
                indices[0] = ((Integer) filteredList.indices.elementAt(index)).intValue();
            } else {
                indices = null;
            }
        }
        return indices;
    }

    /**
     * Opens details for the selected row's track and returns to screen 8, with lastIndex keeping
     * the row. For a rule-based list with no filtered result, track stays -1 and nothing opens.
     */
    private void showTrackListInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (playlistIndex == -1) {
            lastIndex = index;
            int track = player.playback.getTrackAt(index + 1);
            clearTrackListCommands();
            player.menuController.showTrackDetails(track, (byte) 8);
            return;
        }
        lastIndex = index;
        int track = -1;
        if (listKind == 0) {
            track = player.library.playlistTrackAt(playlistIndex, index);
        } else if (listKind == 1 && filteredList != null) {
            track = ((Integer) filteredList.indices.elementAt(index)).intValue();
        }
        if (track >= 0) {
            clearTrackListCommands();
            player.menuController.showTrackDetails(track, (byte) 8);
        }
    }

    /**
     * Runs on a separate thread with the overlay up. selections is null after a cancel, and then
     * nothing is added. Otherwise the paths go through library.addSongs, and the returned track
     * numbers are appended either to the queue, with focus on its last row, or to the stored
     * playlist. The picker folder is saved as lastMediaFolder only when at least one file was
     * picked.
     */
    private void addPickedFiles() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                clearTrackListCommands();
                player.playbackView.overlayActive = true;
                player.playbackView.refresh();
                AppController.mainCanvas.repaint();
                if (selections != null) {
                    int size;
                    if ((size = selections.size()) > 0) {
                        lastMediaFolder = currentPath;
                        new SaveData().saveFolders(lastMediaFolder, lastSkinFolder);
                    }
                    String[] paths = new String[size];
                    for (int i = 0; i < size; i++) {
                        paths[i] = (String) selections.elementAt(i);
                    }
                    selections = null;
                    int[] tracks = null;
                    if (paths.length > 0) {
                        tracks = player.library.addSongs(paths);
                    }
                    if (tracks != null) {
                        if (playlistIndex == -1) {
                            player.playback.appendTracks(tracks);
                            lastIndex = player.playback.playlist.indices.size() - 1;
                        } else {
                            player.library.addToPlaylist(player, playlistIndex, tracks);
                        }
                    }
                    new SaveData().saveEntryGroups(player.library);
                }
                // The picker state is cleared before returning to screen 8, which the worker
                // rebuilds with the new tracks.
                clearPicker();
                screenMode = 8;
                forward = false;
                player.playbackView.overlayActive = false;
                startWorker();
            }
        });
        thread.start();
    }

    /**
     * Removes the row from the list and from the view without a rebuild. playingRow moves up when
     * the removed row is at or before it; for example, removing row 2 while row 5 plays marks row
     * 4. Queue positions count from 1 and stored-list positions from 0.
     */
    private void removeTrackFromList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (playlistIndex == -1) {
            player.playback.removeTrack(index + 1);
        } else {
            player.library.removeFromPlaylist(player, playlistIndex, index);
        }
        if (index <= playingRow) {
            playingRow--;
        }
        player.playbackView.removeTrack(index);
        addTrackListCommands();
    }

    /**
     * Empties the queue or the stored playlist, drops the playing mark and clears the view in
     * place. The option list then shrinks to add-files.
     */
    private void clearTrackList() {
        if (playlistIndex == -1) {
            player.playback.clearPlaylist();
        } else {
            player.library.clearPlaylist(player, playlistIndex);
        }
        playingRow = -1;
        player.playbackView.refresh();
        addTrackListCommands();
    }

    /**
     * The row picked among the six sort choices becomes sortOrder. The rebuilt track list applies
     * it once, with focus at the top.
     */
    private void applySortOrder() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        screenMode = 8;
        sortOrder = (byte) index;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * Does nothing for an empty list. Otherwise it opens a folder picker at the root, whose result
     * comes back as saveFolderPickedCommand. For a rule-based list the rules are worked out now
     * for selectedRow, and the result is kept in filteredList for saveList.
     */
    private void startSaveList() {
        boolean hasTracks;
        if (playlistIndex == -1) {
            lastIndex = player.playbackView.getSelectedIndex();
            hasTracks = player.playback.playlist.indices.size() > 0;
        } else {
            lastIndex = player.playbackView.getSelectedIndex();
            if (listKind == 0) {
                filteredList = null;
                hasTracks = player.library.playlistAt(playlistIndex).indices.size() > 0;
            } else {
                filteredList = null;
                PlaylistItem smart = player.library.getList(selectedRow);
                new RuleFilter().apply(player.library, smart);
                filteredList = smart.info;
                if (!(hasTracks = filteredList.indices.size() > 0)) {
                    filteredList = null;
                }
            }
        }
        if (!hasTracks) {
            return;
        }
        screenMode = 127;
        forward = true;
        openPicker(saveFolderPickedCommand, this, null, true, "/", 0);
        clearTrackListCommands();
    }

    /**
     * The first picked folder becomes saveFolder, and a text box of up to 40 characters asks for
     * the file name. With no folder, as after a cancel, it returns to the track list. clearPicker
     * runs only after selections has been read, because it nulls them.
     */
    private void showSaveNameBox() {
        boolean shown = false;
        if (selections != null && selections.size() > 0) {
            shown = true;
            saveFolder = (String) selections.elementAt(0);
            saveNameBox = null;
            saveNameOkCommand = null;
            saveNameCancelCommand = null;
            saveNameOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
            saveNameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 0);
            saveNameBox = new TextBox(StringTable.strings[76], "", 40, TextField.ANY);
            saveNameBox.addCommand(saveNameOkCommand);
            saveNameBox.addCommand(saveNameCancelCommand);
            saveNameBox.setCommandListener(this);
            AppController.display.setCurrent(saveNameBox);
            clearPicker();
        }
        if (!shown) {
            filteredList = null;
            clearPicker();
            screenMode = 8;
            forward = false;
            startWorker();
        }
    }

    /**
     * Warns that the file exists. Its OK writes over the file and its cancel returns to the name
     * box.
     */
    private void showOverwriteAlert() {
        clearOverwriteAlert();
        overwriteAlert = new Alert(StringTable.strings[78], StringTable.strings[79], null, AlertType.WARNING);
        overwriteOkCommand = new Command(StringTable.strings[80], Command.OK, 0);
        overwriteCancelCommand = new Command(StringTable.strings[81], Command.BACK, 1);
        overwriteAlert.addCommand(overwriteOkCommand);
        overwriteAlert.addCommand(overwriteCancelCommand);
        overwriteAlert.setCommandListener(this);
        AppController.display.setCurrent(overwriteAlert);
    }

    /**
     * Writes on a separate thread. saveList itself switches the display back to the canvas.
     */
    private void confirmOverwrite() {
        clearOverwriteAlert();
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                saveList();
            }
        });
        thread.start();
    }

    /**
     * Shows the name box again so that a different name can be typed.
     */
    private void cancelOverwrite() {
        AppController.display.setCurrent(saveNameBox);
        clearOverwriteAlert();
    }

    private void clearOverwriteAlert() {
        overwriteAlert = null;
        overwriteOkCommand = null;
        overwriteCancelCommand = null;
    }

    /**
     * Checks the name on a separate thread. An empty name, or a check result other than "true" or
     * "false", gives the same alert. The target is saveFolder + name + ".m3u". An existing file
     * asks first, and a missing one is written at once.
     */
    private void checkSaveName() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String name;
                if ((name = saveNameBox.getString()) == null) {
                    AppController.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                if (name.length() < 1) {
                    AppController.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                String exists = new FileBrowser()
                        .checkExists(new StringBuffer().append(saveFolder).append(name).append(".m3u").toString());
                if ("true".compareTo(exists) == 0) {
                    showOverwriteAlert();
                    return;
                }
                if ("false".compareTo(exists) == 0) {
                    saveList();
                    return;
                }
                AppController.showAlert(StringTable.strings[76], StringTable.strings[77], null);
            }
        });
        thread.start();
    }

    /**
     * Writes the queue, the stored playlist or the filtered rule-based list, chosen by
     * playlistIndex and listKind, as a .m3u file. A null result means success and returns to the
     * track list. Otherwise the name box comes back with an alert that includes the error text.
     */
    private void saveList() {
        String fileName = new StringBuffer().append(saveNameBox.getString()).append(".m3u").toString();
        M3uPlaylistFile file = new M3uPlaylistFile();
        AppController.display.setCurrent(AppController.mainCanvas);
        player.playbackView.overlayActive = true;
        AppController.mainCanvas.repaint();
        String error = null;
        if (playlistIndex == -1) {
            error = file.save(player, new StringBuffer().append(saveFolder).append(fileName).toString(),
                    player.playback.playlist);
        } else if (listKind == 0) {
            error = file.save(player, new StringBuffer().append(saveFolder).append(fileName).toString(),
                    player.library.playlistAt(playlistIndex));
        } else if (filteredList != null) {
            error = file.save(player, new StringBuffer().append(saveFolder).append(fileName).toString(),
                    filteredList);
            filteredList = null;
        }
        if (error == null) {
            saveNameBox = null;
            saveNameOkCommand = null;
            saveNameCancelCommand = null;
            screenMode = 8;
            forward = false;
            startWorker();
            return;
        }
        player.playbackView.overlayActive = false;
        AppController.mainCanvas.repaint();
        AppController.display.setCurrent(saveNameBox);
        AppController.showAlert(StringTable.strings[78],
                new StringBuffer().append(StringTable.strings[82]).append("\nException: ").append(error).toString(),
                null);
    }

    /**
     * The recording list call also fills library.selectedIndices, which play and pick use to turn
     * rows into tracks.
     */
    private void showRecordings() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[12]);
        String[] names;
        if ((names = player.library.getSpecialSongs()) != null) {
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], null, 3);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        recordingInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(recordingInfoCommand);
        player.playbackView.addCommand(addToCommand);
        if (pendingIndex != -1) {
            focusIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    /**
     * Queues all listed recordings and plays the chosen row, one-based.
     */
    private void playRecording() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.playback.addSelection(player.library.selectedIndices);
        player.playback.playIndex(index + 1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearRecordingCommands();
    }

    /**
     * Returns home with focus on row 4, the recordings row.
     */
    private void backFromRecordings() {
        screenMode = 0;
        forward = false;
        focusIndex = 4;
        startWorker();
        clearRecordingCommands();
    }

    private void clearRecordingCommands() {
        recordingInfoCommand = null;
    }

    /**
     * Maps the selected row to its track and keeps the row in pendingIndex for refocusing.
     */
    private int[] pickRecording() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        indices[0] = player.library.selectedIndices[index];
        pendingIndex = index;
        return indices;
    }

    /**
     * Opens details for the selected recording and returns to screen 4.
     */
    private void showRecordingInfo() {
        int[] tracks;
        if ((tracks = pickRecording()) != null && tracks.length > 0) {
            showTrackDetails(tracks[0], (byte) 4);
        }
    }

    /**
     * Public entry to the details page. The track and the return screen go into fields because
     * buildTrackDetails runs later on the worker thread.
     */
    public final void showTrackDetails(int detailTrack, byte detailReturnMode) {
        screenMode = 126;
        this.detailTrack = detailTrack;
        this.detailReturnMode = detailReturnMode;
        forward = true;
        startWorker();
    }

    /**
     * Builds a label and value page for one library track. Library fields come first. Fields read
     * from the file header (year, genre, track number, composer, comment, size and stream details)
     * appear only when header.read succeeded. An index outside 0 to getCount() - 1 shows a single
     * not-available row.
     */
    private void buildTrackDetails() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[24]);
        if (detailTrack >= 0 & detailTrack < player.library.getCount()) {
            ProbeResult header = new ProbeResult();
            String path = player.library.getPath(detailTrack);
            player.playbackView.addItem(new StringBuffer().append(StringTable.strings[51]).append(":").toString(),
                    path.substring(1), -1);
            boolean parsed = header.read(path, true, false, true);
            String trackTitle;
            if ((trackTitle = player.library.getTitle(detailTrack)) != null && trackTitle.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[53]).append(":").toString(),
                        trackTitle, -1);
            }
            String artist;
            if ((artist = player.library.getArtist(detailTrack)) != null && artist.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[52]).append(":").toString(),
                        artist, -1);
            }
            String album;
            if ((album = player.library.getAlbum(detailTrack)) != null && album.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[54]).append(":").toString(),
                        album, -1);
            }
            if (parsed && header.year != null && header.year.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[173]).append(":").toString(),
                        header.year, -1);
            }
            if (parsed && header.genre != null && header.genre.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[174]).append(":").toString(),
                        header.genre, -1);
            }
            int duration;
            if ((duration = player.library.getDuration(detailTrack)) > 0) {
                if (parsed) {
                    // The library duration is also handed to the parsed header.
                    header.setDuration(duration);
                }
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[55]).append(":").toString(),
                        TextUtil.formatTime(duration, 0), -1);
            }
            if (parsed && header.trackNumber != null && header.trackNumber.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[186]).append(":").toString(),
                        header.trackNumber, -1);
            }
            if (parsed && header.composer != null && header.composer.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[187]).append(":").toString(),
                        header.composer, -1);
            }
            if (parsed && header.comment != null && header.comment.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[188]).append(":").toString(),
                        header.comment, -1);
            }
            String format;
            if ((format = TrackInfo.mimeTypeFor(player.library.getPath(detailTrack))) != null && format.length() > 0) {
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[56]).append(":").toString(),
                        format, -1);
            }
            // Sizes above 1024 bytes show in kilobytes, and from 1024 KB on in megabytes with two
            // decimals after a comma. For example, 5,500,000 bytes is 5371 KB; 5371 / 1024 = 5
            // with 251 left, and 251 * 100 / 1024 = 24, so it shows "5,24". A fraction under 10
            // gets a leading zero.
            if (parsed && header.fileSize > 0L) {
                String size;
                if (header.fileSize > 1024L) {
                    long kilobytes;
                    if ((kilobytes = header.fileSize / 1024L) > 1023L) {
                        long megabytes = kilobytes / 1024L;
                        long fraction = kilobytes % 1024L * 100L / 1024L;
                        size = new StringBuffer().append(megabytes).append(",").append(fraction < 10L ? "0" : "")
                                .append(fraction).append(" ").append(StringTable.strings[208]).toString();
                    } else {
                        size = new StringBuffer().append(kilobytes).append(" ").append(StringTable.strings[59])
                                .toString();
                    }
                } else {
                    size = new StringBuffer().append(header.fileSize).append(" ").append(StringTable.strings[58])
                            .toString();
                }
                player.playbackView.addItem(new StringBuffer().append(StringTable.strings[176]).append(":").toString(),
                        size, -1);
            }
            // header.format picks the stream description. 1 gives MPEG version, layer, bitrate,
            // sample rate, channel mode and tag flags. 2 and 3 give bitrate, sample rate and
            // channel mode under different labels.
            if (parsed) {
                if (header.format == 1) {
                    String text = new StringBuffer().append("MPEG-").append(header.mpegVersion).append(" Layer ")
                            .append(header.layer).append('\n').append(header.bitrate).append("kbit ")
                            .append(header.sampleRate).append("Hz\n").append(header.channelMode).append('\n')
                            .append("ID3v2: ").append(TextUtil.yesNo(header.hasId3v2)).append(", ID3v1: ")
                            .append(TextUtil.yesNo(header.hasId3v1)).append('\n').append("CRCs: ")
                            .append(TextUtil.yesNo(header.hasCrc)).append(", Copyrighted: ")
                            .append(TextUtil.yesNo(header.copyrighted)).append('\n').append("Original: ")
                            .append(TextUtil.yesNo(header.original)).toString();
                    player.playbackView.addItem(new StringBuffer().append(StringTable.strings[175]).append(":").toString(),
                            text, -1);
                } else if (header.format == 2) {
                    String text = new StringBuffer().append(header.bitrate).append("kbit ").append(header.sampleRate)
                            .append("Hz\n").append(header.channelMode).toString();
                    player.playbackView.addItem(new StringBuffer().append(StringTable.strings[225]).append(":").toString(),
                            text, -1);
                } else if (header.format == 3) {
                    String text = new StringBuffer().append(header.bitrate).append("kbit ").append(header.sampleRate)
                            .append("Hz\n").append(header.channelMode).toString();
                    player.playbackView.addItem(new StringBuffer().append(StringTable.strings[185]).append(":").toString(),
                            text, -1);
                }
            }
        } else {
            player.playbackView.addItem(StringTable.strings[50], "", -1);
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * -1 returns to the full-screen player. Any other value rebuilds the saved screen, whose focus
     * was kept by the caller.
     */
    private void backFromTrackDetails() {
        if (detailReturnMode == -1) {
            player.playbackView.refresh();
            player.showFullScreen();
            return;
        }
        screenMode = detailReturnMode;
        forward = false;
        startWorker();
    }

    /**
     * Clears any earlier picker, stores how and where the result is reported, and starts browsing.
     * Callers set screenMode 127 first, because commandAction routes OK and back on that screen to
     * the picker. Folder mode drops the extension filter and offers select-folder and
     * select-current. File mode offers finish and add-all unless maxSelections is 1, where the
     * first pick ends the picker. A null or empty start path keeps the current one.
     */
    private void openPicker(Command doneCommand, CommandListener selectionListener, String[] extensions,
            boolean folderMode, String currentPath, int maxSelections) {
        clearPicker();
        pickerDoneCommand = doneCommand;
        this.selectionListener = selectionListener;
        this.extensions = extensions;
        this.folderMode = folderMode;
        this.maxSelections = maxSelections;
        if (this.folderMode) {
            this.extensions = null;
        }
        if (currentPath != null && currentPath.length() > 0) {
            this.currentPath = currentPath;
        }
        selections = new Vector();
        if (!this.folderMode) {
            pickerFinishCommand = new Command(StringTable.strings[41], Command.OK, 0);
            pickerAddAllCommand = new Command(StringTable.strings[42], Command.OK, 0);
        } else {
            pickerSelectFolderCommand = new Command(StringTable.strings[43], Command.OK, 0);
            pickerSelectCurrentCommand = new Command(StringTable.strings[44], Command.OK, 0);
        }
        pickerRootCommand = new Command(StringTable.strings[45], Command.OK, 0);
        pickerCancelCommand = new Command(StringTable.strings[46], Command.OK, 0);
        if (!this.folderMode) {
            player.playbackView.setHeader(StringTable.strings[47]);
        } else {
            player.playbackView.setHeader(StringTable.strings[48]);
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
        if (!this.folderMode) {
            if (maxSelections != 1) {
                player.playbackView.addCommand(pickerFinishCommand);
                player.playbackView.addCommand(pickerAddAllCommand);
            }
        } else {
            player.playbackView.addCommand(pickerSelectFolderCommand);
            player.playbackView.addCommand(pickerSelectCurrentCommand);
        }
        player.playbackView.addCommand(pickerRootCommand);
        player.playbackView.addCommand(pickerCancelCommand);
        startWorker();
    }

    /**
     * Lists currentPath through FileBrowser after making sure it starts with a slash; null, or a
     * one-character path other than the root, becomes "/". If the browser reports that the folder
     * does not exist, the root is listed instead. Each entry gets an icon by kind, and after going
     * up, the folder just left is focused.
     */
    private void loadDirectory() {
        focusIndex = 0;
        entries = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        if (currentPath != null) {
            if (currentPath.length() > 1) {
                if (currentPath.charAt(0) != '/') {
                    // A path that does not start with "/" has its first character replaced, so
                    // "xa/" becomes "/a/".
                    currentPath = new StringBuffer().append("/").append(currentPath.substring(1)).toString();
                }
            } else if (currentPath.length() == 1 && !currentPath.equals("/")) {
                currentPath = "/";
            }
        } else {
            currentPath = "/";
        }
        FileBrowser browser = new FileBrowser();
        entries = browser.listFiles(currentPath, true, extensions, false, true);
        if (!browser.lastExists) {
            currentPath = "/";
            loadDirectory();
            return;
        }
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                // Folders inside a subfolder get icon 8 and top-level folders icon 9. .kds files
                // get 10, .m3u files 5 and other files 7.
                if (entries[i].endsWith("/") && currentPath.length() > 1) {
                    player.playbackView.addItem(entries[i], " >", 8);
                } else if (entries[i].endsWith("/")) {
                    player.playbackView.addItem(entries[i], " >", 9);
                } else if (entries[i].toLowerCase().endsWith(".kds")) {
                    player.playbackView.addItem(entries[i], null, 10);
                } else if (entries[i].toLowerCase().endsWith(".m3u")) {
                    player.playbackView.addItem(entries[i], null, 5);
                } else {
                    player.playbackView.addItem(entries[i], null, 7);
                }
            }
            // returnPath ends with the name of the folder just left. For example, going up from
            // "/a/b/" to "/a/" matches the entry "b/" and focuses it. returnPath is cleared once
            // matched.
            if (returnPath != null) {
                focusIndex = 0;
                for (int i = 0; i < entries.length; i++) {
                    if (returnPath.endsWith(entries[i])) {
                        focusIndex = i;
                        returnPath = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A folder entry (ending in "/") is entered by appending it to the path. A file entry is added
     * to selections as currentPath + name. With a limit, reaching it reports done at once; the
     * import picker, with limit 1, ends on the first file. Without a limit a message confirms the
     * pick and browsing continues.
     */
    private void selectPickerEntry() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        String name;
        if ((name = player.playbackView.listMenu.getTitle(index)) != null) {
            if (name.endsWith("/")) {
                currentPath = new StringBuffer().append(currentPath).append(name).toString();
                forward = true;
                returnPath = null;
                startWorker();
                return;
            }
            if (selections != null) {
                selections.addElement(new StringBuffer().append(currentPath).append(name).toString());
                if (maxSelections > 0) {
                    if (selections.size() >= maxSelections) {
                        selectionListener.commandAction(pickerDoneCommand, null);
                        return;
                    }
                } else {
                    player.playbackView.showMessage(StringTable.strings[49]);
                }
            }
        }
    }

    /**
     * With current set it adds the folder being shown. Otherwise it adds the highlighted entry
     * under that folder.
     */
    private void addPickerSelection(boolean current) {
        if (current) {
            selections.addElement(currentPath);
            return;
        }
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            selections.addElement(new StringBuffer().append(currentPath)
                    .append(player.playbackView.listMenu.getTitle(index)).toString());
        }
    }

    /**
     * Adds every entry of the current listing that is not a folder, then shows the added message,
     * or a nothing-added message when the listing has no files.
     */
    private void addAllFiles() {
        if (selections != null) {
            boolean added = false;
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if (!entries[i].endsWith("/")) {
                        selections.addElement(new StringBuffer().append(currentPath).append(entries[i]).toString());
                        added = true;
                    }
                }
            }
            if (added) {
                player.playbackView.showMessage(StringTable.strings[49]);
                return;
            }
            player.playbackView.showMessage(StringTable.strings[140]);
        }
    }

    /**
     * Goes to the parent folder by cutting currentPath after the slash that comes before its
     * trailing one. For example, "/a/b/" is scanned from index 3 back to the slash at 2 and
     * becomes "/a/", and "/a/" becomes "/". At the root (length 1) nothing happens. The old path
     * goes into returnPath for refocusing.
     */
    private void pickerUp() {
        int slash = 0;
        int i;
        if ((i = currentPath.length() - 2) < 0) {
            return;
        }
        for (; i >= 0; i--) {
            if (currentPath.charAt(i) == '/') {
                slash = i;
                break;
            }
        }
        String parent = currentPath.substring(0, slash + 1);
        returnPath = null;
        returnPath = currentPath;
        currentPath = null;
        currentPath = parent;
        forward = false;
        startWorker();
    }

    /**
     * Drops all picker state, including selections. Result handlers must therefore read selections
     * before they call it.
     */
    private void clearPicker() {
        pickerDoneCommand = null;
        selectionListener = null;
        selections = null;
        extensions = null;
        entries = null;
        pickerFinishCommand = null;
        pickerAddAllCommand = null;
        pickerRootCommand = null;
        pickerCancelCommand = null;
        pickerSelectFolderCommand = null;
        pickerSelectCurrentCommand = null;
    }

    /**
     * General label and value page used by the info commands and help. The two arrays must have
     * the same length to be shown. The data passes through fields because buildInfoScreen runs on
     * the worker thread.
     */
    public final void showInfoScreen(String title, String[] titles, String[] details, byte infoReturnMode) {
        screenMode = 125;
        this.infoReturnMode = infoReturnMode;
        this.title = null;
        this.title = title;
        this.titles = null;
        this.titles = titles;
        this.details = null;
        this.details = details;
        forward = true;
        startWorker();
    }

    /**
     * Shows one row per label and value pair, with back as the only command. Mismatched or null
     * arrays give an empty page.
     */
    private void buildInfoScreen() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        if (title != null) {
            player.playbackView.setHeader(title);
        } else {
            player.playbackView.setHeader("");
        }
        if (titles != null & details != null && titles.length == details.length) {
            for (int i = 0; i < titles.length; i++) {
                player.playbackView.addItem(titles[i], details[i], -1);
            }
        }
        titles = null;
        details = null;
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * -1 returns to the full-screen player. Any other value rebuilds that screen with its own
     * focus rules.
     */
    private void backFromInfo() {
        if (infoReturnMode == -1) {
            player.playbackView.refresh();
            player.showFullScreen();
        } else {
            screenMode = infoReturnMode;
            forward = false;
            startWorker();
        }
        title = null;
    }

    /**
     * Shared sort chooser. The return screen and the confirming command are kept so that one
     * screen can serve both track lists and rule-based lists.
     */
    private void showSortChoices(byte orderReturnMode, Command confirmCommand) {
        orderConfirmCommand = confirmCommand;
        this.orderReturnMode = orderReturnMode;
        screenMode = 124;
        forward = true;
        startWorker();
    }

    /**
     * Six fixed choices from string entries 68 to 73. The row index is the sort code that
     * applySortOrder or applyRuleOrder passes on.
     */
    private void buildSortChoices() {
        focusIndex = 0;
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[39]);
        for (int i = 68; i < 74; i++) {
            player.playbackView.addItem(StringTable.strings[i], null, -1);
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(orderConfirmCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    private void backFromSortChoices() {
        screenMode = orderReturnMode;
        forward = false;
        startWorker();
    }

    /**
     * Rows 0 and 1 are new and import, and row 2 is a separator that appears only when playlists
     * exist, so playlist i sits on row i + 3. When coming back from a playlist, playlistIndex
     * focuses its row and is then reset to -1. importPickCommand has no label and only carries the
     * import picker's result.
     */
    private void showPlaylists() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[14]);
        player.playbackView.addItem(StringTable.strings[83], null, -1);
        player.playbackView.addItem(StringTable.strings[84], null, -1);
        String[] names;
        if ((names = player.library.getPlaylistNames()) != null) {
            if (names.length > 0) {
                player.playbackView.addItem("-", "-", -1);
            }
            if (playlistIndex != -1) {
                focusIndex = playlistIndex + 3;
            }
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], " >", 5);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        importPickCommand = new Command("", Command.OK, 0);
        playlistPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        playlistInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        playlistRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        playlistRenameCommand = new Command(StringTable.strings[85], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(playlistPlayCommand);
        player.playbackView.addCommand(addToCommand);
        player.playbackView.addCommand(playlistInfoCommand);
        player.playbackView.addCommand(playlistRemoveCommand);
        player.playbackView.addCommand(playlistRenameCommand);
        playlistIndex = -1;
    }

    /**
     * Row 0 asks for a new playlist name. Row 1 opens a single-file picker filtered to the
     * playlist extensions, starting in the current folder. Other rows open the playlist at row - 3
     * on screen 8 with listKind 0.
     */
    private void openPlaylistEntry() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        listKind = 0;
        if (index == 0) {
            showNewPlaylistBox();
        } else if (index == 1) {
            forward = true;
            screenMode = 127;
            forward = true;
            openPicker(importPickCommand, this, M3uPlaylistFile.extensions, false, null, 1);
        } else {
            screenMode = 8;
            playlistIndex = index - 3;
            forward = true;
            startWorker();
        }
        clearPlaylistCommands();
    }

    /**
     * Returns home with focus on row 6, the playlists row.
     */
    private void backFromPlaylists() {
        screenMode = 0;
        forward = false;
        focusIndex = 6;
        startWorker();
        clearPlaylistCommands();
    }

    private void clearPlaylistCommands() {
        playlistPlayCommand = null;
        playlistInfoCommand = null;
        playlistRemoveCommand = null;
        playlistRenameCommand = null;
    }

    /**
     * Turns the selected row into a list number by taking off the header rows: 3 for playlists, 2
     * for rule-based lists. Header rows give null, and so do lists with no tracks. The list number
     * is also stored in playlistIndex.
     */
    private int[] pickListTracks(boolean smart) {
        int index = player.playbackView.getSelectedIndex();
        int list;
        if (smart) {
            list = index - 2;
        } else {
            list = index - 3;
        }
        if (list < 0) {
            return null;
        }
        int[] tracks = null;
        playlistIndex = list;
        if (!smart) {
            tracks = player.library.playlistTracks(list);
        } else {
            tracks = player.library.smartListTracks(list);
        }
        if (tracks != null && tracks.length < 1) {
            tracks = null;
        }
        return tracks;
    }

    /**
     * The box starts with a default name from the string table and allows up to 40 characters.
     */
    private void showNewPlaylistBox() {
        inputBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, TextField.ANY);
        newPlaylistOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        newPlaylistCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        inputBox.addCommand(newPlaylistOkCommand);
        inputBox.addCommand(newPlaylistCancelCommand);
        inputBox.setCommandListener(this);
        AppController.display.setCurrent(inputBox);
        player.playbackView.refresh();
    }

    /**
     * One text box field serves new, rename and import. This drops it together with all their
     * commands.
     */
    private void clearPlaylistBoxes() {
        inputBox = null;
        newPlaylistOkCommand = null;
        newPlaylistCancelCommand = null;
        renamePlaylistOkCommand = null;
        renamePlaylistCancelCommand = null;
        importOkCommand = null;
        importCancelCommand = null;
    }

    /**
     * Returns to the playlists screen with focus on row 0, the new-playlist row.
     */
    private void cancelNewPlaylist() {
        clearPlaylistBoxes();
        screenMode = 6;
        focusIndex = 0;
        forward = false;
        AppController.display.setCurrent(AppController.mainCanvas);
        startWorker();
    }

    /**
     * An empty name is ignored, and a false result from addPlaylist shows the name alert and keeps
     * the box. On success the new playlist becomes playlistIndex, its empty track list is built
     * right away on this thread, and a file picker opens. addPickedFiles then adds the picked
     * files to this playlist, since playlistIndex points to it.
     */
    private void confirmNewPlaylist() {
        String name;
        if ((name = inputBox.getString()) != null && name.length() > 0) {
            if (player.library.addPlaylist(player, name)) {
                playlistIndex = player.library.playlistCount() - 1;
                showTrackList();
                AppController.display.setCurrent(AppController.mainCanvas);
                screenMode = 127;
                forward = true;
                openPicker(addFilesDoneCommand, this, TrackInfo.extensions, false, lastMediaFolder, 0);
                return;
            }
            AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * Only playlist rows (3 and up) can be renamed. The box starts with the current name.
     */
    private void showRenamePlaylistBox() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) > 2) {
            playlistIndex = index - 3;
            inputBox = new TextBox(StringTable.strings[76], player.library.playlistAt(playlistIndex).name, 40,
                    TextField.ANY);
            renamePlaylistOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            renamePlaylistCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            inputBox.addCommand(renamePlaylistOkCommand);
            inputBox.addCommand(renamePlaylistCancelCommand);
            inputBox.setCommandListener(this);
            AppController.display.setCurrent(inputBox);
            player.playbackView.refresh();
        }
    }

    /**
     * An empty name is ignored. Result 1 shows the name alert, 0 closes the box, and any other
     * result leaves the box open.
     */
    private void confirmRenamePlaylist() {
        String name;
        if (playlistIndex >= 0 && (name = inputBox.getString()) != null) {
            if (name.length() < 1) {
                return;
            }
            byte result;
            if ((result = player.library.renamePlaylist(player, playlistIndex, name)) == 1) {
                AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closeRenamePlaylist();
            }
        }
    }

    /**
     * Returns to the playlists screen on the renamed playlist's row, using the same three-row
     * offset.
     */
    private void closeRenamePlaylist() {
        clearPlaylistBoxes();
        screenMode = 6;
        focusIndex = playlistIndex + 3;
        forward = false;
        AppController.display.setCurrent(AppController.mainCanvas);
        startWorker();
    }

    /**
     * Removes the list and its row in place. When the last playlist goes, the separator on row 2
     * goes too, matching the layout that showPlaylists builds.
     */
    private void removePlaylist() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) > 2) {
            player.library.removePlaylist(player, index - 3);
            player.playbackView.removeTrack(index);
            if (player.library.playlistCount() < 1) {
                player.playbackView.removeTrack(2);
            }
        }
    }

    /**
     * Header rows (below 3) and empty playlists are ignored. Otherwise the playlist replaces the
     * playback selection and plays from position 1.
     */
    private void playPlaylist() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) < 3) {
            return;
        }
        int[] tracks;
        if ((tracks = player.library.playlistTracks(index - 3)) == null) {
            return;
        }
        if (tracks.length < 1) {
            return;
        }
        player.playback.addSelection(tracks);
        player.playback.playIndex(1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearPlaylistCommands();
    }

    /**
     * Three rows: name, track count and duration of the playlist at row - 3. The page returns to
     * screen 6.
     */
    private void showPlaylistInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) < 3) {
            return;
        }
        playlistIndex = index - 3;
        String[] labels = new String[3], values = new String[3];
        labels[0] = new StringBuffer().append(StringTable.strings[89]).append(":").toString();
        labels[1] = new StringBuffer().append(StringTable.strings[90]).append(":").toString();
        labels[2] = new StringBuffer().append(StringTable.strings[55]).append(":").toString();
        values[0] = player.library.getPlaylistName(playlistIndex);
        values[1] = new StringBuffer().append("").append(player.library.getPlaylistSize(playlistIndex)).toString();
        values[2] = TextUtil.formatTime(player.library.getPlaylistDuration(playlistIndex), 0);
        showInfoScreen(StringTable.strings[24], labels, values, (byte) 6);
        clearPlaylistCommands();
    }

    /**
     * Suggests the picked file's base name as the playlist name, in a box of up to 40 characters.
     * After a cancel (null selections) it returns to the playlists screen. An empty selection
     * vector leaves the display as it is.
     */
    private void showImportNameBox() {
        if (selections != null) {
            if (selections.size() > 0) {
                importPath = (String) selections.elementAt(0);
                inputBox = new TextBox(StringTable.strings[76], TextUtil.fileBaseName(importPath), 40, TextField.ANY);
                importOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
                importCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
                inputBox.addCommand(importOkCommand);
                inputBox.addCommand(importCancelCommand);
                inputBox.setCommandListener(this);
                AppController.display.setCurrent(inputBox);
                player.playbackView.refresh();
                clearPicker();
                importPickCommand = null;
                return;
            }
        } else {
            clearPicker();
            closeImport();
        }
    }

    /**
     * Runs on a separate thread. An empty name is ignored and a name already in use shows an
     * alert. Otherwise the file is loaded into a new playlist, both stores are saved and the
     * playlist's track list opens. A load error shows a message and returns to the playlists
     * screen.
     */
    private void confirmImport() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String name;
                if ((name = inputBox.getString()) != null) {
                    if (name.length() < 1) {
                        return;
                    }
                    if (player.library.hasPlaylistName(name)) {
                        AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                        return;
                    }
                    M3uPlaylistFile file = new M3uPlaylistFile();
                    AppController.display.setCurrent(AppController.mainCanvas);
                    player.playbackView.overlayActive = true;
                    String error;
                    // loadFromFile runs first, and & still evaluates the playlist check, so
                    // success needs both a null error and a loaded playlist.
                    if ((error = file.loadFromFile(player.library, importPath)) == null & file.playlist != null) {
                        clearPlaylistBoxes();
                        importPath = null;
                        file.playlist.name = name;
                        player.library.restorePlaylist(player, file.playlist);
                        SaveData store;
                        (store = new SaveData()).saveEntryGroups(player.library);
                        store.savePlayerRecords(player);
                        screenMode = 8;
                        playlistIndex = player.library.playlistCount() - 1;
                        forward = true;
                        startWorker();
                        return;
                    }
                    AppController.mainCanvas.showMessage(StringTable.strings[78],
                            new StringBuffer().append(StringTable.strings[91]).append("\nException: ").append(error)
                                    .toString());
                    closeImport();
                }
            }
        });
        thread.start();
    }

    /**
     * Returns to the playlists screen with focus on row 1, the import row.
     */
    private void closeImport() {
        clearPlaylistBoxes();
        importPath = null;
        screenMode = 6;
        focusIndex = 1;
        forward = false;
        AppController.display.setCurrent(AppController.mainCanvas);
        startWorker();
    }

    /**
     * Row 0 creates a list and row 1 is a separator when lists exist, so list i sits on row i + 2.
     * When coming back from a list, playlistIndex focuses its row and is then reset.
     */
    private void showSmartLists() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[15]);
        player.playbackView.addItem(StringTable.strings[92], null, -1);
        String[] names;
        if ((names = player.library.getListNames()) != null) {
            if (names.length > 0) {
                player.playbackView.addItem("-", "-", -1);
            }
            if (playlistIndex != -1) {
                focusIndex = playlistIndex + 2;
            }
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], " >", 6);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        smartPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        smartInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        smartEditCommand = new Command(StringTable.strings[93], Command.OK, 0);
        smartRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        smartRenameCommand = new Command(StringTable.strings[85], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(smartPlayCommand);
        player.playbackView.addCommand(addToCommand);
        player.playbackView.addCommand(smartInfoCommand);
        player.playbackView.addCommand(smartEditCommand);
        player.playbackView.addCommand(smartRemoveCommand);
        player.playbackView.addCommand(smartRenameCommand);
        playlistIndex = -1;
    }

    /**
     * Row 0 asks for a new list name. Other rows open the list at row - 2 on screen 8, and
     * selectedRow keeps it for the rules screens and for saving.
     */
    private void openSmartList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        listKind = 1;
        if (index == 0) {
            showNewSmartBox();
        } else {
            screenMode = 8;
            playlistIndex = index - 2;
            selectedRow = playlistIndex;
            forward = true;
            startWorker();
        }
        clearSmartCommands();
    }

    /**
     * Returns home with focus on row 7, the rule-based lists row.
     */
    private void backFromSmartLists() {
        screenMode = 0;
        forward = false;
        focusIndex = 7;
        startWorker();
        clearSmartCommands();
    }

    /**
     * Opens the rules screen for the list on the selected row. Header rows (0 and 1) are ignored.
     */
    private void editSmartList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) > 1) {
            selectedRow = index - 2;
            playlistIndex = selectedRow;
            screenMode = 123;
            forward = true;
            startWorker();
            clearSmartCommands();
        }
    }

    /**
     * The overlay flag is up while the rules are worked out. Lists with no matching tracks do not
     * start playback.
     */
    private void playSmartList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) < 2) {
            return;
        }
        player.playbackView.overlayActive = true;
        int[] list = player.library.smartListTracks(index - 2);
        player.playbackView.overlayActive = false;
        if (list == null) {
            return;
        }
        if (list.length < 1) {
            return;
        }
        player.showFullScreen();
        player.playback.addSelection(list);
        player.playback.playIndex(1, true);
        player.playbackView.refresh();
        clearSmartCommands();
    }

    /**
     * Four rows: name, total count, matching track count and duration. smartListTracks works out
     * the rules again just for the count.
     */
    private void showSmartListInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) < 2) {
            return;
        }
        String[] tags = new String[4], values = new String[4];
        tags[0] = new StringBuffer().append(StringTable.strings[111]).append(":").toString();
        tags[1] = new StringBuffer().append(StringTable.strings[121]).append(":").toString();
        tags[2] = new StringBuffer().append(StringTable.strings[90]).append(":").toString();
        tags[3] = new StringBuffer().append(StringTable.strings[55]).append(":").toString();

        values[0] = player.library.smartListName(index - 2);
        values[1] = new StringBuffer().append("").append(player.library.getListTotalCount(index - 2)).toString();
        values[2] = new StringBuffer().append("").append(player.library.smartListTracks(index - 2).length).toString();
        values[3] = TextUtil.formatTime(player.library.getListDuration(index - 2), 0);
        focusIndex = index;
        showInfoScreen(StringTable.strings[24], tags, values, (byte) 7);
        clearSmartCommands();
        System.gc();
    }

    /**
     * Removes the list and its row in place. When the last list goes, the separator on row 1 goes
     * too.
     */
    private void removeSmartList() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) > 1) {
            player.library.removeList(index - 2);
            player.playbackView.removeTrack(index);
            if (player.library.smartListCount() < 1) {
                player.playbackView.removeTrack(1);
            }
        }
    }

    /**
     * Renaming is offered only on list rows (2 and up). The box starts with the current name.
     */
    private void showRenameSmartBox() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) > 1) {
            selectedRow = index - 2;
            inputBox = new TextBox(StringTable.strings[76], player.library.smartListName(selectedRow), 40,
                    TextField.ANY);
            renameSmartOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            renameSmartCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            inputBox.addCommand(renameSmartOkCommand);
            inputBox.addCommand(renameSmartCancelCommand);
            inputBox.setCommandListener(this);
            AppController.display.setCurrent(inputBox);
            player.playbackView.refresh();
        }
    }

    /**
     * An empty name is ignored. Result 1 shows the name alert, 0 closes the box, and any other
     * result keeps it open.
     */
    private void confirmRenameSmart() {
        String text;
        if (selectedRow >= 0 && (text = inputBox.getString()) != null) {
            if (text.length() < 1) {
                return;
            }
            byte result;
            if ((result = player.library.renameList(selectedRow, text)) == 1) {
                AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closeRenameSmart();
            }
        }
    }

    /**
     * Returns to the rule-based lists screen on the renamed list's row.
     */
    private void closeRenameSmart() {
        clearSmartBoxes();
        screenMode = 7;
        focusIndex = selectedRow + 2;
        forward = false;
        AppController.display.setCurrent(AppController.mainCanvas);
        startWorker();
    }

    private void clearSmartCommands() {
        smartPlayCommand = null;
        smartInfoCommand = null;
        smartEditCommand = null;
        smartRemoveCommand = null;
        smartRenameCommand = null;
    }

    /**
     * Shows a label and value summary of the list's rules from RuleFilter.buildSummary, only when
     * the titles and descriptions have the same length. OK shows the list's tracks, and the menu
     * offers add, edit, remove and order. ruleOrderOkCommand is made here so the sort chooser can
     * confirm with it.
     */
    private void showRules() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[107]);
        if (selectedRow != -1) {
            RuleFilter builder;
            (builder = new RuleFilter()).buildSummary(player.library.getList(selectedRow));
            if (builder.titles != null && builder.titles.length == builder.descriptions.length) {
                for (int i = 0; i < builder.titles.length; i++) {
                    player.playbackView.addItem(builder.titles[i], builder.descriptions[i], -1);
                }
            }
        }
        ruleShowCommand = new Command(StringTable.strings[41], Command.OK, 0);
        ruleAddCommand = new Command(StringTable.strings[108], Command.OK, 0);
        ruleEditCommand = new Command(StringTable.strings[109], Command.OK, 0);
        ruleRemoveCommand = new Command(StringTable.strings[110], Command.OK, 0);
        ruleOrderCommand = new Command(StringTable.strings[118], Command.OK, 0);
        ruleOrderOkCommand = null;
        ruleOrderOkCommand = new Command(StringTable.strings[6], Command.OK, 0);
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(ruleShowCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(ruleAddCommand);
        player.playbackView.addCommand(ruleEditCommand);
        player.playbackView.addCommand(ruleRemoveCommand);
        player.playbackView.addCommand(ruleOrderCommand);
    }

    /**
     * Returns to the rule-based lists screen on the edited list's row. The value is clamped to 0
     * when no list is selected.
     */
    private void backFromRules() {
        screenMode = 7;
        focusIndex = selectedRow + 2;
        if (focusIndex < 0) {
            focusIndex = 0;
        }
        forward = false;
        startWorker();
        clearRuleCommands();
    }

    /**
     * Opens screen 8 as a rule-based list. It shows the list that playlistIndex still points to,
     * as set when the rules screen was entered.
     */
    private void showRuleTracks() {
        listKind = 1;
        screenMode = 8;
        forward = false;
        startWorker();
    }

    /**
     * The chosen sort row is stored as the list's type, and the rules screen is rebuilt to show
     * it.
     */
    private void applyRuleOrder() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.library.setListType(selectedRow, (byte) index);
        screenMode = 123;
        forward = true;
        startWorker();
    }

    private void clearRuleCommands() {
        ruleShowCommand = null;
        ruleAddCommand = null;
        ruleEditCommand = null;
        ruleRemoveCommand = null;
        ruleOrderCommand = null;
        ruleOrderOkCommand = null;
    }

    /**
     * The box starts with a default name from the string table and allows up to 40 characters.
     */
    private void showNewSmartBox() {
        inputBox = new TextBox(StringTable.strings[111], StringTable.strings[112], 40, TextField.ANY);
        newSmartOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        newSmartCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        inputBox.addCommand(newSmartOkCommand);
        inputBox.addCommand(newSmartCancelCommand);
        inputBox.setCommandListener(this);
        AppController.display.setCurrent(inputBox);
        player.playbackView.refresh();
    }

    /**
     * Drops the shared text box and the new and rename list commands.
     */
    private void clearSmartBoxes() {
        inputBox = null;
        newSmartOkCommand = null;
        newSmartCancelCommand = null;
        renameSmartOkCommand = null;
        renameSmartCancelCommand = null;
    }

    /**
     * Returns to the rule-based lists screen with focus on row 0, the new-list row.
     */
    private void cancelNewSmart() {
        clearSmartBoxes();
        screenMode = 7;
        focusIndex = 0;
        forward = false;
        AppController.display.setCurrent(AppController.mainCanvas);
        startWorker();
    }

    /**
     * An empty name is ignored and a false result from addList shows the name alert. On success
     * the new list becomes both selectedRow and playlistIndex, and its rules screen opens straight
     * away.
     */
    private void confirmNewSmart() {
        String s;
        if ((s = inputBox.getString()) != null && s.length() > 0) {
            if (player.library.addList(s)) {
                selectedRow = player.library.smartListCount() - 1;
                playlistIndex = selectedRow;
                AppController.display.setCurrent(AppController.mainCanvas);
                screenMode = 123;
                forward = true;
                startWorker();
                clearSmartBoxes();
                return;
            }
            AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * editing and groupCount go to the OptionsForm constructor. field, operator and value preset
     * an edited rule, while -1 and null keep the defaults for a new rule. Field 4 stores a
     * ";"-joined set of type labels, so each extension found in the value is ticked. For other
     * fields the value goes into the text field.
     */
    private void showRuleForm(boolean editing, int groupCount, byte operator, byte field, String value) {
        ruleForm = null;
        ruleForm = new OptionsForm(editing, groupCount);
        if (field != -1) {
            ruleForm.fieldGroup.setSelectedIndex(field, true);
            // Passes the field change to the form as a user change would, so the form can react to
            // the new field.
            ruleForm.itemStateChanged(ruleForm.fieldGroup);
        }
        if (operator != -1) {
            ruleForm.conditionGroup.setSelectedIndex(operator, true);
        }
        if (value != null & field != 4) {
            ruleForm.valueField.setString(value);
        } else if (value != null & field == 4) {
            for (int i = 0; i < TrackInfo.extensions.length; i++) {
                if (value.indexOf(TrackInfo.extensions[i]) != -1) {
                    ruleForm.typeGroup.setSelectedIndex(i, true);
                }
            }
        }
        ruleFormOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        ruleFormCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        ruleForm.addCommand(ruleFormOkCommand);
        ruleForm.addCommand(ruleFormCancelCommand);
        ruleForm.setCommandListener(this);
        AppController.display.setCurrent(ruleForm);
        player.playbackView.refresh();
    }

    /**
     * A form whose first item is the group chooser was opened to add a rule and returns to the
     * rules screen. Otherwise it returns to the rules screen of the group being edited (121).
     */
    private void cancelRuleForm() {
        ruleValueIndex = -1;
        AppController.display.setCurrent(AppController.mainCanvas);
        if (ruleForm.get(0) == ruleForm.numberGroup) {
            screenMode = 123;
            forward = false;
            startWorker();
        } else {
            screenMode = 121;
            forward = false;
            startWorker();
        }
        clearRuleForm();
    }

    /**
     * For the type field, at least one type must be ticked. With ruleValueIndex -1, a new rule is
     * added to the group chosen in the form. Otherwise the rule at ruleGroupIndex and
     * ruleValueIndex is replaced and the rules screen refocuses it. The form is dropped in both
     * cases.
     */
    private void saveRuleForm() {
        if (ruleForm.fieldGroup.getSelectedIndex() == 4) {
            boolean[] flags = new boolean[TrackInfo.extensions.length];
            ruleForm.typeGroup.getSelectedFlags(flags);
            boolean any = false;
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                AppController.showAlert(StringTable.strings[113], StringTable.strings[115], null);
                return;
            }
        }
        if (ruleValueIndex == -1) {
            if (selectedRow != -1) {
                if (ruleForm.fieldGroup.getSelectedIndex() != 4) {
                    player.library.addRule(selectedRow, ruleForm.numberGroup.getSelectedIndex(),
                            (byte) ruleForm.conditionGroup.getSelectedIndex(),
                            (byte) ruleForm.fieldGroup.getSelectedIndex(), ruleForm.valueField.getString());
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int length = TrackInfo.extensions.length;
                    for (int i = 0; i < length; i++) {
                        if (ruleForm.typeGroup.isSelected(i)) {
                            buffer.append(new StringBuffer().append(ruleForm.typeGroup.getString(i)).append(";")
                                    .toString());
                        }
                    }
                    // Removes the trailing separator, so ticked A and B give "A;B;" and then
                    // "A;B". The tick check above makes sure the buffer is not empty here.
                    buffer.deleteCharAt(buffer.length() - 1);
                    player.library.addRule(selectedRow, ruleForm.numberGroup.getSelectedIndex(),
                            (byte) ruleForm.conditionGroup.getSelectedIndex(),
                            (byte) ruleForm.fieldGroup.getSelectedIndex(), buffer.toString());
                }
                AppController.display.setCurrent(AppController.mainCanvas);
                screenMode = 123;
                forward = false;
                startWorker();
            }
        } else if (selectedRow != -1) {
            if (ruleForm.fieldGroup.getSelectedIndex() != 4) {
                player.library.setListItem(selectedRow, ruleGroupIndex, ruleValueIndex,
                        (byte) ruleForm.conditionGroup.getSelectedIndex(),
                        (byte) ruleForm.fieldGroup.getSelectedIndex(), ruleForm.valueField.getString());
            } else {
                StringBuffer buffer = new StringBuffer();
                int length = TrackInfo.extensions.length;
                for (int i = 0; i < length; i++) {
                    if (ruleForm.typeGroup.isSelected(i)) {
                        buffer.append(new StringBuffer().append(ruleForm.typeGroup.getString(i)).append(";")
                                .toString());
                    }
                }
                buffer.deleteCharAt(buffer.length() - 1);
                player.library.setListItem(selectedRow, ruleGroupIndex, ruleValueIndex,
                        (byte) ruleForm.conditionGroup.getSelectedIndex(),
                        (byte) ruleForm.fieldGroup.getSelectedIndex(), buffer.toString());
            }
            AppController.display.setCurrent(AppController.mainCanvas);
            screenMode = 121;
            focusIndex = ruleValueIndex;
            forward = false;
            startWorker();
        }
        ruleValueIndex = -1;
        clearRuleForm();
        System.gc();
    }

    private void clearRuleForm() {
        ruleForm = null;
        ruleFormOkCommand = null;
        ruleFormCancelCommand = null;
    }

    /**
     * Opens the rule groups screen at its first group. ruleListMode has already chosen edit or
     * remove.
     */
    private void showRuleGroupsScreen() {
        screenMode = 122;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * One row per rule group, labelled with a group word and its number counted from 1.
     */
    private void showRuleGroups() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[119]);
        if (selectedRow != -1) {
            int count = player.library.getList(selectedRow).children.size();
            for (int i = 0; i < count; i++) {
                player.playbackView.addItem(
                        new StringBuffer().append(StringTable.strings[96]).append(i + 1).toString(), " >", -1);
            }
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * The selected row is the group index passed to showRuleValuesOf.
     */
    private void openRuleGroup() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        showRuleValuesOf(index);
    }

    private void backFromRuleGroups() {
        screenMode = 123;
        forward = false;
        startWorker();
    }

    /**
     * Stores the group for showRuleValues, pickRuleValue and saveRuleForm, then opens its rules
     * screen.
     */
    private void showRuleValuesOf(int ruleGroupIndex) {
        this.ruleGroupIndex = ruleGroupIndex;
        screenMode = 121;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * The header follows ruleListMode (remove or edit). Rows come from RuleFilter.describeRule for
     * the chosen group. The left key returns straight to the rules screen.
     */
    private void showRuleValues() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        if (ruleListMode == 2) {
            player.playbackView.setHeader(StringTable.strings[110]);
        } else {
            player.playbackView.setHeader(StringTable.strings[109]);
        }
        if (selectedRow != -1) {
            PlaylistItem smart = player.library.getList(selectedRow);
            String[] values;
            if ((values = RuleFilter.describeRule(smart, ruleGroupIndex)) != null) {
                for (int i = 0; i < values.length; i++) {
                    player.playbackView.addItem(values[i], null, -1);
                }
            }
        }
        ruleValueBackCommand = new Command(StringTable.strings[41], Command.OK, 1);
        player.playbackView.setLeftCommand(ruleValueBackCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * In remove mode the rule is removed at once, and a list left empty goes back to the groups
     * screen. Otherwise the rule's operator, field and value, held in three parallel vectors of
     * the group, fill an edit form. ruleValueIndex is set after showRuleForm so that saveRuleForm
     * treats the form as an edit.
     */
    private void pickRuleValue() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        if (ruleListMode == 2) {
            player.library.removeListItem(selectedRow, ruleGroupIndex, index);
            player.playbackView.removeTrack(index);
            if (player.playbackView.getListSize() < 1) {
                backFromRuleValues();
            }
            player.playbackView.showMessage(StringTable.strings[120]);
            return;
        }
        focusIndex = index;
        PlaylistItem smart;
        if ((smart = player.library.getList(playlistIndex)) != null) {
            VectorHolder group = (VectorHolder) smart.children.elementAt(ruleGroupIndex);
            showRuleForm(true, 0, ((Byte) group.operators.elementAt(index)).byteValue(),
                    ((Byte) group.fields.elementAt(index)).byteValue(),
                    (String) group.values.elementAt(index));
            ruleValueIndex = index;
        }
    }

    /**
     * Goes straight back to the rules screen, skipping the groups screen.
     */
    private void backFromRuleValuesToRules() {
        screenMode = 123;
        forward = false;
        startWorker();
    }

    /**
     * Returns to the groups screen on the row of the group just shown.
     */
    private void backFromRuleValues() {
        screenMode = 122;
        focusIndex = ruleGroupIndex;
        forward = false;
        startWorker();
        clearRuleValueCommand();
    }

    private void clearRuleValueCommand() {
        ruleValueBackCommand = null;
    }

    /**
     * The favorites call also fills library.selectedIndices, which play and pick use to turn rows
     * into tracks. A pendingIndex left by a pick or rename refocuses its row once.
     */
    private void showFavorites() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[13]);
        String[] titles;
        if ((titles = player.library.favoriteNames()) != null) {
            for (int i = 0; i < titles.length; i++) {
                player.playbackView.addItem(titles[i], null, 4);
            }
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        favoriteInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        favoriteRenameCommand = new Command(StringTable.strings[122], Command.OK, 0);
        favoriteRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(favoriteInfoCommand);
        player.playbackView.addCommand(addToCommand);
        player.playbackView.addCommand(favoriteRenameCommand);
        player.playbackView.addCommand(favoriteRemoveCommand);
        if (pendingIndex != -1) {
            focusIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    /**
     * Queues all favorites and plays the chosen row, one-based.
     */
    private void playFavorite() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.playback.addSelection(player.library.selectedIndices);
        player.playback.playIndex(index + 1, true);
        player.showFullScreen();
        player.playbackView.refresh();
        clearFavoriteCommands();
    }

    /**
     * Returns home with focus on row 5, the favorites row.
     */
    private void backFromFavorites() {
        screenMode = 0;
        forward = false;
        focusIndex = 5;
        startWorker();
        clearFavoriteCommands();
    }

    private void clearFavoriteCommands() {
        favoriteInfoCommand = null;
        favoriteRenameCommand = null;
        favoriteRemoveCommand = null;
    }

    /**
     * Maps the selected row to its track and keeps the row in pendingIndex for refocusing.
     */
    private int[] pickFavoriteTrack() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return null;
        }
        int[] indices = new int[1];
        indices[0] = player.library.selectedIndices[index];
        pendingIndex = index;
        return indices;
    }

    /**
     * Opens details for the selected favorite and returns to screen 5, with pendingIndex keeping
     * the row.
     */
    private void showFavoriteInfo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        int[] tracks;
        if ((tracks = pickFavoriteTrack()) != null && tracks.length > 0) {
            pendingIndex = index;
            showTrackDetails(tracks[0], screenMode);
            clearArtistTrackCommands();
        }
    }

    /**
     * Removes the favorite and its row in place, then calls favoriteNames again.
     */
    private void removeFavorite() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        player.library.removeFavorite(index);
        player.playbackView.removeTrack(index);
        player.library.favoriteNames();
    }

    /**
     * The box allows up to 255 characters and starts with the current name. pendingIndex records
     * which favorite is renamed.
     */
    private void showFavoriteRenameBox() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        pendingIndex = index;
        favoriteRenameBox = new TextBox(StringTable.strings[127], player.playbackView.getItemText(index), 255,
                TextField.ANY);
        favoriteRenameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        favoriteRenameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        favoriteRenameBox.addCommand(favoriteRenameOkCommand);
        favoriteRenameBox.addCommand(favoriteRenameCancelCommand);
        favoriteRenameBox.setCommandListener(this);
        AppController.display.setCurrent(favoriteRenameBox);
        player.playbackView.refresh();
        clearFavoriteCommands();
    }

    /**
     * An empty name is ignored. Otherwise the favorite at pendingIndex is renamed and the list is
     * rebuilt, which refocuses that row.
     */
    private void confirmFavoriteRename() {
        String s;
        if ((s = favoriteRenameBox.getString()) != null && s.length() > 0) {
            player.library.renameFavorite(pendingIndex, s);
            closeFavoriteRename();
        }
    }

    /**
     * Drops the rename box and rebuilds the favorites screen.
     */
    private void closeFavoriteRename() {
        favoriteRenameBox = null;
        favoriteRenameOkCommand = null;
        favoriteRenameCancelCommand = null;
        AppController.display.setCurrent(AppController.mainCanvas);
        screenMode = 5;
        forward = false;
        startWorker();
    }

    /**
     * Opens the add-to menu for the given library tracks; null does nothing. The now-playing row
     * is hidden when the tracks come from the queue itself or from the player (return -1). The
     * favorites row is hidden for screens 1, 2, 5, 6, 7 and 10.
     */
    public final void showAddTo(int[] addTracks, byte addReturnMode) {
        if (addTracks != null) {
            this.addTracks = null;
            this.addTracks = addTracks;
            this.addReturnMode = addReturnMode;
            addMenuVariant = 0;
            if (addReturnMode == 8 & playlistIndex == -1) {
                addMenuVariant = 1;
            } else if (addReturnMode == -1) {
                addMenuVariant = 1;
            } else if (addReturnMode == 1 | addReturnMode == 5 | addReturnMode == 2 | addReturnMode == 10
                    | addReturnMode == 6 | addReturnMode == 7) {
                addMenuVariant = 2;
            }
            screenMode = 120;
            focusIndex = 0;
            forward = true;
            startWorker();
        }
    }

    /**
     * Full layout: row 0 now playing, row 1 favorites, row 2 new playlist, then a separator on row
     * 3 and playlists from row 4 when any exist. addMenuVariant leaves out one of the first two
     * rows.
     */
    private void buildAddTo() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[34]);
        if (addMenuVariant != 1) {
            player.playbackView.addItem(StringTable.strings[124], null, 0);
        }
        if (addMenuVariant != 2) {
            player.playbackView.addItem(StringTable.strings[13], null, 4);
        }
        player.playbackView.addItem(StringTable.strings[125], null, 5);
        String[] names;
        if ((names = player.library.getPlaylistNames()) != null && names.length > 0) {
            player.playbackView.addItem("-", "-", -1);
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], null, 5);
            }
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Maps the chosen row back to the full layout and acts on it. For example, with favorites
     * hidden, row 3 becomes 4, the first playlist. The separator (3) does nothing. Every choice
     * except new playlist returns at once.
     */
    private void applyAddTo() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) == -1) {
            return;
        }
        // Hidden entries shift the positions of the ones below them.
        if (addMenuVariant == 1) {
            index++;
        } else if (addMenuVariant == 2 && index > 0) {
            index++;
        }
        if (index == 0) {
            player.playback.appendTracks(addTracks);
        } else if (index == 1) {
            player.library.addFavorites(addTracks);
        } else {
            if (index == 2) {
                showAddPlaylistBox();
                return;
            }
            if (index > 3) {
                player.library.addToPlaylist(player, index - 4, addTracks);
            }
        }
        finishAddTo();
    }

    /**
     * -1 returns to the full-screen player, and any other value rebuilds the screen the tracks
     * came from. The pending tracks are dropped.
     */
    private void finishAddTo() {
        if (addReturnMode == -1) {
            player.showFullScreen();
            player.playbackView.refresh();
        } else {
            screenMode = addReturnMode;
            forward = false;
            startWorker();
        }
        clearAddTracks();
    }

    /**
     * The box starts with a default name and allows up to 40 characters. The tracks stay in
     * addTracks until it closes.
     */
    private void showAddPlaylistBox() {
        inputBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, TextField.ANY);
        addPlaylistOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        addPlaylistCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        inputBox.addCommand(addPlaylistOkCommand);
        inputBox.addCommand(addPlaylistCancelCommand);
        inputBox.setCommandListener(this);
        AppController.display.setCurrent(inputBox);
    }

    /**
     * An empty name is ignored and a false result from addPlaylist shows the name alert. On
     * success the pending tracks go into the new playlist, which is the last one, and the menu
     * closes as finishAddTo does.
     */
    private void confirmAddPlaylist() {
        String name;
        if ((name = inputBox.getString()) != null && name.length() > 0) {
            if (player.library.addPlaylist(player, name)) {
                player.library.addToPlaylist(player, player.library.playlistCount() - 1, addTracks);
                clearAddPlaylistBox();
                AppController.display.setCurrent(AppController.mainCanvas);
                finishAddTo();
                return;
            }
            AppController.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * Returns to the add-to menu, which still holds the tracks.
     */
    private void cancelAddPlaylist() {
        clearAddPlaylistBox();
        AppController.display.setCurrent(AppController.mainCanvas);
    }

    private void clearAddPlaylistBox() {
        inputBox = null;
        addPlaylistOkCommand = null;
        addPlaylistCancelCommand = null;
    }

    private void clearAddTracks() {
        addTracks = null;
    }

    /**
     * Opens the tools menu at its first row.
     */
    private void showToolsMenu() {
        screenMode = 100;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * Row 0 opens the skin menu, row 1 is a separator, row 2 the library reset and row 3 the
     * read-me.
     */
    private void buildToolsMenu() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[22]);
        player.playbackView.addItem(StringTable.strings[21], " >", -1);
        player.playbackView.addItem("-", "-", -1);
        player.playbackView.addItem(StringTable.strings[180], null, -1);
        player.playbackView.addItem(StringTable.strings[212], null, -1);
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * The separator row does nothing. The read-me is opened with focus 3, which backToTools also
     * uses to come back to that row.
     */
    private void handleToolsOption() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            if (index == 0) {
                screenMode = 103;
                focusIndex = 0;
                forward = true;
                startWorker();
                return;
            }
            if (index == 2) {
                screenMode = 106;
                focusIndex = 0;
                forward = true;
                startWorker();
                return;
            }
            if (index == 3) {
                screenMode = 119;
                focusIndex = 3;
                forward = true;
                startWorker();
            }
        }
    }

    /**
     * Returns home with focus on row 0.
     */
    private void backFromTools() {
        screenMode = 0;
        focusIndex = 0;
        forward = false;
        startWorker();
    }

    /**
     * One label and value line describes the reset. The left key confirms it, and back returns to
     * tools.
     */
    private void showResetPrompt() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[181]);
        player.playbackView.addItem(new StringBuffer().append(StringTable.strings[181]).append(":").toString(),
                StringTable.strings[182], -1);
        clearLibraryCommand = new Command(StringTable.strings[157], Command.OK, 0);
        player.playbackView.setLeftCommand(clearLibraryCommand);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Empties the queue and the whole library on the calling thread, then returns to tools.
     */
    private void resetLibrary() {
        player.playbackView.overlayActive = true;
        AppController.mainCanvas.repaint();
        player.playback.clearPlaylist();
        player.library.clearAll();
        backFromReset();
    }

    /**
     * Returns to tools with focus on row 2, the reset row, and drops scanStartCommand.
     */
    private void backFromReset() {
        screenMode = 100;
        forward = false;
        focusIndex = 2;
        startWorker();
        dropScanStartCommand();
    }

    private void dropScanStartCommand() {
        scanStartCommand = null;
    }

    /**
     * Row 0 picks a skin file, row 1 shows skin info and row 2 is a separator. With a skin loaded,
     * row 3 reverts to the default and row 4 marks the current skin with "*". Without one, row 3
     * marks the default as current.
     */
    private void showSkinMenu() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[57]);
        player.playbackView.addItem(StringTable.strings[129], " >", -1);
        player.playbackView.addItem(StringTable.strings[215], null, -1);
        player.playbackView.addItem("-", "-", -1);
        if (player.skinName != null) {
            player.playbackView.addItem(StringTable.strings[128], null, -1);
            player.playbackView.addItem(new StringBuffer().append("* ").append(player.skinName).toString(), null, -1);
        } else {
            player.playbackView.addItem(new StringBuffer().append("* ").append(StringTable.strings[128]).toString(),
                    null, -1);
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Row 0 opens a single-file picker for skin files in the last skin folder. Row 1 shows skin
     * info. Row 3, which only acts while a custom skin is loaded, loads the default skin on a
     * separate thread, with load errors ignored, and rebuilds this menu.
     */
    private void handleSkinOption() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            if (index == 0) {
                skinPickedCommand = null;
                skinPickedCommand = new Command("", Command.OK, 0);
                forward = true;
                screenMode = 127;
                forward = true;
                openPicker(skinPickedCommand, this, SkinLoader.fileExtensions, false, lastSkinFolder, 1);
                return;
            }
            if (index == 1) {
                screenMode = 55;
                focusIndex = 0;
                forward = true;
                startWorker();
                return;
            }
            if (index == 3 && player.skinName != null) {
                Thread thread = new Thread(new Runnable() {
                    public final void run() {
                        player.playbackView.overlayActive = true;
                        AppController.mainCanvas.repaint();
                        try {
                            player.loadSkin(null, false);
                        } catch (Exception ex) {
                        }
                        player.skinName = null;
                        showSkinMenu();
                        player.playbackView.overlayActive = false;
                        AppController.mainCanvas.repaint();
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Returns to tools with focus on row 0, the skin row.
     */
    private void backFromSkinMenu() {
        screenMode = 100;
        focusIndex = 0;
        forward = false;
        startWorker();
    }

    /**
     * A picked file is stored in pendingSkin, and the skin info screen loads it; the picker folder
     * is saved as lastSkinFolder. A cancel or an empty pick returns to the skin menu. selections
     * is read before clearPicker drops it.
     */
    private void onSkinPicked() {
        skinPickedCommand = null;
        pendingSkin = null;
        if (selections != null) {
            if (selections.size() > 0) {
                lastSkinFolder = currentPath;
                new SaveData().saveFolders(lastMediaFolder, lastSkinFolder);
                screenMode = 55;
                pendingSkin = (String) selections.elementAt(0);
            } else {
                screenMode = 103;
            }
        } else {
            screenMode = 103;
        }
        focusIndex = 0;
        forward = false;
        startWorker();
        clearPicker();
    }

    /**
     * Opens the settings menu at its first row.
     */
    private void showSettingsMenu() {
        screenMode = 101;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * Row 0 opens the general form, row 1 the display form and row 2 the folder list.
     */
    private void buildSettingsMenu() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[23]);
        player.playbackView.addItem(StringTable.strings[132], null, 11);
        player.playbackView.addItem(StringTable.strings[133], null, 11);
        player.playbackView.addItem(StringTable.strings[134], null, 11);
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Rows 0 and 1 replace the canvas with a form. Row 2 opens the folder list screen.
     */
    private void handleSettingsOption() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            if (index == 0) {
                showGeneralForm();
                return;
            }
            if (index == 1) {
                showDisplayForm();
                return;
            }
            if (index == 2) {
                screenMode = 102;
                focusIndex = 0;
                forward = true;
                startWorker();
            }
        }
    }

    /**
     * Returns home with focus on row 0.
     */
    private void backFromSettingsMenu() {
        screenMode = 0;
        focusIndex = 0;
        forward = false;
        startWorker();
    }

    /**
     * The OK and cancel commands of the form come back through commandAction.
     */
    private void showGeneralForm() {
        settingsForm = new SettingsForm();
        settingsOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        settingsCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        settingsForm.addCommand(settingsOkCommand);
        settingsForm.addCommand(settingsCancelCommand);
        settingsForm.setCommandListener(this);
        AppController.display.setCurrent(settingsForm);
        player.playbackView.refresh();
    }

    /**
     * Returns to the settings menu on row 0 and drops the form.
     */
    private void closeGeneralForm() {
        AppController.display.setCurrent(AppController.mainCanvas);
        screenMode = 101;
        focusIndex = 0;
        forward = false;
        startWorker();
        settingsForm = null;
        settingsOkCommand = null;
        settingsCancelCommand = null;
    }

    /**
     * Copies the form's choices into the static AppController settings, then saves them. A save
     * failure is ignored, and the new values stay active for this session.
     */
    private void applyGeneralForm() {
        AppController.slideAnimation = settingsForm.effectsGroup.isSelected(0);
        AppController.tagSource = (byte) settingsForm.tagSourceGroup.getSelectedIndex();
        AppController.titlesFromPlaylist = settingsForm.optionsGroup.isSelected(0);
        AppController.titlesFromFileNames = settingsForm.optionsGroup.isSelected(1);
        AppController.alternativeScan = settingsForm.optionsGroup.isSelected(2);
        AppController.clockOffset = (byte) settingsForm.clockGroup.getSelectedIndex();
        try {
            new SaveData().saveSettings();
        } catch (Exception ex) {
        }
        closeGeneralForm();
    }

    /**
     * The OK and cancel commands of the form come back through commandAction.
     */
    private void showDisplayForm() {
        displayForm = new SettingsForm2();
        displayOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        displayCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        displayForm.addCommand(displayOkCommand);
        displayForm.addCommand(displayCancelCommand);
        displayForm.setCommandListener(this);
        AppController.display.setCurrent(displayForm);
        player.playbackView.refresh();
    }

    /**
     * Returns to the settings menu on row 1 and drops the form.
     */
    private void closeDisplayForm() {
        AppController.display.setCurrent(AppController.mainCanvas);
        screenMode = 101;
        focusIndex = 1;
        forward = false;
        startWorker();
        displayForm = null;
        displayOkCommand = null;
        displayCancelCommand = null;
    }

    /**
     * Copies the display choices into the static settings and refreshes the item labels of the
     * menu screen. It then saves the settings and ignores any failure.
     */
    private void applyDisplayForm() {
        AppController.playOnStart = displayForm.interfaceGroup.isSelected(0);
        AppController.showBitrateInfo = displayForm.interfaceGroup.isSelected(1);
        AppController.showTimeLeft = displayForm.interfaceGroup.isSelected(2);
        AppController.scrollingText = displayForm.interfaceGroup.isSelected(3);
        player.menuScreen.updateItemLabels();
        AppController.showAlbumArt = displayForm.lcdGroup.isSelected(0);
        AppController.coverFromFolder = displayForm.lcdGroup.isSelected(1);
        AppController.seekStepMode = (byte) displayForm.seekStepGroup.getSelectedIndex();
        try {
            new SaveData().saveSettings();
        } catch (Exception ex) {
        }
        closeDisplayForm();
    }

    /**
     * A picked folder is applied here, as new when folderIndex is -1 or in place of that row
     * otherwise. Both are then reset, and the list is rebuilt from the library's folder paths.
     */
    private void showFolders() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[134]);
        if (pendingFolder != null & folderIndex == -1) {
            player.library.addRecentPath(pendingFolder);
            pendingFolder = null;
        } else if (folderIndex != -1 & pendingFolder != null) {
            player.library.setRecentPath(folderIndex, pendingFolder);
        }
        pendingFolder = null;
        folderIndex = -1;
        String[] names;
        if ((names = player.library.getRecentPaths()) != null) {
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], null, 8);
            }
        }
        folderEditCommand = new Command(StringTable.strings[93], Command.OK, 0);
        folderAddCommand = new Command(StringTable.strings[153], Command.OK, 0);
        folderRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        // Made once and kept while the picker is open, because the picker reports back with this
        // same object. Only backFromFolders drops it.
        if (folderPickedCommand == null) {
            folderPickedCommand = new Command(StringTable.strings[67], Command.OK, 0);
        }
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setRightCommand(backCommand);
        addFolderCommands();
    }

    /**
     * The edit command on OK and the remove command appear only while the list has rows. Add is
     * always offered.
     */
    private void addFolderCommands() {
        player.playbackView.clearCommands();
        int count = player.playbackView.getItemCount();
        player.playbackView.addCommand(folderAddCommand);
        if (count > 0) {
            player.playbackView.setCenterCommand(folderEditCommand);
            player.playbackView.addCommand(folderRemoveCommand);
            return;
        }
        player.playbackView.setCenterCommand(null);
    }

    /**
     * Remembers the row to replace and opens a folder picker at the root.
     */
    private void editFolder() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            folderIndex = index;
            screenMode = 127;
            forward = true;
            openPicker(folderPickedCommand, this, null, true, "/", 0);
            clearFolderCommands();
        }
    }

    /**
     * Returns to the settings menu on row 2 and drops all folder commands, including
     * folderPickedCommand.
     */
    private void backFromFolders() {
        screenMode = 101;
        focusIndex = 2;
        forward = false;
        startWorker();
        clearFolderCommands();
        folderPickedCommand = null;
    }

    /**
     * folderIndex stays -1, so showFolders adds the picked folder as a new entry.
     */
    private void addFolder() {
        screenMode = 127;
        forward = true;
        openPicker(folderPickedCommand, this, null, true, "/", 0);
        clearFolderCommands();
    }

    /**
     * The first picked folder becomes pendingFolder. A cancel or an empty pick leaves it null, so
     * showFolders changes nothing.
     */
    private void onFolderPicked() {
        if (selections != null && selections.size() > 0) {
            pendingFolder = (String) selections.elementAt(0);
            clearPicker();
        } else {
            pendingFolder = null;
            clearPicker();
        }
        screenMode = 102;
        focusIndex = 0;
        forward = false;
        startWorker();
    }

    /**
     * Removes the folder and its row in place, then updates the commands for the new row count.
     */
    private void removeFolder() {
        int index;
        if ((index = player.playbackView.getSelectedIndex()) != -1) {
            player.library.removeRecentPath(index);
            player.playbackView.removeTrack(index);
            addFolderCommands();
        }
    }

    private void clearFolderCommands() {
        folderEditCommand = null;
        folderAddCommand = null;
        folderRemoveCommand = null;
    }

    /**
     * Opens the scan prompt, a single explanatory page whose left key starts the scan.
     */
    private void showScanPrompt() {
        screenMode = 104;
        forward = true;
        focusIndex = 0;
        startWorker();
    }

    /**
     * One label and value line explains the scan. scanStartCommand on the left key moves on to the
     * progress screen.
     */
    private void buildScanPrompt() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[154]);
        player.playbackView.addItem(new StringBuffer().append(StringTable.strings[155]).append(":").toString(),
                StringTable.strings[156], -1);
        scanStartCommand = new Command(StringTable.strings[157], Command.OK, 0);
        player.playbackView.setLeftCommand(scanStartCommand);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Returns home with focus on row 0. finishScan also uses it to leave the progress screen.
     */
    private void backFromScanPrompt() {
        screenMode = 0;
        forward = false;
        focusIndex = 0;
        startWorker();
        clearScanPromptCommand();
    }

    private void clearScanPromptCommand() {
        scanStartCommand = null;
    }

    /**
     * Opens the progress screen. Building that screen starts the scan.
     */
    private void startScan() {
        screenMode = 105;
        forward = true;
        focusIndex = 0;
        startWorker();
    }

    /**
     * Uses view mode 2 with an empty slider text. The close key ends the scan through finishScan,
     * and the scan starts as soon as the screen is built.
     */
    private void showScanProgress() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 2);
        player.playbackView.setHeader(StringTable.strings[155]);
        player.playbackView.setSliderText("");
        scanCloseCommand = new Command(StringTable.strings[75], Command.OK, 0);
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(scanCloseCommand);
        player.playbackView.clearCommands();
        runScan();
    }

    // Stops playback while the library is rescanned and resumes it afterwards.
    private void runScan() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                // The play state and the position are read before reset. Playback restarts from
                // that position only when syncWithDisk reports a change.
                boolean wasPlaying = player.playback.isStarted();
                player.playback.updatePosition();
                int position = (int) player.playback.position;
                player.playback.reset(true);
                boolean changed = player.library.syncWithDisk(player);
                finishScan();
                if (changed) {
                    player.playback.playFrom(wasPlaying, position);
                }
            }
        });
        thread.start();
    }

    /**
     * Called by the scan thread when it is done and by the close command. It sets the library's
     * cancelled flag and drops the close command.
     */
    private void finishScan() {
        player.library.cancelled = true;
        if (screenMode == 105) { // a scan closed by the user leaves the screen the user has moved to
            backFromScanPrompt();
        }
        clearScanProgressCommand();
    }

    private void clearScanProgressCommand() {
        scanCloseCommand = null;
    }

    /**
     * kind 1 or 2 picks the label and text of the first row, and other values leave that row
     * empty. The second row adds fixed lines after text 3. The page returns to returnMode, where
     * -1 means the player.
     */
    public final void showHelp(int kind, byte returnMode) {
        String[] labels = new String[4];
        String[] values = new String[4];
        AboutInfo info = new AboutInfo();
        if (kind == 1) {
            labels[0] = new StringBuffer().append(StringTable.strings[161]).append(":").toString();
            values[0] = info.textFor(1);
        } else if (kind == 2) {
            labels[0] = new StringBuffer().append(StringTable.strings[162]).append(":").toString();
            values[0] = info.textFor(2);
        }
        labels[1] = new StringBuffer().append(StringTable.strings[163]).append(":").toString();
        StringBuffer buffer = new StringBuffer().append(info.textFor(3)).append("\n");
        values[1] = buffer.append("R100000000001\nU200000000002\nZ300000000003\nE400000000004").append("\n\n")
                .toString();
        labels[2] = new StringBuffer().append(StringTable.strings[164]).append(":").toString();
        values[2] = info.textFor(4);
        labels[3] = new StringBuffer().append(StringTable.strings[165]).append(":").toString();
        values[3] = info.textFor(5);
        showInfoScreen(StringTable.strings[20], labels, values, returnMode);
    }

    /**
     * Public entry to the equalizer menu, at row 0.
     */
    public final void openEqualizerMenu() {
        screenMode = 20;
        focusIndex = 0;
        forward = true;
        startWorker();
    }

    /**
     * Uses view mode 3. All of its commands are ITEM commands in the option menu, and the right
     * key leaves to the full-screen player.
     */
    private void showEqualizerMenu() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 3);
        player.playbackView.setHeader(StringTable.strings[35]);
        equalizerOnOffCommand = new Command(StringTable.strings[192], Command.ITEM, 0);
        defaultPresetCommand = new Command(StringTable.strings[195], Command.ITEM, 0);
        presetsCommand = new Command(StringTable.strings[193], Command.ITEM, 0);
        savePresetCommand = new Command(StringTable.strings[194], Command.ITEM, 0);
        equalizerDoneCommand = new Command(StringTable.strings[41], Command.ITEM, 0);
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(equalizerDoneCommand);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(equalizerOnOffCommand);
        player.playbackView.addCommand(defaultPresetCommand);
        player.playbackView.addCommand(presetsCommand);
        player.playbackView.addCommand(savePresetCommand);
    }

    /**
     * Refused with an alert while a named preset is selected. Otherwise it asks for a name of up
     * to 15 characters.
     */
    private void showPresetNameBox() {
        if (player.equalizer != null) {
            if (EqualizerController.selectedPreset != null) {
                AppController.showAlert(StringTable.strings[194], StringTable.strings[206], null);
                return;
            }
            presetNameBox = new TextBox(StringTable.strings[53], StringTable.strings[207], 15, TextField.ANY);
            presetNameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            presetNameCancelCommand = new Command(StringTable.strings[46], Command.BACK, 1);
            presetNameBox.addCommand(presetNameOkCommand);
            presetNameBox.addCommand(presetNameCancelCommand);
            presetNameBox.setCommandListener(this);
            AppController.display.setCurrent(presetNameBox);
        }
    }

    /**
     * A non-null error from addPreset keeps the box open and shows it in an alert. Success or
     * cancel closes the box.
     */
    private void confirmPresetName(boolean confirmed) {
        if (confirmed) {
            String error = null;
            if (player.equalizer != null) {
                error = player.equalizer.addPreset(presetNameBox.getString());
            }
            if (error != null) {
                AppController.showAlert(StringTable.strings[194], error, null);
                return;
            }
            closePresetNameBox();
        } else {
            closePresetNameBox();
        }
    }

    /**
     * Shows the canvas again and drops the box and its commands.
     */
    private void closePresetNameBox() {
        AppController.display.setCurrent(AppController.mainCanvas);
        presetNameBox = null;
        presetNameOkCommand = null;
        presetNameCancelCommand = null;
    }

    /**
     * Returns to the full-screen player and drops the equalizer commands.
     */
    private void backFromEqualizerMenu() {
        player.showFullScreen();
        clearEqualizerMenuCommands();
    }

    /**
     * Puts the view back into list mode 0 and drops the menu commands.
     */
    private void clearEqualizerMenuCommands() {
        player.playbackView.setViewMode((byte) 0);
        equalizerOnOffCommand = null;
        defaultPresetCommand = null;
        presetsCommand = null;
        savePresetCommand = null;
        equalizerDoneCommand = null;
    }

    /**
     * Going forward focuses the equalizer's selected preset. Coming back keeps the focusIndex the
     * caller set. Negative values are clamped to 0 in both cases.
     */
    private void openPresetList(boolean forward) {
        screenMode = 21;
        if (forward) {
            focusIndex = player.equalizer.getSelectedIndex();
        }
        if (focusIndex < 0) {
            focusIndex = 0;
        }
        this.forward = forward;
        startWorker();
    }

    /**
     * One row per preset name from the equalizer, with rename and remove in the option menu.
     */
    private void showPresetList() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 0);
        player.playbackView.setHeader(StringTable.strings[202]);
        String[] names;
        if ((names = player.equalizer.getPresetNames()) != null) {
            for (int i = 0; i < names.length; i++) {
                player.playbackView.addItem(names[i], null, -1);
            }
        }
        renamePresetCommand = new Command(StringTable.strings[85], Command.ITEM, 0);
        removePresetCommand = new Command(StringTable.strings[67], Command.ITEM, 0);
        player.playbackView.setLeftCommand(menuCommand);
        player.playbackView.setCenterCommand(okCommand);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
        player.playbackView.addCommand(renamePresetCommand);
        player.playbackView.addCommand(removePresetCommand);
    }

    /**
     * Selects the preset on the highlighted row by its name, then returns to the equalizer menu.
     */
    private void applyPreset() {
        if (player.equalizer != null && player.playbackView.getSelectedIndex() > -1) {
            player.equalizer.selectPreset(player.playbackView.getItemText(player.playbackView.getSelectedIndex()));
        }
        backToEqualizerMenu();
    }

    /**
     * Rows 0 to 4 cannot be renamed and show an alert instead.
     */
    private void renameSelectedPreset() {
        if (player.equalizer != null) {
            int index;
            if ((index = player.playbackView.getSelectedIndex()) < 5) {
                AppController.showAlert(StringTable.strings[193], StringTable.strings[209], null);
                return;
            }
            showPresetRenameBox(player.playbackView.getItemText(index));
        }
    }

    /**
     * Returns to the equalizer menu and drops the preset list commands.
     */
    private void backToEqualizerMenu() {
        screenMode = 20;
        forward = false;
        startWorker();
        clearPresetListCommands();
    }

    private void clearPresetListCommands() {
        removePresetCommand = null;
        renamePresetCommand = null;
    }

    /**
     * The text limit is half of EqualizerState.maxNameLength. renamedPreset keeps the old name for
     * the rename call.
     */
    private void showPresetRenameBox(String presetName) {
        renameBox = null;
        renameBox = new TextBox(StringTable.strings[85], presetName, EqualizerState.maxNameLength / 2, TextField.ANY);
        renameEntryOkCommand = null;
        renameEntryOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        renameEntryFinishCommand = null;
        renameEntryFinishCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        renameBox.setCommandListener(this);
        renameBox.addCommand(renameEntryOkCommand);
        renameBox.addCommand(renameEntryFinishCommand);
        this.renamedPreset = null;
        this.renamedPreset = presetName;
        AppController.display.setCurrent(renameBox);
        player.playbackView.refresh();
    }

    /**
     * An unchanged name just closes the box. A non-null error from renamePreset keeps the box open
     * with an alert. On success the new name replaces renamedPreset so finishRenameEntry focuses
     * it.
     */
    private void confirmRenameEntry() {
        String text;
        if ((text = renameBox.getString()) != null) {
            if (text.equals(renamedPreset)) {
                finishRenameEntry();
                return;
            }
            String error;
            if ((error = player.equalizer.renamePreset(renamedPreset, text)) != null) {
                AppController.showAlert(StringTable.strings[193], error, null);
                return;
            }
            renamedPreset = null;
            renamedPreset = text;
            finishRenameEntry();
        }
    }

    /**
     * findPreset's result minus one becomes the row to focus; for example, a result of 3 focuses
     * row 2. openPresetList(false) keeps that row and clamps a negative value to 0.
     */
    private void finishRenameEntry() {
        focusIndex = player.equalizer.findPreset(renamedPreset) - 1;
        renamedPreset = null;
        AppController.display.setCurrent(AppController.mainCanvas);
        openPresetList(false);
        renameEntryOkCommand = null;
        renameEntryFinishCommand = null;
        renameBox = null;
    }

    /**
     * One label and value page with text 6 from AboutInfo. Back returns to tools on the read-me
     * row.
     */
    private void showReadMe() {
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[212]);
        AboutInfo info = new AboutInfo();
        player.playbackView.addItem(new StringBuffer().append(StringTable.strings[212]).append(":").toString(),
                info.textFor(6), -1);
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Returns to tools with focus on row 3, the read-me row.
     */
    private void backToTools() {
        screenMode = 100;
        forward = false;
        focusIndex = 3;
        startWorker();
    }

    /**
     * Loads pendingSkin first, if one is set. A load error shows an alert and returns to the skin
     * menu. Otherwise the info fields of the active skin are listed, and reading errors just leave
     * the list empty.
     */
    private void showSkinInfo() {
        if (pendingSkin != null) {
            String error = new SkinLoader(player).load(player, pendingSkin, false);
            pendingSkin = null;
            if (error != null) {
                AppController.showAlert(StringTable.strings[57],
                        new StringBuffer().append(StringTable.strings[130]).append("\nException: ").append(error)
                                .toString(),
                        AlertType.ERROR);
                backFromSkinInfo();
                return;
            }
        }
        player.playbackView.refresh();
        player.playbackView.setViewMode((byte) 1);
        player.playbackView.setHeader(StringTable.strings[215]);
        String[] names;
        try {
            names = SkinLoader.readSkinInfo();
        } catch (Exception ex) {
            names = null;
        }
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // Fields of one character or fewer are skipped. Field i is labelled by string
                // entry 216 + i.
                if (names[i] != null && names[i].length() > 1) {
                    player.playbackView.addItem(
                            new StringBuffer().append(StringTable.strings[216 + i]).append(":").toString(),
                            names[i], -1);
                }
            }
        }
        // An empty page gets one placeholder row instead.
        if (player.playbackView.textList.getLineCount() < 1) {
            player.playbackView.addItem(StringTable.strings[24], StringTable.strings[224], -1);
        }
        player.playbackView.setLeftCommand(null);
        player.playbackView.setCenterCommand(null);
        player.playbackView.setRightCommand(backCommand);
        player.playbackView.clearCommands();
    }

    /**
     * Returns to the skin menu with focus on row 1, the info row.
     */
    private void backFromSkinInfo() {
        screenMode = 103;
        forward = false;
        focusIndex = 1;
        startWorker();
    }

    /**
     * Resets the static header text to its starting value.
     */
    public static void cleanup() {
        appName = "KD Player";
    }
}
