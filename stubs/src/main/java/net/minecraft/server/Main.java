// Stand-in for Minecraft's dedicated server launcher (stubs/): loads the mods, starts the server,
// reads console commands from standard input, and exits after "stop".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import standin.ModLoader;

public final class Main {

    private Main() {
    }

    /** Options: --port N (default 25565), --ops Name1,Name2. The working directory is the game directory. */
    public static void main(String[] args) {
        int port = 25565;
        List<String> operators = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--ops".equals(args[i])) {
                // Operators come only from this option, while the game's server reads them from
                // ops.json in the game directory.
                operators.addAll(Arrays.asList(args[i + 1].split(",")));
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        FMLPaths.setup(Path.of(""));
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(port, operators);
        server.start();
        Thread consoleThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        server.handleConsoleInput(line.trim());
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }, "Server console handler");
        consoleThread.setDaemon(true);
        consoleThread.start();
        server.awaitStopped();
        System.exit(0);
    }
}
