/*
 * Tests for the server endpoint store and the per-server client endpoint store, each kept in a
 * JSON file inside a JUnit temp directory. Most tests change one store instance, then build a
 * second instance on the same file and call load, so they only pass if every mutation writes the
 * file at once. The helpers turn snapshots and lookups into plain lists of ids, keys or orders, so
 * assertions compare whole lists in order.
 */
package com.ixrevik.multiroute.rules;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrevik.multiroute.common.business.endpoint.*;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeClientEndpointStore;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndpointStoresTest {

    /**
     * JUnit gives each test method its own fresh directory, so tests that reuse names like
     * server.json or client.json never see each other's files.
     */
    @TempDir
    Path dir;

    /**
     * Reads a saved store file back as a top-level JSON object; a file that is not an object makes
     * getAsJsonObject throw and fails the test.
     */
    static JsonObject json(Path p) throws IOException {
        return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
    }

    static List<String> ids(List<ClientEndpoint> l) {
        return l.stream().map(ClientEndpoint::getId).toList();
    }

    /**
     * Group keys in snapshot order, which the rename test uses to check that a renamed group keeps
     * its place.
     */
    static List<String> keys(ForgeClientEndpointStore s) {
        return s.snapshot().stream().map(g -> g.vanillaServerKey).toList();
    }

    static List<Integer> orders(List<ClientEndpoint> l) {
        return l.stream().map(ClientEndpoint::getOrder).toList();
    }

    @Test
    void bothStoresCreateMissingFileAndBackUpBrokenOrEmptyFile() throws IOException {
        // Index i pairs each loader with lists[i], the array it must write: 0 is the server store
        // with endpoints, 1 the client store with groups.
        List<Function<Path, Runnable>> loaders = List.of(
                p -> new ForgeEndpointStore(p.toFile())::load,
                p -> new ForgeClientEndpointStore(p.toFile())::load);
        String[] lists = {"endpoints", "groups"};
        for (int i = 0; i < 2; i++) {
            // The parent directory sub0 or sub1 does not exist yet, so load must create
            // directories as well as the file.
            Path missing = dir.resolve("sub" + i).resolve("cfg.json");
            loaders.get(i).apply(missing).run();
            assertEquals(1, json(missing).get("version").getAsInt());
            assertEquals(0, json(missing).getAsJsonArray(lists[i]).size());
            assertFalse(Files.exists(dir.resolve("sub" + i).resolve("cfg.json.broken")));
            // Both invalid JSON and an empty file count as broken: the original text goes to a
            // .broken sibling and the file is rewritten with defaults.
            for (String content : new String[]{"{ not json", ""}) {
                // content.length() keeps the names apart, e.g. broken010.json for the 10-character
                // text and broken00.json for the empty one.
                Path broken = dir.resolve("broken" + i + content.length() + ".json");
                Files.writeString(broken, content);
                loaders.get(i).apply(broken).run();
                assertEquals(content, Files.readString(dir.resolve(broken.getFileName() + ".broken")));
                assertEquals(0, json(broken).getAsJsonArray(lists[i]).size(), "reset to defaults and saved");
            }
        }
    }

    @Test
    void serverStoreReloadsEditsAndNormalizesEntries() throws IOException {
        Path file = dir.resolve("server.json");
        ForgeEndpointStore store = new ForgeEndpointStore(file.toFile());
        store.load();
        // The first add gets id endpoint-1 and is saved at once, which the second instance then
        // reads back.
        store.add("one.example.com", 25566);
        ForgeEndpointStore other = new ForgeEndpointStore(file.toFile());
        other.load();
        assertEquals("one.example.com", other.find("endpoint-1").getHost());
        // Overwrites the file behind the store; reloading must replace the in-memory list, clamp
        // the negative maxMbps and activePlayers to 0, skip the null array element and fill in the
        // missing bandwidth type and health.
        Files.writeString(file, "{\"version\":0,\"endpoints\":[{\"id\":\"e1\",\"host\":\"h\",\"port\":7,"
                + "\"enabled\":true,\"order\":3,\"maxMbps\":-5,\"activePlayers\":-2},null]}");
        store.load();
        assertEquals(1, store.version, "version <= 0 falls back to 1");
        assertNull(store.find("endpoint-1"));
        Endpoint e = store.find("e1");
        assertEquals(List.of("h", 7, 3, 0, 0), List.of(e.getHost(), e.getPort(), e.getOrder(), e.getMaxMbps(), e.getActivePlayers()));
        assertEquals(BandwidthType.SHARED, e.getBandwidthType());
        assertEquals(HealthState.UNKNOWN, e.getHealthState());
        // The snapshot list cannot be modified, so callers cannot change the store's entries
        // through it.
        assertThrows(UnsupportedOperationException.class, () -> store.snapshot().clear());
    }

    @Test
    void serverStoreIdsAndMutators() {
        Path file = dir.resolve("server.json");
        // load is never called here, yet reread finds both entries, so add writes the file even on
        // a store that was never loaded.
        ForgeEndpointStore store = new ForgeEndpointStore(file.toFile());
        store.add("a.example.com", 1);
        // The four-argument add also takes a bandwidth type and max Mbps; null falls back to
        // SHARED and -5 is clamped to 0.
        store.add("b.example.com", 2, null, -5);
        Endpoint b = store.find("endpoint-2");
        assertEquals(BandwidthType.SHARED, b.getBandwidthType());
        assertEquals(0, b.getMaxMbps());
        assertEquals(2, b.getOrder());
        assertTrue(store.remove("endpoint-1"));
        // After the removal one entry is left, so an id built from the size would be endpoint-2,
        // which is taken; the store gives endpoint-3 and order 3 instead.
        store.add("c.example.com", 3, BandwidthType.DEDICATED, 100);
        assertEquals(List.of("endpoint-2", "endpoint-3"),
                store.snapshot().stream().map(Endpoint::getId).toList(), "endpoint-2 is taken, so endpoint-3");
        assertEquals(3, store.find("endpoint-3").getOrder(), "orders stay unique after a removal");

        // Each mutator returns false for an unknown or null id rather than throwing.
        for (String id : new String[]{"nope", null}) {
            assertFalse(store.remove(id));
            assertFalse(store.setEnabled(id, false));
            assertFalse(store.setBandwidthType(id, BandwidthType.DEDICATED));
            assertFalse(store.setMaxMbps(id, 5));
        }
        assertTrue(store.setEnabled("endpoint-2", false));
        assertTrue(store.setBandwidthType("endpoint-2", BandwidthType.DEDICATED));
        assertTrue(store.setMaxMbps("endpoint-2", 42));
        // A fresh instance reading the same file confirms that each setter saved its change.
        ForgeEndpointStore reread = new ForgeEndpointStore(file.toFile());
        reread.load();
        Endpoint e = reread.find("endpoint-2");
        assertFalse(e.isEnabled());
        assertEquals(BandwidthType.DEDICATED, e.getBandwidthType());
        assertEquals(42, e.getMaxMbps());
        assertEquals(2, reread.snapshot().size());
    }

    @Test
    void clientStoreLoadNormalizesGroups() throws IOException {
        Path file = dir.resolve("client.json");
        // Version -3 must become 1, the null group and the null endpoint must be dropped, and
        // group T has no endpoints key at all.
        Files.writeString(file, "{\"version\":-3,\"groups\":[null,{\"vanillaServerKey\":\"S\",\"endpoints\":["
                + "{\"id\":\"x\",\"host\":\"h\",\"port\":1,\"displayName\":\" \",\"order\":0},null,"
                + "{\"id\":\"y\",\"host\":\"g\",\"port\":2,\"displayName\":\"G\",\"order\":5}]},"
                + "{\"vanillaServerKey\":\"T\"}]}");
        ForgeClientEndpointStore store = new ForgeClientEndpointStore(file.toFile());
        store.load();
        assertEquals(1, store.version);
        assertEquals(List.of("S", "T"), keys(store));
        assertEquals(List.of(), store.snapshot().get(1).endpoints);
        List<ClientEndpoint> s = store.findByServerName("S");
        assertEquals(List.of("x", "y"), ids(s));
        assertEquals("h", s.get(0).getDisplayName(), "blank display name falls back to host");
        // Endpoint x was stored with order 0 and comes back as 1, while y keeps its 5.
        assertEquals(List.of(1, 5), orders(s));
        assertEquals(List.of(), store.findByServerName(null));
        assertEquals(List.of(), store.findByServerName("missing"));
        // Adding to T proves its missing list was replaced by a mutable empty one, and numbering
        // there starts at local-1.
        store.add("T", "t.example.com", 9); // group loaded without a list
        assertEquals(List.of("local-1"), ids(store.findByServerName("T")));
    }

    @Test
    void clientStoreAddRemoveAndIds() {
        Path file = dir.resolve("client.json");
        ForgeClientEndpointStore store = new ForgeClientEndpointStore(file.toFile());
        store.add("S", "a.example.com", 1);
        store.add("S", "b.example.com", 2);
        store.add("Other", "o.example.com", 3);
        ClientEndpoint first = store.findByServerName("S").get(0);
        // Without a display name the host is used, and the first entry of a new group gets id
        // local-1 and order 1.
        assertEquals(List.of("local-1", "a.example.com", 1), List.of(first.getId(), first.getDisplayName(), first.getOrder()));
        assertEquals(List.of("local-1"), ids(store.findByServerName("Other")), "ids are per group");
        assertTrue(store.remove("S", "local-1"));
        // With local-1 removed the new entry still gets local-3 and order 3, so freed ids and
        // orders are not reused.
        store.add("S", "c.example.com", 3);
        assertEquals(List.of("local-2", "local-3"), ids(store.findByServerName("S")));
        assertEquals(List.of(2, 3), orders(store.findByServerName("S")), "orders stay unique after a removal");
        assertFalse(store.remove("S", "local-1"));
        // remove needs both an existing group and an existing id; null in either place returns
        // false.
        assertFalse(store.remove("S", null));
        assertFalse(store.remove("missing", "local-2"));
        assertFalse(store.remove(null, "local-2"));
        // removeGroup returns true only the first time; the second call finds nothing.
        assertTrue(store.removeGroup("Other"));
        assertFalse(store.removeGroup("Other"));
        ForgeClientEndpointStore reread = new ForgeClientEndpointStore(file.toFile());
        reread.load();
        assertEquals(List.of("local-2", "local-3"), ids(reread.findByServerName("S")));
        assertEquals(1, reread.snapshot().size());
    }

    @Test
    void clientStoreRenameGroup() {
        ForgeClientEndpointStore store = new ForgeClientEndpointStore(dir.resolve("client.json").toFile());
        store.add("A", "a1.example.com", 1);
        store.add("B", "b1.example.com", 1);
        store.add("B", "b2.example.com", 1);
        store.add("C", "c1.example.com", 1);
        // Renaming to the same key is refused, as are a missing source and null on either side.
        assertFalse(store.renameGroup("A", "A"));
        assertFalse(store.renameGroup("missing", "X"));
        assertFalse(store.renameGroup(null, "X"));
        assertFalse(store.renameGroup("A", null));
        assertTrue(store.renameGroup("A", "A2"));
        assertEquals(List.of("A2", "B", "C"), keys(store), "renamed in place");
        assertEquals(List.of(), store.findByServerName("A"));
        // Renaming B onto the existing C merges them: C's own entry comes first and B's entries
        // follow with their ids and orders unchanged, so local-1 appears twice in one group.
        assertTrue(store.renameGroup("B", "C"));
        assertEquals(List.of("A2", "C"), keys(store));
        List<ClientEndpoint> merged = store.findByServerName("C");
        assertEquals(List.of("c1.example.com", "b1.example.com", "b2.example.com"),
                merged.stream().map(ClientEndpoint::getHost).toList());
        assertEquals(List.of("local-1", "local-1", "local-2"), ids(merged), "merged entries keep ids");
        assertEquals(List.of(1, 1, 2), orders(merged), "merged entries keep orders");
    }

    @Test
    void clientStoreMoveKeepsListAndOrdersConsistent() {
        Path file = dir.resolve("client.json");
        ForgeClientEndpointStore store = new ForgeClientEndpointStore(file.toFile());
        // All three adds pass port 1, and the store numbers them local-1 to local-3 with orders 1,
        // 2, 3.
        for (String h : new String[]{"a", "b", "c"}) {
            store.add("S", h + ".example.com", 1);
        }
        assertFalse(store.moveUp("S", "local-1"), "first cannot move up");
        assertFalse(store.moveDown("S", "local-3"), "last cannot move down");
        assertFalse(store.moveDown("S", "nope"));
        assertFalse(store.moveDown("missing", "local-1"));
        // A move swaps list positions and keeps orders matching position, so after two moves
        // local-1 is last yet orders still read 1, 2, 3.
        assertTrue(store.moveDown("S", "local-1"));
        assertEquals(List.of("local-2", "local-1", "local-3"), ids(store.findByServerName("S")));
        assertTrue(store.moveDown("S", "local-1"));
        assertEquals(List.of("local-2", "local-3", "local-1"), ids(store.findByServerName("S")));
        assertEquals(List.of(1, 2, 3), orders(store.findByServerName("S")));
        assertFalse(store.moveDown("S", "local-1"), "now last");
        assertTrue(store.moveUp("S", "local-1"));
        assertEquals(List.of("local-2", "local-1", "local-3"), ids(store.findByServerName("S")));
        assertEquals(List.of(1, 2, 3), orders(store.findByServerName("S")));
        // A fresh instance shows that both the new order of the list and the order numbers were
        // saved.
        ForgeClientEndpointStore reread = new ForgeClientEndpointStore(file.toFile());
        reread.load();
        assertEquals(List.of("local-2", "local-1", "local-3"), ids(reread.findByServerName("S")));
        assertEquals(List.of(1, 2, 3), orders(reread.findByServerName("S")));
    }
}
