package com.ixrevik.multiroute.common.platform.reflection;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 反射名映射表：读取 classpath 根部的 {@code reflection.json}，
 * 将 Mojang 名解析为候选运行时名（映射名在前，原名最后）。
 * <pre>
 * { "fields": { "owner.Class": { "mojangName": ["runtimeName"] } }, "methods": { ... } }
 * </pre>
 */
public final class ReflectionRefmap {

    private static final String RESOURCE = "reflection.json";

    private ReflectionRefmap() {
    }

    public static String[] resolveField(Class<?> owner, String mojangName) {
        return resolve(Holder.MAPPINGS.fields, owner, mojangName);
    }

    public static String[] resolveMethod(Class<?> owner, String mojangName) {
        return resolve(Holder.MAPPINGS.methods, owner, mojangName);
    }

    /**
     * A new array on every call, so a caller may keep it without it changing later.
     */
    private static String[] resolve(Map<String, Map<String, List<String>>> table, Class<?> owner, String mojangName) {
        List<String> names = new ArrayList<String>();
        Map<String, List<String>> byName = table == null || owner == null ? null : table.get(owner.getName());
        List<String> mapped = byName == null ? null : byName.get(mojangName);
        if (mapped != null) {
            for (String name : mapped) {
                if (name != null && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        if (!names.contains(mojangName)) {
            names.add(mojangName);
        }
        return names.toArray(new String[0]);
    }

    /** Loaded once, on first use. */
    private static final class Holder {
        static final Mappings MAPPINGS = load();
    }

    private static Mappings load() {
        Mappings empty = new Mappings();
        empty.fields = Collections.emptyMap();
        empty.methods = Collections.emptyMap();
        InputStream input = ReflectionRefmap.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (input == null) {
            return empty;
        }
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Mappings read = new Gson().fromJson(reader, Mappings.class);
            return read == null ? empty : read;
        } catch (Exception exception) {
            return empty;
        }
    }

    private static final class Mappings {
        Map<String, Map<String, List<String>>> fields;
        Map<String, Map<String, List<String>>> methods;
    }
}
