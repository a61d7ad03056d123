// Stand-in for the Bukkit API interface org.bukkit.map.MapCanvas: 128 x 128 palette indices.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);

    byte getPixel(int x, int y);
}
