/*
 * Handles the work that follows a payment notice for any payment method built on this base.
 * processPayment marks the order paid in plugin.orderStore and reads back its stored record. It
 * credits currency by uuid through Vault or PlayerPoints, then runs the configured command groups,
 * messages the player if online, takes back a map item tied to the order and notifies
 * rewardHandler. Orders whose id starts with "FREE_" skip currency and every command group. Each
 * command group runs on an async task that hands every dispatch back to the main thread, 100 ms
 * apart.
 */
package app.util;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.draridex.yupay.Yupay;

public abstract class AbstractPaymentMethod implements PaymentMethod {
    
    protected final String payMethod; // 支付方式标识，如"alipay", "wechat"
    public final Yupay plugin;
    public final Messages messages;

    /**
     * messages is copied from the plugin here, so plugin.messages must already be set before any
     * subclass is constructed.
     */
    public AbstractPaymentMethod(Yupay plugin, String payMethod) {
        this.plugin = plugin;
        this.messages = plugin.messages;
        this.payMethod = payMethod;
    }

    @Override
    public final String getPayMethod() {
        return payMethod;
    }

    /** 下单时发给支付服务的订单描述（微信 description、支付宝 subject） */
    @Override
    public String describe(String playerName, double amount, String orderId) {
        // With amount 6 and player "Steve" this yields "服务器赞助 6.00 元 - Steve"; the amount is
        // always shown with two decimals.
        return String.format("服务器赞助 %.2f 元 - %s", amount, playerName);
    }

    /**
     * 通用支付成功处理逻辑
     */
    public final void processPayment(String orderId) {
        // Every failure below, including bad casts or a malformed uuid, is logged as SEVERE and
        // swallowed, so the caller never sees an exception.
        try {
            // 检查是否为免费订单
            boolean isFreeOrder = orderId.startsWith("FREE_");
            
            // 标记订单已支付
            plugin.orderStore.markPaid(orderId);
            
            // 获取支付信息
            Map<String, Object> payment = plugin.orderStore.getPayment(orderId);
            // markPaid has already run, so a missing record leaves the order marked paid while no
            // currency, commands, map handling or rewardHandler notice follow.
            if (payment == null) {
                plugin.getLogger().warning(messages.getPlainMessage("payment-not-found"));
                return;
            }
            
            // The record must hold uuid and name as Strings and amount as a Double; any other type
            // throws a ClassCastException that the outer catch logs.
            String uuid = (String) payment.get("uuid");
            String name = (String) payment.get("name");
            double amount = (Double) payment.get("amount"); // 这是实际支付的金额
            
            // Null when the player is offline; currency is still paid by uuid, but messages and
            // map removal then depend on this.
            Player player = Bukkit.getPlayer(UUID.fromString(uuid));
            
            // Ends true when currency was credited or deliberately skipped; it stays false only
            // when the configured hook is null or economyType is neither "vault" nor
            // "playerpoints".
            boolean economyGiven = false;
            double pointsAwarded = 0;
            
            // 免费订单或经济功能关闭时不发放奖励
            if (!isFreeOrder && plugin.getConfig().getBoolean("economy.enabled", true)) {
                // 发放游戏币
                double rate = plugin.getConfig().getDouble("economy.rate", 100.0);
                String economyType = plugin.economyType;
                // With the default rate of 100, a 6.00 payment gives 600 points.
                pointsAwarded = amount * rate;
                
                if (economyType.equals("vault")) {
                    // Vault and PlayerPoints are paid by uuid, so a player who has gone offline
                    // still gets the reward.
                    if (plugin.economy != null) {
                        plugin.economy.depositPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuid)), pointsAwarded);
                        economyGiven = true;
                    }
                } else if (economyType.equals("playerpoints")) {
                    PlayerPointsAPI playerPointsAPI = plugin.playerPointsApi;
                    if (playerPointsAPI != null) {
                        // PlayerPoints takes whole points, so any fraction is dropped, e.g. 12.5
                        // becomes 12; Vault receives the full double.
                        int points = (int) pointsAwarded;
                        playerPointsAPI.give(UUID.fromString(uuid), points);
                        economyGiven = true;
                    }
                }
            } else {
                // 免费订单或经济功能关闭时，标记为成功（但不发放奖励）
                economyGiven = true;
            }
            
            // 检查单笔金额触发指令，免费订单不执行
            if (isFreeOrder || !plugin.isCommandsEnabled()) {
                // 免费订单或指令功能关闭时，跳过执行自定义指令
            } else {
                // Single-amount commands depend only on the order not being free and commands
                // being enabled, not on whether currency was credited.
                executeCustomCommands(uuid, name, orderId, amount, pointsAwarded);
            }

            // 发放成功后触发累计赞助指令，免费订单不执行
            if (isFreeOrder || !economyGiven || name == null || uuid == null || !plugin.isCommandsEnabled()) {
                // 免费订单、未完成发放、缺少玩家信息或指令功能关闭时，跳过执行累计指令
            } else {
                // Reached only after a successful or deliberately skipped credit, so a missing
                // economy hook also suppresses the total-amount commands.
                executeTotalSponsorshipCommands(uuid, name);
            }

            // 仅在指令功能启用且玩家名字存在时执行近期赞助指令
            if (!isFreeOrder && economyGiven && name != null && uuid != null && plugin.isCommandsEnabled()) {
                // Same conditions as the total-amount block, written as a positive test.
                executeRecentSponsorshipCommands(name, uuid);
            }
            
            // 给玩家发消息
            if (player != null && player.isOnline()) {
                // The success message shows the points truncated to an int, matching what
                // PlayerPoints receives.
                if (isFreeOrder) {
                    messages.sendPlain(player, "pay-success-no-reward");
                    SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                } else if (economyGiven) {
                    messages.sendPrefixed(player, "pay-success", "points", (int)pointsAwarded);
                    SoundUtils.playSound(player, "LEVEL_UP", 1.0f);
                } else {
                    messages.sendPlain(player, "economy-not-ready");
                    SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                }
                // The success log line is written only when the player is online.
                plugin.getLogger().info(messages.getPlainMessage("log-payment-success", "player", name));
            }
            
            // 执行基础自定义指令（也根据订单ID判断）
            if (isFreeOrder || !plugin.isCommandsEnabled()) {
                // 免费订单或指令功能关闭时，跳过执行基础指令
            } else if (name != null) {
                // Unlike the total and recent groups, the basic commands run even when no currency
                // was credited.
                executeBasicSuccessCommands(uuid, name, amount, pointsAwarded);
            }
            
            // --- 支付成功自动处理地图 ---
            Yupay mapItemPlugin = Yupay.getInstance();
            // remove consumes the entry, so a repeated notice for the same order finds no map id;
            // if the player is offline the entry is still dropped and the item stays in the
            // inventory.
            Integer mapId = mapItemPlugin.orderMapIds.remove(orderId);
            if (mapId != null) {
                Player playerMap = Bukkit.getPlayer(UUID.fromString(uuid));
                if (playerMap != null && playerMap.isOnline()) {
                    for (ItemStack item : playerMap.getInventory().getContents()) {
                        if (item != null && matchesMapId(item, mapId)) {
                            playerMap.getInventory().removeItem(item);
                            // Only the first matching map item is removed.
                            break;
                        }
                    }
                }
            }
            // Called for every order whose record was found, free orders included.
            mapItemPlugin.rewardHandler.onNotice(orderId);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("payment-process-error"), e);
        }
    }
    
    /** 执行单笔金额触发配置指令 */
    private void executeCustomCommands(String uuid, String name, String orderId, double orderAmount, double points) {
        if (!plugin.isCommandsEnabled()) {
            return;
        }
        
        // Tiers are sorted by ascending amount so they are scheduled smallest first; an entry with
        // a missing or unparseable amount compares as equal to everything.
        List<Map<?, ?>> configs = plugin.getConfig().getMapList("commands.on-single-achieved");
        configs.sort((a, b) -> {
            try {
                double amountA = Double.parseDouble(a.get("amount").toString());
                double amountB = Double.parseDouble(b.get("amount").toString());
                return Double.compare(amountA, amountB);
            } catch (Exception e) {
                return 0;
            }
        });
        
        for (Map<?, ?> config : configs) {
            try {
                double requiredAmount = Double.parseDouble(config.get("amount").toString());
                // Every tier at or below the order amount fires, not just the highest: with tiers
                // 10 and 50, a 60 order triggers both and a 30 order triggers only 10.
                if (orderAmount >= requiredAmount) {
                    @SuppressWarnings("unchecked")
                    List<String> commands = (List<String>) config.get("commands");
                    if (commands != null && !commands.isEmpty() && plugin.isCommandsEnabled()) {
                        // Each tier gets its own async task, so commands from different tiers may
                        // interleave.
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                for (String command : commands) {
                                    try {
                                    // {amount} gets two decimals ("6.00"), {required} uses
                                    // String.valueOf ("10.0") and {points} is truncated to an int.
                                    String formattedCommand = command
                                    .replace("{player}", name)
                                    .replace("{amount}", String.format("%.2f", orderAmount))
                                    .replace("{required}", String.valueOf(requiredAmount))
                                    .replace("{points}", String.valueOf((int)points));
                                    // Command dispatch is handed back to the main server thread;
                                    // the sleep below runs on the async thread to space dispatches
                                    // 100 ms apart.
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCommand);
                                    });
                                    // An interrupted sleep lands in the catch and is logged as a
                                    // failed command, and the loop moves on to the next command.
                                    Thread.sleep(100);
                                            } catch (Exception e) {
                                                plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // A tier with an unparseable amount or a non-list commands value is
                            // logged and skipped; the remaining tiers still run.
                            plugin.getLogger().warning("处理单笔金额触发配置时出错: " + e.getMessage());
                        }
                    }
    }
    
    /** 执行基础自定义配置指令 */
    private void executeBasicSuccessCommands(String uuid, String name, double orderAmount, double points) {
        if (!plugin.isCommandsEnabled()) {
            return;
        }
        
        // An empty or absent on-success list means nothing is scheduled.
        List<String> commands = plugin.getConfig().getStringList("commands.on-success");
        if (commands.isEmpty()) {
            return;
        }
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String command : commands) {
                try {
                    // Here {amount} uses String.valueOf, so 6 becomes "6.0", unlike the
                    // two-decimal form in the single-amount commands.
                    String formattedCommand = command
                        .replace("{player}", name)
                        .replace("{amount}", String.valueOf(orderAmount))
                        .replace("{points}", String.valueOf((int)points));
                    Bukkit.getScheduler().runTask(plugin, () -> { 
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCommand);
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                }
            }
        });
    }

    /**
     * 执行累计赞助自定义指令
     */
    private void executeTotalSponsorshipCommands(String uuid, String name) {
        if (!plugin.isCommandsEnabled()) {
            return;
        }
        
        // Thresholds are checked against the player's stored total, keyed by uuid.
        double totalAmount = plugin.orderStore.getTotalAmount(uuid);
        List<Map<?, ?>> totalChecks = plugin.getConfig().getMapList("commands.on-total-achieved");
        
        for (Map<?, ?> check : totalChecks) {
            try {
                double target = Double.parseDouble(check.get("total").toString());
                
                if (totalAmount >= target) {
                    // The execution record is keyed by the truncated target, so targets 100.3 and
                    // 100.7 both map to 100 and only the first to be reached fires.
                    int intTarget = (int) target;
                    // hasExecuted makes each threshold fire at most once per player across all
                    // payments.
                    if (!plugin.executionStore.hasExecuted(uuid, intTarget)) {
                        @SuppressWarnings("unchecked")
                        List<String> commands = (List<String>) check.get("commands");
                        if (commands != null && !commands.isEmpty()) {
                            if (plugin.isCommandsEnabled()) {
                                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                    for (String command : commands) {
                                        try {
                                            String formattedCommand = command
                                                .replace("{player}", name)
                                                .replace("{total}", String.valueOf(target));
                                            Bukkit.getScheduler().runTask(plugin, () ->{
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCommand);
                                            });
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                                        }
                                    }
                                });
                            }
                            // The threshold is marked as soon as its commands are scheduled, so a
                            // command that fails later is not retried.
                            plugin.executionStore.markExecuted(uuid, intTarget);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理累计赞助触发配置时出错: " + e.getMessage());
            }
        }
    }
    
    /**
     * 执行近期赞助限时指令
     */
    private void executeRecentSponsorshipCommands(String name, String uuid) {
        if (!plugin.isCommandsEnabled()) {
            return;
        }
        
        List<Map<?, ?>> configs = plugin.getConfig().getMapList("commands.on-recent-achieved");
        
        for (Map<?, ?> config : configs) {
            try {
                // 支持单位: milliseconds (毫秒)
                long timeRange = Long.parseLong(config.get("time").toString());
                double requiredAmount = Double.parseDouble(config.get("total").toString());
                
                // The recent amount is looked up by player name, not uuid.
                double recentAmount = plugin.orderStore.getRecentAmount(name, timeRange);
                
                // No execution record is kept here, so every qualifying payment inside the window
                // fires the matching entries again.
                if (recentAmount >= requiredAmount) {
                    @SuppressWarnings("unchecked")
                    List<String> commands = (List<String>) config.get("commands");
                    if (commands != null && !commands.isEmpty() && plugin.isCommandsEnabled()) {
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                for (String command : commands) {
                                    try {
                                    String formattedCommand = command
                                    .replace("{player}", name)
                                    .replace("{recent}", String.format("%.2f", recentAmount))
                                    .replace("{required}", String.valueOf(requiredAmount))
                                    .replace("{timerange}", String.valueOf(timeRange / 3600000) + "小时");
                                    Bukkit.getScheduler().runTask(plugin, () ->{
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCommand);
                                    });
                                    Thread.sleep(100);
                                    } catch (Exception e) {
                                        plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed",  "command", command));
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // An entry with a missing or non-numeric time or total is logged and skipped;
                    // the other entries are still checked.
                    plugin.getLogger().warning("处理近期赞助触发配置时出错: " + e.getMessage());
                }
            }
        }
    /**
     * 校验地图物品是否与 mapId 匹配
     * @param item 地图物品
     * @param mapId 目标地图ID
     * @return 是否匹配
     */
    private static boolean matchesMapId(ItemStack item, int mapId) {
        // Any material whose name contains "MAP" passes this check, so the id checks below decide
        // the match.
        if (!item.getType().name().contains("MAP")) return false;
        // 优先通过 getMapId 获取地图ID
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // If the meta exposes a public getMapId, its result alone decides; a missing
                // method or failed call falls through to the ProtocolLib path.
                Method getMapIdMethod = meta.getClass().getMethod("getMapId");
                getMapIdMethod.setAccessible(true);
                int id = (int) getMapIdMethod.invoke(meta);
                return id == mapId;
            }
        } catch (Exception ignored) {}
        // 回退：通过 ProtocolLib 读取 NBT
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                Class<?> nbtFactoryClass = Class.forName("com.comphenix.protocol.wrappers.nbt.NbtFactory");
                Method fromItemTag = nbtFactoryClass.getMethod("fromItemTag", ItemStack.class);
                Object nbtCompound = fromItemTag.invoke(null, item);
                if (nbtCompound == null) return false;
                Method getInt = nbtCompound.getClass().getMethod("getInt", String.class);
                int id = (int) getInt.invoke(nbtCompound, "map");
                return id == mapId;
            } catch (Exception e) {
                return false;
            }
        }
        // No id could be read, so the item is treated as not matching.
        return false;
    }
}
