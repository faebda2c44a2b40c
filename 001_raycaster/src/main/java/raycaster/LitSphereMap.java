package raycaster;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Color4f;

/**
 * The lit-sphere picture of one control point: a shaded sphere whose pixel under a surface
 * normal gives the colour of that surface. Samples are added, weighted, to the colour of the
 * renderer that owns the map. Pictures are read once and shared by all render threads; one that
 * cannot be read adds nothing.
 */
public final class LitSphereMap {
	private static final Map<String, BufferedImage> _images = new HashMap<String, BufferedImage>();

	private final BufferedImage _image;
	private final int _intensity;
	private final int _crop;
	private final Color4f _target;

	/**
	 * file: the picture, null for none; crop: pixels cut off on all four sides.
	 */
	public LitSphereMap(File file, int intensity, int crop, Color4f target) {
		_image = file == null ? null : image(file);
		_intensity = intensity;
		_crop = crop;
		_target = target;
	}

	private static BufferedImage image(File file) {
		synchronized (_images) {
			String path = file.getAbsolutePath();
			if (!_images.containsKey(path)) {
				BufferedImage img = null;
				try {
					img = ImageIO.read(file);
				} catch (IOException e) {
				}
				_images.put(path, img);
			}
			return _images.get(path);
		}
	}

	public int get_intensity() {
		return _intensity;
	}

	/**
	 * Adds weight times the picture's colour under the normal (nx, ny) to the target. The
	 * normal is the gradient, which points into a bright object, so the picture is read at the
	 * outward normal (-nx, -ny): its top row faces up, its left column left.
	 */
	public void addSampleWeighted(float nx, float ny, float weight) {
		if (_image == null)
			return;
		int w = _image.getWidth(), h = _image.getHeight();
		int u = Math.round(_crop + (1 - nx) / 2 * (w - 1 - 2 * _crop));
		int v = Math.round(_crop + (1 + ny) / 2 * (h - 1 - 2 * _crop));
		int argb = _image.getRGB(Math.max(0, Math.min(w - 1, u)), Math.max(0, Math.min(h - 1, v)));
		_target.x += weight * ((argb >> 16) & 0xFF) / 255f;
		_target.y += weight * ((argb >> 8) & 0xFF) / 255f;
		_target.z += weight * (argb & 0xFF) / 255f;
		_target.w += weight * (argb >>> 24) / 255f;
	}
}
