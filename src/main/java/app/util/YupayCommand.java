/*
 * Parses the sub-commands of the plugin's main command and the tab completion for them, handing
 * the real work to stores and helpers on the shared plugin instance. onCommand lower-cases the
 * first word and dispatches: some sub-commands are handled inline, others by private methods that
 * get the remaining words. Each branch checks its own permission and then answers through
 * plugin.messages keys. Ban, unban and convert do their store or balance work in scheduled tasks,
 * and convert moves the actual withdraw and deposit back onto the main thread. set writes
 * config.yml and reloads the plugin, and config echoes the live values back.
 */
package app.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;

public final class YupayCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance that every branch reads from: messages, orderStore, banStore,
     * rewardHandler, the economy hooks and the loaded configuration.
     */
    private final Yupay plugin;

    public YupayCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text; errors and usage
     * hints go out as message keys instead.
     */
    @Override
    public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lower-casing lets "PAY" and "Pay" reach the same case. The arguments after it are left
        // as typed, so player names keep their case.
        String subCommand = args[0].toLowerCase();
        // Drops the sub-command word. With a single argument, copyOfRange(args, 1, 1) gives an
        // empty array, which the handlers treat as "no arguments".
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);

        switch (subCommand) {
            case "pay":
                return payCommand(sender, subArgs, label);

            case "total":
                return totalCommand(sender, subArgs, label);

            case "history":
                return historyCommand(sender, subArgs);

            case "convert":
                return convertCommand(sender, subArgs);

            case "set":
                return setCommand(sender, subArgs);

            case "config":
            case "info":
                // "config" and "info" both fall through to this block and print the same listing.
                if (!sender.hasPermission("yupay.admin")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                plugin.messages.sendPlain(sender, "config-header");

                // Values come from the loaded configuration, not from disk. Bukkit returns null
                // for a missing string key and 0.0 or false for missing numeric or boolean keys,
                // so those show as "null", "0.0" or "false".
                sendConfigLine(sender, "default-method", plugin.getConfig().getString("pay.default-method"));
                sendConfigLine(sender, "min-amount", plugin.getConfig().getDouble("pay.min-amount"));
                sendConfigLine(sender, "max-amount", plugin.getConfig().getDouble("pay.max-amount"));
                sendConfigLine(sender, "max-daily-amount", plugin.getConfig().getDouble("pay.max-daily-amount"));
                sendConfigLine(sender, "economy-type", plugin.getConfig().getString("economy.type"));
                sendConfigLine(sender, "economy-rate", plugin.getConfig().getDouble("economy.rate"));
                sendConfigLine(sender, "economy-enabled", plugin.getConfig().getBoolean("economy.enabled"));
                sendConfigLine(sender, "commands-enabled", plugin.getConfig().getBoolean("commands.enabled"));

                plugin.messages.sendPlain(sender, "config-footer");
                return true;

            case "reload":
                if (!sender.hasPermission("yupay.reload")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                // reloadPlugin reports success as a boolean, and that value picks the reply. The
                // sound is played only for players, since the console has no location.
                if (plugin.reloadPlugin()) {
                    plugin.messages.sendPrefixed(sender, "reload-success");
                    if (sender instanceof Player) {
                        SoundUtils.playSound((Player) sender, "ORB_PICKUP", 1.0f);
                    }
                } else {
                    plugin.messages.sendPrefixed(sender, "reload-failed");
                }
                return true;

            case "top":
                if (!sender.hasPermission("yupay.command.top")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                // Asks the order store for at most ten entries, in whatever order the store
                // returns them; each entry is a map with a "name" and an "amount".
                List<Map<String, Object>> topList = plugin.orderStore.getTopPlayers(10);

                plugin.messages.sendPlain(sender, "top-header");

                if (topList.isEmpty()) {
                    plugin.messages.sendPlain(sender, "top-empty");
                } else {
                    // Ranks come from the list position, so the first entry is shown as rank 1,
                    // the second as rank 2, and so on.
                    for (int i = 0; i < topList.size(); i++) {
                        Map<String, Object> player = topList.get(i);
                        String playerName = (String) player.get("name");
                        // The cast expects a boxed Double under "amount". Any other number type
                        // from the store fails here with a ClassCastException.
                        double amount = (Double) player.get("amount");
                        plugin.messages.sendPlain(sender, "top-format",
                                "rank", String.valueOf(i + 1),
                                "player", playerName,
                                "amount", String.format("%.2f", amount));
                    }
                }

                plugin.messages.sendPlain(sender, "top-footer");
                return true;

            case "ban":
                if (!sender.hasPermission("yupay.ban")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                // Ban and unban read the full args array, not subArgs, so args[1] is the target
                // and args.length < 2 means no target was given.
                if (args.length < 2) {
                    plugin.messages.sendPlain(sender, "ban-usage");
                    return true;
                }

                String banTarget = args[1];
                // Everything after the target becomes the reason, joined with spaces. For "ban
                // Steve spam and ads", args[2..4] gives "spam and ads". With no words after the
                // target the reason is null.
                String banReason = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                String banUuid;

                // "all" bans everyone through the wildcard entry
                if (banTarget.equalsIgnoreCase("all")) {
                    banUuid = "*";
                } else {
                    // Names are resolved to an OfflinePlayer, and the name is accepted only if
                    // that player has joined before or is online now. Otherwise the command stops
                    // with player-not-found.
                    OfflinePlayer banPlayer = Bukkit.getOfflinePlayer(banTarget);
                    if (!banPlayer.hasPlayedBefore() && !banPlayer.isOnline()) {
                        plugin.messages.sendPlain(sender, "player-not-found");
                        return true;
                    }
                    banUuid = banPlayer.getUniqueId().toString();
                }

                // The lambda below can only capture effectively final locals, and banUuid is
                // assigned in two branches, so it is copied here first.
                final String finalBanUuid = banUuid;
                // The ban store check and the insert run off the main thread. The reply is sent
                // from that task. The "already banned" check and addBan are two separate store
                // calls.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    if (plugin.banStore.isBanned(finalBanUuid)) {
                        // For target "all" this checks the "*" entry itself, so banning all a
                        // second time reports already-banned.
                        plugin.messages.sendPlain(sender, "player-already-banned");
                        return;
                    }
                    plugin.banStore.addBan(finalBanUuid, banReason);
                    plugin.messages.sendPlain(sender, "ban-success", "player", banTarget);
                });
                return true;

            case "unban":
                if (!sender.hasPermission("yupay.ban")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                if (args.length < 2) {
                    plugin.messages.sendPlain(sender, "unban-usage");
                    return true;
                }

                // Resolves the target the same way ban does: "all" maps to "*", and an unknown
                // name stops with player-not-found before any store access.
                String unbanTarget = args[1];
                String unbanUuid;

                if (unbanTarget.equalsIgnoreCase("all")) {
                    unbanUuid = "*";
                } else {
                    OfflinePlayer unbanPlayer = Bukkit.getOfflinePlayer(unbanTarget);
                    if (!unbanPlayer.hasPlayedBefore() && !unbanPlayer.isOnline()) {
                        plugin.messages.sendPlain(sender, "player-not-found");
                        return true;
                    }
                    unbanUuid = unbanPlayer.getUniqueId().toString();
                }

                final String finalUnbanUuid = unbanUuid;
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Only an existing entry for this exact UUID, or for "*" when the target is
                    // "all", is removed. Otherwise the sender gets player-not-banned.
                    if (!plugin.banStore.isBanned(finalUnbanUuid)) {
                        plugin.messages.sendPlain(sender, "player-not-banned");
                        return;
                    }
                    plugin.banStore.removeBan(finalUnbanUuid);
                    plugin.messages.sendPlain(sender, "unban-success", "player", unbanTarget);
                });
                return true;

            case "cancel":
                // Cancel acts on the sender's own state through rewardHandler, so only a Player
                // can use it.
                if (!(sender instanceof Player)) {
                    plugin.messages.sendPlain(sender, "player-only");
                    return true;
                }

                Player cancelPlayer = (Player) sender;

                // When canReceive is false the player gets map-not-locked and receive is never
                // called.
                if (!plugin.rewardHandler.canReceive(cancelPlayer)) {
                    plugin.messages.sendPlain(cancelPlayer, "map-not-locked");
                    return true;
                }

                // Passing true takes the map back, as cancelLock does when the player cancels by hand.
                // Whether the unlock succeeds is reported separately from the lock check above.
                if (plugin.rewardHandler.receive(cancelPlayer, true)) {
                    plugin.messages.sendPlain(cancelPlayer, "map-cancelled");
                    SoundUtils.playSound(cancelPlayer, "NOTE_BASS", 0.5f);
                } else {
                    plugin.messages.sendPlain(cancelPlayer, "map-unlock-failed");
                }
                return true;

            case "help":
            default:
                showHelp(sender);
                return true;
        }
    }

    /**
     * Handles "pay <amount> [method|mode] [mode]" with an optional no-reward flag, and passes the
     * parsed values to plugin.processPayment.
     */
    private boolean payCommand(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.command.pay")) {
            plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
        }

        if (!(sender instanceof Player)) {
            plugin.messages.sendPlain(sender, "player-only");
            return true;
        }

        // strip the no-reward flag wherever it appears among the arguments
        boolean noReward = false;
        // Arrays.asList is fixed-size, so the words are copied into an ArrayList first. Removing
        // through the iterator avoids a ConcurrentModificationException. Example: "-n 10 alipay"
        // becomes ["10", "alipay"] with noReward set to true.
        List<String> filteredArgs = new ArrayList<>(Arrays.asList(args));
        for (Iterator<String> it = filteredArgs.iterator(); it.hasNext(); ) {
            String arg = it.next();
            if (arg.equalsIgnoreCase("-n") || arg.equalsIgnoreCase("--no-reward")) {
                noReward = true;
                it.remove();
            }
        }
        args = filteredArgs.toArray(new String[0]);

        // Reached when no words were given, or when every word was a no-reward flag.
        if (args.length == 0) {
            plugin.messages.sendPrefixed(sender, "usage-error", "command", label + " pay");
            return true;
        }

        Player player = (Player) sender;
        double amount;
        String method = null;
        // Starts from the plugin's configured output mode. The method stays null unless a later
        // argument names one, and processPayment is left to choose the default.
        String outputMode = plugin.getQrOutputMode();

        try {
            amount = Double.parseDouble(args[0]);

            // The negated form also rejects NaN, because every comparison with NaN is false. 0.005
            // fails, while 0.01 and 99999.0 pass. These fixed bounds are checked here;
            // pay.min-amount and pay.max-amount are not read in this method.
            if (!(amount >= 0.01 && amount <= 99999.0)) {
                plugin.messages.sendPrefixed(sender, "invalid-amount");
                return true;
            }

            // second argument is either a pay method or an output mode
            if (args.length >= 2) {
                // A known pay method name sets the method. Any other word is taken as the output
                // mode without being checked against a list of modes.
                if (plugin.getPayMethodNames().contains(args[1].toLowerCase())) {
                    method = args[1].toLowerCase();
                } else {
                    outputMode = args[1].toLowerCase();
                }
            }

            // With three or more words, args[1] is taken as the method even if it is not a known
            // method name, and args[2] as the mode. This overrides the two-word choice above, and
            // any further words are ignored.
            if (args.length >= 3) {
                method = args[1].toLowerCase();
                outputMode = args[2].toLowerCase();
            }

        } catch (NumberFormatException e) {
            plugin.messages.sendPrefixed(sender, "invalid-amount");
            return true;
        }

        // The player and the sender are the same object here; both are passed because
        // processPayment takes them separately.
        plugin.processPayment(player, amount, method, sender, outputMode, noReward);
        return true;
    }

    /**
     * Shows a paid total: your own with no arguments, the server-wide sum for "all" (admin only),
     * or a named player's total. Two or more arguments print usage.
     */
    private boolean totalCommand(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.command.total")) {
            plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                plugin.messages.sendPlain(sender, "player-only");
                return true;
            }

            Player player = (Player) sender;
            // Totals are looked up by the UUID string, so a renamed player keeps the same total.
            double total = plugin.orderStore.getTotalAmount(player.getUniqueId().toString());
            plugin.messages.sendPrefixed(sender, "total-self", "amount", String.format("%.2f", total));
        } else if (args.length == 1) {
            String targetName = args[0];

            if (targetName.equalsIgnoreCase("all")) {
                if (!sender.hasPermission("yupay.admin")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }

                double allTotal = plugin.orderStore.getServerTotalAmount();
                plugin.messages.sendPrefixed(sender, "total-all", "amount", String.format("%.2f", allTotal));
            } else {
                // The name is resolved through the order store rather than Bukkit. A null result
                // means the store knows no UUID for that name, and that is reported as
                // total-not-found.
                String targetUuid = plugin.orderStore.findUuidByName(targetName);
                if (targetUuid == null) {
                    plugin.messages.sendPrefixed(sender, "total-not-found");
                    return true;
                }

                double total = plugin.orderStore.getTotalAmount(targetUuid);

                // A known player whose total is zero or less gets the same total-not-found reply
                // as an unknown name.
                if (total > 0) {
                    plugin.messages.sendPrefixed(sender, "total-other",
                            "player", targetName,
                            "amount", String.format("%.2f", total));
                } else {
                    plugin.messages.sendPrefixed(sender, "total-not-found");
                }
            }
        } else {
            plugin.messages.sendPrefixed(sender, "total-usage", "command", label);
        }
        return true;
    }

    /**
     * Shows order history. "history 2" shows page 2 of your own orders; "history Steve 3" shows
     * page 3 of Steve's orders and needs admin; "history Steve x" leaves the page at 1.
     */
    private boolean historyCommand(CommandSender sender, String[] args) {
        int page = 1;
        String targetName = null;

        // a non-numeric first argument names another player (admin only)
        if (args.length >= 1) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                if (!sender.hasPermission("yupay.admin")) {
                    plugin.messages.sendPrefixed(sender, "no-permission");
                    return true;
                }
                targetName = args[0];
                if (args.length >= 2) {
                    try {
                        page = Integer.parseInt(args[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        String targetUuid = null;
        String displayName = null;

        // The self view needs yupay.command.history, but the check for a page-number argument
        // happens only here. A non-player with a numeric argument stops at player-only.
        if (targetName == null) {
            if (!(sender instanceof Player)) {
                plugin.messages.sendPlain(sender, "player-only");
                return true;
            }

            if (!sender.hasPermission("yupay.command.history")) {
                plugin.messages.sendPrefixed(sender, "no-permission");
                return true;
            }

            Player player = (Player) sender;
            targetUuid = player.getUniqueId().toString();
            displayName = player.getName();
            showHistory(sender, targetUuid, displayName, page);
        } else {
            if (!sender.hasPermission("yupay.admin")) {
                plugin.messages.sendPrefixed(sender, "no-permission");
                return true;
            }

            // Like the total lookup, the name must be known to the order store. Note that the
            // reply here uses sendPlain, not the prefixed form used by total.
            targetUuid = plugin.orderStore.findUuidByName(targetName);
            if (targetUuid == null) {
                plugin.messages.sendPlain(sender, "total-not-found");
                return true;
            }
            displayName = targetName;
            showHistory(sender, targetUuid, displayName, page);
        }

        return true;
    }

    /**
     * Converts a player's balance between the Vault economy and PlayerPoints: "convert <player>
     * <vault|points> <vault|points> <amount>". It checks the input synchronously, reads the
     * balance in an async task, and then moves the money on the main thread.
     */
    private boolean convertCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("yupay.convert") && !sender.hasPermission("yupay.admin")) {
            plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
        }

        // Exactly four words are read, and any beyond the fourth are ignored. Example: "convert
        // Steve vault points 5".
        if (args.length < 4) {
            plugin.messages.sendPlain(sender, "convert-usage");
            return true;
        }

        String targetName = args[0];
        String fromType = args[1].toLowerCase();
        String toType = args[2].toLowerCase();
        double amount;

        try {
            amount = Double.parseDouble(args[3]);
            // !(amount > 0) rejects 0, negatives and NaN. Throwing here reuses the catch below, so
            // all of these give convert-invalid-amount.
            if (!(amount > 0)) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            plugin.messages.sendPlain(sender, "convert-invalid-amount");
            return true;
        }

        if (!fromType.equals("vault") && !fromType.equals("points")) {
            plugin.messages.sendPlain(sender, "convert-invalid-from");
            return true;
        }

        if (!toType.equals("vault") && !toType.equals("points")) {
            plugin.messages.sendPlain(sender, "convert-invalid-to");
            return true;
        }

        // After the two checks above, each side is "vault" or "points", and this rejects the two
        // same-type pairs. That leaves vault→points and points→vault.
        if (fromType.equals(toType)) {
            plugin.messages.sendPlain(sender, "convert-same-type");
            return true;
        }

        // The target is resolved the same way as for ban; an offline player who has joined before
        // is accepted.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetName);
        if (!targetPlayer.hasPlayedBefore() && !targetPlayer.isOnline()) {
            plugin.messages.sendPlain(sender, "player-not-found");
            return true;
        }

        Economy economy = plugin.economy;
        PlayerPointsAPI playerPoints = plugin.playerPointsApi;

        // Both hooks are needed whichever way the conversion goes, because one side is withdrawn
        // and the other is deposited.
        if (economy == null || playerPoints == null) {
            plugin.messages.sendPlain(sender, "convert-economy-unavailable");
            return true;
        }

        // balance lookup runs async; the actual transfer goes back to the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The balance is read in the source currency only. PlayerPoints look returns whole
            // points, which are widened to double here.
            double currentBalance;
            if (fromType.equals("vault")) {
                currentBalance = economy.getBalance(targetPlayer);
            } else {
                currentBalance = playerPoints.look(targetPlayer.getUniqueId());
            }

            // The small tolerance lets a balance that differs by rounding noise pass. For example,
            // 4.99995 against an amount of 5 passes, while 4.99 does not.
            if (currentBalance < amount - 0.0001) {
                plugin.messages.sendPlain(sender, "convert-insufficient",
                        "type", fromType,
                        "balance", String.format("%.2f", currentBalance));
                return;
            }

            double convertedAmount;
            if (fromType.equals("vault") && toType.equals("points")) {
                // Vault→points uses the configured rate or 100.0 when the key is absent. Example:
                // 5 money × 100 = 500 points.
                double vaultToPointsRate = plugin.getConfig().getDouble("conversion-rates.vault-to-points", 100.0);
                convertedAmount = amount * vaultToPointsRate;
            } else {
                // Points→vault uses the configured rate or 0.01. Example: amount 150.7 gives (int)
                // 150 × 0.01 = 1.5 money.
                double pointsToVaultRate = plugin.getConfig().getDouble("conversion-rates.points-to-vault", 0.01);
                // Only whole points are taken, so only they are converted.
                convertedAmount = (int) amount * pointsToVaultRate;
            }

            // points are whole numbers, vault money keeps two decimals
            final double finalConvertedAmount;
            // Points round to the nearest whole number. Money is rounded to cents by scaling:
            // 1.234 × 100 = 123.4, which rounds to 123, giving 1.23.
            if (toType.equals("points")) {
                finalConvertedAmount = Math.round(convertedAmount);
            } else {
                finalConvertedAmount = Math.round(convertedAmount * 100) / 100.0;
            }

            // Withdraw and deposit run on the main thread. The balance read earlier can be stale
            // by now, so the deposit happens only when the withdraw succeeded.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // success stays false if the withdraw fails or anything throws. The sender then
                // gets convert-failed, and the deposit is skipped.
                boolean success = false;
                try {
                    boolean withdrawn;
                    if (fromType.equals("vault")) {
                        withdrawn = economy.withdrawPlayer(targetPlayer, amount).transactionSuccess();
                    } else {
                        // Points are taken as (int) amount, so a fractional points amount loses
                        // its fraction here, as does the converted amount. The balance check used
                        // the unrounded value.
                        withdrawn = playerPoints.take(targetPlayer.getUniqueId(), (int) amount);
                    }

                    // success is set once the withdraw has gone through. The result of
                    // depositPlayer and give is not inspected before it is set.
                    if (withdrawn) {
                        if (toType.equals("vault")) {
                            economy.depositPlayer(targetPlayer, finalConvertedAmount);
                        } else {
                            // finalConvertedAmount was rounded above when the target is points, so
                            // this cast drops nothing extra within int range.
                            playerPoints.give(targetPlayer.getUniqueId(), (int) finalConvertedAmount);
                        }
                        success = true;
                    }
                } catch (Exception e) {
                    // The exception is only logged as a warning with its message. The sender still
                    // hears about the failure through the convert-failed reply below.
                    plugin.getLogger().warning("货币转换失败: " + e.getMessage());
                }

                if (success) {
                    // fromAmount shows the amount as typed, with two decimals. For points this can
                    // show a fraction even though only the whole part was taken.
                    plugin.messages.sendPlain(sender, "convert-success",
                            "player", targetPlayer.getName(),
                            "fromAmount", String.format("%.2f", amount),
                            "fromType", fromType,
                            "toAmount", String.format("%.2f", finalConvertedAmount),
                            "toType", toType);
                } else {
                    plugin.messages.sendPlain(sender, "convert-failed");
                }
            });
        });

        return true;
    }

    /**
     * String.valueOf turns every value into text, including null, which shows as "null".
     */
    private void sendConfigLine(CommandSender sender, String key, Object value) {
        plugin.messages.sendPlain(sender, "config-line", "key", key, "value", String.valueOf(value));
    }

    /**
     * Changes one option in config.yml: "set <option> <value>". Only the keys listed in the switch
     * are accepted, and only admins may use it.
     */
    private boolean setCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("yupay.admin")) {
            plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.messages.sendPlain(sender, "set-usage");
            return true;
        }

        // The option name is lower-cased, but the value is compared exactly, so "WeChat" or "True"
        // are rejected by the checks below.
        String key = args[0].toLowerCase();
        String valueStr = args[1];

        // Points at config.yml inside the plugin's data folder, the file the save below overwrites
        // with the whole in-memory configuration.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        FileConfiguration config = plugin.getConfig();

        switch (key) {
            case "default-method":
                if (!valueStr.equals("wechat") && !valueStr.equals("alipay")) {
                    plugin.messages.sendPlain(sender, "set-invalid-method");
                    return true;
                }
                config.set("pay.default-method", valueStr);
                break;

            // The option name is reused as the path suffix, so "max-amount" writes pay.max-amount.
            // Any parseable double is stored, including negatives such as -1.
            case "min-amount":
            case "max-amount":
            case "max-daily-amount":
                try {
                    double value = Double.parseDouble(valueStr);
                    config.set("pay." + key, value);
                } catch (NumberFormatException e) {
                    plugin.messages.sendPlain(sender, "set-invalid-number");
                    return true;
                }
                break;

            case "economy-type":
                if (!valueStr.equals("vault") && !valueStr.equals("playerpoints")) {
                    plugin.messages.sendPlain(sender, "set-invalid-economy");
                    return true;
                }
                config.set("economy.type", valueStr);
                break;

            // The option "rate" writes economy.rate. This differs from the "economy-rate" label
            // the config listing shows for the same value, and zero or negative values are
            // refused.
            case "rate":
                try {
                    double value = Double.parseDouble(valueStr);
                    if (value <= 0) {
                        plugin.messages.sendPlain(sender, "set-invalid-rate");
                        return true;
                    }
                    config.set("economy.rate", value);
                } catch (NumberFormatException e) {
                    plugin.messages.sendPlain(sender, "set-invalid-number");
                    return true;
                }
                break;

            case "economy-enabled":
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    plugin.messages.sendPlain(sender, "set-invalid-boolean");
                    return true;
                }
                config.set("economy.enabled", Boolean.parseBoolean(valueStr));
                break;

            case "commands-enabled":
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    plugin.messages.sendPlain(sender, "set-invalid-boolean");
                    return true;
                }
                config.set("commands.enabled", Boolean.parseBoolean(valueStr));
                break;

            default:
                plugin.messages.sendPlain(sender, "set-unknown-option");
                return true;
        }

        // The value is already set in memory before this point. The file is then saved, the
        // configuration is re-read from disk, and the plugin is reloaded; reloadPlugin's boolean
        // is not checked before set-success is sent.
        try {
            config.save(configFile);
            plugin.reloadConfig();
            plugin.reloadPlugin();
            plugin.messages.sendPlain(sender, "set-success", "option", key, "value", valueStr);

        } catch (Exception e) {
            // Any exception from saving or reloading is logged at SEVERE and reported as
            // set-failed.
            plugin.getLogger().log(Level.SEVERE, "保存配置文件失败", e);
            plugin.messages.sendPlain(sender, "set-failed");
        }

        return true;
    }

    /**
     * Prints one page of ten orders for a UUID, with a numbered line per order and a page count at
     * the end.
     */
    private void showHistory(CommandSender sender, String targetUuid, String targetName, int page) {
        int pageSize = 10;
        // Page 1 gives offset 0 and page 3 gives offset 20. The page size itself is not passed to
        // getOrderHistory, so how many rows come back is decided by the store.
        int offset = (page - 1) * pageSize;

        List<Map<String, Object>> orders = plugin.orderStore.getOrderHistory(targetUuid, offset);
        int totalOrders = plugin.orderStore.countOrders(targetUuid, false);
        // Integer division is avoided by casting to double first. 25 orders give ceil(2.5) = 3
        // pages, and 0 orders give 0 pages.
        int totalPages = (int) Math.ceil((double) totalOrders / pageSize);

        // A page past the end, for example page 5 of 3, also lands here. It prints only
        // history-empty, with no header or page info.
        if (orders.isEmpty()) {
            plugin.messages.sendPlain(sender, "history-empty");
            return;
        }

        // The personal header is used when the target name equals the sender's name. An admin who
        // types their own name therefore also sees it.
        if (sender instanceof Player && targetName.equals(((Player) sender).getName())) {
            plugin.messages.sendPlain(sender, "history-header");
        } else {
            plugin.messages.sendPlain(sender, "history-admin-header", "player", targetName);
        }

        // SimpleDateFormat is built per call. It formats in the server's default time zone to
        // minute precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (int i = 0; i < orders.size(); i++) {
            Map<String, Object> order = orders.get(i);
            String orderId = (String) order.get("order_id");
            double amount = (Double) order.get("amount");
            String status = (String) order.get("status");
            // The timestamp is read as milliseconds since the epoch, which is the unit Date
            // expects. The casts require the store to return String, Double and Long values under
            // these keys.
            long timestamp = (Long) order.get("timestamp");
            String dateStr = dateFormat.format(new Date(timestamp));

            // Only the exact status "SUCCESS" gets the success label; every other status, whatever
            // its value, is shown with the pending label.
            String statusColor = status.equals("SUCCESS")
                    ? plugin.messages.getMessage("status-success")
                    : plugin.messages.getMessage("status-pending");

            // The index continues across pages: the first line of page 2 is numbered 11.
            plugin.messages.sendPlain(sender, "history-line",
                    "index", String.valueOf(offset + i + 1),
                    "order_id", orderId,
                    "amount", String.format("%.2f", amount),
                    "status", statusColor,
                    "time", dateStr);
        }

        plugin.messages.sendPlain(sender, "history-footer");
        plugin.messages.sendPlain(sender, "history-page-info",
                "page", String.valueOf(page),
                "total_pages", String.valueOf(totalPages));
    }

    /**
     * Shows one help line for each feature the sender has permission for. The gates match the ones
     * onTabComplete uses for its first-word suggestions.
     */
    private void showHelp(CommandSender sender) {
        plugin.messages.sendPlain(sender, "help-header");

        if (sender.hasPermission("yupay.command.pay")) {
            // Pay, top and total point at separately registered commands, so their help lines show
            // those commands' first alias instead of a sub-command of this one.
            String payAlias = getCommandAlias("yupaypay");
            plugin.messages.sendPlain(sender, "help-line-pay", "command", payAlias);
        }

        if (sender.hasPermission("yupay.command.top")) {
            String topAlias = getCommandAlias("yupaytop");
            plugin.messages.sendPlain(sender, "help-line-paytop", "command", topAlias);
        }

        if (sender.hasPermission("yupay.command.total")) {
            String totalAlias = getCommandAlias("yupaytotal");
            plugin.messages.sendPlain(sender, "help-line-paytotal", "command", totalAlias);
        }

        if (sender.hasPermission("yupay.command.history")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-history", "command", yupayAlias);
        }

        if (sender.hasPermission("yupay.reload")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-yupay-reload", "command", yupayAlias);
        }

        if (sender.hasPermission("yupay.admin")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-set", "command", yupayAlias);
        }

        if (sender.hasPermission("yupay.ban")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-ban", "command", yupayAlias);
            plugin.messages.sendPlain(sender, "help-line-unban", "command", yupayAlias);
        }

        if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-convert", "command", yupayAlias);
        }

        if (sender.hasPermission("yupay.admin")) {
            String yupayAlias = getCommandAlias("yupay");
            plugin.messages.sendPlain(sender, "help-line-config", "command", yupayAlias);
        }

        plugin.messages.sendPlain(sender, "help-footer");
    }

    // first registered alias of the command, or the command name itself
    private String getCommandAlias(String commandName) {
        // Bukkit returns null for a command name not declared in the plugin's description, and the
        // plain name is used as the fallback.
        PluginCommand cmd = plugin.getCommand(commandName);
        if (cmd == null) {
            return commandName;
        }

        List<String> aliases = cmd.getAliases();
        if (aliases != null && !aliases.isEmpty()) {
            return aliases.get(0);
        }

        return commandName;
    }

    /**
     * Suggests completions by word position. args.length counts the word being typed, so length 1
     * is the sub-command itself. The list is not filtered by what has been typed so far.
     */
    @Nullable
    @Override
    public final List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            List<String> commands = new ArrayList<>();

            if (sender.hasPermission("yupay.command.pay")) commands.add("pay");
            if (sender.hasPermission("yupay.command.top")) commands.add("top");
            if (sender.hasPermission("yupay.command.total")) commands.add("total");
            if (sender.hasPermission("yupay.command.history")) commands.add("history");
            if (sender.hasPermission("yupay.reload")) commands.add("reload");
            if (sender.hasPermission("yupay.admin")) commands.add("set");
            if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) commands.add("convert");
            if (sender.hasPermission("yupay.ban")) {
                commands.add("ban");
                commands.add("unban");
            }
            if (sender.hasPermission("yupay.admin")) commands.add("config");
            // help and cancel are offered to every sender. config is offered to admins, but its
            // "info" alias is not offered.
            commands.add("help");
            commands.add("cancel");

            completions.addAll(commands);

        } else if (args.length == 2) {
            // Second word: a player name, a page number, an amount or an option, depending on the
            // sub-command.
            String subCommand = args[0].toLowerCase();

            if ("total".equals(subCommand)) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
                if (sender.hasPermission("yupay.admin")) {
                    completions.add("all");
                }
            } else if ("history".equals(subCommand)) {
                if (sender.hasPermission("yupay.admin")) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        completions.add(player.getName());
                    }
                } else {
                    // Non-admins cannot name another player for history, so they get page numbers
                    // 1 to 10 here. Admins get those numbers at the third word instead.
                    for (int i = 1; i <= 10; i++) {
                        completions.add(String.valueOf(i));
                    }
                }
            } else if ("pay".equals(subCommand)) {
                completions.add("10");
                completions.add("20");
                completions.add("50");
                completions.add("100");
                completions.add("200");
                completions.add("500");
            } else if ("set".equals(subCommand)) {
                // These eight names are exactly the option keys that setCommand's switch accepts.
                completions.add("default-method");
                completions.add("economy-type");
                completions.add("rate");
                completions.add("economy-enabled");
                completions.add("commands-enabled");
                completions.add("min-amount");
                completions.add("max-amount");
                completions.add("max-daily-amount");
            } else if ("ban".equals(subCommand) || "unban".equals(subCommand)) {
                completions.add("all");
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            } else if ("convert".equals(subCommand)) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }

        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();

            // Third word: a value for the set option typed at the second word.
            if ("set".equals(subCommand)) {
                String option = args[1].toLowerCase();
                if ("default-method".equals(option)) {
                    completions.add("wechat");
                    completions.add("alipay");
                } else if ("economy-type".equals(option)) {
                    completions.add("vault");
                    completions.add("playerpoints");
                } else if ("rate".equals(option)) {
                    completions.add("100.0");
                    completions.add("50.0");
                    completions.add("200.0");
                } else if ("economy-enabled".equals(option) || "commands-enabled".equals(option)) {
                    completions.add("true");
                    completions.add("false");
                } else if ("min-amount".equals(option) || "max-amount".equals(option) || "max-daily-amount".equals(option)) {
                    completions.add("10");
                    completions.add("50");
                    completions.add("100");
                    // -1 is offered, and setCommand stores it as-is because the amount options
                    // take any number.
                    completions.add("-1");
                }
            } else if ("convert".equals(subCommand)) {
                // For convert the third word is the source type, and both types are offered.
                completions.add("vault");
                completions.add("points");
            } else if ("history".equals(subCommand)) {
                if (sender.hasPermission("yupay.admin")) {
                    for (int i = 1; i <= 10; i++) {
                        completions.add(String.valueOf(i));
                    }
                }
            } else if ("pay".equals(subCommand)) {
                // Matches payCommand's second word, which can be either a method name or an output
                // mode.
                completions.addAll(plugin.getPayMethodNames());
                completions.add("text");
                completions.add("link");
                completions.add("map");
            }

        } else if (args.length == 4) {
            String subCommand = args[0].toLowerCase();

            if ("convert".equals(subCommand)) {
                // The fourth word is the target type, so only the type opposite to the source in
                // args[2] is offered. An unrecognised source gets no suggestion.
                String fromType = args[2].toLowerCase();
                if (fromType.equals("vault")) {
                    completions.add("points");
                } else if (fromType.equals("points")) {
                    completions.add("vault");
                }
            } else if ("pay".equals(subCommand)) {
                completions.add("text");
                completions.add("link");
                completions.add("map");
            }
        } else if (args.length == 5) {
            String subCommand = args[0].toLowerCase();

            if ("convert".equals(subCommand)) {
                // Fifth word: sample amounts for convert.
                completions.add("10");
                completions.add("100");
                completions.add("1000");
            }
        }

        return completions;
    }
}
