/*
 * Holds texture upload work until the client thread runs it, a bounded number per tick. enqueue
 * may be called from any thread and rejects a task whose Identifier is already pending.
 * processTick runs polled tasks against the runtime's current reload generation, and discardAll
 * drains everything without uploading. An id is released only after its task has run or been
 * discarded, so an id stays blocked while its task executes.
 */
package osmium.scheduler;

import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.MinecraftClient;
import net.minecraft.util.Identifier;

import osmium.config.OsmiumConfig;
import osmium.runtime.OsmiumRuntime;

public final class TextureUploadQueue {
    private final OsmiumConfig config;
    private final Queue<TextureUploadTask> pendingUploads = new ConcurrentLinkedQueue<>();
    private final Set<Identifier> queuedTextureIds = ConcurrentHashMap.newKeySet();

    public TextureUploadQueue(OsmiumConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public boolean enqueue(TextureUploadTask task) {
        Objects.requireNonNull(task, "task");

        Identifier id = task.getId();
        // Tasks with a null id skip deduplication, so any number of them can be queued.
        if (id != null && !queuedTextureIds.add(id)) {
            return false;
        }

        pendingUploads.add(task);
        return true;
    }

    public void processTick() {
        MinecraftClient client = MinecraftClient.getInstance();
        if (client == null) {
            return;
        }

        if (!client.isOnThread()) {
            // Callers off the client thread re-post the whole call to the client thread and
            // return; no task runs on their thread.
            client.execute(this::processTick);
            return;
        }

        // A config value of 0 or below still yields one upload per tick.
        int maxUploads = Math.max(1, config.maxUploadsPerTick);
        long currentReloadGeneration = OsmiumRuntime.getInstance().getResourceReloadGeneration();

        for (int processed = 0; processed < maxUploads; processed++) {
            TextureUploadTask task = pendingUploads.poll();
            if (task == null) {
                break;
            }

            try {
                // The id is released in finally even if the upload throws, so the texture can be
                // queued again. The exception still ends this tick's loop.
                task.execute(currentReloadGeneration);
            } finally {
                clearQueued(task.getId());
            }
        }
    }

    public void discardAll() {
        TextureUploadTask task;
        while ((task = pendingUploads.poll()) != null) {
            try {
                task.discard();
            } finally {
                clearQueued(task.getId());
            }
        }
    }

    public int size() {
        // ConcurrentLinkedQueue.size walks the whole queue, so this call is linear in the backlog.
        return pendingUploads.size();
    }

    private void clearQueued(Identifier id) {
        if (id != null) {
            queuedTextureIds.remove(id);
        }
    }
}
