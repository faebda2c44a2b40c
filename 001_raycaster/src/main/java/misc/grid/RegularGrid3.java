/*
 * Dimensions of a 3D grid on each axis, plus clearing its contents.
 */
package misc.grid;

public interface RegularGrid3
{

	int get_dim_x();

	int get_dim_y();

	int get_dim_z();
	
	void clear();
}
