package com.ixrevik.multiroute.forge.core.platform.client;

import net.minecraft.client.gui.screens.Screen;

/**
 * EditServerScreen 表单状态存取
 * <p>
 * 内存存储：{@link #capture(Screen)} 捕获 EditServerScreen 当前的
 * 名称和 IP 输入框内容，<br>
 * {@link #restore(Screen)} 将这些值回填到输入框中。
 * </p>
 */
public final class ForgeAddServerFormState {

    /**
     * Either value is null when the field could not be read at capture time.
     */
    private final String name;
    private final String ip;

    private ForgeAddServerFormState(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    /**
     * 从 EditServerScreen 捕获当前表单状态。
     *
     * @param screen EditServerScreen 实例
     * @return 捕获的状态对象
     */
    public static ForgeAddServerFormState capture(Screen screen) {
        return new ForgeAddServerFormState(
                ForgeAddServerAccessor.getServerName(screen),
                ForgeAddServerAccessor.getServerIp(screen));
    }

    /**
     * 将捕获的状态回填到 EditServerScreen 的输入框中。
     *
     * @param screen EditServerScreen 实例
     */
    public void restore(Screen screen) {
        // Null values are skipped so a failed capture leaves the target box as it is rather than
        // writing null into it.
        if (name != null) {
            ForgeAddServerAccessor.setServerName(screen, name);
        }
        if (ip != null) {
            ForgeAddServerAccessor.setServerIp(screen, ip);
        }
    }
}
