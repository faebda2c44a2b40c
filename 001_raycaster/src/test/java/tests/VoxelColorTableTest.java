/*
 * Checks that VoxelColorTable allocates one packed int color per value. It also checks that
 * grey-mode init_roi_func maps values below the window to 0, values above it to all bits set, and
 * values inside to a ramp that repeats the same byte in all four channels.
 */
package tests;

import static org.junit.Assert.assertEquals;

import misc.VoxelColorTable;

import org.junit.Before;
import org.junit.Test;

public class VoxelColorTableTest {

	private VoxelColorTable _vct;
	
	private static int DIM = 2048;

	@Before
	public void init() {
		_vct = new VoxelColorTable(DIM);
	}
	
	@Test
	public void testVoxelColorTabl() {
		assertEquals(DIM, _vct._colors.length);
	}

	
	@Test
	public void testInit_roi_func() {
		int min = 100;
		int max = 355;
		
		_vct.init_roi_func(min, max, VoxelColorTable.VoxelColorMode.GREY);
		
		int color;
		for(int i=0; i<DIM; i++) {
			if(i<min)
				color = 0; // [0.0, 0.0, 0.0, 0.0] in RGBA
			else if(i>max)
				color = 0xFFFFFFFF; // [1.0, 1.0, 1.0, 1.0] in RGBA
			else {
				// The window 100..355 spans exactly 255, so the grey byte is i-min without
				// scaling; i=355 gives 0xFFFFFFFF.
				int val = i-min;
				color = (val<<24) |
						(val<<16) |
						(val<<8) |
						val;
			}
			
			assertEquals(color, _vct._colors[i]);
		}
		
		min = 81;
		max = 253;
		_vct.init_roi_func(min, max, VoxelColorTable.VoxelColorMode.GREY);
		
		// This window spans 172, so offsets are scaled by 255/172 and truncated. For example,
		// i=167 gives (int)(86*1.4826) = 127.
		double factor = 255.0 / (max-min);
		for(int i=0; i<DIM; i++) {
			if(i<min)
				color = 0; // [0.0, 0.0, 0.0, 0.0] in RGBA
			else if(i>max)
				color = 0xFFFFFFFF; // [1.0, 1.0, 1.0, 1.0] in RGBA
			else {
				int val = (int)((i-min) * factor);
				color = (val<<24) |
						(val<<16) |
						(val<<8) 
						| val;
			}
			
			assertEquals(color, _vct._colors[i]);
		}
		
	}

}
