// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, main, version, commands (usage, aliases) and permissions (default). */
public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        Map<String, Object> map = (Map<String, Object>) loaded;
        // A missing key throws IllegalArgumentException here, whereas Bukkit throws its checked
        // InvalidDescriptionException. The name is also kept as given, whereas Bukkit rejects
        // characters other than letters, digits, space, underscore, dot and dash and turns spaces
        // into underscores.
        this.name = String.valueOf(required(map, "name"));
        this.main = String.valueOf(required(map, "main"));
        this.version = String.valueOf(required(map, "version"));
        readSection(map.get("commands"), commands);
        readSection(map.get("permissions"), permissions);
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
