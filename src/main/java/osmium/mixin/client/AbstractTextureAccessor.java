/*
 * Mixin accessor that gives Osmium read and write access to AbstractTexture's private glTexture
 * and glTextureView fields. Callers cast an AbstractTexture to this interface, and the setters
 * replace the GPU texture and view objects it holds.
 */
package osmium.mixin.client;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractTexture.class)
public interface AbstractTextureAccessor {
    @Accessor("glTexture")
    GpuTexture osmium$getGlTexture();

    @Accessor("glTexture")
    void osmium$setGlTexture(GpuTexture glTexture);

    @Accessor("glTextureView")
    GpuTextureView osmium$getGlTextureView();

    @Accessor("glTextureView")
    void osmium$setGlTextureView(GpuTextureView glTextureView);
}
