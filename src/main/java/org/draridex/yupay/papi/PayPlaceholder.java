/*
 * Serves PlaceholderAPI requests for the yupay identifier by turning each placeholder name into a
 * query against the plugin's order store, ban store, configuration or messages. onRequest
 * lower-cases the name and sends anything beginning with server_ to getServerPlaceholder before it
 * checks for a player. It answers the per-player names itself and passes names beginning with top
 * to getTopRankPlaceholder. Amounts come back with two decimals through formatAmount and flags as
 * the strings true or false. Unknown names yield null, and exceptions raised in onRequest are
 * logged and become an empty string.
 */
package org.draridex.yupay.papi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

public class PayPlaceholder
        extends PlaceholderExpansion {

    /**
     * Shared plugin instance; every placeholder reads orderStore, banStore, messages, the logger
     * or the configured limits through it.
     */
    private final Yupay plugin;

    public PayPlaceholder(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // PlaceholderAPI matches this prefix, so %yupay_total% reaches onRequest with the
        // identifier total.
        return "yupay";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // This list only advertises the names; onRequest does its own matching and never consults
        // it, and each angle-bracketed part stands for a number the caller supplies.
        return Arrays.asList("is_banned", "total", "total_orders", "success_orders", "rank", "has_paid_in_<time>", "recent_amount_gt_<time>_<amount>", "orders_in_<time>", "success_orders_in_<time>", "amount_in_<time>", "is_limited", "daily_remaining", "server_total", "server_total_orders", "server_success_orders", "server_orders_in_<time>", "server_success_orders_in_<time>", "server_amount_in_<time>", "pay_methods_count", "pay_methods_list", "top_<rank>_name", "top_<rank>_amount");
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        try {
            // Matching is case-insensitive because every branch compares against this lower-cased
            // copy.
            String lower = identifier.toLowerCase();
            // Server-wide names are resolved before the null-player check, so they work even when
            // no player is attached to the request.
            if (lower.startsWith("server_")) {
                return this.getServerPlaceholder(lower);
            }
            if (player == null) {
                // Per-player names need a UUID, so a missing player gives an empty string rather
                // than null.
                return "";
            }
            String uuid = player.getUniqueId().toString();
            if (lower.equals("is_banned")) {
                return this.plugin.banStore.isBanned(uuid) ? "true" : "false";
            }
            if (lower.equals("total")) {
                double total = this.plugin.orderStore.getTotalAmount(uuid);
                return PayPlaceholder.formatAmount(total);
            }
            if (lower.equals("total_orders")) {
                return String.valueOf(this.plugin.orderStore.countOrders(uuid, false));
            }
            if (lower.equals("success_orders")) {
                return String.valueOf(this.plugin.orderStore.countOrders(uuid, true));
            }
            if (lower.equals("rank")) {
                // The position is found by comparing names within the top 100 only. A player
                // ranked below that, or one whose stored name differs from the current name, gets
                // the papi-not-ranked message. Being the third entry returns 3.
                List<Map<String, Object>> ranking = this.plugin.orderStore.getTopPlayers(100);
                int i = 0;
                while (i < ranking.size()) {
                    Map<String, Object> entry = ranking.get(i);
                    if (entry.get("name").equals(player.getName())) {
                        return String.valueOf(i + 1);
                    }
                    ++i;
                }
                return this.plugin.messages.getMessage("papi-not-ranked");
            }
            if (lower.startsWith("has_paid_in_")) {
                // The suffix is a number of minutes, e.g. has_paid_in_1440 looks back 1440
                // minutes. Any positive amount counts, and a non-numeric suffix throws and ends in
                // the catch below.
                long minutes = Long.parseLong(lower.substring("has_paid_in_".length()));
                double amount = this.plugin.orderStore.getAmountIn(uuid, minutes);
                return amount > 0.0 ? "true" : "false";
            }
            if (lower.startsWith("recent_amount_gt_")) {
                String argument = lower.substring("recent_amount_gt_".length());
                // Splitting at the last underscore keeps the amount as the final segment, e.g.
                // "30_100.5" gives minutes 30 and threshold 100.5.
                int lastUnderscore = argument.lastIndexOf('_');
                if (lastUnderscore == -1) {
                    return "";
                }
                String timeStr = argument.substring(0, lastUnderscore);
                String amountStr = argument.substring(lastUnderscore + 1);
                // Example: recent_amount_gt_60_100 compares the 60-minute sum against 100 and
                // needs strictly more, so exactly 100 gives false.
                long minutes = Long.parseLong(timeStr);
                double threshold = Double.parseDouble(amountStr);
                double actual = this.plugin.orderStore.getAmountIn(uuid, minutes);
                return actual > threshold ? "true" : "false";
            }
            // A name starting with success_orders_in_ does not start with orders_in_, so it never
            // lands here. The flag false counts every order, and true counts only successful ones.
            if (lower.startsWith("orders_in_")) {
                long minutes = Long.parseLong(lower.substring("orders_in_".length()));
                return String.valueOf(this.plugin.orderStore.countOrdersIn(uuid, minutes, false));
            }
            if (lower.startsWith("success_orders_in_")) {
                long minutes = Long.parseLong(lower.substring("success_orders_in_".length()));
                return String.valueOf(this.plugin.orderStore.countOrdersIn(uuid, minutes, true));
            }
            if (lower.startsWith("amount_in_")) {
                long minutes = Long.parseLong(lower.substring("amount_in_".length()));
                double amount = this.plugin.orderStore.getAmountIn(uuid, minutes);
                return PayPlaceholder.formatAmount(amount);
            }
            if (lower.equals("is_limited")) {
                double maxDaily = this.plugin.getMaxDailyAmount();
                // A daily limit of zero or less means no limit, so the player is never reported as
                // limited.
                if (maxDaily <= 0.0) {
                    return "false";
                }
                double dailyTotal = this.plugin.orderStore.getDailyAmount(uuid);
                // Reaching the limit exactly already counts, e.g. 500 spent against a 500 limit
                // gives true.
                return dailyTotal >= maxDaily ? "true" : "false";
            }
            if (lower.equals("daily_remaining")) {
                double maxDaily = this.plugin.getMaxDailyAmount();
                if (maxDaily <= 0.0) {
                    // With no limit the answer is the unformatted 0, not 0.00.
                    return "0";
                }
                double dailyTotal = this.plugin.orderStore.getDailyAmount(uuid);
                double remaining = maxDaily - dailyTotal;
                // Overspending is clamped; a limit of 500 with 620 spent gives -120, which is
                // reported as 0.00.
                if (remaining < 0.0) {
                    remaining = 0.0;
                }
                return PayPlaceholder.formatAmount(remaining);
            }
            if (lower.equals("pay_methods_count")) {
                return String.valueOf(this.plugin.getPayMethodNames().size());
            }
            if (lower.equals("pay_methods_list")) {
                return String.join(", ", this.plugin.getPayMethodNames());
            }
            // This test comes after every other name, so only names starting with top that matched
            // nothing earlier reach the ranking parser.
            if (lower.startsWith("top")) {
                return this.getTopRankPlaceholder(lower);
            }
            // null tells PlaceholderAPI the name is not handled, which differs from the empty
            // string used for errors.
            return null;
        } catch (Exception e) {
            // Any exception here, including a NumberFormatException from a bad numeric suffix, is
            // logged and turned into an empty string.
            this.plugin.getLogger().warning(this.plugin.messages.getPlainMessage("log-papi-error", "error", e.getMessage()));
            return "";
        }
    }

    /**
     * Resolves the server_ names, which sum over all players and need no UUID. Unlike onRequest,
     * it catches a bad minute count here and returns an empty string without logging. An
     * unrecognised server_ name returns null.
     */
    private String getServerPlaceholder(String lower) {
        long minutes;
        String argument;
        if (lower.equals("server_total")) {
            return PayPlaceholder.formatAmount(this.plugin.orderStore.getServerTotalAmount());
        }
        if (lower.equals("server_total_orders")) {
            return String.valueOf(this.plugin.orderStore.countServerOrders(false));
        }
        if (lower.equals("server_success_orders")) {
            return String.valueOf(this.plugin.orderStore.countServerOrders(true));
        }
        if (lower.startsWith("server_orders_in_")) {
            argument = lower.substring("server_orders_in_".length());
            try {
                minutes = Long.parseLong(argument);
                return String.valueOf(this.plugin.orderStore.countServerOrdersIn(minutes, false));
            }
            catch (NumberFormatException e) {
                return "";
            }
        }
        if (lower.startsWith("server_success_orders_in_")) {
            argument = lower.substring("server_success_orders_in_".length());
            try {
                minutes = Long.parseLong(argument);
                return String.valueOf(this.plugin.orderStore.countServerOrdersIn(minutes, true));
            }
            catch (NumberFormatException e) {
                return "";
            }
        }
        if (lower.startsWith("server_amount_in_")) {
            argument = lower.substring("server_amount_in_".length());
            try {
                minutes = Long.parseLong(argument);
                return PayPlaceholder.formatAmount(this.plugin.orderStore.getServerAmountIn(minutes));
            }
            catch (NumberFormatException e) {
                return "";
            }
        }
        return null;
    }

    // Accepts both "top_<rank>_<type>" and "top<rank>_<type>"
    private String getTopRankPlaceholder(String lower) {
        try {
            // top_3_amount splits into top, 3 and amount. top3_name splits into top3 and name, and
            // the rank is read from the text after the first three characters. Any other shape, or
            // a non-numeric rank, leaves rank at -1, so the check below returns null.
            String[] parts = lower.split("_");
            int rank = -1;
            String type = null;
            if (parts.length == 3 && parts[0].equals("top")) {
                try {
                    rank = Integer.parseInt(parts[1]);
                    type = parts[2];
                }
                catch (NumberFormatException numberFormatException) {
                }
            } else if (parts.length == 2 && parts[0].startsWith("top")) {
                String rankStr = parts[0].substring(3);
                try {
                    rank = Integer.parseInt(rankStr);
                    type = parts[1];
                }
                catch (NumberFormatException numberFormatException) {
                }
            }
            // Only ranks 1 to 10 are served, matching the ten entries fetched below.
            if (rank < 1 || rank > 10) {
                return null;
            }
            if (!"name".equals(type) && !"amount".equals(type)) {
                return null;
            }
            if ("name".equals(type)) {
                List<Map<String, Object>> topPlayers = this.plugin.orderStore.getTopPlayers(10);
                if (rank <= topPlayers.size()) {
                    Map<String, Object> player = topPlayers.get(rank - 1);
                    return (String) player.get("name");
                }
                // An empty slot gives the papi-no-player message in the name form, while the
                // amount form below gives 0.00.
                return this.plugin.messages.getMessage("papi-no-player");
            }
            List<Map<String, Object>> topPlayers = this.plugin.orderStore.getTopPlayers(10);
            if (rank <= topPlayers.size()) {
                Map<String, Object> player = topPlayers.get(rank - 1);
                // The cast expects a Double under amount; any other type throws, and the outer
                // catch returns null.
                double amount = (Double) player.get("amount");
                return PayPlaceholder.formatAmount(amount);
            }
            return "0.00";
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatAmount(double amount) {
        // Always two decimals, using the JVM default locale, so the decimal separator follows that
        // locale; 7.5 becomes 7.50 under an English locale.
        return String.format("%.2f", amount);
    }
}
