// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, main, version, commands (aliases, usage, permission) and permissions. */
public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        Map<String, Object> map = (Map<String, Object>) loaded;
        this.name = String.valueOf(required(map, "name"));
        this.main = String.valueOf(required(map, "main"));
        this.version = String.valueOf(required(map, "version"));
        this.description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        if (map.get("authors") instanceof List) {
            for (Object o : (List<Object>) map.get("authors")) authors.add(String.valueOf(o));
        }
        readSection(map.get("commands"), commands);
        readSection(map.get("permissions"), permissions);
    }

    /** A description made in code (a plug-in started without a plugin.yml). */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.description = null;
    }

    private static Object required(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml lacks '" + key + "'");
        return v;
    }

    @SuppressWarnings("unchecked")
    private static void readSection(Object section, Map<String, Map<String, Object>> into) {
        if (!(section instanceof Map)) return;
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) section).entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            if (e.getValue() instanceof Map) {
                for (Map.Entry<Object, Object> v : ((Map<Object, Object>) e.getValue()).entrySet()) {
                    values.put(String.valueOf(v.getKey()), v.getValue());
                }
            }
            into.put(String.valueOf(e.getKey()), values);
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return Collections.unmodifiableMap(permissions);
    }
}
