/*
 * Handles a separate top-list command by passing the single argument top to YupayCommand, so both
 * entry points print the same list.
 */
package app.util;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

public final class TopCommand implements CommandExecutor {
    private final Yupay plugin;

    public TopCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * Any arguments typed are dropped, and a new YupayCommand is built on each call.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // /yupaytop shows the same list as /yupay top
        return new YupayCommand(plugin).onCommand(sender, command, label, new String[]{"top"});
    }
}
