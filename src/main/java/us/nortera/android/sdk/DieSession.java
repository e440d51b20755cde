/*
 * Manages the threads that serve one Die. A dispatcher takes queued commands and hands them to
 * DiceController for callbacks, while a stream listener and a packet writer are started later by
 * startThreads. Outgoing commands pass through send to the writer, and incoming ones pass through
 * enqueue to the dispatcher queue. stopThreads clears the running flag and interrupts each live
 * thread.
 */
package us.nortera.android.sdk;

import app.dice.link.DieCommand;
import app.dice.link.PacketWriter;
import app.dice.link.PairingConnector;
import app.dice.link.StreamListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Owns the per-die worker threads. The dispatcher runs from construction, while the listener and
 * writer threads start only in startThreads.
 */
class DieSession {
    private static final String TAG = DieSession.class.getSimpleName();

    private PairingConnector connectorThread;
    private EventDispatcher dispatchThread;
    private PacketWriter writerThread;
    private StreamListener listenerThread;

    private LinkedBlockingQueue<DieCommand> eventQueue;

    private Die die;
    /**
     * The dispatcher loop uses this as its exit condition, and only stopThreads sets it to false.
     */
    private boolean running = true;

    DieSession(final Die die) {
        this.die = die;
        eventQueue = new LinkedBlockingQueue<DieCommand>();
        dispatchThread = new EventDispatcher();
        // Started here rather than in startThreads, so commands given to enqueue are dispatched
        // even before the listener and writer exist.
        dispatchThread.start();
    }

    void startThreads() {
        listenerThread = new StreamListener(die, DiceController.getParsers());
        listenerThread.start();

        writerThread = new PacketWriter(die, DiceController.DEFAULT_DELAY_MS);
        writerThread.start();
    }

    void setConnectorThread(final PairingConnector connector) {
        connectorThread = connector;
    }

    /**
     * Does nothing before startThreads runs or after stopThreads has cleared the writer thread.
     */
    synchronized void send(final DieCommand command) {
        if (writerThread != null) {
            writerThread.enqueue(command);
        }
    }

    synchronized void enqueue(final DieCommand command) {
        eventQueue.add(command);
    }

    private boolean isThreadAlive(final Thread thread) {
        // A thread already flagged as interrupted counts as not alive, so stopThreads leaves its
        // reference in place.
        return thread != null && !thread.isInterrupted() && thread.isAlive();
    }

    synchronized void stopThreads() {
        running = false;

        if (isThreadAlive(connectorThread)) {
            connectorThread.interrupt();
            connectorThread = null;
        }

        if (isThreadAlive(listenerThread)) {
            listenerThread.interrupt();
            listenerThread = null;
        }

        if (isThreadAlive(writerThread)) {
            writerThread.interrupt();
            // Clearing the reference turns later send calls into no-ops.
            writerThread = null;
        }

        if (isThreadAlive(dispatchThread)) {
            dispatchThread.interrupt();
            dispatchThread = null;
        }
    }

    class EventDispatcher extends Thread {

        @Override
        public void run() {
            while (running) {
                try {
                    // Blocks until a command arrives. An interrupt from stopThreads lands in the
                    // catch, after which the loop sees running as false and the thread ends.
                    final DieCommand command = eventQueue.take();
                    DiceController.runCallbackAsync(die, command);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
