/*
 * Loads a YAML file into a Bukkit configuration without throwing: a missing, unreadable or
 * unparsable file yields an empty YamlConfiguration. The whole file is first read as UTF-8 text
 * and then parsed from that string. If the parser's message points at disallowed characters,
 * stripSupplementaryChars removes every code point above U+FFFF, the cleaned text overwrites the
 * file, and parsing is retried once on the cleaned string.
 */
package app.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * 配置文件加载工具类
 * 统一处理配置文件加载、特殊字符清洗和文件修复
 */
public final class ConfigLoader {
    
    /**
     * 安全加载配置文件
     * 
     * @param file 配置文件
     * @return 加载成功的配置对象 (失败返回空配置)
     */
    public static FileConfiguration loadConfig(File file) {
        // A missing file is not created; the caller just gets an empty configuration.
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        
        String content;
        // Reading into a string, rather than handing the file to the parser, keeps the raw text
        // available for cleaning and rewriting below.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            content = sb.toString();
        } catch (IOException e) {
            Yupay.getInstance().getLogger().log(Level.SEVERE, "读取配置文件失败: " + file.getName(), e);
            return new YamlConfiguration();
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(content);
            return config;
        } catch (InvalidConfigurationException e) {
            // The cleanup path is chosen only by matching these two phrases in the parser's
            // message; any other syntax error, or a null message, falls through to the plain
            // failure log.
            boolean isUnicodeIssue = e.getMessage() != null && 
                    (e.getMessage().contains("special characters are not allowed") || 
                     e.getMessage().contains("unacceptable character"));

            if (isUnicodeIssue) {
                Yupay.getInstance().getLogger().warning("检测到配置文件含有不兼容字符，正在尝试修复: " + file.getName());
                
                // 清洗字符
                String sanitized = stripSupplementaryChars(content);
                
                // 写回文件
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                    // If this write fails, the cleaned string is still parsed below, so the
                    // returned configuration can differ from the file left on disk.
                    writer.write(sanitized);
                    Yupay.getInstance().getLogger().info("已修复配置文件: " + file.getName());
                } catch (IOException ioe) {
                    Yupay.getInstance().getLogger().severe("写回修复文件失败: " + file.getName());
                }
                
                // 重试加载
                YamlConfiguration retryConfig = new YamlConfiguration();
                try {
                    // Only one retry is made; a second failure gives an empty configuration
                    // instead of another cleanup.
                    retryConfig.loadFromString(sanitized);
                    return retryConfig;
                } catch (InvalidConfigurationException e2) {
                    Yupay.getInstance().getLogger().severe("修复后仍无法加载: " + file.getName());
                    return new YamlConfiguration();
                }
            }
            
            Yupay.getInstance().getLogger().log(Level.SEVERE, "加载配置文件失败: " + file.getName() + " - " + e.getMessage(), e);
            return new YamlConfiguration();
        }
    }
    
    /**
     * 移除 emoji 等补充平面字符
     * 
     * @param s 原字符串
     * @return 清洗后的字符串
     */
    public static String stripSupplementaryChars(String s) {
        // Null becomes an empty string. Code points at or below U+FFFF are kept, including lone
        // surrogate units; for example 'a', U+1F600, 'b' comes out as "ab".
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().forEach(codePoint -> {
            if (codePoint <= 0xFFFF) {
                sb.append((char) codePoint);
            }
        });
        return sb.toString();
    }
}
