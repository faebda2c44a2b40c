package main.view2d;

import org.junit.Assert;
import org.junit.Test;

public class WindowedSincFilterTest {

	@Test
	public void last_row_and_column_count() {
		// 3 x 3 black image with a white last column and last row
		int[] data = new int[9];
		for (int i = 0; i < 9; i++)
			data[i] = (i % 3 == 2 || i / 3 == 2) ? 0xFFFFFFFF : 0xFF000000;
		WindowedSincFilter f = new WindowedSincFilter(2);
		// mostly the white pixel itself, a little of its black neighbours
		Assert.assertTrue((f.sample_noAlpha(2, 1, data, 3) & 0xFF) > 128);
		Assert.assertTrue((f.sample(1, 2, data, 3) & 0xFF) > 128);
		Assert.assertTrue((f.sample_noAlpha(0, 0, data, 3) & 0xFF) < 128);
	}
}
