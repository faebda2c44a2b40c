/*
 * Linear and trilinear interpolation helpers in double, float and int form.
 */
package misc;

public class Interpolation {
	// number types are: float(default), double, int
	
	private Interpolation() {}
	
	public static double linear(double x, double x0, double x1, double f0, double f1) {
		// When x0 equals x1 this divides by zero and gives Infinity or NaN.
		return f0 + (f1 - f0) * (x - x0) / (x1 - x0);
	}
	
	public static float linear(float x, float x0, float x1, float f0, float f1) {
		return f0 + (f1 - f0) * (x - x0) / (x1 - x0);
	}
	
	public static int linear_int(int x, int x0, int x1, int f0, int f1) {
		// The product is formed in int and divided in float before rounding: linear_int(5, 0, 10,
		// 0, 3) gives 15/10 = 1.5, which rounds to 2.
		return f0 + Math.round((float) ( (f1 - f0) * (x - x0) ) / (float) (x1 - x0));
	}
	
	/**
	 * px, py and pz are fractions of the cell, where 0 selects each axis's first corner and 1 its
	 * second; xijk is the corner with x=i, y=j, z=k.
	 */
	public static float trilinear(float px, float py, float pz,
			 					  float x000, float x100,
			 					  float x010, float x110,
			 					  float x001, float x101, 
			 					  float x011, float x111) {
		// interpolate along x, then along y, then along z
		float mpx = 1 - px;
		float i1 = x000 * mpx + x100 * px;
		float i2 = x010 * mpx + x110 * px;
		float j1 = x001 * mpx + x101 * px;
		float j2 = x011 * mpx + x111 * px;
		
		float mpy = 1 - py;
		float w1 = i1 * mpy + i2 * py;
		float w2 = j1 * mpy + j2 * py;
		
		return w1 * (1 - pz) + w2 * pz;
	}

}
