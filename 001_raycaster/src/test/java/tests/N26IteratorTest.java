/*
 * Counts how many neighbours N26Iterator yields for a voxel inside the box, on a face and on a
 * corner, with the box spanning 0..100 on each axis. Each test creates the iterator once and
 * resets it with init before every count. next fills the given voxel and returns false once the
 * neighbours are used up.
 */
package tests;

import misc.Voxel;
import misc.grid.N26Iterator;

import org.junit.Assert;
import org.junit.Test;

public class N26IteratorTest {

	@Test
	public void middle() {
		
		N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;
		
		i26.init(new Voxel(15,15,15));
		c = 0;
		while ( i26.next(v))
			c++;
		// Inside the box all 3·3·3 − 1 = 26 neighbours exist.
		Assert.assertEquals("N26 iterate middle", 26, c);
	}

	@Test
	public void border_but_no_corner() {
				
		N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;

		i26.init(new Voxel(0,15,15));
		c = 0;
		while (i26.next(v)) 
			c++;
		// On one face a whole layer of 9 falls outside, leaving 26 − 9 = 17.
		Assert.assertEquals("N26 iterate border but no corner x=0", 17, c);

		// Coordinate 100 counts as a border, so the bound given to the constructor is the last
		// valid coordinate.
		i26.init(new Voxel(100,15,15));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate border but no corner x=max", 17, c);
		
		i26.init(new Voxel(15,0,15));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate border but no corner y=0", 17, c);

		i26.init(new Voxel(15,100,15));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate border but no corner y=max", 17, c);		

		i26.init(new Voxel(15,15,0));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate border but no corner z=0", 17, c);

		i26.init(new Voxel(15,15,100));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate border but no corner z=max", 17, c);		
	}

	@Test
	public void corner() {
		
		N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
		Voxel v = new Voxel();
		int c;
	
		i26.init(new Voxel(0,0,0));
		c = 0;
		while (i26.next(v)) 
			c++;
		// At a corner only a 2·2·2 block remains; without the voxel itself that leaves 7.
		Assert.assertEquals("N26 iterate corner 0 0 0", 7, c);


		i26.init(new Voxel(100,0,0));
		c = 0;
		while (i26.next(v)) 
			c++;
		Assert.assertEquals("N26 iterate corner max 0 0", 7, c);
		
				
	}
}
