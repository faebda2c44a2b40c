/*
 * Converts render-setting values to and from the text Betwixt writes. Enums, Java 3D transforms,
 * vecmath colours and vectors, AWT colours and filter settings are handled here; every other type,
 * and a null type, goes to the ConvertUtils-based parent. objectToString and stringToObject each
 * choose a converter from the declared type, and each reader expects the format its writer
 * produces. Transforms become 16 space-separated floats, tuples become labelled components such as
 * "R:1.0 G:0.5 B:0.0 A:1.0", and filters become their type name, with cubic filters adding b and
 * c.
 */
package raycaster.settings.betwixt;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.apache.commons.betwixt.expression.Context;
import org.apache.commons.betwixt.strategy.ConvertUtilsObjectStringConverter;

import raycaster.settings.FilterSettings;

public class CustomObjectStringConverter extends ConvertUtilsObjectStringConverter {

	@Override
	public String objectToString(Object object, Class type, String name, Context context) {
		// A null object or type gives nothing to dispatch on, so the parent handles it.
		if (type == null || object == null) {
			return super.objectToString(object, type, name, context);
		}
		// isEnum covers every enum class. The later branches match exact classes, except the last,
		// which also accepts subclasses of FilterSettings.
		if (type.isEnum()) {
			return convertEnumToString(object);
		} else if (type == Transform3D.class) {
			return convertTransform3dToString(object);
		} else if (type == Color4f.class) {
			return convertColor4fToString(object);
		} else if (type == Color3f.class) {
			return convertColor3fToString(object);
		} else if (type == Color.class) {
			return convertColorToString(object);
		} else if (type == Vector4f.class) {
			return convertVector4fToString(object);
		} else if (type == Vector3f.class) {
			return convertVector3fToString(object);
		} else if (FilterSettings.class.isAssignableFrom(type)) {
			return convertFilterSettingToString(object);
		}
		return super.objectToString(object, type, name, context);
	}

	private String convertEnumToString(Object object) {
		return object.toString();
	}

	private String convertTransform3dToString(Object object) {
		Transform3D transform = (Transform3D) object;
		// Sized for the full 4x4 matrix that Transform3D.get copies out.
		float[] array = new float[16];
		transform.get(array);
		StringBuilder sb = new StringBuilder();
		for (float value : array) {
			sb.append(value);
			sb.append(" ");
		}
		// Removes the trailing space the loop leaves, so tokens are separated by exactly one
		// space, which is what the reader splits on.
		int lastCharIndex = sb.length() - 1;
		sb.deleteCharAt(lastCharIndex);
		return sb.toString();
	}

	private String convertColor4fToString(Object object) {
		Color4f color = (Color4f) object;
		StringBuilder sb = new StringBuilder();
		sb.append("R:");
		sb.append(color.getX());
		sb.append(" G:");
		sb.append(color.getY());
		sb.append(" B:");
		sb.append(color.getZ());
		sb.append(" A:");
		sb.append(color.getW());
		return sb.toString();
	}
	
	private String convertColor3fToString(Object object) {
		Color3f color = (Color3f) object;
		StringBuilder sb = new StringBuilder();
		sb.append("R:");
		sb.append(color.getX());
		sb.append(" G:");
		sb.append(color.getY());
		sb.append(" B:");
		sb.append(color.getZ());
		return sb.toString();
	}

	private String convertColorToString(Object object) {
		Color color = (Color) object;
		StringBuilder sb = new StringBuilder();
		sb.append("R:");
		sb.append(color.getRed());
		sb.append(" G:");
		sb.append(color.getGreen());
		sb.append(" B:");
		sb.append(color.getBlue());
		return sb.toString();
	}
	
	private String convertVector4fToString(Object object) {
		Vector4f vector = (Vector4f) object;
		StringBuilder sb = new StringBuilder();
		sb.append("X:");
		sb.append(vector.getX());
		sb.append(" Y:");
		sb.append(vector.getY());
		sb.append(" Z:");
		sb.append(vector.getZ());
		sb.append(" W:");
		sb.append(vector.getW());
		return sb.toString();
	}
	
	private String convertVector3fToString(Object object) {
		Vector3f color = (Vector3f) object;
		StringBuilder sb = new StringBuilder();
		sb.append("X:");
		sb.append(color.getX());
		sb.append(" Y:");
		sb.append(color.getY());
		sb.append(" Z:");
		sb.append(color.getZ());
		return sb.toString();
	}
	
	private String convertFilterSettingToString(Object object) {
		Class<?> realType = object.getClass();
		// Only the cubic filter carries parameters. With b 0.5 and c 0.25 it writes its type name
		// followed by "(0.5,0.25)". Any other filter is written as its bare type name.
		if (realType == FilterSettings.CubicFilterSettings.class) {
			FilterSettings.CubicFilterSettings filter = (FilterSettings.CubicFilterSettings) object;
			StringBuilder sb = new StringBuilder();
			sb.append(filter.get_type().toString());
			sb.append("(");
			sb.append(filter.get_b());
			sb.append(",");
			sb.append(filter.get_c());
			sb.append(")");
			return sb.toString();
			
		} else {
			return ((FilterSettings) object).get_type().toString();
		}
	}

	@Override
	public Object stringToObject(String value, Class type, String name, Context context) {
		if (type == null) {
			return super.stringToObject(value, type, name, context);
		}
		// Enum.valueOf expects the constant's declared name, so an enum round-trips only while its
		// toString returns that name. An unknown name throws IllegalArgumentException.
		if (type.isEnum()) {
			return Enum.valueOf(type, value);
		} else if (type == Transform3D.class) {
			return convertStringToTransform3d(value);
		} else if (type == Color4f.class || type == Vector4f.class) {
			return convertStringToTuple4f(value, type);
		} else if (type == Color3f.class || type == Vector3f.class) {
			return convertStringToTuple3f(value, type);
		} else if (type == Color.class) {
			return convertStringToColor(value);
		} else if (type == FilterSettings.class) {
			// Unlike objectToString, this branch matches only the exact declared type
			// FilterSettings and not its subclasses.
			return convertStringToFilterSettings(value);
		}
		return super.stringToObject(value, type, name, context);
	}

	private Object convertStringToTransform3d(String value) {
		String[] strings = value.split(" ");
		float[] floats = new float[16];
		// Reads the first 16 tokens. Fewer tokens throw ArrayIndexOutOfBoundsException, extra
		// tokens are ignored, and a non-numeric token throws NumberFormatException.
		for (int i = 0; i < floats.length; i++) {
			floats[i] = Float.parseFloat(strings[i]);
		}
		return new Transform3D(floats);
	}
	
	private Object convertStringToTuple4f(String value, Class<? extends Tuple4f> type) {
		// substring(2) drops the two-character label in front of the first component, such as "R:"
		// or "X:".
		String[] values = value.substring(2).split(" .:");
		
		// Builds either Color4f or Vector4f through its no-argument constructor, so one method
		// fills both types.
		Tuple4f tuple = createObjectOfType(type);
		tuple.setX(Float.parseFloat(values[0]));
		tuple.setY(Float.parseFloat(values[1]));
		tuple.setZ(Float.parseFloat(values[2]));
		tuple.setW(Float.parseFloat(values[3]));
		return tuple;
	}
	
	private Object convertStringToTuple3f(String value, Class<? extends Tuple3f> type) {
		String[] values = value.substring(2).split(" .:");
		
		Tuple3f tuple = createObjectOfType(type);
		tuple.setX(Float.parseFloat(values[0]));
		tuple.setY(Float.parseFloat(values[1]));
		tuple.setZ(Float.parseFloat(values[2]));
		return tuple;
	}

	/**
	 * Creates an object of the given type through its no-argument constructor.
	 * Returns null if the object cannot be created.
	 */
	private <T> T createObjectOfType(Class<T> type) {
		T tuple = null;
		try {
			tuple = type.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return tuple;
	}
	
	private Object convertStringToColor(String value) {
		String[] values = value.substring(2).split(" .:");
		
		int red = Integer.parseInt(values[0]);
		int green = Integer.parseInt(values[1]);
		int blue = Integer.parseInt(values[2]);
		
		// Color rejects any component outside 0 to 255 with IllegalArgumentException.
		return new Color(red, green, blue);
	}

	private Object convertStringToFilterSettings(String value) {
		// The names of the parameterless filters are compared first; any other text is read as a
		// cubic filter.
		if (value.equals(FilterSettings.Type.SINC.toString())) {
			return new FilterSettings.SincFilterSettings();
		} else if (value.equals(FilterSettings.Type.TRILINEAR.toString())) {
			return new FilterSettings.TrilinearFilterSettings();
		} else if (value.equals(FilterSettings.Type.NEARESTNEIGHBOUR.toString())) {
			return new FilterSettings.NearestNeighbourFilterSettings();
		} else {
			// parse b and c
			int startIndex = value.indexOf("(");
			int endIndex = value.indexOf(")");
			// Takes the text between the first "(" and the first ")", so "(0.5,0.25)" gives b 0.5
			// and c 0.25. Without parentheses, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String[] stringValues = value.substring(startIndex + 1, endIndex).split(",");
			
			float b = Float.parseFloat(stringValues[0]);
			float c = Float.parseFloat(stringValues[1]);
			
			return new FilterSettings.CubicFilterSettings(b, c);
		}
	}
}
