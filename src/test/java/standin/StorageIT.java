/*
 * Runs the pay, history, ban and restart flow against three storage setups: MySQL with and without
 * a pool, and pooled SQLite. Each setup has its own table prefix, so setups never share tables.
 * MySQL settings come from environment variables with local defaults, and the test connects on its
 * own to check the payments index by name. A second start on the same folder checks that the total
 * survives a restart, and a separate test checks that an unknown database type with the pool on
 * disables the plugin.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** SQLite and MySQL storage; MySQL is the MariaDB that .ci/run starts (see README). */
class StorageIT {
    private static final String HOST = env("YUPAY_MYSQL_HOST", "127.0.0.1"), PORT = env("YUPAY_MYSQL_PORT", "3306");
    private static final String DATABASE = env("YUPAY_MYSQL_DATABASE", "yupay_test");
    private static final String USER = env("YUPAY_MYSQL_USER", "yupay"), PASSWORD = env("YUPAY_MYSQL_PASSWORD", "yupay");

    /**
     * An empty variable counts as unset.
     */
    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql direct", "mysql pooled", "sqlite pooled"})
    void storesPaysBansAndKeepsItAcrossARestart(String setup) throws Exception {
        boolean mysql = setup.startsWith("mysql"), pooled = setup.endsWith("pooled");
        // SQLite reserves table names beginning with sqlite_, hence lite: "sqlite pooled" gives
        // lite_pooled_ and "mysql direct" gives mysql_direct_.
        String prefix = setup.replace("sqlite", "lite").replace(' ', '_') + "_";
        // MySQL tables outlive the run, unlike the fresh SQLite file, so tables left with this
        // prefix by earlier runs are dropped first.
        if (mysql) {
            try (Connection c = mysql()) {
                for (String table : new String[]{"yu_payments", "yu_total_levels", "yu_banned_players"}) {
                    c.createStatement().execute("DROP TABLE IF EXISTS " + prefix + table);
                }
            }
        }
        Path dir = StandIn.folder(prefix, c -> {
            c = c.replace("prefix: \"\"", "prefix: \"" + prefix + "\"");
            // The pool toggle is found by its exact indentation under connection-pool.
            c = pooled ? c.replace("connection-pool:\n    enabled: false", "connection-pool:\n    enabled: true") : c;
            return !mysql ? c : c.replace("type: sqlite", "type: mysql").replace("host: localhost", "host: " + HOST)
                .replace("port: 3306", "port: " + PORT).replace("database: yupay", "database: " + DATABASE)
                .replace("username: root", "username: " + USER).replace("password: \"\"", "password: \"" + PASSWORD + "\"");
        });
        try (StandIn server = StandIn.start(dir)) {
            String type = mysql ? "mysql" : "sqlite";
            // The log line names the type and whether a pool or a direct connection was set up.
            assertTrue(server.all().contains(type + (pooled ? "数据库连接池初始化成功" : "数据库直接连接测试成功")));
            Set<String> indexes = new HashSet<>();
            try (Connection c = mysql ? mysql() : DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/YuPay/data.db"));
                 ResultSet rs = c.createStatement().executeQuery(mysql
                     ? "SELECT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = '" + DATABASE + "' AND TABLE_NAME = '" + prefix + "yu_payments'"
                     : "SELECT name FROM sqlite_master WHERE type = 'index'")) {
                while (rs.next()) {
                    indexes.add(rs.getString(1));
                }
            }
            // Index names include the prefix, for example
            // idx_mysql_pooled_yu_payments_player_uuid.
            assertTrue(indexes.contains("idx_" + prefix + "yu_payments_player_uuid"), indexes.toString());

            // The third token of the gateway line is the order id.
            String order = server.ask("Steve /yupaypay 10", "[gateway] order ").split(" ")[2];
            server.ask("pay " + order, "[dispatched] say Steve 赞助了 10.0 元");
            assertEquals("[Steve] [YuPay] 你的累计赞助金额: 10.00 元", server.run("Steve /yupaytotal"));
            assertTrue(server.run("/yupaytop").contains("#1 Steve - 10.00 元"));
            assertTrue(server.run("Steve /yupay history").contains(order + " 10.00 元 已支付"));

            server.run("Bob /yupaytotal");
            server.send("/yupay ban Bob 刷单");
            // Two confirmation parts that may come in either order, so both are awaited from the
            // same start.
            server.awaitEach("已封禁 Bob", "，原因: 刷单");
            server.ask("Bob /yupaypay 10", "[Bob] [YuPay] 你已被禁止赞助，原因: 刷单");
            server.send("/yupay unban Bob");
            server.awaitEach("[console] 已解封 Bob", "[YuPay] 已解封 ");
            // A second unban finds no ban, showing the first one was stored and then removed.
            server.ask("/yupay unban Bob", "该玩家未被封禁");
        }
        // Restarts on the same folder and config: the total of 10.00 must come back from storage.
        try (StandIn server = StandIn.start(dir)) {
            assertTrue(server.run("Steve /yupaytotal").endsWith("[Steve] [YuPay] 你的累计赞助金额: 10.00 元"));
        }
    }

    @Test
    void anUnknownTypeWithThePoolDisablesThePlugin() throws Exception {
        // An unsupported type with the pool enabled must make the database connection fail at
        // startup.
        Path dir = StandIn.folder("unknown", c -> c.replace("type: sqlite", "type: oracle")
            .replace("connection-pool:\n    enabled: false", "connection-pool:\n    enabled: true"));
        try (StandIn server = StandIn.start(dir)) {
            assertTrue(server.all().contains("[SEVERE] [YuPay] 数据库连接失败: 不支持的数据库类型: oracle"));
            assertTrue(server.all().contains("YuPay 已禁用"));
        }
    }
}
