/*
 * Brings demoted textures back to HOT when their placeholder is used. requestPromotion takes the
 * warm path when the tracker still holds a CPU image, queuing an upload task that re-creates GPU
 * storage from that image. Otherwise it takes the cold path, which reads the resource again on the
 * load executor and hands the new image to an upload task. The promotion and load flags on the
 * tracker allow one pending request per texture; they are set when work is queued and cleared in
 * finally blocks. Each client-thread callback re-checks state, because the tracker or texture
 * manager may have changed since the request.
 */
package osmium.texture;

import java.io.IOException;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.client.texture.TextureContents;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.client.texture.TextureTickListener;
import net.minecraft.resource.ResourceManager;

import osmium.Osmium;
import osmium.mixin.client.AbstractTextureAccessor;
import osmium.mixin.client.NativeImageBackedTextureInvoker;
import osmium.mixin.client.TextureManagerAccessor;
import osmium.runtime.OsmiumRuntime;
import osmium.scheduler.TextureLoadExecutor;
import osmium.scheduler.TextureUploadTask;

public final class TexturePromoter {
    private static final TexturePromoter INSTANCE = new TexturePromoter();

    private TexturePromoter() {
    }

    public static TexturePromoter getInstance() {
        return INSTANCE;
    }

    public void requestPromotion(TrackedTexture trackedTexture) {
        if (trackedTexture == null) {
            return;
        }

        if (trackedTexture.hasCpuImage()) {
            requestWarmPromotion(trackedTexture);
            return;
        }

        requestColdPromotion(trackedTexture);
    }

    private void requestWarmPromotion(TrackedTexture trackedTexture) {
        // Repeated placeholder use while a task is pending returns here instead of queueing
        // duplicates.
        if (trackedTexture.isPromotionQueued() || !this.canPromoteFromCpuImage(trackedTexture)) {
            return;
        }

        long reloadGeneration = OsmiumRuntime.getInstance().getResourceReloadGeneration();
        boolean enqueued = OsmiumRuntime.getInstance().getTextureUploadQueue().enqueue(new TextureUploadTask(
                trackedTexture.getId(),
                trackedTexture.getCpuImage(),
                () -> promoteFromCpuImageOnClientThread(trackedTexture),
                "promote:warm:" + trackedTexture.getId(),
                reloadGeneration,
                false
        ));
        // The flag is set only when the queue accepted the task; a rejected request leaves it
        // clear, so the next use retries.
        if (enqueued) {
            trackedTexture.setPromotionQueued(true);
        }
    }

    private void requestColdPromotion(TrackedTexture trackedTexture) {
        MinecraftClient client = MinecraftClient.getInstance();
        // Either flag means a load or upload for this texture is already in flight.
        if (client == null || trackedTexture.isLoadQueued() || trackedTexture.isPromotionQueued()
                || !this.canPromoteFromReload(client, trackedTexture)) {
            return;
        }

        // Resolved on the calling thread and passed to the loader, together with the reload
        // generation it compares against before and after reading the file.
        ResourceManager resourceManager = client.getResourceManager();
        long reloadGeneration = OsmiumRuntime.getInstance().getResourceReloadGeneration();
        // Set before submitting, so usage on the client thread cannot submit a second load while
        // this one runs; loadColdTexture clears it in its finally block.
        trackedTexture.setLoadQueued(true);
        TextureLoadExecutor.getInstance().execute(() -> loadColdTexture(trackedTexture, resourceManager, reloadGeneration));
    }

    private boolean canPromoteFromCpuImage(TrackedTexture trackedTexture) {
        return trackedTexture.getState() == ResidencyState.WARM
                && trackedTexture.isUsingPlaceholder()
                && !trackedTexture.isCritical()
                && !trackedTexture.isAtlasTexture()
                && trackedTexture.hasCpuImage()
                && trackedTexture.getGpuTexture() instanceof NativeImageBackedTexture;
    }

    private boolean canPromoteFromReload(MinecraftClient client, TrackedTexture trackedTexture) {
        if (trackedTexture.getState() != ResidencyState.COLD
                || !trackedTexture.isUsingPlaceholder()
                || trackedTexture.isCritical()
                || trackedTexture.isAtlasTexture()) {
            return false;
        }

        // Mirrors the demoteToCold checks: the manager must still map the id to a
        // NativeImageBackedTexture to receive the image, and the resource must exist to be read.
        AbstractTexture mappedTexture = ((TextureManagerAccessor) client.getTextureManager()).osmium$getTextures().get(trackedTexture.getId());
        return mappedTexture instanceof NativeImageBackedTexture
                && client.getResourceManager().getResource(trackedTexture.getId()).isPresent();
    }

    private void promoteFromCpuImageOnClientThread(TrackedTexture trackedTexture) {
        try {
            MinecraftClient client = MinecraftClient.getInstance();
            // Re-checked on the client thread, because a reload or another tracking call may have
            // changed the tracker since enqueue.
            if (client == null || !client.isOnThread() || !this.canPromoteFromCpuImage(trackedTexture)) {
                return;
            }

            AbstractTexture texture = trackedTexture.getGpuTexture();
            if (!(texture instanceof NativeImageBackedTexture nativeImageTexture)) {
                return;
            }

            TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
            AbstractTexture mappedTexture = accessor.osmium$getTextures().get(trackedTexture.getId());
            // The manager now maps a different object under this id. A real texture is adopted as
            // HOT instead of uploading the stale one; if it is null or the placeholder, nothing
            // changes, and the finally block still clears the queued flag.
            if (mappedTexture != texture) {
                if (mappedTexture != null && !PlaceholderTexture.getInstance().isPlaceholderTexture(mappedTexture)) {
                    trackedTexture.setGpuTexture(mappedTexture);
                    trackedTexture.setUsingPlaceholder(false);
                    trackedTexture.setState(ResidencyState.HOT);
                    trackedTexture.setPromotionFailureLogged(false);
                }
                return;
            }

            NativeImage image = trackedTexture.getCpuImage();
            // Skips the upload when the texture no longer holds the same image the tracker
            // recorded.
            if (image == null || nativeImageTexture.getImage() != image) {
                return;
            }

            recreateAndUploadTexture(trackedTexture, client.getTextureManager(), nativeImageTexture, image);
        } catch (Throwable throwable) {
            logPromotionFailure(trackedTexture, throwable);
            trackedTexture.setState(ResidencyState.WARM);
            trackedTexture.setUsingPlaceholder(true);
        } finally {
            trackedTexture.setPromotionQueued(false);
        }
    }

    private void loadColdTexture(TrackedTexture trackedTexture, ResourceManager resourceManager, long reloadGeneration) {
        NativeImage image = null;
        try {
            // Same gates as canPromoteFromReload, re-checked on the load executor along with the
            // reload generation captured at request time.
            if (resourceManager == null
                    || trackedTexture.getState() != ResidencyState.COLD
                    || !trackedTexture.isUsingPlaceholder()
                    || trackedTexture.isCritical()
                    || trackedTexture.isAtlasTexture()
                    || OsmiumRuntime.getInstance().getResourceReloadGeneration() != reloadGeneration) {
                return;
            }

            // Reads and decodes the resource; an IOException is caught below and logged, leaving
            // the tracker COLD.
            TextureContents contents = TextureContents.load(resourceManager, trackedTexture.getId());
            image = contents.image();
            // Checked again because a resource reload may have started while the file was being
            // read.
            if (image == null || OsmiumRuntime.getInstance().getResourceReloadGeneration() != reloadGeneration) {
                return;
            }

            // Ownership passes to the upload task; the finally block must not close it.
            NativeImage loadedImage = image;
            image = null;
            // Set before enqueueing: the client thread may run the task, which clears the flag,
            // before enqueue returns here.
            trackedTexture.setPromotionQueued(true);
            boolean enqueued = OsmiumRuntime.getInstance().getTextureUploadQueue().enqueue(new TextureUploadTask(
                    trackedTexture.getId(),
                    loadedImage,
                    () -> promoteFromReloadOnClientThread(trackedTexture, loadedImage),
                    "promote:cold:" + trackedTexture.getId(),
                    reloadGeneration,
                    true
            ));
            if (enqueued) {
                trackedTexture.setLoadFailureLogged(false);
            } else {
                // The queue rejected the task, so this method still owns the image and closes it,
                // and clears the flag so a later use can try again.
                trackedTexture.setPromotionQueued(false);
                loadedImage.close();
            }
        } catch (IOException | RuntimeException exception) {
            logLoadFailure(trackedTexture, exception);
        } finally {
            // Cleared whether the load succeeded, was skipped or failed, so requestColdPromotion
            // can submit again.
            trackedTexture.setLoadQueued(false);
            if (image != null) {
                image.close();
            }
        }
    }

    private void promoteFromReloadOnClientThread(TrackedTexture trackedTexture, NativeImage image) {
        // Records whether the image now belongs to the texture: before that point every exit must
        // close it, and after it closing would free the texture's own image.
        boolean handedToTexture = false;
        try {
            MinecraftClient client = MinecraftClient.getInstance();
            // A stale task, for example one whose texture was re-tracked as HOT meanwhile, closes
            // the image it was given.
            if (client == null || !client.isOnThread() || image == null
                    || trackedTexture.getState() != ResidencyState.COLD
                    || !trackedTexture.isUsingPlaceholder()) {
                closeQuietly(image);
                return;
            }

            TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
            AbstractTexture mappedTexture = accessor.osmium$getTextures().get(trackedTexture.getId());
            // The image goes into whichever NativeImageBackedTexture the manager maps under this
            // id now.
            if (!(mappedTexture instanceof NativeImageBackedTexture nativeImageTexture)) {
                closeQuietly(image);
                return;
            }

            nativeImageTexture.setImage(image);
            handedToTexture = true;
            recreateAndUploadTexture(trackedTexture, client.getTextureManager(), nativeImageTexture, image);
        } catch (Throwable throwable) {
            if (!handedToTexture) {
                closeQuietly(image);
            }
            logPromotionFailure(trackedTexture, throwable);
            // On failure the tracker returns to COLD with the placeholder, so the next use starts
            // another reload.
            trackedTexture.setState(ResidencyState.COLD);
            trackedTexture.setUsingPlaceholder(true);
        } finally {
            trackedTexture.setPromotionQueued(false);
        }
    }

    private void recreateAndUploadTexture(
            TrackedTexture trackedTexture,
            TextureManager textureManager,
            NativeImageBackedTexture nativeImageTexture,
            NativeImage image
    ) {
        AbstractTextureAccessor textureAccessor = (AbstractTextureAccessor) nativeImageTexture;
        // demoteToWarm nulls both handles, so after a demotion this creates fresh GPU storage
        // before uploading.
        if (textureAccessor.osmium$getGlTexture() == null || textureAccessor.osmium$getGlTextureView() == null) {
            ((NativeImageBackedTextureInvoker) nativeImageTexture).osmium$invokeCreateTexture(() -> trackedTexture.getId().toString());
        }

        nativeImageTexture.upload();
        // Restores the tick listener that TextureDemoter removed on demotion.
        addTickListenerIfNeeded(textureManager, nativeImageTexture);
        // Keeping the image as the CPU copy lets a later demotion go to WARM again without
        // rereading the resource.
        trackedTexture.setCpuImage(image);
        trackedTexture.setGpuTexture(nativeImageTexture);
        trackedTexture.setUsingPlaceholder(false);
        trackedTexture.setState(ResidencyState.HOT);
        trackedTexture.setPromotionFailureLogged(false);
        trackedTexture.setLoadFailureLogged(false);
    }

    private static void addTickListenerIfNeeded(TextureManager textureManager, AbstractTexture texture) {
        if (texture instanceof TextureTickListener tickListener) {
            ((TextureManagerAccessor) textureManager).osmium$getTickListeners().add(tickListener);
        }
    }

    private static void logPromotionFailure(TrackedTexture trackedTexture, Throwable throwable) {
        // Logs at most once per tracker, until a successful promotion or re-tracking clears the
        // flag.
        if (Osmium.LOGGER.isDebugEnabled() && !trackedTexture.isPromotionFailureLogged()) {
            Osmium.LOGGER.debug("Failed to promote texture {} back to HOT; leaving placeholder active.", trackedTexture.getId(), throwable);
            trackedTexture.setPromotionFailureLogged(true);
        }
    }

    private static void logLoadFailure(TrackedTexture trackedTexture, Throwable throwable) {
        if (Osmium.LOGGER.isDebugEnabled() && !trackedTexture.isLoadFailureLogged()) {
            Osmium.LOGGER.debug("Failed to reload cold texture {}; leaving it COLD with placeholder fallback.", trackedTexture.getId(), throwable);
            trackedTexture.setLoadFailureLogged(true);
        }
    }

    private static void closeQuietly(NativeImage image) {
        if (image != null) {
            image.close();
        }
    }
}
