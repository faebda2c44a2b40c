package threads;

import settings.SettingsOwner;

/**
 * Background thread of a 3D renderer. Its run loop repeats while _restart is set; the owner
 * calls restart() to start it or to ask for another pass.
 */
public abstract class RenderThread extends RSThread {

	public RenderThread(SettingsOwner parent, boolean monitor) {
		super(parent, monitor, true);
	}
}
