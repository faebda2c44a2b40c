package misc.messages;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import main.Message;

import org.junit.Assert;
import org.junit.Test;

public class YObservableTest {

	static final int M_TEST = Message.register_message("test");

	@Test
	public void delivery() {
		final ArrayList<String> got = new ArrayList<String>();
		YObservable sender = new YObservable();
		sender.addObserver(new YObserver() {
			public void update(YObservable o, Message m) {
				got.add("plain " + m._type);
			}
		}, "plain");
		sender.addObserver(new YObserverWantsAWTThread() {
			public void update(YObservable o, Message m) {
				got.add("awt " + SwingUtilities.isEventDispatchThread());
			}
		}, "awt");

		// without setChanged nothing is delivered
		sender.notifyObservers(new Message(M_TEST));
		Assert.assertTrue(got.isEmpty());

		// the sender waits until the AWT observer has run on the event thread
		sender.setChanged();
		sender.notifyObservers(new Message(M_TEST));
		Assert.assertEquals("[plain " + M_TEST + ", awt true]", got.toString());

		// the flag is used up by a delivery
		sender.notifyObservers(new Message(M_TEST));
		Assert.assertEquals(2, got.size());
	}
}
