// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.MapMeta.
package org.bukkit.inventory.meta;

public interface MapMeta extends ItemMeta {
    int getMapId();

    void setMapId(int id);
}
