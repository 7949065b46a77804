// Stand-in for the platform: background task runner; each task runs on its own thread.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThreadPools {
    private static final Map<String, Thread> RUNNING = new LinkedHashMap<String, Thread>();

    /** Starts task on a thread named taskName, unless a task of that name is still running. */
    public static void executeOnce(String taskName, Runnable task) {
        synchronized (RUNNING) {
            Thread t = RUNNING.get(taskName);
            if (t != null && t.isAlive()) {
                return;
            }
            t = new Thread(task, taskName);
            RUNNING.put(taskName, t);
            t.start();
        }
    }

    /** Internal: waits until every started task has finished (used by the console and tests). */
    public static void awaitAll() {
        List<Thread> threads;
        synchronized (RUNNING) {
            threads = new ArrayList<Thread>(RUNNING.values());
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
