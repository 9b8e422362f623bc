/*
 * Sits on a TCP channel and uses the first bytes to tell a MultiRoute pre-entry request apart from
 * ordinary game traffic. Incoming buffers are copied into accumulated and compared with the
 * protocol magic. The first mismatching byte forwards everything buffered to the next handler and
 * removes this handler from the pipeline. Once the magic, length and payload have all arrived, the
 * payload is decoded and answered with a probe reply or with PreEntryService's recommendation over
 * the current endpoint snapshot. The connection is closed after the response is flushed.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.common.business.preentry.PreEntryRequest;
import com.ixrevik.multiroute.common.business.preentry.PreEntryResponse;
import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.preentry.PreEntryTcpProtocol;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 预进入 TCP Handler（单 Handler 复用，支持原版/magic 流量转发）
 *
 * 在单一 ChannelInboundHandlerAdapter 内完成双协议探测：
 * 1. 累积字节并固定逐字节比对 magic 前缀；
 * 2. 前缀不匹配时立即转发原版流量，并将自身从 Pipeline 移除；
 * 3. 前缀匹配时再读取 4 字节长度帧并完整收齐，处理我们定制的预进入请求，写出响应后关闭连接。
 */
public final class MultiRoutePreEntryHandler extends ChannelInboundHandlerAdapter {

    private static final byte[] MAGIC_BYTES = PreEntryTcpProtocol.MAGIC_BYTES;
    private static final int MAGIC_LENGTH = MAGIC_BYTES.length;
    private static final int HEADER_LENGTH = PreEntryTcpProtocol.HEADER_BYTES;
    private static final int MAX_FRAME_BYTES = PreEntryTcpProtocol.MAX_FRAME_BYTES;
    /**
     * Caps buffered bytes at one maximum frame plus the header; appendIncoming throws past it, and
     * exceptionCaught turns that into a closed connection.
     */
    private static final int MAX_DETECTION_BYTES = MAX_FRAME_BYTES + HEADER_LENGTH;

    /** 累积待判断协议的字节，直到 magic 匹配/不匹配或完整帧读取完成。 */
    private ByteBuf accumulated;

    /** 标记已确认进入预进入协议。 */
    private boolean multiRouteProtocol;

    /** 已转发原版流量后不再处理后续 inbound 字节。 */
    private boolean vanillaForwarded;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
            return;
        }

        ByteBuf buf = (ByteBuf) msg;
        try {
            // Bytes are copied into accumulated before inspection, so the incoming buffer can be
            // released in finally whatever the outcome.
            appendIncoming(buf);
            if (!vanillaForwarded) {
                inspect(ctx);
            }
        } finally {
            buf.release();
        }
    }

    private void appendIncoming(ByteBuf buf) {
        if (accumulated == null) {
            accumulated = Unpooled.buffer(buf.readableBytes());
        }
        int readable = buf.readableBytes();
        if (readable <= 0) {
            return;
        }
        // A chunk that would push the buffered total even one byte past MAX_DETECTION_BYTES is
        // rejected whole rather than partly copied.
        if (accumulated.readableBytes() + readable > MAX_DETECTION_BYTES) {
            throw new IllegalStateException("预进入检测缓冲区超限");
        }
        // Uses absolute indexes, so buf's reader index is left unchanged.
        accumulated.writeBytes(buf, buf.readerIndex(), readable);
    }

    private void inspect(ChannelHandlerContext ctx) {
        if (accumulated == null || !accumulated.isReadable()) {
            return;
        }

        int readable = accumulated.readableBytes();
        int start = accumulated.readerIndex();
        // Only the bytes that have arrived are compared, so a prefix that matches so far waits for
        // more data; for example, if 2 bytes have arrived and both match, inspection stops at the
        // readable < MAGIC_LENGTH check below.
        int compareCount = Math.min(readable, MAGIC_LENGTH);
        for (int i = 0; i < compareCount; i++) {
            if (accumulated.getByte(start + i) != MAGIC_BYTES[i]) {
                forwardVanillaTraffic(ctx);
                return;
            }
        }

        if (readable < MAGIC_LENGTH) {
            return;
        }
        multiRouteProtocol = true;

        if (readable < HEADER_LENGTH) {
            return;
        }
        // The length is read right after the magic with getInt, which does not move the reader
        // index, so an incomplete frame is parsed again from the start when the next chunk
        // arrives.
        int payloadLength = accumulated.getInt(start + MAGIC_LENGTH);
        if (payloadLength < 0 || payloadLength > MAX_FRAME_BYTES) {
            ForgeLogUtils.warn("[多入口] 预进入帧长度非法：{}", payloadLength);
            closeAndRelease(ctx);
            return;
        }

        // For example, a payload length of 100 needs HEADER_LENGTH + 100 bytes buffered before
        // anything is consumed; bytes beyond that total are dropped when accumulated is released
        // below.
        int totalLength = HEADER_LENGTH + payloadLength;
        if (readable < totalLength) {
            return;
        }

        accumulated.skipBytes(HEADER_LENGTH);
        byte[] payload = new byte[payloadLength];
        accumulated.readBytes(payload);
        releaseAccumulated();
        handlePreEntry(ctx, payload);
    }

    private void forwardVanillaTraffic(ChannelHandlerContext ctx) {
        if (vanillaForwarded) {
            return;
        }
        vanillaForwarded = true;
        ByteBuf buffered = accumulated;
        accumulated = null;
        if (buffered != null && buffered.isReadable()) {
            // Ownership of the buffered bytes passes downstream with fireChannelRead, so they are
            // not released here; an empty buffer is released instead.
            ctx.fireChannelRead(buffered);
            ForgeLogUtils.info("[多入口] 已转发原版流量到下一个 handler");
        } else if (buffered != null) {
            buffered.release();
        }

        // The context lookup means a call after the handler has already left the pipeline does not
        // try to remove it again.
        if (ctx.pipeline().context(this) != null) {
            ctx.pipeline().remove(this);
        }
    }

    private void handlePreEntry(ChannelHandlerContext ctx, byte[] payload) {
        try {
            PreEntryRequest request = PreEntryTcpProtocol.decodeRequest(payload);
            if (request == null) {
                ForgeLogUtils.warn("[多入口] 预进入请求为空");
                ctx.close();
                return;
            }

            // Probes get a fixed success reply without needing the runtime service or the endpoint
            // store.
            if (request.isProbe()) {
                writeResponse(ctx, PreEntryResponse.probeOk());
                ForgeLogUtils.debug("[多入口] 收到入口探测请求，已返回探测成功响应");
                return;
            }

            PreEntryService service = PreEntryRuntime.getPreEntryService();
            ForgeEndpointStore endpointStore = PreEntryRuntime.getEndpointStore();
            // Before the runtime is initialized, requests are closed without a response.
            if (service == null || endpointStore == null) {
                ForgeLogUtils.warn("[多入口] 预进入运行时尚未初始化");
                ctx.close();
                return;
            }

            PreEntryResponse response = service.recommend(
                    request,
                    endpointStore.snapshot(),
                    PreEntryRuntime.getModVersion(),
                    PreEntryRuntime.getMinecraftVersion(),
                    PreEntryRuntime.getLoaderType()
            );

            if (response == null) {
                ForgeLogUtils.warn("[多入口] 预进入服务返回空响应");
                ctx.close();
                return;
            }

            // writeResponse closes the channel after the flush for both success and error
            // responses; the branch below only picks the log level.
            writeResponse(ctx, response);

            if (response.isSuccess()) {
                ForgeLogUtils.info("[多入口] TCP 预进入请求处理成功，推荐入口ID={}, 地址={}:{}",
                        response.recommendedEndpointId,
                        response.recommendedHost,
                        response.recommendedPort);
            } else {
                ForgeLogUtils.warn("[多入口] TCP 预进入请求返回错误，code={}, message={}",
                        response.getErrorCode(), response.getErrorMessage());
            }
        } catch (Exception e) {
            ForgeLogUtils.warn("[多入口] 处理 TCP 预进入请求失败", e);
            ctx.close();
        }
    }

    private void writeResponse(ChannelHandlerContext ctx, PreEntryResponse response) {
        byte[] responsePayload = PreEntryTcpProtocol.encodeResponse(response);
        ByteBuf out = ctx.alloc().buffer(PreEntryTcpProtocol.HEADER_BYTES + responsePayload.length);
        out.writeBytes(MAGIC_BYTES);
        out.writeInt(responsePayload.length);
        out.writeBytes(responsePayload);
        // CLOSE runs once the write completes, so the flushed response goes out before the
        // connection ends.
        ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
    }

    private void closeAndRelease(ChannelHandlerContext ctx) {
        releaseAccumulated();
        ctx.close();
    }

    private void releaseAccumulated() {
        if (accumulated != null) {
            accumulated.release();
            accumulated = null;
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        releaseAccumulated();
        super.channelInactive(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        releaseAccumulated();
        super.handlerRemoved(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForgeLogUtils.warn("[多入口] 预进入 Handler 异常（关闭连接）", cause);
        releaseAccumulated();
        ctx.close();
    }
}
