/*
 * Gives a map item to a player as a reward; grant is the only method that acts, while receive and
 * canReceive always report false and onNotice does nothing.
 */
package app.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ItemRewardHandler implements RewardHandler {
    @Override 
    public final boolean grant(Player player, String orderId, ItemStack mapItem, int mapId) {
        // Items that do not fit in the inventory are dropped at the player's feet.
        player.getInventory().addItem(mapItem).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        // The player's inventory view is refreshed after the add, and grant reports true whatever
        // was dropped.
        player.updateInventory();
        return true;
    }
    
    @Override 
    public final boolean receive(Player player, boolean success) {
        return false;
    }
    
    @Override 
    public final void onNotice(String orderId) {}

	@Override
	public final boolean canReceive(Player player) {
		
		return false;
	}
}
