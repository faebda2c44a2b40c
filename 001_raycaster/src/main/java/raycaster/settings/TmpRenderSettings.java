package raycaster.settings;

/**
 * Settings of a render that are not saved with it.
 */
public final class TmpRenderSettings {
	// rounds of the bisection that searches a segment's surface; the step halves each round
	private final int _bisec_steps = 10;

	public int get_bisec_steps() {
		return _bisec_steps;
	}
}
