package misc.messages;

import main.Message;

/**
 * Receives the messages of the YObservables it is registered with.
 */
public interface YObserver {

	void update(YObservable o, Message m);
}
