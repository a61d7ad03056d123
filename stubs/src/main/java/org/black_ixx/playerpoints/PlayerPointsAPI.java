// Stand-in for PlayerPoints' class org.black_ixx.playerpoints.PlayerPointsAPI: points held in
// memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    /**
     * Unlike PlayerPoints, fires no PlayerPointsChangeEvent, so listeners cannot see or cancel
     * changes.
     */
    public boolean give(UUID player, int amount) {
        if (amount <= 0) {
            return false;
        }
        points.merge(player, amount, Integer::sum);
        return true;
    }

    public boolean take(UUID player, int amount) {
        if (amount <= 0 || look(player) < amount) {
            return false;
        }
        points.merge(player, -amount, Integer::sum);
        return true;
    }

    public int look(UUID player) {
        return points.getOrDefault(player, 0);
    }
}
