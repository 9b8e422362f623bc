// Stand-in for NeoForge's mod loader (stubs/): reads each META-INF/neoforge.mods.toml on the class
// path, finds the mod's @Mod classes by scanning its class files with ASM (nothing is loaded for
// the scan), builds them with one mod bus per mod id and posts the mod bus events.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public final class ModLoader {

    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    /** One mod file: where its classes are, its mod ids and its mixin configs. */
    public record ModFile(URL toml, List<String> modIds, List<String> mixinConfigs) {
    }

    private record ModClass(String className, String modId, List<String> dists) {
    }

    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final List<Object> MODS = new ArrayList<>();

    private ModLoader() {
    }

    public static List<ModFile> findModFiles(ClassLoader loader) {
        List<ModFile> files = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                try (InputStream input = url.openStream()) {
                    TomlParseResult toml = Toml.parse(input);
                    if (toml.hasErrors()) {
                        throw new IllegalStateException("Bad " + url + ": " + toml.errors());
                    }
                    files.add(new ModFile(url, strings(toml.getArray("mods"), "modId"),
                            strings(toml.getArray("mixins"), "config")));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return files;
    }

    private static List<String> strings(TomlArray tables, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; tables != null && i < tables.size(); i++) {
            String value = tables.getTable(i).getString(key);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Builds every mod for this side (a dedicated server skips dist = CLIENT classes), loads the
     * language files, then posts common setup and payload registration, and on a client the key
     * mapping and GUI layer registration, on each mod bus.
     */
    public static synchronized void loadMods(Dist dist) {
        if (!MOD_BUSES.isEmpty()) {
            throw new IllegalStateException("Mods are already loaded");
        }
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<String> modIds = new ArrayList<>();
        List<ModClass> classes = new ArrayList<>();
        for (ModFile file : findModFiles(loader)) {
            modIds.addAll(file.modIds());
            for (ModClass modClass : scanModClasses(file.toml())) {
                if (file.modIds().contains(modClass.modId()) && modClass.dists().contains(dist.name())) {
                    classes.add(modClass);
                }
            }
        }
        Language.loadFrom(loader, modIds);
        for (String modId : modIds) {
            MOD_BUSES.put(modId, BusBuilder.builder().build());
        }
        for (ModClass modClass : classes) {
            try {
                Class<?> type = Class.forName(modClass.className(), true, loader);
                // Only a public constructor taking just the mod bus is looked up, unlike NeoForge,
                // which also accepts @Mod constructors taking the mod container or the dist.
                MODS.add(type.getConstructor(IEventBus.class).newInstance(MOD_BUSES.get(modClass.modId())));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot build mod class " + modClass.className(), exception);
            }
        }
        // Only these lifecycle events are posted, unlike NeoForge, which also posts others such as
        // client setup; no mod here ever receives those.
        postModBusEvent(new FMLCommonSetupEvent());
        postModBusEvent(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            Minecraft minecraft = Minecraft.getInstance();
            postModBusEvent(new RegisterKeyMappingsEvent(minecraft.keyMappings));
            postModBusEvent(new RegisterGuiLayersEvent(minecraft.guiLayers));
        }
    }

    public static List<Object> getMods() {
        return Collections.unmodifiableList(MODS);
    }

    public static void postModBusEvent(Event event) {
        for (IEventBus bus : MOD_BUSES.values()) {
            bus.post(event);
        }
    }

    private static List<ModClass> scanModClasses(URL toml) {
        List<ModClass> found = new ArrayList<>();
        try {
            if ("jar".equals(toml.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream input = jar.getInputStream(entry)) {
                                scan(input.readAllBytes(), found);
                            }
                        }
                    }
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        scan(Files.readAllBytes(path), found);
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Cannot scan the mod at " + toml, exception);
        }
        return found;
    }

    private static void scan(byte[] classBytes, List<ModClass> found) {
        ClassReader reader = new ClassReader(classBytes);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) {
                    return null;
                }
                String[] modId = new String[1];
                List<String> dists = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) {
                            modId[0] = (String) value;
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String elementName, String enumDescriptor, String value) {
                                dists.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        found.add(new ModClass(className, modId[0],
                                dists.isEmpty() ? List.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name()) : dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
