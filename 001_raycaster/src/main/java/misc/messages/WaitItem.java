/*
 * Common handle for work that can be waited on, with the status constants MessageManager uses.
 * MultiWait waits on several items in collection order, and DONT_WAIT, built over an empty set,
 * returns at once.
 */
package misc.messages;

import java.util.Collection;
import java.util.Collections;

public interface WaitItem {

    public static final int PENDING = 0;
    public static final int RUNNING = 1;
    public static final int DONE    = 2;

    public static final WaitItem DONT_WAIT = new MultiWait(Collections.<WaitItem>emptySet());

    public void waitFor(boolean urge);

    class MultiWait implements WaitItem {

        public MultiWait(Collection<? extends WaitItem> items) {
            this.items = items;
        }

        final Collection<? extends WaitItem> items;

        @Override
        public void waitFor(boolean urge) {
            waitFor(items, urge);
        }

        public static void waitFor(Collection<? extends WaitItem> items, boolean urge) {
            // Passes the same urge flag to every item in turn.
            for (WaitItem i : items) {
                i.waitFor(urge);
            }
        }

    }

}
