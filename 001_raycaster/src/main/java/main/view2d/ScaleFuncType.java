package main.view2d;

/**
 * How the 2D view resamples the slice: nearest neighbour, bilinear, or windowed sinc.
 */
public enum ScaleFuncType {
	SCALE_FAST,
	SCALE_SMOOTH,
	SCALE_SINC
}
