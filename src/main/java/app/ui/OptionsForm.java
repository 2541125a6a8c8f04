/*
 * Form for entering a search condition: an optional number popup, a field popup, a condition popup
 * and a text value. The form listens to its own items and rebuilds itself when the field choice
 * changes. Field entries 0 to 3 keep the condition and value, and entry 3 makes the value numeric
 * and relabels two conditions. Entry 4 replaces the condition and value with a multiple-choice
 * group of TrackInfo.extensions.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class OptionsForm extends Form implements ItemStateListener {

    public ChoiceGroup fieldGroup;
    public ChoiceGroup numberGroup;
    public TextField valueField;
    public ChoiceGroup conditionGroup;
    public ChoiceGroup typeGroup;

    /**
     * hideNumber leaves out the number popup. maxNumber gives its entries: with 3 they are
     * strings[98], then strings[96] joined with "1", "2" and "3".
     */
    public OptionsForm(boolean hideNumber, int maxNumber) {
        super(StringTable.strings[113]);
        this.setItemStateListener(this);
        if (!hideNumber) {
            String[] numbers = new String[maxNumber + 1];
            numbers[0] = StringTable.strings[98];
            for (int ctr = 0; ctr < maxNumber; ctr++) {
                numbers[ctr + 1] = StringTable.strings[96] + (ctr + 1);
            }
            this.numberGroup = new ChoiceGroup(StringTable.strings[97],
                    ChoiceGroup.POPUP, numbers, (Image[]) null);
        }
        String[] fieldNames = new String[5];
        fieldNames[0] = StringTable.strings[52];
        fieldNames[1] = StringTable.strings[54];
        fieldNames[2] = StringTable.strings[53];
        fieldNames[3] = StringTable.strings[116];
        fieldNames[4] = StringTable.strings[117];
        this.fieldGroup = new ChoiceGroup(StringTable.strings[114],
                ChoiceGroup.POPUP, fieldNames, (Image[]) null);
        String[] conditionNames = new String[3];
        conditionNames[0] = StringTable.strings[101];
        conditionNames[1] = StringTable.strings[102];
        conditionNames[2] = StringTable.strings[103];
        this.conditionGroup = new ChoiceGroup(StringTable.strings[100],
                ChoiceGroup.POPUP, conditionNames, (Image[]) null);
        this.valueField = new TextField(StringTable.strings[104], "",
                255, TextField.ANY);
        // Built here but appended only when field entry 4 is chosen.
        this.typeGroup = new ChoiceGroup(StringTable.strings[117] + ":",
                ChoiceGroup.MULTIPLE, TrackInfo.extensions, (Image[]) null);
        if (!hideNumber) {
            this.append(this.numberGroup);
        }
        this.append(this.fieldGroup);
        this.append(this.conditionGroup);
        this.append(this.valueField);
    }

    public final void itemStateChanged(Item e) {
        if (e == this.fieldGroup) {
            int sel = this.fieldGroup.getSelectedIndex();
            int size = this.size();
            // baseIndex is the item count of the layout in which typeGroup replaced condition and
            // value: 3 with the number popup (number, field, type) and 2 without it (field, type).
            int baseIndex = 3;
            if (this.get(0) != this.numberGroup) {
                baseIndex = 2;
            }
            if ((sel >= 0) & (sel < 4)) {
                // A size at or below baseIndex means the type layout is showing: the last item,
                // typeGroup, is removed and condition and value are appended again.
                if (size <= baseIndex) {
                    this.delete(size - 1);
                    this.insert(this.size(), this.conditionGroup);
                    this.insert(this.size(), this.valueField);
                }
                // Entry 3 relabels condition choices 0 and 2 with strings[105] and strings[106];
                // the other entries restore strings[101] and strings[103].
                if (sel == 3) {
                    this.conditionGroup
                            .set(0, StringTable.strings[105], (Image) null);
                    this.conditionGroup
                            .set(2, StringTable.strings[106], (Image) null);
                    // On a switch to numeric input, the old text is cleared first and the length
                    // limit drops to 5; switching back restores ANY and 255.
                    if (this.valueField.getConstraints() != TextField.NUMERIC) {
                        this.valueField.setString("");
                        this.valueField.setConstraints(TextField.NUMERIC);
                        this.valueField.setMaxSize(5);
                    }
                } else {
                    this.conditionGroup
                            .set(0, StringTable.strings[101], (Image) null);
                    this.conditionGroup
                            .set(2, StringTable.strings[103], (Image) null);
                    if (this.valueField.getConstraints() != TextField.ANY) {
                        this.valueField.setString("");
                        this.valueField.setConstraints(TextField.ANY);
                        this.valueField.setMaxSize(255);
                    }
                }
            } else if (sel == 4) {
                // Both deletes use the same index because value moves into the condition's slot
                // after the first one. With the number popup the form goes from number, field,
                // condition, value to number, field, and then typeGroup is appended.
                this.delete(baseIndex - 1);
                this.delete(baseIndex - 1);
                this.insert(this.size(), this.typeGroup);
            }
        }
    }
}
