package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import net.minecraft.client.gui.components.Button;

/**
 * 按钮访问器工具类
 * <p>
 * 统一按钮拦截所需的操作：
 * 读取按钮 ID、读取按钮显示字符串。
 * </p>
 */
public final class ForgeButtonAccessor {

    private ForgeButtonAccessor() {
    }

    /**
     * 通过反射获取 {@link Button} 的 {@code id} 字段。
     *
     * @param button 按钮实例
     * @return 按钮 ID；按钮为 null 时返回 -1，读取失败时返回由对象身份哈希派生的负数
     */
    public static int getId(Button button) {
        if (button == null) {
            return -1;
        }
        Object value = ReflectionCache.getFieldValue(button, Button.class, "id");
        if (value instanceof Integer i) {
            return i;
        }
        // 反射失败时返回一个不太可能被拦截的负数
        return -1 - (System.identityHashCode(button) & 0x7FFF);
    }

    /**
     * 获取按钮的显示字符串（本地化后的文本）。
     *
     * @param button 按钮实例
     * @return 按钮显示字符串，按钮为 null 时返回 {@code null}
     */
    public static String getDisplayString(Button button) {
        if (button == null) {
            return null;
        }
        return button.getMessage().getString();
    }
}
