package main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import main.view2d.Viewport2d;

import misc.dicom.DicomWriter;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Assert;
import org.junit.Test;

public class ImageStackTest {

	/**
	 * Runs job on the image stack and waits for the message end.
	 */
	public static ImageStack run(final int end, Runnable job) throws Exception {
		final ImageStack is = MasterControl.get_is();
		final CountDownLatch done = new CountDownLatch(1);
		YObserver o = new YObserver() {
			public void update(YObservable sender, Message m) {
				if (m._type == end)
					done.countDown();
			}
		};
		is.addObserver(o, "ImageStackTest");
		job.run();
		Assert.assertTrue(done.await(20, TimeUnit.SECONDS));
		is.deleteObserver(o);
		return is;
	}

	public static ImageStack load(final File file) throws Exception {
		return run(ImageStack.M_LOADING_END, new Runnable() {
			public void run() {
				MasterControl.get_is().init_from_dir(file.getPath());
			}
		});
	}

	public static ImageStack import_volume(int w, int h, int d, final boolean crop, final int border, int[][][] value)
			throws Exception {
		return import_volume(BufferedImage.TYPE_INT_RGB, w, h, d, crop, border, value);
	}

	/**
	 * Imports w x h pictures of the type, one per slice, whose grey value at (x, y, z) is
	 * value(x, y, z).
	 */
	public static ImageStack import_volume(int type, int w, int h, int d, final boolean crop, final int border,
			int[][][] value) throws Exception {
		File dir = Files.createTempDirectory("pictures").toFile();
		final File[] files = new File[d];
		for (int z = 0; z < d; z++) {
			BufferedImage img = new BufferedImage(w, h, type);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					for (int b = 0; b < img.getRaster().getNumBands(); b++)
						img.getRaster().setSample(x, y, b, value[z][y][x]);
			files[d - 1 - z] = new File(dir, "p" + z + ".png");
			ImageIO.write(img, "png", files[d - 1 - z]);
		}
		return run(ImageStack.M_LOADING_END, new Runnable() {
			public void run() {
				MasterControl.get_is().import_images(files, 0.5, 0.5, 2.0, crop, border);
			}
		});
	}

	/** pixel (x, y) of the slice with instance number n: negative in the first slice */
	public static short pixel(int n, int x, int y) {
		return (short) (100 * n + 4 * y + x - 150);
	}

	public static void write_series(File dir, String series, int slices) throws Exception {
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
		write_series(dir, "1.2.3.9", 1);
		ImageStack is = load(new File(dir, "1.2.3.4_0"));
		RegularGrid3i vc = is.get_voxel_cube();
		Assert.assertEquals(4, vc.get_dim_x());
		Assert.assertEquals(3, vc.get_dim_y());
		// the file of the other series is left out
		Assert.assertEquals(3, vc.get_dim_z());
		Assert.assertEquals(0.75, is.get_x_spacing(), 1e-9);
		Assert.assertEquals(0.5, is.get_y_spacing(), 1e-9);
		// the distance of the slice positions, not the slice thickness
		Assert.assertEquals(2.0, is.get_z_spacing(), 1e-9);
		Assert.assertEquals(-1024, is.get_intercept());
		// head first supine: the first slice is the last along z; signed values, negative ones
		// too, are offset by half the range
		for (int n = 1; n <= 3; n++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					Assert.assertEquals(pixel(n, x, y) + 2048, vc.get(x, y, 3 - n));
	}

	@Test
	public void a_file_that_fails_to_load_leaves_its_slice_empty() throws Exception {
		File dir = Files.createTempDirectory("series").toFile();
		write_series(dir, "1.2.3.4", 3);
		// the first slice's pixel data claims over 2 GB: the file passes the check, then fails
		File first = new File(dir, "1.2.3.4_2");
		byte[] b = Files.readAllBytes(first.toPath());
		for (int i = 0; i < b.length - 12; i++)
			if (b[i] == (byte) 0xE0 && b[i + 1] == 0x7F && b[i + 2] == 0x10 && b[i + 3] == 0)
				b[i + 11] = (byte) 0x80;
		Files.write(first.toPath(), b);
		RegularGrid3i vc = load(new File(dir, "1.2.3.4_0")).get_voxel_cube();
		Assert.assertEquals(3, vc.get_dim_z());
		Assert.assertEquals(0, vc.get(1, 1, 2));
		Assert.assertEquals(pixel(2, 1, 1) + 2048, vc.get(1, 1, 1));
	}

	@Test
	public void imports_pictures() throws Exception {
		int[][][] v = new int[2][6][6];
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 6; y++)
				for (int x = 0; x < 6; x++)
					v[z][y][x] = 10 * z + 6 * y + x;
		// a grey picture's levels are the values, RGB ones (the crop below) give their blue
		ImageStack is = import_volume(BufferedImage.TYPE_BYTE_GRAY, 6, 6, 2, false, 0, v);
		Assert.assertEquals(256, is.get_voxel_value_range());
		Assert.assertEquals(2.0, is.get_z_spacing(), 0);
		// the files are taken in the order of their names
		Assert.assertEquals(v[0][2][3], is.get_voxel_cube().get(3, 2, 0));
		Assert.assertEquals(v[1][5][5], is.get_voxel_cube().get(5, 5, 1));

		// the crop keeps a disc of radius (h - 2 border) / 2 around the middle; the new stack is
		// shown from its first slice in each view
		is.set_active_image(Viewport2d.VIEWMODE_T, 1);
		is.set_active_image(Viewport2d.VIEWMODE_S, 5);
		is = import_volume(6, 6, 2, true, 1, v);
		Assert.assertEquals(0, is.get_voxel_cube().get(0, 0, 0));
		Assert.assertEquals(v[0][3][3], is.get_voxel_cube().get(3, 3, 0));
		Assert.assertEquals(0, is.get_active_image(Viewport2d.VIEWMODE_T) + is.get_active_image(Viewport2d.VIEWMODE_S));
	}

	@Test
	public void import_skips_pictures_it_cannot_take() throws Exception {
		File dir = Files.createTempDirectory("pictures").toFile();
		final File[] files = new File[3];
		// the picture that sorts first has another size than the first one given
		for (int z = 0; z < 3; z++) {
			BufferedImage img = new BufferedImage(z == 0 ? 3 : 4, z == 0 ? 3 : 4, BufferedImage.TYPE_BYTE_GRAY);
			img.getRaster().setSample(0, 0, 0, 10 * (z + 1));
			files[2 - z] = new File(dir, "p" + z + ".png");
			ImageIO.write(img, "png", files[2 - z]);
		}
		ImageStack is = run(ImageStack.M_LOADING_END, new Runnable() {
			public void run() {
				MasterControl.get_is().import_images(files, 1, 1, 1, false, 0);
			}
		});
		// its slice stays empty, the others keep theirs
		Assert.assertEquals(3, is.get_voxel_cube().get_dim_z());
		Assert.assertEquals(0, is.get_voxel_cube().get(0, 0, 0));
		Assert.assertEquals(20, is.get_voxel_cube().get(0, 0, 1));
		Assert.assertEquals(30, is.get_voxel_cube().get(0, 0, 2));

		// a first file that is no picture is refused
		File text = new File(dir, "notes.png");
		Files.write(text.toPath(), "no picture".getBytes());
		is.import_images(new File[] { text }, 1, 1, 1, false, 0);
		Assert.assertEquals(4, is.get_voxel_cube().get_dim_x());
	}

	@Test
	public void resize_moves_segments_along() throws Exception {
		import_volume(8, 8, 4, false, 0, new int[4][8][8]);
		final ImageStack is = MasterControl.get_is();
		Segment seg = is.create_segment("resized", 0x00FF00);
		seg.get_bc().setXYZ(2, 3, 1, true);
		seg.new_data(true);
		run(ImageStack.M_RESIZE_END, new Runnable() {
			public void run() {
				is.resize(2, 2, 2);
			}
		});
		BitCube bc = seg.get_bc();
		Assert.assertEquals(16, bc.get_dim_x());
		Assert.assertEquals(8, bc.count_voxels());
		Assert.assertTrue(bc.getXYZ(4, 6, 2) && bc.getXYZ(5, 7, 3));
		Assert.assertEquals(0.25, is.get_x_spacing(), 0);

		// shrinking by a factor that does not divide the size reads inside the old cube only
		run(ImageStack.M_RESIZE_END, new Runnable() {
			public void run() {
				is.resize(11 / 16.0, 0.5, 0.5);
			}
		});
		Assert.assertEquals(11, seg.get_bc().get_dim_x());
		Assert.assertTrue(seg.get_bc().getXYZ(3, 3, 1));
		Assert.assertEquals(1, seg.get_bc().count_voxels());
		is.delete_segment(seg);
	}

	@Test
	public void filters_change_the_voxels() throws Exception {
		int[][][] v = new int[5][5][5];
		v[2][2][2] = 250;
		final ImageStack is = import_volume(5, 5, 5, false, 0, v);
		run(ImageStack.M_FILTER3D_END, new Runnable() {
			public void run() {
				is.compute_gaussian3D(3, 1.0);
			}
		});
		RegularGrid3i vc = is.get_voxel_cube();
		Assert.assertTrue(vc.get(2, 2, 2) < 250 && vc.get(1, 2, 2) > 0 && vc.get(2, 2, 3) > 0);

		// a step edge with noise on both sides: the noise is smoothed, the edge kept
		for (int z = 0; z < 5; z++)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 5; x++)
					v[z][y][x] = (x < 2 ? 50 : 200) + ((x + 2 * y + 3 * z) % 2 == 0 ? 6 : -6);
		import_volume(5, 5, 5, false, 0, v);
		run(ImageStack.M_FILTER3D_END, new Runnable() {
			public void run() {
				is.compute_nonlinear_diffusion(5, 0.1, 0.01, 0.9, 0.5);
			}
		});
		vc = is.get_voxel_cube();
		Assert.assertTrue(Math.abs(vc.get(0, 2, 2) - vc.get(0, 3, 2)) < 12);
		Assert.assertTrue(vc.get(3, 2, 2) - vc.get(1, 2, 2) > 100);

		run(ImageStack.M_FILTER3D_END, new Runnable() {
			public void run() {
				is.compute_clown();
			}
		});
		Assert.assertNotEquals(is.get_voxel_cube().get(0, 0, 0), is.get_voxel_cube().get(2, 2, 2));
	}
}
