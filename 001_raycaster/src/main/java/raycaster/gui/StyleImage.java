package raycaster.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.vecmath.Color4f;

import raycaster.LitSphereMapFile;

/**
 * A lit-sphere picture offered as the style of control points. It is read when first needed;
 * one that cannot be read has no picture and is grey.
 */
public final class StyleImage {
	private final LitSphereMapFile _file;
	private BufferedImage _image;
	private boolean _read = false;

	public StyleImage(LitSphereMapFile file) {
		_file = file;
	}

	public String get_absolute_path() {
		return _file.getAbsolutePath();
	}

	/**
	 * The path kept in the settings: the bare name for a picture of the resources directory.
	 */
	public String get_trimmed_path() {
		return _file.get_trimmed_path();
	}

	public synchronized BufferedImage get_image() {
		if (!_read) {
			_read = true;
			try {
				_image = ImageIO.read(_file);
			} catch (IOException e) {
			}
		}
		return _image;
	}

	/**
	 * The mean colour of the picture's opaque pixels.
	 */
	public Color4f get_color() {
		BufferedImage img = get_image();
		float r = 0, g = 0, b = 0;
		int n = 0;
		for (int y = 0; img != null && y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				if ((argb >>> 24) > 127) {
					r += ((argb >> 16) & 0xFF) / 255f;
					g += ((argb >> 8) & 0xFF) / 255f;
					b += (argb & 0xFF) / 255f;
					n++;
				}
			}
		return n == 0 ? new Color4f(0.5f, 0.5f, 0.5f, 1) : new Color4f(r / n, g / n, b / n, 1);
	}

	public ImageIcon get_icon(int size) {
		BufferedImage img = get_image();
		return img == null ? null : new ImageIcon(img.getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	public String toString() {
		return _file.getName();
	}
}
