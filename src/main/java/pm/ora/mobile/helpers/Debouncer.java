package pm.ora.mobile.helpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once its key has been quiet for the delay: a later call with the same key on this
 * debouncer replaces the pending one. Tasks run on a background thread.
 */
public class Debouncer {
    /**
     * One scheduler is shared by every debouncer, so all tasks run one after another on a single
     * daemon thread that does not keep the process alive.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "debouncer");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Object, Future<?>> pending = new ConcurrentHashMap<>();

    public void debounce(final Object key, final Runnable runnable, long delay, TimeUnit unit) {
        // The new task is stored before the old one is cancelled; cancel(false) lets a task
        // already running finish.
        Future<?> previous = pending.put(key, scheduler.schedule(() -> {
            pending.remove(key);
            runnable.run();
        }, delay, unit));
        if (previous != null) {
            previous.cancel(false);
        }
    }
}
