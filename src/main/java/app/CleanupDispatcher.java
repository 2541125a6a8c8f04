/*
 * Maps a numeric family, group and index triple to one static cleanup call on a class from either
 * the core package or the UI package. Each family has only group 0, and the index picks the class.
 * A family, group or index that is not listed falls through every switch and does nothing, so the
 * caller gets no error for an unknown code.
 */
package app;

import app.ui.AppController;
import app.ui.EqualizerController;
import app.ui.EqualizerState;
import app.ui.M3uPlaylistFile;
import app.ui.MenuController;
import app.ui.SkinLoader;
import app.ui.SpectrumVisualizer;
import app.ui.StringTable;
import app.ui.TextUtil;
import app.ui.Theme;
import app.ui.TrackInfo;

import uhs.core.BaseState;
import uhs.core.Browser;
import uhs.core.Code;
import uhs.core.DataStore;
import uhs.core.GlobalState;
import uhs.core.HandlerUI;
import uhs.core.J;
import uhs.core.SharedState;
import uhs.core.TBHandlerTmplt;

/**
 * Routes a cleanup call to the matching class's static cleanup method by family, group,
 * and case index.
 */
public abstract class CleanupDispatcher {

	/**
	 * Indexes 0 to 8 are valid for the first family and 0 to 10 for the second. Each index calls
	 * exactly one cleanup, so cleaning several classes takes one call per index.
	 */
	public static void dispatchCleanup(int family, int group, int index) {
		switch (family) {
			case 0x3598:
				switch (group) {
					case 0:
						switch (index) {
							case 0: SharedState.cleanup(); break;
							case 1: TBHandlerTmplt.cleanup(); break;
							case 2: GlobalState.cleanup(); break;
							case 3: Code.cleanup(); break;
							case 4: Browser.cleanup(); break;
							case 5: J.cleanup(); break;
							case 6: HandlerUI.cleanup(); break;
							case 7: BaseState.cleanup(); break;
							case 8: DataStore.cleanup(); break;
						}
						break;
				}
				break;
			case 0x0862:
				switch (group) {
					case 0:
						switch (index) {
							case 0: TrackInfo.cleanup(); break;
							case 1: SpectrumVisualizer.cleanup(); break;
							case 2: EqualizerController.cleanup(); break;
							case 3: StringTable.cleanup(); break;
							case 4: EqualizerState.cleanup(); break;
							case 5: M3uPlaylistFile.cleanup(); break;
							case 6: AppController.cleanup(); break;
							case 7: TextUtil.cleanup(); break;
							case 8: SkinLoader.cleanup(); break;
							case 9: MenuController.cleanup(); break;
							case 10: Theme.cleanup(); break;
						}
						break;
				}
				break;
		}
	}

}
