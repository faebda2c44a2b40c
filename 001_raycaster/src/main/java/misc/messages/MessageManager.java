/*
 * Delivers messages from YObservable senders to YObserver recipients, either at once on the
 * calling thread or through a FIFO queue drained on the Swing event dispatch thread. Queued
 * messages are MsgInfo nodes in a circular doubly linked list headed by the sentinel queue.
 * scheduleWorker posts the worker at most once until that run starts, and the worker then delivers
 * head entries one by one. A caller of waitFor on a queued entry either blocks until the worker
 * runs it or, when urged, claims and runs it itself; the status field makes sure each entry is
 * delivered once. A thread-local stack links nested deliveries for printStackTrace.
 */
package misc.messages;

import java.io.PrintStream;

import javax.swing.SwingUtilities;

import main.Message;

public class MessageManager {

    /**
     * One message delivery, which is also a queue node and a link in the per-thread chain of
     * deliveries in progress.
     */
    static class MsgInfo implements WaitItem {
        /**
         * stackBelow is the delivery the creating thread was running, or null; printStackTrace
         * reports it as the cause.
         */
        public MsgInfo(YObservable fromSender, Message message2, YObserver toRecipient, Object recConnComment, Object msgComment2, MsgInfo stackBelow) {
            sender = fromSender;
            message = message2;
            recipient = toRecipient;
            recComment = recConnComment;
            stackPrev = stackBelow;
            msgComment = msgComment2;
            queuePrev = null;
            queueNext = null;
        }
        /**
         * Sentinel constructor: a node linked to itself is the empty queue, and isEnqueued stays
         * true for it.
         */
        MsgInfo() {
            queuePrev = this;
            queueNext = this;
        }

        /**
         * Moves from PENDING to RUNNING to DONE; waitFor changes it under this object's lock and
         * wakes waiters with notifyAll.
         */
        int status = WaitItem.PENDING;
        Object recComment;
        Object msgComment;
        YObservable sender;
        Message message;
        YObserver recipient;
        MsgInfo  stackPrev;
        MsgInfo queueNext;
        MsgInfo queuePrev;

        @Override
        public void waitFor(boolean urge) {
            // A recipient that wants the event dispatch thread cannot be run here, so the entry
            // falls back to waiting for the worker.
            if (recipient instanceof YObserverWantsAWTThread) {
                if (urge && !SwingUtilities.isEventDispatchThread()) {
                    urge = false;
                    System.err.println("Warning: Urgent delivery of message conflicts with EDT-wish of recipient!");
                }
            }
            boolean needEnqueue;
            synchronized (this) {
                // A non-urgent wait needs the entry on the queue so the worker will run it; an
                // earlier urgent call or the worker may already have taken it off.
                needEnqueue = !urge && status == WaitItem.PENDING && !isEnqueued();
            }
            if (needEnqueue) {
                synchronized (queue) {
                    enqueue();
                }
                scheduleWorker();
            }
            synchronized (this) {
                // Non-urgent callers wait until the entry is done. Urgent callers wait only while
                // another thread runs it, then return on DONE or claim it while it is still
                // PENDING.
                while (!urge && status == PENDING || status == RUNNING) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (status == DONE) {
                    return;
                }
                status = RUNNING;
            }
            assert urge;
            // Pushes this entry on the thread's stack for the call and restores the previous top
            // afterwards, even on an exception.
            MsgInfo backup = stack.get();
            try {
                stack.set(this);
                recipient.update(sender, message);
            } catch (RuntimeException t) {
                throw t;
            } catch (Error e) {
                throw e;
            } finally {
                stack.set(backup);
                synchronized (this) {
                    status = DONE;
                    notifyAll();
                }
                // An urgent caller may run an entry that is still queued; removing it keeps the
                // worker from meeting it again.
                synchronized (queue) {
                    if (isEnqueued()) {
                        dequeue();
                    }
                }
            }
        }
        /**
         * Runs the delivery on the current thread with no queueing or locking, but still keeps the
         * stack chain.
         */
        void simplyDeliver() {
            MsgInfo backup = stack.get();
            try {
                stack.set(this);
                status = RUNNING;
                recipient.update(sender, message);
            } catch (RuntimeException t) {
                throw t;
            } catch (Error e) {
                throw e;
            } finally {
                stack.set(backup);
                status = DONE;
            }
        }

    /**
     * A null queueNext marks a node that is on no list; dequeue clears both links.
     */
    synchronized boolean isEnqueued() {
        return queueNext != null ? true : false;
    }

    boolean isQueueHead() {
        return this == queue ? true : false;
    }

    public void dequeue() {
        assert Thread.holdsLock(queue);

        if (!isEnqueued()) {
            return;
        }

        queueNext.queuePrev = queuePrev;
        queuePrev.queueNext = queueNext;

        queuePrev = null;
        queueNext = null;
    }

    public void enqueue() {
        assert Thread.holdsLock(queue);

        if (isEnqueued()) {
            return;
        }

        // Inserts before the sentinel, that is at the tail, so the worker sees entries in
        // scheduling order.
        queueNext = queue;
        queuePrev = queue.queuePrev;

        queueNext.queuePrev = this;
        queuePrev.queueNext = this;
    }

    public void printStackTrace(PrintStream to) {
        to.println("  From: " + sender);
        to.println("  To: " + recipient);
        to.println("  Connection comment: " + recComment);
        to.println("  Message comment: " + msgComment);
        to.println("  Message: " + message);

        if (stackPrev != null) {
            to.println("Caused by: ");
            stackPrev.printStackTrace(to);
        }
    }

    }

    /**
     * Runs on the event dispatch thread. Clearing workerScheduled first lets a message enqueued
     * during this run post a fresh run. Each entry is unlinked under the queue lock and then
     * delivered with urge set, outside the lock, until the queue is empty.
     */
    static Runnable worker = new Runnable() {
        @Override
        public void run() {

            synchronized (this) {
                workerScheduled = false;
            }

            for (;;) {
                MsgInfo i;
                synchronized (queue) {
                    i = queue.queueNext;
                    if (i == queue) {
                        return;
                    }
                    i.dequeue();
                }
                // If another thread already ran this entry, waitFor returns at once or waits for
                // that run to finish.
                i.waitFor(true);
            }
        }
    };

    static boolean workerScheduled;

    final static MsgInfo queue = new MsgInfo();

    /**
     * Top of the current thread's delivery chain, null outside any delivery.
     */
    final static ThreadLocal<MsgInfo> stack = new ThreadLocal<MsgInfo>();

    /**
     * Returns the queued entry; calling waitFor(true) on it lets the caller deliver it at once on
     * its own thread.
     */
    public static WaitItem schedule(YObservable sender, Message message, YObserver recipient, Object recComment, Object msgComment) {
        return schedule(new MsgInfo(sender, message, recipient, recComment, msgComment, stack.get()));
    }

    /**
     * Off the event dispatch thread this blocks until the worker has delivered the message.
     */
    public static void processInSwing(YObservable sender, Message message, YObserver recipient, Object recComment, Object msgComment) {
        if (SwingUtilities.isEventDispatchThread()) {
            deliver(sender, message, recipient, recComment, msgComment);
        } else {
            schedule(new MsgInfo(sender, message, recipient, recComment, msgComment, stack.get())).waitFor(false);
        }
    }

    /**
     * Recipients that want the event dispatch thread go through processInSwing when called from
     * elsewhere; all others are delivered on the calling thread before this returns.
     */
    public static void deliver(YObservable sender, Message message, YObserver recipient, Object recComment, Object msgComment) {
        if (recipient instanceof YObserverWantsAWTThread) {
            if (!SwingUtilities.isEventDispatchThread()) {
                    processInSwing(sender, message, recipient, recComment, msgComment);
                    return;
            }
        }
         new MsgInfo(sender, message, recipient, recComment, msgComment, stack.get()).simplyDeliver();
    }

    public static void printStackTrace(PrintStream to) {
       MsgInfo top = stack.get();
       if (top == null)
           to.println("no message stack available.");
       else
           top.printStackTrace(to);
    }

    public static void printStackTrace() {
       printStackTrace(System.err);
    }

    static WaitItem schedule(MsgInfo msgInfo) {

        synchronized (queue) {
            msgInfo.enqueue();
        }

        scheduleWorker();

        return msgInfo;
    }

    private static void scheduleWorker() {
        // Locks the same object as worker.run, so the flag check and set cannot interleave with
        // the worker clearing it.
        synchronized (worker) {
            if (workerScheduled == false) {
                workerScheduled = true;
                SwingUtilities.invokeLater(worker);
            }
        }
    }

}
