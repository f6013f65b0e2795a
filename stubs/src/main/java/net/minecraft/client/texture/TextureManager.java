package net.minecraft.client.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resource.ResourceManager;
import net.minecraft.util.Identifier;

/**
 * Stand-in of the game's texture manager, not the real class: maps ids to textures and loads an
 * unmapped id from the resources.
 */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    private final Set<TextureTickListener> tickListeners = new HashSet<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void registerTexture(Identifier id, AbstractTexture texture) {
        AbstractTexture replaced = textures.put(id, texture);
        if (replaced != null && replaced != texture) {
            replaced.close();
        }
        if (texture instanceof TextureTickListener tickListener) {
            tickListeners.add(tickListener);
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            // A missing or unreadable resource throws UncheckedIOException here, before anything
            // is registered, unlike the game, which logs the failure and draws the missing
            // texture.
            TextureContents contents = load(id);
            ReloadableTexture reloadable = new ReloadableTexture(id);
            registerTexture(id, reloadable);
            reloadable.reload(contents);
            texture = reloadable;
        }
        return texture;
    }

    /**
     * The vanilla texture reload step: every ReloadableTexture loads its resource again.
     */
    public void reload(ResourceManager manager) {
        for (AbstractTexture texture : List.copyOf(textures.values())) {
            if (texture instanceof ReloadableTexture reloadable) {
                reloadable.reload(load(reloadable.getId()));
            }
        }
    }

    private TextureContents load(Identifier id) {
        try {
            return TextureContents.load(resourceManager, id);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
