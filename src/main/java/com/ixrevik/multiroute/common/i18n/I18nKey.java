/*
 * Lists the localisation message keys as enum constants, each holding one fixed string that key()
 * returns. Every string starts with "multiroute." and a dotted path, and the constant name is that
 * path upper-cased with dots and underscores both written as underscores, so COMMAND_ADD_PORT_NAN
 * holds "multiroute.command.add.port_nan". The PRE_ENTRY_SCREEN_ constants break this pattern,
 * since their path segment is "preentry".
 */
package com.ixrevik.multiroute.common.i18n;

// 中文说明：本地化消息键枚举
//
// 功能概述：
//   集中定义表现层与适配层引用的所有本地化消息键。每个枚举常量绑定一个 .lang
//   属性键；业务逻辑引用枚举而非硬编码字符串。
//
// 设计为只读枚举，便于静态查阅键清单。
public enum I18nKey {

    // 预进入等待屏幕
    PRE_ENTRY_SCREEN_TITLE("multiroute.preentry.title"),
    /**
     * Pre-entry keys all sit under "multiroute.preentry."; more of them follow the unit keys
     * further down, so the group comments do not cover every constant with a given prefix.
     */
    PRE_ENTRY_SCREEN_PROBING("multiroute.preentry.probing"),
    PRE_ENTRY_SCREEN_CONNECTING("multiroute.preentry.connecting"),
    PRE_ENTRY_SCREEN_DONE("multiroute.preentry.done"),
    PRE_ENTRY_SCREEN_CANCEL("multiroute.preentry.cancel"),
    PRE_ENTRY_SCREEN_TIMEOUT("multiroute.preentry.timeout"),
    PRE_ENTRY_SCREEN_ERROR("multiroute.preentry.error"),
    PRE_ENTRY_SCREEN_FALLBACK("multiroute.preentry.fallback"),

    // 复合指令反馈
    COMMAND_RELOAD_SUCCESS("multiroute.command.reload.success"),
    COMMAND_RELOAD_FAILED("multiroute.command.reload.failed"),
    COMMAND_LIST_HEADER("multiroute.command.list.header"),
    COMMAND_LIST_ENTRY("multiroute.command.list.entry"),
    COMMAND_NO_PERMISSION("multiroute.command.no_permission"),
    COMMAND_USAGE("multiroute.command.usage"),
    COMMAND_UNKNOWN("multiroute.command.unknown"),
    COMMAND_ADD_USAGE("multiroute.command.add.usage"),
    /**
     * Add-command validation failures use suffixes such as port_nan, port_range and mbps_negative
     * under command.add, and the set command has matching mbps_nan and mbps_negative keys.
     */
    COMMAND_ADD_PORT_NAN("multiroute.command.add.port_nan"),
    COMMAND_ADD_PORT_RANGE("multiroute.command.add.port_range"),
    COMMAND_ADD_BANDWIDTH_INVALID("multiroute.command.add.bandwidth_invalid"),
    COMMAND_ADD_MBPS_NAN("multiroute.command.add.mbps_nan"),
    COMMAND_ADD_MBPS_NEGATIVE("multiroute.command.add.mbps_negative"),
    COMMAND_ADD_SUCCESS("multiroute.command.add.success"),
    COMMAND_REMOVE_USAGE("multiroute.command.remove.usage"),
    COMMAND_REMOVE_SUCCESS("multiroute.command.remove.success"),
    COMMAND_REMOVE_NOT_FOUND("multiroute.command.remove.not_found"),
    COMMAND_LIST_EMPTY("multiroute.command.list.empty"),
    COMMAND_STATUS_HEADER("multiroute.command.status.header"),
    COMMAND_STATUS_TOTAL("multiroute.command.status.total"),
    COMMAND_STATUS_COUNT("multiroute.command.status.count"),
    COMMAND_STATUS_EMPTY("multiroute.command.status.empty"),
    COMMAND_STATUS_ENTRY("multiroute.command.status.entry"),
    COMMAND_ENABLE_USAGE("multiroute.command.enable.usage"),
    COMMAND_ENABLE_SUCCESS("multiroute.command.enable.success"),
    COMMAND_ENABLE_NOT_FOUND("multiroute.command.enable.not_found"),
    COMMAND_DISABLE_USAGE("multiroute.command.disable.usage"),
    COMMAND_DISABLE_SUCCESS("multiroute.command.disable.success"),
    COMMAND_DISABLE_NOT_FOUND("multiroute.command.disable.not_found"),
    COMMAND_SET_USAGE("multiroute.command.set.usage"),
    /**
     * Because both dots and underscores turn into underscores, a name such as
     * COMMAND_SET_BANDWIDTH_INVALID cannot be split back into one path, so each string is written
     * out in full.
     */
    COMMAND_SET_BANDWIDTH_INVALID("multiroute.command.set.bandwidth_invalid"),
    COMMAND_SET_BANDWIDTH_SUCCESS("multiroute.command.set.bandwidth_success"),
    COMMAND_SET_BANDWIDTH_NOT_FOUND("multiroute.command.set.bandwidth_not_found"),
    COMMAND_SET_MBPS_NAN("multiroute.command.set.mbps_nan"),
    COMMAND_SET_MBPS_NEGATIVE("multiroute.command.set.mbps_negative"),
    COMMAND_SET_MBPS_SUCCESS("multiroute.command.set.mbps_success"),
    COMMAND_SET_MBPS_NOT_FOUND("multiroute.command.set.mbps_not_found"),
    COMMAND_SET_UNKNOWN_FIELD("multiroute.command.set.unknown_field"),
    COMMAND_STRATEGY_CURRENT("multiroute.command.strategy.current"),
    COMMAND_STRATEGY_SWITCHED("multiroute.command.strategy.switched"),
    COMMAND_STRATEGY_UNKNOWN("multiroute.command.strategy.unknown"),
    COMMAND_STRATEGY_UNAVAILABLE("multiroute.command.strategy.unavailable"),
    COMMAND_TRAFFIC_HEADER("multiroute.command.traffic.header"),
    COMMAND_TRAFFIC_ENTRY("multiroute.command.traffic.entry"),
    COMMAND_TRAFFIC_EMPTY("multiroute.command.traffic.empty"),

    // 流量面板与悬浮层
    TRAFFIC_PANEL_TITLE("multiroute.traffic_panel.title"),
    TRAFFIC_PANEL_ENTRY("multiroute.traffic_panel.entry"),
    TRAFFIC_PANEL_DONE("multiroute.traffic_panel.done"),
    TRAFFIC_PANEL_EMPTY("multiroute.traffic_panel.empty"),
    TRAFFIC_OVERLAY_TITLE("multiroute.traffic_overlay.title"),
    /**
     * These two overlay toggles are declared among the panel keys, but their strings sit under
     * command.traffic, and key() returns the string whatever the declaration position.
     */
    COMMAND_TRAFFIC_OVERLAY_SHOW("multiroute.command.traffic.overlay_show"),
    COMMAND_TRAFFIC_OVERLAY_HIDE("multiroute.command.traffic.overlay_hide"),

    // 流量单位
    UNIT_BYTES("multiroute.unit.bytes"),
    /**
     * Only names the size units; this enum holds no scaling rule between them.
     */
    UNIT_KB("multiroute.unit.kb"),
    UNIT_MB("multiroute.unit.mb"),
    UNIT_GB("multiroute.unit.gb"),
    /**
     * From here a command key is followed by further preentry keys, so the unit group comment
     * above does not describe these lines.
     */
    COMMAND_HELP("multiroute.command.help"),
    PRE_ENTRY_SCREEN_CONNECT("multiroute.preentry.connect"),
    PRE_ENTRY_SCREEN_IN_PROGRESS("multiroute.preentry.in_progress"),
    PRE_ENTRY_SCREEN_WAITING_INIT("multiroute.preentry.waiting_init"),
    PRE_ENTRY_SCREEN_PLEASE_WAIT("multiroute.preentry.please_wait"),
    PRE_ENTRY_SCREEN_TARGET_ADDRESS("multiroute.preentry.target_address"),
    PRE_ENTRY_SCREEN_SERVER_NAME("multiroute.preentry.server_name"),
    PRE_ENTRY_SCREEN_UNKNOWN("multiroute.preentry.unknown"),

    // 端点管理界面
    MANAGER_TITLE("multiroute.manager.title"),
    MANAGER_TARGET_SERVER("multiroute.manager.target_server"),
    MANAGER_ADD("multiroute.manager.add"),
    MANAGER_UP("multiroute.manager.up"),
    MANAGER_DOWN("multiroute.manager.down"),
    MANAGER_DELETE("multiroute.manager.delete"),
    MANAGER_DONE("multiroute.manager.done"),
    MANAGER_EMPTY("multiroute.manager.empty"),
    BUTTON_MANAGE_ENDPOINTS("multiroute.button.manage_endpoints"),
    DIALOG_TITLE("multiroute.dialog.title"),
    /**
     * The semicolon ends the constant list; a new constant added just before it, after a comma,
     * leaves the ordinal of each existing constant unchanged.
     */
    DIALOG_DUPLICATE_NAME("multiroute.dialog.duplicate_name");

    private final String key;

    I18nKey(String key) {
        this.key = key;
    }

    // 返回该枚举绑定的 .lang 属性键
    public String key() {
        // Returns the stored string unchanged, which differs from the constant's name().
        return key;
    }
}
