package net.minecraft.client.texture;

import net.minecraft.util.Identifier;

/**
 * Stand-in of the game's texture that resource reloads load again, not the real class.
 */
public class ReloadableTexture extends AbstractTexture {
    private final Identifier id;

    public ReloadableTexture(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public void reload(TextureContents contents) {
        load(contents.image());
    }

    public void load(NativeImage image) {
        createGpuTexture(id.toString());
    }
}
