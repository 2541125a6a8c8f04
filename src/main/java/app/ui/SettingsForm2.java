/*
 * Builds a settings form with three choice groups filled from AppController's static settings. A
 * multiple-choice interface group and a multiple-choice LCD group cover album art and folder
 * covers, and an exclusive group selects the seek step. The groups are public fields, and nothing
 * here writes the choices back to the settings.
 */
package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm2 extends Form
{
    public ChoiceGroup interfaceGroup;
    public ChoiceGroup lcdGroup;
    public ChoiceGroup seekStepGroup;
    
    public SettingsForm2()
    {
        super( StringTable.strings[ 133 ] );

        String[] items = new String[ 4 ];
        
        items[ 0 ] = StringTable.strings[ 144 ];
        items[ 1 ] = StringTable.strings[ 172 ];
        items[ 2 ] = StringTable.strings[ 166 ];
        items[ 3 ] = StringTable.strings[ 184 ];

        interfaceGroup = new ChoiceGroup( StringTable.strings[ 146 ] + ":",
                Choice.MULTIPLE,  items, null );

        // Indices follow the items array: 0 play on start, 1 bitrate info, 2 time left, 3
        // scrolling text.
        interfaceGroup.setSelectedIndex( 0, AppController.playOnStart );
        interfaceGroup.setSelectedIndex( 1, AppController.showBitrateInfo );
        interfaceGroup.setSelectedIndex( 2, AppController.showTimeLeft );
        interfaceGroup.setSelectedIndex( 3, AppController.scrollingText );

        append( interfaceGroup );

        items = new String[ 2 ];

        items[ 0 ] = StringTable.strings[ 178 ];
        items[ 1 ] = StringTable.strings[ 179 ];

        lcdGroup = new ChoiceGroup( StringTable.strings[ 145 ] + ":",
            Choice.MULTIPLE, items, null );
        lcdGroup.setSelectedIndex( 0, AppController.showAlbumArt );
        lcdGroup.setSelectedIndex( 1, AppController.coverFromFolder );

        append( lcdGroup );

        items = new String[ 5 ];
        
        items[ 0 ] = StringTable.strings[ 148 ];
        items[ 1 ] = StringTable.strings[ 149 ];
        items[ 2 ] = StringTable.strings[ 150 ];
        items[ 3 ] = StringTable.strings[ 151 ];
        items[ 4 ] = StringTable.strings[ 152 ];

        seekStepGroup = new ChoiceGroup( StringTable.strings[ 147 ] + ":",
            Choice.EXCLUSIVE, items, null );
        // seekStepMode must lie in 0..4, matching the five items, or setSelectedIndex throws
        // IndexOutOfBoundsException.
        seekStepGroup.setSelectedIndex( AppController.seekStepMode, true );

        append( seekStepGroup );
    }
}
