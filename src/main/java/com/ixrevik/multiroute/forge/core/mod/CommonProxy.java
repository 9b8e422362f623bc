/*
 * Base proxy: preInit only writes one log line and postInit does nothing; ClientProxy overrides
 * both without calling them.
 */
package com.ixrevik.multiroute.forge.core.mod;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * 公共代理，这里只保留基本日志。
 */
public class CommonProxy {
    public void preInit(FMLPreInitializationEvent event) {
        ForgeLogUtils.info("[MultiRoute] \u516c\u5171\u4ee3\u7406\u521d\u59cb\u5316\u5b8c\u6210\uff0c\u5f53\u524d\u4e3a\u670d\u52a1\u7aef");
    }

    public void postInit(FMLPostInitializationEvent event) {
    }
}
