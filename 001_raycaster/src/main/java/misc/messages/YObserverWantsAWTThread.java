package misc.messages;

/**
 * Marks an observer whose update must run on the Swing event dispatch thread. MessageManager
 * delivers to it there, the sender waiting until it is done.
 */
public interface YObserverWantsAWTThread extends YObserver {
}
