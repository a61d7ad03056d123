/*
 * Reads the database settings from the plugin config once, in the constructor, to fix the three
 * table names, and hands out JDBC connections. getConnection uses the Hikari pool when dataSource
 * is set. Otherwise it opens a new DriverManager connection on each call, to MySQL or to a SQLite
 * file in the plugin folder depending on database.type. Callers own the returned connection and
 * must close it: with the pool this returns it, and without the pool it closes the physical
 * connection.
 */
package app.util;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.draridex.yupay.Yupay;

public final class Database {
   public final Yupay plugin;
   public final String databaseType;
   public HikariDataSource dataSource;
   public String paymentsTable;
   public String totalLevelsTable;
   public String bannedTable;
   private String tablePrefix;

   public Database(Yupay plugin) {
      this.plugin = plugin;
      // Defaults to "sqlite". Any value other than "mysql" (case-insensitive) later selects the
      // SQLite branch in openConnection.
      this.databaseType = this.plugin.getConfig().getString("database.type", "sqlite");
      this.tablePrefix = this.plugin.getConfig().getString("database.table-names.prefix", "");
      // Guards against a null prefix so it is not concatenated into the table names as the text
      // "null".
      if (this.tablePrefix == null) {
         this.tablePrefix = "";
      }

      String paymentsName = this.plugin.getConfig().getString("database.table-names.payments", "yu_payments");
      // Each table name is the prefix plus its base name. For example, prefix "srv1_" with the
      // default payments name gives "srv1_yu_payments".
      this.paymentsTable = this.tablePrefix + paymentsName;
      String levelsName = this.plugin.getConfig().getString("database.table-names.total-levels", "yu_total_levels");
      this.totalLevelsTable = this.tablePrefix + levelsName;
      String bannedName = this.plugin.getConfig().getString("database.table-names.banned-players", "yu_banned_players");
      this.bannedTable = this.tablePrefix + bannedName;
      this.plugin.getLogger().info("使用表名配置: " + this.paymentsTable + ", " + this.totalLevelsTable + ", " + this.bannedTable);
   }

   /**
    * 构建 MySQL JDBC URL
    * 未配置 jdbc-params 时使用默认连接参数
    */
   public String buildMysqlUrl() {
      String host = this.plugin.getConfig().getString("database.mysql.host");
      String port = this.plugin.getConfig().getString("database.mysql.port");
      String db = this.plugin.getConfig().getString("database.mysql.database");
      String params = this.plugin.getConfig().getString("database.mysql.jdbc-params");

      StringBuilder url = new StringBuilder();
      url.append("jdbc:mysql://").append(host).append(":").append(port).append("/").append(db);
      if (params != null && !params.isEmpty()) {
         url.append("?").append(params);
      } else {
         url.append("?useSSL=false&useUnicode=true&characterEncoding=UTF-8&autoReconnect=true");
      }
      return url.toString();
   }

   public Connection getConnection() throws SQLException {
      // The pool is used only when dataSource is non-null. Otherwise a fresh unpooled connection
      // is opened on every call.
      return this.dataSource != null ? this.dataSource.getConnection() : this.openConnection();
   }

   public Connection openConnection() throws SQLException {
      if (this.databaseType.equalsIgnoreCase("mysql")) {
         String jdbcUrl = this.buildMysqlUrl();

         return DriverManager.getConnection(jdbcUrl,
            this.plugin.getConfig().getString("database.mysql.username"),
            this.plugin.getConfig().getString("database.mysql.password"));
      } else {
         File dataFolder = this.plugin.getDataFolder();
         // Creates the plugin folder first so the SQLite driver can create data.db inside it on
         // first use.
         if (!dataFolder.exists()) {
            dataFolder.mkdirs();
         }

         File sqliteFile = new File(dataFolder, "data.db");
         String jdbcUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
         return DriverManager.getConnection(jdbcUrl);
      }
   }
}
