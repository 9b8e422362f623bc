/*
 * Mutable request body a client sends either to ask for a recommended entry or, with probe set,
 * only to check that an endpoint answers the protocol. The no-argument constructor leaves every
 * field null and probe false. The five-argument constructor fills everything except probe, which
 * callers set afterwards.
 */
package com.ixrevik.multiroute.common.business.preentry;

/**
 * 预进入协议请求体。纯数据实体，不持有任何 Minecraft API；序列化由通讯层负责。
 */
public final class PreEntryRequest {

    /**
     * Fields are public and non-final so the serialization layer can read and write them directly;
     * the getters only mirror them.
     */
    public String protocolVersion;
    public String modVersion;
    public String minecraftVersion;
    public String loaderType;
    /** 用户原始点击的原版服务器地址。 */
    public String vanillaServerAddress;
    /**
     * 是否为主动探测请求。探测请求仅用于确认该入口是否应答预进入协议。
     */
    public boolean probe;

    /**
     * Used by deserializers that create an empty object and then assign the public fields.
     */
    public PreEntryRequest() {
    }

    public PreEntryRequest(String protocolVersion,
                           String modVersion,
                           String minecraftVersion,
                           String loaderType,
                           String vanillaServerAddress) {
        this.protocolVersion = protocolVersion;
        this.modVersion = modVersion;
        this.minecraftVersion = minecraftVersion;
        this.loaderType = loaderType;
        this.vanillaServerAddress = vanillaServerAddress;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getModVersion() {
        return modVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getLoaderType() {
        return loaderType;
    }

    public String getVanillaServerAddress() {
        return vanillaServerAddress;
    }

    /** 是否为主动探测。 */
    public boolean isProbe() {
        return probe;
    }
}
