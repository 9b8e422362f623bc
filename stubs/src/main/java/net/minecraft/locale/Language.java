// Stand-in for Minecraft (stubs/): the en_us table of the stand-in and of every loaded mod.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class Language {

    /**
     * Until loadFrom runs, this table is empty and every key comes back unchanged, while the
     * game's default Language already holds its bundled en_us strings.
     */
    private static volatile Language instance = new Language(new HashMap<>());

    private final Map<String, String> storage;

    private Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static Language getInstance() {
        return instance;
    }

    /** Reads assets/<namespace>/lang/en_us.json of "minecraft" and of each given namespace. */
    public static void loadFrom(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> table = new HashMap<>();
        read(loader, "minecraft", table);
        for (String namespace : namespaces) {
            read(loader, namespace, table);
        }
        instance = new Language(table);
    }

    private static void read(ClassLoader loader, String namespace, Map<String, String> table) {
        InputStream input = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
        if (input == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            if (entries != null) {
                table.putAll(entries);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unreadable language file of " + namespace, exception);
        }
    }

    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
