/*
 * Exercises GuiTransferFunction as an ordered collection of GuiControlPoint objects and as the
 * source of a color lookup table. Each test starts from the empty function made in init. The tests
 * cover storing the inserted instance, clearing, ascending iteration by intensity, and
 * calculateColorTable. In that table, each control point's entry is its RGB with its opacity as
 * alpha, entries between neighbouring points are blended linearly, and entries outside the
 * outermost points have zero alpha.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.vecmath.Color4f;

import org.junit.Before;
import org.junit.Test;

import raycaster.gui.GuiControlPoint;
import raycaster.gui.GuiTransferFunction;
import raycaster.gui.StyleChooser;
import raycaster.gui.StyleImage;

public class TransferFunctionTest {

    private final float epsilon = 1e-4f;

    private GuiTransferFunction _tf;
    private final int _density = 34;
    private final float _opacity = 0.4f;
    /**
     * Alpha 0 here is unrelated to opacity; the test only compares this color field by field with
     * the one read back.
     */
    private final Color4f _color = new Color4f(1.0f, 0.0f, 0.0f, 0.0f);
    private final StyleImage _style = StyleChooser.get_default_style();

    @Before
    public void init() {
        _tf = new GuiTransferFunction();
    }

    @Test
    public void test_insert() {
        final GuiControlPoint cp = new GuiControlPoint(_density, _opacity);
        cp.set_color(_color);
        cp.set_style(_style);

        // insert new control point
        _tf.add(cp);

        // get control point
        Iterator<GuiControlPoint> it = _tf.iterator();
        final GuiControlPoint cp_test = it.next();

        // check control point
        assertSame(cp, cp_test);
        assertEquals(_density, cp_test.get_intensity());
        // 0.4000000059604645 is the float 0.4f widened to double, and the tolerance is 1e-4f
        // widened the same way.
        assertEquals(0.4000000059604645, cp_test.get_opacity(), 9.999999747378752e-05);

        // check copied color
        assertNotSame(_color, cp_test.get_color());
        // Equal values in a different instance mean the control point keeps its own copy of the
        // color, so later changes to _color do not reach it.
        assertEquals(_color, cp_test.get_color());

        // no more control points
        assertFalse(it.hasNext());
    }

    @Test
    public void test_clear() {
        // insert some control points
        _tf.add(new GuiControlPoint(34, _opacity));
        _tf.add(new GuiControlPoint(35, _opacity));
        _tf.add(new GuiControlPoint(36, _opacity));

        Iterator<GuiControlPoint> it = _tf.iterator();

        // 3 valid control points
        assertTrue(it.hasNext());
        assertNotNull(it.next());
        assertTrue(it.hasNext());
        assertNotNull(it.next());
        assertTrue(it.hasNext());
        assertNotNull(it.next());
        assertFalse(it.hasNext());

        // clear transfer function
        _tf.clear();

        // no control points
        it = _tf.iterator();
        assertFalse(it.hasNext());
    }

    @Test
    public void test_sorted_iterator() {
        // insert some control points
        _tf.add(new GuiControlPoint(245, _opacity));
        // Points are added out of order (245, 12, 912, 900, 123), so the iterator must yield 12,
        // 123, 245, 900, 912.
        _tf.add(new GuiControlPoint(12, _opacity));
        _tf.add(new GuiControlPoint(912, _opacity));
        _tf.add(new GuiControlPoint(900, _opacity));
        _tf.add(new GuiControlPoint(123, _opacity));

        int d;
        Iterator<GuiControlPoint> it = _tf.iterator();
        // The first value primes d_prev. The strict > would also reject two equal intensities in a
        // row.
        int d_prev = it.next().get_intensity();
        while (it.hasNext()) {
            d = it.next().get_intensity();

            // assert, that the current density is higher than the previous one
            assertTrue(d > d_prev);
            d_prev = d;
        }
    }

    @Test
    public void test_calculate_color_table() {
        // The table is indexed directly by intensity, so every control point intensity used here
        // (10, 50, 70) must be below 100.
        final int ct_size = 100;

        // control points
        final GuiControlPoint cp1 = new GuiControlPoint(50, 0.5f);
        cp1.set_color(new Color4f(1.0f, 0.0f, 0.0f, 1.0f));
        final GuiControlPoint cp2 = new GuiControlPoint(70, 0.3f);
        cp2.set_color(new Color4f(0.0f, 1.0f, 0.5f, 1.0f));
        final GuiControlPoint cp3 = new GuiControlPoint(10, 0.7f);
        cp3.set_color(new Color4f(0.4f, 0.2f, 0.5f, 1.0f));

        // corresponding color and alpha values
        final Color4f result_cp1 = new Color4f(1.0f, 0.0f, 0.0f, 0.5f);
        final Color4f result_cp2 = new Color4f(0.0f, 1.0f, 0.5f, 0.3f);
        final Color4f result_cp3 = new Color4f(0.4f, 0.2f, 0.5f, 0.7f);

        // temporary color
        final Color4f tmp_color = new Color4f();

        // get color table from transfer function
        Color4f[] color_table = _tf.calculateColorTable(ct_size);

        // before inserting the control points, all colors are transparent
        for (final Color4f c : color_table) {
            assertEquals(0.0, c.w, 0.0);
        }

        // transfer function with 1 control point
        _tf.add(cp1);
        color_table = _tf.calculateColorTable(ct_size);

        // check values
        assertEquals(result_cp1, color_table[cp1.get_intensity()]);
        // With the single point at 50, both loops skip index 50, so only that entry carries alpha
        // 0.5.
        for (int i = 0; i < cp1.get_intensity(); i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }
        for (int i = cp1.get_intensity() + 1; i < ct_size; i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }

        // transfer function with 2 control points
        _tf.add(cp2);
        color_table = _tf.calculateColorTable(ct_size);

        // check values
        assertEquals(result_cp1, color_table[cp1.get_intensity()]);
        assertEquals(result_cp2, color_table[cp2.get_intensity()]);
        // (50+70)/2 = 60 is halfway between the points. A 0.5 blend gives RGB (0.5, 0.5, 0.25) and
        // alpha 0.4.
        int checkpoint = (cp1.get_intensity() + cp2.get_intensity()) / 2;
        tmp_color.interpolate(result_cp1, result_cp2, 0.5f);
        assertEquals(tmp_color, color_table[checkpoint]);
        for (int i = 0; i < cp1.get_intensity(); i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }
        // Above the highest intensity, 70, alpha must return to zero, as it does below the lowest,
        // 50.
        for (int i = cp2.get_intensity() + 1; i < ct_size; i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }

        // transfer function with 3 control points
        _tf.add(cp3);
        color_table = _tf.calculateColorTable(ct_size);

        // check values
        assertEquals(result_cp1, color_table[cp1.get_intensity()]);
        assertEquals(result_cp2, color_table[cp2.get_intensity()]);
        assertEquals(result_cp3, color_table[cp3.get_intensity()]);
        checkpoint = (cp1.get_intensity() + cp2.get_intensity()) / 2;
        tmp_color.interpolate(result_cp1, result_cp2, 0.5f);
        assertEquals(tmp_color, color_table[checkpoint]);
        // (10+50)/2 = 30 lies between cp3 and cp1, giving RGB (0.7, 0.1, 0.25) and alpha 0.6. This
        // shows the later-added lower point is placed before cp1.
        checkpoint = (cp3.get_intensity() + cp1.get_intensity()) / 2;
        tmp_color.interpolate(result_cp3, result_cp1, 0.5f);
        assertEquals(tmp_color, color_table[checkpoint]);
        // The lowest intensity is now 10, so the transparent range below shrinks to indices 0 to
        // 9.
        for (int i = 0; i < cp3.get_intensity(); i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }
        for (int i = cp2.get_intensity() + 1; i < ct_size; i++) {
            assertEquals(0.0, color_table[i].w, 1e-4f);
        }
    }
}
