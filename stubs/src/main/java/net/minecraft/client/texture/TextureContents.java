package net.minecraft.client.texture;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.resource.ResourceManager;
import net.minecraft.util.Identifier;

/**
 * Stand-in of the game's loaded texture contents, not the real class: a PNG decoded with ImageIO.
 */
public record TextureContents(NativeImage image) {
    public static TextureContents load(ResourceManager resourceManager, Identifier id) throws IOException {
        Path path = resourceManager.getResource(id).orElseThrow(() -> new FileNotFoundException("Missing resource " + id));
        BufferedImage decoded = ImageIO.read(path.toFile());
        if (decoded == null) {
            throw new IOException("Not a readable image: " + id);
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                image.setColorArgb(x, y, decoded.getRGB(x, y));
            }
        }
        // No texture metadata is read here, unlike the game, whose loaded contents also carry the
        // texture's metadata.
        return new TextureContents(image);
    }
}
