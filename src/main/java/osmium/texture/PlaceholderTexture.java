/*
 * Supplies one shared 1x1 opaque gray texture that stands in for tracked textures whose GPU copy
 * has been dropped. The texture is built lazily and registered with the client texture manager
 * under a fixed identifier. Creation and registration run only on the client thread, and calls
 * from other threads are posted there instead. Both fields are guarded by the instance monitor,
 * and a resource reload clears them so the next ensureRegistered call builds and registers a fresh
 * texture.
 */
package osmium.texture;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.util.Identifier;

public final class PlaceholderTexture {
    private static final PlaceholderTexture INSTANCE = new PlaceholderTexture();
    private static final Identifier IDENTIFIER = Identifier.of("osmium", "placeholder/neutral_gray");
    private static final int GRAY_ARGB = 0xFF7F7F7F;

    /**
     * Null until ensureRegistered runs on the client thread, and null again after
     * resetForResourceReload.
     */
    private NativeImageBackedTexture texture;
    private boolean registered;

    private PlaceholderTexture() {
    }

    public static PlaceholderTexture getInstance() {
        return INSTANCE;
    }

    public Identifier getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Off the client thread, ensureRegistered only schedules work, so a first call from another
     * thread, or before the client exists, reaches the exception below.
     */
    public synchronized AbstractTexture getTexture() {
        if (this.texture == null) {
            this.ensureRegistered();
        }

        if (this.texture == null) {
            throw new IllegalStateException("Osmium placeholder texture is not available yet.");
        }

        return this.texture;
    }

    public boolean isPlaceholderIdentifier(Identifier id) {
        return IDENTIFIER.equals(id);
    }

    /**
     * Identity test; a null argument gives false while no texture exists.
     */
    public synchronized boolean isPlaceholderTexture(AbstractTexture texture) {
        return this.texture != null && this.texture == texture;
    }

    public void ensureRegistered() {
        MinecraftClient client = MinecraftClient.getInstance();
        if (client == null) {
            return;
        }

        if (!client.isOnThread()) {
            client.execute(this::ensureRegistered);
            return;
        }

        synchronized (this) {
            if (this.texture == null) {
                this.texture = createTexture();
            }

            if (this.registered) {
                return;
            }

            client.getTextureManager().registerTexture(IDENTIFIER, this.texture);
            this.registered = true;
        }
    }

    /**
     * Only drops the references; nothing is closed or unregistered here, and the next
     * ensureRegistered registers a new texture under the same identifier.
     */
    public void resetForResourceReload() {
        MinecraftClient client = MinecraftClient.getInstance();
        if (client != null && !client.isOnThread()) {
            client.execute(this::resetForResourceReload);
            return;
        }

        synchronized (this) {
            this.texture = null;
            this.registered = false;
        }
    }

    private static NativeImageBackedTexture createTexture() {
        NativeImage image = new NativeImage(1, 1, false);
        image.setColorArgb(0, 0, GRAY_ARGB);
        return new NativeImageBackedTexture(() -> "osmium_placeholder", image);
    }
}
