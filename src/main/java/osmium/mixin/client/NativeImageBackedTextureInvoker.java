/*
 * Mixin invoker that exposes NativeImageBackedTexture's createTexture method, which takes a lazily
 * supplied name, to Osmium code through a cast to this interface.
 */
package osmium.mixin.client;

import java.util.function.Supplier;

import net.minecraft.client.texture.NativeImageBackedTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NativeImageBackedTexture.class)
public interface NativeImageBackedTextureInvoker {
    @Invoker("createTexture")
    void osmium$invokeCreateTexture(Supplier<String> name);
}
