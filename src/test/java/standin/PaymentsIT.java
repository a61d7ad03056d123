package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** One server with the stand-in gateway; Steve orders in each mode, then pays through it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaymentsIT {
    /**
     * Started once in start and closed in stop; the PER_CLASS lifecycle lets these non-static
     * callbacks and fields be shared by all four tests.
     */
    private StandIn server;
    /**
     * Order ids set by the first test and paid by the second, one per output mode: link, text, map
     * and the reward-free order.
     */
    private String link, text, map, free;

    @BeforeAll
    void start() throws Exception {
        // Each replace needs the exact text of the bundled config.yml; one that no longer matches
        // leaves that value as it was, and later expectations such as the 1.0 and 100.0 limits
        // then fail.
        server = StandIn.start(StandIn.folder("payments", c -> c.replace("min-amount: 0.01", "min-amount: 1")
            .replace("max-amount: -1", "max-amount: 100").replace("max-daily-amount: -1", "max-daily-amount: 100")
            .replace("- amount: 50", "- amount: 15").replace("- total: 100", "- total: 25").replace("total: 200", "total: 28")));
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    /** Sends the order line and returns the order id the gateway was asked for. */
    private String order(String line, String shown) {
        // The gateway line reads "[gateway] order <id> ...", so the third space-separated token is
        // the id; await returns the first line past the cursor that holds that text.
        String id = server.ask(line, "[gateway] order ").split(" ")[2];
        // Waiting for the mode's shown line moves the cursor past this order's output, so the next
        // await cannot match it.
        server.await(shown);
        return id;
    }

    private String status(String orderId) throws Exception {
        // Reads the plugin's SQLite file directly while the server is still running.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dir.resolve("plugins/YuPay/data.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT status, amount FROM yu_payments WHERE order_id = '" + orderId + "'")) {
            // Gives "STATUS amount", for example "PENDING 20.0", or "none" when no row has that
            // order id.
            return rs.next() ? rs.getString(1) + " " + rs.getDouble(2) : "none";
        }
    }

    @Test
    @Order(1)
    void ordersShowTheirQrInEachMode() throws Exception {
        link = order("Steve /yupaypay 10", "支付方式: 微信支付");
        // Link mode: the QR image URL carries the payment URL percent-encoded, ending in the order
        // id.
        assertTrue(server.all().contains("[Steve] 点击打开支付二维码（10.0 元） <https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=weixin%3A%2F%2Fwxpay%2Fbizpayurl%3Fpr%3D" + link + ">"));
        text = order("Steve /yupaypay 20 alipay text", "支付方式: 支付宝");
        // Text mode draws the code in block characters in the player's chat.
        assertTrue(server.all().contains("[Steve]  ██"));
        free = order("Steve /yupaypay 3 -n", "支付方式: 微信支付");
        // The -n flag makes a reward-free order, whose id starts with FREE_.
        assertTrue(free.startsWith("FREE_") && server.all().contains("[Steve] 注意：此订单不发放任何奖励"));
        map = order("Steve /yupay pay 5 wechat map", "二维码地图已放入你的背包");
        String inventory = server.run("inv Steve");
        assertTrue(inventory.contains("FILLED_MAP x 1, map #0"), inventory);
        // Writes map #0 to qr.png so its 128 by 128 pixels can be read back and decoded with
        // ZXing, checking that the map holds the payment URL for this order.
        server.run("map 0 " + server.dir.resolve("qr.png").toAbsolutePath());
        BufferedImage image = ImageIO.read(server.dir.resolve("qr.png").toFile());
        int[] pixels = image.getRGB(0, 0, 128, 128, null, 0, 128);
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(128, 128, pixels)))).getText();
        assertEquals("weixin://wxpay/bizpayurl?pr=" + map, decoded);
        for (String id : new String[]{link, text, map, free}) {
            assertTrue(status(id).startsWith("PENDING"), id);
        }
        // Amounts are stored as asked: the alipay text order keeps 20.0.
        assertEquals("PENDING 20.0", status(text));
    }

    @Test
    @Order(2)
    void payingRewardsAndRunsEachCommandListOnce() throws Exception {
        server.ask("pay " + link, "[gateway] notice " + link + " -> 200");
        server.await("[Steve] [YuPay] 支付成功！已获得 1000 点");
        server.await("[Steve] sound ENTITY_PLAYER_LEVELUP");
        // 10 yuan gives 1000 points, 100 per yuan.
        server.await("[dispatched] say Steve 赞助了 10.0 元，获得 1000 点");
        assertEquals("SUCCESS 10.0", status(link));
        server.ask("pay " + text, "[gateway] notice " + text + " -> 200 success");
        server.await("[Steve] [YuPay] 支付成功！已获得 2000 点");
        // The paid total is now 10 + 20 = 30, past the edited totals of 25 and 28, and 20 is past
        // the single-payment amount of 15; the four lines may come in any order, hence awaitEach.
        server.awaitEach("[dispatched] say Steve 单笔赞助 20.00 元", "[dispatched] say Steve 累计赞助达到 25.0 元",
            "[dispatched] say Steve 近 24小时 赞助 30.00 元", "[dispatched] say Steve 赞助了 20.0 元");
        // With economy-type vault, 1000 + 2000 points land as 3000.00 in Vault and nothing in
        // PlayerPoints.
        assertEquals("[money Steve] vault=3000.00 points=0", server.ask("money Steve", "[money Steve]"));
        // From here rewards go to PlayerPoints; the fourth test depends on this setting until it
        // switches back.
        server.run("/yupay set economy-type playerpoints");
        server.ask("pay " + map, "[Steve] [YuPay] 支付成功！已获得 500 点");
        server.awaitEach("[dispatched] say Steve 近 24小时 赞助 35.00 元", "[dispatched] say Steve 赞助了 5.0 元，获得 500 点");
        assertEquals("[money Steve] vault=3000.00 points=500", server.ask("money Steve", "[money Steve]"));
        // Paying the map order takes the QR map out of the inventory.
        assertFalse(server.run("inv Steve").contains("FILLED_MAP"));
        server.ask("pay " + free, "[Steve] 支付成功！此订单无奖励");
        assertEquals("SUCCESS 3.0", status(free));
        String log = server.all();
        // The cumulative threshold fired only once, although the later totals of 35 and 38 are
        // also past it.
        assertEquals(1, log.split("累计赞助达到", -1).length - 1);
        // The three rewarded orders each dispatch a thanks command; the free order dispatches
        // none.
        assertEquals(3, log.split("\\[dispatched] say Steve 赞助了", -1).length - 1);
        assertEquals("[money Steve] vault=3000.00 points=500", server.ask("money Steve", "[money Steve]"));
        // 38 = 10 + 20 + 5 + 3: the free order counts toward the total though it gives no reward.
        assertEquals("[Steve] [YuPay] 你的累计赞助金额: 38.00 元", server.run("Steve /yupaytotal"));
        assertTrue(server.run("/yupaytop").contains("#1 Steve - 38.00 元"));
        assertTrue(server.run("Steve /yupay history").contains("已支付"));
        // Placeholders give the total, the count of successful orders (4) and the rank.
        assertEquals("[papi] 38.00|4|1", server.run("papi Steve %yupay_total%|%yupay_success_orders%|%yupay_rank%"));
    }

    @Test
    @Order(3)
    void refusesBeforeAnyOrder() throws Exception {
        assertEquals("[Steve] [YuPay] 金额不能低于 1.0", server.run("Steve /yupaypay 0.5"));
        assertEquals("[Steve] [YuPay] 金额不能高于 100.0", server.run("Steve /yupaypay 101"));
        // Below the 100 maximum, but with 38 already paid, 63 brings the day to 101, past the
        // edited daily cap of 100.
        assertEquals("[Steve] [YuPay] 已超过每日赞助上限 100.0", server.run("Steve /yupaypay 63"));
        // Non-numeric and NaN input gets the fixed 0.01 ~ 99999 message, not the edited limits,
        // from both command forms.
        assertEquals("[Steve] [YuPay] 金额无效，请输入 0.01 ~ 99999 之间的数字", server.run("Steve /yupaypay abc"));
        assertEquals("[Steve] [YuPay] 金额无效，请输入 0.01 ~ 99999 之间的数字", server.run("Steve /yupaypay NaN"));
        assertEquals("[Steve] [YuPay] 金额无效，请输入 0.01 ~ 99999 之间的数字", server.run("Steve /yupay pay NaN"));
        String unknown = server.run("Steve /yupaypay 5 paypal text");
        assertTrue(unknown.endsWith("可用支付方式: wechat, alipay"), unknown);
        // Still the four rows from the first test: none of the refused commands created an order.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dir.resolve("plugins/YuPay/data.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM yu_payments")) {
            assertEquals(4, rs.getInt(1));
        }
    }

    @Test
    @Order(4)
    void rewardsAPlayerWhoLeftBeforePaying() {
        String points = order("Steve /yupaypay 1", "支付方式: 微信支付");
        String vault = order("Steve /yupaypay 2", "支付方式: 微信支付");
        // The player leaves before either order is paid, so both rewards must reach an offline
        // player.
        server.run("quit Steve");
        // Economy type is still playerpoints from the second test: 1 yuan gives 100 points.
        server.ask("pay " + points, "[dispatched] say Steve 赞助了 1.0 元，获得 100 点");
        server.run("/yupay set economy-type vault");
        server.ask("pay " + vault, "[dispatched] say Steve 赞助了 2.0 元，获得 200 点");
        // Vault 3000 + 200 = 3200 and points 500 + 100 = 600.
        assertEquals("[money Steve] vault=3200.00 points=600", server.ask("money Steve", "[money Steve]"));
    }
}
