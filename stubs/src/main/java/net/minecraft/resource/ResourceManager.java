package net.minecraft.resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.util.Identifier;

/**
 * Stand-in of the game's resource manager, not the real class: a resource is the file
 * {@code <gameDir>/assets/<namespace>/<path>}.
 */
public class ResourceManager {
    private final Path assetsDir;

    public ResourceManager(Path gameDir) {
        this.assetsDir = gameDir.resolve("assets");
    }

    public Optional<Path> getResource(Identifier id) {
        Path path = assetsDir.resolve(id.namespace()).resolve(id.path());
        return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    }
}
