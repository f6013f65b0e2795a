package net.minecraft.client.texture;

import net.minecraft.util.Identifier;

/**
 * Stand-in of the game's sprite atlas, not the real class: stitching only sets its size.
 */
public class SpriteAtlasTexture extends AbstractTexture {
    private final Identifier id;
    private int width;
    private int height;

    public SpriteAtlasTexture(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public void create(SpriteLoader.StitchResult stitchResult) {
        createGpuTexture(id.toString());
        width = stitchResult.width();
        height = stitchResult.height();
    }
}
