/*
 * Builds a pyramid of bit cubes that marks which cells of a volume may show anything, so empty
 * space can be skipped. Level 0 has one bit per cell at 2^max_level cells per axis. A vertex whose
 * color table entry or segment opacity is above zero marks the eight cells around it. Each higher
 * level halves the size and sets a bit when any of its eight children is set. Callers convert
 * positions with make_index, step up with parent_index and test cells with is_visible.
 */
package raycaster;

import javax.vecmath.Color4f;
import javax.vecmath.Point3f;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

public final class BinVolumeOctree {

    private final BitCube[] _cube;
    private final int _max_level;

    public BinVolumeOctree(final Color4f[] color_table, final RegularGrid3i voxelCube,SegmentInfoOctree segment_opacity) {
        _max_level = calc_max_level(voxelCube);
        // Level i has 2^(max_level - i) cells per axis; for max_level 3 the sizes are 8, 4, 2 and
        // 1.
        _cube = new BitCube[_max_level + 1];

        for(int i = 0; i < _max_level + 1; i++) {
            int dim = 1 << (_max_level - i);
            _cube[i] = new BitCube(dim, dim, dim);
        }
        fill_cubes(voxelCube, color_table, segment_opacity);
    }

    public int get_max_level() {
        return _max_level;
    }

    public void make_index(int level, Point3f p, Voxel index) {
        // Truncates to a level-0 cell and divides by 2^level; a point at x = 13.7 gives 3 at level
        // 2.
        index.set((int)p.x >> level, (int)p.y >> level, (int)p.z >> level);
    }

    /**
     * Gives the cell at the next coarser level that contains index; for example (5,2,7) gives
     * (2,1,3).
     */
    public void parent_index(Voxel index, Voxel parent) {
        parent._x = index._x >> 1;
        parent._y = index._y >> 1;
        parent._z = index._z >> 1;
    }

    public boolean is_visible(int level, Voxel index) {
        return(_cube[level].getXYZ(index._x, index._y, index._z));
    }

    public boolean is_visible(int level, int x, int y, int z) {
        return(_cube[level].getXYZ(x,y, z));
    }

    private void fill_cubes(RegularGrid3i vol, final Color4f[] color_table, SegmentInfoOctree segment_opacity) {

         _cube[0].clear();

         // init with bound check for first bin_vol
         int dim = _cube[0].get_dim_x();
         boolean use_bitshift = dim >= BitCube.BITS;
         // Starting at 1 keeps x-1, y-1 and z-1 in range. Since calc_max_level makes dim at least
         // each volume size, every write stays inside level 0.
         for (int z = 1; z < vol.get_dim_z(); z++) {
             // pos is the bit index where row (y, z) starts in level 0. The y loop adds dim before
             // first use, so at y = 1 it is z*dim*dim + dim.
             int pos = z * dim * dim;
             int seg_pos = z * vol.get_dim_y() * vol.get_dim_x();
             for (int y = 1; y < vol.get_dim_y(); y++) {
                 pos += dim;
                 seg_pos += vol.get_dim_x();
                 for (int x = 1; x < vol.get_dim_x(); x++) {
                     int intensity = vol.get(x,y,z);
                     if (color_table[intensity].w > 0.0f
                             || segment_opacity.opacity_is_greater_than_zero_at(x,y,z,intensity)) {
                         // set eight neighboring voxels, to assure that for a vertex with
                         // non-zero opacity all neighboring voxels are also drawn.
                         // speed optimized 'upper_leaf_index_lookup.set(bin_vol_index,true)'
                         if(use_bitshift) {
                             // Splits the bit index of (x, y, z) into its int and the bit inside
                             // that int.
                             int intnum = (pos + x) >>> BitCube.SHIFT;
                             int bitnum = (pos + x) % BitCube.BITS;
                             // if bit is not the first one in its int
                             if(bitnum != 0) {
                                 // set this and the previous bit in the four neighboring rows
                                 int mask =  1 << bitnum | 1 << bitnum - 1;
                                 _cube[0]._data[intnum] |=  mask;
                                 // One row back is dim/BITS ints, one plane back is dim*dim/BITS
                                 // ints, and both together is their sum, so the same mask covers
                                 // the other three rows.
                                 _cube[0]._data[intnum - (dim >> BitCube.SHIFT)] |= mask;
                                 _cube[0]._data[intnum - ((dim * dim) >> BitCube.SHIFT)] |= mask;
                                 _cube[0]._data[intnum - ((dim*dim + dim) >> BitCube.SHIFT)] |= mask;

                                 // The four words already hold all eight cells, so the per-cell
                                 // path is skipped.
                                 continue;
                             }
                         }
                         // no bit shifting possible
                         _cube[0].setXYZ(x,y,z,true);
                         _cube[0].setXYZ(x-1,y,z,true);
                         _cube[0].setXYZ(x,y-1,z,true);
                         _cube[0].setXYZ(x-1,y-1,z,true);
                         _cube[0].setXYZ(x,y,z-1,true);
                         _cube[0].setXYZ(x-1,y,z-1,true);
                         _cube[0].setXYZ(x,y-1,z-1,true);
                         _cube[0].setXYZ(x-1,y-1,z-1,true);
                     }
                 }
             }
         }

        //upper levels
        for(int level = 1; level < _max_level + 1; level++) {
            _cube[level].clear();
            for(int z = 0; z < _cube[level].get_dim_z(); z++) {
              for(int y = 0; y < _cube[level].get_dim_y(); y++) {
                for(int x = 0; x < _cube[level].get_dim_x(); x++) {


                    // The children of (x, y, z) are (2x or 2x+1, 2y or 2y+1, 2z or 2z+1) at the
                    // level below.
                    if( _cube[level - 1].getXYZ(x << 1, y << 1, z << 1) ||
                        _cube[level - 1].getXYZ((x << 1)+1, y << 1, z << 1) ||
                        _cube[level - 1].getXYZ(x << 1, (y << 1)+1, z << 1) ||
                        _cube[level - 1].getXYZ(x << 1, y << 1, (z << 1)+1) ||
                        _cube[level - 1].getXYZ((x << 1)+1, (y << 1)+1, z << 1) ||
                        _cube[level - 1].getXYZ((x << 1)+1, y << 1, (z << 1)+1) ||
                        _cube[level - 1].getXYZ(x << 1, (y << 1)+1, (z << 1)+1) ||
                        _cube[level - 1].getXYZ((x << 1)+1, (y << 1)+1, (z << 1)+1)
                       ) {
                        _cube[level].setXYZ(x, y, z, true);
                    }
                }
              }
            }
        }
    }//end fill_cubes

    /**
     * Smallest L with 2^L >= the largest dimension, so that each vertex x has its cell x; e.g. 256
     * vertices give L = 8, that is 256 cells per axis, and 257 give L = 9.
     */
    private int calc_max_level(RegularGrid3i vol) {
        int max_size = Math.max(Math.max(vol.get_dim_x(), vol.get_dim_y()), vol.get_dim_z());
        int max_level = 0;
        while((1 << max_level) < max_size) {
            max_level++;
        }
        return(max_level);
    }

    public String create_str_representation() {
        return(create_str_representation(_max_level));
    }



    /**
     * Prints levels max_level - depth through max_level, that is depth+1 levels ending with the
     * coarsest; depth must lie between 0 and max_level.
     */
    public String create_str_representation(int depth) {
        StringBuilder sb = new StringBuilder("BinVolumeOctree leve " + (_cube.length - 1));
        for(int i = _max_level - depth; i < _cube.length; i++) {
            sb.append("\n[" + _cube[i].get_dim_x() + "]:\n");
            sb.append(_cube[i].create_str_representation());
        }
        return(sb.toString());
    }

}
