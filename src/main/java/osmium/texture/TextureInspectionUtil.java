/*
 * Keeps TextureRegistry entries in step with what the game registers, binds, reloads and builds
 * into atlases, and redirects rendering to the placeholder while a texture is demoted. Every
 * tracking entry point goes through prepareTrackedTexture, which points the tracker at the live
 * texture and resets it to HOT with its queue and failure flags cleared. trackTextureUsage is
 * where a demoted texture gets noticed: when the placeholder itself is bound under a tracked id,
 * it records the use and asks TexturePromoter to bring the real texture back. canSafelyDemote is
 * the gate TextureDemoter checks before releasing GPU storage.
 */
package osmium.texture;

import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.client.texture.ReloadableTexture;
import net.minecraft.client.texture.SpriteAtlasTexture;
import net.minecraft.client.texture.TextureContents;
import net.minecraft.util.Identifier;

import osmium.Osmium;
import osmium.runtime.OsmiumRuntime;

public final class TextureInspectionUtil {
    private TextureInspectionUtil() {
    }

    public static void trackRegisteredTexture(Identifier id, AbstractTexture texture) {
        // The placeholder's own registration is skipped, so it never becomes a tracked, demotable
        // entry.
        if (id == null || texture == null || PlaceholderTexture.getInstance().isPlaceholderIdentifier(id)) {
            return;
        }

        TrackedTexture trackedTexture = prepareTrackedTexture(id, texture);
        logTrackedTexture(trackedTexture, true);
    }

    public static void trackTextureUsage(Identifier id, AbstractTexture texture) {
        if (id == null) {
            return;
        }

        long currentTick = OsmiumRuntime.getInstance().getCurrentTick();
        // Checked before the null test; a null texture fails this identity check and returns
        // below.
        if (PlaceholderTexture.getInstance().isPlaceholderTexture(texture)) {
            TrackedTexture trackedTexture = TextureRegistry.getInstance().get(id);
            if (trackedTexture != null) {
                trackedTexture.setUsingPlaceholder(true);
                trackedTexture.markUsed(currentTick);
                // A HOT tracker already has its real texture, so no promotion is requested.
                if (trackedTexture.getState() != ResidencyState.HOT) {
                    TexturePromoter.getInstance().requestPromotion(trackedTexture);
                }
            }
            return;
        }

        if (texture == null) {
            return;
        }

        // Any real texture bound under the id resets the tracker to HOT, including one that
        // replaced a demoted texture in the manager.
        TrackedTexture trackedTexture = prepareTrackedTexture(id, texture);
        trackedTexture.markUsed(currentTick);
    }

    public static void trackReloadedTexture(ReloadableTexture texture, TextureContents contents) {
        if (texture == null || contents == null) {
            return;
        }

        TrackedTexture trackedTexture = prepareTrackedTexture(texture.getId(), texture);
        // Size and estimate change only when the contents carry an image; otherwise the earlier
        // values stay.
        if (contents.image() != null) {
            trackedTexture.setWidth(contents.image().getWidth());
            trackedTexture.setHeight(contents.image().getHeight());
            trackedTexture.setEstimatedBytes(
                    TextureMemoryEstimator.estimateBytes(contents.image().getWidth(), contents.image().getHeight()));
        }

        // The tracker keeps no CPU copy of a reloaded texture, so hasCpuImage is false and any
        // later promotion request takes the cold reload path.
        trackedTexture.setCpuImage(null);
    }

    public static void trackAtlasTexture(SpriteAtlasTexture texture, int width, int height) {
        if (texture == null) {
            return;
        }

        TrackedTexture trackedTexture = prepareTrackedTexture(texture.getId(), texture);
        // The atlas flag stays set through later prepareTrackedTexture calls, which keeps cold
        // demotion and both promotion paths away from this texture.
        trackedTexture.setAtlasTexture(true);
        // Non-positive sizes leave whatever size was recorded before.
        if (width > 0 && height > 0) {
            trackedTexture.setWidth(width);
            trackedTexture.setHeight(height);
            trackedTexture.setEstimatedBytes(TextureMemoryEstimator.estimateBytes(width, height));
        }
    }

    public static AbstractTexture resolveTextureForRendering(Identifier id, AbstractTexture vanillaTexture) {
        if (id == null) {
            return vanillaTexture;
        }

        TrackedTexture trackedTexture = TextureRegistry.getInstance().get(id);
        if (trackedTexture == null || !trackedTexture.isUsingPlaceholder()) {
            return vanillaTexture;
        }

        PlaceholderTexture placeholderTexture = PlaceholderTexture.getInstance();
        // Makes sure the texture is created and registered with the manager; getTexture below
        // throws if the texture has not yet been created on the client thread.
        placeholderTexture.ensureRegistered();
        return placeholderTexture.getTexture();
    }

    public static boolean canSafelyDemote(TrackedTexture trackedTexture) {
        if (trackedTexture == null) {
            return false;
        }

        AbstractTexture texture = trackedTexture.getGpuTexture();
        if (!(texture instanceof NativeImageBackedTexture nativeImageBackedTexture)) {
            return false;
        }

        NativeImage image = nativeImageBackedTexture.getImage();
        if (image == null) {
            return false;
        }

        // Side effect: the image becomes the tracker's CPU copy, which warm promotion later
        // uploads again.
        trackedTexture.setCpuImage(image);
        // Size is filled in only when still unknown, for example for a texture first tracked while
        // its image was null.
        if (trackedTexture.getWidth() <= 0 || trackedTexture.getHeight() <= 0) {
            trackedTexture.setWidth(image.getWidth());
            trackedTexture.setHeight(image.getHeight());
            trackedTexture.setEstimatedBytes(
                    TextureMemoryEstimator.estimateBytes(image.getWidth(), image.getHeight())
            );
        }
        return true;
    }

    private static TrackedTexture prepareTrackedTexture(Identifier id, AbstractTexture texture) {
        TextureRegistry registry = TextureRegistry.getInstance();
        TrackedTexture trackedTexture = registry.getOrCreate(id);
        trackedTexture.setGpuTexture(texture);
        trackedTexture.setUsingPlaceholder(false);
        trackedTexture.setPromotionQueued(false);
        trackedTexture.setPromotionFailureLogged(false);
        trackedTexture.setLoadQueued(false);
        trackedTexture.setLoadFailureLogged(false);
        trackedTexture.setState(ResidencyState.HOT);
        // Critical and atlas flags only ever turn on here; an earlier true survives even when the
        // id heuristics say false.
        trackedTexture.setCritical(trackedTexture.isCritical() || TextureRegistry.isLikelyCritical(id));
        trackedTexture.setAtlasTexture(trackedTexture.isAtlasTexture() || TextureRegistry.isLikelyAtlasTexture(id));

        // Only a NativeImageBackedTexture exposes a CPU image; other kinds get a null CPU copy,
        // and a null image leaves the old size in place.
        if (texture instanceof NativeImageBackedTexture nativeImageBackedTexture) {
            NativeImage image = nativeImageBackedTexture.getImage();
            trackedTexture.setCpuImage(image);
            if (image != null) {
                trackedTexture.setWidth(image.getWidth());
                trackedTexture.setHeight(image.getHeight());
                trackedTexture.setEstimatedBytes(
                        TextureMemoryEstimator.estimateBytes(image.getWidth(), image.getHeight()));
            }
        } else {
            trackedTexture.setCpuImage(null);
        }

        return trackedTexture;
    }

    private static void logTrackedTexture(TrackedTexture trackedTexture, boolean loggableChange) {
        if (!loggableChange || !Osmium.LOGGER.isDebugEnabled()) {
            return;
        }

        Osmium.LOGGER.debug("Osmium tracking texture {} [{}x{}, {}, critical={}, atlas={}, placeholder={}]",
                trackedTexture.getId(),
                trackedTexture.getWidth(),
                trackedTexture.getHeight(),
                TextureMemoryEstimator.formatMegabytes(trackedTexture.getEstimatedBytes()),
                trackedTexture.isCritical(),
                trackedTexture.isAtlasTexture(),
                trackedTexture.isUsingPlaceholder());
    }
}
