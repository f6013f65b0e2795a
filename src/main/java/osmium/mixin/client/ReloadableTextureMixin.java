/*
 * Hooks ReloadableTexture.reload so that each reloaded texture is reported to
 * TextureInspectionUtil with its TextureContents, right after reload's call to load(NativeImage)
 * has returned.
 */
package osmium.mixin.client;

import net.minecraft.client.texture.ReloadableTexture;
import net.minecraft.client.texture.TextureContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import osmium.texture.TextureInspectionUtil;

@Mixin(ReloadableTexture.class)
public abstract class ReloadableTextureMixin {
    @Inject(
            method = "reload",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/texture/ReloadableTexture;load(Lnet/minecraft/client/texture/NativeImage;)V",
                    shift = At.Shift.AFTER
            )
    )
    private void osmium$trackReload(TextureContents contents, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // ReloadableTexture at compile time; at runtime, this is the target instance.
        TextureInspectionUtil.trackReloadedTexture((ReloadableTexture) (Object) this, contents);
    }
}
