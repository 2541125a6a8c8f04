/*
 * Stand-in for MMAPI javax.microedition.media.control.MetaDataControl, which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

	String getKeyValue(String key);

}
