// Stand-in for the Bukkit API enum org.bukkit.Material: the item types used here and by tests.
package org.bukkit;

public enum Material {
    AIR, MAP, FILLED_MAP, STONE, DIAMOND, DIAMOND_SWORD, BREAD
}
