// Stand-in server (not Bukkit's code): a player of the stand-in server. What it is sent, the
// components' links and the sounds it hears are printed with its name.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer implements Player {
    final StandInServer server;
    final String name;
    final UUID uuid;
    boolean op;
    boolean online;
    boolean playedBefore;
    Location location;
    final Inventory inventory = new Inventory();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    StandInPlayer(StandInServer server, String name) {
        this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = new Location(server.world, 0, 64, 0, 0, 0);
    }

    @Override
    public void sendMessage(String message) {
        // The text is printed to standard output with colour codes stripped, not sent to a client
        // as on Bukkit.
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops pass every check here, even for permissions whose default is false, which Bukkit
        // withholds from ops; anyone else gets only the names collected in defaultPermissions,
        // with no attachments consulted.
        return op || server.defaultPermissions.contains(permission);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to);
        server.callEvent(event);
        if (!event.isCancelled()) {
            // Bukkit moves the player to the event's getTo(), so a listener may change the
            // destination; here the argument is used as given.
            location = to.clone();
        }
        return !event.isCancelled();
    }

    @Override
    public void remove() {
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " pitch " + pitch);
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                for (BaseComponent component : components) {
                    ClickEvent click = component.getClickEvent();
                    StandInPlayer.this.sendMessage(component.toPlainText() + (click == null ? "" : " <" + click.getValue() + ">"));
                }
            }
        };
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    /** 36 slots; 0 to 8 are the hotbar. */
    final class Inventory implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[36];
        private int held;

        @Override
        public int getSize() { return slots.length; }

        @Override
        public ItemStack getItem(int index) { return slots[index]; }

        @Override
        public void setItem(int index, ItemStack item) { slots[index] = item; }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            // Unlike Bukkit, items are never merged into partial stacks of the same kind: each
            // argument takes a whole empty slot.
            for (int i = 0; i < items.length; i++) {
                int empty = firstEmpty();
                if (empty < 0) {
                    left.put(i, items[i]);
                } else {
                    slots[empty] = items[i];
                }
            }
            return left;
        }

        @Override
        public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            outer:
            for (int i = 0; i < items.length; i++) {
                for (int s = 0; s < slots.length; s++) {
                    if (items[i].equals(slots[s])) {
                        slots[s] = null;
                        continue outer;
                    }
                }
                left.put(i, items[i]);
            }
            return left;
        }

        @Override
        public ItemStack[] getContents() { return slots.clone(); }

        @Override
        public int firstEmpty() {
            for (int s = 0; s < slots.length; s++) {
                if (slots[s] == null || slots[s].getType() == Material.AIR) {
                    return s;
                }
            }
            return -1;
        }

        @Override
        public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) { held = slot; }
    }
}
