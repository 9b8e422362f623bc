/*
 * Per-click snapshot shared by the pre-entry screen callbacks. The multiplayer screen, original
 * server data, address, name and optional endpoint store are fixed at construction. The
 * recommended host and port are the only mutable fields and are filled in or cleared as the flow
 * moves on. Platform objects are held as Object, so consumers must cast them to the platform type
 * they expect.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;

/**
 * {@link PreEntryFlow} 执行一次预进入流程所需要的原始条目快照。纯数据对象，不依赖平台 API。
 * <p>
 * 平台相关对象以 {@code Object} 形式持有，避免业务层直接依赖平台类型。
 */
public final class PreEntryFlowContext {

    /**
     * Stored and returned exactly as passed in; no type check is made here.
     */
    private final Object multiplayerGui;

    private final Object originalServerData;
    private final String originalAddress;
    private final String originalServerName;

    /**
     * 客户端端口持久化门面，可为 {@code null}。
     */
    private final IClientEndpointStore clientEndpointStore;

    /**
     * 当前推荐出口；为 {@code null} 表示尚未填入或已经清空。
     */
    private String recommendedHost;

    /**
     * 当前推荐出口端口；取值 {@code 0} 表示尚未填入。
     */
    private int recommendedPort;

    /**
     * For callers without an endpoint store: delegates with a null store, so
     * getClientEndpointStore returns null for contexts built this way.
     */
    public PreEntryFlowContext(Object multiplayerGui,
                               Object originalServerData,
                               String originalAddress,
                               String originalServerName) {
        this(multiplayerGui, originalServerData, originalAddress, originalServerName, null);
    }

    public PreEntryFlowContext(Object multiplayerGui,
                               Object originalServerData,
                               String originalAddress,
                               String originalServerName,
                               IClientEndpointStore clientEndpointStore) {
        this.multiplayerGui = multiplayerGui;
        this.originalServerData = originalServerData;
        this.originalAddress = originalAddress;
        this.originalServerName = originalServerName;
        this.clientEndpointStore = clientEndpointStore;
    }

    public Object getMultiplayerGui() {
        return multiplayerGui;
    }

    public Object getOriginalServerData() {
        return originalServerData;
    }

    public String getOriginalAddress() {
        return originalAddress;
    }

    public String getOriginalServerName() {
        return originalServerName;
    }

    /** 客户端端口持久化门面；可为 {@code null}。 */
    public IClientEndpointStore getClientEndpointStore() {
        return clientEndpointStore;
    }

    /**
     * 获取当前推荐出口的 host。未填入或已被清空时返回 {@code null}。
     */
    public String getRecommendedHost() {
        return recommendedHost;
    }

    /**
     * 设置当前推荐出口 host。
     */
    public void setRecommendedHost(String recommendedHost) {
        // Host and port are written by separate calls. A caller clearing the recommendation has to
        // set the host to null and the port to 0 to match the unset values described on the
        // getters.
        this.recommendedHost = recommendedHost;
    }

    /**
     * 获取当前推荐出口的 port。未填入时返回 {@code 0}。
     */
    public int getRecommendedPort() {
        return recommendedPort;
    }

    /**
     * 设置当前推荐出口 port；与 {@link #setRecommendedHost(String)} 同步调用。
     */
    public void setRecommendedPort(int recommendedPort) {
        this.recommendedPort = recommendedPort;
    }
}
