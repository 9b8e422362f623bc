/*
 * Keeps a MinecraftServer reference supplied through setServer and a list of command objects
 * gathered by registerCommand. Info and warning messages are forwarded to ForgeLogUtils.
 * getCommands returns the live list rather than a copy, so anything that holds it sees later
 * registrations.
 */
package com.ixrevik.multiroute.forge.core.platform.server;

import com.ixrevik.multiroute.common.platform.server.IServerBridge;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Forge 平台服务端命令桥接。
 *
 * <p>管理命令注册列表和 MinecraftServer 引用。
 * MinecraftServer 引用通过初始化注入（setServer）。
 */
public final class ForgeServerBridge implements IServerBridge {

    private MinecraftServer server;
    /**
     * A plain ArrayList with no locking, kept in registration order, with duplicates allowed.
     */
    private final List<Object> commands = new ArrayList<>();

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void registerCommand(Object command) {
        commands.add(command);
    }

    public List<Object> getCommands() {
        return commands;
    }

    @Override
    public void logInfo(String message) {
        ForgeLogUtils.info(message);
    }

    @Override
    public void logWarn(String message, Throwable throwable) {
        ForgeLogUtils.warn(message, throwable);
    }
}
