package ir.selterex.beyteshekasteh.utility;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues work that has to wait for a server login and runs it, in order, once the login is done.
 */
public class PostLoginTaskManager {
    private static final List<Runnable> tasks = new ArrayList<>();

    public static synchronized void add(Runnable task) {
        tasks.add(task);
    }

    public static synchronized boolean hasTasks() {
        return !tasks.isEmpty();
    }

    /**
     * The queue is emptied before the tasks run, so a task that queues new work does not run it
     * in this pass.
     */
    public static void runAll(Activity activity) {
        List<Runnable> pending;
        synchronized (PostLoginTaskManager.class) {
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : pending) {
            activity.runOnUiThread(task);
        }
    }

    public static synchronized void clear() {
        tasks.clear();
    }
}
