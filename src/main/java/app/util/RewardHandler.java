package app.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface RewardHandler {
    /**
     * The boolean result reports whether the grant was carried out.
     */
    boolean grant(Player player, String type, ItemStack item, int amount);
    boolean receive(Player player, boolean notify);
    void onNotice(String name);
    boolean canReceive(Player player);
    default void onReload() {}
}
