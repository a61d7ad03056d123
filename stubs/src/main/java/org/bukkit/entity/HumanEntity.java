// Stand-in for the Bukkit API interface org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    String getName();

    PlayerInventory getInventory();
}
