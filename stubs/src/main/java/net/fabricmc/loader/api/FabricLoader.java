package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.minecraft.client.MinecraftClient;

/**
 * Stand-in of Fabric Loader, not the real class: the config folder is {@code <gameDir>/config}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return MinecraftClient.getInstance().runDirectory.resolve("config");
    }
}
