// Stand-in server (not Bukkit's code): the plug-ins YuPay hooks, plain and in memory (Vault with
// an Economy, PlayerPoints, PlaceholderAPI, and ProtocolLib's real jar with a stand-in
// ProtocolManager), and the typed lines that reach them or fire player events.
package standin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPlugins {
    private static final Map<UUID, Double> MONEY = new ConcurrentHashMap<>();

    private StandInPlugins() {
    }

    /** A hooked plug-in that only needs to be there by name. */
    static final class Hooked extends JavaPlugin {
    }

    static void hook(StandInServer server, Set<String> without) {
        if (!without.contains("Vault")) {
            JavaPlugin vault = new Hooked();
            server.add(vault, new PluginDescriptionFile("Vault", "1.7", Hooked.class.getName()));
            server.register(Economy.class, new Economy() {
                @Override
                public double getBalance(OfflinePlayer player) { return MONEY.getOrDefault(player.getUniqueId(), 0.0); }

                @Override
                public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                    if (getBalance(player) < amount) {
                        return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
                    }
                    return new EconomyResponse(amount, MONEY.merge(player.getUniqueId(), -amount, Double::sum), EconomyResponse.ResponseType.SUCCESS, null);
                }

                @Override
                public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                    return new EconomyResponse(amount, MONEY.merge(player.getUniqueId(), amount, Double::sum), EconomyResponse.ResponseType.SUCCESS, null);
                }
            }, vault, ServicePriority.Normal);
        }
        if (!without.contains("PlayerPoints")) {
            server.add(new PlayerPoints(), new PluginDescriptionFile("PlayerPoints", "3.2", PlayerPoints.class.getName()));
        }
        if (!without.contains("PlaceholderAPI")) {
            server.add(new Hooked(), new PluginDescriptionFile("PlaceholderAPI", "2.11", Hooked.class.getName()));
        }
        if (!without.contains("ProtocolLib")) {
            server.add(new Hooked(), new PluginDescriptionFile("ProtocolLib", "5.4.0", Hooked.class.getName()));
            ProtocolManager manager = new StandInProtocolManager();
            try {
                Field field = ProtocolLibrary.class.getDeclaredField("manager");
                field.setAccessible(true);
                field.set(null, manager);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Typed lines for money and player events; false when the line is not one of them. */
    static boolean typed(StandInServer server, String[] words) {
        if (words.length < 2 || words[1].startsWith("/")) {
            return false;
        }
        String[] rest = words.length > 2 ? words[2].split(" ") : new String[0];
        Event event;
        switch (words[0]) {
            case "money": {
                StandInPlayer p = server.player(words[1]);
                PlayerPoints points = (PlayerPoints) server.getPlugin("PlayerPoints");
                System.out.println("[money " + p.name + "] vault=" + String.format("%.2f", MONEY.getOrDefault(p.uuid, 0.0))
                    + " points=" + (points == null ? "-" : points.getAPI().look(p.uuid)));
                return true;
            }
            case "give": {
                StandInPlayer p = server.player(words[1]);
                if (rest[0].equals("vault")) {
                    MONEY.merge(p.uuid, Double.parseDouble(rest[1]), Double::sum);
                } else if (rest[0].equals("points")) {
                    ((PlayerPoints) server.getPlugin("PlayerPoints")).getAPI().give(p.uuid, Integer.parseInt(rest[1]));
                } else {
                    p.inventory.setItem(Integer.parseInt(rest[1]), new ItemStack(org.bukkit.Material.valueOf(rest[0]), 1));
                }
                System.out.println("[give " + p.name + "] " + words[2]);
                return true;
            }
            case "move": {
                StandInPlayer p = server.player(words[1]);
                Location to = new Location(p.getWorld(), Double.parseDouble(rest[0]), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), 0, 0);
                event = new PlayerMoveEvent(p, p.getLocation(), to);
                if (fire(server, event, "move " + p.name)) {
                    // Bukkit applies the event's getTo(), which listeners can change; here the
                    // typed spot is used as given.
                    p.location = to;
                }
                return true;
            }
            case "held": {
                StandInPlayer p = server.player(words[1]);
                int slot = Integer.parseInt(rest[0]);
                if (fire(server, new PlayerItemHeldEvent(p, p.inventory.getHeldItemSlot(), slot), "held " + p.name)) {
                    p.inventory.setHeldItemSlot(slot);
                }
                return true;
            }
            case "drop": {
                StandInPlayer p = server.player(words[1]);
                ItemStack held = p.inventory.getItem(p.inventory.getHeldItemSlot());
                if (held != null && fire(server, new PlayerDropItemEvent(p, droppedItem(p.getLocation(), held)), "drop " + p.name)) {
                    p.inventory.setItem(p.inventory.getHeldItemSlot(), null);
                }
                return true;
            }
            case "interact":
                event = new PlayerInteractEvent(server.player(words[1]));
                break;
            case "interact-entity":
                event = new PlayerInteractEntityEvent(server.player(words[1]), server.player(rest[0]));
                break;
            case "click":
                event = new InventoryClickEvent(server.player(words[1]));
                break;
            case "drag":
                event = new InventoryDragEvent(server.player(words[1]));
                break;
            case "pickup":
                event = new PlayerPickupItemEvent(server.player(words[1]), droppedItem(server.player(words[1]).getLocation(), new ItemStack(org.bukkit.Material.STONE, 1)));
                break;
            case "bed":
                event = new PlayerBedEnterEvent(server.player(words[1]));
                break;
            case "fish":
                event = new PlayerFishEvent(server.player(words[1]));
                break;
            case "damage":
                event = new EntityDamageEvent(server.player(words[1]));
                break;
            case "attack":
                event = new EntityDamageByEntityEvent(server.player(words[1]), server.player(rest[0]));
                break;
            case "food":
                event = new FoodLevelChangeEvent(server.player(words[1]));
                break;
            default:
                return false;
        }
        fire(server, event, words[0] + " " + words[1]);
        return true;
    }

    /** Fires the event, prints whether it went through, and says whether it did. */
    private static boolean fire(StandInServer server, Event event, String what) {
        server.callEvent(event);
        boolean passed = !(event instanceof Cancellable) || !((Cancellable) event).isCancelled();
        System.out.println("[event] " + what + (passed ? " passed" : " cancelled"));
        return passed;
    }

    /** An item entity lying in the world; removing it is printed. */
    static Item droppedItem(Location location, ItemStack stack) {
        UUID id = UUID.randomUUID();
        return new Item() {
            @Override
            public ItemStack getItemStack() { return stack; }

            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public Location getLocation() { return location; }

            @Override
            public World getWorld() { return location.getWorld(); }

            // Teleporting always fails here, where Bukkit moves the entity.
            @Override
            public boolean teleport(Location to) { return false; }

            // Only printed; nothing is taken out of a world.
            @Override
            public void remove() { System.out.println("[world] item entity of " + stack + " removed"); }

            // Metadata is dropped: setMetadata keeps nothing and getMetadata is always empty,
            // while a Bukkit entity keeps values per plug-in.
            @Override
            public List<MetadataValue> getMetadata(String key) { return List.of(); }

            @Override
            public void setMetadata(String key, MetadataValue value) {
            }
        };
    }
}
