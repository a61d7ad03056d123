// Stand-in for the Bukkit API class org.bukkit.command.SimpleCommandMap: commands by name and
// alias, dropping those that were unregistered.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        known.values().removeIf(c -> !c.isRegistered());
        command.register(this);
        // Overwrites any command already known by this name and always returns true, whereas
        // Bukkit keeps the existing command and returns false.
        known.put(command.getName().toLowerCase(), command);
        known.put(fallbackPrefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(), command);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        Command command = known.get(name.toLowerCase());
        return command != null && command.isRegistered() ? command : null;
    }
}
