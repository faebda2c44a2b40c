package main;

import java.util.ArrayList;

/**
 * A message sent from a YObservable to its observers. Message types are ints handed out by
 * register_message, once per type, in static initialisers; observers compare them with ==.
 */
public class Message {

	// names of the registered types, index = type id
	private static final ArrayList<String> _names = new ArrayList<String>();

	static {
		// ids start at 1, so a type field read before its class is initialised (0) matches no type
		_names.add("(none)");
	}

	public final int _type;
	public final Object _obj;

	public Message(int type, Object obj) {
		_type = type;
		_obj = obj;
	}

	public Message(int type) {
		this(type, null);
	}

	/**
	 * Returns a new, unique message type id; the name is only used for printing.
	 */
	public static synchronized int register_message(String name) {
		_names.add(name);
		return _names.size() - 1;
	}

	private static synchronized String get_type_name(int type) {
		return type > 0 && type < _names.size() ? _names.get(type) : "#" + type;
	}

	@Override
	public String toString() {
		return "Message[" + get_type_name(_type) + ", " + _obj + "]";
	}
}
