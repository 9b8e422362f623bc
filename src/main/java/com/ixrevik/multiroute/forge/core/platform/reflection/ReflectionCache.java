/*
 * Looks up fields and methods by a name that ReflectionRefmap turns into candidate runtime names,
 * walking from the given class up through its superclasses and stopping before Object. Each hit is
 * made accessible and cached in a concurrent map keyed by class and candidate array, plus
 * parameter types for methods. The public helpers resolve the names, delegate to the private
 * array-based lookups, then read, write or invoke. Lookup misses and failed reads, writes or
 * invocations come back as null or false instead of an exception. Writes to final fields go
 * through an Unsafe instance fetched lazily, once, under double-checked locking.
 */
package com.ixrevik.multiroute.forge.core.platform.reflection;

import com.ixrevik.multiroute.common.platform.reflection.ReflectionRefmap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.misc.Unsafe;

/**
 * 字段/方法反射缓存加速器（Forge 平台）。
 *
 * 所有传入的 mojangName 先通过 {@link ReflectionRefmap} 解析为候选运行时名，
 * 再沿类层次向上查找。结果缓存避免重复遍历。
 */
public final class ReflectionCache {

    /**
     * Only found members are ever stored, so a miss is never cached and repeats both the class
     * walk and the error message. Keys compare candidate arrays by content, so the fresh array
     * from each resolve call still hits.
     */
    private static final Map<ReflectionCache.FieldKey, Field> FIELD_CACHE   = new ConcurrentHashMap<>();
    private static final Map<ReflectionCache.MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    // ---- 带 Mojang 名的便捷 API ----

    public static Object getFieldValue(Object instance, Class<?> owner, String mojangName) {
        String[] candidates = ReflectionRefmap.resolveField(owner, mojangName);
        Field field = findField(owner, candidates);
        if (field == null) return null;
        try {
            return field.get(instance);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 设置字段值；final 字段通过 Unsafe 强制写入。
     *
     * @return true 表示写入成功
     */
    public static boolean setFieldValue(Object instance, Class<?> owner, String mojangName, Object value) {
        // Resolution and lookup match getFieldValue, so the same name reaches the same cached
        // Field for reads and writes.
        String[] candidates = ReflectionRefmap.resolveField(owner, mojangName);
        Field field = findField(owner, candidates);
        if (field == null) return false;

        try {
            // Final fields are written through Unsafe at their raw offset instead of Field.set,
            // with the put that matches the field's type; non-final fields use normal reflection.
            if (Modifier.isFinal(field.getModifiers())) {
                Unsafe unsafe = getUnsafe();
                if (Modifier.isStatic(field.getModifiers())) {
                    // A static final lives at a base object plus an offset rather than in any
                    // instance, so the instance argument plays no part in this branch.
                    Object base = unsafe.staticFieldBase(field);
                    long offset = unsafe.staticFieldOffset(field);
                    putValue(unsafe, field, base, offset, value);
                } else {
                    long offset = unsafe.objectFieldOffset(field);
                    putValue(unsafe, field, instance, offset, value);
                }
            } else {
                // A value of the wrong type makes Field.set throw IllegalArgumentException, which
                // the catch below turns into false.
                field.set(instance, value);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A primitive field takes its boxed value unboxed; a null or another box type throws, and
     * setFieldValue turns that into false.
     */
    private static void putValue(Unsafe unsafe, Field field, Object base, long offset, Object value) {
        // Every reference-typed field, including arrays and boxed types, falls through to the
        // final putObject branch.
        Class<?> type = field.getType();
        if (type == int.class) unsafe.putInt(base, offset, (Integer) value);
        else if (type == long.class) unsafe.putLong(base, offset, (Long) value);
        else if (type == boolean.class) unsafe.putBoolean(base, offset, (Boolean) value);
        else if (type == byte.class) unsafe.putByte(base, offset, (Byte) value);
        else if (type == short.class) unsafe.putShort(base, offset, (Short) value);
        else if (type == char.class) unsafe.putChar(base, offset, (Character) value);
        else if (type == float.class) unsafe.putFloat(base, offset, (Float) value);
        else if (type == double.class) unsafe.putDouble(base, offset, (Double) value);
        else unsafe.putObject(base, offset, value);
    }

    /**
     * Volatile so that a thread skipping the lock in getUnsafe sees a fully published instance.
     */
    private static volatile Unsafe UNSAFE;

    /**
     * The instance is read from the private static field theUnsafe. Any reflection failure
     * propagates, so setFieldValue returns false.
     */
    private static Unsafe getUnsafe() throws Exception {
        if (UNSAFE == null) {
            synchronized (ReflectionCache.class) {
                if (UNSAFE == null) {
                    Field f = Unsafe.class.getDeclaredField("theUnsafe");
                    f.setAccessible(true);
                    UNSAFE = (Unsafe) f.get(null);
                }
            }
        }
        return UNSAFE;
    }

    /**
     * Hands back the accessible Field itself, or null on a miss, for callers that read or write it
     * many times.
     */
    public static Field findField(Class<?> owner, String mojangName) {
        String[] candidates = ReflectionRefmap.resolveField(owner, mojangName);
        return findField(owner, candidates);
    }

    /**
     * paramTypes must equal the declared parameter types exactly, because getDeclaredMethod does
     * no widening or boxing. An empty varargs finds only a no-argument method.
     */
    public static Method findMethod(Class<?> owner, String mojangName, Class<?>... paramTypes) {
        String[] candidates = ReflectionRefmap.resolveMethod(owner, mojangName);
        return findMethod(owner, candidates, paramTypes);
    }

    /**
     * Null stands for a missing method, a failed call, a void method or a null result. An
     * exception thrown by the target arrives wrapped by invoke and is swallowed here.
     */
    public static Object invokeMethod(Object instance, Class<?> owner, String mojangName, Class<?>[] paramTypes, Object... args) {
        String[] candidates = ReflectionRefmap.resolveMethod(owner, mojangName);
        Method method = findMethod(owner, candidates, paramTypes);
        if (method == null) return null;
        try {
            return method.invoke(instance, args);
        } catch (Exception ignored) {
            return null;
        }
    }

    // ---- 内部实现 ----

    private static Field findField(Class<?> owner, String[] runtimeNames) {
        ReflectionCache.FieldKey key = new ReflectionCache.FieldKey(owner, runtimeNames);
        Field cached = FIELD_CACHE.get(key);
        if (cached != null) return cached;

        Field field = null;
        Class<?> current = owner;
        // Candidates are tried in array order inside one class, and any match on a subclass beats
        // every superclass. With candidates {"a","b"}, where "b" is declared on owner and "a" on
        // its parent, owner yields "b" and the parent is never searched.
        while (current != null && current != Object.class) {
            for (String fname : runtimeNames) {
                try {
                    field = current.getDeclaredField(fname);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (field != null) break;
            current = current.getSuperclass();
        }

        if (field != null) {
            // Made accessible once before caching, so a cached Field works directly for private
            // members.
            field.setAccessible(true);
            FIELD_CACHE.put(key, field);
        } else {
            System.err.println("[ReflectionCache] 找不到字段: class=" + owner.getName()
                + ", candidates=" + Arrays.toString(runtimeNames)
                + " — 检查 reflection.json 是否有映射，或字段名拼写是否正确");
        }
        return field;
    }

    private static Method findMethod(Class<?> owner, String[] runtimeNames, Class<?>... paramTypes) {
        // Parameter types are part of the key, so each overload of one name gets its own cache
        // entry.
        ReflectionCache.MethodKey key = new ReflectionCache.MethodKey(owner, runtimeNames, paramTypes);
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) return cached;

        Method method = null;
        Class<?> current = owner;
        // The walk stops before Object, so a method declared only on Object, such as an hashCode
        // that is not overridden, is reported as missing.
        while (current != null && current != Object.class) {
            for (String mname : runtimeNames) {
                try {
                    method = current.getDeclaredMethod(mname, paramTypes);
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (method != null) break;
            current = current.getSuperclass();
        }

        if (method != null) {
            method.setAccessible(true);
            METHOD_CACHE.put(key, method);
        } else {
            System.err.println("[ReflectionCache] 找不到方法: class=" + owner.getName()
                + ", candidates=" + Arrays.toString(runtimeNames)
                + ", params=" + Arrays.toString(paramTypes)
                + " — 检查 reflection.json 是否有映射，或方法名/参数是否正确");
        }
        return method;
    }

    private ReflectionCache() {
    }

    /**
     * Equality is the owner class plus array content. The array is held as given, so it must not
     * change after the key is built.
     */
    private static final class FieldKey {

        private final Class<?> owner;
        private final String[] names;

        FieldKey(Class<?> owner, String[] names) {
            this.owner = owner;
            this.names = names;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReflectionCache.FieldKey)) return false;
            ReflectionCache.FieldKey fieldKey = (ReflectionCache.FieldKey) o;
            return owner.equals(fieldKey.owner)
                && Arrays.equals(names, fieldKey.names);
        }

        @Override
        public int hashCode() {
            int result = owner.hashCode();
            // Mixes the owner hash with the content hash of the names, matching equals.
            result = 31 * result + Arrays.hashCode(names);
            return result;
        }
    }

    /**
     * Same scheme as FieldKey, with the parameter-type array compared by content as well.
     */
    private static final class MethodKey {

        private final Class<?> owner;
        private final String[] names;
        private final Class<?>[] paramTypes;

        MethodKey(Class<?> owner, String[] names, Class<?>[] paramTypes) {
            this.owner = owner;
            this.names = names;
            this.paramTypes = paramTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReflectionCache.MethodKey)) return false;
            ReflectionCache.MethodKey methodKey = (ReflectionCache.MethodKey) o;
            return owner.equals(methodKey.owner)
                && Arrays.equals(names, methodKey.names)
                && Arrays.equals(paramTypes, methodKey.paramTypes);
        }

        @Override
        public int hashCode() {
            int result = owner.hashCode();
            result = 31 * result + Arrays.hashCode(names);
            result = 31 * result + Arrays.hashCode(paramTypes);
            return result;
        }
    }
}
