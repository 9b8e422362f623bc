package com.ixrevik.multiroute.jobs;

import static com.ixrevik.multiroute.jobs.TestHost.ENDPOINTS;
import static com.ixrevik.multiroute.jobs.TestHost.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrevik.multiroute.common.business.preentry.PreEntryErrorCode;
import com.ixrevik.multiroute.common.business.preentry.PreEntryProbe;
import com.ixrevik.multiroute.common.business.preentry.PreEntryRequest;
import com.ixrevik.multiroute.common.business.preentry.PreEntryResponse;
import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.preentry.PreEntryTcpProtocol;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.core.mod.MultiRouteMod;
import com.ixrevik.multiroute.forge.core.mod.MultiRouteModClient;
import com.ixrevik.multiroute.forge.core.network.EndpointReportMessage;
import com.ixrevik.multiroute.forge.core.network.PreEntryRuntime;
import com.ixrevik.multiroute.forge.core.network.TrafficOverlayToggleMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficPanelOpenMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficRequestMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficSnapshotMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import standin.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S1-S11, S13, S14, S16 of JOBS.md: the server half, commands typed through the dispatcher. */
class ServerJobsTest {

    private final List<String> console = new ArrayList<>();
    private MinecraftServer server;

    @BeforeAll
    static void loadMods() throws IOException {
        TestHost.client();
    }

    @AfterEach
    void stopServer() {
        if (server != null && server.isRunning()) {
            TestHost.await("the players to leave", () -> server.getPlayers().isEmpty(), 5000);
            server.stop();
        }
    }

    private String run(String line) {
        return String.join("\n", command(server, line));
    }

    @Test
    void s1LoadBuildsTheModsAndRegistersTheFivePayloads() {
        assertTrue(ModLoader.getMods().stream().anyMatch(MultiRouteMod.class::isInstance));
        assertTrue(ModLoader.getMods().stream().anyMatch(MultiRouteModClient.class::isInstance));
        for (var type : List.of(EndpointReportMessage.TYPE, TrafficSnapshotMessage.TYPE, TrafficRequestMessage.TYPE,
                TrafficOverlayToggleMessage.TYPE, TrafficPanelOpenMessage.TYPE)) {
            assertTrue(NetworkRegistry.isRegistered(type.id()), type.id().toString());
        }
    }

    @Test
    void s2EndpointConfigIsCreatedAndABrokenOneBackedUpAndReset() throws IOException {
        server = TestHost.freshServer(console);
        assertTrue(TestHost.read(ENDPOINTS).contains("\"endpoints\""));
        server.stop();

        Files.writeString(ENDPOINTS, "{ not json");
        server = TestHost.server(console);
        assertEquals("{ not json", TestHost.read(Path.of(ENDPOINTS + ".broken")));
        assertTrue(TestHost.read(ENDPOINTS).contains("\"endpoints\": []"));
    }

    @Test
    void s3Help() throws IOException {
        server = TestHost.freshServer(console);
        assertTrue(run("multiroute help").contains("/multiroute add <host> <port>"));
    }

    @Test
    void s4AddRefusesABadTypeAndThePortRangeIsTheParsers() throws IOException {
        server = TestHost.freshServer(console);
        assertEquals("Added endpoint 127.0.0.1:25570 (DEDICATED, maxMbps=100)", run("multiroute add 127.0.0.1 25570 DEDICATED 100"));
        assertEquals("Added endpoint h.example:1 (SHARED, maxMbps=0)", run("multiroute add h.example 1"));
        assertEquals("Unknown bandwidth type; use SHARED or DEDICATED", run("multiroute add h.example 2 FAST"));
        assertTrue(run("multiroute add h.example 65536").contains("must not be more than 65535"));
        assertTrue(run("multiroute add h.example 0").contains("must not be less than 1"));
        assertEquals(2, PreEntryRuntime.getEndpointStore().snapshot().size());
    }

    @Test
    void s5List() throws IOException {
        server = TestHost.freshServer(console);
        assertEquals("No endpoints configured", run("multiroute list"));
        run("multiroute add 127.0.0.1 25570 DEDICATED 100");
        assertEquals("Endpoints (1):\n - endpoint-1 127.0.0.1:25570 order=1 type=DEDICATED maxMbps=100 ENABLED",
                run("multiroute list"));
    }

    @Test
    void s6RemoveSaysNotFoundAndRecalibratesPlayerCounts() throws IOException {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        run("multiroute add b.example 2");
        ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
        tracker.assign("endpoint-1", "p1");
        tracker.assign("endpoint-2", "p2");
        assertEquals("Endpoint not found: endpoint-9", run("multiroute remove endpoint-9"));
        assertEquals("Removed endpoint endpoint-1", run("multiroute remove endpoint-1"));
        assertNull(tracker.addressOf("p1"));
        assertEquals("endpoint-2", tracker.addressOf("p2"));
        assertFalse(TestHost.read(ENDPOINTS).contains("a.example"));
    }

    @Test
    void s7EnableAndDisable() throws IOException {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        assertEquals("Disabled endpoint endpoint-1", run("multiroute disable endpoint-1"));
        assertTrue(run("multiroute list").endsWith("DISABLED"));
        assertTrue(TestHost.read(ENDPOINTS).contains("\"enabled\": false"));
        assertEquals("Enabled endpoint endpoint-1", run("multiroute enable endpoint-1"));
        assertTrue(run("multiroute list").endsWith(" ENABLED"));
        assertEquals("Endpoint not found: nope", run("multiroute enable nope"));
        assertEquals("Endpoint not found: nope", run("multiroute disable nope"));
    }

    @Test
    void s8SetBandwidthTypeAndMaxMbps() throws IOException {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        assertEquals("Endpoint endpoint-1 bandwidth type set to DEDICATED", run("multiroute set endpoint-1 bandwidthType dedicated"));
        run("multiroute reload");
        assertEquals("Endpoint endpoint-1 maxMbps set to 50", run("multiroute set endpoint-1 maxMbps 50"));
        run("multiroute reload");
        assertEquals("Unknown bandwidth type; use SHARED or DEDICATED", run("multiroute set endpoint-1 bandwidthType FAST"));
        assertEquals("Endpoint not found: x", run("multiroute set x maxMbps 5"));
        assertTrue(run("multiroute list").contains("type=DEDICATED maxMbps=50"));
    }

    @Test
    void s9ReloadReadsTheFileAgainAndRecalibrates() throws IOException {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        run("multiroute add b.example 2");
        PreEntryRuntime.getPlayerTracker().assign("endpoint-2", "p2");
        Files.writeString(ENDPOINTS, TestHost.read(ENDPOINTS).replaceAll("\"id\": \"endpoint-2\"", "\"id\": \"endpoint-7\""));
        assertEquals("Endpoints reloaded: 2", run("multiroute reload"));
        assertTrue(run("multiroute list").contains("endpoint-7 b.example:2"));
        assertNull(PreEntryRuntime.getPlayerTracker().addressOf("p2"));
    }

    @Test
    void s10StatusAndItsAliases() throws IOException {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
        tracker.join(ActivePlayerTracker.UNASSIGNED_ADDRESS, "p0");
        tracker.assign("endpoint-1", "p1");
        String expected = "MultiRoute status:\nPlayers online: 2 (unassigned: 1)\nEndpoints: 1\n"
                + " - endpoint-1 a.example:1 ENABLED order=1 type=SHARED maxMbps=0 active=1 health=UNKNOWN RECOMMENDABLE";
        assertEquals(expected, run("multiroute status"));
        assertEquals(expected, run("multiroute stats"));
        assertEquals(expected, run("multiroute info"));
    }

    @Test
    void s11Strategy() throws IOException {
        server = TestHost.freshServer(console);
        PreEntryService service = PreEntryRuntime.getPreEntryService();
        var traffic = service.getStrategy();
        assertEquals("Current strategy: traffic", run("multiroute strategy"));
        assertEquals("Strategy switched to scoring", run("multiroute strategy SCORING"));
        assertNotSame(traffic, service.getStrategy());
        assertEquals("Unknown strategy: fastest (use traffic or scoring)", run("multiroute strategy fastest"));
        assertEquals("Current strategy: scoring", run("multiroute strategy"));
    }

    @Test
    void s12TrafficAtTheConsoleAndWithoutOperatorLevel() throws IOException {
        server = TestHost.freshServer(console);
        assertEquals("No player traffic", run("multiroute traffic"));
        assertEquals("No player traffic", run("multiroute traffic show"));
        assertTrue(String.join("\n", command(server, 0, "multiroute traffic")).startsWith("Unknown command"));
        assertTrue(String.join("\n", command(server, 0, "multiroute list")).startsWith("Unknown command"));
    }

    @Test
    void s13PreEntryServiceOnTheGamePort() throws Exception {
        server = TestHost.freshServer(console);
        int port = server.getPort();
        run("multiroute add 127.0.0.1 " + TestHost.closedPort());
        run("multiroute add 127.0.0.1 " + port);
        run("multiroute add 127.0.0.1 " + port);
        run("multiroute disable endpoint-3");
        assertTrue(PreEntryProbe.probe("127.0.0.1", port, 2000));

        PreEntryResponse response = request(port, new PreEntryRequest("1", "0.1.0", "1.21.1", "NEOFORGE", "127.0.0.1:" + port));
        assertTrue(response.isSuccess());
        assertEquals("endpoint-2", response.getRecommendedEndpointId());
        assertEquals(port, response.getRecommendedPort());
        assertEquals(2, response.getAvailableEndpoints().size());

        run("multiroute enable endpoint-3");
        run("multiroute strategy scoring");
        run("multiroute set endpoint-2 maxMbps 1");
        for (String player : List.of("p1", "p2", "p3")) {
            PreEntryRuntime.getPlayerTracker().assign("endpoint-2", player);
        }
        PreEntryRequest live = new PreEntryRequest("1", "0.1.0", "1.21.1", "NEOFORGE", "127.0.0.1:" + port);
        assertEquals("endpoint-3", request(port, live).getRecommendedEndpointId());

        PreEntryResponse mismatch = request(port, new PreEntryRequest("2", "0.1.0", "1.21.1", "NEOFORGE", "x:1"));
        assertEquals(PreEntryErrorCode.PROTOCOL_VERSION_MISMATCH, mismatch.getErrorCode());

        try (Socket game = rawLogin(port, "Raw")) {
            assertTrue(game.isConnected());
        }
    }

    @Test
    void s14PlayerCountingFromLoginToLogout() throws Exception {
        server = TestHost.freshServer(console);
        run("multiroute add a.example 1");
        ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
        try (Socket game = rawLogin(server.getPort(), "Counted")) {
            TestHost.await("the login", () -> tracker.totalCount() == 1, 5000);
            assertEquals(1, tracker.unassignedCount());
            assertTrue(run("multiroute status").contains("Players online: 1 (unassigned: 1)"));
        }
        TestHost.await("the logout", () -> tracker.totalCount() == 0, 5000);
    }

    @Test
    void s16StopClearsTheRuntimeAndASecondStartBuildsItAnew() throws IOException {
        server = TestHost.freshServer(console);
        PreEntryService first = PreEntryRuntime.getPreEntryService();
        ActivePlayerTracker firstTracker = PreEntryRuntime.getPlayerTracker();
        server.stop();
        assertNull(PreEntryRuntime.getPreEntryService());
        assertNull(PreEntryRuntime.getEndpointStore());
        assertNull(PreEntryRuntime.getPlayerTracker());

        server = TestHost.server(console);
        assertNotNull(PreEntryRuntime.getPreEntryService());
        assertNotSame(first, PreEntryRuntime.getPreEntryService());
        assertEquals("Current strategy: traffic", run("multiroute strategy"));
        try (Socket game = rawLogin(server.getPort(), "Again")) {
            TestHost.await("the login", () -> PreEntryRuntime.getPlayerTracker().totalCount() == 1, 5000);
            assertEquals(0, firstTracker.totalCount());
        }
    }

    static PreEntryResponse request(int port, PreEntryRequest request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            PreEntryTcpProtocol.writeFrame(socket.getOutputStream(), PreEntryTcpProtocol.encodeRequest(request));
            return PreEntryTcpProtocol.decodeResponse(PreEntryTcpProtocol.readFrame(socket.getInputStream()));
        }
    }

    /** Logs in with the stand-in game protocol and waits for the server's answer. */
    static Socket rawLogin(int port, String name) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(1 + 4 + bytes.length);
        out.writeByte(Connection.LOGIN);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        assertEquals(Connection.LOGIN_OK, frame[0]);
        return socket;
    }
}
