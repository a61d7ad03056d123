/*
 * Reward callbacks keyed by player and order id; implementors may skip onReload, which has an
 * empty default.
 */
package app.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface RewardHandler {
    boolean grant(Player player, String orderId, ItemStack mapItem, int mapId);
    boolean receive(Player player, boolean success);
    void onNotice(String orderId);
    boolean canReceive(Player player);
    default void onReload() {}
}
