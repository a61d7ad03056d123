/*
 * Downloads Maven JARs into a libs folder under the plugin's data folder, checks each against the
 * SHA-256 or SHA-1 hash published next to it in the repository, and adds verified JARs to the
 * plugin's class loader. resolveLibrary builds the artifact URL from coordinates in the form
 * LIBRARIES uses. It reuses a cached file if that file still verifies, and otherwise downloads the
 * JAR, following redirects by hand. verifyJar gets the expected hash through fetchChecksum and
 * compares it with the result of computeDigest. Both network paths share openConnection's timeouts
 * and its disabled redirect following. A caller resolves a library first and only then passes the
 * returned file to addToClassLoader, which needs a URLClassLoader behind the plugin.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.Yupay;

/**
 * 负责在运行时自动下载并加载运行所需的外部 Maven 库。
 *
 * <p>工作流程：
 * <ol>
 *   <li>{@link #resolveLibrary} 复用或下载本地 JAR 并校验 —— 涉及网络请求，不宜在主线程调用</li>
 *   <li>{@link #addToClassLoader(File)} 将 JAR 注入插件类加载器</li>
 * </ol>
 *
 * <p>校验机制：
 * <ul>
 *   <li>缓存命中时：校验本地已有 JAR 的完整性（防止文件被意外损坏）</li>
 *   <li>缓存未命中时：下载后再次校验</li>
 *   <li>算法优先级：SHA-256（从仓库获取 .sha256 文件）→ SHA-1（从仓库获取 .sha1 文件）；两者均无法获取时拒绝加载</li>
 *   <li>校验失败：删除文件，记录错误日志，不加载该库</li>
 * </ul>
 *
 * <p><b>找不到类的排查方法：</b>
 * 运行时若出现 {@code ClassNotFoundException} 或 {@code NoClassDefFoundError}，
 * 请检查 {@code [LibraryLoader] ✗ 注入类加载器失败} 的错误日志
 * （见 {@link #addToClassLoader} 的 Java 9+ 说明）。
 */
public final class LibraryLoader {

    // ── 依赖库列表 ────────────────────────────────────────────────────────────
    //
    // 格式：{ groupId, artifactId, version, repoBaseUrl }
    //
    // repoBaseUrl 须以 '/' 结尾；下载地址由以下部分拼合而成：
    //   repoBaseUrl + groupId(点换斜线) + "/" + artifactId + "/" + version
    //                + "/" + artifactId + "-" + version + ".jar"
    // ─────────────────────────────────────────────────────────────────────────
    public static final String[][] LIBRARIES = {
            {
                    "org.jboss.logging",
                    "jboss-logging", "3.4.3.Final",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "org.wildfly.common",
                    "wildfly-common", "1.7.0.Final",
                    "https://repo1.maven.org/maven2/"
            },

            // ── io.smallrye.common ────────────────────────────────────────
            {
                    "io.smallrye.common",
                    "smallrye-common-annotation", "2.6.0",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "io.smallrye.common",
                    "smallrye-common-cpu", "2.6.0",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "io.smallrye.common",
                    "smallrye-common-function", "2.6.0",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "io.smallrye.common",
                    "smallrye-common-constraint", "2.6.0",
                    "https://repo1.maven.org/maven2/"
            },

            // ── org.jboss.threads ─────────────────────────────────────────
            {
                    "org.jboss.threads",
                    "jboss-threads", "3.7.0.Final",
                    "https://repo1.maven.org/maven2/"
            },

            // ── org.jboss.xnio ────────────────────────────────────────────
            {
                    "org.jboss.xnio",
                    "xnio-api", "3.8.16.Final",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "org.jboss.xnio",
                    "xnio-nio", "3.8.16.Final",
                    "https://repo1.maven.org/maven2/"
            },

            // ── io.undertow ───────────────────────────────────────────────
            {
                    "io.undertow",
                    "undertow-core", "2.3.18.Final",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.github.wechatpay-apiv3 ───────────────────────────────
            {
                    "com.github.wechatpay-apiv3",
                    "wechatpay-java", "0.2.17",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "com.github.wechatpay-apiv3",
                    "wechatpay-java-core", "0.2.17",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.squareup.okhttp3 ──────────────────────────────────────
            {
                    "com.squareup.okhttp3",
                    "okhttp", "5.0.0-alpha.14",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "com.squareup.okio",
                    "okio-jvm", "3.17.0",
                    "https://repo1.maven.org/maven2/"
            },

            // ── org.jetbrains.kotlin ──────────────────────────────────────
            {
                    "org.jetbrains.kotlin",
                    "kotlin-stdlib", "2.3.20",
                    "https://repo1.maven.org/maven2/"
            },

            // ── org.slf4j ─────────────────────────────────────────────────
            {
                    "org.slf4j",
                    "slf4j-api",
                    "2.0.17",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "org.slf4j",
                    "slf4j-nop",
                    "2.0.17",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.alipay.sdk ────────────────────────────────────────────
            {
                    "com.alipay.sdk",
                    "alipay-sdk-java", "4.40.734.ALL",
                    "https://repo1.maven.org/maven2/"
            },
            {
                    "commons-logging",
                    "commons-logging", "1.3.6",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.google.zxing ──────────────────────────────────────────
            {
                    "com.google.zxing",
                    "core", "3.5.3",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.mysql ─────────────────────────────────────────────────
            {
                    "com.mysql",
                    "mysql-connector-j", "9.6.0",
                    "https://repo1.maven.org/maven2/"
            },

            // ── org.xerial（SQLite）────────────────────────────────────────
            {
                    "org.xerial",
                    "sqlite-jdbc", "3.51.3.0",
                    "https://repo1.maven.org/maven2/"
            },

            // ── com.zaxxer ────────────────────────────────────────────────
            {
                    "com.zaxxer",
                    "HikariCP", "4.0.3",
                    "https://repo1.maven.org/maven2/"
            },
    };

    /**
     * Kept as JavaPlugin so addToClassLoader can reach the class loader that loaded the plugin's
     * class.
     */
    private final JavaPlugin plugin;
    /**
     * Directory for cached JARs, the data folder plus libs; nothing here creates it, so it must
     * exist before a download, otherwise opening the output file fails and resolveLibrary returns
     * null.
     */
    public final File       libDir;
    public final Logger     logger;

    /**
     * Takes the concrete plugin class but uses only JavaPlugin members from it: the data folder,
     * the logger and, later, the class loader.
     */
    public LibraryLoader(Yupay plugin) {
        this.plugin = plugin;
        this.libDir = new File(plugin.getDataFolder(), "libs");
        this.logger = plugin.getLogger();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 核心方法
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 确保指定依赖库在本地存在并通过完整性校验，返回 JAR 文件。
     *
     * <p>流程：
     * <ol>
     *   <li>若本地已存在 JAR：从仓库获取 SHA-256（降级 SHA-1）校验；
     *       校验通过 → 直接返回；校验失败 → 删除文件并重新下载</li>
     *   <li>若本地不存在：下载到 libs 目录后校验；校验失败 → 删除并返回 {@code null}</li>
     * </ol>
     *
     * <p><b>此方法涉及网络请求，若在主线程调用，可能造成服务器卡顿。</b>
     *
     * @param groupId    Maven groupId，如 {@code "org.apache.kafka"}
     * @param artifactId Maven artifactId，如 {@code "kafka"}
     * @param version    版本号，如 {@code "3.0.0"}
     * @param repoUrl    仓库根地址，须以 {@code '/'} 结尾，如 {@code "https://repo1.maven.org/maven2/"}
     * @return 下载并校验通过的 JAR 文件；下载或校验失败时返回 {@code null}
     */
    public File resolveLibrary(String groupId, String artifactId, String version, String repoUrl) {
        // The file name acts as the cache key, so a changed version gets a new file name and an
        // older cached JAR is never reused for it.
        String jarName = artifactId + "-" + version + ".jar";
        File   jarFile = new File(libDir, jarName);
        // Dots in the groupId become path separators; for example org.jboss.logging,
        // jboss-logging, 3.4.3.Final gives
        // org/jboss/logging/jboss-logging/3.4.3.Final/jboss-logging-3.4.3.Final.jar appended to
        // repoUrl, which is why repoUrl must end with a slash.
        String jarUrl  = repoUrl
                + groupId.replace('.', '/')
                + '/' + artifactId
                + '/' + version
                + '/' + jarName;

        // ── 快速路径：本地已有合法的 JAR，跳过下载 ────────────────────────
        if (jarFile.exists() && jarFile.length() > 0) {
            // A zero-length file is treated as missing and goes straight to the download, which
            // overwrites it.
            logger.info("[LibraryLoader] 缓存命中，校验完整性：" + jarName);
            try {
                // Any IOException here, including failure to reach either checksum file, discards
                // the cached copy and falls through to a fresh download.
                verifyJar(jarFile, jarUrl);
                logger.info("[LibraryLoader] ✓ 校验通过（缓存）：" + jarName);
                return jarFile;
            } catch (IOException e) {
                logger.warning("[LibraryLoader] ✗ 缓存校验失败，将重新下载：" + jarName);
                logger.warning("[LibraryLoader]   原因：" + e.getMessage());
                //noinspection ResultOfMethodCallIgnored
                jarFile.delete();
            }
        }

        logger.info("[LibraryLoader] 下载中：" + jarName + "  ←  " + jarUrl);

        // ── 手动跟随重定向（最多 5 次）─────────────────────────────────────
        String currentUrl = jarUrl;
        // The loop below makes at most maxRedirects + 1 requests: with 5, five redirects are
        // followed, and a sixth redirect response ends the loop and reaches the limit exception.
        int    maxRedirects = 5;

        try {
            for (int i = 0; i <= maxRedirects; i++) {
                // Each hop opens a new connection with redirect following disabled, so 3xx
                // responses arrive here instead of being followed silently.
                HttpURLConnection connection = openConnection(currentUrl);
                int code = connection.getResponseCode();

                // 301, 302, 303, 307 and 308 are all handled alike: the next request is a plain
                // GET to the Location value.
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String redirectUrl = connection.getHeaderField("Location");
                    // The body of a redirect response is not needed, so the connection is released
                    // before the next hop.
                    connection.disconnect();
                    if (redirectUrl == null || redirectUrl.isEmpty()) {
                        throw new IOException("重定向响应缺少 Location 头（HTTP " + code + "）");
                    }
                    // 处理相对重定向路径
                    if (!redirectUrl.startsWith("http")) {
                        // A Location that does not start with http, such as one beginning with a
                        // slash, is resolved against the current URL and keeps its scheme and
                        // host; absolute http and https values pass through unchanged.
                        redirectUrl = new URL(new URL(currentUrl), redirectUrl).toString();
                    }
                    currentUrl = redirectUrl;
                    continue;
                }

                // Any other status, such as 404 for a missing artifact, aborts the download
                // through the outer catch.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + "：" + currentUrl);
                }

                // ── 写入文件 ──────────────────────────────────────────────
                try (InputStream  in  = new BufferedInputStream(connection.getInputStream(), 65536);
                     OutputStream out = new FileOutputStream(jarFile)) {
                    // Copies in 64 KB chunks so a large JAR is never held in memory whole;
                    // FileOutputStream truncates any earlier file with the same name.
                    byte[] buf = new byte[65536];
                    int    n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Runs whether the copy succeeds or throws; a thrown write error then reaches
                    // the outer catch, which deletes the partial file.
                    connection.disconnect();
                }

                // Size is logged in whole kilobytes, for example 60,000 bytes logs as 58 KB.
                logger.info("[LibraryLoader] ✓ 下载完成：" + jarName
                        + "（" + (jarFile.length() / 1024) + " KB）");
                // ── 下载后再次校验，防止下载过程中文件损坏或被篡改 ──────────
                try {
                    // Checksum URLs are derived from the original jarUrl, not from the final
                    // redirected URL, and fetchChecksum does not follow redirects, so a checksum
                    // reachable only through a redirect counts as unavailable.
                    verifyJar(jarFile, jarUrl);
                    logger.info("[LibraryLoader] ✓ 校验通过（新下载）：" + jarName);
                    return jarFile;
                } catch (IOException e) {
                    // Unlike the cache path, a failed check after a fresh download is not retried;
                    // the file is removed and null returned.
                    logger.severe("[LibraryLoader] ✗ 下载后校验失败，拒绝加载：" + jarName);
                    logger.severe("[LibraryLoader]   原因：" + e.getMessage());
                    deleteFile(jarFile);
                    return null;
                }
            }
            // Reached only when every allowed request returned a redirect.
            throw new IOException("重定向次数超过上限（" + maxRedirects + "），最终 URL：" + currentUrl);

        } catch (Exception e) {
            // Catches connection errors, non-200 statuses, the redirect limit and write failures
            // alike; each ends with no file left behind and a null result.
            logger.severe("[LibraryLoader] ✗ 下载失败：" + jarUrl);
            logger.severe("[LibraryLoader]   原因：" + e.getMessage());
            deleteFile(jarFile);
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 完整性校验
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 校验 {@code jarFile} 的完整性。
     *
     * <p>优先尝试 SHA-256（{@code .sha256}），降级到 SHA-1（{@code .sha1}）。
     * 若两者均无法从仓库获取，抛出 {@link IOException}（拒绝加载未经校验的文件）。
     *
     * @param jarFile 已下载的本地 JAR
     * @param jarUrl  JAR 在仓库中的完整 URL（校验文件 URL 由此衍生）
     * @throws IOException 哈希不匹配，或无法从仓库获取任何校验文件
     */
    private static void verifyJar(File jarFile, String jarUrl) throws IOException {
        // 校验算法优先级：SHA-256 优先，SHA-1 降级
        String[][] algorithms = {
                {"SHA-256", ".sha256"},
                {"SHA-1",   ".sha1"},
        };

        // Stays null until a checksum file is fetched; the first algorithm whose file can be
        // fetched is the one used.
        Checksum checksum = null;
        IOException lastError = null;

        // Tried in order, and a fetched SHA-256 hash decides the outcome, so a SHA-256 mismatch is
        // never retried with SHA-1.
        for (String[] alg : algorithms) {
            String algorithm = alg[0];
            String suffix    = alg[1];
            try {
                String expectedHash = fetchChecksum(jarUrl + suffix);
                checksum = new Checksum(algorithm, expectedHash);
                break;
            } catch (IOException e) {
                // Only fetch failures are recorded; when both attempts fail, this holds the SHA-1
                // error.
                lastError = e;
            }
        }

        // A file that cannot be verified is rejected rather than accepted, and the callers handle
        // that exactly like a hash mismatch.
        if (checksum == null) {
            throw new IOException(
                    "无法从仓库获取任何校验文件：" + jarUrl
                            + "\n  最后一次错误：" + (lastError != null ? lastError.getMessage() : "未知"),
                    lastError
            );
        }

        String actualHash = computeDigest(jarFile, checksum.algorithm);
        // Both hashes are already lowercase; the case-insensitive comparison also tolerates an
        // expected hash in any case.
        if (!checksum.expectedHash.equalsIgnoreCase(actualHash)) {
            throw new IOException(
                    checksum.algorithm + " 不匹配！"
                            + "\n  期望（仓库）：" + checksum.expectedHash
                            + "\n  实际（本地）：" + actualHash
                            + "\n  文件可能已损坏或被篡改："
                            + jarFile.getAbsolutePath()
            );
        }
    }

    /**
     * 从 {@code checksumUrl} 获取纯文本哈希字符串。
     *
     * <p>仓库返回的 {@code .sha256} / {@code .sha1} 文件内容为
     * "hash  filename" 格式（或仅有 hash），取第一个空白前的部分即可。
     *
     * @throws IOException HTTP 非 200、响应为空、或网络错误
     */
    private static String fetchChecksum(String checksumUrl) throws IOException {
        // Declared outside the try so the finally block can disconnect even when the request or
        // read throws.
        HttpURLConnection conn = null;
        try {
            conn = openConnection(checksumUrl);
            int code = conn.getResponseCode();
            // Redirects are not followed here, so any 3xx status fails like a 404 and lets
            // verifyJar move on to the next algorithm.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("获取校验文件失败，HTTP " + code + "：" + checksumUrl);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is read; it is trimmed, split on any run of whitespace, and
                // its first token lowercased, so a line of hash, two spaces and a file name, or a
                // bare hash, both yield just the hash.
                String line = reader.readLine();
                if (line == null || line.trim().isEmpty()) {
                    throw new IOException("校验文件为空：" + checksumUrl);
                }
                // 格式：hash  filename 或仅 hash
                return line.trim().split("\\s+")[0].toLowerCase();
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 以流式方式计算文件的摘要哈希（不将大文件全部读入内存）。
     *
     * @param file      目标文件
     * @param algorithm 摘要算法，如 {@code "SHA-256"} 或 {@code "SHA-1"}
     * @return 小写十六进制摘要字符串
     * @throws IOException 文件读取失败，或当前 JVM 不支持该算法
     */
    private static String computeDigest(File file, String algorithm) throws IOException {
        MessageDigest md;
        try {
            // Every Java platform must support SHA-256 and SHA-1, so the exception below matters
            // only for other algorithm names.
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("当前 JVM 不支持算法：" + algorithm, e);
        }
        // Feeds the digest in 64 KB chunks, so memory use does not grow with the size of the JAR.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 65536)) {
            byte[] buf = new byte[65536];
            int    n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        byte[] digest = md.digest();
        // Two hex characters per byte: the 32 bytes of SHA-256 give 64 characters and the 20 bytes
        // of SHA-1 give 40.
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // %02x prints a negative byte as its unsigned value, so (byte) -1 becomes ff and every
            // byte keeps exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 打开 HTTP 连接，配置统一超时与 User-Agent。
     * 不自动跟随重定向，由调用方手动处理。
     */
    private static HttpURLConnection openConnection(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // resolveLibrary handles redirects itself, counting hops and resolving relative Location
        // values; fetchChecksum instead treats them as failures.
        conn.setInstanceFollowRedirects(false);
        // Allows 15 seconds to connect and 60 seconds between reads; a stalled transfer raises
        // SocketTimeoutException, which is an IOException and goes to the callers' failure
        // handling.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("User-Agent", "YuPay-LibraryLoader/1.0");
        return conn;
    }

    /**
     * Called on failure paths, where the file may never have been created; in that case it does
     * nothing.
     */
    private static void deleteFile(File f) {
        if (f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    /**
     * 将 {@code jar} 注入当前插件的 ClassLoader（通过反射调用 {@code addURL}）。
     *
     * <p><b>Java 9+：</b>若反射访问被模块系统拒绝（{@code InaccessibleObjectException}），
     * 需在启动脚本中添加 JVM 参数：
     * {@code --add-opens java.base/java.net=ALL-UNNAMED}
     *
     * @return {@code true} 注入成功；{@code false} 注入失败
     */
    public boolean addToClassLoader(File jar) {
        try {
            // Works only when the plugin's class loader is a URLClassLoader; otherwise the
            // ClassCastException is caught below and false is returned.
            URLClassLoader cl = (URLClassLoader) plugin.getClass().getClassLoader();
            // addURL is protected in URLClassLoader, hence the reflective lookup and the
            // setAccessible call.
            Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addUrlMethod.setAccessible(true);
            // URLs are searched in the order they were added, so JARs injected earlier are
            // consulted first for a class found in several of them.
            addUrlMethod.invoke(cl, jar.toURI().toURL());
            return true;
        } catch (Exception e) {
            logger.severe("[LibraryLoader] ✗ 注入类加载器失败：" + jar.getName());
            logger.severe("[LibraryLoader]   原因：" + e.getMessage());
            // 模块系统拒绝反射访问时，给出额外提示
            String cause = e.getClass().getSimpleName();
            // Matches on the simple name, so the code needs no reference to a type that does not
            // exist before Java 9.
            if (cause.equals("InaccessibleObjectException")) {
                logger.severe("[LibraryLoader]   Java 9+ 解决方案：在启动脚本中添加 JVM 参数：");
                logger.severe("[LibraryLoader]     --add-opens java.base/java.net=ALL-UNNAMED");
            }
            return false;
        }
    }
}
