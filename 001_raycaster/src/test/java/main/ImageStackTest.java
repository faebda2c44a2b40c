package main;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import misc.dicom.DicomWriter;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Assert;
import org.junit.Test;

public class ImageStackTest {

	/**
	 * Loads the series of dir/name with init_from_dir and waits for the end of loading.
	 */
	static ImageStack load(File dir, String name) throws Exception {
		final ImageStack is = MasterControl.get_is();
		final CountDownLatch done = new CountDownLatch(1);
		YObserver o = new YObserver() {
			public void update(YObservable sender, Message m) {
				if (m._type == ImageStack.M_LOADING_END)
					done.countDown();
			}
		};
		is.addObserver(o, "ImageStackTest");
		is.init_from_dir(new File(dir, name).getPath());
		Assert.assertTrue(done.await(20, TimeUnit.SECONDS));
		is.deleteObserver(o);
		return is;
	}

	/** pixel (x, y) of the slice with instance number n */
	static short pixel(int n, int x, int y) {
		return (short) (100 * n + 4 * y + x);
	}

	static void write_series(File dir, String series, int slices) throws Exception {
		for (int n = 1; n <= slices; n++) {
			short[] px = new short[12];
			for (int i = 0; i < 12; i++)
				px[i] = pixel(n, i % 4, i / 4);
			// file names in another order than the instance numbers
			DicomWriter.write_ct(new File(dir, series + "_" + (slices - n)), DicomWriter.EXPLICIT_LE, series, n,
					2.0 * n, 4, 3, px);
		}
	}

	@Test
	public void loads_series_in_instance_order() throws Exception {
		File dir = Files.createTempDirectory("series").toFile();
		write_series(dir, "1.2.3.4", 3);
		ImageStack is = load(dir, "1.2.3.4_0");
		RegularGrid3i vc = is.get_voxel_cube();
		Assert.assertEquals(4, vc.get_dim_x());
		Assert.assertEquals(3, vc.get_dim_y());
		Assert.assertEquals(3, vc.get_dim_z());
		Assert.assertEquals(0.75, is.get_x_spacing(), 1e-9);
		Assert.assertEquals(0.5, is.get_y_spacing(), 1e-9);
		// the distance of the slice positions, not the slice thickness
		Assert.assertEquals(2.0, is.get_z_spacing(), 1e-9);
		// head first supine: the first slice is the last along z; signed values are offset by
		// half the range
		for (int n = 1; n <= 3; n++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					Assert.assertEquals(pixel(n, x, y) + 2048, vc.get(x, y, 3 - n));
		Assert.assertEquals(3, is.get_dicom_file_number());
	}
}
