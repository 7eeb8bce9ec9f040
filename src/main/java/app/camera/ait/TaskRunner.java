package app.camera.ait;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the drivers' background work, such as late download reports, in order on one worker
 * thread.
 */
public class TaskRunner {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "camera-tasks");
        t.setDaemon(true);
        return t;
    });

    public static void post(Runnable task) {
        worker.execute(task);
    }

    /**
     * Whether the worker still takes tasks; a driver refuses to connect (-7) otherwise.
     */
    public static boolean isReady() {
        return !worker.isShutdown();
    }
}
