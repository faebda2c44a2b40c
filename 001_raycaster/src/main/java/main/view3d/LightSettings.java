/*
 * Keeps the lights in a LinkedHashMap and passes every Map method straight to it, so iteration
 * follows insertion order and replacing a light under an existing name keeps its old place.
 * Changes made by the constructor, putAll or the live key, value and entry views send no message
 * either.
 */
package main.view3d;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import main.Message;

import misc.messages.YObservable;

/**
 * The lights of the 3D view by name, in the order they were added. add_light, remove_light and
 * clear tell the observers; put and remove do not.
 */
public class LightSettings extends YObservable implements Map<String, LightModel> {

	public static final int M_LIGHT_ADDED = Message.register_message("LightSettings Light Added");
	public static final int M_LIGHT_REMOVED = Message.register_message("LightSettings Light Removed");
	public static final int M_LIGHTS_CLEARED = Message.register_message("LightSettings Lights Cleared");

	private final LinkedHashMap<String, LightModel> _lights = new LinkedHashMap<String, LightModel>();

	/**
	 * Starts with one light.
	 */
	public LightSettings() {
		put("light 1", new LightModel("light 1"));
	}

	/**
	 * Adds m, replacing a light of the same name.
	 */
	public void add_light(LightModel m) {
		// Keys by the light's name, so a different model already stored under that name is
		// dropped; the message carries the new one.
		put(m.get_name(), m);
		setChanged();
		notifyObservers(new Message(M_LIGHT_ADDED, m));
	}

	public void remove_light(LightModel m) {
		// Removes whatever is stored under m's name, which may be another model with that name,
		// and notifies even when nothing was there.
		remove(m.get_name());
		setChanged();
		notifyObservers(new Message(M_LIGHT_REMOVED, m));
	}

	public void clear() {
		_lights.clear();
		setChanged();
		notifyObservers(new Message(M_LIGHTS_CLEARED, null));
	}

	public int size() { return _lights.size(); }
	public boolean isEmpty() { return _lights.isEmpty(); }
	public boolean containsKey(Object key) { return _lights.containsKey(key); }
	public boolean containsValue(Object value) { return _lights.containsValue(value); }
	public LightModel get(Object key) { return _lights.get(key); }
	public LightModel put(String key, LightModel value) { return _lights.put(key, value); }
	public LightModel remove(Object key) { return _lights.remove(key); }
	public void putAll(Map<? extends String, ? extends LightModel> m) { _lights.putAll(m); }
	public Set<String> keySet() { return _lights.keySet(); }
	public Collection<LightModel> values() { return _lights.values(); }
	public Set<Map.Entry<String, LightModel>> entrySet() { return _lights.entrySet(); }
}
