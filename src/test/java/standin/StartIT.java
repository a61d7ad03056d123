package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StartIT {
    @Test
    void loadsLibrariesMakesTablesHooksAndStops() throws Exception {
        // The config is left unedited apart from the free port.
        Path dir = StandIn.folder("start", c -> c);
        StandIn server = StandIn.start(dir);
        String log = server.all();
        assertTrue(log.contains("全部依赖加载完毕（23/23）"), log);
        assertTrue(log.contains("已挂钩 PlaceholderAPI"));
        assertTrue(log.contains("packet listener added: PacketLockListener"));
        assertTrue(log.contains("命令注册完成"));
        Set<String> tables = new HashSet<>();
        // Tables are read straight from the SQLite file the plugin created at startup.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/YuPay/data.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertTrue(tables.containsAll(Set.of("yu_payments", "yu_total_levels", "yu_banned_players")), tables.toString());
        // close sends stop and waits for the process, so the disable line is already in the log.
        server.close();
        assertTrue(server.all().contains("YuPay 已禁用"));
    }

    @Test
    void upgradesOldFilesKeepingValuesAndRepairsEmoji() throws Exception {
        // Setting config-version to 7 makes the file look old, while the changed rate checks that
        // the upgrade keeps user values.
        Path dir = StandIn.folder("upgrade", c -> c.replace("config-version: 8", "config-version: 7").replace("rate: 100.0", "rate: 250.0"));
        Path messages = dir.resolve("plugins/YuPay/messages.yml");
        // An old messages file with a single key, holding an emoji as a UTF-16 surrogate pair.
        Files.writeString(messages, "messages-version: 7\ntotal-not-found: \"&c查无此人 \uD83D\uDE00 记录\"\n");
        try (StandIn server = StandIn.start(dir)) {
            assertTrue(server.all().contains("已修复配置文件: messages.yml"));
            // The repaired message drops the emoji and keeps the spaces on both sides of it.
            assertTrue(server.run("/yupaytotal Nobody").contains("[console] [YuPay] 查无此人  记录"));
            assertTrue(server.run("/yupay config").contains("economy-rate: 250.0"));
        }
        String config = Files.readString(dir.resolve("plugins/YuPay/config.yml"));
        assertTrue(config.contains("config-version: 8") && config.contains("rate: 250.0"), config);
        // The old file is backed up with its former version number as suffix.
        assertTrue(Files.readString(dir.resolve("plugins/YuPay/config.yml.bak7")).contains("rate: 250.0"));
        String upgraded = Files.readString(messages);
        // top-empty appears although the old file lacked it, so missing keys are added.
        assertTrue(upgraded.contains("messages-version: 8") && upgraded.contains("查无此人  记录") && upgraded.contains("top-empty"), upgraded);
        assertFalse(upgraded.contains("\uD83D\uDE00"));
        assertTrue(Files.exists(dir.resolve("plugins/YuPay/messages.yml.bak7")));
    }

    @Test
    void keepsAnUnreadableConfigInItsBackup() throws Exception {
        // Appending an unclosed flow sequence makes the YAML unparseable.
        Path dir = StandIn.folder("unreadable", c -> c + "broken: [250\n");
        String original = Files.readString(dir.resolve("plugins/YuPay/config.yml"));
        StandIn.start(dir, "--without", "Gateway").close();
        // The unreadable file is kept unchanged in config.yml.bak0.
        assertEquals(original, Files.readString(dir.resolve("plugins/YuPay/config.yml.bak0")));
    }

    @Test
    void startsWithoutTheHookedPlugins() throws Exception {
        Path dir = StandIn.folder("without", c -> c.replace("default-output-mode: link", "default-output-mode: map"));
        // None of the four hooked plugins is present; the log must name each missing one and the
        // plugin must still enable.
        try (StandIn server = StandIn.start(dir, "--without", "Vault,PlayerPoints,PlaceholderAPI,ProtocolLib")) {
            String log = server.all();
            for (String missing : new String[]{"未找到 PlaceholderAPI", "未找到 Vault", "未找到 PlayerPoints", "未找到 ProtocolLib"}) {
                assertTrue(log.contains(missing), missing);
            }
            assertTrue(log.contains("YuPay 已启用"));
            server.run("Bob /yupaytop");
            // Converting between economies needs both Vault and PlayerPoints, so it is refused.
            assertEquals("[console] 转换需要 Vault 与 PlayerPoints 同时可用", server.run("/yupay convert Bob vault points 1"));
        }
        // The config was written with map mode, but after the run the file holds link again.
        assertTrue(Files.readString(dir.resolve("plugins/YuPay/config.yml")).contains("default-output-mode: link"));
    }
}
