package main;

import java.util.Vector;

import javax.swing.JPanel;

import misc.messages.YObserverWantsAWTThread;

/**
 * Common base of the 2D and the 3D view. Their messages are delivered on the event dispatch
 * thread, since both touch Swing and Java3D when they react.
 */
@SuppressWarnings("serial")
public abstract class Viewport extends JPanel implements YObserverWantsAWTThread {

	// preferred size of a view's drawing area
	public static final int DEF_WIDTH = 400;
	public static final int DEF_HEIGHT = 400;

	/**
	 * The segments the view shows.
	 */
	public final Vector<Segment> _shown_seg_vec = new Vector<Segment>();
}
