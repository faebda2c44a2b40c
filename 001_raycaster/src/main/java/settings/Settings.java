package settings;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Registry of the program's options. An option is a (class, name) pair; register_*_opt returns
 * the name, and notifications pass that same String back, so listeners compare it with ==.
 * Each option has a class value and, per owner object, an optional value of its own; an owner
 * reads the class value until it has one. A change reaches the listeners of the class and the
 * owners of that class (or the one owner and its listeners), synchronously and outside the lock.
 */
public final class Settings {

	/**
	 * One registered option with its class value and the values set on single owners.
	 */
	static final class Option {
		final Class<?> _cls;
		final String _name;
		final String _descr;
		final Class<?> _type;
		final Object _def;
		Object _value;
		final IdentityHashMap<Object, Object> _owner_values = new IdentityHashMap<Object, Object>();

		Option(Class<?> cls, String name, String descr, Class<?> type, Object def) {
			_cls = cls;
			_name = name;
			_descr = descr;
			_type = type;
			_def = def;
			_value = def;
		}
	}

	private static final LinkedHashMap<Class<?>, LinkedHashMap<String, Option>> _classes =
		new LinkedHashMap<Class<?>, LinkedHashMap<String, Option>>();
	private static final ArrayList<SettingsOwner> _owners = new ArrayList<SettingsOwner>();
	// listeners per owner object or per Class (class listeners)
	private static final IdentityHashMap<Object, ArrayList<SettingsListener>> _listeners =
		new IdentityHashMap<Object, ArrayList<SettingsListener>>();
	// loaded values whose option or owner has not been registered yet
	private static final Properties _pending = new Properties();

	private Settings() {}

	//
	// registration
	//
	public static String register_bool_opt(Class<?> c, String name, String descr, boolean def) {
		return register(c, name, descr, Boolean.class, def);
	}

	public static String register_int_opt(Class<?> c, String name, String descr, int def) {
		return register(c, name, descr, Integer.class, def);
	}

	public static String register_double_opt(Class<?> c, String name, String descr, double def) {
		return register(c, name, descr, Double.class, def);
	}

	public static String register_str_opt(Class<?> c, String name, String descr, String def) {
		return register(c, name, descr, String.class, def);
	}

	public static String register_enum_opt(Class<?> c, String name, String descr, Enum<?> def) {
		return register(c, name, descr, def.getDeclaringClass(), def);
	}

	public static String register_color_opt(Class<?> c, String name, String descr, Color def) {
		return register(c, name, descr, Color.class, def);
	}

	/**
	 * Registering a (class, name) again returns the first key and keeps the value.
	 */
	private static synchronized String register(Class<?> c, String name, String descr, Class<?> type, Object def) {
		LinkedHashMap<String, Option> m = _classes.get(c);
		if (m == null) {
			m = new LinkedHashMap<String, Option>();
			_classes.put(c, m);
		}
		Option o = m.get(name);
		if (o != null) {
			if (o._type != type)
				throw new IllegalArgumentException("Settings: option '" + name + "' of " + c.getName() + " registered with another type");
			return o._name;
		}
		o = new Option(c, name, descr, type, def);
		String s = (String) _pending.remove(c.getName() + ":" + name);
		Object v = s == null ? null : parse_loaded(o, s);
		if (v != null)
			o._value = v;
		m.put(name, o);
		return name;
	}

	/**
	 * Class value changes then reach the owner. Values saved for it are set without a call back,
	 * since owners register from their constructors.
	 */
	public static synchronized void register_owner(SettingsOwner owner) {
		for (SettingsOwner o : _owners)
			if (o == owner)
				return;
		_owners.add(owner);
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			LinkedHashMap<String, Option> m = _classes.get(c);
			if (m == null)
				continue;
			for (Option o : m.values()) {
				String s = (String) _pending.remove(c.getName() + "@" + owner.get_name() + ":" + o._name);
				Object v = s == null ? null : parse_loaded(o, s);
				if (v != null)
					o._owner_values.put(owner, v);
			}
		}
	}

	public static void register_class_listener(Class<?> c, SettingsListener l) {
		add_listener(c, l);
	}

	/**
	 * target is a Class (class value changes) or an owner (changes of its value).
	 */
	static synchronized void add_listener(Object target, SettingsListener l) {
		ArrayList<SettingsListener> ls = _listeners.get(target);
		if (ls == null) {
			ls = new ArrayList<SettingsListener>();
			_listeners.put(target, ls);
		}
		if (!ls.contains(l))
			ls.add(l);
	}

	static synchronized void remove_listener(Object target, SettingsListener l) {
		ArrayList<SettingsListener> ls = _listeners.get(target);
		if (ls != null)
			ls.remove(l);
	}

	//
	// values
	//
	public static boolean get_bool_option(Object target, String key) {
		return (Boolean) get_option(target, key);
	}

	public static int get_int_option(Object target, String key) {
		return (Integer) get_option(target, key);
	}

	public static Double get_double_option(Object target, String key) {
		return (Double) get_option(target, key);
	}

	public static String get_str_option(Object target, String key) {
		return (String) get_option(target, key);
	}

	public static Enum<?> get_enum_option(Object target, String key) {
		return (Enum<?>) get_option(target, key);
	}

	public static Color get_color_option(Object target, String key) {
		return (Color) get_option(target, key);
	}

	public static void set_bool_option(Object owner, String key, boolean v) {
		set_option(owner, key, v);
	}

	public static void set_int_option(Object owner, String key, int v) {
		set_option(owner, key, v);
	}

	public static void set_double_option(Object owner, String key, double v) {
		set_option(owner, key, v);
	}

	public static void set_color_option(Object owner, String key, Color v) {
		set_option(owner, key, v);
	}

	public static void set_enum_option(Object owner, String key, Enum<?> v) {
		set_option(owner, key, v);
	}

	public static void set_class_bool_option(Class<?> c, String key, boolean v) {
		set_option(c, key, v);
	}

	public static void set_class_int_option(Class<?> c, String key, int v) {
		set_option(c, key, v);
	}

	public static void set_class_enum_option(Class<?> c, String key, Enum<?> v) {
		set_option(c, key, v);
	}

	/**
	 * The value of a Class, or the effective value of an owner.
	 */
	static synchronized Object get_option(Object target, String key) {
		Option o = find(target, key);
		if (o._owner_values.containsKey(target))
			return o._owner_values.get(target);
		return o._value;
	}

	/**
	 * Sets the class value when target is a Class, else the owner's own value, and notifies when
	 * the value changed.
	 */
	static void set_option(Object target, String key, Object v) {
		ArrayList<Object[]> calls = new ArrayList<Object[]>();
		String name;
		synchronized (Settings.class) {
			Option o = find(target, key);
			if (!o._type.isInstance(v))
				throw new IllegalArgumentException("Settings: " + v + " is no value for '" + key + "'");
			name = o._name;
			if (target instanceof Class) {
				if (v.equals(o._value))
					return;
				o._value = v;
				add_calls(calls, o._cls, o._cls);
				ArrayList<Object> owners = new ArrayList<Object>(_owners);
				for (Object k : _listeners.keySet())
					if (!(k instanceof Class) && !owners.contains(k))
						owners.add(k);
				for (Object owner : owners)
					if (o._cls.isInstance(owner) && !o._owner_values.containsKey(owner))
						add_owner_calls(calls, owner);
			} else {
				Object old = get_option(target, key);
				o._owner_values.put(target, v);
				if (v.equals(old))
					return;
				add_owner_calls(calls, target);
			}
		}
		for (Object[] c : calls)
			((SettingsListener) c[0]).settings_changed(c[1], name, v);
	}

	private static void add_owner_calls(ArrayList<Object[]> calls, Object owner) {
		if (owner instanceof SettingsListener)
			calls.add(new Object[] { owner, owner });
		add_calls(calls, owner, owner);
	}

	private static void add_calls(ArrayList<Object[]> calls, Object target, Object obj) {
		ArrayList<SettingsListener> ls = _listeners.get(target);
		if (ls != null)
			for (SettingsListener l : ls)
				calls.add(new Object[] { l, obj });
	}

	static synchronized Option find(Object target, String key) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			LinkedHashMap<String, Option> m = _classes.get(k);
			if (m != null && m.containsKey(key))
				return m.get(key);
		}
		throw new IllegalArgumentException("Settings: unknown option '" + key + "' for " + c.getName());
	}

	//
	// for the settings browser
	//
	static synchronized ArrayList<Class<?>> get_classes() {
		return new ArrayList<Class<?>>(_classes.keySet());
	}

	static synchronized ArrayList<Option> get_options(Class<?> c) {
		return new ArrayList<Option>(_classes.get(c).values());
	}

	static synchronized ArrayList<SettingsOwner> get_owners(Class<?> c) {
		ArrayList<SettingsOwner> owners = new ArrayList<SettingsOwner>();
		for (SettingsOwner o : _owners)
			if (c.isInstance(o))
				owners.add(o);
		return owners;
	}

	/**
	 * Runs r on the event dispatch thread: widgets follow changes made on any thread.
	 */
	static void on_edt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	//
	// persistence: one properties file in the user's home directory
	//
	private static File get_file(String app_name) {
		return new File(System.getProperty("user.home"), "." + app_name + ".properties");
	}

	/**
	 * Reads the values saved before. Values of options not registered yet wait for their
	 * registration. A missing file is no error.
	 */
	public static void load(String app_name) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(get_file(app_name))) {
			p.load(in);
		} catch (IOException e) {
			return;
		}
		synchronized (Settings.class) {
			for (String k : p.stringPropertyNames()) {
				Option o = null;
				int i = k.lastIndexOf(':');
				for (Class<?> c : _classes.keySet())
					if (i > 0 && c.getName().equals(k.substring(0, i)))
						o = _classes.get(c).get(k.substring(i + 1));
				Object v = o == null ? null : parse_loaded(o, p.getProperty(k));
				if (o == null)
					_pending.setProperty(k, p.getProperty(k));
				else if (v != null)
					o._value = v;
			}
		}
	}

	/**
	 * Writes the class values, the owners' own values, and the loaded values that no option or
	 * owner took in this run.
	 */
	public static void save(String app_name) {
		Properties p = new Properties();
		synchronized (Settings.class) {
			p.putAll(_pending);
			for (LinkedHashMap<String, Option> m : _classes.values())
				for (Option o : m.values()) {
					p.setProperty(o._cls.getName() + ":" + o._name, format(o._value));
					for (Map.Entry<Object, Object> e : o._owner_values.entrySet())
						if (e.getKey() instanceof SettingsOwner)
							p.setProperty(o._cls.getName() + "@" + ((SettingsOwner) e.getKey()).get_name()
								+ ":" + o._name, format(e.getValue()));
				}
		}
		try (FileOutputStream out = new FileOutputStream(get_file(app_name))) {
			p.store(out, app_name + " settings");
		} catch (IOException e) {
			System.err.println("Settings: could not save " + get_file(app_name) + ": " + e);
		}
	}

	static String format(Object v) {
		if (v instanceof Color)
			return String.format("#%08X", ((Color) v).getRGB());
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		return v.toString();
	}

	/**
	 * The value of the option's type written as s, or null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object parse(Option o, String s) {
		try {
			if (o._type == Boolean.class)
				return s.equals("true") || s.equals("false") ? Boolean.valueOf(s) : null;
			if (o._type == Integer.class)
				return Integer.valueOf(s.trim());
			if (o._type == Double.class)
				return Double.valueOf(s.trim());
			if (o._type == String.class)
				return s;
			if (o._type == Color.class)
				return new Color((int) Long.parseLong(s.substring(1), 16), true);
			return Enum.valueOf((Class) o._type, s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Object parse_loaded(Option o, String s) {
		Object v = parse(o, s);
		if (v == null)
			System.err.println("Settings: dropped the saved value '" + s + "' of '" + o._name + "'");
		return v;
	}
}
