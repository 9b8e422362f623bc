/*
 * Rewrites classes as they are loaded, choosing the case in transform by the normalized class
 * name. A class under the NetworkSystem$ prefix is first scanned for a "splitter" string constant.
 * Only if one is found does its initChannel(Channel) method get a PreEntryRuntime.inject(channel)
 * call before its first RETURN. In GuiMultiplayer, each non-static method whose remapped
 * descriptor takes one ServerData and returns void gets, at its start, a call to
 * ForgeConnectInterceptor.intercept(this, serverData) that returns early when the call yields
 * true. Every other class is handed back unchanged.
 */
package com.ixrevik.multiroute.forge.core.coremod;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * MultiRoute coremod Transformer。
 * <p>
 * 服务端：对 {@code net.minecraft.network.NetworkSystem$N} 匿名内部类的 {@code initChannel(Channel)}
 * 方法，在第一个 RETURN 前插入 {@code PreEntryRuntime.inject(channel)}。
 * <p>
 * 客户端：对 {@code GuiMultiplayer} 中参数为 {@code ServerData} 的非静态 void 方法，在方法开头插入
 * {@code if (ForgeConnectInterceptor.intercept(this, serverData)) return;}。
 */
public final class MultiRouteClassTransformer implements IClassTransformer {

    /** 服务端 Netty pipeline 注入：NetworkSystem 匿名内部类前缀（含 $）。 */
    private static final String NETWORK_SYSTEM_PREFIX = "net/minecraft/network/NetworkSystem$";
    /**
     * Matched by exact name and raw descriptor, with no remapping, unlike the GuiMultiplayer case;
     * an initChannel with other parameters is left alone.
     */
    private static final String TARGET_METHOD = "initChannel";
    private static final String TARGET_DESCRIPTOR = "(Lio/netty/channel/Channel;)V";

    /**
     * The injected call is an INVOKESTATIC, so inject must be a static method on this owner taking
     * a Channel and returning void, or the JVM raises a linkage error when the call is reached.
     */
    private static final String RUNTIME_OWNER = "com/ixrevik/multiroute/forge/core/network/PreEntryRuntime";
    private static final String RUNTIME_METHOD = "inject";

    private static final String RUNTIME_DESCRIPTOR = "(Lio/netty/channel/Channel;)V";

    /** 客户端统一连接入口 coremod：{@code GuiMultiplayer} 原版类。 */
    private static final String GUIMULTIPLAYER_CLASS = "net/minecraft/client/gui/GuiMultiplayer";
    /** 目标方法描述符（按经 FML remapper 映射后的描述符匹配）。 */
    private static final String CONNECT_SERVER_DESCRIPTOR = "(Lnet/minecraft/client/multiplayer/ServerData;)V";
    private static final String CONNECT_INTERCEPT_OWNER = "com/ixrevik/multiroute/forge/core/platform/client/ForgeConnectInterceptor";
    private static final String CONNECT_INTERCEPT_METHOD = "intercept";
    /**
     * Returns boolean: the injected IFEQ falls through to RETURN on a nonzero result, so true
     * means the original method body is skipped.
     */
    private static final String CONNECT_INTERCEPT_DESCRIPTOR = "(Lnet/minecraft/client/gui/GuiMultiplayer;Lnet/minecraft/client/multiplayer/ServerData;)Z";

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A null byte array is passed back as null, before any name check or logging.
        if (basicClass == null) {
            return null;
        }

        // 服务端：NetworkSystem 匿名内部类 → 注入 Netty pipeline
        String className = normalize(transformedName != null ? transformedName : name);
        // className prefers transformedName and falls back to name, in slash form so it can be
        // compared with the internal-name constants; e.g. net.minecraft.network.NetworkSystem$4
        // becomes net/minecraft/network/NetworkSystem$4 and matches the prefix.
        if (isNetworkSystemAnonymousClass(className)) {
            // The cheap marker scan runs before the rewriting pass, so a NetworkSystem inner class
            // without a "splitter" constant comes back as the very same array.
            if (!containsServerPipelineMarker(basicClass)) {
                return basicClass;
            }
            return transformNetworkSystem(basicClass, className);
        }

        // 客户端：GuiMultiplayer → 统一连接入口拦截
        if (GUIMULTIPLAYER_CLASS.equals(className)) {
            ForgeLogUtils.info(
                "[MultiRoute][DEBUG][Transformer] \u547d\u4e2d GuiMultiplayer\uff0cname={} transformedName={}",
                name, transformedName);
            return transformGuiMultiplayer(basicClass);
        }
        // 诊断：若 name 本身含 GuiMultiplayer 但未命中，说明 className 归一或常量不一致
        if (name != null && name.contains("GuiMultiplayer")) {
            // Only logs; the bytes are still returned unchanged below.
            ForgeLogUtils.info(
                "[MultiRoute][DEBUG][Transformer] \u6536\u5230 name \u542b GuiMultiplayer \u4f46\u672a\u547d\u4e2d\uff0cname={} transformedName={} className={}",
                name, transformedName, className);
        }

        return basicClass;
    }

    private byte[] transformNetworkSystem(byte[] basicClass, String className) {
        ClassReader reader = new ClassReader(basicClass);
        // Passing the reader lets ASM copy untouched methods across; COMPUTE_MAXS and
        // COMPUTE_FRAMES make it rebuild stack sizes and frames around the added instructions.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(
                int access,
                String methodName,
                String descriptor,
                String signature,
                String[] exceptions
            ) {
                // The writer's visitor is taken first so every method, matched or not, is still
                // written out.
                MethodVisitor methodVisitor = super.visitMethod(access, methodName, descriptor, signature, exceptions);
                if (!TARGET_METHOD.equals(methodName) || !TARGET_DESCRIPTOR.equals(descriptor)) {
                    return methodVisitor;
                }
                return new MethodVisitor(Opcodes.ASM5, methodVisitor) {
                    // Per-method flag: only the first RETURN met in visiting order gets the call,
                    // so a method with several return points is hooked at one of them.
                    private boolean injected;

                    @Override
                    public void visitInsn(int opcode) {
                        if (!injected && opcode == Opcodes.RETURN) {
                            injected = true;
                            // Slot 1 is the Channel parameter when initChannel is an instance
                            // method, slot 0 being this; inject consumes it, leaving the stack as
                            // it was before the RETURN.
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME_OWNER, RUNTIME_METHOD, RUNTIME_DESCRIPTOR, false);
                        }
                        // The original RETURN is always written after the optional call.
                        super.visitInsn(opcode);
                    }
                };
            }
        };

        reader.accept(visitor, 0);
        System.out.println("[MultiRoute Transformer] \u5df2\u6ce8\u5165\u670d\u52a1\u7aef NetworkSystem pipeline\uff1a" + className);
        return writer.toByteArray();
    }

    /**
     * 在 {@code GuiMultiplayer} 中查找所有描述符为 {@link #CONNECT_SERVER_DESCRIPTOR} 的非静态方法，
     * 在方法体第一条字节码前插入
     * {@code if (ForgeConnectInterceptor.intercept(this, serverData)) return;} 调用。
     */
    private byte[] transformGuiMultiplayer(byte[] basicClass) {
        ClassReader reader = new ClassReader(basicClass);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        // One-element array so the anonymous visitor can raise a count that this method reads for
        // its log after accept.
        final int[] matched = new int[]{0};

        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(
                int access,
                String methodName,
                String descriptor,
                String signature,
                String[] exceptions
            ) {
                MethodVisitor methodVisitor = super.visitMethod(access, methodName, descriptor, signature, exceptions);
                // 将描述符中的混淆类名映射为可读类名后再比较
                String mappedDescriptor = FMLDeobfuscatingRemapper.INSTANCE.mapMethodDesc(descriptor);
                // Comparing the remapped descriptor lets ServerData match under its readable class
                // name. The method name is not checked, so every non-static method of this shape
                // is hooked.
                if (!CONNECT_SERVER_DESCRIPTOR.equals(mappedDescriptor)) {
                    return methodVisitor;
                }
                // Static methods are skipped because the hook loads slot 0 as this.
                if ((access & Opcodes.ACC_STATIC) != 0) {
                    return methodVisitor;
                }
                matched[0]++;
                return new MethodVisitor(Opcodes.ASM5, methodVisitor) {
                    @Override
                    public void visitCode() {
                        // super.visitCode() goes first so the hook lands ahead of the method's own
                        // first instruction.
                        super.visitCode();
                        // if (intercept(this, serverData)) return;
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // Slot 1 is the ServerData argument, as slot 0 is this and the descriptor
                        // has one parameter.
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            CONNECT_INTERCEPT_OWNER,
                            CONNECT_INTERCEPT_METHOD,
                            CONNECT_INTERCEPT_DESCRIPTOR,
                            false
                        );
                        Label continueLabel = new Label();
                        // IFEQ pops intercept's boolean: 0 jumps to continueLabel and the original
                        // body runs; 1 falls into RETURN, which fits because every matched method
                        // returns void.
                        super.visitJumpInsn(Opcodes.IFEQ, continueLabel);
                        super.visitInsn(Opcodes.RETURN);
                        super.visitLabel(continueLabel);
                    }
                };
            }
        };

        reader.accept(visitor, 0);
        ForgeLogUtils.info(
            "[MultiRoute][DEBUG][Transformer] transformGuiMultiplayer \u5b8c\u6210\uff0c\u5339\u914d\u5230\u65b9\u6cd5\u6570={}",
            matched[0]);
        System.out.println("[MultiRoute Transformer] \u5df2\u6ce8\u5165\u5ba2\u6237\u7aef GuiMultiplayer.connectToServer \u7edf\u4e00\u8fde\u63a5\u5165\u53e3\uff0c\u5339\u914d\u65b9\u6cd5\u6570=" + matched[0]);
        return writer.toByteArray();
    }

    /**
     * 扫描类中方法的 LDC 常量，检测是否包含服务端 pipeline 构造的特征字面量 {@code "splitter"}，
     * 作为轻量前置过滤，只对命中的类做 ASM 重写。
     */
    private static boolean containsServerPipelineMarker(byte[] classBytes) {
        final boolean[] found = new boolean[]{false};
        ClassReader reader = new ClassReader(classBytes);
        // Built with no delegate, so it only reads and nothing is written.
        ClassVisitor scanner = new ClassVisitor(Opcodes.ASM5) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM5, mv) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        // Only an LDC of exactly "splitter" counts, in any method of the class;
                        // the scan does not stop at the first hit.
                        if ("splitter".equals(value)) {
                            found[0] = true;
                        }
                        super.visitLdcInsn(value);
                    }
                };
            }
        };
        // Debug info and frames are skipped as only LDC constants matter here.
        reader.accept(scanner, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    private static boolean isNetworkSystemAnonymousClass(String className) {
        // A null name gives false; any class whose name starts with the prefix matches, deeper
        // nested ones included.
        return className != null && className.startsWith(NETWORK_SYSTEM_PREFIX);
    }

    private static String normalize(String className) {
        if (className == null) {
            return null;
        }
        // Only dots are replaced, so a name already in slash form comes back unchanged.
        return className.replace('.', '/');
    }
}
