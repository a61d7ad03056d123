/*
 * Reports summed payment totals from plugin.orderStore. With no arguments it shows the sender's
 * own total, with "all" the server-wide sum, and with a name that player's total. For a name, the
 * UUID comes from an online player with that exact name, or else from orderStore.findUuidByName.
 * Amounts are formatted with two decimals. Two or more arguments print the usage message.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;

public final class TotalCommand implements CommandExecutor, TabCompleter {
    private final Yupay plugin;

    public TotalCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // 无参数：查询自己的金额总和
        if (args.length == 0) {
            // With no target name, only a player has a total of their own to show.
            if (!(sender instanceof Player)) {
                plugin.messages.sendPlain(sender, "player-only");
                return true;
            }
            Player player = (Player) sender;
            String playerUuid = player.getUniqueId().toString();
            double totalAmount = plugin.orderStore.getTotalAmount(playerUuid);
            // %.2f pads and rounds to two places, so 12.5 prints as "12.50". It uses the JVM
            // default locale, which may print a comma as the decimal separator.
            plugin.messages.sendPrefixed(sender, "total-self", "amount", String.format("%.2f", totalAmount));
            return true;
        }

        // 一个参数：查询指定玩家的金额总和或全服统计
        if (args.length == 1) {
            String targetName = args[0];
            // all：查询全服统计
            if (targetName.equalsIgnoreCase("all")) {
                double totalAll = plugin.orderStore.getServerTotalAmount();
                plugin.messages.sendPrefixed(sender, "total-all", "amount", String.format("%.2f", totalAll));
                return true;
            }

            // 查询指定玩家的总金额
            // 尝试从在线玩家获取UUID，如果不在线则从数据库查询
            Player targetPlayer = Bukkit.getPlayerExact(targetName);
            String targetUuid = null;

            if (targetPlayer != null) {
                // 在线玩家
                targetUuid = targetPlayer.getUniqueId().toString();
            } else {
                // 离线玩家，从数据库查询
                targetUuid = plugin.orderStore.findUuidByName(targetName);
            }

            if (targetUuid != null) {
                double totalAmount = plugin.orderStore.getTotalAmount(targetUuid);
                // A total of zero or less is reported like an unknown player, so a known player
                // with no payments gets total-not-found.
                if (totalAmount > 0) {
                    plugin.messages.sendPrefixed(sender, "total-other", "player", targetName, "amount", String.format("%.2f", totalAmount));
                } else {
                    plugin.messages.sendPrefixed(sender, "total-not-found");
                }
            } else {
                plugin.messages.sendPrefixed(sender, "total-not-found");
            }
            return true;
        }

        // 使用方法提示
        plugin.messages.sendPrefixed(sender, "total-usage", "command", label);
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // 动态获取所有在线玩家
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                completions.add(onlinePlayer.getName());
            }
            // 添加"all"（仅对有管理权限的玩家显示）
            if (sender.hasPermission("yupay.admin")) {
                completions.add("all");
            }
        }
        return completions;
    }
}
