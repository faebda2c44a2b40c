/*
 * Saves RenderSettings as XML with a Betwixt bean writer and loads it back with a bean reader
 * registered for RenderSettings. Writing first stamps the render time into the settings'
 * RenderInfo, so that time ends up in the output.
 */
package raycaster.settings;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;
import org.xml.sax.SAXException;

import raycaster.settings.betwixt.BetwixtUtils;

public final class RenderSettingsIO {

    public static void write(Writer writer,
                             RenderSettings render_settings,
                             long render_time) throws IOException {
        BeanWriter beanWriter = BetwixtUtils.createBeanWriter(writer);
        // This changes the caller's object, and the time stays in its RenderInfo after writing.
        render_settings.get_render_info().set_render_time(render_time);

        try {
            beanWriter.write(render_settings);
        } catch (SAXException e1) {
            // Checked Betwixt failures are wrapped so that write declares only IOException.
            throw new IOException(e1);
        } catch (IntrospectionException e1) {
            throw new IOException(e1);
        }

        beanWriter.close();
    }

    public static RenderSettings read(Reader reader) throws IntrospectionException, IOException, SAXException {
        BeanReader beanReader = BetwixtUtils.createBeanReader();
        beanReader.registerBeanClass(RenderSettings.class);

        Object result = beanReader.parse(reader);
        return (RenderSettings)result;
    }
}
