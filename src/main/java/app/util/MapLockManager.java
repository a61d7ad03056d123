/*
 * Keeps a player frozen while a payment map is in their hand, then hands back what that slot held
 * before. grant puts the map in the held hotbar slot and records a MapLockState in lockedPlayers
 * and in lock_states.yml. While the player's UUID is in lockedPlayers, the Bukkit handlers here
 * and the ProtocolLib packet listener set up in the constructor block movement, slot changes,
 * inventory use and most actions. receive, onNotice or cancelLock end the lock: they restore the
 * saved item, delete the YAML record and teleport the player back. onPlayerJoin rebuilds a lock
 * from the YAML record after a relog.
 */
package app.util;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.draridex.yupay.Yupay;

public final class MapLockManager implements Listener, RewardHandler {

   final Yupay plugin;
   final ProtocolManager protocolManager;
   final Messages messages;

   /**
    * A player counts as locked exactly when their UUID is a key here; every handler checks this
    * map. grant and onPlayerJoin add entries, and receive, onNotice, onPlayerQuit and onReload
    * remove them. It is a ConcurrentHashMap so onNotice can remove entries while iterating.
    */
   final Map<UUID, MapLockState> lockedPlayers = new ConcurrentHashMap<>();
   private PacketAdapter packetListener;
   /**
    * Set once the listeners and the packet adapter are registered; onReload clears it.
    */
   private boolean listening = false;

   /**
    * Command prefixes a locked player may still run, matched case-insensitively in
    * onPlayerCommandPreprocess.
    */
   private final Set<String> allowedCommands;

   private final File lockStateFile;
   private final YamlConfiguration lockStates;

   public MapLockManager(Yupay plugin) {
      this.plugin = plugin;
      this.messages = plugin.messages;
      this.protocolManager = ProtocolLibrary.getProtocolManager();

      // A missing key also returns an empty list, so both a missing and an empty config entry fall
      // back to the two cancel commands.
      List<String> commandList = plugin.getConfig().getStringList("commands.allowed-while-locked");
      if(commandList.isEmpty()) {
         commandList = Arrays.asList("/yupay cancel", "/yp cancel");
      }

      this.allowedCommands = new HashSet<>(commandList);

      this.lockStateFile = new File(plugin.getDataFolder(), "lock_states.yml");
      // Bukkit returns an empty configuration when the file does not exist yet, so a first start
      // needs no file.
      this.lockStates = YamlConfiguration.loadConfiguration(this.lockStateFile);

      if(!this.listening) {
         Bukkit.getPluginManager().registerEvents(this, this.plugin);

         // The swap-hands event is loaded by name; if the class is missing, registerEventHandler
         // does nothing. The handler cancels the event and, when the client's held slot has
         // drifted, pushes the locked slot and the map item back to it.
         this.registerEventHandler("org.bukkit.event.player.PlayerSwapHandItemsEvent", (player, event) -> {
            try {
               event.getClass().getMethod("setCancelled", Boolean.TYPE).invoke(event, true);
               MapLockState state = this.lockedPlayers.get(player.getUniqueId());
               if(state != null && player.getInventory().getHeldItemSlot() != state.heldSlot) {
                  player.getInventory().setHeldItemSlot(state.heldSlot);
                  this.sendSlotItem(player, state.heldSlot, state.lockedItem);
                  this.sendHeldItemSlot(player, state.heldSlot);
               }
            } catch (Exception e) {
               // 忽略反射异常
            }

         });
         this.registerEventHandler("org.bukkit.event.player.PlayerLaunchProjectileEvent", (player, event) -> {
            try {
               event.getClass().getMethod("setCancelled", Boolean.TYPE).invoke(event, true);
            } catch (Exception e) {
               // 忽略反射异常
            }

         });
         // Client packets the packet listener is registered for: movement, slot changes, window
         // clicks, digging, arm swings and entity actions.
         List<PacketType> packetTypes = new ArrayList<>(Arrays.asList(PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK, PacketType.Play.Client.HELD_ITEM_SLOT
            , PacketType.Play.Client.WINDOW_CLICK, PacketType.Play.Client.BLOCK_DIG, PacketType.Play.Client.ARM_ANIMATION, PacketType.Play.Client.ENTITY_ACTION));
         String bukkitVersion = Bukkit.getBukkitVersion();
         // Servers whose version string starts with 1.7 or 1.8 listen for BLOCK_PLACE; all other
         // servers listen for USE_ITEM.
         boolean legacyVersion = bukkitVersion.startsWith("1.8") || bukkitVersion.startsWith("1.7");
         if(legacyVersion) {
            packetTypes.add(PacketType.Play.Client.BLOCK_PLACE);
         } else {
            packetTypes.add(PacketType.Play.Client.USE_ITEM);
         }

         // The adapter gets this manager so it can read lockedPlayers and call the package-private
         // helpers; onReload removes it again.
         this.packetListener = new PacketLockListener(this, this.plugin, ListenerPriority.HIGHEST, packetTypes.toArray(new PacketType[0]));
         this.protocolManager.addPacketListener(this.packetListener);
         this.listening = true;
      }

   }

   @Override
   public final boolean grant(Player player, String orderId, ItemStack mapItem, int mapId) {
      PlayerInventory inventory = player.getInventory();
      int heldSlot = inventory.getHeldItemSlot();
      ItemStack originalItem = inventory.getItem(heldSlot);
      inventory.setItem(heldSlot, mapItem);
      player.updateInventory();
      this.sendHeldItemSlot(player, heldSlot);
      MapLockState state = new MapLockState(orderId, mapId, heldSlot, originalItem, mapItem.clone(), player.getLocation().clone());
      this.lockedPlayers.put(player.getUniqueId(), state);

      try {
         UUID uuid = player.getUniqueId();
         // Each field is stored under the player's UUID as root key, so clearLockState can delete
         // the whole record by setting that key to null.
         this.lockStates.set(uuid.toString() + ".orderId", state.orderId);
         this.lockStates.set(uuid.toString() + ".mapId", state.mapId);
         this.lockStates.set(uuid.toString() + ".slot", state.heldSlot);
         this.lockStates.set(uuid.toString() + ".originalItem", serializeItem(state.savedItem));
         this.lockStates.set(uuid.toString() + ".mapItem", serializeItem(state.lockedItem));
         Location location = state.location;
         this.lockStates.set(uuid.toString() + ".world", location.getWorld().getName());
         this.lockStates.set(uuid.toString() + ".x", location.getX());
         this.lockStates.set(uuid.toString() + ".y", location.getY());
         this.lockStates.set(uuid.toString() + ".z", location.getZ());
         // Yaw and pitch are written as doubles; loadLockState reads them back with getDouble and
         // casts them to float.
         this.lockStates.set(uuid.toString() + ".yaw", (double) location.getYaw());
         this.lockStates.set(uuid.toString() + ".pitch", (double) location.getPitch());
         this.lockStates.save(this.lockStateFile);
      } catch (Exception e) {
         this.plugin.getLogger().warning("[YuPay] 无法保存玩家锁定状态: " + e.getMessage());
      }

      this.messages.sendPlain(player, "map-locked-hint", "command", "/yupay cancel");
      return true;
   }

   @Override
   public final boolean receive(Player player, boolean success) {
      // The entry is removed before any other work, so a second call for the same player finds
      // nothing and returns false.
      MapLockState state = this.lockedPlayers.remove(player.getUniqueId());
      if(state == null) {
         return false;
      } else {
         PlayerInventory inventory = player.getInventory();
         int slot = state.heldSlot;
         // On success the map slot is emptied, so the saved item can go straight back into it. On
         // failure the map stays, and the saved item has to go elsewhere.
         if(success) {
            if(slot >= 0 && slot < inventory.getSize()) {
               inventory.setItem(slot, null);
            }
         }

         // A null or AIR saved item means the slot was empty at grant, so nothing is given back.
         if(state.savedItem != null && state.savedItem.getType() != Material.AIR) {
            ItemStack checkSlot = inventory.getItem(slot);
            if(checkSlot != null && checkSlot.getType() != Material.AIR) {
               int empty = inventory.firstEmpty();
               if(empty != -1) {
                  inventory.setItem(empty, state.savedItem);
               } else {
                  // 背包已满时在原槽位附近寻找空位
                  int[] offsets = new int[]{1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 7, -7, 8, -8};

                  int targetSlot = -1;
                  for (int offset : offsets) {
                     int adjacentSlot = slot + offset;
                     if (adjacentSlot >= 0 && adjacentSlot < inventory.getSize()) {
                        ItemStack adjacentItem = inventory.getItem(adjacentSlot);
                        if (adjacentItem == null || adjacentItem.getType() == Material.AIR) {
                           targetSlot = adjacentSlot;
                           break;
                        }
                     }
                  }

                  if(targetSlot != -1) {
                     inventory.setItem(targetSlot, state.savedItem);
                  } else {
                     player.getWorld().dropItemNaturally(player.getLocation(), state.savedItem);
                  }
               }
            } else {
               inventory.setItem(slot, state.savedItem);
            }
         }

         player.updateInventory();
         player.removePotionEffect(PotionEffectType.BLINDNESS);
         // The YAML record is deleted so a relog does not restore a lock that has ended.
         this.clearLockState(player.getUniqueId());
         // This runs after the lock was removed, so onPlayerTeleport no longer cancels the return
         // to the spot recorded at grant.
         player.teleport(state.location);
         return true;
      }
   }

   @Override
   public final void onNotice(String orderId) {
      // Every lock with this order id is ended. Online players go through receive(true). For
      // offline players only the memory entry is dropped; their YAML record stays, so onPlayerJoin
      // finds it at their next login.
      this.lockedPlayers.entrySet().removeIf(entry -> {
         if (entry.getValue().orderId.equals(orderId)) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
               this.receive(player, true);
            }
            return true;
         }
         return false;
      });
   }

   @Override
   public final boolean canReceive(Player player) {
      return this.lockedPlayers.containsKey(player.getUniqueId());
   }

   @Override
   public final void onReload() {
      // Unregistering both the packet adapter and all Bukkit handlers stops the blocking.
      // HandlerList.unregisterAll(this) also covers the reflective handlers, because they were
      // registered with this as their listener.
      if(this.packetListener != null) {
         this.protocolManager.removePacketListener(this.packetListener);
         this.packetListener = null;
      }

      HandlerList.unregisterAll(this);
      this.listening = false;
      // Only memory is cleared: players are not restored here, and lock_states.yml keeps its
      // records.
      this.lockedPlayers.clear();
   }

   /**
    * Tells the client which hotbar slot is selected by writing it to the first integer field of a
    * server HELD_ITEM_SLOT packet. If the packet cannot be built or sent, the slot is set through
    * the inventory API instead.
    */
   void sendHeldItemSlot(Player player, int slot) {
      try {
         PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.HELD_ITEM_SLOT);
         packet.getIntegers().write(0, slot);
         this.protocolManager.sendServerPacket(player, packet);
      } catch (Exception e) {
         player.getInventory().setHeldItemSlot(slot);
      }

   }

   /**
    * Sends one slot's contents to the client without a full inventory update. Window id 0 is the
    * player's own inventory, and if sending fails a full updateInventory is used instead.
    */
   final void sendSlotItem(Player player, int inventorySlot, ItemStack item) {
      try {
         PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.SET_SLOT);
         packet.getIntegers().write(0, 0);
         // 快捷栏 0-8 对应窗口槽位 36-44
         int windowSlot;
         // Hotbar indexes 0-8 are converted to window slots, so hotbar slot 3 becomes 39. Any
         // other index is passed through unchanged.
         if(inventorySlot >= 0 && inventorySlot <= 8) {
            windowSlot = inventorySlot + 36;
         } else {
            windowSlot = inventorySlot;
         }

         packet.getIntegers().write(1, windowSlot);
         packet.getItemModifier().write(0, item);
         this.protocolManager.sendServerPacket(player, packet);
      } catch (Exception e) {
         player.updateInventory();
      }

   }

   /**
    * Setting the UUID root to null drops the whole record; save failures are only logged.
    */
   private void clearLockState(UUID playerUuid) {
      this.lockStates.set(playerUuid.toString(), null);

      try {
         this.lockStates.save(this.lockStateFile);
      } catch (Exception e) {
         this.plugin.getLogger().warning("[YuPay] 无法清除玩家锁定状态: " + e.getMessage());
      }

   }

   /**
    * Returns null when there is no record, when the saved world is not loaded, or when reading
    * throws. Missing numeric fields read as 0, and item fields that fail to decode come back as
    * null.
    */
   private MapLockState loadLockState(UUID playerUuid) {
      String key = playerUuid.toString();
      if(!this.lockStates.contains(key)) {
         return null;
      } else {
         try {
            String orderId = this.lockStates.getString(key + ".orderId");
            int mapId = this.lockStates.getInt(key + ".mapId");
            int slot = this.lockStates.getInt(key + ".slot");
            ItemStack originalItem = deserializeItem(this.lockStates.getString(key + ".originalItem"));
            ItemStack mapItem = deserializeItem(this.lockStates.getString(key + ".mapItem"));
            String worldName = this.lockStates.getString(key + ".world");
            double x = this.lockStates.getDouble(key + ".x");
            double y = this.lockStates.getDouble(key + ".y");
            double z = this.lockStates.getDouble(key + ".z");
            float yaw = (float)this.lockStates.getDouble(key + ".yaw");
            float pitch = (float)this.lockStates.getDouble(key + ".pitch");
            World world = Bukkit.getWorld(worldName);
            if(world == null) {
               return null;
            } else {
               Location location = new Location(world, x, y, z, yaw, pitch);
               return new MapLockState(orderId, mapId, slot, originalItem, mapItem, location);
            }
         } catch (Exception e) {
            this.plugin.getLogger().warning("[YuPay] 读取玩家锁定状态失败: " + e.getMessage());
            return null;
         }
      }
   }

   /**
    * A null item becomes an empty string, which deserializeItem turns back into null. The stream
    * is closed before toByteArray, so its buffered data is written to the byte array before
    * encoding.
    */
   private static String serializeItem(ItemStack item) throws IOException {
      if(item == null) {
         return "";
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();

         try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeObject(item);
         }

         return Base64.getEncoder().encodeToString(bytes.toByteArray());
      }
   }

   /**
    * Returns null for null, empty, malformed Base64 or undecodable data, so callers have to handle
    * a missing item.
    */
   private static ItemStack deserializeItem(String itemData) {
      if(itemData != null && !itemData.isEmpty()) {
         try {
            byte[] data = Base64.getDecoder().decode(itemData);

            try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
               return (ItemStack)input.readObject();
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Registers an event class that may not exist on this server. If Class.forName or the call
    * fails, nothing is registered and no error is shown. The executor can receive events of other
    * classes, so it checks isInstance first. It reads the player through a reflective getPlayer,
    * and runs the action only while that player is locked.
    */
   private void registerEventHandler(String eventClassName, PlayerAction action) {
      try {
         Class<?> eventClass = Class.forName(eventClassName);
         Method registerMethod = Bukkit.getPluginManager().getClass().getMethod("registerEvent", Class.class, Listener.class, EventPriority.class, EventExecutor.class, Plugin.class);
         EventExecutor executor = (listener, event) -> {
            if (eventClass.isInstance(event)) {
               try {
                  Player player = (Player)event.getClass().getMethod("getPlayer").invoke(event);
                  if (this.lockedPlayers.containsKey(player.getUniqueId())) {
                     action.invoke(player, event);
                  }
               } catch (Exception e) {
                  // 忽略反射异常
               }
            }
         };
         registerMethod.invoke(Bukkit.getPluginManager(), eventClass, this, EventPriority.HIGHEST, executor, this.plugin);
      } catch (Exception e) {
         // 忽略反射异常
      }

   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      this.lockedPlayers.remove(player.getUniqueId());
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      UUID uuid = player.getUniqueId();
      MapLockState state = this.loadLockState(uuid);
      if(state == null) {
         player.removePotionEffect(PotionEffectType.BLINDNESS);
      } else {
         Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if(player.isOnline()) {
               ItemStack item = player.getInventory().getItem(state.heldSlot);
               // Only the material is compared: any item of the same type in that slot counts as
               // the map and is replaced with the stored copy.
               boolean mapStillHeld = item != null && item.getType() == state.lockedItem.getType();
               if(mapStillHeld) {
                  player.getInventory().setItem(state.heldSlot, state.lockedItem.clone());
                  player.updateInventory();
                  this.lockedPlayers.put(uuid, state);
                  player.getInventory().setHeldItemSlot(state.heldSlot);
                  this.sendHeldItemSlot(player, state.heldSlot);
                  this.sendSlotItem(player, state.heldSlot, state.lockedItem);
                  this.messages.sendPlain(player, "map-locked-hint", "command", "/yupay cancel");
               } else {
                  player.removePotionEffect(PotionEffectType.BLINDNESS);
                  // The saved original item is handed back; what does not fit is dropped at the
                  // player's feet.
                  if(state.savedItem != null && state.savedItem.getType() != Material.AIR) {
                     player.getInventory().addItem(state.savedItem).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                  }
                  this.clearLockState(uuid);
                  this.plugin.getLogger().info("[YuPay] 玩家 " + player.getName() + " 重新登录，支付地图已丢失，自动解除锁定状态。");
               }

            }
         }, 5L);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerMove(PlayerMoveEvent event) {
      if(this.lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
         Location from = event.getFrom();
         Location to = event.getTo();
         if(to == null) {
            return;
         }

         if(from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
         }
      }

   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerTeleport(PlayerTeleportEvent event) {
      if(this.lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
         event.setCancelled(true);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerInteract(PlayerInteractEvent event) {
      Player player = event.getPlayer();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         event.setCancelled(true);
         this.cancelLock(player);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerItemHeld(PlayerItemHeldEvent event) {
      Player player = event.getPlayer();
      MapLockState state = this.lockedPlayers.get(player.getUniqueId());
      if(state != null) {
         event.setCancelled(true);
         this.sendHeldItemSlot(player, state.heldSlot);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onInventoryClick(InventoryClickEvent event) {
      if(event.getWhoClicked() instanceof Player && this.lockedPlayers.containsKey(event.getWhoClicked().getUniqueId())) {
         event.setCancelled(true);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onInventoryDrag(InventoryDragEvent event) {
      if(event.getWhoClicked() instanceof Player && this.lockedPlayers.containsKey(event.getWhoClicked().getUniqueId())) {
         event.setCancelled(true);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerDropItem(PlayerDropItemEvent event) {
      Player player = event.getPlayer();
      MapLockState state = this.lockedPlayers.get(player.getUniqueId());
      if(state != null) {
         event.setCancelled(true);
         event.getItemDrop().remove();
         this.cancelLock(player);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerPickupItem(PlayerPickupItemEvent event) {
      if(this.lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
         event.setCancelled(true);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerBedEnter(PlayerBedEnterEvent event) {
      if(this.lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
         event.setCancelled(true);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
      Player player = event.getPlayer();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         String message = event.getMessage().toLowerCase();

         for (String allowed : this.allowedCommands) {
            if(message.startsWith(allowed.toLowerCase())) {
               return;
            }
         }

         event.setCancelled(true);
         this.messages.sendPlain(player, "map-locked-warning", "command", "/yupay cancel");
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
      if(!(event.getDamager() instanceof Player)) {
         return;
      }

      Player player = (Player)event.getDamager();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         event.setCancelled(true);
      }

   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onEntityDamage(EntityDamageEvent event) {
      if(!(event.getEntity() instanceof Player)) {
         return;
      }

      Player player = (Player)event.getEntity();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         event.setCancelled(true);
      }

   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onFoodLevelChange(FoodLevelChangeEvent event) {
      if(!(event.getEntity() instanceof Player)) {
         return;
      }

      Player player = (Player)event.getEntity();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         event.setCancelled(true);
      }

   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
      Player player = event.getPlayer();
      if(this.lockedPlayers.containsKey(player.getUniqueId())) {
         event.setCancelled(true);
         this.cancelLock(player);
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public final void onPlayerFish(PlayerFishEvent event) {
      if(this.lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
         event.setCancelled(true);
      }

   }

   /**
    * The message and sound are sent only if receive actually found and ended a lock.
    */
   void cancelLock(Player player) {
      if(this.receive(player, true)) {
         this.messages.sendPlain(player, "map-cancelled");
         SoundUtils.playSound(player, "NOTE_BASS", 0.5F);
      }

   }

   private boolean isOwnedByPlugin(MetadataValue metadata) {
      // Compares by reference, so only metadata set with this exact plugin instance counts.
      return metadata.getOwningPlugin() == this.plugin;
   }

   /**
    * Sends a POSITION packet with the given coordinates and rotation, writing 0 into its first
    * integer field. If the packet fails, a normal teleport is used instead.
    */
   void sendPosition(Player player, Location location, float yaw, float pitch) {
      try {
         PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.POSITION);
         packet.getDoubles().write(0, location.getX());
         packet.getDoubles().write(1, location.getY());
         packet.getDoubles().write(2, location.getZ());
         packet.getFloat().write(0, yaw);
         packet.getFloat().write(1, pitch);
         packet.getIntegers().write(0, 0);
         this.protocolManager.sendServerPacket(player, packet);
      } catch (Exception e) {
         player.teleport(location);
      }
   }

   // 返回上次警告时间，并记录当前时间
   long getAndUpdateLastWarn(Player player) {
      Long lastWarn = (Long)player.getMetadata("yupay_last_warn").stream()
         .filter(metadata -> this.isOwnedByPlugin(metadata)).findFirst().map(metadata -> metadata.value())
         .orElse(0L);
      long now = System.currentTimeMillis();
      player.setMetadata("yupay_last_warn", new FixedMetadataValue(this.plugin, now));
      return lastWarn;
   }
}
