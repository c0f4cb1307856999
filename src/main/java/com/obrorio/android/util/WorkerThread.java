package com.obrorio.android.util;

import com.obrorio.android.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The SDK's one worker thread with its own queue of tasks, run in the order they are due; built
 * with a task, a plain thread for one download attempt. Tasks posted before start() wait for it.
 * After shutdown() the queue is dropped and getInstance() gives a fresh thread.
 */
public final class WorkerThread extends Thread {
    /**
     * Guarded by the class lock in getInstance and shutdown.
     */
    private static WorkerThread instance;

    private final Logger log = Logger.getInstance().forObject(this);
    private final Runnable task;
    private final LinkedList<Job> queue = new LinkedList<Job>();
    private boolean stopped;

    public WorkerThread(Runnable task) {
        // The name tells the queue thread from download threads in logs and thread dumps.
        super(task == null ? "obrorio-worker" : "obrorio-download");
        this.task = task;
        // A daemon thread never keeps the JVM from exiting.
        setDaemon(true);
    }

    public static synchronized WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread(null);
        }
        return instance;
    }

    private static long now() {
        // Monotonic milliseconds, so due times do not jump when the wall clock changes.
        return System.nanoTime() / 1000000L;
    }

    /**
     * Starting a thread that already runs does nothing.
     */
    @Override
    public synchronized void start() {
        // super.start on a thread that was already started throws IllegalThreadStateException,
        // even after it ended.
        if (getState() == State.NEW) {
            super.start();
        }
    }

    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    /**
     * Tasks due at the same time run in the order they were posted.
     */
    public synchronized void postDelayed(Runnable task, long delayMillis) {
        Job job = new Job(task, now() + delayMillis);
        // Walks back from the tail past later jobs. This keeps the queue sorted by due time, with
        // equal times in posting order: with 5, 10, 10 queued, a new 10 goes last.
        int index = this.queue.size();
        while (index > 0 && this.queue.get(index - 1).at > job.at) {
            index--;
        }
        this.queue.add(index, job);
        notifyAll();
    }

    public synchronized void remove(Runnable task) {
        for (Iterator<Job> it = this.queue.iterator(); it.hasNext(); ) {
            // Matches by identity and removes every queued job of that task. A job already taken
            // off the queue still runs.
            if (it.next().task == task) {
                it.remove();
            }
        }
    }

    /**
     * Only warns: some parts are built on the caller's thread during init.
     */
    public void checkThread() {
        if (Thread.currentThread() != this) {
            this.log.warn("not on the worker thread: " + Thread.currentThread().getName());
        }
    }

    public void shutdown() {
        // Clears the shared slot only if it still holds this thread, so getInstance afterwards
        // builds a new one.
        synchronized (WorkerThread.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            this.stopped = true;
            // Pending jobs are dropped, not run. A job that is already running finishes.
            this.queue.clear();
            notifyAll();
        }
    }

    @Override
    public void run() {
        if (this.task != null) {
            this.task.run();
            return;
        }
        while (true) {
            Runnable next;
            synchronized (this) {
                try {
                    while (true) {
                        if (this.stopped) {
                            return;
                        }
                        // With an empty queue delay is 0, and wait(0) waits until notified.
                        long delay = this.queue.isEmpty() ? 0 : this.queue.getFirst().at - now();
                        if (!this.queue.isEmpty() && delay <= 0) {
                            break;
                        }
                        // postDelayed and shutdown wake this early. The loop then rechecks stopped
                        // and the head's due time.
                        wait(delay);
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the thread but leaves the queue and the shared slot as
                    // they are.
                    return;
                }
                next = this.queue.removeFirst().task;
            }
            // Runs outside the lock so the task can post or remove without blocking. An exception
            // thrown here ends the thread.
            next.run();
        }
    }

    private static final class Job {
        final Runnable task;
        final long at;

        Job(Runnable task, long at) {
            this.task = task;
            this.at = at;
        }
    }
}
