/*
 * Represents one deferred texture upload: an optional Identifier and NativeImage, the action that
 * uploads them, a label, and the reload generation the task was created under. execute runs the
 * action only when that generation matches the caller's current one. Otherwise, and whenever
 * discard is called, the image is closed only if closeImageOnDiscard is set.
 */
package osmium.scheduler;

import java.util.Objects;

import net.minecraft.client.texture.NativeImage;
import net.minecraft.util.Identifier;

public final class TextureUploadTask {
    private final Identifier id;
    private final NativeImage image;
    private final Runnable uploadAction;
    private final String debugLabel;
    private final long reloadGeneration;
    private final boolean closeImageOnDiscard;

    public TextureUploadTask(Identifier id, NativeImage image, Runnable uploadAction) {
        // Uses "unknown" as the label when the id is null. Both short constructors use generation
        // 0 and never close the image on discard.
        this(id, image, uploadAction, id != null ? id.toString() : "unknown", 0L, false);
    }

    public TextureUploadTask(Identifier id, NativeImage image, Runnable uploadAction, String debugLabel) {
        this(id, image, uploadAction, debugLabel, 0L, false);
    }

    public TextureUploadTask(
            Identifier id,
            NativeImage image,
            Runnable uploadAction,
            String debugLabel,
            long reloadGeneration,
            boolean closeImageOnDiscard
    ) {
        this.id = id;
        this.image = image;
        this.uploadAction = Objects.requireNonNull(uploadAction, "uploadAction");
        this.debugLabel = debugLabel != null ? debugLabel : "unknown";
        this.reloadGeneration = reloadGeneration;
        this.closeImageOnDiscard = closeImageOnDiscard;
    }

    public Identifier getId() {
        return id;
    }

    public NativeImage getImage() {
        return image;
    }

    public Runnable getUploadAction() {
        return uploadAction;
    }

    public String getDebugLabel() {
        return debugLabel;
    }

    public long getReloadGeneration() {
        return reloadGeneration;
    }

    public void execute(long currentReloadGeneration) {
        // Tasks queued before a resource reload are stale
        if (reloadGeneration != currentReloadGeneration) {
            discard();
            return;
        }

        uploadAction.run();
    }

    public void discard() {
        if (closeImageOnDiscard && image != null) {
            image.close();
        }
    }
}
