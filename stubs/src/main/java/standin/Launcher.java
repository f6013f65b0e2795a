package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;

import com.google.gson.JsonElement;

import com.mojang.blaze3d.textures.GpuTexture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.client.texture.SpriteAtlasTexture;
import net.minecraft.client.texture.SpriteLoader;
import net.minecraft.client.texture.TextureContents;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.util.Identifier;

/**
 * Stand-in of the game and its loader: starts the stand-in client on a game folder, calls the mod's
 * client entrypoints, then runs the commands typed on standard input.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        int gameDirArgument = Arrays.asList(args).indexOf("--gameDir") + 1;
        MinecraftClient client = start(Path.of(gameDirArgument > 0 && gameDirArgument < args.length ? args[gameDirArgument] : "."));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    run(client, line);
                } catch (Exception exception) {
                    System.out.println("error: " + exception);
                }
            }
        }
    }

    /**
     * Creates the client on the game folder and calls each "client" entrypoint of fabric.mod.json.
     */
    public static MinecraftClient start(Path gameDir) throws Exception {
        MinecraftClient client = new MinecraftClient(gameDir);
        // Only client entrypoints are called, each a plain class name with a no-argument
        // constructor; Fabric Loader also runs main entrypoints first and accepts method or field
        // references and entries that name a language adapter.
        for (JsonElement entrypoint : MixinAgent.readModJson().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        return client;
    }

    /**
     * Runs one typed command; the tests register dynamic textures and stitch atlases through it too.
     */
    public static void run(MinecraftClient client, String line) throws Exception {
        String[] command = line.trim().split("\\s+");
        TextureManager textureManager = client.getTextureManager();
        switch (command[0]) {
            case "register" -> {
                Identifier id = Identifier.of(command[1]);
                TextureContents contents = TextureContents.load(client.getResourceManager(), id);
                textureManager.registerTexture(id, new NativeImageBackedTexture(id::toString, contents.image()));
            }
            case "use" -> {
                for (String typed : Arrays.copyOfRange(command, 1, command.length)) {
                    Identifier id = Identifier.of(typed);
                    GpuTexture drawn = textureManager.getTexture(id).getGlTexture();
                    String label = drawn == null ? "no GPU texture" : drawn.getLabel();
                    System.out.println(typed + " drawn with " + (label.equals(id.toString()) ? "its own texture" : label));
                }
            }
            case "tick" -> {
                for (int ticks = command.length > 1 ? Integer.parseInt(command[1]) : 1; ticks > 0; ticks--) {
                    client.tick();
                }
            }
            case "atlas" -> {
                Identifier id = Identifier.of(command[1]);
                SpriteAtlasTexture atlas = new SpriteAtlasTexture(id);
                textureManager.registerTexture(id, atlas);
                atlas.create(new SpriteLoader.StitchResult(Integer.parseInt(command[2]), Integer.parseInt(command[3])));
            }
            case "reload" -> client.reloadResources();
            case "hud" -> HudElementRegistry.render(new DrawContext(System.out::println));
            case "hidehud" -> client.options.hudHidden = !client.options.hudHidden;
            default -> System.out.println("error: unknown command " + command[0]);
        }
    }
}
