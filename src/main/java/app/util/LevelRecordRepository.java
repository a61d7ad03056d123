/*
 * Records which cumulative sponsorship levels have already been run for each player, in the table
 * named by Database.totalLevelsTable. A caller checks hasExecuted before running a level and then
 * calls markExecuted. The check and the insert are separate statements on separate connections.
 * Each method opens its own connection per call and logs SQL errors through the plugin's message
 * instead of throwing.
 */
package app.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.draridex.yupay.Yupay;

/** 累计赞助档位的执行记录：每个玩家每个档位只执行一次 */
public final class LevelRecordRepository {
   private final Yupay plugin;
   private final Database database;

   public LevelRecordRepository(Yupay plugin, Database database) {
      this.plugin = plugin;
      this.database = database;
   }

   /**
    * Counts matching rows instead of fetching one, so duplicate rows still read as executed. A
    * failed query logs and returns false, which is the same answer as a level that has not run.
    */
   public boolean hasExecuted(String playerUuid, int totalLevel) {
      String query = "SELECT COUNT(*) FROM " + this.database.totalLevelsTable + " WHERE player_uuid = ? AND total_level = ?";

      try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
         stmt.setString(1, playerUuid);
         stmt.setInt(2, totalLevel);
         try (ResultSet rs = stmt.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0;
         }
      } catch (SQLException e) {
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("db-query-failed") + " " + e.getMessage());
         return false;
      }
   }

   /**
    * Stores the current time in epoch milliseconds as executed_time. An SQL failure is logged and
    * swallowed, so the caller cannot tell that the row was not written.
    */
   public void markExecuted(String playerUuid, int totalLevel) {
      String query = "INSERT INTO " + this.database.totalLevelsTable + " (player_uuid, total_level, executed_time) VALUES (?, ?, ?)";

      try (Connection conn = this.database.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
         stmt.setString(1, playerUuid);
         stmt.setInt(2, totalLevel);
         stmt.setLong(3, System.currentTimeMillis());
         stmt.executeUpdate();
      } catch (SQLException e) {
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("db-query-failed") + " " + e.getMessage());
      }
   }
}
