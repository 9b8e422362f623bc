// Stand-in for Minecraft (stubs/): the saved servers' entries, then the LAN header entry.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

public class ServerSelectionList {

    public abstract static class Entry {
    }

    public static class OnlineServerEntry extends Entry {

        private final ServerData serverData;

        public OnlineServerEntry(ServerData serverData) {
            this.serverData = serverData;
        }

        public ServerData getServerData() {
            return serverData;
        }
    }

    /** The header of the LAN part of the list, which always follows the saved servers. */
    public static class LANHeader extends Entry {
    }

    private final List<Entry> children = new ArrayList<>();
    private Entry selected;

    public void updateOnlineServers(ServerList servers) {
        children.clear();
        for (int i = 0; i < servers.size(); i++) {
            children.add(new OnlineServerEntry(servers.get(i)));
        }
        children.add(new LANHeader());
        if (!children.contains(selected)) {
            selected = null;
        }
    }

    public List<Entry> children() {
        return children;
    }

    public Entry getSelected() {
        return selected;
    }

    public void setSelected(Entry entry) {
        this.selected = entry;
    }
}
