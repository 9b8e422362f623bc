/*
 * Shows a waiting screen while a daemon thread asks pre-entry candidates over TCP for a
 * recommended server address, probes that address, and hands the result back to the render thread.
 * The worker writes daemonResult, daemonFailure and daemonDone under lock. The tick method and the
 * connect button read them under the same lock, set closed, and call switchToConnecting at most
 * once. A null result falls back to the next direct candidate from the fallback engine; it comes
 * from exhausted candidates, an error, an abort or the tick timeout. If no direct candidate
 * remains, the screen returns to the multiplayer screen.
 */
package com.ixrevik.multiroute.forge.client.screen;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.preentry.PreEntryErrorCode;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;
import com.ixrevik.multiroute.common.business.preentry.PreEntryProtocol;
import com.ixrevik.multiroute.common.business.preentry.PreEntryRequest;
import com.ixrevik.multiroute.common.business.preentry.PreEntryResponse;
import com.ixrevik.multiroute.common.business.preentry.PreEntryTcpProtocol;
import com.ixrevik.multiroute.common.business.preentry.PreEntryValidator;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeNetworkUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeSocketProbe;
import com.ixrevik.multiroute.forge.common.util.ForgeTextHelper;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectionTracker;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeScreenNavigator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * 预进入中继页面。
 * <p>
 * 作为 MultiRoute 客户端连接编排流程的中继页面，
 * 后台线程通过 TCP 向候选入口发起预进入请求，
 * 获取推荐的入口并完成直连预探测后，切换到 {@code ConnectScreen}。
 * <p>
 * 关键设计：
 * <ul>
 *   <li>预进入失败或超时时回退到直连候选</li>
 *   <li>取消按钮返回父屏幕</li>
 * </ul>
 */
public final class ForgePreEntryScreen extends Screen {

    /**
     * Sent in every pre-entry request together with the protocol version; these are fixed strings
     * here, not read from the running game or loader.
     */
    private static final String MOD_VERSION = "0.1.0";
    private static final String MINECRAFT_VERSION = "1.21.1";
    private static final String LOADER_TYPE = "NEOFORGE";

    /**
     * Supplies the original address, server name, parent multiplayer screen and client endpoint
     * store; the constructor rejects null.
     */
    private final PreEntryFlowContext context;
    /**
     * Guards daemonDone, daemonResult and daemonFailure, which both the worker thread and the
     * client thread write.
     */
    private final Object lock = new Object();

    /**
     * Set by the first init call so that later init calls rebuild the buttons but never start a
     * second worker or reset the start time.
     */
    private boolean daemonStarted;
    /**
     * Becomes true once, by whichever comes first: worker success, worker failure, the tick
     * timeout or an abort. The !daemonDone checks in the worker keep a late result from
     * overwriting an earlier outcome.
     */
    private boolean daemonDone;
    private ServerData daemonResult;
    private Throwable daemonFailure;
    private long startTimeMs;
    /**
     * Volatile because tick reads it before taking the lock; once true, tick and handleConnect
     * return early, so the switch to connecting happens at most once.
     */
    private volatile boolean closed;
    private String statusMessage;

    public ForgePreEntryScreen(PreEntryFlowContext context) {
        super(Component.literal("ForgePreEntryScreen"));
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }
        this.context = context;
        this.statusMessage = ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_IN_PROGRESS.key());
    }

    // === Screen 生命周期 ===

    @Override
    protected void init() {
        super.init();
        ForgeLogUtils.info("[MultiRoute] ForgePreEntryScreen.init() 被调用");

        // The buttons sit side by side below the centre, each 100 wide with a 4-pixel gap:
        // centre-102 to centre-2 and centre+2 to centre+102.
        addRenderableWidget(Button.builder(
                        Component.literal(ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_CONNECT.key())),
                        button -> handleConnect())
                .bounds(this.width / 2 - 102, this.height / 2 + 34, 100, 20)
                .build());

        addRenderableWidget(Button.builder(
                        Component.literal(ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_CANCEL.key())),
                        button -> abortAndReturnToParent())
                .bounds(this.width / 2 + 2, this.height / 2 + 34, 100, 20)
                .build());

        // Placed after the buttons so that a repeated init still adds the widgets but keeps the
        // original worker.
        if (daemonStarted) {
            return;
        }
        daemonStarted = true;
        // The overall timeout in tick is measured from this moment, before the worker has even
        // begun its first connect.
        startTimeMs = System.currentTimeMillis();

        // 启动后台线程执行预进入请求，结果交由 tick 或连接按钮处理
        Thread requestThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // resolveTargetServer blocks on sockets and probes, so it runs only on this
                    // thread and never touches GUI objects.
                    ServerData result = resolveTargetServer();
                    synchronized (lock) {
                        // If tick has already timed out or the user aborted, this late result is
                        // dropped.
                        if (!daemonDone) {
                            daemonResult = result;
                            daemonDone = true;
                        }
                    }
                } catch (Throwable throwable) {
                    synchronized (lock) {
                        if (!daemonDone) {
                            daemonFailure = throwable;
                            daemonResult = null;
                            daemonDone = true;
                        }
                    }
                }
            }
        }, "MultiRoute-PreEntry");
        // Daemon, so a request still blocked in a socket call does not keep the JVM alive on exit.
        requestThread.setDaemon(true);
        requestThread.start();
        ForgeLogUtils.info("[MultiRoute] TCP 预进入线程已启动，原始地址={}", context.getOriginalAddress());
    }

    /**
     * Called each client tick. It applies the overall timeout, and once an outcome exists it takes
     * the outcome and leaves the screen.
     */
    public void tick() {
        if (closed) {
            return;
        }
        if (!daemonStarted) {
            ForgeLogUtils.warn("[MultiRoute] tick 调用但 daemon 未启动，init 可能未被调用");
        }

        ServerData target;
        synchronized (lock) {
            // Checked again under the lock because handleConnect may have set closed between the
            // unlocked check and here.
            if (closed) {
                return;
            }
            // 超时后放弃预进入，进入兜底直连阶段
            if (!daemonDone && System.currentTimeMillis() - startTimeMs > PreEntryProtocol.TOTAL_TIMEOUT_MS) {
                ForgeLogUtils.warn("[MultiRoute] 预进入超时（{}ms），放弃预进入，进入兜底直连", PreEntryProtocol.TOTAL_TIMEOUT_MS);
                daemonFailure = new TimeoutException("预进入总超时: 8000ms");
                daemonResult = null;
                daemonDone = true;
            }
            if (!daemonDone) {
                return;
            }
            // 标记关闭并跳转
            closed = true;
            // Closed is set and the result taken inside the same locked block, so tick and
            // handleConnect cannot both act on it.
            target = daemonResult;
        }

        // Navigation runs outside the lock, so the worker is never blocked on it.
        switchToConnecting(target);
    }

    /**
     * A non-null target opens directly; a null one is replaced by a direct candidate. If that is
     * also null, the tracker is reset and the multiplayer screen restored.
     */
    private void switchToConnecting(ServerData target) {
        if (target == null) {
            // 预进入失败或无可用候选 → 兜底直连
            target = resolveDirectFallback();
        }

        if (target == null) {
            // 所有候选耗尽 → 返回父屏幕
            ForgeLogUtils.warn("[MultiRoute] 所有候选地址均失败，返回父屏幕");
            ForgeConnectionTracker.reset();
            // Errors while navigating back are swallowed because there is no further screen to
            // fall back to.
            try {
                ForgeScreenNavigator.returnTo((Screen) context.getMultiplayerGui());
            } catch (Throwable ignored) {
            }
            return;
        }

        try {
            ForgeLogUtils.info("[MultiRoute] 预进入完成，切换到 ConnectScreen: {}", target.ip);
            // The multiplayer screen from the context is passed as the parent, not this screen.
            ForgeScreenNavigator.openConnecting((Screen) context.getMultiplayerGui(), target);
            ForgeLogUtils.info("[MultiRoute] ConnectScreen 已显示");
        } catch (Throwable throwable) {
            ForgeLogUtils.error("[MultiRoute] 打开连接屏幕失败，返回父屏幕", throwable);
            ForgeConnectionTracker.reset();
            try {
                ForgeScreenNavigator.returnTo((Screen) context.getMultiplayerGui());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Before an outcome exists it only replaces the status line with the please-wait text;
     * afterwards it takes the outcome exactly as tick does.
     */
    private void handleConnect() {
        ServerData target;
        synchronized (lock) {
            if (closed) {
                return;
            }
            if (!daemonDone) {
                statusMessage = ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_PLEASE_WAIT.key());
                return;
            }
            closed = true;
            target = daemonResult;
        }

        switchToConnecting(target);
    }

    /**
     * Sets the extra line drawn under the progress text; a null or empty value hides it.
     */
    public void setStatus(String status) {
        statusMessage = status;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 takes the same path as the cancel button instead of the default handling in
        // super.
        if (keyCode == 256) {
            abortAndReturnToParent();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Marks the outcome done with a null result, so a worker result that arrives later is
     * discarded, then navigates back.
     */
    private void abortAndReturnToParent() {
        synchronized (lock) {
            daemonDone = true;
            daemonResult = null;
        }
        try {
            ForgeScreenNavigator.returnTo((Screen) context.getMultiplayerGui());
        } catch (Throwable throwable) {
            ForgeLogUtils.warn("[MultiRoute] 返回父屏幕失败", throwable);
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // Once closed is set, tick stops acting after the screen has been dismissed.
        closed = true;
    }

    // === 渲染 ===

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Text lines sit at fixed offsets from the vertical centre (-64, -40, -24, -6, +10), above
        // the buttons at +34.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        int centerX = this.width / 2;

        // 标题
        drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_TITLE.key()), centerX, this.height / 2 - 64, 0xFFFFFF);

        // 状态文本
        if (!daemonStarted) {
            // Only shown if render runs before init has started the worker.
            drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_WAITING_INIT.key()), centerX, this.height / 2 - 40, 0xFFFF0000);
        } else {
            drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_IN_PROGRESS.key()), centerX, this.height / 2 - 40, 0xFFFFFF);
        }
        if (statusMessage != null && !statusMessage.isEmpty()) {
            drawCenteredText(guiGraphics, statusMessage, centerX, this.height / 2 - 24, 0xFFFFAA00);
        }

        // 服务器名称
        String name = context.getOriginalServerName() != null ? context.getOriginalServerName() : ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_UNKNOWN.key());
        // The name falls back to the unknown text when the context has none and is then put into
        // the server-name template; the address below is handled the same way.
        String serverName = ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_SERVER_NAME.key(), name);
        drawCenteredText(guiGraphics, serverName, centerX, this.height / 2 - 6, 0xFFAAAAAA);

        // 目标地址
        String address = context.getOriginalAddress() != null ? context.getOriginalAddress() : ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_UNKNOWN.key());
        String addressInfo = ForgeTextHelper.translate(I18nKey.PRE_ENTRY_SCREEN_TARGET_ADDRESS.key(), address);
        drawCenteredText(guiGraphics, addressInfo, centerX, this.height / 2 + 10, 0xFFAAAAAA);
    }

    private void drawCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int color) {
        guiGraphics.drawCenteredString(this.font, text, centerX, y, color);
    }

    // === 核心逻辑 ===

    /**
     * 在后台线程中解析目标服务器。
     * <p>
     * 该方法运行在后台网络线程中，不能直接调用 GUI 方法。
     *
     * @return 解析出的服务器数据，如果失败返回 null
     */
    private ServerData resolveTargetServer() {
        // Without an engine there are no candidates to walk; the direct fallback then uses the
        // original address.
        PreEntryFallbackEngine engine = ForgeConnectionTracker.engine();
        if (engine == null) {
            ForgeLogUtils.warn("[MultiRoute] 回退状态机缺失，放弃预进入");
            return null;
        }

        // 按顺序尝试预进入入口
        while (true) {
            // The loop exits only on a null candidate or a reachable recommendation, so every
            // failure path must move the engine to another candidate.
            String candidate = engine.currentPreEntryCandidate();
            if (candidate == null) {
                ForgeLogUtils.warn("[MultiRoute] 预进入候选耗尽，进入直连兜底阶段");
                return null;
            }

            PreEntryResponse response = attemptPreEntry(candidate);
            if (response == null) {
                ForgeLogUtils.info("[MultiRoute] 候选预进入失败，来源={}，尝试下一个", candidate);
                engine.advancePreEntry();
                continue;
            }

            // 响应成功，同步可用入口
            syncServerEndpoints(response);

            // Endpoints were synced above, before the probe, so they reach the local store even
            // when the recommended address turns out unreachable.
            String recommendedAddress = ForgeNetworkUtils.formatMinecraftAddress(
                    response.recommendedHost,
                    response.recommendedPort
            );
            ForgeLogUtils.info("[MultiRoute] 收到推荐结果，来源={}，入口ID={}，地址={}",
                    candidate, response.recommendedEndpointId, recommendedAddress);

            // 直连预探测
            if (ForgeSocketProbe.probeReachable(
                    response.recommendedHost,
                    response.recommendedPort,
                    PreEntryProtocol.RECOMMENDED_PROBE_TIMEOUT_MS
            )) {
                // The engine records which endpoint was chosen before the connect target is built
                // from the formatted address.
                engine.onRecommendedConnect(response.recommendedEndpointId);
                return new ServerData("MultiRoute", recommendedAddress, ServerData.Type.OTHER);
            }

            ForgeLogUtils.warn("[MultiRoute] 推荐地址不可达，来源={}，尝试下一个候选", candidate);
            // The unreachable recommendation is reported to the engine, and the loop continues
            // with whatever candidate the engine now offers.
            engine.onRecommendedConnectFailed();
        }
    }

    /**
     * 解析直连兜底目标。
     */
    private ServerData resolveDirectFallback() {
        PreEntryFallbackEngine engine = ForgeConnectionTracker.engine();
        if (engine == null) {
            // With no engine, the fallback connects straight to the address the user picked.
            return new ServerData("Minecraft Server", context.getOriginalAddress(), ServerData.Type.OTHER);
        }

        // 仍处于预进入阶段时切换到直连阶段
        if (engine.phase() == PreEntryFallbackEngine.Phase.PRE_ENTRY) {
            // A timeout or error can leave the engine in PRE_ENTRY, so the engine is moved to the
            // direct phase before asking it for a direct candidate.
            engine.enterDirectPhase();
        }

        // A null here means the direct candidates are used up, and the caller goes back to the
        // multiplayer screen.
        String candidate = engine.nextDirectCandidate();
        if (candidate == null) {
            ForgeLogUtils.warn("[MultiRoute] 直连候选耗尽");
            return null;
        }

        ForgeLogUtils.info("[MultiRoute] 直连兜底候选: {}", candidate);
        return new ServerData("MultiRoute-Direct", candidate, ServerData.Type.OTHER);
    }

    /**
     * 尝试向单个候选地址发起 TCP 预进入请求。
     */
    private PreEntryResponse attemptPreEntry(String address) {
        // Declared outside try so that finally can close it on every path, including a failed
        // connect or a bad response.
        Socket socket = null;
        try {
            ForgeNetworkUtils.HostPort hostPort = ForgeNetworkUtils.parseHostPort(address);
            ForgeLogUtils.info("[MultiRoute] 通过 {}:{} 请求预进入", hostPort.host, hostPort.port);
            socket = new Socket();
            // Connect and each read have separate limits; a timeout throws and is caught below as
            // a failure of this candidate only.
            socket.connect(new InetSocketAddress(hostPort.host, hostPort.port), PreEntryProtocol.CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(PreEntryProtocol.READ_TIMEOUT_MS);

            // The request carries the candidate address it is sent to, alongside the protocol,
            // mod, game and loader identifiers.
            PreEntryRequest request = new PreEntryRequest(
                    PreEntryProtocol.PROTOCOL_VERSION,
                    MOD_VERSION,
                    MINECRAFT_VERSION,
                    LOADER_TYPE,
                    address
            );

            OutputStream output = socket.getOutputStream();
            // A single round trip: one framed request is written, then one framed response is read
            // back.
            PreEntryTcpProtocol.writeFrame(output, PreEntryTcpProtocol.encodeRequest(request));

            InputStream input = socket.getInputStream();
            PreEntryResponse response = PreEntryTcpProtocol.decodeResponse(
                    PreEntryTcpProtocol.readFrame(input)
            );

            PreEntryErrorCode validationCode = PreEntryValidator.validateResponse(response);
            // A response must both pass validation and report success; otherwise null tells the
            // caller to try the next candidate.
            if (validationCode != PreEntryErrorCode.OK || !response.isSuccess()) {
                ForgeLogUtils.warn("[MultiRoute] 响应非法（code={}），来源={}",
                        validationCode, address);
                return null;
            }

            return response;
        } catch (Exception exception) {
            ForgeLogUtils.warn("[MultiRoute] 预进入失败，来源={}", address, exception);
            return null;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 将接口端返回的新增入口同步到客户端本地入口池。
     */
    private void syncServerEndpoints(PreEntryResponse response) {
        // With no store or no endpoint list there is nothing to sync.
        IClientEndpointStore store = context.getClientEndpointStore();
        if (store == null || response.getAvailableEndpoints() == null) {
            return;
        }

        // Seeded with keys of endpoints already stored under the original server name, so only new
        // endpoints are added, and a duplicate within the response is added only once.
        Set<String> seen = new HashSet<String>();
        for (ClientEndpoint endpoint : store.findByServerName(context.getOriginalServerName())) {
            if (endpoint != null) {
                seen.add(key(endpoint.getHost(), endpoint.getPort()));
            }
        }

        for (Endpoint endpoint : response.getAvailableEndpoints()) {
            // Null and disabled endpoints are never copied into the store.
            if (endpoint == null || !endpoint.isEnabled()) {
                continue;
            }
            String key = key(endpoint.getHost(), endpoint.getPort());
            if (seen.contains(key)) {
                continue;
            }
            store.add(context.getOriginalServerName(), endpoint.getHost(), endpoint.getPort());
            seen.add(key);
            ForgeLogUtils.info("[MultiRoute] 同步服务端地址到本地: {}:{}",
                    endpoint.getHost(), endpoint.getPort());
        }
    }

    /**
     * Trims and lower-cases the host so that keys compare case-insensitively: " Abc" with port
     * 25565 gives "abc:25565", and a null host gives ":25565".
     */
    private static String key(String host, int port) {
        String value = host == null ? "" : host.trim().toLowerCase();
        return value + ":" + port;
    }
}
