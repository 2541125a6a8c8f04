package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class SettingsForm2 extends Form
{
    public ChoiceGroup typeGroup;
    public ChoiceGroup lcdGroup;
    public ChoiceGroup qualityGroup;
    
    public SettingsForm2()
    {
        super( StringTable.strings[ 133 ] );

        String[] items = new String[ 4 ];
        
        items[ 0 ] = StringTable.strings[ 144 ];
        items[ 1 ] = StringTable.strings[ 172 ];
        items[ 2 ] = StringTable.strings[ 166 ];
        items[ 3 ] = StringTable.strings[ 184 ];

        typeGroup = new ChoiceGroup( StringTable.strings[ 146 ] + ":",
                Choice.MULTIPLE,  items, null );

        typeGroup.setSelectedIndex( 0, AppController.showTrackNumbers );
        typeGroup.setSelectedIndex( 1, AppController.limitedFileSystem );
        typeGroup.setSelectedIndex( 2, AppController.useSkin );
        typeGroup.setSelectedIndex( 3, AppController.liveUpdates );

        append( typeGroup );

        items = new String[ 2 ];

        items[ 0 ] = StringTable.strings[ 178 ];
        items[ 1 ] = StringTable.strings[ 179 ];

        lcdGroup = new ChoiceGroup( StringTable.strings[ 145 ] + ":",
            Choice.MULTIPLE, items, null );
        lcdGroup.setSelectedIndex( 0, AppController.showTimeLeft );
        lcdGroup.setSelectedIndex( 1, AppController.showCover );

        append( lcdGroup );

        items = new String[ 5 ];
        
        items[ 0 ] = StringTable.strings[ 148 ];
        items[ 1 ] = StringTable.strings[ 149 ];
        items[ 2 ] = StringTable.strings[ 150 ];
        items[ 3 ] = StringTable.strings[ 151 ];
        items[ 4 ] = StringTable.strings[ 152 ];

        qualityGroup = new ChoiceGroup( StringTable.strings[ 147 ] + ":",
            Choice.EXCLUSIVE, items, null );
        qualityGroup.setSelectedIndex( AppController.equalizerMode, true );

        append( qualityGroup );
    }
}
