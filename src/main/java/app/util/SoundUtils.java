/*
 * Plays sounds to players by short key, resolving each key to a Sound constant that exists on the
 * running server. A key is upper-cased and mapped to its ordered candidate names, or is tried as a
 * name itself, and the first name that Sound.valueOf accepts wins. The result is cached per key,
 * whether found or null. init must be called once before playSound, because it stores the plugin
 * used for logging and message lookups.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * 声音系统工具类 - 动态候选模式
 *
 * 特点:
 * 1. 兼容性强：按候选名称动态匹配，无需外部配置文件
 * 2. 失败处理：找不到声音时记录警告并缓存结果，播放时改用备用声音
 * 3. 必须手动调用 init() 初始化
 */
public final class SoundUtils {

    /**
     * 声音键 -> 候选别名列表
     * 按优先级排列
     */
    private static final Map<String, String[]> soundAliases = new HashMap<>();
    
    static {
        // 1. 初始化常用声音的候选列表
        soundAliases.put("NOTE_PLING", new String[]{"BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING"});
        soundAliases.put("NOTE_BASS", new String[]{"BLOCK_NOTE_BLOCK_BASS", "NOTE_BASS"});
        soundAliases.put("LEVEL_UP", new String[]{"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"});
        soundAliases.put("ORB_PICKUP", new String[]{"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"});
        soundAliases.put("CLICK", new String[]{"UI_BUTTON_CLICK", "CLICK"});
        soundAliases.put("CHEST_OPEN", new String[]{"BLOCK_CHEST_OPEN", "CHEST_OPEN"});
        soundAliases.put("CHEST_CLOSE", new String[]{"BLOCK_CHEST_CLOSE", "CHEST_CLOSE"});
        soundAliases.put("HURT_FLESH", new String[]{"ENTITY_PLAYER_HURT", "HURT_FLESH"});
        soundAliases.put("ANVIL_BREAK", new String[]{"BLOCK_ANVIL_BREAK", "ANVIL_BREAK"});
        soundAliases.put("ANVIL_USE", new String[]{"BLOCK_ANVIL_USE", "ANVIL_USE"});
        // This key has three candidates: two longer constant names are tried before the short one.
        soundAliases.put("FIREWORK_BLAST", new String[]{"ENTITY_FIREWORK_ROCKET_BLAST", "ENTITY_FIREWORK_BLAST", "FIREWORK_BLAST"});
        soundAliases.put("ITEM_PICKUP", new String[]{"ENTITY_ITEM_PICKUP", "ITEM_PICKUP"});
    }

    /**
     * 声音缓存: 原始键 -> Sound对象
     */
    private static final Map<String, Sound> soundCache = new HashMap<>();
    
    /**
     * Set once by init and used for the logger and message lookups in the warnings.
     */
    private static Yupay plugin;
    private static boolean initialized = false;

    /**
     * 初始化声音系统
     * 必须在插件启用时手动调用
     */
    public static void init(Yupay plugin) {
        // A second call throws instead of replacing the stored plugin.
        if (initialized) {
            throw new IllegalStateException("SoundUtils 已经初始化，请勿重复调用");
        }
        SoundUtils.plugin = plugin;
        initialized = true;
        SoundUtils.plugin.getLogger().info("声音系统初始化完成（动态候选模式）");
    }
    
    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    /**
     * 解析并获取声音对象
     * 按候选列表顺序尝试，找不到则返回 null
     */
    private static Sound resolveSound(String soundKey) {
        checkInitialized();
        // Keys match case-insensitively, so "note_pling" and "NOTE_PLING" share one cache entry
        // and one alias list. A null key throws NullPointerException here, which playSound's outer
        // catch logs.
        String upperKey = soundKey.toUpperCase();
        
        // 1. 检查缓存
        if (soundCache.containsKey(upperKey)) {
            // A cached null is returned as well, so a missing sound is warned about only once per
            // key.
            return soundCache.get(upperKey);
        }
        
        // 2. 获取候选列表
        String[] candidates = soundAliases.get(upperKey);
        if (candidates == null) {
            // 如果没有预定义别名，尝试将输入本身作为候选 (处理自定义声音或未注册的新声音)
            candidates = new String[]{upperKey};
        }
        
        // 3. 遍历尝试
        Sound foundSound = null;
        // Example: "NOTE_PLING" tries BLOCK_NOTE_BLOCK_PLING first and uses it when that constant
        // exists, otherwise NOTE_PLING; if neither exists, foundSound stays null.
        for (String name : candidates) {
            try {
                foundSound = Sound.valueOf(name);
                break;
            } catch (IllegalArgumentException ignored) {
                // 继续尝试下一个候选
            }
        }
        
        // 4. 处理结果
        if (foundSound == null) {
            String logMsg = plugin.messages.getMessage("log-sound-not-found", "sound", soundKey);
            plugin.getLogger().warning(logMsg);
        }
        
        // 5. 缓存结果 (即使是 null 也缓存，避免重复查找)
        soundCache.put(upperKey, foundSound);
        
        return foundSound;
    }

    public static void playSound(Player player, String soundKey, float pitch) {
        // This check sits outside the try, so calling before init throws to the caller instead of
        // being logged.
        checkInitialized();
        if (player == null) return;
        try {
            Sound sound = resolveSound(soundKey);
            
            if (sound != null) {
                // Volume is fixed at 1.0, and the sound plays at the player's own location.
                player.playSound(player.getLocation(), sound, 1.0f, pitch);
            } else {
                // 找不到声音时的备用逻辑: 播放 "ORB_PICKUP" 作为Fallback
                try {
                     // If ORB_PICKUP also resolves to null, nothing is played; its lookup is
                     // cached like any other key.
                     Sound fallback = resolveSound("ORB_PICKUP"); // 尝试用经验球音效
                     if (fallback != null) {
                         player.playSound(player.getLocation(), fallback, 1.0f, pitch);
                     }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // 兜底 catch，记录播放失败
            String logMsg = plugin.messages.getMessage("log-sound-play-failed", "sound", soundKey, "error", e.getMessage());
            plugin.getLogger().warning(logMsg);
        }
    }
}
