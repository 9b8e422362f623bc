package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;

/**
 * EditServerScreen 字段读写访问器
 * <p>
 * 封装对 EditServerScreen 私有控件的反射访问，
 * 提供统一的服务器名称、IP 读写和表单提交接口。
 * </p>
 */
public final class ForgeAddServerAccessor {

    private ForgeAddServerAccessor() {
    }

    // ========== 读取 ==========

    /**
     * 从编辑屏幕读取服务器名称。
     *
     * @param screen EditServerScreen 实例
     * @return 服务器名称，如果访问失败则返回 {@code null}
     */
    public static String getServerName(Screen screen) {
        EditBox editBox = nameField(screen);
        // A failed lookup gives null, while a readable but empty box gives "", so callers can tell
        // the two apart.
        return editBox == null ? null : editBox.getValue();
    }

    /**
     * 从编辑屏幕读取服务器 IP。
     *
     * @param screen EditServerScreen 实例
     * @return 服务器 IP，如果访问失败则返回 {@code null}
     */
    public static String getServerIp(Screen screen) {
        EditBox editBox = ipField(screen);
        return editBox == null ? null : editBox.getValue();
    }

    /**
     * 判断当前编辑屏幕是修改现有服务器还是添加新服务器。
     * <p>
     * 通过 {@code serverData} 字段是否为 {@code null} 判断：
     * </p>
     * - {@code serverData} 非 {@code null} → 修改现有服务器<br>
     * - {@code serverData} 为 {@code null} → 添加新服务器
     *
     * @param screen EditServerScreen 实例
     * @return 如果是修改现有服务器返回 {@code true}，否则 {@code false}
     */
    public static boolean isEditing(Screen screen) {
        // Add mode is inferred from a null serverData, so a failed reflective read also reports
        // add mode.
        return getServerData(screen) != null;
    }

    /**
     * 获取正在编辑的原始服务器名称（仅在 {@link #isEditing} 为 {@code true} 时有效）。
     *
     * @param screen EditServerScreen 实例
     * @return 原始服务器名称，如果不在编辑模式或访问失败则返回 {@code null}
     */
    public static String getOriginalServerName(Screen screen) {
        ServerData serverData = getServerData(screen);
        return serverData == null ? null : serverData.name;
    }

    /**
     * 获取编辑屏幕的父 Screen（用于取消时返回）。
     *
     * @param screen EditServerScreen 实例
     * @return 父 Screen，如果访问失败则返回 {@code null}
     */
    public static Screen getParentScreen(Screen screen) {
        // Any other screen type, and null, yields null instead of reflecting into an unrelated
        // class.
        if (!(screen instanceof EditServerScreen)) {
            return null;
        }
        return (Screen) ReflectionCache.getFieldValue(screen, EditServerScreen.class, "lastScreen");
    }

    // ========== 写入 ==========

    /**
     * 设置屏幕的服务器名称文本。
     *
     * @param screen EditServerScreen 实例
     * @param name   要设置的名称
     */
    public static void setServerName(Screen screen, String name) {
        EditBox editBox = nameField(screen);
        if (editBox != null) {
            editBox.setValue(name);
        }
    }

    /**
     * 设置屏幕的服务器 IP 文本。
     *
     * @param screen EditServerScreen 实例
     * @param ip     要设置的 IP
     */
    public static void setServerIp(Screen screen, String ip) {
        EditBox editBox = ipField(screen);
        if (editBox != null) {
            editBox.setValue(ip);
        }
    }

    /**
     * 触发「完成」按钮，提交表单数据。
     * <p>
     * 取 {@code renderables} 列表的第一个元素作为「完成」按钮并调用其
     * {@link Button#onPress()} 方法。
     * </p>
     *
     * @param screen EditServerScreen 实例
     */
    public static void triggerDone(Screen screen) {
        // This guard matters because findDoneButton reads renderables through Screen and would
        // accept any screen.
        if (!(screen instanceof EditServerScreen)) {
            return;
        }
        Button doneButton = findDoneButton(screen);
        if (doneButton != null) {
            doneButton.onPress();
        }
    }

    // ========== 内部访问器 ==========

    /**
     * 获取名称输入框字段。
     *
     * @param screen EditServerScreen 实例
     * @return 名称输入框，或 {@code null}（访问失败）
     */
    private static EditBox nameField(Screen screen) {
        if (!(screen instanceof EditServerScreen)) {
            return null;
        }
        // A null result from ReflectionCache, for a missing or unreadable field, makes getters
        // return null and setters do nothing.
        return (EditBox) ReflectionCache.getFieldValue(screen, EditServerScreen.class, "nameEdit");
    }

    /**
     * 获取 IP 输入框字段。
     *
     * @param screen EditServerScreen 实例
     * @return IP 输入框，或 {@code null}（访问失败）
     */
    private static EditBox ipField(Screen screen) {
        if (!(screen instanceof EditServerScreen)) {
            return null;
        }
        return (EditBox) ReflectionCache.getFieldValue(screen, EditServerScreen.class, "ipEdit");
    }

    /**
     * 查找「完成」按钮。
     * <p>
     * 仅检查 {@code renderables} 列表的第一个元素，若它是 {@link Button} 则视为「完成」按钮。
     * </p>
     *
     * @param screen EditServerScreen 实例
     * @return 「完成」按钮实例，或 {@code null}（未找到）
     */
    private static Button findDoneButton(Screen screen) {
        // renderables is looked up on Screen, not on EditServerScreen.
        Object widgets = ReflectionCache.getFieldValue(screen, Screen.class, "renderables");
        if (!(widgets instanceof List<?> list)) {
            return null;
        }
        // 只看列表的第一个元素
        for (Object widget : list) {
            // The loop always exits after the first element. An empty list, or a first element
            // that is not a Button, gives null, so the Done button must be the first renderable.
            if (widget instanceof Button) {
                return (Button) widget;
            }
            break;
        }
        return null;
    }

    /**
     * 获取 serverData 字段（修改现有服务器时非 {@code null}）。
     *
     * @param screen EditServerScreen 实例
     * @return ServerData 实例，或 {@code null}（添加新服务器/访问失败）
     */
    private static ServerData getServerData(Screen screen) {
        if (!(screen instanceof EditServerScreen)) {
            return null;
        }
        return (ServerData) ReflectionCache.getFieldValue(screen, EditServerScreen.class, "serverData");
    }
}
