package net.minecraft.client.texture;

import java.util.function.Supplier;

/**
 * Stand-in of the game's texture backed by a CPU image, not the real class: an upload only checks
 * that the GPU texture is there.
 */
public class NativeImageBackedTexture extends AbstractTexture {
    private NativeImage image;

    public NativeImageBackedTexture(Supplier<String> nameSupplier, NativeImage image) {
        this.image = image;
        createTexture(nameSupplier);
        upload();
    }

    private void createTexture(Supplier<String> nameSupplier) {
        createGpuTexture(nameSupplier.get());
    }

    public void upload() {
        if (glTexture == null || glTexture.isClosed()) {
            throw new IllegalStateException("No GPU texture to upload to");
        }
    }

    public NativeImage getImage() {
        return image;
    }

    public void setImage(NativeImage image) {
        if (this.image != null) {
            this.image.close();
        }
        this.image = image;
    }
}
