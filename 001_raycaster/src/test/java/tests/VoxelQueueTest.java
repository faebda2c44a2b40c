/*
 * Checks that VoxelQueue returns voxels first in, first out and counts them correctly over 100000
 * entries, many times the 512-entry bucket size. It first fills then drains the queue, then
 * interleaves stores and fetches, checking against a LinkedList.
 */
package tests;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import misc.Voxel;
import misc.VoxelQueue;

import org.junit.Test;

public class VoxelQueueTest {
	@Test
	public void testStoreAndFetch() {
		final int STACK_SIZE = 100000;
		final int BUCKET_SIZE = 512;
		
		VoxelQueue vs = new VoxelQueue(BUCKET_SIZE);
		Voxel v = new Voxel();
		
		for(int i=0; i<STACK_SIZE; i++) {
			vs.store(new Voxel(i, i, i));
		}
		assertEquals(STACK_SIZE, vs.size());
		
		for(int i=0; i<STACK_SIZE; i++) {
			vs.fetch(v);
			assertEquals(i, v._x);
		}
		assertEquals(0, vs.size());
		
		int expected_size = 0;
		LinkedList<Integer> expected_values = new LinkedList<Integer>();
		for(int i=0; i<STACK_SIZE; i++) {
			// Every multiple of 10 from 10 on fetches instead of storing. That makes 90001 stores
			// and 9999 fetches, leaving 80002.
			if(i!=0 && i%10 == 0) {
				vs.fetch(v);
				int expected_value = expected_values.removeFirst();
				assertEquals(expected_value, v._x);
				expected_size--;
			}
			else {
				vs.store(new Voxel(i, i, i));
				expected_values.addLast(i);
				expected_size++;
			}
		}
		assertEquals(expected_size, vs.size());
	}
}
