package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class SettingsForm extends Form {

    public ChoiceGroup channelGroup;
    public ChoiceGroup presetGroup;
    public ChoiceGroup repeatGroup;
    public ChoiceGroup shuffleGroup;

    public SettingsForm() {
        super(StringTable.strings[132]);
        String[] channelItems = new String[1];
        channelItems[0] = StringTable.strings[138];
        this.channelGroup = new ChoiceGroup(StringTable.strings[136] + ":",
                Choice.MULTIPLE, channelItems, (Image[]) null);
        this.channelGroup.setSelectedIndex(0, AppController.autoAdvance);
        append(this.channelGroup);
        String[] repeatItems = new String[3];
        repeatItems[0] = StringTable.strings[169];
        repeatItems[1] = StringTable.strings[170];
        repeatItems[2] = StringTable.strings[171];
        this.repeatGroup = new ChoiceGroup(StringTable.strings[141] + ":",
                Choice.EXCLUSIVE, repeatItems, (Image[]) null);
        this.repeatGroup.setSelectedIndex(AppController.layoutMode, true);
        append(this.repeatGroup);
        String[] shuffleItems = new String[3];
        shuffleItems[0] = StringTable.strings[142];
        shuffleItems[1] = StringTable.strings[143];
        shuffleItems[2] = StringTable.strings[139];
        this.shuffleGroup = new ChoiceGroup(StringTable.strings[137] + ":",
                Choice.MULTIPLE, shuffleItems, (Image[]) null);
        this.shuffleGroup.setSelectedIndex(0, AppController.useSelectionTitle);
        this.shuffleGroup.setSelectedIndex(1, AppController.vibrate);
        this.shuffleGroup.setSelectedIndex(2, AppController.swapKeys);
        append(this.shuffleGroup);
        String[] presetItems = new String[24];
        for (byte i = 0; i < 24; i++) {
            presetItems[i] = TextUtil.formatClock(i);
        }
        this.presetGroup = new ChoiceGroup(StringTable.strings[135] + ":",
                4, presetItems, (Image[]) null);
        this.presetGroup.setSelectedIndex(AppController.displayMode, true);
        append(this.presetGroup);
    }
}
