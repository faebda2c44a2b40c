package raycaster.gui;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.vecmath.Color4f;

import main.MasterControl;
import main.Message;

import misc.Interpolation;
import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.TransferFunctionSetting;

/**
 * Observes every added point and passes its messages on unchanged to this function's own
 * observers.
 */
public final class GuiTransferFunction extends YObservable implements YObserver,
													         Iterable<GuiControlPoint> {
	public static final int M_CLEAR 			    = Message.register_message("GuiTransferFunction Clear");
	public static final int M_CP_ADD 			    = Message.register_message("GuiTransferFunction CP Add");
	public static final int M_CP_REM 			    = Message.register_message("GuiTransferFunction CP Del");
	public static final int M_CP_MOVE 			    = Message.register_message("GuiTransferFunction CP Move");
	public static final int M_RENDER_METHOD_CHANGED = Message.register_message("GuiTransferFunction Render Method Changed");

	private final NavigableSet<GuiControlPoint> _points;
	private RenderMethod _render_method;

	/**
	 * Creates a new empty transfer function.
	 */
	public GuiTransferFunction() {
		_points = new TreeSet<>();
		_render_method = TransferFunctionTab.get_current_render_method();
	}

	/**
	 * Creates a new GuiTransferFunction from the given TransferFunctionSetting by cloning its
	 * contained ControlPoints in the GUI.
	 * @param settings The TransferFunctionSetting.
	 */
	public GuiTransferFunction(TransferFunctionSetting settings) {
		_points = new TreeSet<>();
		_render_method = settings.get_render_method();

		for (ControlPoint point : settings.get_control_points())
			add(new GuiControlPoint(point));
	}

	/**
	 * Adds the given control point to the transfer function if there is no other control point at the
	 * same intensity.
	 *
	 * @param cp The control point to add.
	 */
	public void add(GuiControlPoint cp) {
		// A point at an occupied intensity is ignored. It is neither observed nor stored, and no
		// message is sent.
		if (!intensityValueIsOccupied(cp)) {
			cp.addObserver(this, "GuiTransferFunction::add cp");
			_points.add(cp);
			setChanged();
			notifyObservers(new Message(M_CP_ADD));
		}
	}

	/**
	 * Removes the given control point from the transfer function.
	 * @param cp The control point to remove.
	 */
	public void remove(GuiControlPoint cp) {
		// M_CP_REM is sent even if cp was not in the set.
		_points.remove(cp);
		setChanged();
		notifyObservers(new Message(M_CP_REM));
	}

	/**
	 * Moves the given GuiControlPoint to the given intensity and opacity. Note that if the new
	 * intensity is already occupied by a different GuiControlPoint, the new intensity is ignored
	 * and remains at the old value.
	 *
	 * @param cp The GuiControlPoint to move
	 * @param intensity The new absolute position of the GuiControlPoint
	 * @param opacity The new opacity of the GuiControlPoint
	 */
	public void move(GuiControlPoint cp, int intensity, float opacity) {
		// Taken out of the sorted set before its fields change and put back afterwards, so the set
		// never holds an element whose ordering data changed in place.
		_points.remove(cp);
		int old_intensity = cp.get_intensity();
		cp.set_intensity(intensity);
		cp.set_opacity(opacity);

		// cp is outside the set here, so any hit is another point. Only the intensity is reverted;
		// the new opacity is kept.
		if (intensityValueIsOccupied(cp))
			cp.set_intensity(old_intensity);

		_points.add(cp);
		setChanged();
		notifyObservers(new Message(M_CP_MOVE));
	}

	/**
	 * Relies on iteration in ascending intensity, because the scan stops at the first larger
	 * intensity. The identity check keeps a point from ever counting against itself.
	 */
	private boolean intensityValueIsOccupied(GuiControlPoint point) {
		for (GuiControlPoint compare_point : this) {
			if (compare_point.get_intensity() > point.get_intensity())
				return false;

			if (compare_point != point && compare_point.get_intensity() == point.get_intensity())
				return true;
		}

		return false;
	}

	/**
	 * Clears the whole transfer function.
	 */
	public void clear() {
		_points.clear();
		setChanged();
		notifyObservers(new Message(M_CLEAR));
	}

	/**
	 * Sets the new rendermethod to use.
	 * @param render_method The new rendermethod
	 */
	public void set_render_method(RenderMethod render_method) {
		_render_method = render_method;
		setChanged();
		notifyObservers(new Message(M_RENDER_METHOD_CHANGED));
	}

	/**
	 * Returns the current render method.
	 * @return The current render method.
	 */
	public RenderMethod get_render_method() {
		return _render_method;
	}

	/***************************************************************************
	 *  Iterable Implementation
	 **************************************************************************/
	public Iterator<GuiControlPoint> iterator() {
		return _points.iterator();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (GuiControlPoint cp : _points)
			sb.append(cp + ",");

		return sb.toString();
	}

	/**
	 * The table has range + 1 entries and only the first range are copied. For a range of 4096,
	 * entries 0..4095 are packed into ARGB ints and 4096 is dropped.
	 */
	public int[] get_color_table() {
		int 		 voxel_value_range = MasterControl.get_is().get_voxel_value_range();
		Color4f[]	 table 		   = calculateColorTable(voxel_value_range);
		int[] 		 colors 	   = new int[voxel_value_range];

		for (int i=0; i<colors.length; i++)
			colors[i] = table[i].get().getRGB();

		return colors;
	}

	/**
	 * Calculates a color table from the Control Points of this TransferFunction.
	 * @param max_voxel_value The maximum intensity value of this TransferFunction
	 * @return The color table
	 */
	public Color4f[] calculateColorTable(int max_voxel_value) {
		// One entry per intensity 0..max_voxel_value inclusive. Every control point intensity must
		// lie in this range or the writes below go out of bounds.
		Color4f[] 				 ct 			 = new Color4f[max_voxel_value + 1];

		// fill with default values. Earlier Intensity values would read beyond the
		// range of defined control points without this initialisation and result
		// in a null pointer exception.
		for (int i=0; i<ct.length; i++)
			ct[i] = new Color4f();

		Iterator<GuiControlPoint> cp_it = this.iterator();

		// return empty array if no control points are defined.
		if (!cp_it.hasNext())
			return ct;

		GuiControlPoint 	prev, next;
		Color4f 		    prev_color 		= new Color4f(),
					 		next_color 		= new Color4f();
		//prepare first control point
		next       = cp_it.next();
		next_color = get_color_for_control_point(next);
		next_color.w = next.get_opacity();

		// fill the intensity value of the first control point
		ct[next.get_intensity()].set(next_color);

		while (cp_it.hasNext()) {
			prev = next;
			prev_color.set(next_color);
			//prepare next control point
			next       = cp_it.next();
			next_color.set(get_color_for_control_point(next));
			next_color.w = next.get_opacity();

			//linear interpolate colors between control points
			for (int i=prev.get_intensity(); i<=next.get_intensity(); i++) {
				// Both ends are inclusive, so each inner control point's index is written by two
				// segments, and the later write wins. interpolate yields prev_color at weight 0
				// and next_color at weight 1.
				float weight = Interpolation.linear(i, prev.get_intensity(), next.get_intensity(), 0f, 1f);
				ct[i].interpolate(prev_color, next_color, weight);
			}
		}

		// Entries below the first or above the last control point keep the all-zero default. With
		// a single point, only its own intensity is set.
		return ct;
	}

	private Color4f get_color_for_control_point(GuiControlPoint cp) {
		// Styles other than IMAGE and COLOR get a fresh all-zero colour, so they contribute only
		// the opacity written by the caller.
		switch (_render_method.get_style()) {
			case IMAGE:
				return new Color4f(cp.get_color_from_style());
			case COLOR:
				return cp.get_color();
			default:
				return new Color4f();
		}
	}

	/**
	 * Returns a TransferFunctionSetting that contains the same values as this GuiTransferFunction
	 * @return The TransferFunctionSetting for this transfer function
	 */
	public TransferFunctionSetting get_settings() {
		TransferFunctionSetting settings = new TransferFunctionSetting();
		settings.set_render_method(_render_method);

		for (GuiControlPoint point : _points)
			settings.add_control_point(point.get_settings());

		return settings;
	}

	/* ****************************************************************************
	 * YObserver Implementiation
	 * ****************************************************************************/
	public void update(YObservable o, Message m) {
		setChanged();
		notifyObservers(m);
	}
}
