// Stand-in server (not ProtocolLib's code): the ProtocolManager installed into the real
// ProtocolLib jar. It keeps the packet listeners; with no Minecraft server no packet can be built
// or sent, so createPacket throws and the rest does nothing.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.comphenix.protocol.AsynchronousManager;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInProtocolManager implements ProtocolManager {
    final List<PacketListener> listeners = new ArrayList<>();

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
        System.out.println("[ProtocolLib] packet listener added: " + listener.getClass().getSimpleName());
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
        System.out.println("[ProtocolLib] packet listener removed: " + listener.getClass().getSimpleName());
    }

    /**
     * Clears every listener, whatever plug-in is given; ProtocolLib removes only that plug-in's.
     */
    @Override
    public void removePacketListeners(Plugin plugin) { listeners.clear(); }

    @Override
    public ImmutableSet<PacketListener> getPacketListeners() { return ImmutableSet.copyOf(listeners); }

    @Override
    public PacketContainer createPacket(PacketType type) { return createPacket(type, true); }

    @Override
    public PacketContainer createPacket(PacketType type, boolean forceDefaults) {
        // ProtocolLib builds a PacketContainer here; this always throws.
        throw new UnsupportedOperationException("no Minecraft server to build packets");
    }

    @Override
    public PacketConstructor createPacketConstructor(PacketType type, Object... arguments) {
        throw new UnsupportedOperationException("no Minecraft server to build packets");
    }

    /**
     * Always 0 rather than the client's protocol number.
     */
    @Override
    public int getProtocolVersion(Player player) { return 0; }

    /**
     * These send, receive and broadcast methods do nothing and call no listener, where ProtocolLib
     * delivers the packet through its listeners.
     */
    @Override
    public void sendServerPacket(Player player, PacketContainer packet) {
    }

    @Override
    public void sendServerPacket(Player player, PacketContainer packet, boolean filters) {
    }

    @Override
    public void sendServerPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) {
    }

    @Override
    public void sendWirePacket(Player player, int id, byte[] bytes) {
    }

    @Override
    public void sendWirePacket(Player player, WirePacket packet) {
    }

    @Override
    public void receiveClientPacket(Player player, PacketContainer packet) {
    }

    @Override
    public void receiveClientPacket(Player player, PacketContainer packet, boolean filters) {
    }

    @Override
    public void receiveClientPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Entity entity, boolean includeTracker) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Location origin, int maxObserverDistance) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Collection<? extends Player> targetPlayers) {
    }

    @Override
    public void updateEntity(Entity entity, List<Player> observers) {
    }

    @Override
    public Entity getEntityFromID(World container, int id) { return null; }

    @Override
    public List<Player> getEntityTrackers(Entity entity) { return List.of(); }

    @Override
    public Set<PacketType> getSendingFilterTypes() { return Set.of(); }

    @Override
    public Set<PacketType> getReceivingFilterTypes() { return Set.of(); }

    /**
     * Null here; ProtocolLib reports the server's version.
     */
    @Override
    public MinecraftVersion getMinecraftVersion() { return null; }

    @Override
    public boolean isClosed() { return false; }

    @Override
    public AsynchronousManager getAsynchronousManager() { return null; }

    @Override
    public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) {
    }
}
