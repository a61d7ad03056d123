/*
 * Checks the QR-map payment lock. When a player pays by map, the map replaces the held item and
 * the original item is saved Base64-encoded in lock_states.yml. Movement and other commands are
 * then blocked until the lock ends. The tests end the lock by cancel, interaction, dropping the
 * map, payment, and rejoining without the map. They also show that without ProtocolLib no lock
 * applies and the map is an ordinary item.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MapLockIT {
    /**
     * Offline-mode UUID for Steve, the key under which lock_states.yml stores his lock.
     */
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();

    /** Steve orders a QR map; returns the order id once the map is given. */
    private static String lock(StandIn server) {
        // Waits for the gateway order line and takes its third token as the order id, then waits
        // for the map message and the sound that follow delivery.
        String id = server.ask("Steve /yupay pay 5 wechat map", "[gateway] order ").split(" ")[2];
        server.await("二维码地图已放入你的背包");
        server.await("[Steve] sound BLOCK_NOTE_BLOCK_PLING");
        return id;
    }

    private static String locks(StandIn server) throws Exception {
        return Files.readString(server.dir.resolve("plugins/YuPay/lock_states.yml"));
    }

    @Test
    void holdsThePlayerUntilCancelledInteractedOrDropped() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder("lock", c -> c))) {
            // Steve holds a diamond in slot 0, the item the map must replace and later give back.
            server.run("give Steve DIAMOND 0");
            String order = lock(server);
            assertTrue(server.all().contains("[Steve] 请扫描手中的二维码完成支付，输入 /yupay cancel 取消"));
            assertTrue(server.run("inv Steve").contains("0*: ItemStack{FILLED_MAP x 1, map #0}"));
            String saved = locks(server);
            assertTrue(saved.contains(STEVE + ":") && saved.contains("orderId: " + order), saved);
            // originalItem may be quoted in the YAML, so the regex takes the Base64 run with or
            // without a leading quote. The decoded bytes are a Java-serialized ItemStack.
            byte[] item = Base64.getDecoder().decode(saved.replaceAll("(?s).*originalItem: '?([A-Za-z0-9+/=]+).*", "$1"));
            assertEquals(Material.DIAMOND, ((ItemStack) new ObjectInputStream(new ByteArrayInputStream(item)).readObject()).getType());

            // While locked, movement is cancelled and other commands are refused with the cancel
            // hint.
            assertEquals("[event] move Steve cancelled", server.run("move Steve 5 64 5"));
            assertEquals("[Steve] 支付中无法进行此操作，输入 /yupay cancel 取消支付", server.run("Steve /yupaytop"));
            // Cancelling returns the diamond, removes Steve's entry from the file, and lets him
            // move again.
            assertTrue(server.run("Steve /yp cancel").startsWith("[Steve] 已取消支付，物品已归还"));
            assertTrue(server.run("inv Steve").contains("0*: ItemStack{DIAMOND x 1}"));
            assertFalse(locks(server).contains(STEVE));
            assertEquals("[event] move Steve passed", server.run("move Steve 5 64 5"));
            assertEquals("[Steve] 你当前没有待支付的地图", server.run("Steve /yupay cancel"));
            assertEquals("[console] 该命令只能由玩家执行", server.run("/yupay cancel"));

            lock(server);
            assertTrue(server.run("Steve /yupay cancel").startsWith("[Steve] 已取消支付"));
            lock(server);
            assertTrue(server.run("interact Steve").startsWith("[Steve] 已取消支付"));
            lock(server);
            String drop = server.run("drop Steve");
            // This is the fourth map issued, hence map #3. Dropping it removes the item entity
            // before the cancel message.
            assertTrue(drop.startsWith("[world] item entity of ItemStack{FILLED_MAP x 1, map #3} removed\n[Steve] 已取消支付"), drop);
            assertEquals("[inv Steve] 0*: ItemStack{DIAMOND x 1}\n[inv Steve] end", server.run("inv Steve"));
        }
    }

    @Test
    void payingOrRejoiningWithoutTheMapUnlocksAndRejoiningWithItRestores() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder("relock", c -> c))) {
            server.run("give Steve DIAMOND 0");
            String order = lock(server);
            // After quitting, Steve comes back still holding the map, so the lock is restored with
            // its reminder and movement stays blocked.
            server.run("quit Steve");
            server.ask("Steve /yupaytotal", "[Steve] 请扫描手中的二维码完成支付");
            assertEquals("[event] move Steve cancelled", server.run("move Steve 5 64 5"));
            // Paying the order grants 500 points for 5 yuan, runs the configured command, and puts
            // the diamond back in place of the map.
            server.ask("pay " + order, "[Steve] [YuPay] 支付成功！已获得 500 点");
            server.await("[dispatched] say Steve 赞助了 5.0 元");
            assertEquals("[inv Steve] 0*: ItemStack{DIAMOND x 1}\n[inv Steve] end", server.run("inv Steve"));
            assertEquals("[event] move Steve passed", server.run("move Steve 5 64 5"));

            lock(server);
            server.run("quit Steve");
            // The next action for Steve brings him back with stone in slot 0 and no map. The lock
            // is dropped and the diamond goes to the first free slot, 1.
            server.ask("give Steve STONE 0", "[YuPay] 玩家 Steve 重新登录，支付地图已丢失，自动解除锁定状态。");
            assertEquals("[inv Steve] 0*: ItemStack{STONE x 1}\n[inv Steve] 1: ItemStack{DIAMOND x 1}\n[inv Steve] end", server.run("inv Steve"));
            assertEquals("[event] move Steve passed", server.run("move Steve 5 64 5"));
            assertFalse(locks(server).contains(STEVE));
        }
    }

    @Test
    void withoutProtocolLibTheMapIsAPlainItemTakenBackWhenPaid() throws Exception {
        // Starts the server without ProtocolLib.
        try (StandIn server = StandIn.start(StandIn.folder("nolock", c -> c), "--without", "ProtocolLib")) {
            server.run("give Steve DIAMOND 0");
            String order = lock(server);
            // The map goes into the first free slot while the diamond stays held, and movement is
            // not blocked.
            assertEquals("[inv Steve] 0*: ItemStack{DIAMOND x 1}\n[inv Steve] 1: ItemStack{FILLED_MAP x 1, map #0}\n[inv Steve] end", server.run("inv Steve"));
            assertEquals("[event] move Steve passed", server.run("move Steve 5 64 5"));
            server.ask("pay " + order, "[Steve] [YuPay] 支付成功！已获得 500 点");
            server.await("[dispatched] say Steve 赞助了 5.0 元");
            // Payment takes the map back and leaves only the diamond.
            assertEquals("[inv Steve] 0*: ItemStack{DIAMOND x 1}\n[inv Steve] end", server.run("inv Steve"));

            // Slots 1 to 35 are filled with stone, so with the diamond in slot 0 no slot is free
            // and the next map is dropped in the world.
            for (int slot = 1; slot < 36; slot++) {
                server.run("give Steve STONE " + slot);
            }
            lock(server);
            assertTrue(server.all().contains("[world] dropped ItemStack{FILLED_MAP x 1, map #1} as item #1"));
        }
    }
}
