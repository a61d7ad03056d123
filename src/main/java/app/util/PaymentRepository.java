/*
 * Reads and writes the payments table named by Database.paymentsTable. createPayment inserts an
 * order as PENDING and markPaid switches it to SUCCESS. Every amount query goes through sum, which
 * always adds the PAID filter, while count adds it only when paidOnly is set. Public methods build
 * a WHERE fragment and pass bound values to query or update. Those open a connection per call,
 * bind parameters in order through prepare, and log SQL errors instead of throwing. A failed read
 * therefore yields an empty list and, through sum and count, zero.
 */
package app.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.draridex.yupay.Yupay;

/**
 * 订单存储：订单创建时为 PENDING，支付回调后为 SUCCESS。
 * 金额统计只计 SUCCESS 订单；订单数可选全部或仅已支付。
 */
public final class PaymentRepository {
   /**
    * SQL fragment joined into WHERE clauses. Because sum and getTopPlayers always include it,
    * PENDING orders are left out of every summed amount.
    */
   private static final String PAID = "status = 'SUCCESS'";

   private final Yupay plugin;
   private final Database database;

   public PaymentRepository(Yupay plugin, Database database) {
      this.plugin = plugin;
      this.database = database;
   }

   /**
    * playerUuid must be non-null because toString is called on it. The timestamp is the creation
    * time in epoch milliseconds, and it is the value all time-window queries compare against.
    */
   public void createPayment(UUID playerUuid, String playerName, double amount, String orderId) {
      update("INSERT INTO " + table() + " (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, ?, ?, ?, 'PENDING', ?)",
         playerUuid.toString(), playerName, amount, orderId, System.currentTimeMillis());
   }

   /**
    * Leaves timestamp at the creation time, so time-window totals place a paid order by when it
    * was created. An unknown order id updates no rows and reports nothing.
    */
   public void markPaid(String orderId) {
      update("UPDATE " + table() + " SET status = 'SUCCESS' WHERE order_id = ?", orderId);
   }

   /**
    * Returns null when no row has this order id. Otherwise it copies the first row into the keys
    * uuid, name and amount, widening amount through Number because getObject may give an integer
    * or floating type. Status is not read, so a PENDING order is returned as well.
    */
   public Map<String, Object> getPayment(String orderId) {
      List<Map<String, Object>> rows = query("SELECT player_uuid, player_name, amount FROM " + table() + " WHERE order_id = ?", orderId);
      if (rows.isEmpty()) {
         return null;
      }
      Map<String, Object> payment = new HashMap<>();
      payment.put("uuid", rows.get(0).get("player_uuid"));
      payment.put("name", rows.get(0).get("player_name"));
      payment.put("amount", ((Number) rows.get(0).get("amount")).doubleValue());
      return payment;
   }

   public String findUuidByName(String playerName) {
      // Matches names case-insensitively across orders of any status and takes the newest order's
      // UUID. If two UUIDs used the name, the more recent one wins. Returns null when the name has
      // no orders.
      List<Map<String, Object>> rows = query("SELECT player_uuid FROM " + table() + " WHERE LOWER(player_name) = LOWER(?) ORDER BY timestamp DESC LIMIT 1", playerName);
      return rows.isEmpty() ? null : (String) rows.get(0).get("player_uuid");
   }

   public double getTotalAmount(String playerUuid) {
      return sum("player_uuid = ?", playerUuid);
   }

   /** 指定玩家名在最近 timeRange 毫秒内的已支付金额 */
   public double getRecentAmount(String playerName, long timeRange) {
      // Filters on player_name with plain equality, unlike findUuidByName, so a name in different
      // case does not match. For example, a timeRange of 3600000 keeps paid orders from the last
      // hour.
      return sum("player_name = ? AND timestamp >= ?", playerName, System.currentTimeMillis() - timeRange);
   }

   /** 今日（服务器时区零点起）已支付金额 */
   public double getDailyAmount(String playerUuid) {
      // Start of today in the JVM's default zone as epoch milliseconds, so the daily window resets
      // at the server's local midnight, not at UTC.
      long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      return sum("player_uuid = ? AND timestamp >= ?", playerUuid, midnight);
   }

   public double getAmountIn(String playerUuid, long minutes) {
      return sum("player_uuid = ? AND timestamp >= ?", playerUuid, since(minutes));
   }

   public double getServerAmountIn(long minutes) {
      return sum("timestamp >= ?", since(minutes));
   }

   public double getServerTotalAmount() {
      // 1 = 1 gives sum a WHERE fragment that matches every row, so the server-wide totals reuse
      // the same helper; countServerOrders does the same with count.
      return sum("1 = 1");
   }

   public int countOrders(String playerUuid, boolean paidOnly) {
      return count(paidOnly, "player_uuid = ?", playerUuid);
   }

   public int countOrdersIn(String playerUuid, long minutes, boolean paidOnly) {
      return count(paidOnly, "player_uuid = ? AND timestamp >= ?", playerUuid, since(minutes));
   }

   public int countServerOrders(boolean paidOnly) {
      return count(paidOnly, "1 = 1");
   }

   public int countServerOrdersIn(long minutes, boolean paidOnly) {
      return count(paidOnly, "timestamp >= ?", since(minutes));
   }

   /** 已支付金额最多的 limit 名玩家，每项含 name 与 amount，降序 */
   public List<Map<String, Object>> getTopPlayers(int limit) {
      List<Map<String, Object>> top = new ArrayList<>();
      // Groups by UUID, so a renamed player is one entry. MAX(player_name) picks the
      // alphabetically greatest name stored for that UUID, not necessarily the latest one.
      for (Map<String, Object> row : query("SELECT MAX(player_name) AS name, SUM(amount) AS total FROM " + table() + " WHERE " + PAID
            + " GROUP BY player_uuid ORDER BY total DESC LIMIT ?", limit)) {
         Map<String, Object> entry = new HashMap<>();
         entry.put("name", row.get("name"));
         entry.put("amount", ((Number) row.get("total")).doubleValue());
         top.add(entry);
      }
      return top;
   }

   /** 玩家的订单，新的在前，每页 10 条 */
   public List<Map<String, Object>> getOrderHistory(String playerUuid, int offset) {
      List<Map<String, Object>> orders = new ArrayList<>();
      for (Map<String, Object> row : query("SELECT order_id, amount, status, timestamp FROM " + table()
            + " WHERE player_uuid = ? ORDER BY timestamp DESC, id DESC LIMIT 10 OFFSET ?", playerUuid, offset)) {
         // Rows from query are mutable HashMaps, so the numeric columns are normalised in place to
         // double and long.
         row.put("amount", ((Number) row.get("amount")).doubleValue());
         row.put("timestamp", ((Number) row.get("timestamp")).longValue());
         orders.add(row);
      }
      return orders;
   }

   private String table() {
      return this.database.paymentsTable;
   }

   private static long since(long minutes) {
      // Turns a minute window into a cutoff timestamp. For example, 60 minutes gives now minus
      // 3,600,000 ms. A very large minutes value overflows the multiplication.
      return System.currentTimeMillis() - minutes * 60_000L;
   }

   private double sum(String where, Object... params) {
      List<Map<String, Object>> rows = query("SELECT SUM(amount) AS total FROM " + table() + " WHERE " + PAID + " AND " + where, params);
      // SUM over no matching rows yields SQL NULL, which maps to 0.0. An empty list from a failed
      // query also gives 0.0.
      Object total = rows.isEmpty() ? null : rows.get(0).get("total");
      return total == null ? 0.0 : ((Number) total).doubleValue();
   }

   private int count(boolean paidOnly, String where, Object... params) {
      // With paidOnly false every status is counted. A player with one PENDING and one SUCCESS
      // order counts 2, or 1 with paidOnly true.
      List<Map<String, Object>> rows = query("SELECT COUNT(*) AS total FROM " + table() + " WHERE " + (paidOnly ? PAID + " AND " : "") + where, params);
      return rows.isEmpty() ? 0 : ((Number) rows.get(0).get("total")).intValue();
   }

   private List<Map<String, Object>> query(String sql, Object... params) {
      List<Map<String, Object>> rows = new ArrayList<>();
      try (Connection conn = this.database.getConnection(); PreparedStatement stmt = prepare(conn, sql, params); ResultSet rs = stmt.executeQuery()) {
         int columns = rs.getMetaData().getColumnCount();
         while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columns; i++) {
               // Keys are lowercased column labels, which is why callers look up aliases such as
               // total and name in lower case, whatever case the driver reports.
               row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
         }
      } catch (SQLException e) {
         // Rows read before the failure are still returned, so callers cannot tell a failed query
         // from an empty result.
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("db-query-failed") + " " + e.getMessage());
      }
      return rows;
   }

   private void update(String sql, Object... params) {
      try (Connection conn = this.database.getConnection(); PreparedStatement stmt = prepare(conn, sql, params)) {
         stmt.executeUpdate();
      } catch (SQLException e) {
         this.plugin.getLogger().severe(this.plugin.messages.getPlainMessage("db-query-failed") + " " + e.getMessage());
      }
   }

   private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
      PreparedStatement stmt = conn.prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
         // JDBC parameters are 1-based, so params[0] binds to the first placeholder. Values must
         // be passed in the order their placeholders appear in the assembled SQL.
         stmt.setObject(i + 1, params[i]);
      }
      return stmt;
   }
}
