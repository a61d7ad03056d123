/*
 * Runs one StandIn server for all tests, seeded in start with paid and pending orders written
 * straight into SQLite. The tests cover help and tab completion, totals, the top list and history,
 * ban and unban, the set, config and reload commands, currency conversion, and placeholders.
 * Because the server is shared, later tests see the state earlier ones leave.
 * fillsEveryPlaceholder is the only test with an order, so it runs first, before bans and config
 * changes. setConfigAndReload sets each option it changes again later, except max-amount.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** One server; Bob has paid 30 (and has 5 pending), Carol 50, both written to the database. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsIT {
    private StandIn server;

    @BeforeAll
    void start() throws Exception {
        server = StandIn.start(StandIn.folder("commands", c -> c));
        server.run("op Admin");
        // The top list is empty before any rows are seeded.
        assertTrue(server.run("/yupaytop").contains("暂无赞助记录"));
        server.run("Bob /yupaytotal");
        server.run("Carol /yupaytotal");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dir.resolve("plugins/YuPay/data.db"))) {
            insert(c, "Bob", 30, "SUCCESS", "MC1");
            insert(c, "Bob", 5, "PENDING", "MC2");
            insert(c, "Carol", 50, "SUCCESS", "MC3");
        }
    }

    private static void insert(Connection c, String name, double amount, String status, String order) throws Exception {
        try (PreparedStatement s = c.prepareStatement("INSERT INTO yu_payments (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Uses the offline-mode UUID, a name-based UUID of OfflinePlayer: plus the name,
            // matching the UUIDs the server gives these players.
            s.setString(1, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString());
            s.setString(2, name);
            s.setDouble(3, amount);
            s.setString(4, order);
            s.setString(5, status);
            // SUCCESS rows are dated one second earlier than PENDING ones, so Bob's pending MC2 is
            // his newest order and lists first in history.
            s.setLong(6, System.currentTimeMillis() - (status.equals("PENDING") ? 0 : 1000));
            s.executeUpdate();
        }
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    @Test
    void helpShowsEachSenderOnlyItsLines() {
        // Console, plain player and op see different help lines. The config line shows for the
        // console, history but not reload shows for Steve, and reload shows for Admin.
        assertTrue(server.run("/yupay help").contains("/yp config"));
        String player = server.run("Steve /yupay help");
        assertTrue(player.contains("[Steve] /yp history"));
        assertFalse(player.contains("reload"));
        assertTrue(server.run("Admin /yupay help").contains("[Admin] /yp reload"));
        // Completion lists subcommands, then payment methods and display modes after an amount. An
        // op completing /yupaytotal gets all as the last suggestion.
        assertEquals("[tab] [pay, top, total, history, help, cancel]", server.run("tab Steve /yupay "));
        assertEquals("[tab] [wechat, alipay, text, link, map]", server.run("tab Steve /yupaypay 10 "));
        assertTrue(server.run("tab Admin /yupaytotal ").endsWith(", all]"));
    }

    @Test
    void totalsTopAndHistory() {
        // Only SUCCESS rows count: Bob's 30 paid plus 5 pending gives 30.00, and the server total
        // is 30 + 50 = 80.00.
        assertEquals("[Bob] [YuPay] 你的累计赞助金额: 30.00 元", server.run("Bob /yupaytotal"));
        assertEquals("[console] [YuPay] Carol 的累计赞助金额: 50.00 元", server.run("/yupaytotal Carol"));
        assertEquals("[console] [YuPay] 全服累计赞助金额: 80.00 元", server.run("/yupaytotal all"));
        assertEquals("[console] [YuPay] 没有找到该玩家的赞助记录", server.run("/yupay total Nobody"));
        String top = server.run("/yupaytop");
        // The top list is ordered by paid total, and /yupaytop must print exactly what /yupay top
        // prints.
        assertTrue(top.contains("#1 Carol - 50.00 元\n[console] #2 Bob - 30.00 元"), top);
        assertEquals(top, server.run("/yupay top"));
        String history = server.run("Bob /yupay history");
        // Both of Bob's orders fit on one page of ten, so page 2 reports no orders.
        assertTrue(history.contains("1. MC2 5.00 元 待支付") && history.contains("2. MC1 30.00 元 已支付") && history.contains("第 1 / 1 页"), history);
        assertTrue(server.run("Bob /yupay history 2").contains("没有订单记录"));
        assertTrue(server.run("Admin /yupay history Bob").contains("===== Bob 的订单 ====="));
        // Viewing another player's history needs a permission that Steve lacks.
        assertEquals("[Steve] [YuPay] 你没有权限执行此命令", server.run("Steve /yupay history Bob"));
    }

    @Test
    void banAndUnban() {
        // A ban holds across these steps. A second ban is refused, a banned player's payment
        // attempt shows the reason, and unbanning reports both the name and the stored UUID.
        server.send("/yupay ban Bob 刷单");
        server.awaitEach("[console] 已封禁 Bob", "，原因: 刷单");
        server.ask("/yupay ban Bob again", "该玩家已被封禁");
        assertEquals("[console] 找不到该玩家", server.run("/yupay ban Nobody"));
        server.send("Bob /yupaypay 10");
        server.await("[Bob] [YuPay] 你已被禁止赞助，原因: 刷单");
        server.send("/yupay unban Bob");
        server.awaitEach("已解封 Bob", "已解封 " + UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()));
        // ban all is stored as * and blocks every player until unban all.
        server.send("/yupay ban all");
        server.awaitEach("已封禁 all", "已封禁 *");
        server.send("Steve /yupaypay 10");
        server.await("[Steve] [YuPay] 你已被禁止赞助");
        server.send("/yupay unban all");
        server.awaitEach("已解封 all", "已解封 *");
        // Bob was unbanned earlier, so unbanning him again is refused.
        server.ask("/yupay unban Bob", "该玩家未被封禁");
    }

    @Test
    void setConfigAndReload() throws Exception {
        // Each option is first set away from its value and later set again. The server therefore
        // ends with the earlier settings, except max-amount, which stays at 500 for the config
        // check below.
        for (String option : new String[]{"default-method alipay", "economy-type playerpoints", "rate 50", "economy-enabled false",
            "commands-enabled false", "min-amount 1", "max-daily-amount 900", "default-method wechat", "economy-type vault",
            "rate 100", "economy-enabled true", "commands-enabled true", "min-amount 0.01", "max-daily-amount -1", "max-amount 500"}) {
            assertTrue(server.run("/yupay set " + option).contains("已将 " + option.replace(" ", " 设置为 ")), option);
        }
        // Each kind of bad value is rejected with its own message.
        assertTrue(server.run("/yupay set default-method paypal").endsWith("支付方式只能是 wechat 或 alipay"));
        assertTrue(server.run("/yupay set rate 0").endsWith("比例必须大于 0"));
        assertTrue(server.run("/yupay set max-amount abc").endsWith("请输入有效的数字"));
        assertTrue(server.run("/yupay set economy-enabled yes").endsWith("请输入 true 或 false"));
        assertTrue(server.run("/yupay set nothing 1").endsWith("未知选项"));
        assertTrue(server.run("/yupay config").contains("max-amount: 500.0"));
        Path messages = server.dir.resolve("plugins/YuPay/messages.yml");
        // Editing messages.yml on disk and then reloading shows that reload rereads messages,
        // because the convert usage line now starts with the edited text.
        Files.writeString(messages, Files.readString(messages).replace("用法: /yupay convert", "转换用法"));
        assertTrue(server.run("/yupay reload").contains("配置已重新加载"));
        assertTrue(server.run("/yupay convert").endsWith("[console] 转换用法 <玩家> <vault|points> <vault|points> <数量>"));
    }

    @Test
    void convertsBetweenVaultAndPoints() {
        // The expected figures follow a 1 to 100 ratio: 10 vault gives 1000 points and 500 points
        // give 5.00 vault.
        server.run("give Bob vault 10");
        server.ask("/yupay convert Bob vault points 10", "已为 Bob 将 10.00 vault 转换为 1000.00 points");
        assertEquals("[money Bob] vault=0.00 points=1000", server.run("money Bob"));
        server.ask("/yupay convert Bob points vault 500", "已为 Bob 将 500.00 points 转换为 5.00 vault");
        server.ask("/yupay convert Bob vault points 100", "vault 余额不足，当前: 5.00");
        assertEquals("[console] 源货币与目标货币不能相同", server.run("/yupay convert Bob vault vault 1"));
        // Taking 0.00005 away leaves 4.99995 vault, which still displays as 5.00. Converting 5
        // therefore fails, and both balances stay as they were.
        server.run("give Bob vault -0.00005");
        server.ask("/yupay convert Bob vault points 5", "[console] 转换失败");
        assertEquals("[money Bob] vault=5.00 points=500", server.run("money Bob"));
        // NaN is rejected as not a number greater than zero.
        assertEquals("[console] 数量必须是大于 0 的数字", server.run("/yupay convert Bob vault points NaN"));
    }

    @Test
    @Order(1)
    void fillsEveryPlaceholder() {
        // Names are listed in the order of the expected values below; the text wraps each one as
        // %yupay_name% and joins them with |.
        String names = "is_banned total total_orders success_orders rank has_paid_in_60 recent_amount_gt_60_20 orders_in_60 "
            + "success_orders_in_60 amount_in_60 is_limited daily_remaining server_total server_total_orders server_success_orders "
            + "server_orders_in_60 server_success_orders_in_60 server_amount_in_60 pay_methods_count pay_methods_list top_1_name top_2_amount";
        String text = "%yupay_" + names.replace(" ", "%|%yupay_") + "%";
        // Against the seeded data, Bob has 2 orders, 1 of them paid, a 30.00 total and rank 2. The
        // server has 3 orders, 2 of them paid, totalling 80.00. Carol is rank 1 and rank 2's
        // amount is 30.00.
        assertEquals("[papi] false|30.00|2|1|2|true|true|2|1|30.00|false|0|80.00|3|2|3|2|80.00|2|wechat, alipay|Carol|30.00", server.run("papi Bob " + text));
        // With - as the player only server placeholders resolve. A player placeholder and a
        // non-numeric minute window both give empty text.
        assertEquals("[papi] 80.00||", server.run("papi - %yupay_server_total%|%yupay_total%|%yupay_server_orders_in_x%"));
        // A missing top rank shows fixed filler text instead of an empty name.
        assertTrue(server.run("papi Bob %yupay_amount_in_x%|%yupay_top_3_name%").endsWith("\n[papi] |虚位以待"));
    }
}
