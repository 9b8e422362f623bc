/*
 * Unit tests for host:port parsing and formatting and for the byte layout of the mod's network
 * messages, run on plain Netty heap buffers. The parsing tests pin down which inputs get the
 * default port 25565, how bracketed IPv6 is read and which inputs must throw
 * IllegalArgumentException. The codec tests encode into a buffer, decode from that same buffer and
 * check that nothing is left unread, then feed hand-built bad length prefixes to check that the
 * decoders throw.
 */
package com.ixrevik.multiroute.rules;

import static com.ixrevik.multiroute.forge.common.util.ForgeNetworkUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.forge.common.util.ForgeNetworkUtils.HostPort;
import com.ixrevik.multiroute.forge.core.network.*;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.Arrays;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class NetworkCodecTest {

    /**
     * The input doubles as the assertion message, so a failing case names itself.
     */
    static void hp(String in, String host, int port) {
        HostPort r = parseHostPort(in);
        assertEquals(host, r.host, in);
        assertEquals(port, r.port, in);
    }

    @Test
    void parseHostPortForms() {
        hp("example.com", "example.com", 25565);
        hp("  example.com:25566 ", "example.com", 25566);
        hp("h: 7 ", "h", 7);
        hp("[::1]", "::1", 25565);
        hp("[2001:db8::1]:1", "2001:db8::1", 1);
        // An unbracketed host with more than one colon is taken whole, so in 2001:db8::1:80 the
        // :80 stays part of the address and the default port is used.
        hp("::1", "::1", 25565);
        hp("2001:db8::1:80", "2001:db8::1:80", 25565);
        hp("h:65535", "h", 65535);
    }

    @Test
    void parseHostPortRejectsMalformed() {
        // The port must lie in 1 to 65535 and the host must not be blank; a bracket must be
        // closed, and anything after it must be a colon followed by digits.
        for (String bad : Arrays.asList(null, "", "   ", "[", "[]", "[]:1", "[::1", "[::1]x", "[::1]:", "[::1]:abc",
                "[::1]:70000", "h:0", "h:65536", "h:-1", "h:abc", ":25565", "h:")) {
            assertThrows(IllegalArgumentException.class, () -> parseHostPort(bad), String.valueOf(bad));
        }
    }

    @Test
    void formatBracketsIpv6Only() {
        // Only a host containing a colon is bracketed; input is trimmed first, and a host already
        // in brackets is not wrapped a second time.
        assertEquals("[::1]:25565", formatMinecraftAddress("::1", 25565));
        assertEquals("[::1]:1", formatMinecraftAddress(" [::1] ", 1));
        assertEquals("example.com:2", formatMinecraftAddress(" example.com ", 2));
        assertThrows(IllegalArgumentException.class, () -> formatMinecraftAddress(null, 1));
        // Formatting and then parsing gives back the same host and port.
        HostPort back = parseHostPort(formatMinecraftAddress("fe80::1", 25570));
        assertEquals("fe80::1", back.host);
        assertEquals(25570, back.port);
    }

    static final net.minecraft.network.codec.StreamCodec<FriendlyByteBuf, TrafficSnapshotMessage> SNAP = TrafficSnapshotMessage.STREAM_CODEC;

    static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void endpointReportRoundTripAndStringWireFormat() {
        FriendlyByteBuf b = buf();
        // Strings go on the wire as a 4-byte length followed by the UTF-8 bytes, so the size is 4
        // plus the encoded byte count, not the char count.
        EndpointReportMessage.STREAM_CODEC.encode(b, new EndpointReportMessage("入口-1"));
        assertEquals(4 + "入口-1".getBytes(java.nio.charset.StandardCharsets.UTF_8).length, b.readableBytes());
        assertEquals("入口-1", EndpointReportMessage.STREAM_CODEC.decode(b).getEndpointId());
        assertEquals(0, b.readableBytes());
        // A null id is written as an empty string, just the length 0, and decodes to empty rather
        // than null.
        EndpointReportMessage.STREAM_CODEC.encode(b, new EndpointReportMessage(null));
        assertEquals(4, b.readableBytes());
        assertEquals("", EndpointReportMessage.STREAM_CODEC.decode(b).getEndpointId());
        MultiRouteNetwork.writeString(b, "ab");
        // Reads the length without moving the reader index; 2 is the byte count of ab.
        assertEquals(0x00000002, b.unwrap().getInt(b.unwrap().readerIndex()), "fixed 4-byte big-endian length");
    }

    @Test
    void readStringRejectsBadLength() {
        FriendlyByteBuf neg = buf();
        neg.writeInt(-1).writeBytes(new byte[8]);
        assertThrows(IndexOutOfBoundsException.class, () -> MultiRouteNetwork.readString(neg));
        FriendlyByteBuf past = buf();
        past.writeInt(5).writeBytes(new byte[4]);
        assertThrows(IndexOutOfBoundsException.class, () -> MultiRouteNetwork.readString(past));
        // With a length past the readable bytes, readString throws after taking the 4-byte length
        // but before reading the payload, so the 4 payload bytes are left.
        assertEquals(4, past.readableBytes(), "payload is not consumed");
    }

    @Test
    void trafficSnapshotRoundTrip() {
        FriendlyByteBuf b = buf();
        // Null names and ids are sent as empty strings; negative zero, Double.MAX_VALUE and a long
        // above 32 bits check that numbers keep their exact values.
        SNAP.encode(b, new TrafficSnapshotMessage(List.of(
                new TrafficSnapshotMessage.Entry("Steve", "endpoint-1", 1.5, 2.25, 1L << 40),
                new TrafficSnapshotMessage.Entry(null, null, -0.0, Double.MAX_VALUE, -1L))));
        List<List<Object>> got = new java.util.ArrayList<>();
        for (TrafficSnapshotMessage.Entry e : SNAP.decode(b).getEntries()) {
            got.add(List.of(e.getPlayerName(), e.getEndpointId(), e.getCurrentBytesPerSecond(), e.getAverageBytesPerSecond(), e.getTotalBytes()));
        }
        assertEquals(0, b.readableBytes());
        assertEquals(List.of(List.of("Steve", "endpoint-1", 1.5, 2.25, 1L << 40), List.of("", "", -0.0, Double.MAX_VALUE, -1L)), got);
        // A null list encodes as only a 4-byte count.
        SNAP.encode(b, new TrafficSnapshotMessage(null));
        assertEquals(4, b.readableBytes());
        assertTrue(SNAP.decode(b).getEntries().isEmpty());
    }

    @Test
    void trafficSnapshotRejectsBadEntryCount() {
        // A negative count, a count far beyond the bytes present, and a count of 3 over 71 zero
        // bytes, too few for a third entry, must all raise DecoderException.
        FriendlyByteBuf neg = buf();
        neg.writeInt(-1).writeBytes(new byte[64]);
        assertThrows(DecoderException.class, () -> SNAP.decode(neg));
        FriendlyByteBuf huge = buf();
        huge.writeInt(Integer.MAX_VALUE).writeBytes(new byte[64]);
        assertThrows(DecoderException.class, () -> SNAP.decode(huge));
        FriendlyByteBuf oneTooMany = buf();
        oneTooMany.writeInt(3).writeBytes(new byte[2 * 24 + 23]);
        assertThrows(DecoderException.class, () -> SNAP.decode(oneTooMany));
    }

    @Test
    void overlayToggleRoundTrip() {
        // For both true and false the message is exactly one byte.
        for (boolean v : new boolean[]{true, false}) {
            FriendlyByteBuf b = buf();
            TrafficOverlayToggleMessage.STREAM_CODEC.encode(b, new TrafficOverlayToggleMessage(v));
            assertEquals(1, b.readableBytes());
            assertEquals(v, TrafficOverlayToggleMessage.STREAM_CODEC.decode(b).isEnable());
        }
    }
}
