package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * 消息管理器
 * <p>
 * 从配置文件读取消息（缺失时回退到内置 messages.yml），替换占位符并转换 '&' 颜色码。
 * <p>
 * messages.yml 作为默认资源直接以 UTF-8 字节流读取，然后通过 ConfigLoader 统一
 * 剥离补充平面字符。
 */
public final class Messages {

    private final Yupay plugin;
    private final FileConfiguration config;
    private final FileConfiguration defaultMessages;

    /**
     * 构造消息管理器
     *
     * @param plugin 插件实例
     * @param configFile 配置文件
     */
    public Messages(Yupay plugin, File configFile) {
        this.plugin = plugin;
        // 通过 ConfigLoader 加载配置文件
        this.config = ConfigLoader.loadConfig(configFile);
        // 以字节流读取内置 messages.yml
        this.defaultMessages = loadResource("messages.yml");
    }

    /**
     * 从资源文件加载 YAML 配置，剥离补充平面字符后返回 FileConfiguration。
     *
     * @param resourcePath 资源文件路径
     * @return FileConfiguration 对象，如果加载失败则返回空配置对象
     */
    private FileConfiguration loadResource(String resourcePath) {
        try {
            // A missing resource yields an empty configuration with a warning, so every lookup
            // then falls back to the missing-message text.
            try (InputStream is = plugin.getResource(resourcePath)) {
                if (is == null) {
                    plugin.getLogger().warning("未找到资源文件: " + resourcePath);
                    return new YamlConfiguration();
                }
                
                // 以字节流读取，转为 UTF-8 字符串后剥离补充平面字符
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                int n;
                while ((n = is.read(tmp)) != -1) {
                    bos.write(tmp, 0, n);
                }
                // Decoded as UTF-8 explicitly, so the platform default charset does not affect the
                // bundled file.
                String raw = bos.toString(StandardCharsets.UTF_8.name());
                // Supplementary characters are removed before YAML parsing, so they never reach
                // the parsed messages.
                raw = ConfigLoader.stripSupplementaryChars(raw);
                
                return YamlConfiguration.loadConfiguration(new StringReader(raw));
            }
        } catch (Exception e) {
            plugin.getLogger().severe("加载资源文件失败: " + resourcePath + " - " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * 获取消息
     *
     * @param key 消息键名
     * @param args 占位符参数（键值对）
     * @return 处理后的消息字符串
     */
    public String getMessage(String key, Object... args) {
        // 从配置文件获取
        String message = config.getString(key);
        
        // 如果配置文件没有，使用默认消息
        if (message == null) {
            // Only a null (missing) key falls back. A key set to an empty string in the user file
            // skips the default and becomes the missing-message text below.
            message = defaultMessages.getString(key);
        }
        
        if (message == null || message.isEmpty()) {
            return "&c消息缺失: " + key;
        }

        // 替换占位符 {key} -> value，遍历 args 成对查找
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(message);
        StringBuffer result = new StringBuffer();
        
        while (matcher.find()) {
            String placeholderKey = matcher.group(1);
            // A placeholder with no matching key is replaced by an empty string, not kept as is.
            // For example, "{amount}" with no args disappears.
            String replacement = "";
            
            // 在 args 中查找匹配的键（格式：key1, value1, key2, value2, ...）
            for (int i = 0; i < args.length; i += 2) {
                if (i + 1 < args.length && placeholderKey.equals(String.valueOf(args[i]))) {
                    replacement = String.valueOf(args[i + 1]);
                    break;
                }
            }
            
            // 转义替换内容中的特殊字符（$ 和 \）后再追加
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        message = result.toString();

        return message;
    }

    /**
     * 发送带前缀的消息
     *
     * @param sender 命令发送者
     * @param key 消息键名
     * @param args 占位符参数
     */
    public void sendPrefixed(CommandSender sender, String key, Object... args) {
        // The prefix goes through the same fallback, so an unset prefix adds "&c消息缺失: prefix" in
        // front of every message.
        String prefix = getMessage("prefix");
        String message = getMessage(key, args);
        // Colors are translated after joining, so codes from the prefix carry into the message
        // unless the message resets them.
        String fullMessage = prefix + message;
        sender.sendMessage(translateColors(fullMessage));
    }

    /**
     * 发送无前缀消息
     *
     * @param sender 命令发送者
     * @param key 消息键名
     * @param args 占位符参数
     */
    public void sendPlain(CommandSender sender, String key, Object... args) {
        String message = getMessage(key, args);
        sender.sendMessage(translateColors(message));
    }

    /**
     * 获取去除颜色代码的消息
     *
     * @param key 消息键名
     * @param args 占位符参数
     * @return 处理后的消息（去除 & 颜色代码）
     */
    public String getPlainMessage(String key, Object... args) {
        String message = getMessage(key, args);
        // 去除 & 颜色代码
        return message.replaceAll("&[0-9a-fk-or]", "");
    }

    /**
     * 转换颜色代码
     * <p>
     * 将配置文件中的 '&' 用作前缀，将其转换为有效的 Minecraft 颜色代码 '§'
     *
     * @param text 原始文本
     * @return 转换后的文本；文本为 null 或空时返回空字符串
     */
    public static String translateColors(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Only '&' followed by a valid code character is converted, so a lone '&' in text is kept.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
