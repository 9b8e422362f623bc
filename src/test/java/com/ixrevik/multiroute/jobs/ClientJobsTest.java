package com.ixrevik.multiroute.jobs;

import static com.ixrevik.multiroute.jobs.TestHost.CLIENT_DIR;
import static com.ixrevik.multiroute.jobs.TestHost.OPENED;
import static com.ixrevik.multiroute.jobs.TestHost.await;
import static com.ixrevik.multiroute.jobs.TestHost.clientScreen;
import static com.ixrevik.multiroute.jobs.TestHost.clientStore;
import static com.ixrevik.multiroute.jobs.TestHost.command;
import static com.ixrevik.multiroute.jobs.TestHost.driver;
import static com.ixrevik.multiroute.jobs.TestHost.minecraft;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrevik.multiroute.common.business.preentry.PreEntryRequest;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;
import com.ixrevik.multiroute.forge.client.screen.ForgeEndpointManagerScreen;
import com.ixrevik.multiroute.forge.client.screen.ForgePreEntryScreen;
import com.ixrevik.multiroute.forge.client.screen.ForgeTrafficPanelScreen;
import com.ixrevik.multiroute.forge.core.network.MultiRouteNetwork;
import com.ixrevik.multiroute.forge.core.network.PreEntryRuntime;
import com.ixrevik.multiroute.forge.core.network.ServerTrafficMonitor;
import com.ixrevik.multiroute.forge.core.network.TrafficRequestMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficSnapshotMessage;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectionTracker;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointLoadProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C1-C11 of JOBS.md, and the server jobs that need a player (S12, S15): one client, driven by the typed actions. */
class ClientJobsTest {

    private final List<String> console = new ArrayList<>();
    private MinecraftServer server;
    private int port;

    @BeforeAll
    static void loadClient() throws IOException {
        TestHost.client();
    }

    @BeforeEach
    void startServer() throws IOException {
        server = TestHost.freshServer(console);
        port = server.getPort();
        OPENED.clear();
    }

    @AfterEach
    void cleanUp() {
        TestHost.leaveWorld();
        await("the player to leave", () -> server.getPlayers().isEmpty(), 5000);
        server.stop();
        TestHost.onClient(() -> {
            ForgeConnectionTracker.reset();
            TrafficOverlay.setEnabled(false);
            TrafficOverlay.setFilter("");
            TrafficOverlay.setEntries(List.of());
            minecraft.setScreen(new JoinMultiplayerScreen(null));
            return null;
        });
    }

    private void add(String endpoint) {
        command(server, "multiroute add " + endpoint);
    }

    private List<String> localEndpoints(String serverName) {
        return clientStore().findByServerName(serverName).stream()
                .map(e -> e.getHost() + ":" + e.getPort()).collect(Collectors.toList());
    }

    @Test
    void c1LoadReadsTheConfigRegistersAndRenamesDuplicateServers() throws IOException {
        assertEquals("{ broken", TestHost.read(CLIENT_DIR.resolve("config/multiroute/client-endpoints.json.broken")));
        assertTrue(TestHost.read(CLIENT_DIR.resolve("config/multiroute/client-endpoints.json")).contains("\"groups\""));
        assertEquals(List.of("Alpha\ta:1", "Alpha (2)\tb:2", "Alpha (3)\tc:3"), TestHost.serversAfterLoad);
        assertTrue(minecraft.keyMappings.stream().anyMatch(key -> key.getName().equals("key.multiroute.traffic_overlay")));
        assertTrue(minecraft.guiLayers.containsKey(ResourceLocation.fromNamespaceAndPath("multiroute", "traffic_overlay")));
    }

    @Test
    void c2JoinIsInterceptedAndOpensThePreEntryScreen() throws IOException {
        try (ServerSocket silent = TestHost.silentPort()) {
            TestHost.serverList("Two\t127.0.0.1:" + silent.getLocalPort());
            driver.run("select 0");
            driver.run("click Join Server");
            assertInstanceOf(ForgePreEntryScreen.class, minecraft.screen);
            assertEquals(List.of("ForgePreEntryScreen"), OPENED);
            driver.run("key 256");
        }
    }

    @Test
    void c3PreEntryAsksTheCandidatesInOrderCopiesTheEndpointsAndConnectsToTheRecommendation() throws IOException {
        add("127.0.0.1 " + port);
        clientStore().add("Three", "localhost", port);
        TestHost.serverList("Three\t127.0.0.1:" + TestHost.closedPort());
        TestHost.joinFirstServer();
        assertEquals(List.of("localhost:" + port, "127.0.0.1:" + port), localEndpoints("Three"));
        String player = minecraft.player.getUUID().toString();
        await("the report of the recommended endpoint", () -> "endpoint-1".equals(PreEntryRuntime.getPlayerTracker().addressOf(player)), 5000);
        assertEquals(1, server.getPlayers().size());
    }

    @Test
    void c3ConnectBeforeTheAnswerSaysPleaseWaitAndEscGoesBack() throws IOException {
        try (ServerSocket silent = TestHost.silentPort()) {
            TestHost.serverList("Wait\t127.0.0.1:" + silent.getLocalPort());
            driver.run("select 0");
            driver.run("click Join Server");
            driver.run("click Connect");
            assertTrue(clientScreen().contains("| Please wait, the answer has not arrived yet"));
            driver.run("key 256");
            assertInstanceOf(JoinMultiplayerScreen.class, minecraft.screen);
            driver.run("wait 5");
            driver.run("click Join Server");
            driver.run("click Cancel");
            assertInstanceOf(JoinMultiplayerScreen.class, minecraft.screen);
        }
    }

    @Test
    void c3PreEntryGivesUpAfterEightSeconds() throws IOException {
        try (ServerSocket a = TestHost.silentPort(); ServerSocket b = TestHost.silentPort();
             ServerSocket c = TestHost.silentPort(); ServerSocket d = TestHost.silentPort()) {
            for (ServerSocket local : List.of(b, c, d)) {
                clientStore().add("Slow", "127.0.0.1", local.getLocalPort());
            }
            TestHost.serverList("Slow\t127.0.0.1:" + a.getLocalPort());
            long start = System.currentTimeMillis();
            driver.run("select 0");
            driver.run("click Join Server");
            await("the direct fallback", () -> minecraft.screen instanceof ConnectScreen, 9500);
            assertTrue(System.currentTimeMillis() - start >= 7900);
            // Cancelled while the ports are open, so no late failure falls back into the next test.
            driver.run("click Cancel");
        }
    }

    @Test
    void c3AnUnreachableRecommendationIsNotConnectedTo() throws IOException {
        add("127.0.0.1 " + TestHost.closedPort());
        TestHost.serverList("Probe\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        assertEquals(List.of("ForgePreEntryScreen", "ConnectScreen"), OPENED);
    }

    @Test
    void c4AFailedRecommendationReopensPreEntryThenConnectsDirectly() throws IOException {
        try (ServerSocket closing = TestHost.closingPort()) {
            add("127.0.0.1 " + closing.getLocalPort());
            TestHost.serverList("Four\t127.0.0.1:" + port);
            TestHost.joinFirstServer();
            assertEquals(List.of("ForgePreEntryScreen", "ConnectScreen", "JoinMultiplayerScreen", "ForgePreEntryScreen",
                    "ConnectScreen"), OPENED);
            assertEquals(1, server.getPlayers().size());
        }
    }

    @Test
    void c4DirectFallbackTriesTheNextCandidateAndTheDisconnectedScreenStaysWhenAllFailed() throws IOException {
        try (ServerSocket closing = TestHost.closingPort()) {
            clientStore().add("Next", "127.0.0.1", port);
            TestHost.serverList("Next\t127.0.0.1:" + closing.getLocalPort());
            TestHost.joinFirstServer();
            assertEquals(1, server.getPlayers().size());
            TestHost.leaveWorld();

            TestHost.serverList("Gone\t127.0.0.1:" + closing.getLocalPort());
            driver.run("select 0");
            driver.run("click Join Server");
            await("the disconnected screen", () -> minecraft.screen instanceof DisconnectedScreen, 10000);
            driver.run("wait 10");
            assertInstanceOf(DisconnectedScreen.class, minecraft.screen);
        }
    }

    @Test
    void c5TheEndpointUsedIsReportedAfterLogin() throws IOException {
        add("127.0.0.1 " + port);
        TestHost.serverList("Five\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        String player = minecraft.player.getUUID().toString();
        await("the report", () -> "endpoint-1".equals(PreEntryRuntime.getPlayerTracker().addressOf(player)), 5000);
        assertEquals(0, PreEntryRuntime.getPlayerTracker().unassignedCount());
    }

    @Test
    void c6EndpointManagerAddsDeletesMovesScrollsAndReturnsToTheForm() throws IOException {
        TestHost.serverList("Lobby\ta:1");
        driver.run("click Add Server");
        driver.run("click Entries...");
        assertInstanceOf(EditServerScreen.class, minecraft.screen);
        driver.run("click 2");
        driver.run("type Six");
        driver.run("click 3");
        driver.run("type six.example");
        driver.run("click Entries...");
        assertInstanceOf(ForgeEndpointManagerScreen.class, minecraft.screen);
        for (String address : List.of("h1.example:25570", "h2.example", "x:99999", "h3.example:3", "h4.example:4")) {
            driver.run("click 0");
            driver.run("type " + address);
            driver.run("click Add");
            if (address.startsWith("x:")) {
                driver.run("click 0");
                for (int i = 0; i < address.length(); i++) {
                    driver.run("key 259");
                }
            }
        }
        assertEquals(List.of("h1.example:25570", "h2.example:25565", "h3.example:3", "h4.example:4"), localEndpoints("Six"));
        String shown = clientScreen();
        assertTrue(!shown.contains("| 1. ") && shown.contains("| 4. h4.example:4"), shown);
        assertEquals("scrolled: true", driver.run("scroll 1"));
        assertTrue(clientScreen().contains("| 1. h1.example:25570"));
        driver.run("clickat 100 55");
        driver.run("click Down");
        driver.run("click Down");
        assertEquals(List.of("h2.example:25565", "h3.example:3", "h1.example:25570", "h4.example:4"), localEndpoints("Six"));
        driver.run("click Up");
        driver.run("click Delete");
        assertEquals(List.of("h2.example:25565", "h3.example:3", "h4.example:4"), localEndpoints("Six"));
        driver.run("click Done");
        assertTrue(clientScreen().contains("[2] EditBox \"Six\"") && clientScreen().contains("[3] EditBox \"six.example\""));
        driver.run("click Entries...");
        driver.run("key 256");
        assertTrue(clientScreen().contains("[2] EditBox \"Six\"") && clientScreen().contains("[3] EditBox \"six.example\""));
    }

    @Test
    void c7DuplicateNamesAskAndRenamingMovesTheEndpointGroup() throws IOException {
        TestHost.serverList("Dup\ta:1");
        driver.run("click Add Server");
        driver.run("type Dup");
        driver.run("click 3");
        driver.run("type b:2");
        driver.run("click Done");
        assertTrue(clientScreen().contains("A server named \"Dup\" already exists"));
        driver.run("click No");
        assertTrue(clientScreen().contains("[2] EditBox \"Dup\"") && clientScreen().contains("[3] EditBox \"b:2\""));
        driver.run("click Done");
        driver.run("click Yes");
        assertEquals(List.of("Dup\ta:1", "Dup (2)\tb:2"), Files.readAllLines(CLIENT_DIR.resolve("servers.dat")));

        clientStore().add("Old", "x.example", 1);
        TestHost.serverList("Old\ta:1");
        driver.run("select 0");
        driver.run("click Edit");
        driver.run("key 259");
        driver.run("key 259");
        driver.run("key 259");
        driver.run("type New");
        driver.run("click Done");
        assertEquals(List.of("New\ta:1"), Files.readAllLines(CLIENT_DIR.resolve("servers.dat")));
        assertEquals(List.of("x.example:1"), localEndpoints("New"));
        assertEquals(List.of(), localEndpoints("Old"));

        TestHost.serverList("Dup\ta:1", "New\tb:2");
        driver.run("select 1");
        driver.run("click Edit");
        driver.run("key 259");
        driver.run("key 259");
        driver.run("key 259");
        driver.run("type Dup");
        driver.run("click Done");
        driver.run("click Yes");
        assertEquals(List.of("Dup\ta:1", "Dup (2)\tb:2"), Files.readAllLines(CLIENT_DIR.resolve("servers.dat")));
        assertEquals(List.of("x.example:1"), localEndpoints("Dup (2)"), "a rename to a taken name moves the group too");
    }

    @Test
    void c8DeletingAServerRemovesItsEndpointGroup() throws IOException {
        clientStore().add("Eight", "e.example", 1);
        TestHost.serverList("Keep\tk:1", "Eight\ta:1");
        driver.run("select 1");
        driver.run("click Delete");
        driver.run("click No");
        assertEquals(List.of("e.example:1"), localEndpoints("Eight"), "a cancelled deletion keeps the group");
        driver.run("select 1");
        driver.run("click Delete");
        driver.run("click Yes");
        assertEquals(List.of("Keep\tk:1"), Files.readAllLines(CLIENT_DIR.resolve("servers.dat")));
        assertEquals(List.of(), localEndpoints("Eight"));
    }

    @Test
    void c9TrafficOverlayPollsDrawsTogglesAndSwitchesOffOutsideAWorld() throws IOException {
        add("127.0.0.1 " + port);
        TestHost.serverList("Nine\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        TrafficOverlay.setEntries(List.of());
        driver.run("hold key.multiroute.traffic_overlay");
        driver.run("wait 2");
        assertTrue(TrafficOverlay.isEnabled());
        await("a snapshot", () -> !TrafficOverlay.getEntries().isEmpty(), 5000);
        assertTrue(driver.run("hud").contains("| Tester @ endpoint-1"));
        TrafficOverlay.setFilter("nobody");
        assertTrue(driver.run("hud").contains("| No traffic data"));
        TrafficOverlay.setFilter("");
        driver.run("hold key.multiroute.traffic_overlay");
        driver.run("wait 2");
        assertFalse(TrafficOverlay.isEnabled());
        driver.run("hold key.multiroute.traffic_overlay");
        driver.run("wait 2");
        TestHost.leaveWorld();
        driver.run("wait 2");
        assertFalse(TrafficOverlay.isEnabled());
    }

    @Test
    void c10TrafficPanelPollsFiltersScrollsAndCloses() throws IOException {
        add("127.0.0.1 " + port);
        TestHost.serverList("Ten\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        driver.run("/multiroute traffic");
        await("the panel", () -> minecraft.screen instanceof ForgeTrafficPanelScreen, 5000);
        await("a row", () -> clientScreen().contains("| Tester @ endpoint-1"), 5000);
        driver.run("type zzz");
        assertTrue(clientScreen().contains("| No traffic data"));
        driver.run("key 259");
        driver.run("key 259");
        driver.run("key 259");
        driver.run("type endpoint-1");
        assertTrue(clientScreen().contains("| Tester @ endpoint-1"));
        driver.run("click Done");
        assertEquals(null, minecraft.screen);

        TestHost.leaveWorld();
        List<TrafficSnapshotMessage.Entry> many = new ArrayList<>();
        for (int i = 10; i < 25; i++) {
            many.add(new TrafficSnapshotMessage.Entry("P" + i, "endpoint-1", 0, 0, 0));
        }
        TrafficOverlay.setEntries(many);
        TrafficOverlay.setFilter("");
        TestHost.onClient(() -> {
            minecraft.setScreen(new ForgeTrafficPanelScreen());
            return null;
        });
        assertTrue(clientScreen().contains("| P10 @"));
        assertEquals("scrolled: true", driver.run("scroll -1"));
        assertTrue(!clientScreen().contains("| P10 @") && clientScreen().contains("| P11 @"));
    }

    @Test
    void c11EveryTextComesFromTheLanguageFile() {
        for (I18nKey key : I18nKey.values()) {
            assertTrue(Language.getInstance().has(key.key()), key.key());
        }
        assertTrue(Language.getInstance().has("key.multiroute.traffic_overlay"));
        assertTrue(Language.getInstance().has("key.categories.multiroute"));
    }

    @Test
    void s12TrafficFromAPlayerOpensThePanelAndTogglesTheOverlay() throws IOException {
        add("127.0.0.1 " + port);
        TestHost.serverList("Twelve\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        driver.run("/multiroute traffic show");
        await("the overlay", TrafficOverlay::isEnabled, 5000);
        driver.run("/multiroute traffic off");
        await("the overlay off", () -> !TrafficOverlay.isEnabled(), 5000);
        assertTrue(minecraft.chat.contains("Traffic overlay hidden"));
        driver.run("/multiroute traffic");
        await("the panel", () -> minecraft.screen instanceof ForgeTrafficPanelScreen, 5000);
        assertTrue(String.join("\n", command(server, "multiroute traffic")).startsWith("Player traffic"));
    }

    @Test
    void s15TrafficIsCountedPerPlayerAndEndpointAndSentOnRequest() throws IOException {
        add("127.0.0.1 " + port);
        TestHost.serverList("Fifteen\t127.0.0.1:" + port);
        TestHost.joinFirstServer();
        await("counted bytes", () -> ServerTrafficMonitor.snapshotPlayers().stream()
                .anyMatch(s -> "Tester".equals(s.getPlayerName()) && s.getTotalBytes() > 0 && "endpoint-1".equals(s.getEndpointId())), 5000);
        List<TrafficSnapshotMessage.Entry> bulk = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            bulk.add(new TrafficSnapshotMessage.Entry("bulk-player-" + i, "endpoint-1", i, i, i));
        }
        for (int i = 0; i < 20; i++) {
            MultiRouteNetwork.sendToPlayer(new TrafficSnapshotMessage(bulk), server.getPlayers().get(0));
        }
        await("endpoint Mbps", () -> new ForgeEndpointLoadProvider().currentMbpsByEndpoint().getOrDefault("endpoint-1", 0.0) > 1, 5000);
        add("127.0.0.1 " + port);
        command(server, "multiroute set endpoint-1 maxMbps 1");
        command(server, "multiroute set endpoint-2 maxMbps 1");
        PreEntryRequest request = new PreEntryRequest("1", "0.1.0", "1.21.1", "NEOFORGE", "127.0.0.1:" + port);
        assertEquals("endpoint-2", ServerJobsTest.request(port, request).getRecommendedEndpointId());
        assertTrue(String.join("\n", command(server, "multiroute traffic")).contains(" - Tester @ endpoint-1: "));
        TrafficOverlay.setEntries(List.of());
        TestHost.onClient(() -> {
            MultiRouteNetwork.sendToServer(new TrafficRequestMessage());
            return null;
        });
        await("the snapshot", () -> TrafficOverlay.getEntries().stream().anyMatch(e -> "Tester".equals(e.getPlayerName())), 5000);
        TestHost.leaveWorld();
        await("the logout", () -> server.getPlayers().isEmpty(), 5000);
        assertTrue(ServerTrafficMonitor.snapshotPlayers().isEmpty());

        server.stop();
        server = new MinecraftServer(0, List.of());
        server.start();
        add("127.0.0.1 " + server.getPort());
        TestHost.serverList("No operator\t127.0.0.1:" + server.getPort());
        TestHost.joinFirstServer();
        TrafficOverlay.setEntries(List.of());
        TestHost.onClient(() -> {
            MultiRouteNetwork.sendToServer(new TrafficRequestMessage());
            return null;
        });
        driver.run("wait 20");
        assertTrue(TrafficOverlay.getEntries().isEmpty(), "a player without operator level gets no traffic");
    }
}
