/*
 * Runs texture loads one at a time, in the order they were submitted, on a single daemon thread.
 * It also counts loads that have been submitted but not yet finished, so that callers can wait for
 * the queue to drain.
 */
package osmium.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs texture loads off the client thread, on one background daemon thread.
 */
public final class TextureLoadExecutor {
    private static final TextureLoadExecutor INSTANCE = new TextureLoadExecutor();

    private final AtomicInteger pendingLoads = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Osmium Texture Loader");
        thread.setDaemon(true);
        return thread;
    });

    private TextureLoadExecutor() {
    }

    public static TextureLoadExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable load) {
        // The count goes up before the task is handed over, so a caller polling the count never
        // sees zero while the task still waits in the queue.
        pendingLoads.incrementAndGet();
        executor.execute(() -> {
            try {
                load.run();
            } finally {
                pendingLoads.decrementAndGet();
            }
        });
    }

    /**
     * Loads submitted and not yet finished.
     */
    public int getPendingLoadCount() {
        return pendingLoads.get();
    }
}
