// Stand-in for the Bukkit API class org.bukkit.map.MapPalette: a small palette, matched by the
// nearest colour.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    /**
     * Six colours and plain RGB distance, so indices differ from those of Bukkit's much larger map
     * palette.
     */
    private static final Color[] COLORS = {
        Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE
    };

    private MapPalette() {
    }

    public static byte matchColor(Color color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = color.getRed() - COLORS[i].getRed();
            long dg = color.getGreen() - COLORS[i].getGreen();
            long db = color.getBlue() - COLORS[i].getBlue();
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return (byte) best;
    }

    public static Color getColor(byte index) {
        return COLORS[index];
    }
}
