package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.util.Identifier;

/**
 * Stand-in of Fabric API's keys of the vanilla reloaders, not the real class.
 */
public final class ResourceReloaderKeys {
    private ResourceReloaderKeys() {
    }

    public static final class Client {
        public static final Identifier FONTS = Identifier.of("minecraft", "fonts");
        public static final Identifier ATLAS = Identifier.of("minecraft", "atlas");
        public static final Identifier TEXTURES = Identifier.of("minecraft", "textures");

        private Client() {
        }
    }
}
