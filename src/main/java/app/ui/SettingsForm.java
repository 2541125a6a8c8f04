/*
 * Form with four choice groups preset from AppController static settings. The effects toggle
 * follows slideAnimation and the exclusive tag source follows tagSource. The options group has
 * three checks from titlesFromPlaylist, titlesFromFileNames and alternativeScan. The clock popup
 * has 24 entries selected by clockOffset. The constructor only reads these settings, and the
 * public groups expose the user's choices.
 */
package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form {

    public ChoiceGroup effectsGroup;
    public ChoiceGroup clockGroup;
    public ChoiceGroup tagSourceGroup;
    public ChoiceGroup optionsGroup;

    public SettingsForm() {
        super(StringTable.strings[132]);
        String[] effectsItems = new String[1];
        effectsItems[0] = StringTable.strings[138];
        this.effectsGroup = new ChoiceGroup(StringTable.strings[136] + ":",
                Choice.MULTIPLE, effectsItems, null);
        // The single effects entry is checked when slideAnimation is true.
        this.effectsGroup.setSelectedIndex(0, AppController.slideAnimation);
        append(this.effectsGroup);
        String[] tagSourceItems = new String[3];
        tagSourceItems[0] = StringTable.strings[169];
        tagSourceItems[1] = StringTable.strings[170];
        tagSourceItems[2] = StringTable.strings[171];
        this.tagSourceGroup = new ChoiceGroup(StringTable.strings[141] + ":",
                Choice.EXCLUSIVE, tagSourceItems, null);
        // tagSource is used directly as an index, so it has to be 0, 1 or 2.
        this.tagSourceGroup.setSelectedIndex(AppController.tagSource, true);
        append(this.tagSourceGroup);
        String[] optionsItems = new String[3];
        optionsItems[0] = StringTable.strings[142];
        optionsItems[1] = StringTable.strings[143];
        optionsItems[2] = StringTable.strings[139];
        this.optionsGroup = new ChoiceGroup(StringTable.strings[137] + ":",
                Choice.MULTIPLE, optionsItems, null);
        // Checks 0 to 2 follow the order of the option labels built just above.
        this.optionsGroup.setSelectedIndex(0, AppController.titlesFromPlaylist);
        this.optionsGroup.setSelectedIndex(1, AppController.titlesFromFileNames);
        this.optionsGroup.setSelectedIndex(2, AppController.alternativeScan);
        append(this.optionsGroup);
        String[] clockItems = new String[24];
        // One entry per value 0 to 23, each formatted by TextUtil.formatClock, so clockOffset must
        // lie in that range.
        for (byte i = 0; i < 24; i++) {
            clockItems[i] = TextUtil.formatClock(i);
        }
        this.clockGroup = new ChoiceGroup(StringTable.strings[135] + ":",
                Choice.POPUP, clockItems, null);
        // Appended last, so the form shows effects, tag source, options and then clock.
        this.clockGroup.setSelectedIndex(AppController.clockOffset, true);
        append(this.clockGroup);
    }
}
