/*
 * Stand-in for the foreign class uhs.core.SharedState, which app.CleanupDispatcher names and which
 * is not part of this program. It holds no state, so its cleanup has nothing to release.
 */
package uhs.core;

public class SharedState {

	public static void cleanup() {
	}

}
