/*
 * Intercepts incoming client packets from players who have a state in
 * MapLockManager.lockedPlayers, and cancels each packet such a player sends. Movement is answered
 * by sending the player back to state.location. Hotbar changes are undone by resending the locked
 * slot and item. A dig packet ends the lock. Any other packet triggers a warning, at most once
 * every five seconds. The listener runs off the main thread, so the held-slot reset and cancelLock
 * are scheduled onto it with runTask.
 */
package app.util;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

final class PacketLockListener extends PacketAdapter {
    final MapLockManager owner;

    PacketLockListener(MapLockManager manager, Yupay yupay, ListenerPriority priority, PacketType...packetTypes) {
        super(yupay, priority, packetTypes);
        owner = manager;
    }

    public final void onPacketReceiving(PacketEvent packetEvent) {
        // 获取发送数据包的玩家
        Player player = packetEvent.getPlayer();

        // 玩家不在锁定地图玩家列表中
        MapLockState state = owner.lockedPlayers.get(player.getUniqueId());
        // Players with no lock state pass through untouched.
        if (state == null) return;

        PacketType packetType =  packetEvent.getPacketType();
        if (packetType == PacketType.Play.Client.POSITION || packetType == PacketType.Play.Client.POSITION_LOOK) {
                packetEvent.setCancelled(true);
                PacketContainer packetContainer = packetEvent.getPacket();
                double x = packetContainer.getDoubles().read(0);
                double y = packetContainer.getDoubles().read(1);
                double z = packetContainer.getDoubles().read(2);
                Location lockLocation = state.location;
                // Squared distance compared with 0.25, which is a 0.5-block radius. Moving 0.4 on
                // x gives 0.16, so no correction is sent. Moving 0.6 gives 0.36, so the player is
                // sent back. Small moves inside the radius are still cancelled, just not
                // corrected.
                double distance = (x - lockLocation.getX()) * (x - lockLocation.getX()) + 
                                          (y - lockLocation.getY()) * (y - lockLocation.getY()) +
                                          (z - lockLocation.getZ()) * (z - lockLocation.getZ());
                if (distance > 0.25D) {
                    // A POSITION packet carries no rotation, so the server-side yaw and pitch are
                    // kept. A POSITION_LOOK packet supplies the client's new rotation, which lets
                    // the player look around while pinned.
                    float yaw = player.getLocation().getYaw();
                    float pitch = player.getLocation().getPitch();
                    if (packetType == PacketType.Play.Client.POSITION_LOOK) {
                        yaw = packetContainer.getFloat().read(0);
                        pitch = packetContainer.getFloat().read(1);
                    } 
                    owner.sendPosition(player, lockLocation, yaw, pitch);
                }
        } else if (packetType == PacketType.Play.Client.HELD_ITEM_SLOT) {
            packetEvent.setCancelled(true);
            // The server-side slot reset runs on the main thread. The two packets sent straight
            // after make the client show state.heldSlot holding lockedItem again.
            Bukkit.getScheduler().runTask(plugin, () -> player.getInventory().setHeldItemSlot(state.heldSlot));
            owner.sendHeldItemSlot(player, state.heldSlot);
            owner.sendSlotItem(player, state.heldSlot, state.lockedItem);
        } else if(packetType == PacketType.Play.Client.BLOCK_DIG) {
            packetEvent.setCancelled(true);
            // 回到主线程取消锁定
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return; 
                owner.cancelLock(player);
            }); 
        } else {
            packetEvent.setCancelled(true);
            // Warns only when more than 5000 ms have passed since the time returned by
            // getAndUpdateLastWarn, which limits the message rate while every packet is still
            // cancelled.
            if (System.currentTimeMillis() - owner.getAndUpdateLastWarn(player) > 5000L)
                owner.messages.sendPlain(player, "map-locked-warning", "command", "/yupay cancel");
        } 
    }
}
