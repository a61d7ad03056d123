/*
 * Draws a BufferedImage onto a Minecraft map canvas, converting each pixel's RGB value to the
 * closest map palette color with MapPalette.matchColor.
 */
package app.util;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** 将 BufferedImage 渲染到地图画布上的 Renderer。 */
final class ImageMapRenderer extends MapRenderer {
    final BufferedImage image;

    ImageMapRenderer(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        // Reads a fixed 128 by 128 area, the size of a map canvas, so the image must be at least
        // that large.
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int rgb = image.getRGB(x, y);
                // 将 RGB 转为 Minecraft 颜色索引
                canvas.setPixel(x, y, MapPalette.matchColor(
                        new Color(rgb)));
            }
        }
    }
}
