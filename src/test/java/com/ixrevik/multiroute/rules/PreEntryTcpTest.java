/*
 * Covers the framed pre-entry protocol and the Netty handler that serves it. PreEntryTcpProtocol
 * frames a payload as an 8-byte magic, a 4-byte big-endian length and the bytes, up to
 * MAX_FRAME_BYTES; the static tests round-trip, corrupt and truncate such frames. The channel
 * tests place MultiRoutePreEntryHandler ahead of a placeholder "splitter". They check that a
 * framed request gets one reply frame and a close, while any other traffic passes on byte for byte
 * after the handler removes itself. PreEntryRuntime is global state used by those tests, so it is
 * cleared after each one.
 */
package com.ixrevik.multiroute.rules;

import static com.ixrevik.multiroute.common.business.preentry.PreEntryTcpProtocol.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.preentry.*;
import com.ixrevik.multiroute.common.business.recommendation.ScoringRecommendationStrategy;
import com.ixrevik.multiroute.forge.core.network.MultiRoutePreEntryHandler;
import com.ixrevik.multiroute.forge.core.network.PreEntryRuntime;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreEntryTcpTest {

    static byte[] frame(byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFrame(out, payload);
        return out.toByteArray();
    }

    static byte[] header(int length) {
        // Twelve bytes: the magic, then the length in ByteBuffer's default big-endian order, with
        // no payload after it.
        return ByteBuffer.allocate(12).put(MAGIC_BYTES).putInt(length).array();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** One byte per read, with a zero-byte read every other call. */
    static InputStream trickle(byte[] data) {
        // The read sequence starts with a zero-length read, so readFrame must keep looping instead
        // of treating 0 as end of stream. The one-byte reads that follow split magic, length and
        // payload across many calls.
        return new InputStream() {
            int pos;
            boolean zero;
            public int read() {
                return pos < data.length ? data[pos++] & 0xff : -1;
            }
            public int read(byte[] b, int off, int len) {
                if (pos >= data.length) return -1;
                // Flips the flag and returns 0 whenever it turns true, so the first call and every
                // second call after it read nothing.
                if (zero = !zero) return 0;
                b[off] = data[pos++];
                return 1;
            }
        };
    }

    static PreEntryRequest request(boolean probe) {
        PreEntryRequest r = new PreEntryRequest("1", "0.1.0", "1.21.1", "NEOFORGE", "play.example.com");
        r.probe = probe;
        return r;
    }

    @Test
    void frameRoundTripWithBigEndianHeader() throws IOException {
        byte[] payload = encodeRequest(request(true));
        byte[] bytes = frame(payload);
        // The frame is exactly the 12-byte header plus the payload.
        assertEquals(12 + payload.length, bytes.length);
        assertArrayEquals(header(payload.length), Arrays.copyOf(bytes, 12));
        PreEntryRequest back = decodeRequest(readFrame(trickle(bytes)));
        assertTrue(back.probe);
        assertEquals("play.example.com", back.vanillaServerAddress);
        // back to back: an empty frame, then one at the size limit
        byte[] max = new byte[MAX_FRAME_BYTES];
        max[max.length - 1] = 7;
        InputStream in = new ByteArrayInputStream(concat(frame(new byte[0]), frame(max)));
        assertEquals(0, readFrame(in).length);
        assertArrayEquals(max, readFrame(in));
    }

    @Test
    void writeFrameRejectsOversizeWithoutWritingAndNullArgs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size check comes before any output, so not even a header reaches the stream.
        assertThrows(IOException.class, () -> writeFrame(out, new byte[MAX_FRAME_BYTES + 1]));
        assertEquals(0, out.size());
        assertThrows(IllegalArgumentException.class, () -> writeFrame(null, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> writeFrame(out, null));
        assertThrows(IllegalArgumentException.class, () -> readFrame(null));
    }

    @Test
    void readFrameErrors() throws IOException {
        byte[] wrongMagic = frame(new byte[]{1});
        // Index 7 is the last magic byte, so only the magic check can fail here.
        wrongMagic[7] = 'X';
        // Comparing the exact class excludes EOFException: a wrong magic is reported as a protocol
        // error, not as truncation.
        assertEquals(IOException.class, assertThrows(IOException.class,
                () -> readFrame(new ByteArrayInputStream(wrongMagic))).getClass());
        // bad lengths fail on the header alone (no payload follows, yet no EOF)
        for (int len : new int[]{-1, Integer.MIN_VALUE, MAX_FRAME_BYTES + 1}) {
            assertEquals(IOException.class, assertThrows(IOException.class,
                    () -> readFrame(new ByteArrayInputStream(header(len)))).getClass(), "len " + len);
        }
        byte[] full = frame("{}".getBytes(StandardCharsets.UTF_8));
        // Cuts at 0, inside the magic, inside the length field and one byte into the payload's end
        // all count as truncated input.
        for (int cut : new int[]{0, 5, 10, full.length - 1}) {
            assertThrows(EOFException.class, () -> readFrame(new ByteArrayInputStream(Arrays.copyOf(full, cut))), "cut " + cut);
        }
    }

    @Test
    void hasMagicEdges() {
        // Magic at offset 2 of a 10-byte array, so offsets before, at and past the match can be
        // probed.
        byte[] b = concat(new byte[]{0, 0}, MAGIC_BYTES);
        assertTrue(hasMagic(MAGIC_BYTES, 0));
        assertTrue(hasMagic(b, 2));
        assertFalse(hasMagic(b, 0));
        assertFalse(hasMagic(b, 3), "only 7 bytes left");
        assertFalse(hasMagic(null, 0));
        // Negative offsets, short arrays and a difference in the final byte return false instead
        // of throwing.
        assertFalse(hasMagic(MAGIC_BYTES, -1));
        assertFalse(hasMagic(Arrays.copyOf(MAGIC_BYTES, 7), 0));
        byte[] lastDiffers = MAGIC_BYTES.clone();
        lastDiffers[7]++;
        assertFalse(hasMagic(lastDiffers, 0));
    }

    // ---- MultiRoutePreEntryHandler over an EmbeddedChannel ----

    @TempDir
    Path dir;

    @AfterEach
    void clearRuntime() {
        PreEntryRuntime.clear();
    }

    static EmbeddedChannel channel() {
        EmbeddedChannel ch = new EmbeddedChannel();
        // addFirst puts the pre-entry handler ahead of the splitter, a plain adapter that passes
        // messages on so forwarded bytes land in the channel's inbound queue for readInbound.
        ch.pipeline().addLast("splitter", new ChannelInboundHandlerAdapter())
                .addFirst(PreEntryRuntime.HANDLER_NAME, new MultiRoutePreEntryHandler());
        return ch;
    }

    static void write(EmbeddedChannel ch, byte[] bytes, int from, int to) {
        ch.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(bytes, from, to)));
        // Runs work queued on the channel's event loop during the write, so closes and pipeline
        // changes are visible to the next assertion.
        ch.runPendingTasks();
    }

    static PreEntryResponse readReply(EmbeddedChannel ch) throws IOException {
        ByteBuf out = ch.readOutbound();
        assertNotNull(out, "a reply frame was written");
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        out.release();
        assertTrue(hasMagic(bytes, 0));
        InputStream in = new ByteArrayInputStream(bytes);
        PreEntryResponse r = decodeResponse(readFrame(in));
        // The stream must be empty after one frame, so the reply holds exactly one frame with no
        // trailing bytes.
        assertEquals(-1, in.read(), "frame length matches the payload");
        return r;
    }

    @Test
    void splitProbeFrameGetsProbeReplyAndClose() throws IOException {
        byte[] bytes = frame(encodeRequest(request(true)));
        EmbeddedChannel ch = channel();
        // Chunk boundaries at 3, 10 and 20 fall inside the magic, inside the length field and
        // inside the payload, so the handler must buffer across reads; nothing is written or
        // closed before the last chunk.
        write(ch, bytes, 0, 3);
        write(ch, bytes, 3, 10);
        write(ch, bytes, 10, 20);
        assertTrue(ch.isOpen());
        assertNull(ch.readOutbound());
        write(ch, bytes, 20, bytes.length);
        PreEntryResponse r = readReply(ch);
        // A probe gets reason PROBE with OK and no recommended endpoint, and the channel closes
        // afterwards.
        assertEquals("PROBE", r.recommendationReason);
        assertEquals(PreEntryErrorCode.OK, r.errorCode);
        assertNull(r.recommendedEndpointId);
        assertFalse(ch.isOpen());
        assertNull(ch.readInbound(), "nothing reaches the splitter");
    }

    @Test
    void vanillaBytesAreForwardedUnchangedAndHandlerLeaves() {
        byte[] vanilla = {0x10, 0x00, (byte) 0xfa, 0x05, 'h', 'e', 'l', 'l', 'o', 0x63, (byte) 0xdd, 0x02, 0x01};
        // The partial case prepends a four-character prefix whose first three bytes the handler
        // holds back.
        byte[] partial = concat("MRTX".getBytes(StandardCharsets.US_ASCII), vanilla);
        for (byte[] bytes : new byte[][]{vanilla, partial}) {
            EmbeddedChannel ch = channel();
            write(ch, bytes, 0, 3);
            if (bytes == partial) { // a matching prefix is held back until it stops matching
                assertNull(ch.readInbound());
                assertNotNull(ch.pipeline().get(PreEntryRuntime.HANDLER_NAME));
            }
            // By byte 6 both inputs have stopped matching, the handler has removed itself, and the
            // splitter stays in place.
            write(ch, bytes, 3, 6);
            assertNull(ch.pipeline().get(PreEntryRuntime.HANDLER_NAME));
            assertNotNull(ch.pipeline().get("splitter"));
            write(ch, bytes, 6, bytes.length);
            ByteBuf all = Unpooled.buffer();
            // Gathers every forwarded buffer, releasing each after copying, so the check covers
            // the held-back bytes and later writes arriving in order and unchanged.
            for (ByteBuf b; (b = ch.readInbound()) != null; b.release()) {
                all.writeBytes(b);
            }
            assertArrayEquals(bytes, Arrays.copyOf(all.array(), all.readableBytes()));
            assertTrue(ch.isOpen());
            assertNull(ch.readOutbound());
            ch.finishAndReleaseAll();
        }
    }

    @Test
    void badLengthOrOversizeInputClosesChannel() {
        // A negative length and one byte over 64 KiB both close the channel with no reply and
        // nothing forwarded.
        for (int len : new int[]{-1, 64 * 1024 + 1}) {
            EmbeddedChannel ch = channel();
            write(ch, header(len), 0, 12);
            assertFalse(ch.isOpen(), "len " + len);
            assertNull(ch.readOutbound());
            assertNull(ch.readInbound());
        }
        // a valid maximum length followed by more bytes than one frame can hold in a single read
        EmbeddedChannel ch = channel();
        write(ch, concat(header(64 * 1024), new byte[64 * 1024 + 1]), 0, 12 + 64 * 1024 + 1);
        assertFalse(ch.isOpen());
        assertNull(ch.readOutbound());
    }

    @Test
    void nonProbeRequestIsAnsweredFromRuntime() throws IOException {
        byte[] bytes = frame(encodeRequest(request(false)));
        // Without PreEntryRuntime.initialize, a non-probe request has nothing to answer from, so
        // the channel closes with no reply.
        EmbeddedChannel uninit = channel();
        write(uninit, bytes, 0, bytes.length);
        assertFalse(uninit.isOpen(), "runtime not initialised: closed without reply");
        assertNull(uninit.readOutbound());

        // The store is backed by a file in the temporary directory; its one endpoint gets the id
        // "endpoint-1" and becomes the recommendation.
        ForgeEndpointStore store = new ForgeEndpointStore(dir.resolve("server.json").toFile());
        store.add("entry.example.com", 25566);
        PreEntryRuntime.initialize(store, new PreEntryService(new ScoringRecommendationStrategy()), "0.1.0", "1.21.1", "NEOFORGE");
        EmbeddedChannel ch = channel();
        // Splitting at byte 5 breaks the magic across two reads.
        write(ch, bytes, 0, 5);
        write(ch, bytes, 5, bytes.length);
        PreEntryResponse r = readReply(ch);
        assertTrue(r.isSuccess());
        assertEquals("SCORE", r.recommendationReason);
        assertEquals("endpoint-1", r.recommendedEndpointId);
        assertEquals("entry.example.com", r.recommendedHost);
        assertEquals(25566, r.recommendedPort);
        assertEquals("NEOFORGE", r.loaderType);
        assertEquals(1, r.availableEndpoints.size());
        // The channel is closed after a successful reply as well.
        assertFalse(ch.isOpen());

        PreEntryRequest wrong = request(false);
        // The runtime initialised above is still in place, so this mismatch comes from the
        // service's version check.
        wrong.protocolVersion = "9";
        byte[] wrongBytes = frame(encodeRequest(wrong));
        EmbeddedChannel ch2 = channel();
        write(ch2, wrongBytes, 0, wrongBytes.length);
        assertEquals(PreEntryErrorCode.PROTOCOL_VERSION_MISMATCH, readReply(ch2).errorCode, "errors are sent before closing");
        assertFalse(ch2.isOpen());
    }
}
