/*
 * Round-trip test for RenderSettingsIO. It builds settings with three segments, lighting, two
 * transfer functions, a cubic filter and transforms, then writes them to XML, reads that back,
 * writes again and requires both texts to match line by line. Passing shows that writing a
 * read-back object reproduces the same XML, not that every field equals the original. setUp builds
 * fresh settings before each test, and get_render_settings installs a segment retriever stub
 * statically in SegmentSettingFactory.
 */
package raycaster.settings;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

import raycaster.renderer.RenderMethod;

public class RenderSettingsIoTest {
    
    /**
     * Used only for the RenderInfo slice sizes; the segments pass their own literal 10s.
     */
    private final int CUBE_SIZE = 10;
    private final int VOXEL_VALUE_RANGE = 10;
    private final Color4f cp_default_color = new Color4f(Color.BLUE);
    private final String style_default_path = "resources/sphere1.png";
    
    private RenderSettings settings;
    

    @Before
    public void setUp() {
        settings = get_render_settings();
    }
    
    @Test
    public void testReadAndWrite() throws IOException, IntrospectionException, SAXException {
        StringWriter writer = new StringWriter();
        // Both writes use the same time because write stamps it into RenderInfo, and different
        // times would make the texts differ.
        int render_time = 123;
        RenderSettingsIO.write(writer, settings, render_time);
        String result = writer.toString();
        System.out.println(result);
        
        // Reading relies on the retriever stub installed in get_render_settings.
        RenderSettings read_settings = RenderSettingsIO.read(new StringReader(result));
        
        StringWriter writer2 = new StringWriter();
        RenderSettingsIO.write(writer2, read_settings, render_time);
        String result2 = writer2.toString();
        
        System.out.println("====================================");
        System.out.println("====================================");
        System.out.println("====================================");
        
        System.out.println("");
        System.out.println(result2);
        
        assert_strings_are_equal(result, result2);
          
    }

    private void assert_strings_are_equal(String result1, String result2) {
        // Rules out a vacuous pass where both outputs are empty.
        Assert.assertNotNull(result1);
        Assert.assertFalse(result1.equals(""));
        
        // Splitting on \n leaves any \r at line ends, which does no harm because both texts come
        // from the same writer.
        String[] results1 = result1.split("\n");
        String[] results2 = result2.split("\n");
        
        // Lines are compared first so that a failure names the first differing line; if result2 is
        // shorter, indexing it throws before the length check runs.
        for(int i = 0; i < results1.length; ++i) {
            Assert.assertEquals(results1[i], results2[i]);
        }
        
        // Catches result2 having extra lines, which the loop never visits.
        Assert.assertEquals(results1.length, results2.length);
    }

    public RenderSettings get_render_settings() {
        Segment all_voxels = new Segment("All Voxels", 10, 10, 10);

        Segment segment = new Segment("seg 1", 10, 10, 10);
        segment.set_color(0xffff00);
        segment.get_bc().setXYZ(5, 5, 5, true);
        segment.get_bc().setXYZ(5, 6, 5, true);
        segment.get_bc().setXYZ(6, 5, 5, true);

        Segment segment2 = new Segment("seg 2", 10, 10, 10);
        segment2.set_color(0x00ff00);
        segment2.get_bc().setXYZ(4, 5, 5, true);
        segment2.get_bc().setXYZ(5, 4, 5, true);

        // Prevent NullPointer exc. when segment is not found
        SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock());
        
        SegmentSettings segment_settings = new SegmentSettings();
        LightingSettings lighting_settings = new LightingSettings();
        lighting_settings.set_gradient_settings(new GradientSettings(
                GradientSettings.GradientFuncType.NEUMANN_4D_LINEAR_REGRESSION, 
                GradientSettings.CachingMethodType.PRE_CALC));
        lighting_settings.set_ambient(0.5f);
        lighting_settings.set_diffuse(0.4f);
        // Overwrites the 0.4 set above, so diffuse ends at 0.3 and specular keeps its 0.8 default.
        lighting_settings.set_diffuse(0.3f);
        lighting_settings.set_specular_exponent(30f);
        
        TransferFunctionSetting transfer_function_setting = new TransferFunctionSetting();
        transfer_function_setting.set_render_method(RenderMethod.LSM_DEFAULT);
        
        ControlPoint controlPoint1 = new ControlPoint(0,0);
        transfer_function_setting.add_control_point(controlPoint1);
        ControlPoint controlPoint2 = new ControlPoint(25, 0.2f);
        transfer_function_setting.add_control_point(controlPoint2);
        ControlPoint controlPoint3 = new ControlPoint(99, 1);
        transfer_function_setting.add_control_point(controlPoint3);
        
        // Gives every control point the same colour and style path.
        for(ControlPoint cp : transfer_function_setting) {
            // create style
            cp.set_color(cp_default_color);
            cp.set_style_source(style_default_path);
        }
        
        TransferFunctionSetting segment_transfer_function_setting = new TransferFunctionSetting();
        segment_transfer_function_setting.set_render_method(RenderMethod.PHONG_SHADING);
        
        ControlPoint scp1 = new ControlPoint(9,0);
        segment_transfer_function_setting.add_control_point(scp1);
        ControlPoint scp2 = new ControlPoint(12, 0.2f);
        segment_transfer_function_setting.add_control_point(scp2);
        ControlPoint scp3 = new ControlPoint(50, 1);
        segment_transfer_function_setting.add_control_point(scp3);
        
        for(ControlPoint cp : segment_transfer_function_setting) {
            // create style
            cp.set_color(cp_default_color);
            cp.set_style_source(style_default_path);
        }
        
        segment_settings.add_segment(all_voxels, transfer_function_setting);
        // The same transfer function object is shared by segment and segment2.
        segment_settings.add_segment(segment, segment_transfer_function_setting);
        segment_settings.add_segment(segment2, segment_transfer_function_setting);

        Transform3D view_transform = new Transform3D();
        // Moves the view 1 + sqrt(2) ≈ 2.414 along z, while the world transform stays identity.
        view_transform.setTranslation(new Vector3d(0, 0, 1 + Math.sqrt(2)));
        Transform3D world_transform = new Transform3D();
        
        // Uses the no-argument constructor, so the segment and lighting settings are attached by
        // the setters below.
        RenderSettings settings = new RenderSettings();
        settings.set_segment_settings(segment_settings); 
        settings.set_lighting_settings(lighting_settings);
        settings.set_width(500);
        settings.set_height(500);
        settings.set_sampling_rate(10);
        settings.set_ray_termination(0.005f);
        settings.set_thread_count(4);
        settings.set_use_octree(true);
        
        // 0.6f widens to double exactly, so narrowing it back to float in new_filter yields 0.6f
        // again.
        settings.set_filter_settings(new FilterSettings.CubicFilterSettings(0.5, 0.6f));
        
        settings.set_view_transform(view_transform);
        settings.set_world_transform(world_transform);
        settings.set_light_transform(new Transform3D());
        
        // Edits the RenderInfo the settings already hold, so these sizes travel with the settings.
        RenderInfo info = settings.get_render_info();
        info.set_slice_count(CUBE_SIZE);
        info.set_slice_height(CUBE_SIZE);
        info.set_slice_width(CUBE_SIZE);
        info.set_max_voxel_value(VOXEL_VALUE_RANGE);
        
        return settings;
    }
}
