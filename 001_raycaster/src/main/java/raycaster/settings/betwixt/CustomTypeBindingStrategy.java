package raycaster.settings.betwixt;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.apache.commons.betwixt.strategy.TypeBindingStrategy;

import raycaster.settings.FilterSettings;

/**
 * Betwixt is made for JavaBeans. We can add types to be treated as basic types.
 *
 */
public class CustomTypeBindingStrategy extends TypeBindingStrategy {
	
	/**
	 * Set of the types that we want to treat as primitive. All others are
	 * handled by the default strategy.
	 */
	private final Set<Class<?>> primitiveSet = new HashSet<>();

	public CustomTypeBindingStrategy() {
		// bindingType tests isAssignableFrom, so Enum.class matches every enum type and
		// FilterSettings also covers its subclasses.
		primitiveSet.add(Enum.class);
		primitiveSet.add(Transform3D.class);
		primitiveSet.add(Color4f.class);
		primitiveSet.add(Color3f.class);
		primitiveSet.add(Color.class);
		primitiveSet.add(Vector3f.class);
		primitiveSet.add(Vector4f.class);
		primitiveSet.add(FilterSettings.class);
	}

	@Override
	public BindingType bindingType(Class type) {
		// Any match returns PRIMITIVE, so the set's unordered iteration does not change the
		// result.
		for (Class<?> clazz : primitiveSet) {
			if (clazz.isAssignableFrom(type)) {
				return BindingType.PRIMITIVE;
			}
		}
		return DEFAULT.bindingType(type);
	}
}
