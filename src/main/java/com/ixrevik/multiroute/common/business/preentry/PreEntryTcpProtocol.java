/*
 * Frames pre-entry requests and responses for a plain TCP stream. The encode methods turn an
 * object into UTF-8 JSON bytes, and writeFrame puts the fixed magic and a 4-byte big-endian length
 * in front of those bytes. readFrame checks the magic, reads the length and returns exactly that
 * many payload bytes for the decode methods to parse. Both directions enforce the same range of 0
 * to MAX_FRAME_BYTES, and hasMagic lets a caller check a byte array for the header without
 * touching a stream.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 预进入 TCP 独立协议编解码工具。
 * 帧格式：MAGIC(8B) + LENGTH(4B，大端) + JSON_PAYLOAD(UTF-8)
 */
public final class PreEntryTcpProtocol {

    /** 预进入协议魔术头标识。 */
    public static final String MAGIC = "MRTPRE01";
    public static final byte[] MAGIC_BYTES = MAGIC.getBytes(StandardCharsets.US_ASCII);
    /**
     * The header is the 8 ASCII magic bytes plus the 4-byte length, so 12 bytes come before every
     * payload.
     */
    public static final int HEADER_BYTES = MAGIC_BYTES.length + 4;

    /** 单帧最大载荷字节数，防止异常长度导致内存异常。 */
    public static final int MAX_FRAME_BYTES = 64 * 1024;
    private static final Gson GSON = new Gson();

    private PreEntryTcpProtocol() {}

    public static byte[] encodeRequest(PreEntryRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request 不能为空");
        }
        return GSON.toJson(request).getBytes(StandardCharsets.UTF_8);
    }

    public static PreEntryRequest decodeRequest(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload 不能为空");
        }
        return GSON.fromJson(new String(payload, StandardCharsets.UTF_8), PreEntryRequest.class);
    }

    public static byte[] encodeResponse(PreEntryResponse response) {
        if (response == null) {
            throw new IllegalArgumentException("response 不能为空");
        }
        return GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
    }

    public static PreEntryResponse decodeResponse(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload 不能为空");
        }
        return GSON.fromJson(new String(payload, StandardCharsets.UTF_8), PreEntryResponse.class);
    }

    public static void writeFrame(OutputStream output, byte[] payload) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("output 不能为空");
        }
        if (payload == null) {
            throw new IllegalArgumentException("payload 不能为空");
        }
        // The length is checked before anything is written, so an oversized payload leaves the
        // stream untouched rather than carrying half a frame.
        validatePayloadLength(payload.length);
        output.write(MAGIC_BYTES);
        // ByteBuffer is big-endian by default, so a 300-byte payload is sent with the length bytes
        // 00 00 01 2C.
        byte[] lengthBytes = ByteBuffer.allocate(4).putInt(payload.length).array();
        output.write(lengthBytes);
        output.write(payload);
        output.flush();
    }

    public static byte[] readFrame(InputStream input) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("input 不能为空");
        }
        byte[] magic = readFully(input, MAGIC_BYTES.length);
        for (int index = 0; index < MAGIC_BYTES.length; index++) {
            if (magic[index] != MAGIC_BYTES[index]) {
                throw new IOException("预进入协议魔术头不匹配");
            }
        }
        byte[] lengthBytes = readFully(input, 4);
        // The length is validated before readFully allocates its buffer, so a corrupt value fails
        // before any allocation. A value with the top bit set reads as negative and is rejected
        // too.
        int length = ByteBuffer.wrap(lengthBytes).getInt();
        validatePayloadLength(length);
        return readFully(input, length);
    }

    public static boolean hasMagic(byte[] bytes, int offset) {
        // Returns false instead of throwing when fewer than 8 bytes remain after offset, for
        // example a 10-byte array with offset 3.
        if (bytes == null || offset < 0 || bytes.length - offset < MAGIC_BYTES.length) {
            return false;
        }
        for (int index = 0; index < MAGIC_BYTES.length; index++) {
            if (bytes[offset + index] != MAGIC_BYTES[index]) {
                return false;
            }
        }
        return true;
    }

    private static void validatePayloadLength(int length) throws IOException {
        if (length < 0 || length > MAX_FRAME_BYTES) {
            throw new IOException("预进入帧长度非法：" + length);
        }
    }

    private static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        // InputStream.read may return fewer bytes than asked for, so the loop keeps reading until
        // the full length is collected. If the stream ends before that, EOFException is thrown.
        while (offset < length) {
            int read = input.read(result, offset, length - offset);
            if (read < 0) {
                throw new EOFException("预进入连接提前关闭");
            }
            if (read == 0) {
                continue;
            }
            offset += read;
        }
        return result;
    }
}
