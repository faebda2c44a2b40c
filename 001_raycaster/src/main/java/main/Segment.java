package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import misc.grid.BitCube;
import misc.messages.YObservable;

/**
 * A named, coloured set of voxels of the volume. Observers hear of every change of its voxels,
 * colour and name.
 */
public class Segment extends YObservable {

	public static final int M_SEG_CHANGED = Message.register_message("Segment Changed");
	public static final int M_SEG_NAME_CHANGED = Message.register_message("Segment Name Changed");
	public static final int M_SEG_SAVING_SLICE = Message.register_message("Segment Saving Slice");
	public static final int M_SEG_LOADING_SLICE = Message.register_message("Segment Loading Slice");

	// file format: gzip of the magic, the version, name, colour, dims, then the ints of each slice
	private static final int FILE_MAGIC = 0x59534547; // "YSEG"
	private static final int FILE_VERSION = 1;

	private String _name;
	private int _color = 0xFF0000;
	private BitCube _bc;

	/**
	 * The name is kept as the very String given: the selection segment is told apart by
	 * comparing names with ==.
	 */
	public Segment(String name, int dim_x, int dim_y, int dim_z) {
		_name = name;
		_bc = new BitCube(dim_x, dim_y, dim_z);
	}

	public BitCube get_bc() {
		return _bc;
	}

	/**
	 * Replaces the voxels; the bounding box of the new cube is computed here.
	 */
	public void set_bc(BitCube bc) {
		_bc = bc;
		bc.calc_bb();
		changed(null);
	}

	public String get_name() {
		return _name;
	}

	/**
	 * Observers get the old name with M_SEG_NAME_CHANGED.
	 */
	public void set_name(String name) {
		if (name == _name)
			return;
		String old_name = _name;
		_name = name;
		setChanged();
		notifyObservers(new Message(M_SEG_NAME_CHANGED, old_name));
	}

	public int get_color() {
		return _color;
	}

	public void set_color(int color) {
		_color = color;
		changed(null);
	}

	public void new_data(boolean calc_bb) {
		new_data(null, calc_bb);
	}

	/**
	 * To be called after the voxels changed. With calc_bb the bounding box is computed again, for
	 * a bounded change only if the change reaches the current box.
	 */
	public void new_data(SegChangeInfo info, boolean calc_bb) {
		if (calc_bb) {
			if (info != null && info._type == SegChangeInfo.BOUNDED_CHANGE && info._bb != null)
				_bc.calc_bb(info._bb[0], info._bb[1], info._bb[2], info._bb[3], info._bb[4], info._bb[5]);
			else
				_bc.calc_bb();
		}
		changed(info);
	}

	private void changed(SegChangeInfo info) {
		setChanged();
		notifyObservers(new Message(M_SEG_CHANGED, info));
	}

	/**
	 * Moves the voxels; the move is cut short where they would leave the volume.
	 */
	public void translate(int dx, int dy, int dz) {
		_bc.calc_bb();
		if (_bc._bb_min[0] > _bc._bb_max[0])
			return;
		int[] d = { dx, dy, dz };
		int[] dim = { _bc.get_dim_x(), _bc.get_dim_y(), _bc.get_dim_z() };
		for (int i = 0; i < 3; i++)
			d[i] = Math.max(-_bc._bb_min[i], Math.min(dim[i] - 1 - _bc._bb_max[i], d[i]));
		if (d[0] == 0 && d[1] == 0 && d[2] == 0)
			return;
		_bc.translate(d[0], d[1], d[2]);
		_bc.calc_bb();
		changed(null);
	}

	/**
	 * Writes the segment; one M_SEG_SAVING_SLICE per slice written. Errors are reported.
	 */
	public void save_seg(File f) {
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
			out.writeInt(FILE_MAGIC);
			out.writeInt(FILE_VERSION);
			out.writeUTF(_name);
			out.writeInt(_color);
			out.writeInt(_bc.get_dim_x());
			out.writeInt(_bc.get_dim_y());
			out.writeInt(_bc.get_dim_z());
			int n = _bc.get_ints_per_img();
			for (int z = 0; z < _bc.get_dim_z(); z++) {
				for (int i = 0; i < n; i++)
					out.writeInt(_bc._data[z * n + i]);
				setChanged();
				notifyObservers(new Message(M_SEG_SAVING_SLICE, z));
			}
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Segment::save_seg: could not write " + f + " (" + e + ")");
		}
	}

	/**
	 * Reads a segment written by save_seg: name, colour and a cube of the file's size. One
	 * M_SEG_LOADING_SLICE per slice read. On an error it is reported and the cube is empty
	 * (0x0x0).
	 */
	public void load_seg(File f) {
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(f)))) {
			if (in.readInt() != FILE_MAGIC || in.readInt() != FILE_VERSION)
				throw new IOException("not a segment file");
			String name = in.readUTF();
			int color = in.readInt();
			BitCube bc = new BitCube(in.readInt(), in.readInt(), in.readInt());
			int n = bc.get_ints_per_img();
			for (int z = 0; z < bc.get_dim_z(); z++) {
				for (int i = 0; i < n; i++)
					bc._data[z * n + i] = in.readInt();
				setChanged();
				notifyObservers(new Message(M_SEG_LOADING_SLICE, z));
			}
			_name = name;
			_color = color;
			set_bc(bc);
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Segment::load_seg: could not read " + f + " (" + e + ")");
			set_bc(new BitCube(0, 0, 0));
		}
	}

	@Override
	public String toString() {
		return _name;
	}
}
