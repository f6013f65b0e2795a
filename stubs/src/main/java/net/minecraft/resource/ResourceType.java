package net.minecraft.resource;

/**
 * Stand-in of the game's resource types, not the real class.
 */
public enum ResourceType {
    CLIENT_RESOURCES
}
