/*
 * Stores and reads player bans in the table named by Database.bannedTable, using connections from
 * Database.getConnection. isBanned and getBanReason run on the calling thread and return their
 * answer directly. addBan and removeBan are queued on the Bukkit scheduler's async pool and return
 * at once, so a read made right after a write may not see it yet. Each SQL failure is logged as
 * severe under a message key and becomes a false or null result instead of an exception.
 */
package app.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

public final class BanRepository {
   private final Yupay plugin;
   private final Database database;

   public BanRepository(Yupay plugin, Database database) {
      this.plugin = plugin;
      this.database = database;
   }

   private String getTableName() {
      return this.database.bannedTable;
   }

   /**
    * A row whose player_uuid is the literal '*' matches every UUID, so one such row makes this
    * return true for any player. COUNT(*) yields exactly one row, and an SQLException makes the
    * result false.
    */
   public boolean isBanned(String playerUuid) {
      // 查询该UUID或全体封禁('*')的记录
      String query = "SELECT COUNT(*) FROM " + this.getTableName() + " WHERE player_uuid = ? OR player_uuid = '*'";

      try {
         try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, playerUuid);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
               return rs.getInt(1) > 0;
            }
         }

         return false;
      } catch (SQLException e) {
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("db-query-failed") + " " + e.getMessage());
         return false;
      }
   }

   public void addBan(String playerUuid, String reason) {
      Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
         // SQLite's INSERT OR IGNORE and MySQL's INSERT IGNORE both skip a row that would break a
         // unique or primary key. database.type is read again on every call to choose between
         // them.
         String query = "INSERT OR IGNORE INTO " + this.getTableName() + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
         if ("mysql".equalsIgnoreCase(this.plugin.getConfig().getString("database.type"))) {
            query = "INSERT IGNORE INTO " + this.getTableName() + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
         }

         try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, playerUuid);
            // banned_time is stored as epoch milliseconds.
            stmt.setLong(2, System.currentTimeMillis());
            stmt.setString(3, reason);
            stmt.executeUpdate();
            // This log line is written even when the insert was ignored and no row changed.
            this.plugin.getLogger().info(this.plugin.messages.getPlainMessage("ban-log", "uuid", playerUuid, "reason", reason));
         } catch (SQLException e) {
            this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("ban-failed") + " " + e.getMessage());
         }

      });
   }

   public void removeBan(String playerUuid) {
      Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
         String query = "DELETE FROM " + this.getTableName() + " WHERE player_uuid = ?";

         try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, playerUuid);
            // Logs only when at least one row was deleted, so unbanning a UUID that has no row
            // logs nothing. Passing "*" deletes the ban that applies to everyone, because this is
            // a plain equality match.
            if (stmt.executeUpdate() > 0) {
               this.plugin.getLogger().info(this.plugin.messages.getPlainMessage("unban-log", "uuid", playerUuid));
            }
         } catch (SQLException e) {
            this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("unban-failed") + " " + e.getMessage());
         }

      });
   }

   /**
    * Returns the reason of the first matching row, or null when there is no row or the query
    * fails. Unlike isBanned, it does not match the '*' row, so a player banned only through '*'
    * gets null here.
    */
   public String getBanReason(String playerUuid) {
      String query = "SELECT reason FROM " + this.getTableName() + " WHERE player_uuid = ?";

      try {
         try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, playerUuid);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
               return rs.getString("reason");
            }
         }

         return null;
      } catch (SQLException e) {
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("get-ban-reason-failed") + " " + e.getMessage());
      }

      return null;
   }
}
