package net.minecraft.client.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Stand-in of the game's texture base class, not the real class: the GPU texture and view it holds.
 */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture glTexture;
    protected GpuTextureView glTextureView;

    public GpuTexture getGlTexture() {
        return glTexture;
    }

    protected void createGpuTexture(String label) {
        close();
        glTexture = new GpuTexture(label);
        glTextureView = new GpuTextureView();
    }

    @Override
    public void close() {
        if (glTexture != null) {
            glTexture.close();
            glTexture = null;
        }
        if (glTextureView != null) {
            glTextureView.close();
            glTextureView = null;
        }
    }
}
