/*
 * Checks that VoxelStack returns voxels last in, first out over 100000 entries with 512-entry
 * buckets. It drains the stack fully, then interleaves one fetch after every nine stores.
 */
package tests;

import static org.junit.Assert.assertEquals;

import misc.Voxel;
import misc.VoxelStack;

import org.junit.Test;

public class VoxelStackTest {
	@Test
	public void testStoreAndFetch() {
		final int STACK_SIZE = 100000;
		final int BUCKET_SIZE = 512;
		
		VoxelStack vs = new VoxelStack(BUCKET_SIZE);
		Voxel v = new Voxel();
		
		for(int i=0; i<STACK_SIZE; i++) {
			vs.store(new Voxel(i, i, i));
		}
		assertEquals(STACK_SIZE, vs.size());
		
		for(int i=0; i<STACK_SIZE; i++) {
			vs.fetch(v);
			assertEquals(STACK_SIZE - i - 1, v._x);
		}
		assertEquals(0, vs.size());
		
		int expected_size = 0;
		for(int i=0; i<STACK_SIZE; i++) {
			if(i!=0 && i%10 == 0) {
				vs.fetch(v);
				expected_size--;
				// Each fetch at i comes right after storing i-1, so the top is i-1 even though
				// older voxels remain beneath it.
				assertEquals(i-1, v._x);
			}
			else {
				vs.store(new Voxel(i, i, i));
				expected_size++;
			}
		}
		assertEquals(expected_size, vs.size());
	}
}
