package osmium.mixin.client;

import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.util.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import osmium.texture.TextureInspectionUtil;

@Mixin(TextureManager.class)
public abstract class TextureManagerMixin {
    /**
     * At TAIL the manager already maps the id to the registered texture.
     */
    @Inject(method = "registerTexture(Lnet/minecraft/util/Identifier;Lnet/minecraft/client/texture/AbstractTexture;)V", at = @At("TAIL"))
    private void osmium$trackRegister(Identifier id, AbstractTexture texture, CallbackInfo ci) {
        TextureInspectionUtil.trackRegisteredTexture(id, texture);
    }

    /**
     * Hands back the placeholder while the id is demoted, and records the use of what is drawn.
     */
    @Inject(method = "getTexture(Lnet/minecraft/util/Identifier;)Lnet/minecraft/client/texture/AbstractTexture;", at = @At("RETURN"), cancellable = true)
    private void osmium$resolveTexture(Identifier id, CallbackInfoReturnable<AbstractTexture> cir) {
        AbstractTexture texture = TextureInspectionUtil.resolveTextureForRendering(id, cir.getReturnValue());
        TextureInspectionUtil.trackTextureUsage(id, texture);
        cir.setReturnValue(texture);
    }
}
