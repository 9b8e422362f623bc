/*
 * Gives the common layer one object from which it fetches each Forge-side service. The two bridges
 * are fixed for the adapter's lifetime. The endpoint stores are handed in later through the
 * setters and read back through the interface getters, so callers should inject them before
 * relying on those getters.
 */
package com.ixrevik.multiroute.forge.core.platform;

import com.ixrevik.multiroute.common.i18n.II18nProvider;
import com.ixrevik.multiroute.common.platform.PlatformAdapter;
import com.ixrevik.multiroute.common.platform.client.IClientBridge;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.common.platform.server.IEndpointStore;
import com.ixrevik.multiroute.common.platform.server.IServerBridge;
import com.ixrevik.multiroute.forge.core.i18n.ForgeI18nProvider;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeClientBridge;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeClientEndpointStore;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeServerBridge;

/**
 * Forge 平台总门面
 * <p>
 * 组合五大平台桥接实现，向 Common 层提供统一的访问入口。
 * 客户端与服务端桥接在构造时创建；节点存储通过
 * {@link #setEndpointStore(ForgeEndpointStore)} 与
 * {@link #setClientEndpointStore(ForgeClientEndpointStore)} 注入，未注入时返回 {@code null}。
 * </p>
 * <p>
 * 国际化提供者在首次访问时延迟创建。
 * </p>
 */
public final class ForgePlatformAdapter implements PlatformAdapter {

    private final IClientBridge clientBridge = new ForgeClientBridge();
    private final IServerBridge serverBridge = new ForgeServerBridge();

    private II18nProvider i18nProvider;
    private ForgeEndpointStore endpointStore;
    /**
     * Both store fields hold the concrete Forge types so the setters accept only Forge stores,
     * while the getters expose them as common interfaces.
     */
    private ForgeClientEndpointStore clientEndpointStore;

    /**
     * 设置服务端节点持久化存储。
     *
     * @param store 服务端节点持久化存储
     */
    public void setEndpointStore(ForgeEndpointStore store) {
        // Replaces any store set earlier; later endpointStore() calls return this one.
        this.endpointStore = store;
    }

    /**
     * 设置客户端节点持久化存储。
     *
     * @param store 客户端节点持久化存储
     */
    public void setClientEndpointStore(ForgeClientEndpointStore store) {
        this.clientEndpointStore = store;
    }

    @Override
    public IClientBridge clientBridge() {
        return clientBridge;
    }

    @Override
    public IServerBridge serverBridge() {
        return serverBridge;
    }

    @Override
    public IEndpointStore endpointStore() {
        // Returns null until setEndpointStore has been called.
        return endpointStore;
    }

    @Override
    public IClientEndpointStore clientEndpointStore() {
        return clientEndpointStore;
    }

    @Override
    public II18nProvider i18nProvider() {
        // The provider is built on the first call, and that same instance is returned on every
        // later call.
        if (i18nProvider == null) {
            i18nProvider = new ForgeI18nProvider();
        }
        return i18nProvider;
    }
}
