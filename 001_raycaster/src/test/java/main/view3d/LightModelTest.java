/*
 * Tests the lighting code: the Java 3D light a cloned spot LightModel builds, how its focus
 * follows a transform and tracing, the messages LightSettings sends on adding and removing a
 * light, how Shader shades faces toward and away from a light, and the switching off of Swing
 * controls inside a panel.
 */
package main.view3d;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Assert;
import org.junit.Test;

import settings.Settings;

public class LightModelTest {

	@Test
	public void clone_shines_like_its_template() {
		LightModel m = new LightModel("template");
		// The type, colour, x position and focus are set on the template before cloning, so the
		// assertions below hold only if the clone takes them over.
		Settings.set_enum_option(m, LightModel.OPT_TYPE, LightModel.LightType.spot);
		Settings.set_color_option(m, LightModel.OPT_COLOR, Color.red);
		Settings.set_double_option(m, LightModel.OPT_POS_X, 3.0);
		m.set_focus(new Point3f(1, 0, 0));
		LightModel c = new LightModel(m, "clone");

		// The cast holds only if a light of type spot yields a SpotLight.
		SpotLight l = (SpotLight) c.fiat_lux(null);
		Vector3f d = new Vector3f();
		l.getDirection(d);
		// The x part, -2, is the focus x of 1 minus the position x of 3.
		Assert.assertEquals(new Vector3f(-2, 0, -2), d);
		Color3f color = new Color3f();
		l.getColor(color);
		Assert.assertEquals(new Color3f(1, 0, 0), color);
		// No spread is set here, so 0.5 comes from the clone's own values.
		Assert.assertEquals(0.5f, l.getSpreadAngle(), 1e-6);

		// a tracing light turns its focus with the scene
		Transform3D rot = new Transform3D();
		// A quarter turn about z carries the focus (1, 0, 0) to (0, 1, 0), hence y = 1.
		rot.rotZ(Math.PI / 2);
		Point3f f = new Point3f();
		c.get_focus_transformed(f, rot);
		Assert.assertEquals(1, f.y, 1e-6);
		c.set_tracing(true);
		// Turning tracing on leaves the focus invalid until set_focus is called again.
		Assert.assertFalse(c.is_focus_valid());
		c.set_focus(f);
		Assert.assertTrue(c.is_focus_valid());
	}

	@Test
	public void settings_tell_of_added_and_removed_lights() {
		LightSettings lights = new LightSettings();
		final ArrayList<Integer> heard = new ArrayList<Integer>();
		lights.addObserver(new YObserver() {
			public void update(YObservable o, Message m) {
				// The message types are recorded in the order they arrive.
				heard.add(m._type);
			}
		}, "test");
		LightModel m = new LightModel("light 2");
		lights.add_light(m);
		Assert.assertSame(m, lights.get("light 2"));
		lights.remove_light(m);
		// One light is left after one add and one remove, so the new LightSettings held one light
		// of its own.
		Assert.assertEquals(1, lights.size());
		// Exactly two messages are expected: added, then removed.
		Assert.assertEquals("[" + LightSettings.M_LIGHT_ADDED + ", " + LightSettings.M_LIGHT_REMOVED + "]", heard.toString());
	}

	@Test
	public void a_light_shines_on_the_face_against_the_gradient() {
		// light and view along -z; the ray caster's normal is the gradient, into the matter
		Shader s = new Shader(LightModel.LightType.directional, new Color3f(1, 1, 1), new Vector3f(0, 0, -1), null);
		// The halfway vectors are computed before shade_all, for a view along -z.
		Shader.calculate_halfway_all(s, new Vector3f(0, 0, -1));
		Color4f base = new Color4f(0.5f, 0.5f, 0.5f, 1), lit = new Color4f(), away = new Color4f();
		Shader.shade_all(s, new Vector3f(0, 0, -1), base, 0.2f, 0.6f, 0.2f, 1, lit);
		Shader.shade_all(s, new Vector3f(0, 0, 1), base, 0.2f, 0.6f, 0.2f, 1, away);
		Assert.assertEquals(0.6f, lit.x, 1e-6);
		// Facing away leaves 0.1, the first weight 0.2 times the base 0.5; the normal along the
		// light direction raises red to 0.6.
		Assert.assertEquals(0.1f, away.x, 1e-6);
	}

	@Test
	public void controls_are_switched_off_inside_their_panels() {
		JPanel p = new JPanel();
		JButton b = new JButton("b");
		p.add(b);
		// The button inside the panel is switched off too, so the static setEnabled reaches child
		// components.
		LightEditor.setEnabled(p, false);
		Assert.assertFalse(b.isEnabled());
	}
}
