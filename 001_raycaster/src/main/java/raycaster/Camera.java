/*
 * Turns pixel coordinates into ray directions in cube space. The eye is the translation of the
 * view transform, mapped into cube space. make_dir builds a direction through an image plane at z
 * = -1 and maps it with the combined view and ray-to-cube transform.
 */
package raycaster;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.Interpolation;

final class Camera {

    private final int _img_width;
    private final int _img_height;
    private final float _x_half_size;
    private final float _y_half_size;
    private final Point3f _eye;
    private final Transform3D _transform;


    public Camera(int width, int height, Transform3D view_transform,  Transform3D  ray_to_cube_transform) {
        _img_width = width;
        _img_height = height;

        float aspect_ratio = (float)width/ (float)height;

        Vector3f tmp_eye = new Vector3f();
        view_transform.get(tmp_eye);
        _eye = new Point3f(tmp_eye);
        ray_to_cube_transform.transform(_eye);

        _transform = new Transform3D();
        _transform.mul(ray_to_cube_transform, view_transform);

        final float scaling = 0.7f;
        _x_half_size = 0.35f;
        // undistort rectangular image
        _y_half_size = -_x_half_size / aspect_ratio;
    }

    public final Point3f get_eye_in_world() { return(_eye); }

    public final void make_dir(int x, int y, Vector3f dir) {

        float fx, fy;
        // Pixel 0 maps to -0.35 and width maps to 0.35. y uses a negated half size divided by the
        // aspect ratio, so for 640 by 480, row 0 maps to 0.2625 and values fall as rows go down.
        fx = Interpolation.linear(x, 0.0f, _img_width, -_x_half_size, _x_half_size);

        fy = Interpolation.linear(y, 0.0f, _img_height, -_y_half_size, _y_half_size);

        dir.set(fx, fy, -1);
        // Transforming a Vector3f with Transform3D applies no translation, so only the direction
        // changes.
        _transform.transform(dir);
    }

}
