/*
 * Hooks client screen events to keep per-server endpoint groups in step with the game's server
 * list and to drive connection fallback. When the edit-server screen opens, it adds a button to
 * the endpoint manager and swaps the Done handler by reflection, so duplicate names are caught and
 * renames move the group key. When the multiplayer screen opens, it finishes any pending delete
 * and wraps the Delete button. When a disconnect screen is about to open, the fallback engine from
 * ForgeConnectionTracker decides whether to reopen pre-entry, try the next direct address, or let
 * the disconnect show.
 */
package com.ixrevik.multiroute.forge.core.platform.event;

import com.ixrevik.multiroute.common.business.endpoint.ServerNameNormalizer;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlow;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;
import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.recommendation.ScoringRecommendationStrategy;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.common.platform.PlatformAdapter;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.client.screen.ForgeEndpointManagerScreen;
import com.ixrevik.multiroute.forge.client.screen.ForgePreEntryScreen;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeTextHelper;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeAddServerAccessor;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeAddServerFormState;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectionTracker;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeServerListAccessor;
import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@OnlyIn(Dist.CLIENT)
public final class ForgeEventHandler {
    /**
     * The position counts only Button children, in the screen's child order; it is tried before
     * the caption search.
     */
    private static final int DELETE_SERVER_BUTTON_INDEX = 4;
    private static final int MANAGE_ENDPOINTS_BUTTON_ID = 100;
    private final PlatformAdapter adapter;
    private final PreEntryFlow flow;
    /**
     * The server whose Delete was pressed. The game asks first, so its group is removed only when
     * the multiplayer screen comes back without it.
     */
    private String pendingDeleteName;

    public ForgeEventHandler(final PlatformAdapter adapter) {
        // Every sync path calls adapter.clientEndpointStore(), so a null adapter is refused at
        // construction.
        if (adapter == null) {
            throw new IllegalArgumentException("adapter 不能为空");
        }
        this.adapter = adapter;
        // Builds a pre-entry flow from a service with the scoring recommendation strategy plus the
        // adapter; getFlow exposes it.
        this.flow = new PreEntryFlow(new PreEntryService(new ScoringRecommendationStrategy()), adapter);
    }

    public PreEntryFlow getFlow() {
        return flow;
    }

    /**
     * Runs at lowest priority, after higher-priority Init.Post listeners, so it sees the buttons
     * they have added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onGuiInit(final ScreenEvent.Init.Post event) {
        Screen gui = event.getScreen();
        if (gui instanceof EditServerScreen) {
            // 在屏幕右上角添加"管理多入口"按钮
            Button manageButton = Button.builder(
                    Component.literal(ForgeTextHelper.translate(I18nKey.BUTTON_MANAGE_ENDPOINTS.key())),
                    button -> openEndpointManager((EditServerScreen) gui))
                .bounds(gui.width - 90, 5, 85, 20)
                .build();
            event.addListener(manageButton);
            ForgeLogUtils.info("[MultiRoute] 已添加多入口按钮到 EditServerScreen");
            // 拦截"完成"按钮：自动迁移 key，并追加序号修复重名
            wrapDoneButton(gui, (EditServerScreen) gui);
            return;
        }
        // Init runs each time the multiplayer screen is shown, including the return from the
        // delete confirmation. The pending delete is therefore settled first, and the fresh Delete
        // button is wrapped after that.
        if (gui instanceof JoinMultiplayerScreen) {
            // 删除确认后回到列表：同步删除多入口数据
            syncDeleteServer((JoinMultiplayerScreen) gui);
            // 拦截"删除"按钮：记下要删除的服务器
            wrapDeleteButton(gui, (JoinMultiplayerScreen) gui);
        }
    }

    /**
     * 打开多入口管理器屏幕。
     */
    private void openEndpointManager(final EditServerScreen addServerScreen) {
        // The name comes from the form's current text; a blank name logs a warning and stays on
        // the edit screen.
        String serverName = ForgeAddServerAccessor.getServerName(addServerScreen);
        if (serverName == null || serverName.trim().isEmpty()) {
            ForgeLogUtils.warn("[MultiRoute] 未填写服务器名称，无法管理多入口");
            return;
        }
        // 从 PlatformAdapter 获取跨平台客户端候选地址存储
        IClientEndpointStore clientEndpointStore = adapter.clientEndpointStore();
        if (clientEndpointStore == null) {
            ForgeLogUtils.warn("[MultiRoute] 客户端候选地址存储未初始化");
            return;
        }
        // The edit screen is passed as the manager's parent, and the trimmed name is used as the
        // group key.
        ForgeEndpointManagerScreen manager = new ForgeEndpointManagerScreen(
            addServerScreen, serverName.trim(), clientEndpointStore);
        ForgeMinecraftInstance.displayScreen(manager);
    }

    private void wrapDoneButton(final Screen gui, final EditServerScreen addServerScreen) {
        // "完成"按钮是 index 0
        Button done = findButtonByIndex(gui, 0);
        if (done == null) {
            ForgeLogUtils.warn("[MultiRoute] 未找到完成按钮，无法注入重名校验逻辑");
            return;
        }
        // The existing handler is captured so the wrapper can delegate to it.
        Button.OnPress original = unwrapOnPress(done);
        // While this flag is true, the wrapper skips every check and calls the original;
        // showDuplicateDialog sets it around its own call to the original.
        final AtomicBoolean preventRecursion = new AtomicBoolean(false);
        Button.OnPress wrapped = button -> {
            if (preventRecursion.get()) {
                original.onPress(button);
                return;
            }
            // A blank name, or an edit screen not opened from the multiplayer list, keeps the
            // game's normal save behaviour.
            String serverName = ForgeAddServerAccessor.getServerName(addServerScreen);
            if (serverName == null || serverName.trim().isEmpty()) {
                original.onPress(button);
                return;
            }
            Screen parent = ForgeAddServerAccessor.getParentScreen(addServerScreen);
            if (!(parent instanceof JoinMultiplayerScreen)) {
                original.onPress(button);
                return;
            }
            // Names are read from the parent list, so only the online-server entries at its head
            // are compared.
            List<String> existingNames = ForgeServerListAccessor.getAllServerNames((JoinMultiplayerScreen) parent);
            // For a unique name, the group key is moved before the original handler saves.
            if (!isDuplicate(serverName.trim(), existingNames, addServerScreen)) {
                syncRenameServer(addServerScreen, serverName.trim());
                original.onPress(button);
                return;
            }
            // 自动追加序号，但弹确认窗口让用户知情
            showDuplicateDialog(addServerScreen, serverName.trim(), existingNames, original, preventRecursion);
        };
        // The button's handler field is replaced in place, so the screen's existing button now
        // runs the wrapper.
        setOnPress(done, wrapped);
    }

    private void wrapDeleteButton(final Screen gui, final JoinMultiplayerScreen multiplayerScreen) {
        // "删除"按钮是 index 4
        Button del = findButtonByIndex(gui, DELETE_SERVER_BUTTON_INDEX);
        // If the index misses, the first button whose caption contains any keyword, ignoring case,
        // is used.
        if (del == null) {
            del = findButtonByMessageContains(gui, "delete", "Delete", "删除", "Remove", "remove");
        }
        // If no Delete button is found, nothing is wrapped and deletes are not synced.
        if (del == null) {
            return;
        }
        Button.OnPress original = unwrapOnPress(del);
        Button.OnPress wrapped = button -> {
            // The selection is recorded before the original handler opens the confirmation screen.
            pendingDeleteName = ForgeServerListAccessor.getSelectedServerName(multiplayerScreen);
            original.onPress(button);
        };
        setOnPress(del, wrapped);
    }

    // ============================================================
    // 按钮查找（按 index / 按消息文本）
    // ============================================================

    private Button findButtonByIndex(final Screen screen, final int index) {
        List<Button> buttons = getScreenButtons(screen);
        // A negative index or one past the last Button returns null instead of throwing.
        if (buttons == null || index < 0 || index >= buttons.size()) {
            return null;
        }
        return buttons.get(index);
    }

    private Button findButtonByMessageContains(final Screen screen, final String... keywords) {
        List<Button> buttons = getScreenButtons(screen);
        if (buttons == null) {
            return null;
        }
        for (Button b : buttons) {
            String msg = b.getMessage().getString();
            if (msg == null) {
                continue;
            }
            for (String kw : keywords) {
                // Both sides are lower-cased, so "Delete" and "delete" match the same captions.
                if (msg.toLowerCase().contains(kw.toLowerCase())) {
                    return b;
                }
            }
        }
        return null;
    }

    private static List<Button> getScreenButtons(final Screen screen) {
        List<Button> result = new ArrayList<>();
        // Only Button children are kept, in the order the screen lists its children.
        for (GuiEventListener listener : screen.children()) {
            if (listener instanceof Button) {
                result.add((Button) listener);
            }
        }
        return result;
    }

    // ============================================================
    // 反射辅助
    // ============================================================

    /**
     * 解包 Button 上的原始 OnPress 回调（通过反射读取 onPress 字段）。
     */
    private Button.OnPress unwrapOnPress(final Button button) {
        // The private onPress field is read through ReflectionCache; any value that is not an
        // OnPress returns null.
        Object result = ReflectionCache.getFieldValue(button, Button.class, "onPress");
        if (result instanceof Button.OnPress) {
            return (Button.OnPress) result;
        }
        return null;
    }

    private static void setOnPress(final Button button, final Button.OnPress pressable) {
        ReflectionCache.setFieldValue(button, Button.class, "onPress", pressable);
    }

    // ============================================================
    // 业务逻辑
    // ============================================================

    private boolean isDuplicate(final String baseName, final List<String> existingNames, final EditServerScreen screen) {
        // When editing, a list entry equal to the server's own original name is not counted.
        // Editing "Hub" and keeping "Hub" is therefore not a duplicate, while renaming "Hub" to an
        // existing "Lobby" is.
        boolean isEdit = ForgeAddServerAccessor.isEditing(screen);
        String originalName = isEdit ? ForgeAddServerAccessor.getOriginalServerName(screen) : null;
        for (String item : existingNames) {
            if (item == null) {
                continue;
            }
            // List items are trimmed before comparing; callers pass baseName already trimmed.
            if (item.trim().equals(baseName)) {
                if (isEdit && originalName != null && originalName.trim().equals(baseName)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private void showDuplicateDialog(
        final EditServerScreen addServerScreen,
        final String baseName,
        final List<String> existingNames,
        final Button.OnPress original,
        final AtomicBoolean preventRecursion) {
        // The form is captured before the dialog replaces the screen, so cancelling can put the
        // typed values back.
        final ForgeAddServerFormState formState = ForgeAddServerFormState.capture(addServerScreen);
        Screen dialog = new ConfirmScreen(
            confirmed -> {
                if (confirmed) {
                    // A free name is picked against the same names the duplicate check used. It is
                    // written into the form and the group key is moved before the save runs.
                    String uniqueName = ServerNameNormalizer.nextAvailable(existingNames, baseName);
                    ForgeAddServerAccessor.setServerName(addServerScreen, uniqueName);
                    syncRenameServer(addServerScreen, uniqueName);
                    preventRecursion.set(true);
                    try {
                        // The press comes from the dialog rather than from the Done button, so
                        // null is passed as the button.
                        original.onPress(null);
                    } finally {
                        preventRecursion.set(false);
                    }
                    ForgeLogUtils.info("[MultiRoute] 重名服务器自动加序号: '{}' -> '{}'", baseName, uniqueName);
                } else {
                    // On cancel, the edit screen is shown again and its saved values are restored
                    // after it is displayed.
                    ForgeMinecraftInstance.displayScreen(addServerScreen);
                    formState.restore(addServerScreen);
                    ForgeLogUtils.info("[MultiRoute] 用户取消保存，保持编辑界面");
                }
            },
            Component.literal(ForgeTextHelper.translate(I18nKey.DIALOG_TITLE.key())),
            Component.literal(ForgeTextHelper.translate(I18nKey.DIALOG_DUPLICATE_NAME.key(), baseName)));
        ForgeMinecraftInstance.displayScreen(dialog);
    }

    /**
     * 同步删除服务器时，移除对应的客户端多入口数据。
     */
    private void syncDeleteServer(final JoinMultiplayerScreen multiplayerScreen) {
        // The pending name is cleared as it is read, so a recorded delete is acted on only once.
        String selectedServerName = pendingDeleteName;
        pendingDeleteName = null;
        // A server still in the list was not deleted (the confirmation was cancelled).
        if (selectedServerName == null || selectedServerName.trim().isEmpty()
            || ForgeServerListAccessor.getAllServerNames(multiplayerScreen).contains(selectedServerName)) {
            return;
        }
        IClientEndpointStore clientEndpointStore = adapter.clientEndpointStore();
        if (clientEndpointStore == null) {
            return;
        }
        // The group is removed under the trimmed name, matching how groups are keyed elsewhere in
        // this class.
        clientEndpointStore.removeGroup(selectedServerName.trim());
        ForgeLogUtils.info("[MultiRoute] 已同步删除服务器 '{}' 的多入口数据", selectedServerName);
    }

    private void syncRenameServer(final EditServerScreen addServerScreen, final String targetName) {
        // Only an existing server being edited has an old group key to move.
        if (!ForgeAddServerAccessor.isEditing(addServerScreen)) {
            return;
        }
        String originalName = ForgeAddServerAccessor.getOriginalServerName(addServerScreen);
        // An unchanged name, compared after trimming, needs no migration.
        if (originalName == null || originalName.trim().equals(targetName)) {
            return;
        }
        IClientEndpointStore clientEndpointStore = adapter.clientEndpointStore();
        if (clientEndpointStore == null) {
            return;
        }
        clientEndpointStore.renameGroup(originalName.trim(), targetName);
        ForgeLogUtils.info("[MultiRoute] 服务器重命名，同步迁移多入口 key: '{}' -> '{}'",
            originalName.trim(), targetName);
    }

    /**
     * Runs at highest priority so it can swap the disconnect screen before other listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onScreenOpening(final ScreenEvent.Opening event) {
        Screen newScreen = event.getNewScreen();
        if (newScreen == null || !(newScreen instanceof DisconnectedScreen)) {
            return;
        }
        // Without a fallback engine, the disconnect screen is left as it is.
        PreEntryFallbackEngine engine = ForgeConnectionTracker.engine();
        if (engine == null) {
            return;
        }
        Screen parent = ForgeConnectionTracker.getParentScreen();
        // If no parent was tracked, a new multiplayer screen with a null parent is used.
        if (parent == null) {
            parent = new JoinMultiplayerScreen(null);
        }
        PreEntryFlowContext context = ForgeConnectionTracker.flowContext();
        // Without a flow context, the tracker is reset and the disconnect screen is left as it is.
        if (context == null) {
            ForgeConnectionTracker.reset();
            return;
        }
        // A failed recommended connect during pre-entry is reported to the engine. The parent
        // screen is shown instead of the disconnect screen, and pre-entry is reopened for the next
        // candidate.
        if (engine.phase() == PreEntryFallbackEngine.Phase.PRE_ENTRY && engine.isRecommendedConnectPending()) {
            engine.onRecommendedConnectFailed();
            ForgeLogUtils.info("[MultiRoute] 推荐入口连接失败，继续预进入下一候选");
            event.setNewScreen(parent);
            scheduleReopenPreEntry(context);
            return;
        }
        // In the direct-connect phase, the next address is tried; a null candidate falls through
        // to the final case.
        if (engine.phase() == PreEntryFallbackEngine.Phase.DIRECT_CONNECT && engine.hasMoreDirect()) {
            String next = engine.nextDirectCandidate();
            if (next != null) {
                ForgeLogUtils.info("[MultiRoute] 直连候选连接失败，尝试下一候选: {}", next);
                event.setNewScreen(parent);
                scheduleDirectConnect(parent, next);
                return;
            }
        }
        ForgeLogUtils.info("[MultiRoute] 所有候选均失败，交给原版显示连接失败");
        // The tracker is reset so the next disconnect is not treated as part of this attempt.
        ForgeConnectionTracker.reset();
    }

    private void scheduleReopenPreEntry(final PreEntryFlowContext context) {
        Minecraft minecraft = ForgeMinecraftInstance.get();
        // The work goes through minecraft.execute twice instead of running inside the Opening
        // handler. It clears the current screen before the pre-entry screen opens, and any failure
        // is logged rather than thrown.
        minecraft.execute(() -> minecraft.execute(() -> {
            try {
                minecraft.setScreen(null);
                ForgeMinecraftInstance.displayScreen(new ForgePreEntryScreen(context));
                ForgeLogUtils.info("[MultiRoute] 已重新打开预进入屏幕");
            } catch (Throwable error) {
                ForgeLogUtils.error("[MultiRoute] 重新打开预进入屏幕失败", error);
            }
        }));
    }

    private void scheduleDirectConnect(final Screen parent, final String address) {
        Minecraft minecraft = ForgeMinecraftInstance.get();
        minecraft.execute(() -> minecraft.execute(() -> {
            try {
                minecraft.setScreen(null);
                // The address is wrapped in a ServerData with a fixed name and type OTHER, and
                // parent is where the connect screen returns.
                ServerData serverData = new ServerData("MultiRoute-Direct", address, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(
                    parent,
                    ForgeMinecraftInstance.get(),
                    ServerAddress.parseString(address),
                    serverData,
                    false,
                    null);
                ForgeLogUtils.info("[MultiRoute] 已切换到直连候选: {}", address);
            } catch (Throwable error) {
                ForgeLogUtils.error("[MultiRoute] 主线程直连回退失败", error);
            }
        }));
    }
}
