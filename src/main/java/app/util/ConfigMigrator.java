/*
 * Brings a plugin config file up to the version bundled in the jar. A missing file is written from
 * the resource; a file whose version key is below 8 is copied to a backup, overwritten with the
 * bundled resource and then refilled with every leaf value whose path exists in both old and new.
 * The version key is then set to 8 and the file saved. The return value is true only when the file
 * was written.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.draridex.yupay.Yupay;

public final class ConfigMigrator {
    public static boolean updateConfig(Yupay plugin, File file, String resourcePath, String versionKey, Messages messages) {
        if (!file.exists()) {
            plugin.saveResource(resourcePath, false);
            return true;
        }

        FileConfiguration oldConfig = ConfigLoader.loadConfig(file);
        // A file missing the version key counts as version 0 and is always migrated.
        int currentVersion = oldConfig.getInt(versionKey, 0);
        // Files at version 8 or higher are left untouched and false is returned.
        int latestVersion = 8;

        if (currentVersion >= latestVersion) {
            return false;
        }

        plugin.getLogger().info(messages.getPlainMessage("config-updating", "file", file.getName()));

        // Backup name carries the old version, e.g. config.yml.bak3, so successive upgrades keep
        // separate backups. The file itself is copied, so a file that could not be parsed keeps
        // its text there.
        File backup = new File(file.getParent(), file.getName() + ".bak" + currentVersion);
        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "无法备份配置文件", e);
            return false;
        }

        // The old values are already held in oldConfig, so overwriting the file with bundled
        // defaults loses nothing before the merge.
        plugin.saveResource(resourcePath, true);

        FileConfiguration newConfig = ConfigLoader.loadConfig(file);

        Set<String> oldKeys = collectKeys(oldConfig);
        Set<String> newKeys = collectKeys(newConfig);

        // Paths present only in the old file are dropped and new paths keep their defaults: old
        // a.b=5 and x=1 merged into new a.b and a.c gives a.b=5, a.c at its default and no x.
        for (String key : oldKeys) {
            if (newKeys.contains(key)) {
                newConfig.set(key, oldConfig.get(key));
            }
        }

        newConfig.set(versionKey, latestVersion);
        try {
            newConfig.save(file);
            plugin.getLogger().info(messages.getPlainMessage("config-updated", "file", file.getName(), "version", String.valueOf(latestVersion)));
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("config-update-failed", "file", file.getName()), e);
            return false;
        }
    }

    private static Set<String> collectKeys(ConfigurationSection section) {
        Set<String> set = new HashSet<>();
        collectKeys(section, "", set);
        return set;
    }

    private static void collectKeys(ConfigurationSection section, String prefix, Set<String> out) {
        for (String k : section.getKeys(false)) {
            String path = prefix.isEmpty() ? k : (prefix + "." + k);
            // Only leaf paths are collected, so a section present in both files is merged value by
            // value.
            if (section.isConfigurationSection(k)) {
                collectKeys(section.getConfigurationSection(k), path, out);
            } else {
                out.add(path);
            }
        }
    }
}
