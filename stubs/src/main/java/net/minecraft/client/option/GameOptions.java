package net.minecraft.client.option;

/**
 * Stand-in of the game's options, not the real class: only the hide-HUD toggle.
 */
public class GameOptions {
    public boolean hudHidden;
}
