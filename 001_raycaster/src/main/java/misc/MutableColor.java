package misc;

/**
 * An ARGB colour that can be changed, unlike java.awt.Color, so one object serves as scratch.
 */
public class MutableColor {

	private int _argb;

	public MutableColor() {
	}

	public void setRGB(int argb) {
		_argb = argb;
	}

	public int getRGB() {
		return _argb;
	}

	public int getAlpha() {
		return (_argb >>> 24) & 0xFF;
	}
}
