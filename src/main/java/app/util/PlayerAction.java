/*
 * A callback that applies a value to a player and may throw any exception.
 */
package app.util;

import org.bukkit.entity.Player;

interface PlayerAction {
    void invoke(Player player, Object value) throws Exception;
}
