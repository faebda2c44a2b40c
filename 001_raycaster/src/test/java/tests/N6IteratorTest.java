/*
 * Counts how many face neighbours N6Iterator yields for a voxel inside the box, on a face and on a
 * corner, with the box spanning 0..100 on each axis. One iterator per test is reset with init
 * before each count, and next returns false once the neighbours are used up.
 */
package tests;

import misc.Voxel;
import misc.grid.N6Iterator;

import org.junit.Assert;
import org.junit.Test;

public class N6IteratorTest {

	@Test
	public void middle() {
		
		N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;
		
		i6.init( new Voxel(15,15,15));
		c = 0;
		while (i6.next(v)) 
			c++;
		// Inside the box all six face neighbours, one step each way along x, y and z, exist.
		Assert.assertEquals("n6 iterate middle", 6, c);
	}

	@Test
	public void border_but_no_corner() {
				
		N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;

		i6.init(new Voxel(0,15,15));
		c = 0;
		while (i6.next(v)) 
			c++;
		// On a face one of the six steps leaves the box, giving 5.
		Assert.assertEquals("n6 iterate border but no corner x=0", 5, c);

		// 100 behaves like 0, so it is the last valid coordinate.
		i6.init(new Voxel(100,15,15));
		c = 0;
		while (i6.next(v))
			c++;
		Assert.assertEquals("n6 iterate border but no corner x=max", 5, c);
		
		i6.init(new Voxel(15,0,15));
		c = 0;
		while (i6.next(v)) 
			c++;
		Assert.assertEquals("n6 iterate border but no corner y=0", 5, c);

		i6.init(new Voxel(15,100,15));
		c = 0;
		while (i6.next(v))
			c++;
		Assert.assertEquals("n6 iterate border but no corner y=max", 5, c);		

		i6.init(new Voxel(15,15,0));
		c = 0;
		while (i6.next(v)) 
			c++;
		Assert.assertEquals("n6 iterate border but no corner z=0", 5, c);

		i6.init(new Voxel(15,15,100));
		c = 0;
		while (i6.next(v)) 
			c++;
		Assert.assertEquals("n6 iterate border but no corner z=max", 5, c);		
	}

	@Test
	public void corner() {
		
		N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;
	
		i6.init(new Voxel(0,0,0));
		c = 0;
		while ( i6.next(v)) 
			c++;
		// At (0,0,0) the three steps toward negative coordinates fall out; at (100,0,0) the +x
		// step replaces −x, again leaving 3.
		Assert.assertEquals("n6 iterate corner 0 0 0", 3, c);


		i6.init(new Voxel(100,0,0));
		c = 0;
		while (i6.next(v)) 
			c++;
		Assert.assertEquals("n6 iterate corner max 0 0", 3, c);
		
				
	}
}
