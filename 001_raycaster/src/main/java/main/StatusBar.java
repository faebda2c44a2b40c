/*
 * A singleton status panel that observes the image stack and shows its loading state. It shows
 * "loading ..." when a load starts, and the directory, size in voxels and spacing when a load or a
 * resize ends; any other message leaves the text unchanged.
 */
package main;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * The status line below the main window: what is loaded.
 */
@SuppressWarnings("serial")
public final class StatusBar extends JPanel implements YObserverWantsAWTThread {

	private static StatusBar _instance;

	private final JLabel _jl_state = new JLabel("no data");

	private StatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(_jl_state, BorderLayout.WEST);
		// The panel registers as an observer that wants the AWT thread, so update may set the
		// label text directly; the private constructor runs only once, from the null check in
		// get_instance.
		MasterControl.get_is().addObserver(this, "StatusBar()");
	}

	public static synchronized StatusBar get_instance() {
		if (_instance == null)
			_instance = new StatusBar();
		return _instance;
	}

	public void update(YObservable o, Message m) {
		ImageStack is = MasterControl.get_is();
		// Example text: "dir   256 x 256 x 100 voxels, spacing 0.5 ; 0.5 ; 1.0". The spacings are
		// cast to float so that they print with fewer digits than a double would.
		if (m._type == ImageStack.M_LOADING_START)
			_jl_state.setText("loading ...");
		else if (m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_RESIZE_END)
			_jl_state.setText(is.get_dir_name() + "   " + is.get_dim_x() + " x " + is.get_dim_y() + " x "
					+ is.get_dim_z() + " voxels, spacing " + (float) is.get_x_spacing() + " ; "
					+ (float) is.get_y_spacing() + " ; " + (float) is.get_z_spacing());
	}
}
