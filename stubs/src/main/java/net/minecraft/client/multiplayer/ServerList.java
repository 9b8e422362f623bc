// Stand-in for Minecraft (stubs/): <gameDir>/servers.dat, read in the constructor. The stand-in's
// own plain format: one server a line, its name and address separated by a tab.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {

    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.toPath().resolve("servers.dat");
        load();
    }

    public void load() {
        servers.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        // Read failures throw UncheckedIOException here, and so do write failures in save, while
        // the game's ServerList logs both and carries on.
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab >= 0) {
                    servers.add(new ServerData(line.substring(0, tab), line.substring(tab + 1), ServerData.Type.OTHER));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (ServerData server : servers) {
            lines.add(server.name.replace('\t', ' ').replace('\n', ' ') + "\t" + server.ip.replace('\t', ' ').replace('\n', ' '));
        }
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void add(ServerData server) {
        servers.add(server);
    }

    public void remove(ServerData server) {
        servers.remove(server);
    }
}
