/*
 * Frees memory held by tracked textures in two steps: demoteToWarm releases the GPU texture and
 * view but keeps the CPU image, and demoteToCold then drops that CPU image too. Both run only on
 * the client thread, and they return false without changing anything when a precondition fails.
 * After either step the tracker is flagged to use the placeholder, which rendering picks up
 * through TextureInspectionUtil.resolveTextureForRendering and which TexturePromoter later
 * reverses. Critical textures are never demoted, and cold demotion also refuses atlases.
 */
package osmium.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Objects;
import java.util.Set;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.client.texture.TextureTickListener;

import osmium.mixin.client.AbstractTextureAccessor;
import osmium.mixin.client.TextureManagerAccessor;

public final class TextureDemoter {
    public boolean demoteToWarm(TrackedTexture trackedTexture) {
        Objects.requireNonNull(trackedTexture, "trackedTexture");

        MinecraftClient client = MinecraftClient.getInstance();
        if (client == null || !client.isOnThread()) {
            return false;
        }

        if (trackedTexture.isCritical() || trackedTexture.isUsingPlaceholder()) {
            return false;
        }

        // Also requires a NativeImageBackedTexture that still holds its image, and records that
        // image as the tracker's CPU copy, which warm promotion uploads again.
        if (!TextureInspectionUtil.canSafelyDemote(trackedTexture)) {
            return false;
        }

        AbstractTexture texture = trackedTexture.getGpuTexture();
        if (texture == null || PlaceholderTexture.getInstance().isPlaceholderTexture(texture)) {
            return false;
        }

        TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
        AbstractTexture mappedTexture = accessor.osmium$getTextures().get(trackedTexture.getId());
        // Skips textures the manager no longer maps under this id, so a replaced texture's GPU
        // handles are never closed here.
        if (mappedTexture != texture) {
            return false;
        }

        releaseGpuResources(texture);
        // Stops the manager ticking a texture that has no GPU storage; TexturePromoter adds the
        // listener back on promotion.
        removeTickListenerIfNeeded(accessor.osmium$getTickListeners(), texture);
        // Cleared so the next placeholder use can queue a fresh promotion and log its own failure.
        trackedTexture.setPromotionQueued(false);
        trackedTexture.setPromotionFailureLogged(false);
        trackedTexture.setUsingPlaceholder(true);
        trackedTexture.setState(ResidencyState.WARM);
        return true;
    }

    public boolean demoteToCold(TrackedTexture trackedTexture) {
        Objects.requireNonNull(trackedTexture, "trackedTexture");

        MinecraftClient client = MinecraftClient.getInstance();
        if (client == null || !client.isOnThread()) {
            return false;
        }

        if (trackedTexture.isCritical()
                || trackedTexture.isAtlasTexture()
                || trackedTexture.getState() != ResidencyState.WARM
                || !trackedTexture.isUsingPlaceholder()
                || trackedTexture.isPromotionQueued()
                || trackedTexture.isLoadQueued()
                || !trackedTexture.hasCpuImage()) {
            return false;
        }

        TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
        AbstractTexture mappedTexture = accessor.osmium$getTextures().get(trackedTexture.getId());
        if (!(mappedTexture instanceof NativeImageBackedTexture nativeImageTexture)) {
            return false;
        }

        // Cold promotion reloads from the resource manager, so a texture with no backing resource
        // would have no way back; it stays WARM instead.
        if (client.getResourceManager().getResource(trackedTexture.getId()).isEmpty()) {
            return false;
        }

        // Detaching the image and clearing the tracker's references leaves hasCpuImage false,
        // which routes the next requestPromotion to the cold reload path.
        nativeImageTexture.setImage(null);
        trackedTexture.setCpuImage(null);
        trackedTexture.setGpuTexture(null);
        trackedTexture.setState(ResidencyState.COLD);
        trackedTexture.setPromotionFailureLogged(false);
        trackedTexture.setLoadFailureLogged(false);
        return true;
    }

    private static void removeTickListenerIfNeeded(
            Set<TextureTickListener> tickListeners,
            AbstractTexture texture
    ) {
        if (texture instanceof TextureTickListener tickListener) {
            tickListeners.remove(tickListener);
        }
    }

    private static void releaseGpuResources(AbstractTexture texture) {
        AbstractTextureAccessor accessor = (AbstractTextureAccessor) texture;

        GpuTexture glTexture = accessor.osmium$getGlTexture();
        if (glTexture != null) {
            glTexture.close();
            // Nulled so recreateAndUploadTexture sees a missing handle and creates new ones.
            accessor.osmium$setGlTexture(null);
        }

        GpuTextureView glTextureView = accessor.osmium$getGlTextureView();
        if (glTextureView != null) {
            glTextureView.close();
            accessor.osmium$setGlTextureView(null);
        }
    }
}
