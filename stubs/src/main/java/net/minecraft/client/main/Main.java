// Stand-in for Minecraft's client launcher (stubs/): builds the game, loads the mods, opens the
// multiplayer screen and runs the driver's typed lines from standard input (see README).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import standin.ClientDriver;
import standin.ModLoader;

public final class Main {

    private Main() {
    }

    /** Options: --username Name (default Player), --gameDir dir (default the working directory). */
    public static void main(String[] args) throws Exception {
        String username = "Player";
        File gameDir = new File(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--username".equals(args[i])) {
                username = args[i + 1];
            } else if ("--gameDir".equals(args[i])) {
                gameDir = new File(args[i + 1]);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        gameDir.mkdirs();
        Minecraft minecraft = new Minecraft(gameDir, username);
        FMLPaths.setup(gameDir.toPath());
        ModLoader.loadMods(Dist.CLIENT);
        minecraft.start();
        ClientDriver driver = new ClientDriver(minecraft);
        System.out.println(driver.run("screen"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if ("quit".equals(line.trim())) {
                    break;
                }
                String output = driver.run(line);
                if (!output.isEmpty()) {
                    System.out.println(output);
                }
            }
        }
        minecraft.stop();
        System.exit(0);
    }
}
