/*
 * Starts the client-side pre-entry step for a clicked server-list entry by passing its context to
 * the platform client bridge, which opens the pre-entry screen. The service and adapter are fixed
 * at construction and are only exposed through getters here. Once the screen is opened, execute
 * returns without doing anything else.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.ixrevik.multiroute.common.platform.PlatformAdapter;

/**
 * 点击原版服务器列表条目后的预进入流程编排。纯编排类，不依赖平台 API。
 * <p>
 * 实际的界面与连接动作均交由 {@link PlatformAdapter} 的客户端桥接完成。
 */
public final class PreEntryFlow {

    private final PreEntryService service;
    private final PlatformAdapter adapter;

    public PreEntryFlow(PreEntryService service, PlatformAdapter adapter) {
        this.service = service;
        this.adapter = adapter;
    }

    /**
     * 触发一次预进入流程：地址非空时打开预进入界面，后续状态由界面链式回调推进。
     * 本方法不同步返回连接结果，内部也不直接使用 {@link PreEntryService}。
     *
     * @param context 当前条目的备份与缓存快照
     */
    public void execute(PreEntryFlowContext context) {
        // A null context is a caller error and throws, whereas a blank address only returns
        // quietly.
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }

        String originalAddress = context.getOriginalAddress();
        // Whitespace-only addresses count as blank, so the screen opens only when the address has
        // a non-space character.
        if (originalAddress == null || originalAddress.trim().isEmpty()) {
            // 没有任何地址时不执行预进入流程
            return;
        }

        adapter.clientBridge().openPreEntryScreen(context);
    }

    public PreEntryService getService() {
        return service;
    }

    public PlatformAdapter getAdapter() {
        return adapter;
    }
}
