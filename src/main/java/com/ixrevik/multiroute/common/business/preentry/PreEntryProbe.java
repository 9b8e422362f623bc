package com.ixrevik.multiroute.common.business.preentry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 入口主动探测：向入口端口发起一次最小预进入握手，读取分帧后成功反序列化为
 * {@link PreEntryResponse}、结果成功且协议版本为 {@code "1"} 视为可达；连接失败、超时、
 * 解析或握手异常均返回不可达。
 * <p>
 * 这里的"可达"代表该入口正确应答预进入协议，而不仅是 TCP 端口可连接，
 * 避免对仅监听 TCP 但不应答预进入协议的开放端口误判为可达。
 * <p>
 * 本类不依赖任何平台 API，仅使用 JDK socket 与本模块的 {@link PreEntryTcpProtocol}。
 * 无共享可变状态；探测异常均只以返回值 {@code false} 呈现，不向外抛出。
 */
public final class PreEntryProbe {

    private PreEntryProbe() {
    }

    /**
     * 探测目标入口是否可达并正确应答预进入协议。
     *
     * @param host      入口主机
     * @param port      入口端口
     * @param timeoutMs 超时毫秒数，同时作为 connect/read 超时
     * @return true 表示入口可达且握手成功；false 表示不可达、解析失败或握手异常
     */
    public static boolean probe(String host, int port, int timeoutMs) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        // Out-of-range ports are rejected before any network use; InetSocketAddress would throw
        // for them.
        if (port < 1 || port > 65535) {
            return false;
        }

        // A zero or negative timeout falls back to SERVER_PROBE_TIMEOUT_MS (1000 ms). The same
        // value bounds the connect and each blocking read.
        int effectiveTimeout = timeoutMs > 0 ? timeoutMs : PreEntryProtocol.SERVER_PROBE_TIMEOUT_MS;

        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), effectiveTimeout);
            socket.setSoTimeout(effectiveTimeout);

            // "probe" fills the mod and Minecraft version fields, and the target host:port stands
            // in the vanilla address field.
            PreEntryRequest request = new PreEntryRequest(
                    PreEntryProtocol.PROTOCOL_VERSION, "probe", "probe", "SERVER",
                    host + ":" + port);
            // Marks this as a reachability check rather than a request for a recommendation.
            request.probe = true;

            OutputStream output = socket.getOutputStream();
            PreEntryTcpProtocol.writeFrame(output, PreEntryTcpProtocol.encodeRequest(request));

            InputStream input = socket.getInputStream();
            byte[] bytes = PreEntryTcpProtocol.readFrame(input);

            PreEntryResponse response = PreEntryTcpProtocol.decodeResponse(bytes);
            if (response == null) {
                return false;
            }
            // 可达定义 = 成功的 PreEntryResponse 且协议版本一致
            return response.isSuccess() && PreEntryProtocol.PROTOCOL_VERSION.equals(response.getProtocolVersion());
        } catch (Exception e) {
            // Any failure, including an unresolved host, a timeout or a decode error, reports
            // unreachable instead of throwing.
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
