/*
 * Draws a spotlight marker as a scene-graph subtree under the inherited root. A shared direction
 * transform carries an arrow group and a cone group, each holding a wireframe shape and a solid
 * shape. set_light_marker_state recomputes all three transforms from the light's direction, focus
 * point and spread, so the marker points along the direction and ends at the focus.
 */
package main.view3d;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class SpotMarker extends LightMarker {
	TransformGroup _dir_transform = new TransformGroup();
	TransformGroup _arrow_transform = new TransformGroup();
	TransformGroup _cone_transform = new TransformGroup();

	Shape3D _arrow = new Shape3D();
	Shape3D _arrow_lines = new Shape3D();

	boolean _is_directed = true;
	
	public SpotMarker() {
		root.setCapability(13);
		_dir_transform.setCapability(18);
		_arrow_transform.setCapability(18);
		_cone_transform.setCapability(18);

		root.addChild(_dir_transform);
		_dir_transform.addChild(_arrow_transform);
		_dir_transform.addChild(_cone_transform);

		Shape3D shape;
		
		shape = new Shape3D();
		shape.setGeometry(get_arrow_lines());
		shape.setAppearance(make_wire_appearance());
		_arrow_transform.addChild(shape);
		_arrow = shape;
		
		shape = new Shape3D();
		shape.setGeometry(get_arrow());
		shape.setAppearance(make_solid_appearance(0.2f, 0.2f, 0.2f));
		_arrow_lines = shape;
		_arrow_transform.addChild(shape);
		
		shape = new Shape3D();
		shape.setGeometry(get_cone_lines());
		shape.setAppearance(make_wire_appearance());
		_cone_transform.addChild(shape);

		shape = new Shape3D();
		shape.setGeometry(get_cone());
		shape.setAppearance(make_solid_appearance(1f, 1f, 1f, 0.8f));
		_cone_transform.addChild(shape);
	}
	
	@Override
	public void set_light_marker_state(LightModel light_model, Vector3f direction, Point3f focus) {
		// theta_z is the direction's azimuth in the xy-plane and theta_y its angle from +z; for
		// direction (0,0,1) both are 0 and the rotation is the identity.
		double theta_z = Math.atan2(direction.y, direction.x);
		double theta_y = Math.atan2(Math.sqrt(direction.x * direction.x + direction.y * direction.y), direction.z);
		
		Transform3D trans = new Transform3D();
		trans.rotY(theta_y);
		Transform3D trans2 = new Transform3D();
		trans2.rotZ(theta_z);
		// trans2 becomes rotZ·rotY, so local +z is first tilted by theta_y and then turned by
		// theta_z onto the direction.
		trans2.mul(trans);
		Vector3f dir_vec = new Vector3f(direction);
		dir_vec.scale(-1);
		// The marker origin is focus minus direction, which places it one direction-length back
		// from the focus.
		dir_vec.add(focus);
		trans2.setTranslation(dir_vec);
		_dir_transform.setTransform(trans2);
		
		trans.setIdentity();
		trans.setScale(0.2);
		trans2.setIdentity();
		trans2.setTranslation(new Vector3f(0, 0, -1));
		// trans = scale·translate, so an arrow point p ends up at 0.2·(p + (0,0,-1)) in the
		// directed frame.
		trans.mul(trans2);
		_arrow_transform.setTransform(trans);

		trans.setIdentity();
		// dir_vec now holds -direction, so length is the distance from the marker origin to the
		// focus.
		dir_vec.sub(focus);
		float length = dir_vec.length();
		float x_and_y;
		float ref_length = (float) light_model.get_spread();
		// A spread of π/2 or more has no finite cone, so the cone collapses to a near-zero width
		// and a tiny negative depth.
		if(ref_length * 2 >= Math.PI) {
			x_and_y = 0.00001f;
			length = -0.001f;
			_is_directed = false;
		} else {
			// The cone's half-angle equals the spread: a spread of π/4 at length 2 gives an x and
			// y scale of 2.
			x_and_y = (float) Math.tan(ref_length) * length;
			_is_directed = true;
		}
			
		trans.setScale(new Vector3d(x_and_y, x_and_y, length));
		_cone_transform.setTransform(trans);
	}

}
