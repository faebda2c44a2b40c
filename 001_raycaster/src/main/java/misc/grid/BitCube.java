/*
 * Stores a 3D boolean voxel grid packed 32 voxels per int, with rows along x padded to whole ints
 * and laid out row after row in y, then image after image in z. It also keeps an inclusive
 * bounding box of the set voxels. translate, mirror, shrink and grow loop over that box, so it
 * must be current before they are called. setXYZ, add, del and clear_plane leave the box as it is,
 * so callers run calc_bb after such edits. shrink and grow work on the 6-neighbourhood and read
 * from a snapshot copy while writing into the live words.
 */
package misc.grid;

import misc.Voxel;

// The cube starts in positive x, positive y, positive z as positions
// (0, 0, 0).
// Contains 32 bits per integer.
public final class BitCube extends RegularGrid3i {
  
  /**
   * Mode selectors for mirror and clear_plane; in clear_plane MIRROR_X clears the plane at z =
   * num, MIRROR_Y the plane at x = num, and any other value the plane at y = num.
   */
  public static final int MIRROR_X = 0;
  public static final int MIRROR_Y = 1;
  public static final int MIRROR_Z = 2;
    
  /**
   * SHIFT is log2 of BITS, so x >>> SHIFT equals x / BITS for non-negative x.
   */
  public static final int BITS = 32;
  public static final int SHIFT = 5;

  /**
   * Voxel (x,y,z) is bit x % 32 (bit 0 is the lowest x) of word z * _ints_per_img + y *
   * _ints_per_row + x / 32; the trailing bits of each row's last word are padding.
   */
  public int[] _data;
  /**
   * Inclusive bounds per axis (index 0 = x, 1 = y, 2 = z); an empty cube is marked by min =
   * Integer.MAX_VALUE and max = Integer.MIN_VALUE.
   */
  public int[] _bb_min = new int[3];
  public int[] _bb_max = new int[3];
  /**
   * Number of words per row, dim_x / 32 rounded up; for dim_x = 40 this is 2 words, leaving 24
   * padding bits.
   */
  private final int _ints_per_row;
  private final int _ints_per_img;
  /**
   * Count of padding bits at the end of each row, used by get(int) to turn a dense linear index
   * into a padded bit index.
   */
  int _error_per_row;

  /**
   * For a 40 x 10 x 5 cube this gives 2 words per row, 20 words per image and 100 words in total,
   * all zero, with the bounding box set to the empty sentinel.
   */
  public BitCube(final int dim_x, final int dim_y, final int dim_z) {
    super(dim_x, dim_y, dim_z);
    _bb_min[0] = _bb_min[1] = _bb_min[2] = Integer.MAX_VALUE;
    _bb_max[0] = _bb_max[1] = _bb_max[2] = Integer.MIN_VALUE;
    if (_dim_x % BITS == 0) {
      _ints_per_row = _dim_x / BITS;
      _error_per_row = 0;
    } else {
      _ints_per_row = _dim_x / BITS + 1;
      _error_per_row = BITS - _dim_x % BITS;
    }
    _ints_per_img = _dim_y * _ints_per_row;
    _data = new int[_ints_per_img * _dim_z];
  }

  /**
   * Deep copy: the word array and the bounding box arrays are copied element by element, so the
   * two cubes share no state.
   */
  public BitCube(final BitCube bc) {
    super(bc._dim_x, bc._dim_y, bc._dim_z);
    for (int i = 0; i < 3; ++i) {
      _bb_min[i] = bc._bb_min[i];
      _bb_max[i] = bc._bb_max[i];
    }
    _ints_per_row = bc._ints_per_row;
    _ints_per_img = bc._ints_per_img;
    _data = new int[_ints_per_img * _dim_z];
    for (int i = 0; i < _data.length; ++i) {
      _data[i] = bc._data[i];
    }
    _error_per_row = bc._error_per_row;
  }

  @Override
  public int get_dim_x() { return _dim_x; }

  @Override
  public int get_dim_y() { return _dim_y; }

  @Override
  public int get_dim_z() { return _dim_z; }

  /**
   * Returns the live word array; translate replaces it with a new array, so a reference held
   * across a translate no longer reflects the cube.
   */
  @Override
  public int[] get_data() { return _data; }

  public int get_ints_per_row() { return _ints_per_row; }
  public int get_ints_per_img() { return _ints_per_img; }

  /**
   * No bounds check: an x inside a row's padding reads a padding bit, and an index past the array
   * throws. Example for a 40 x 10 x 5 cube: (37, 2, 1) reads word 20 + 4 + 1 = 25, bit 5.
   */
  public boolean getXYZ(final int x, final int y, final int z) {
    final int intnum = z * _ints_per_img + y * _ints_per_row + (x >>> SHIFT);
    final int bitnum = x % BITS;
    if ((_data[intnum] & (0x01 << bitnum)) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets or clears one bit in place; the bounding box is not updated, so callers that need it must
   * run calc_bb afterwards.
   */
  public void setXYZ(final int x, final int y, final int z, final boolean value) {
    final int intnum = z * _ints_per_img + y * _ints_per_row + (x >>> SHIFT);
    final int bitnum = x % BITS;
    if (value) {
      _data[intnum] |=  (0x01 << bitnum);
    } else {
      _data[intnum] &= ~(0x01 << bitnum);
    }
  }

  /**
   * Copies this cube's word count from bc, so bc must have at least as many words; the bounding
   * box is copied rather than recomputed.
   */
  public final void copy_data_from(final BitCube bc) {
    for (int i = 0; i < _data.length; ++i) {
      _data[i] = bc._data[i];
    }
    for (int i = 0; i < 3; ++i) {
      _bb_min[i] = bc._bb_min[i];
      _bb_max[i] = bc._bb_max[i];
    }
  }

  /**
   * Copies bc row by row, using each cube's own row and image strides, so a smaller cube is placed
   * at the same (y, z) rows and low x; bc must fit inside this cube on every axis. Words that bc
   * does not cover keep their old content.
   */
  public final void copy_data_from(final BitCube bc, 
                                   final int tx, 
                                   final int ty, 
                                   final int tz) {
    for (int src_z = 0; src_z < bc.get_dim_z(); ++src_z) {
      for (int src_y = 0; src_y < bc.get_dim_y(); ++src_y) {
        final int src_pos  = src_z * bc._ints_per_img + src_y * bc._ints_per_row;
        final int tgt_pos  = src_z * _ints_per_img    + src_y * _ints_per_row;
        for (int i = 0; i < bc.get_ints_per_row(); ++i) {
          _data[tgt_pos + i]  = bc._data[ src_pos + i ];
        }
      }
    }
    // translate only moves rows inside the bounding box, so the box must be recomputed for the
    // copied content first.
    calc_bb();
    translate(tx, ty, tz);
  }

  /**
   * Toggles every voxel in the inclusive box given, then recomputes the bounding box.
   */
  public void invert(final int[] bb_min, final int[] bb_max) {
    if (_dim_x <= BITS) {
      for (int z = bb_min[2]; z <= bb_max[2]; ++z) {
        for (int y = bb_min[1]; y <= bb_max[1]; ++y) {
          for (int x = bb_min[0]; x <= bb_max[0]; ++x) {
            if (getXYZ(x,y,z)) {
              setXYZ(x,y,z,false);
            } else {
              setXYZ(x,y,z,true);
            }
          }
        }
      }
    } else {
      // For wide cubes the row is split into head bits up to the next word boundary, whole words
      // toggled at once and tail bits from row_end * 32; e.g. x range 5..70 gives head 5..31, word
      // 1 (x 32..63) complemented, tail 64..70.
      final int row_start = bb_min[0] / BITS + 1;
      final int row_end   = bb_max[0] / BITS;

      for (int z = bb_min[2]; z <= bb_max[2]; ++z) {
        for (int y = bb_min[1]; y <= bb_max[1]; ++y) {
          int row = z * _ints_per_img + y * _ints_per_row;
          for (int x = bb_min[0]; x < row_start * BITS; ++x) {
            if (getXYZ(x,y,z)) {
              setXYZ(x,y,z,false);
            } else {
              setXYZ(x,y,z,true);
            }
          }
          for (int i = row + row_start; i < row + row_end; ++i) {
            _data[i] = ~( _data[i] );
          }
          for (int x = row_end * BITS; x <= bb_max[0]; ++x) {
            if (getXYZ(x,y,z)) {
              setXYZ(x,y,z,false);
            } else {
              setXYZ(x,y,z,true);
            }
          }
        }
      }
    }
    // Inversion can set voxels anywhere inside the box, so the bounding box is rebuilt from
    // scratch.
    calc_bb();
  }

  /**
   * Inverts the whole cube; the last partial word of each row is toggled bit by bit, so padding
   * bits are not set.
   */
  public final void invert() {
    final int[] bb_min = new int[3];
    final int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    invert(bb_min, bb_max);
  }

  /**
   * Zeros every word and restores the empty bounding box sentinel.
   */
  @Override
  public final void clear() {
    for (int i = 0; i < _data.length; ++i) {
      _data[i] = 0;
    }
    _bb_min[0] = _bb_min[1] = _bb_min[2] = Integer.MAX_VALUE;
    _bb_max[0] = _bb_max[1] = _bb_max[2] = Integer.MIN_VALUE;
  }

  /**
   * Union with bc word by word; bc must have at least as many words, and the bounding box is not
   * updated.
   */
  public void add(final BitCube bc) {
    for (int i = 0; i < _data.length; ++i) {
      _data[i] |= bc._data[i];
    }
  }

  /**
   * Removes bc's voxels word by word (this AND NOT bc); the bounding box is not updated.
   */
  public void del(final BitCube bc) {
    for (int i = 0; i < _data.length; ++i) {
      _data[i] &= ~bc._data[i];
    }
  }

  /**
   * Moves the content by (tx, ty, tz) into a fresh zeroed array; only rows inside the bounding box
   * are moved, and the shifted box must stay inside the cube or writes land in other rows or
   * outside the array.
   */
  public void translate(int tx, final int ty, final int tz) {
    final int[] new_data = new int[_data.length];
    if (tx >= 0) {
      // tx splits into whole words and a bit shift; e.g. tx = 37 gives txi = 1, txb = 5 and a mask
      // of the top 5 bits, so bits 27..31 of word i become bits 0..4 of word i + 2.
      final int txi = tx >> SHIFT;
      final int txb = tx % BITS;
      // high bits that carry over into the next int
      final int mask = Integer.reverse((1 << txb) - 1);
      // When txb is 0 the mask is 0, which matters because a Java int shift by 32 shifts by 0 and
      // would otherwise OR the whole word in again.
      for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
        for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
          final int pos_o = z * _ints_per_img + y * _ints_per_row;
          final int pos_t = (z + tz) * _ints_per_img + (y + ty) * _ints_per_row;
          for (int i = 0; i < _ints_per_row - 1; ++i) {
            new_data[pos_t + i + txi    ]  |=  _data[pos_o + i]          << txb;
            new_data[pos_t + i + txi + 1]  |= (_data[pos_o + i] & mask) >>> (BITS - txb);
          }
          // The last word of a row only gets its left-shifted part; its carried high bits would
          // fall past the end of the row.
          new_data[pos_t + _ints_per_row + txi - 1] |= _data[pos_o + _ints_per_row - 1] << txb;
        }
      }
    } else {
      // Negative shifts work on the magnitude: each word is shifted right and its low txb bits
      // move into the top of the previous word, e.g. tx = -3 gives mask 7 and bits 0..2 become
      // bits 29..31 of word i - 1.
      tx = -tx;
      final int txi = tx >> SHIFT;
      final int txb = tx % BITS;
      final int mask = (1 << txb) - 1;
      for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
        for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
          final int pos_o = z * _ints_per_img + y * _ints_per_row;
          final int pos_t = (z + tz) * _ints_per_img + (y + ty) * _ints_per_row;
          // The first word of each row is assigned and later words are OR-ed, because the previous
          // word's carry arrives when the next word is processed.
          new_data[pos_t - txi]  = _data[pos_o] >>> txb;
          for (int i = 1; i < _ints_per_row; ++i) {
            new_data[pos_t + i - txi    ] |=  _data[pos_o + i] >>> txb;
            new_data[pos_t + i - txi - 1] |=  (_data[pos_o + i] & mask) << (BITS - txb);
          }
        }
      }
      // Restores the sign so the bounding box is moved in the right direction.
      tx = -tx;
    }

    // The bounding box is shifted by the translation instead of being recomputed.
    _data = new_data;
    _bb_min[0] += tx;
    _bb_min[1] += ty;
    _bb_min[2] += tz;
    _bb_max[0] += tx;
    _bb_max[1] += ty;
    _bb_max[2] += tz;
  }

  /**
   * Reflects the content across the middle plane of one axis and reflects that axis's bounds, e.g.
   * for dim_x = 40 an x box 3..10 becomes 29..36; with an odd size the middle slice stays in
   * place.
   */
  public void mirror(final int mode) {
    if (mode == MIRROR_X) {
      for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
        for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
          // X mirroring swaps single bits, since reversed x positions do not map onto whole words;
          // only rows inside the y and z bounds are visited.
          for (int x = 0; x < _dim_x / 2; ++x) {
            final boolean tmp = getXYZ(x, y, z);
            setXYZ(x, y, z, getXYZ(_dim_x - x - 1, y, z));
            setXYZ(_dim_x - x - 1, y, z, tmp);
          }
        }
      }
      int new_x_min = _dim_x - _bb_max[0] - 1;
      _bb_max[0] = _dim_x - 1 - _bb_min[0];
      _bb_min[0] = new_x_min;
    }
    else
      if (mode == MIRROR_Y) {
        for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
          for (int i = 0; i < _ints_per_row; ++i) {
            // pos2 starts one row past the last row and is stepped back before each swap, so the
            // first swap pairs row 0 with row dim_y - 1; whole words are swapped because x order
            // is unchanged.
            int pos1 = (z + 0) * _ints_per_img + i;
            int pos2 = (z + 1) * _ints_per_img + i;
            for (int y = 0; y < _dim_y / 2; ++y) {
              pos2 -= _ints_per_row;
              final int tmp = _data[pos1];
              _data[pos1] = _data[pos2];
              _data[pos2] = tmp;
              pos1 += _ints_per_row;
            }
          }
        }
        int new_y_min = _dim_y - _bb_max[1] - 1;
        _bb_max[1] = _dim_y - 1 - _bb_min[1];
        _bb_min[1] = new_y_min;
      } else { // mode == MIRROR_Z

        for (int z = 0; z < _dim_z / 2; ++z) {
          int pos1 = z * _ints_per_img +                _bb_min[1] * _ints_per_row;
          // _data.length - (z + 1) * _ints_per_img is the start of image dim_z - 1 - z; only the
          // rows inside the y bounds are swapped.
          int pos2 = _data.length - (z + 1) * _ints_per_img + _bb_min[1] * _ints_per_row;
          for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
            for (int i = 0; i < _ints_per_row; ++i) {
              final int tmp   = _data[pos1 + i];
              _data[pos1 + i] = _data[pos2 + i];
              _data[pos2 + i] = tmp;
            }
            pos1 += _ints_per_row;
            pos2 += _ints_per_row;
          }
        }

        int new_z_min = _dim_z - _bb_max[2] - 1;
        _bb_max[2] = _dim_z - 1 - _bb_min[2];
        _bb_min[2] = new_z_min;
      }
  }

  /**
   * Clears one whole plane bit by bit; the bounding box is left as it was.
   */
  public void clear_plane(final int mode, final int num) {
    if (mode == MIRROR_X) {
      for (int y = 0; y < _dim_y; ++y) {
        for (int x = 0; x < _dim_x; ++x) {
          setXYZ(x, y, num, false);
        }
      }
    } else
      if (mode == MIRROR_Y) {
        for (int y = 0; y < _dim_y; ++y) {
          for (int z = 0; z < _dim_z; ++z) {
            setXYZ(num, y, z, false);
          }
        }
      } else {
        for (int z = 0; z < _dim_z; ++z) {
          for (int x = 0; x < _dim_x; ++x) {
            setXYZ(x, num, z, false);
          }
        }
      }
  }

  /**
   * Runs the full recompute unless every stored min is strictly below the given min and every
   * stored max strictly above the given max.
   */
  public void calc_bb(final int bbmin_x, final int bbmin_y, final int bbmin_z,
                      final int bbmax_x, final int bbmax_y, final int bbmax_z) {
    if (_bb_min[0] >= bbmin_x || 
        _bb_min[1] >= bbmin_y || 
        _bb_min[2] >= bbmin_z || 
        _bb_max[0] <= bbmax_x || 
        _bb_max[1] <= bbmax_y || 
        _bb_max[2] <= bbmax_z) {
      calc_bb();
    }
  }

  /**
   * Rebuilds the bounding box by scanning words: z from the first and last non-zero word, y by
   * scanning rows inside that z range, then x by scanning word columns inside the y and z ranges.
   */
  public void calc_bb() {
    _bb_min[0] = _bb_min[1] = _bb_min[2] = Integer.MAX_VALUE;
    _bb_max[0] = _bb_max[1] = _bb_max[2] = Integer.MIN_VALUE;

    int intnum;
    
    for (intnum = 0; intnum < _data.length; ++intnum) {
      if (_data[intnum] != 0) {
        // Images are contiguous, so the image index of the first non-zero word is the lowest z
        // holding a voxel.
        _bb_min[2] = intnum / _ints_per_img;
        break;
      }
    }

    if (_bb_min[2] == Integer.MAX_VALUE) {
      return; // the bitcube contains no voxels
    }

    for (intnum = _data.length - 1; intnum >= _bb_min[2]; --intnum) {
      if (_data[intnum] != 0) {
        _bb_max[2] = intnum / _ints_per_img;
        break;
      }
    }

    boolean gotcha = false;
    
    // Once gotcha is set the inner loops stop, so the first y with any non-zero word in the z
    // range becomes the minimum.
    for (int y = 0; y < _dim_y; ++y) {
      for (int z = _bb_min[2]; z <= _bb_max[2] && !gotcha; ++z) {
        intnum = z * _ints_per_img + y * _ints_per_row;
        for (int ix = 0; ix < _ints_per_row && !gotcha; ++ix) {
          if (_data[intnum + ix] != 0) {
            _bb_min[1] = y;
            gotcha = true;
          }
        }
      }
    }

    gotcha = false;
    for (int y = _dim_y - 1; y >= _bb_min[1]; --y) {
      for (int z = _bb_min[2]; z <= _bb_max[2] && !gotcha; ++z) {
        intnum = z * _ints_per_img + y * _ints_per_row;
        for (int ix = 0; ix < _ints_per_row && !gotcha; ++ix) {
          if (_data[intnum + ix] != 0) {
            _bb_max[1] = y;
            gotcha = true;
          }
        }
      }
    }

    gotcha = false;
    // Columns are scanned from the left; within the first column holding any voxel, the smallest
    // trailing-zero count over its non-zero words gives the bit offset, and ix * 32 is then added,
    // e.g. counts 4 and 7 in column 1 give x = 36.
    for (int ix = 0; ix < _ints_per_row && !gotcha; ++ix) {
      for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
        intnum = z * _ints_per_img + _bb_min[1] * _ints_per_row + ix;
        for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
          if (_data[intnum] != 0) {
            final int min_x = Integer.numberOfTrailingZeros(_data[intnum]);
            if (min_x < _bb_min[0]) {
              _bb_min[0] = min_x;
            }
            gotcha = true;
          }
          intnum += _ints_per_row;
        }
      }
      if (gotcha) {
        _bb_min[0] += ix * BITS;
      }
    }

    gotcha = false;
    for (int ix = _ints_per_row - 1; ix >= 0 && !gotcha; --ix) {
      for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
        intnum = z * _ints_per_img + _bb_min[1] * _ints_per_row + ix;
        for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
          if (_data[intnum] != 0) {
            // 32 minus the leading zeros is one past the highest set bit, hence the - 1 below; a
            // highest bit 6 in column 1 gives 7 + 32 - 1 = 38.
            final int max_x = BITS - Integer.numberOfLeadingZeros(_data[intnum]);
            if (max_x > _bb_max[0]) {
              _bb_max[0] = max_x;
            }
            gotcha = true;
          }
          intnum += _ints_per_row;
        }
      }
      if (gotcha) {
        _bb_max[0] += ix * BITS - 1;
      }
    }
    // Clamps x to the cube in case padding bits are set.
    if (_bb_max[0] > _dim_x - 1) {
      _bb_max[0] = _dim_x - 1;
    }
  }

  /**
   * Returns true at the first voxel produced by N6Iterator for (x, y, z) that is unset, and false
   * if none is.
   */
  public boolean has_unset_n6_neighbour(final int x, final int y, final int z) {
    final N6Iterator _n6i = new N6Iterator(this);
    _n6i.init(x, y, z);
    final Voxel v = new Voxel();
    while ( _n6i.next(v) ) {
      if (getXYZ(v._x, v._y, v._z) == false) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true at the first voxel produced by N6Iterator for (x, y, z) that is set, and false if
   * none is.
   */
  public boolean has_set_n6_neighbour(final int x, final int y, final int z) {
    final N6Iterator _n6i = new N6Iterator(this);
    _n6i.init(new Voxel(x, y, z));
    final Voxel v = new Voxel();
    while ( _n6i.next(v) ) {
      if (getXYZ(v._x, v._y, v._z) == true) {
        return true;
      }
    }
    return false;
  }

  /**
   * Erodes the voxels inside the given box: a set voxel with any unset 6-neighbour is cleared.
   * Neighbours are read from a snapshot so clearing one voxel does not affect decisions for the
   * others.
   */
  public void shrink(final int[] bb_min, final int[] bb_max) {
    final BitCube new_bc = new BitCube(_dim_x, _dim_y, _dim_z);
    new_bc.copy_data_from(this);

    final int my_bb_min[] = new int[3];
    final int my_bb_max[] = new int[3];

    // The given box is clamped to the current bounding box, so the scan covers only where voxels
    // exist.
    my_bb_min[0] = bb_min[0] > _bb_min[0] ? bb_min[0] : _bb_min[0];
    my_bb_min[1] = bb_min[1] > _bb_min[1] ? bb_min[1] : _bb_min[1];
    my_bb_min[2] = bb_min[2] > _bb_min[2] ? bb_min[2] : _bb_min[2];

    my_bb_max[0] = bb_max[0] < _bb_max[0] ? bb_max[0] : _bb_max[0];
    my_bb_max[1] = bb_max[1] < _bb_max[1] ? bb_max[1] : _bb_max[1];
    my_bb_max[2] = bb_max[2] < _bb_max[2] ? bb_max[2] : _bb_max[2];

    // The word range spans the clamped z range, widened by one image on each side where the array
    // allows.
    int start = my_bb_min[2] * _ints_per_img;
    int end   = my_bb_max[2] * _ints_per_img;

    if (start > _ints_per_img)
      start -= _ints_per_img;

    if (end <= _data.length - _ints_per_img)
      end += _ints_per_img;

    if (start < 0) {
      return; // has no voxels set
    }

    // Only word i is ever cleared while word i is processed, so _data[i] still holds its original
    // value when the loop reaches it.
    for (int i = start; i < end; ++i) {
      if (_data[i] != 0) {
        final int z = i / _ints_per_img;
        final int y = (i - z * _ints_per_img) / _ints_per_row;
        // Words in the outermost y or z rows are handled bit by bit with the iterator-based
        // neighbour test, since the direct word offsets below would leave the cube.
        if (y <= 0 || y >= _dim_y - 1 || 
            z <= 0 || z >= _dim_z - 1) {
          final int start_x = (i - z * _ints_per_img - y * _ints_per_row) * BITS;
          for (int x = start_x; x < start_x + BITS; ++x) {
            if (new_bc.getXYZ(x,y,z) && new_bc.has_unset_n6_neighbour(x,y,z)) {
              setXYZ(x,y,z, false);
            }
          }
        } else {
          // Bit 0's x - 1 neighbour is bit 31 of the previous word; its y and z neighbours are the
          // same bit one row and one image away.
          if ((new_bc._data[i] & 1) != 0 && 
              ((new_bc._data[i - 1]   & 0x80000000) == 0 ||   // x - 1
               (new_bc._data[i]       & 2         ) == 0 ||   // x + 1
               (new_bc._data[i - _ints_per_row   ] & 1) == 0 ||   // y - 1
               (new_bc._data[i + _ints_per_row   ] & 1) == 0 ||   // y + 1
               (new_bc._data[i - _ints_per_img ] & 1) == 0 || // z - 1
               (new_bc._data[i + _ints_per_img ] & 1) == 0))   // z + 1
            {
              _data[i] &= ~1;
            }
         
          // Bits 1..30 have both x neighbours in the same word; e.g. for bx = 5 the mask holds
          // bits 4 and 6 and must equal itself for both to be set.
          for (int bx = 1; bx < 31; ++bx) {
            if ( ( new_bc._data[i] &   ( 1 << bx)                ) != 0 && //  me
                 ( ( ( new_bc._data[i] & ( (1 << bx - 1) | 
                                        (1 << bx + 1))    ) != ((1 << bx - 1) | (1 << bx + 1)))  || // nb
                 ( ( new_bc._data[i - _ints_per_row ] & ( 1 << bx) ) == 0 )  || // y - 1
                 ( ( new_bc._data[i + _ints_per_row ] & ( 1 << bx) ) == 0 )  || // y + 1
                 ( ( new_bc._data[i - _ints_per_img] & ( 1 << bx) ) == 0 )  || // z - 1
                 ( ( new_bc._data[i + _ints_per_img] & ( 1 << bx) ) == 0 ) ) ) { // z + 1
              _data[i] &= ~( 1 << bx);
            }
          }

          // Bit 31's x + 1 neighbour is bit 0 of the next word.
          if ((new_bc._data[i] & 0x80000000) != 0 && 
              ((new_bc._data[i]       &      0x40000000) == 0 || // x - 1 
               (new_bc._data[i + 1]     &            1) == 0 || // x + 1 
               (new_bc._data[i - _ints_per_row]   & 0x80000000) == 0 || // y - 1 
               (new_bc._data[i + _ints_per_row]   & 0x80000000) == 0 || // y + 1 
               (new_bc._data[i - _ints_per_img] & 0x80000000) == 0 || // z - 1 
               (new_bc._data[i + _ints_per_img] & 0x80000000) == 0))   // z + 1 
            {
              _data[i] &= 0x7FFFFFFF;
            }
        }
      }
    }

    // Erosion can only shrink the box, so it is recomputed against the clamped box.
    calc_bb(my_bb_min[0], my_bb_min[1], my_bb_min[2],
            my_bb_max[0], my_bb_max[1], my_bb_max[2]);
  }

  /**
   * Erodes the whole cube.
   */
  public void shrink() {
    final int[] bb_min = new int[3];
    final int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    shrink(bb_min, bb_max);
  }

  /**
   * Dilates the voxels inside the given box: each set voxel sets its 6 neighbours. Reads come from
   * a snapshot because writes go to neighbouring words; without it newly set bits would spread
   * again in the same pass.
   */
  public void grow(final int[] bb_min, final int[] bb_max) {
    final BitCube new_bc = new BitCube(_dim_x, _dim_y, _dim_z);
    new_bc.copy_data_from(this);

    final int my_bb_min[] = new int[3];
    final int my_bb_max[] = new int[3];

    my_bb_min[0] = bb_min[0] > _bb_min[0] ? bb_min[0] : _bb_min[0];
    my_bb_min[1] = bb_min[1] > _bb_min[1] ? bb_min[1] : _bb_min[1];
    my_bb_min[2] = bb_min[2] > _bb_min[2] ? bb_min[2] : _bb_min[2];

    my_bb_max[0] = bb_max[0] < _bb_max[0] ? bb_max[0] : _bb_max[0];
    my_bb_max[1] = bb_max[1] < _bb_max[1] ? bb_max[1] : _bb_max[1];
    my_bb_max[2] = bb_max[2] < _bb_max[2] ? bb_max[2] : _bb_max[2];

    int start = my_bb_min[2] * _ints_per_img;
    int end   = my_bb_max[2] * _ints_per_img;

    if (start > _ints_per_img)
      start -= _ints_per_img;

    if (end < _data.length - _ints_per_img)
      end += _ints_per_img;

    if (start < 0) {
      return; // has no voxels set
    }

    for (int i = start; i < end; ++i) {
      if (_data[i] != 0) {
        final int z = i / _ints_per_img;
        final int y = (i - z * _ints_per_img) / _ints_per_row;
        // Voxels in the outermost y or z rows are not grown at all.
        if (y <= 0 || y >= _dim_y - 1 || 
            z <= 0 || z >= _dim_z - 1) {
        } else {
          // Bit 0 sets bit 31 of the previous word and bit 1, plus bit 0 one row and one image
          // away.
          if ((new_bc._data[i] & 1) != 0) {
            _data[i - 1]   |= 0x80000000;   // x - 1
            _data[i]       |= 2         ;   // x + 1
            _data[i - _ints_per_row  ] |= 1;   // y - 1
            _data[i + _ints_per_row  ] |= 1;   // y + 1
            _data[i - _ints_per_img] |= 1; // z - 1
            _data[i + _ints_per_img] |= 1; // z + 1
          }
         
          // Bits 1..30 set both in-word x neighbours and the same bit in the four y and z
          // neighbour words.
          for (int bx = 1; bx < 31; ++bx) {
            if ( ( new_bc._data[i] &   ( 1 << bx) ) != 0 ) {
              _data[i] |=  (1 << bx - 1) ; // nb
              _data[i] |=  (1 << bx + 1) ; // nb
              _data[i - _ints_per_row ] |=  (1 << bx) ; // y - 1
              _data[i + _ints_per_row ] |=  (1 << bx) ; // y + 1
              _data[i - _ints_per_img] |=  (1 << bx) ; // z - 1
              _data[i + _ints_per_img] |=  (1 << bx) ; // z + 1
            }
          }

          // Bit 31 sets bit 30 and bit 0 of the next word.
          if ((new_bc._data[i] & 0x80000000) != 0) {
            _data[i]    |=      0x40000000; // x - 1 
            _data[i + 1]|=            1; // x + 1 
            _data[i - _ints_per_row] |= 0x80000000; // y - 1 
            _data[i + _ints_per_row] |= 0x80000000; // y + 1 
            _data[i - _ints_per_img] |= 0x80000000; // z - 1 
            _data[i + _ints_per_img] |= 0x80000000; // z + 1 
          }
        }
      }
    }

    // The bounding box grows by one on each side, clamped to the cube, instead of being
    // recomputed; e.g. an x box 3..10 in a 40-wide cube becomes 2..11.
    if(_bb_min[0] > 0)
      _bb_min[0] -= 1;
    if(_bb_min[1] > 0)
      _bb_min[1] -= 1;
    if(_bb_min[2] > 0)
      _bb_min[2] -= 1;

    if(_bb_max[0] < _dim_x - 1)
      _bb_max[0] += 1;
    if(_bb_max[1] < _dim_y - 1)
      _bb_max[1] += 1;
    if(_bb_max[2] < _dim_z - 1)
      _bb_max[2] += 1;
  }

  /**
   * Dilates the whole cube.
   */
  public void grow() {
    final int[] bb_min = new int[3];
    final int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    grow(bb_min, bb_max);
  }

  /**
   * Prints each z image as one line of 0/1 characters per y row in x order, with a blank line
   * after each image.
   */
  public String create_str_representation() {
    String result = new String();
    for (int z = 0; z < _dim_z; ++z) {
      for (int y = 0; y < _dim_y; ++y) {
        for (int x = 0; x < _dim_x; ++x) {
          result += getXYZ(x, y, z) ? ("1") : ("0");
        }
        result += "\n";
      }
      result += "\n";
    }
    return result;
  }

  /**
   * Sums Integer.bitCount over every word, so any set padding bits are counted too.
   */
  public int count_voxels() {
    int gotcha_count = 0;
    for (int i = 0; i < _data.length; ++i) {
      gotcha_count += Integer.bitCount( _data[i] );
    }
    return gotcha_count;
  }

  @Override public void add(final int i, final int inc) { throw new UnsupportedOperationException(); }
  @Override public void add(final int x, final int y, final int z, final int inc) { throw new UnsupportedOperationException(); }
  @Override public int get(final int x, final int y, final int z) { return getXYZ(x,y,z)? 1: 0; }
  @Override public int get(final int i) { 
    // rows are padded to whole ints, so skip the unused bits of each row
    final int rows = i / _dim_x;
    // Each earlier row adds its padding bits; e.g. dim_x = 40 gives 24 padding bits, so i = 45 (x
    // 5, y 1) maps to bit 69: word 2, bit 5. Images need no extra term because they hold no
    // padding between rows.
    final int corrected_index = i + rows * _error_per_row;
    final int intnum = corrected_index / BITS;
    final int bitnum = corrected_index - intnum * BITS;
    return _data[intnum] >> bitnum & 1;
  }
  @Override public void set(final int i, final int value) { throw new UnsupportedOperationException(); }
  /**
   * Only value 1 sets the voxel; any other value clears it.
   */
  @Override public void set(final int x, final int y, final int z, final int value) { setXYZ(x,y,z,value == 1); }
}
