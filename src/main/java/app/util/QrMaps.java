/*
 * Turns a URL into a QR code, either as lines of text or as a 128 by 128 image shown on a
 * Minecraft map. Both modes encode with ZXing's QRCodeWriter at error correction L, UTF-8 and a
 * one-module margin. For a map, the caller first gets an ID from createQrMap, which attaches an
 * ImageMapRenderer to a new MapView. It then passes that ID to createMapItem, which stores it
 * through reflective setMapId or, on legacy servers, the damage value.
 */
package app.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.draridex.yupay.Yupay;

public final class QrMaps {

    // ═══════════════════════════════════════════════════════════════════════
    // 文本模式
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 将 URL 编码为文本二维码。
     *
     * @param url           支付链接
     * @param size          二维码目标宽高（传给编码器）
     * @param blackChar     深色模块使用的字符（浅色模块输出空格）
     * @return 多行字符串
     */
    public static String encodeTextQr(String url, int size, String blackChar) {
        // size is the target width and height of the output matrix in modules, not the size of
        // one module. One character is printed per matrix cell.
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Level L uses the least space for error correction, so a given URL fits a smaller symbol
        // with larger modules.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        try {
            // If size is below the symbol's natural width, ZXing returns the natural width;
            // otherwise modules are scaled by a whole factor and the remainder is padded with
            // light cells.
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE,
                    size, size, hints);
            return renderTextQr(matrix, blackChar);
        } catch (WriterException e) {
            return "二维码生成失败，请稍后重试或使用链接模式。";
        }
    }

    /**
     * 将 ZXing BitMatrix 渲染为文字二维码字符串。
     *
     * <p>每个模块对应一个字符：深色输出 {@code blackChar}，浅色输出空格；每行以换行结束。
     */
    private static String renderTextQr(BitMatrix matrix, String blackChar) {
        int width  = matrix.getWidth();
        int height = matrix.getHeight();
        StringBuilder sb = new StringBuilder();

        // For example, a version 1 symbol is 21 modules wide, and one margin module on each side
        // makes 23, so size 23 gives 23 lines of 23 characters, each ending in a newline.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules print blackChar and light modules print a space, so the code
                // appears as written characters on a blank background.
                sb.append(matrix.get(x, y) ? blackChar : ' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 地图模式
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 将 URL 编码为 128×128 二维码位图，创建一个新的地图视图并为其挂上渲染器。
     *
     * @param url 支付链接
     * @return 新建地图的 ID
     */
    public static int createQrMap(String url) {
        BufferedImage image = renderQrImage(url);

        // Scales any other size to exactly 128 by 128, the area ImageMapRenderer reads.
        if (image.getWidth() != 128 || image.getHeight() != 128) {
            BufferedImage scaled = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, 128, 128, null);
            g.dispose();
            image = scaled;
        }

        // Uses the first world Bukkit lists, so at least one world must be loaded.
        World overworld = Bukkit.getWorlds().get(0);
        MapView mapView = Bukkit.createMap(overworld);
        // Looked up reflectively so servers whose MapView lacks setTrackingPosition simply skip
        // it; any failure is ignored.
        try {
            mapView.getClass().getMethod("setTrackingPosition", boolean.class)
                    .invoke(mapView, false);
        } catch (Exception ignored) {
        }

        // 清除默认渲染器
        for (MapRenderer r : mapView.getRenderers()) {
            // The default renderers would draw terrain over the canvas; after this loop, the
            // renderer added next is the only one.
            mapView.removeRenderer(r);
        }

        mapView.addRenderer(new ImageMapRenderer(image));
        return mapView.getId();
    }

    /**
     * 创建包含指定地图 ID 的地图物品。
     *
     * @param mapId 地图 ID
     * @return 包含二维码地图的物品；失败时返回 null
     */
    public static ItemStack createMapItem(int mapId) {
        Material filledMap;
        // valueOf throws IllegalArgumentException on Material enums without FILLED_MAP, and MAP is
        // used there instead.
        try {
            filledMap = Material.valueOf("FILLED_MAP");
        } catch (IllegalArgumentException e) {
            filledMap = Material.MAP;
        }

        ItemStack mapItem = new ItemStack(filledMap, 1);

        // 通过反射调用 setMapId 将地图 ID 写入物品元数据
        try {
            ItemMeta meta = mapItem.getItemMeta();
            if (meta != null) {
                // getMethod searches the public methods of the runtime meta class, inherited ones
                // included.
                Method setMapId = meta.getClass()
                        .getMethod("setMapId", int.class);
                setMapId.setAccessible(true);
                setMapId.invoke(meta, mapId);
                mapItem.setItemMeta(meta);
                return mapItem;
            }
        } catch (NoSuchMethodException e) {
            // 旧版本直接使用 durability
        } catch (Exception e) {
            Yupay.getInstance().getLogger()
                    .warning("MapMeta.setMapId 调用失败: " + e.getMessage());
        }

        // 降级方案：使用 durability（仅 1.8–1.12）
        String v = Bukkit.getServer().getClass().getPackage().getName();
        // Detects legacy servers by a version marker such as v1_12 in the server class's package
        // name; a name with none of these markers leads to the null result below.
        boolean isLegacy = v.contains("v1_8") || v.contains("v1_9")
                || v.contains("v1_10") || v.contains("v1_11") || v.contains("v1_12");
        if (isLegacy) {
            // The cast keeps only the low 16 bits, so an ID above 32767 turns negative; for
            // example, 40000 becomes -25536.
            mapItem.setDurability((short) mapId);
            return mapItem;
        }

        Yupay.getInstance().getLogger()
                .warning("无法设置地图 ID " + mapId + "，不支持的版本");
        return null;
    }

    /** 将 URL 编码为 128×128 的黑白二维码图像。 */
    private static BufferedImage renderQrImage(String url) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        try {
            // ZXing scales modules by the largest whole factor that fits and centers them; for
            // example, a symbol 35 modules wide including margin becomes 105 pixels, with 11 light
            // pixels of padding on the left and top.
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE,
                    128, 128, hints);

            // 直接用二进制位图构造 BufferedImage
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    img.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return img;
        } catch (WriterException e) {
            // 返回未绘制的空白（全黑）图像
            return new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        }
    }
}
