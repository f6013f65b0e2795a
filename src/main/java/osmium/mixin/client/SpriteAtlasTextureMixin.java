/*
 * Reports each SpriteAtlasTexture to TextureInspectionUtil at the end of its create method. It
 * passes the atlas's width and height as they stand when create returns.
 */
package osmium.mixin.client;

import net.minecraft.client.texture.SpriteAtlasTexture;
import net.minecraft.client.texture.SpriteLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import osmium.texture.TextureInspectionUtil;

@Mixin(SpriteAtlasTexture.class)
public abstract class SpriteAtlasTextureMixin {
    /**
     * Shadowed so the injector can read the target's private size fields directly.
     */
    @Shadow
    private int width;

    @Shadow
    private int height;

    @Inject(method = "create", at = @At("TAIL"))
    private void osmium$trackAtlasCreate(SpriteLoader.StitchResult stitchResult, CallbackInfo ci) {
        TextureInspectionUtil.trackAtlasTexture((SpriteAtlasTexture) (Object) this, this.width, this.height);
    }
}
