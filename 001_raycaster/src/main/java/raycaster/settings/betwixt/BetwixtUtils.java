package raycaster.settings.betwixt;

import java.io.Writer;

import org.apache.commons.betwixt.BindingConfiguration;
import org.apache.commons.betwixt.XMLIntrospector;
import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;

/**
 * Readers and writers of render settings as XML, configured alike: the vector, colour,
 * transform, filter and enum values as single text elements, no ids.
 */
public final class BetwixtUtils {

	public static BeanWriter createBeanWriter(Writer writer) {
		BeanWriter bean_writer = new BeanWriter(writer);
		configure(bean_writer.getXMLIntrospector(), bean_writer.getBindingConfiguration());
		bean_writer.enablePrettyPrint();
		return bean_writer;
	}

	public static BeanReader createBeanReader() {
		BeanReader bean_reader = new BeanReader();
		configure(bean_reader.getXMLIntrospector(), bean_reader.getBindingConfiguration());
		return bean_reader;
	}

	private static void configure(XMLIntrospector introspector, BindingConfiguration binding) {
		introspector.getConfiguration().setTypeBindingStrategy(new CustomTypeBindingStrategy());
		binding.setObjectStringConverter(new CustomObjectStringConverter());
		binding.setMapIDs(false);
	}
}
