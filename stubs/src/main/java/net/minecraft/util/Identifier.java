package net.minecraft.util;

/**
 * Stand-in of the game's Identifier, not the real class: a namespace and a path.
 */
public record Identifier(String namespace, String path) {
    public static Identifier of(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /**
     * Parses "namespace:path"; without a colon the namespace is minecraft.
     */
    public static Identifier of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? of("minecraft", id) : of(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
