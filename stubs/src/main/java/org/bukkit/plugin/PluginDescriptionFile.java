// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile: plugin.yml as read.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        // No required key is checked, unlike Bukkit, which throws InvalidDescriptionException; a
        // missing name or version reads back as the text "null".
        this.values = (Map<String, Object>) new Yaml().load(stream);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.values = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return String.valueOf(values.get("name")); }

    public String getVersion() { return String.valueOf(values.get("version")); }

    public String getMain() { return String.valueOf(values.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("commands", Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("permissions", Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() {
        return (List<String>) values.getOrDefault("softdepend", Collections.emptyList());
    }
}
