/*
 * Mixin accessor that exposes TextureManager's private map of textures by Identifier and its set
 * of tick listeners. The getters return the field objects themselves, so changes made through them
 * act on the manager's own collections.
 */
package osmium.mixin.client;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.client.texture.TextureTickListener;
import net.minecraft.util.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
    @Accessor("textures")
    Map<Identifier, AbstractTexture> osmium$getTextures();

    @Accessor("tickListeners")
    Set<TextureTickListener> osmium$getTickListeners();
}
