/*
 * Acts as the main class of a Bukkit plugin that creates payment orders and shows players a QR
 * code for them. onLoad adds runtime libraries to the class loader. onEnable then loads and
 * migrates config and messages, hooks optional plugins, opens the database (pooled or direct),
 * creates the schema and repositories, starts the payment manager and registers commands.
 * processPayment checks limits on the calling thread and writes the order and fetches payment data
 * on an async task. It then hands the QR output back to the main thread. The static instance, the
 * public repositories and orderMapIds are shared with the command and handler classes, so they are
 * only usable after onEnable has finished.
 */
package org.draridex.yupay;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.papi.PayPlaceholder;

import app.util.BanRepository;
import app.util.ConfigMigrator;
import app.util.Database;
import app.util.ItemRewardHandler;
import app.util.LevelRecordRepository;
import app.util.LibraryLoader;
import app.util.MapLockManager;
import app.util.Messages;
import app.util.PayCommand;
import app.util.PaymentManager;
import app.util.PaymentMethod;
import app.util.PaymentRepository;
import app.util.QrMaps;
import app.util.RewardHandler;
import app.util.SoundUtils;
import app.util.StartupTasks;
import app.util.TopCommand;
import app.util.TotalCommand;
import app.util.YupayCommand;

public final class Yupay extends JavaPlugin {
    /**
     * Maps each order id to the id of the QR map item made for it. It is filled only in the map
     * branch of processPayment, on the main thread. The concurrent map also allows lookups from
     * other threads.
     */
    public final Map<String, Integer> orderMapIds = new ConcurrentHashMap<>();
    /**
     * Assigned at the start of onEnable and stays null before that, so getInstance must not be
     * relied on during onLoad.
     */
    private static Yupay instance;

    // 数据库
    private Database database;
    /**
     * The three repositories are built only after the connection test and table creation succeed.
     * If database setup fails they stay null and the plugin disables itself.
     */
    public PaymentRepository orderStore;
    public LevelRecordRepository executionStore;
    public BanRepository banStore;

    // 支付管理器
    private PaymentManager paymentManager;

    // 经济系统
    public Economy economy = null;
    /**
     * Each economy hook stays null when its plugin is absent, so callers must null-check whichever
     * one economyType selects.
     */
    public PlayerPointsAPI playerPointsApi = null;
    /**
     * Lowercased value of economy.type, default "vault". reloadPlugin compares the new value
     * against it to decide whether to hook the economy again.
     */
    public String economyType;

    public Messages messages;  // 消息管理器
    /**
     * Chosen once in onEnable by createRewardHandler. reloadPlugin does not rebuild it, and
     * onDisable calls its onReload.
     */
    public RewardHandler rewardHandler; // 模式分发器

    /**
     * Runs before onEnable, so jars added to the class loader here are already available when the
     * database and reward setup in onEnable run.
     */
    @Override
    public void onLoad() {
        // 初始化数据目录
        this.getDataFolder().mkdirs();

        // 加载运行时依赖
        LibraryLoader loader = new LibraryLoader(this);
        // Ends up true only if every LIBRARIES entry is resolved and added. A libs directory that
        // cannot be created counts as failure without attempting any entry.
        boolean loaded;
        // mkdirs is attempted only when the directory is missing. A missing directory that still
        // cannot be created skips the whole download loop.
        if (!loader.libDir.exists() && !loader.libDir.mkdirs()) {
            loader.logger.severe("[LibraryLoader] 无法创建 libs 目录：" + loader.libDir.getAbsolutePath());
            loaded = false;
        } else {
            int total = LibraryLoader.LIBRARIES.length;
            int loadedCount = 0;
            loader.logger.info("[LibraryLoader] 开始加载运行时依赖（共 " + total + " 个）...");
            // Each entry is a four-string array passed by position to resolveLibrary. A null jar
            // or a false from addToClassLoader only leaves loadedCount unchanged, so one bad entry
            // does not stop the rest.
            for (String[] library : LibraryLoader.LIBRARIES) {
                File jar = loader.resolveLibrary(library[0], library[1], library[2], library[3]);
                if (jar != null && loader.addToClassLoader(jar)) {
                    loadedCount++;
                }
            }
            // With six entries and one failure, for example, loadedCount is 5 and the log shows
            // 5/6, so loaded becomes false.
            if (loadedCount == total) {
                loader.logger.info("[LibraryLoader] 全部依赖加载完毕（" + loadedCount + "/" + total + "）");
                loaded = true;
            } else {
                loader.logger.severe("[LibraryLoader] 部分依赖加载失败（" + loadedCount + "/" + total
                        + "），插件功能可能受限，请检查网络连接后重启服务器。");
                loaded = false;
            }
        }

        // The plugin is deliberately left enabled. Code that needs a missing class fails later
        // instead, and createRewardHandler, for example, catches that and falls back.
        if (!loaded) {
            // 依赖加载失败：输出醒目警告，但不禁用插件
            getLogger().severe("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            getLogger().severe(" YuPay 依赖库加载不完整，部分功能可能无法正常使用。");
            getLogger().severe(" 请检查服务器网络连接，然后重启服务器重试。");
            getLogger().severe("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    /**
     * Order matters here. messages must exist before the economy hooks log through it, the economy
     * hooks run before createRewardHandler, and an early return on database failure skips the
     * payment manager, sounds and command registration.
     */
    @Override
    public void onEnable() {
        instance = this;

        // 加载配置文件：消息文件
        saveDefaultConfig();  // 确保config.yml存在
        // The file name comes from messages-file. The bundled messages.yml is saved only when
        // missing, with replace false, so existing edits are never overwritten.
        File messagesFile = new File(this.getDataFolder(), getConfig().getString("messages-file", "messages.yml"));
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messages = new Messages(this, messagesFile);

        // A true result means config.yml was changed on disk. reloadConfig makes getConfig reflect
        // the migrated keys before messages-file is read again.
        if (ConfigMigrator.updateConfig(this, new File(this.getDataFolder(), "config.yml"), "config.yml", "config-version", messages)) {
            reloadConfig();
            // 重新加载消息器，因为 messages-file 配置可能已变更
            String newMessagesFileName = getConfig().getString("messages-file", "messages.yml");
            messagesFile = new File(this.getDataFolder(), newMessagesFileName);
            messages = new Messages(this, messagesFile);
        }

        // Runs after the config migration so it targets whichever messages file is now configured.
        // It uses its own version key, and Messages is rebuilt so the newly added keys become
        // visible.
        if (ConfigMigrator.updateConfig(this, messagesFile, "messages.yml", "messages-version", messages)) {
            // 重新加载消息器
            messages = new Messages(this, messagesFile);
        }

        // Constructed only for its side effects; the reference is not kept.
        new StartupTasks(this);

        // 创建密钥与证书目录
        final File pems = new File(this.getDataFolder(), "pems");
        final File certs = new File(this.getDataFolder(), "certs");
        // mkdirs is harmless when the directories already exist.
        pems.mkdirs();
        certs.mkdirs();

        // The placeholder expansion is created and registered only when PlaceholderAPI is
        // installed.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PayPlaceholder(this).register();
            getLogger().info(messages.getPlainMessage("papi-enabled"));
        } else {
            getLogger().warning(messages.getPlainMessage("papi-not-found"));
        }

        // ProtocolLib 可用性校验
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            // Without ProtocolLib a configured "map" output mode is rewritten to "link" in memory.
            // saveConfig then writes the config file whether or not that changed anything.
            getLogger().warning(messages.getPlainMessage("no-protocal-lib"));
            // 回退处理：若当前默认模式为 map，自动降级为 link
            if (getQrOutputMode().equalsIgnoreCase("map")) {
                getConfig().set("qrcode.default-output-mode", "link");
            }
            saveConfig();
        }

        // 经济系统初始化
        setupVaultEconomy();
        // Both economies are hooked regardless of economyType, so either API may be ready.
        // reloadPlugin later hooks only the newly selected one.
        setupPlayerPoints();
        rewardHandler = createRewardHandler();

        // 初始化数据库
        try {
            // Database reads the type and table names from config. connection-pool.enabled decides
            // whether a HikariDataSource is stored in database.dataSource or connections are
            // opened directly via openConnection.
            this.database = new Database(this);

            if (database.plugin.getConfig().getBoolean("database.connection-pool.enabled", false)) {
                // 连接池模式
                HikariConfig hikariConfig = new HikariConfig();
                // Only mysql and sqlite are accepted, compared case-insensitively. Any other type
                // throws SQLException, which the outer catch turns into disabling the plugin.
                if (database.databaseType.equalsIgnoreCase("mysql")) {
                    hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    String jdbcUrl = database.buildMysqlUrl();
                    String username = database.plugin.getConfig().getString("database.mysql.username");
                    String password = database.plugin.getConfig().getString("database.mysql.password");
                    hikariConfig.setJdbcUrl(jdbcUrl);
                    hikariConfig.setUsername(username);
                    hikariConfig.setPassword(password);
                } else {
                    if (!database.databaseType.equalsIgnoreCase("sqlite")) {
                        throw new SQLException("不支持的数据库类型: " + database.databaseType);
                    }
                    hikariConfig.setDriverClassName("org.sqlite.JDBC");
                    File dataFolder = database.plugin.getDataFolder();
                    if (!dataFolder.exists()) {
                        dataFolder.mkdirs();
                    }
                    // SQLite uses data.db in the plugin data folder with no credentials. The
                    // prepared-statement cache properties are set only in this branch.
                    hikariConfig.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath());
                    hikariConfig.setUsername(null);
                    hikariConfig.setPassword(null);
                    hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
                    hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
                    hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
                }
                // Pool defaults are max 10 connections and 5 idle, a 30000 ms connection timeout,
                // a 600000 ms (10 min) idle timeout and a 1800000 ms (30 min) max lifetime. The
                // 60000 ms leak threshold makes the pool log a warning for any connection held
                // longer than 60 s.
                hikariConfig.setMaximumPoolSize(database.plugin.getConfig().getInt("database.connection-pool.max-pool-size", 10));
                hikariConfig.setMinimumIdle(database.plugin.getConfig().getInt("database.connection-pool.min-idle", 5));
                hikariConfig.setConnectionTimeout(database.plugin.getConfig().getLong("database.connection-pool.connection-timeout", 30000L));
                hikariConfig.setIdleTimeout(database.plugin.getConfig().getLong("database.connection-pool.idle-timeout", 600000L));
                hikariConfig.setMaxLifetime(database.plugin.getConfig().getLong("database.connection-pool.max-lifetime", 1800000L));
                hikariConfig.setConnectionTestQuery("SELECT 1");
                hikariConfig.setLeakDetectionThreshold(60000L);
                database.dataSource = new HikariDataSource(hikariConfig);

                // 测试数据库连接
                try (Connection connection = database.dataSource.getConnection(); Statement statement = connection.createStatement()) {
                    statement.execute("SELECT 1");
                }
                database.plugin.getLogger().info(database.databaseType + "数据库连接池初始化成功");
            } else {
                // 测试数据库连接
                try (Connection connection = database.openConnection(); Statement statement = connection.createStatement()) {
                    statement.execute("SELECT 1");
                }
                database.plugin.getLogger().info(database.databaseType + "数据库直接连接测试成功");
            }

            // 创建表结构
            String autoIncrement = database.databaseType.equalsIgnoreCase("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";
            try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
                // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so column changes
                // here do not reach databases that already have the table.
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.paymentsTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(16) NOT NULL,amount DOUBLE NOT NULL,order_id VARCHAR(64) NOT NULL,status VARCHAR(20) NOT NULL,timestamp BIGINT NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.totalLevelsTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL,total_level INTEGER NOT NULL,executed_time BIGINT NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.bannedTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL UNIQUE,banned_time BIGINT NOT NULL,reason VARCHAR(255))");

                // 创建索引
                try {
                    // SQLite statements carry IF NOT EXISTS, so every start can re-run them. The
                    // unique indexes on order_id and on (player_uuid, total_level) make a
                    // duplicate order id or level record insert fail.
                    if (!database.databaseType.equalsIgnoreCase("mysql")) {
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_order_id ON " + database.paymentsTable
                                + " (order_id)");
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + database.totalLevelsTable + "_unique ON " + database.totalLevelsTable
                                + " (player_uuid, total_level)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.bannedTable + "_player_uuid ON " + database.bannedTable
                                + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_player_uuid ON " + database.paymentsTable
                                + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_player_name ON " + database.paymentsTable
                                + " (player_name)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_status ON " + database.paymentsTable + " (status)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_timestamp ON " + database.paymentsTable
                                + " (timestamp)");
                    } else {
                        // MySQL 语句不带 IF NOT EXISTS，出错时直接忽略
                        // The named indexes go first: on a later start the first of them already
                        // exists and throws, so the unnamed UNIQUE keys are not added again.
                        try {
                            statement.execute("CREATE INDEX idx_" + database.paymentsTable + "_player_uuid ON " + database.paymentsTable + " (player_uuid)");
                            statement.execute("CREATE INDEX idx_" + database.paymentsTable + "_player_name ON " + database.paymentsTable + " (player_name)");
                            statement.execute("CREATE INDEX idx_" + database.paymentsTable + "_status ON " + database.paymentsTable + " (status)");
                            statement.execute("CREATE INDEX idx_" + database.paymentsTable + "_timestamp ON " + database.paymentsTable + " (timestamp)");
                            statement.execute("ALTER TABLE " + database.paymentsTable + " ADD UNIQUE (order_id)");
                            statement.execute("ALTER TABLE " + database.totalLevelsTable + " ADD UNIQUE (player_uuid, total_level)");
                        } catch (SQLException ignored) {
                        }
                    }
                } catch (SQLException e) {
                    // Index errors are logged at info level and do not abort startup, because the
                    // tables already exist by this point.
                    database.plugin.getLogger().info("创建索引时出错: " + e.getMessage());
                }
            }

            // 初始化存储类
            orderStore    = new PaymentRepository(this, database);
            executionStore = new LevelRecordRepository(this, database);
            banStore = new BanRepository(this, database);

            getLogger().info("数据库连接成功");
        } catch (Exception e) {
            // Any failure in the database block disables the plugin and returns. onDisable still
            // runs and closes a pool if one was opened.
            getLogger().severe("数据库连接失败: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化统一经济系统管理器
        economyType = getConfig().getString("economy.type", "vault").toLowerCase();

        // 初始化支付管理器
        try {
            // A failure here is only logged and enabling continues. If the constructor succeeded,
            // paymentManager holds an instance even though setup threw.
            this.paymentManager = new PaymentManager(this);
            paymentManager.setup();
            getLogger().info("支付服务管理器初始化成功");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "支付服务管理器初始化失败", e);
        }

        SoundUtils.init(this);

        // 注册命令
        registerCommands();

        // The plugin-enabled message receives economyType through its "type" placeholder.
        getLogger().info(messages.getPlainMessage("plugin-enabled", "type", economyType));
    }

    /**
     * Closes the pool only when pooled mode created one and it is still open. In direct mode only
     * the closing message is logged. The payment manager is shut down and the reward handler
     * notified afterwards.
     */
    @Override
    public void onDisable() {
        // 数据库
        if (database != null) {
            try {
                if (database.dataSource != null && !database.dataSource.isClosed()) {
                    database.dataSource.close();
                    database.plugin.getLogger().info("数据库连接池已关闭");
                }
            } catch (Exception e) {
                database.plugin.getLogger().log(Level.SEVERE, "关闭数据库连接失败: " + e.getMessage(), e);
            }
            getLogger().info("数据库连接已关闭");
        }

        if (paymentManager != null) paymentManager.shutdown();
        if (rewardHandler != null) rewardHandler.onReload();

        getLogger().info(messages.getPlainMessage("plugin-disabled"));
    }

    /**
     * getStringList gives an empty list for a missing key, which keeps the plugin.yml aliases.
     * Also called from reloadPlugin, so every reload builds new executor instances.
     */
    private void registerCommands() {
        try {
            // 从配置文件读取各命令的别名列表
            List<String> pay = getConfig().getStringList("commands.yupaypay");     // 充值支付类
            List<String> top = getConfig().getStringList("commands.yupaytop");     // 排行榜查询类
            List<String> total = getConfig().getStringList("commands.yupaytotal");   // 充值总量查询类
            List<String> alias = getConfig().getStringList("commands.yupay");       // 配置热重载类

            // 注册命令并传入各自的别名列表
            registerCommand("yupaypay", new PayCommand(this), pay);
            // Each registerCommand call catches its own reflection errors, so one command failing
            // to re-register does not stop the others.
            registerCommand("yupaytop", new TopCommand(this), top);
            registerCommand("yupaytotal", new TotalCommand(this), total);
            registerCommand("yupay", new YupayCommand(this), alias);

            getLogger().info("命令注册完成，自定义别名已应用");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "注册命令时发生错误", e);
        }
    }

    /**
     * 通用命令注册方法，支持别名配置
     * 采用"先通过plugin.yml注册获取命令实例，再通过反射修改并重新注册"的双保险机制：
     * - 确保命令已正确注册到服务器的命令映射中
     * - 再修改其别名和执行器，最后重新注册以使更改生效
     */
    private void registerCommand(String commandName, CommandExecutor executor, List<String> aliases) {
        // getCommand returns null for commands not declared in plugin.yml. Those are skipped with
        // a warning and get no executor.
        PluginCommand command = getCommand(commandName);
        if (command == null) {
            getLogger().warning("命令 '" + commandName + "' 未在 plugin.yml 中定义！");
            return;
        }

        // 设置命令执行器
        command.setExecutor(executor);
        // 若执行器实现了Tab补全，则同步设置
        if (executor instanceof TabCompleter) {
            command.setTabCompleter((TabCompleter) executor);
        }

        // 应用别名：如果配置中提供了别名列表则替换默认别名
        if (aliases != null && !aliases.isEmpty()) {
            command.setAliases(aliases);
            getLogger().info("命令 '" + commandName + "' 应用自定义别名: " + aliases);
        } else {
            // 配置为空时保留plugin.yml中的默认别名
            getLogger().info("命令 '" + commandName + "' 无配置别名，保留默认别名: " + command.getAliases());
        }

        // 重新注册命令，确保别名变更在运行时生效
        try {
            // 反射获取服务器的命令映射对象（SimpleCommandMap）
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            SimpleCommandMap commandMap = (SimpleCommandMap) commandMapField.get(Bukkit.getServer());

            // 先注销旧命令（避免残留导致的冲突）
            Command oldCommand = commandMap.getCommand(commandName);
            // Removes the existing map entry by name so that register below does not clash with
            // it.
            if (oldCommand != null) {
                oldCommand.unregister(commandMap);
            }

            // 再注册修改后的命令实例
            commandMap.register(this.getDescription().getName(), command);
            getLogger().info("命令 '" + commandName + "' 已重新注册到命令映射");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "无法重新注册命令: " + aliases, e);
        }
    }

    /**
     * Reloads in a fixed order: config, messages, the economy hook if the type changed, a new
     * payment manager, then commands. The database and rewardHandler are not rebuilt, so database
     * settings take effect only on restart. Any exception is logged and returns false.
     */
    public boolean reloadPlugin() {
        try {
            // 重新加载config.yml
            reloadConfig();

            // 重新创建消息管理器
            File messagesFile = new File(this.getDataFolder(), getConfig().getString("messages-file", "messages.yml"));
            this.messages = new Messages(this, messagesFile);

            String newEconomyType = getConfig().getString("economy.type", "vault").toLowerCase();
            // Changing "vault" to "PlayerPoints", for example, lowercases to "playerpoints" and
            // calls setupPlayerPoints. Any other value updates the field without hooking anything.
            if (!newEconomyType.equals(economyType)) {
                this.economyType = newEconomyType;
                if (economyType.equals("vault")) {
                    setupVaultEconomy();
                } else if (economyType.equals("playerpoints")) {
                    setupPlayerPoints();
                }
                getLogger().info(messages.getPlainMessage("economy-updated", "type", economyType));
            }

            // 重启支付管理器（应用新配置）
            if (paymentManager != null) {
                // The old manager is shut down before its replacement is created and set up.
                paymentManager.shutdown();
            }
            this.paymentManager = new PaymentManager(this);
            paymentManager.setup();

            registerCommands();

            getLogger().info(messages.getPlainMessage("config-reloaded"));
            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, messages.getPlainMessage("log-reload-error"), e);
            return false;
        }
    }

    /**
     * The provider comes from Bukkit's services manager. If Vault is present but no economy is
     * registered, economy keeps whatever value it had before.
     */
    private void setupVaultEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning(messages.getPlainMessage("vault-not-found"));
            economy = null;
            return;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            this.economy = rsp.getProvider();
        }
    }

    /**
     * Looks the plugin up again to cast it and take its API. A missing plugin resets
     * playerPointsApi to null.
     */
    private void setupPlayerPoints() {
        if (getServer().getPluginManager().getPlugin("PlayerPoints") == null) {
            getLogger().warning(messages.getPlainMessage("playerpoints-not-found"));
            playerPointsApi = null;
            return;
        }

        PlayerPoints pp = (PlayerPoints) getServer().getPluginManager().getPlugin("PlayerPoints");
        if (pp != null) {
            this.playerPointsApi = pp.getAPI();
        }
    }

    /**
     * 根据当前环境创建 RewardHandler
     * 有 ProtocolLib 时用 MapLockManager，否则退化到 ItemRewardHandler
     */
    private RewardHandler createRewardHandler() {
        // ProtocolLib 是地图锁的硬依赖
        // 正常安装 ProtocolLib 但类加载失败时自动降级到 ItemRewardHandler
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            // Catches Throwable, not just Exception, so linkage errors raised while loading
            // MapLockManager also fall through to ItemRewardHandler.
            try {
                return new MapLockManager(this);
            } catch (Throwable e) {
                getLogger().warning("ProtocolLib 存在但初始化失败: " + e.getMessage());
            }
        }
        return new ItemRewardHandler();
    }

    /**
     * Returns null until onEnable has run.
     */
    public static Yupay getInstance() {
        return instance;
    }

    public boolean isCommandsEnabled() {
        return getConfig().getBoolean("commands.enabled", true);
    }

    /**
     * The default of -1 means unlimited. processPayment applies the daily check only when this
     * value is greater than zero.
     */
    public double getMaxDailyAmount() {
        return getConfig().getDouble("pay.max-daily-amount", -1);
    }

    /**
     * Defaults to "link". onEnable may already have rewritten "map" to "link" when ProtocolLib is
     * absent.
     */
    public String getQrOutputMode() {
        return getConfig().getString("qrcode.default-output-mode", "link");
    }

    /**
     * 统一的支付流程入口，/yupay 和 /yupaypay 共用。
     *
     * @param player     付款玩家
     * @param amount     金额
     * @param methodName 支付方式名称，为 null 时自动使用默认方式
     * @param sender     收款请求发起者（可能是 Console）
     * @param format     输出格式：text / map，其他值（含 null）输出二维码链接
     * @param silent     为 true 时订单号带 FREE_ 前缀，并提示该订单无奖励
     */
    public void processPayment(Player player, double amount, String methodName, CommandSender sender, String format, boolean silent) {
        // === 封禁检查 ===
        if (banStore.isBanned(player.getUniqueId().toString())) {
            // The ban check comes first, so a banned player gets the ban message even for an
            // invalid amount. A null or empty reason falls back to the generic message.
            String reason = banStore.getBanReason(player.getUniqueId().toString());
            if (reason != null && !reason.isEmpty()) {
                messages.sendPrefixed(sender, "player-banned-reason", "reason", reason);
            } else {
                messages.sendPrefixed(sender, "player-banned");
            }
            return;
        }

        // 1. 最小金额检查
        double minAmount = getConfig().getDouble("pay.min-amount", 0.01);
        // The minimum defaults to 0.01, so an amount of 0.005 is rejected while 0.01 passes.
        if (amount < minAmount) {
            messages.sendPrefixed(sender, "amount-below-min", "min", String.valueOf(minAmount));
            return;
        }

        // 2. 最大金额检查
        double maxAmount = getConfig().getDouble("pay.max-amount", -1);
        // The maximum applies only when configured above zero, and the comparison is strict. With
        // max-amount 100, a request of 100 passes and 100.01 is rejected.
        if (maxAmount > 0 && amount > maxAmount) {
            messages.sendPrefixed(sender, "amount-above-max", "max", String.valueOf(maxAmount));
            return;
        }

        // 3. 每日限额检查
        double maxDaily = getMaxDailyAmount();
        // Adds the request to the player's daily total from orderStore. With a limit of 500 and
        // 450 already used, 60 gives 510 and is rejected, while 50 reaches exactly 500 and passes.
        if (maxDaily > 0 && orderStore.getDailyAmount(player.getUniqueId().toString()) + amount > maxDaily) {
            messages.sendPrefixed(sender, "daily-limit-exceed", "limit", String.valueOf(maxDaily));
            return;
        }

        // 4. 支付方式有效性检查
        if (methodName != null && !paymentManager.getMethods().containsKey(methodName)) {
            messages.sendPrefixed(sender, "pay-method-not-found");
            messages.sendPlain(sender, "available-pay-methods", "methods", String.join(", ", paymentManager.getMethods().keySet()));
            return;
        }

        // Resolved here so the async lambda captures a fixed value. A null methodName becomes the
        // manager's default.
        final String resolvedMethod = methodName == null ? paymentManager.defaultMethod : methodName;

        messages.sendPrefixed(sender, "creating-order");
        // The database write and the payment service call run off the main thread. Every message
        // and item action is scheduled back onto the main thread through runTask.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // silent 订单带 FREE_ 前缀
            final String orderId = (silent ? "FREE_" : "")
                    + "MC" + System.currentTimeMillis() + player.getUniqueId().toString().substring(0, 8);
            // The order id is an optional FREE_ prefix, then "MC", then the current millis, then
            // the first 8 UUID characters. At millis 1234567890123 with a UUID starting
            // "1a2b3c4d", it is "MC12345678901231a2b3c4d". The order row is written before payment
            // info is requested, so a later failure still leaves the row.
            orderStore.createPayment(player.getUniqueId(), player.getName(), amount, orderId);

            // 找不到指定方式时回退到默认方式
            PaymentManager manager = paymentManager;
            // Uses a local copy of the manager, so a reload that swaps paymentManager during the
            // task does not change the lookup. The fallback also covers a method removed by a
            // reload after the check above.
            PaymentMethod method = manager.methods.get(resolvedMethod);
            final String paymentInfo;
            // The assignment inside the condition switches method to the default. Only when both
            // lookups return null does paymentInfo become null.
            if (method == null && (method = manager.methods.get(manager.defaultMethod)) == null) {
                manager.plugin.getLogger().warning("未找到可用的支付服务");
                paymentInfo = null;
            } else {
                // The returned string is what gets encoded into the QR code. A null return also
                // ends in order-failed.
                paymentInfo = method.createPayment(player.getName(), amount, orderId);
            }

            Bukkit.getScheduler().runTask(Yupay.this, () -> {
                if (paymentInfo == null) {
                    messages.sendPrefixed(sender, "order-failed");
                    return;
                }

                // silent 模式下要提醒一声
                if (silent) {
                    messages.sendPlain(sender, "pay-no-reward");
                }

                // The format is matched case-insensitively: "text", "map", and anything else
                // including null falls through to the link output.
                if ("text".equalsIgnoreCase(format)) {
                    // 文本二维码输出
                    String textQr = QrMaps.encodeTextQr(
                            paymentInfo,
                            getConfig().getInt("qrcode.text-qr-size", 12),
                            getConfig().getString("qrcode.text-black-char", "██")
                    );

                    messages.sendPlain(sender, "order-success");
                    messages.sendPlain(sender, "qr-text-header");
                    // The text QR is split on newlines, and each row is sent as its own chat line.
                    // The size defaults to 12.
                    String[] lines = textQr.split("\n");
                    for (String line : lines) {
                        sender.sendMessage(line);
                    }
                    // The display name is looked up by resolvedMethod, not by the method the
                    // fallback may have chosen.
                    messages.sendPlain(sender, "pay-method-display", "method", paymentManager.getMethod(resolvedMethod).getDisplayName());
                    messages.sendPlain(sender, "waiting");
                    SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                } else if ("map".equalsIgnoreCase(format)) {
                    // 地图（物品）输出
                    int mapId = QrMaps.createQrMap(paymentInfo);
                    // createQrMap signals failure with a negative id, and no item is handed out in
                    // that case.
                    if (mapId < 0) {
                        messages.sendPlain(sender, "map-give-failed");
                        return;
                    }

                    ItemStack mapItem = QrMaps.createMapItem(mapId);
                    if (mapItem == null) {
                        messages.sendPlain(sender, "map-give-failed");
                        return;
                    }

                    // 通过 RewardHandler 统一分发：地图锁定 or 普通给予由 handler 内部决定
                    orderMapIds.put(orderId, mapId);
                    rewardHandler.grant(player, orderId, mapItem, mapId);

                    messages.sendPrefixed(sender, "order-success");
                    messages.sendPlain(sender, "map-given");
                    messages.sendPlain(sender,"pay-method-display", "method", paymentManager.getMethod(resolvedMethod).getDisplayName());
                    SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                } else {
                    // 默认：生成二维码链接（JSON 组件）
                    final String apiUrl = getConfig().getString("qrcode.api-url", "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");

                    try {
                        // paymentInfo is URL-encoded as UTF-8 and appended to api-url, so the
                        // configured URL must end with its data parameter. For example, "a b" is
                        // appended as "a+b".
                        String encodedData = URLEncoder.encode(paymentInfo, "UTF-8");
                        String qrUrl = apiUrl + encodedData;

                        // The qr-text message receives the amount through its "amount"
                        // placeholder.
                        String mainMessage = messages.getMessage("qr-text", "amount", amount);
                        String hoverText = messages.getMessage("qr-hover");

                        TextComponent qrComponent = new TextComponent(Messages.translateColors(mainMessage));

                        if (qrUrl != null && !qrUrl.isEmpty()) {
                            qrComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, qrUrl));
                        }
                        // The hover text is attached only when the qr-hover message is non-empty,
                        // while the click always opens the built URL.
                        if (hoverText != null && !hoverText.isEmpty()) {
                            TextComponent[] hoverComponents = {new TextComponent(Messages.translateColors(hoverText))};
                            qrComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponents));
                        }

                        messages.sendPrefixed(sender, "order-success");
                        // Players get the clickable JSON component. Other senders get its legacy
                        // text, with colors but no click or hover.
                        if (sender instanceof Player) {
                            ((Player) sender).spigot().sendMessage(qrComponent);
                        } else {
                            // console 不支持 JSON 点击事件，退化为纯文本
                            sender.sendMessage(qrComponent.toLegacyText());
                        }

                        messages.sendPlain(sender, "pay-method-display", "method", paymentManager.getMethod(resolvedMethod).getDisplayName());
                        messages.sendPlain(sender, "waiting");
                        SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                    } catch (Exception e) {
                        // Any failure building the link is logged and reported as order-failed.
                        // The order row created earlier stays in the database.
                        getLogger().warning(messages.getPlainMessage("log-qr-url-failed", "error", e.getMessage()));
                        messages.sendPrefixed(sender, "order-failed");
                    }
                }
            });
        });
    }

    public List<String> getPayMethodNames() {
        // Returns a new list, so callers can change it without touching the manager's map. The
        // order follows that map's key iteration.
        return new ArrayList<>(paymentManager.getMethods().keySet());
    }
}
