/*
 * Holds one player's map lock: the order, map id, held hotbar slot, the item saved from that slot,
 * the item shown while locked, and the position the player is pinned to.
 */
package app.util;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

final class MapLockState {
    final int mapId;
    final Location location;
    final String orderId;
    final int heldSlot;
    final ItemStack savedItem;
    final ItemStack lockedItem;

    MapLockState(String orderId, int mapId, int heldSlot, ItemStack savedItem, ItemStack lockedItem, Location location) {
        this.orderId = orderId;
        this.mapId = mapId;
        this.heldSlot = heldSlot;
        this.savedItem = savedItem;
        this.lockedItem = lockedItem;
        // Cloned so later changes to the caller's Location cannot move the lock point.
        this.location = location.clone();
    }
}
