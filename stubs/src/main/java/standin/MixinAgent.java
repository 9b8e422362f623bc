// Stand-in for the game's launcher (stubs/): a -javaagent that boots the served Mixin library
// through StandInMixinService, adds every mixin config named by a neoforge.mods.toml on the class
// path, and passes each class the app class loader defines through Mixin's transformer.
// The agent argument is the side: "client" (the default) or "server".
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {

    /** Classes never woven: the JDK and the libraries the host and Mixin run on. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
        "com/google/", "io/netty/", "org/slf4j/", "org/apache/", "org/junit/", "org/opentest4j/",
        "org/tomlj/", "org/antlr/", "org/checkerframework/", "net/jodah/", "net/neoforged/bus/", "standin/"
    };

    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty(StandInMixinService.SIDE_PROPERTY, "server".equalsIgnoreCase(args) ? "SERVER" : "CLIENT");
        MixinBootstrap.init();
        for (ModLoader.ModFile file : ModLoader.findModFiles(ClassLoader.getSystemClassLoader())) {
            for (String config : file.mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || redefined != null || skipped(className) || TRANSFORMING.get()) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    byte[] woven = transformer.transformClassBytes(className.replace('/', '.'), className.replace('/', '.'), bytes);
                    return woven == bytes ? null : woven;
                } catch (Throwable error) {
                    System.err.println("[MixinAgent] Failed to transform " + className);
                    error.printStackTrace();
                    return null;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
