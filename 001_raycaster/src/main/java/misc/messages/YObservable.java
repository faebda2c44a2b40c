package misc.messages;

import java.util.ArrayList;

import main.Message;

/**
 * Like java.util.Observable, for Message payloads: notifyObservers delivers only after
 * setChanged, to the observers in registration order, through MessageManager. Each observer is
 * registered with a comment that shows up in message stack traces.
 */
public class YObservable {

	private final ArrayList<YObserver> _observers = new ArrayList<YObserver>();
	private final ArrayList<String> _comments = new ArrayList<String>();
	private boolean _changed = false;

	public YObservable() {
	}

	public synchronized void addObserver(YObserver o, String comment) {
		if (o == null)
			throw new NullPointerException();
		if (!_observers.contains(o)) {
			_observers.add(o);
			_comments.add(comment);
		}
	}

	public synchronized void deleteObserver(YObserver o) {
		int i = _observers.indexOf(o);
		if (i >= 0) {
			_observers.remove(i);
			_comments.remove(i);
		}
	}

	protected synchronized void setChanged() {
		_changed = true;
	}

	public void notifyObservers(Message m) {
		notifyObservers(m, false);
	}

	/**
	 * With on_edt set, every observer gets the message on the event dispatch thread, the caller
	 * waiting until all are done; otherwise only those that want the AWT thread get it there.
	 */
	public void notifyObservers(Message m, boolean on_edt) {
		YObserver[] observers;
		String[] comments;
		// The lists are copied, since observers unregister themselves inside update.
		synchronized (this) {
			if (!_changed)
				return;
			_changed = false;
			observers = _observers.toArray(new YObserver[0]);
			comments = _comments.toArray(new String[0]);
		}
		for (int i = 0; i < observers.length; i++) {
			try {
				if (on_edt)
					MessageManager.processInSwing(this, m, observers[i], comments[i], null);
				else
					MessageManager.deliver(this, m, observers[i], comments[i], null);
			} catch (RuntimeException e) {
				// one faulty observer must not keep the message from the others
				e.printStackTrace();
				MessageManager.printStackTrace();
			}
		}
	}
}
