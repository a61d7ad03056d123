/*
 * Handles the pay command. It strips -n/--no-reward flags from anywhere in the arguments, then
 * checks the amount. It reads the payment method and QR output mode from the remaining arguments
 * and passes everything to plugin.processPayment. Tab completion suggests sample amounts, then
 * method names or output modes.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;

public final class PayCommand implements CommandExecutor, TabCompleter {
   private final Yupay plugin;

   public PayCommand(Yupay plugin) {
      this.plugin = plugin;
   }

   public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
      boolean noReward = false;
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
      // iterator.remove on it would throw UnsupportedOperationException.
      List<String> argList = new ArrayList<>(Arrays.asList(args));
      Iterator<String> iterator = argList.iterator();

      while(iterator.hasNext()) {
         String arg = iterator.next();
         if (arg.equalsIgnoreCase("-n") || arg.equalsIgnoreCase("--no-reward")) {
            noReward = true;
            iterator.remove();
         }
      }

      String[] filteredArgs = argList.toArray(new String[0]);
      // The sender check comes after flag parsing, so a console sender gets player-only whatever
      // its arguments.
      if (!(sender instanceof Player)) {
         this.plugin.messages.sendPlain(sender, "player-only");
         return true;
      } else {
         Player player = (Player)sender;
         if (filteredArgs.length == 0) {
            this.plugin.messages.sendPrefixed(sender, "usage-error", "command", label);
            return true;
         } else {
            double amount;
            String payType = null;
            String outputType = this.plugin.getQrOutputMode();

            try {
               amount = Double.parseDouble(filteredArgs[0]);
               // The negated form also rejects NaN, which Double.parseDouble accepts but which
               // fails both comparisons. For example, 0.005 is rejected and 99999 is accepted.
               if (!(amount >= 0.01 && amount <= 99999.0)) {
                  this.plugin.messages.sendPrefixed(sender, "invalid-amount");
                  return true;
               }

               // With two arguments, the second is a method if it is in getPayMethodNames
               // (lowercased), otherwise it is the output type. For example, "10 map" gives
               // payType null and outputType "map".
               if (filteredArgs.length >= 2) {
                  if (this.plugin.getPayMethodNames().contains(filteredArgs[1].toLowerCase())) {
                     payType = filteredArgs[1].toLowerCase();
                  } else {
                     outputType = filteredArgs[1].toLowerCase();
                  }
               }

               // With three or more arguments, the second is taken as the method even if it is
               // unknown, and the third as the output type. Arguments past the third are ignored.
               if (filteredArgs.length >= 3) {
                  payType = filteredArgs[1].toLowerCase();
                  outputType = filteredArgs[2].toLowerCase();
               }
            } catch (NumberFormatException e) {
               this.plugin.messages.sendPrefixed(sender, "invalid-amount");
               return true;
            }

            // A null payType means no method was chosen. outputType falls back to getQrOutputMode
            // when none was given.
            this.plugin.processPayment(player, amount, payType, sender, outputType, noReward);
            return true;
         }
      }
   }

   @Nullable
   public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
      List<String> completions = new ArrayList<>();
      // Fixed suggestions, not filtered by the text typed so far.
      if (args.length == 1) {
         completions.add("10");
         completions.add("20");
         completions.add("50");
         completions.add("100");
         completions.add("200");
         completions.add("500");
      } else if (args.length == 2) {
         completions.addAll(this.plugin.getPayMethodNames());
         completions.add("text");
         completions.add("link");
         completions.add("map");
      } else if (args.length == 3) {
         completions.add("text");
         completions.add("link");
         completions.add("map");
      }

      return completions;
   }
}
