// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Bed;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInLoader;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server: worlds, players, one plug-in, its commands, listeners and tasks.
 *
 * <p>Besides the Bukkit API the plug-in calls, it offers the host/test side (not Bukkit API):
 * {@link #start(Class, File)} / {@link #loadJar(File)} to run a plug-in, and one method per
 * thing a player or the console can do ({@link #join}, {@link #command}, {@link #chat},
 * {@link #click}, {@link #tick}, ...). Everything printed (player messages as "[name] text",
 * titles, opened inventories, console messages, log lines) is kept in {@link #output()} and passed
 * to the echo set with {@link #setEcho}.
 */
public class Server {
    private static final String DEFAULT_WORLD = "world";

    private final File worldContainer;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private final Map<Player, Long> lastVoidDamage = new HashMap<>();
    private final List<InventoryView> openedToPrint = new ArrayList<>();
    private final Logger logger;
    private volatile Consumer<String> echo = line -> { };
    private JavaPlugin plugin;
    private int depth;

    // =====================================================================================
    // Host / test side: starting and stopping
    // =====================================================================================

    /** A server with an empty world container folder and a flat default world "world". */
    public Server(File worldContainer) {
        this.worldContainer = worldContainer.getAbsoluteFile();
        this.worldContainer.mkdirs();
        this.logger = createLogger("");
        Bukkit.setServer(this);
        createWorld(DEFAULT_WORLD, true);
    }

    /**
     * Starts a server in {@code work} (world container) and enables the plug-in class from the
     * class path: plugin.yml and resources come from its class loader, the data folder is
     * {@code work/plugins/<name>}. Used by in-process tests.
     */
    public static Server start(Class<? extends JavaPlugin> mainClass, File work) {
        Server s = new Server(work);
        s.load(mainClass);
        s.enable();
        return s;
    }

    /** Loads (not enables) a plug-in class from the class path, data folder {@code <container>/plugins/<name>}. */
    public JavaPlugin load(Class<? extends JavaPlugin> mainClass) {
        try (InputStream in = mainClass.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path of " + mainClass.getName());
            PluginDescriptionFile desc = new PluginDescriptionFile(in);
            return load(mainClass, desc);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
    }

    /** Loads (not enables) the plug-in jar: plugin.yml from the jar, the main class through a class loader over it. */
    public JavaPlugin loadJar(File jar) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile desc;
        try (JarFile jf = new JarFile(jar)) {
            ZipEntry e = jf.getEntry("plugin.yml");
            if (e == null) throw new IOException(jar + " has no plugin.yml");
            try (InputStream in = jf.getInputStream(e)) {
                desc = new PluginDescriptionFile(in);
            }
        }
        URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Class<? extends JavaPlugin> main = Class.forName(desc.getMain(), true, cl).asSubclass(JavaPlugin.class);
        return load(main, desc);
    }

    /**
     * Constructs the plug-in (not yet enabled; data folder {@code <container>/plugins/<name>}) and
     * registers its plugin.yml commands and permissions.
     */
    private JavaPlugin load(Class<? extends JavaPlugin> mainClass, PluginDescriptionFile desc) {
        if (plugin != null) throw new IllegalStateException("This stand-in runs one plug-in");
        File dataFolder = new File(worldContainer, "plugins/" + desc.getName());
        dataFolder.mkdirs();
        try {
            plugin = StandInLoader.construct(this, mainClass, desc, dataFolder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + mainClass.getName(), e);
        }
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin, e.getValue().get("usage"));
            commands.put(lower(e.getKey()), cmd);
            commands.put(lower(desc.getName() + ":" + e.getKey()), cmd);
            Object aliases = e.getValue().get("aliases");
            if (aliases instanceof List) {
                for (Object alias : (List<?>) aliases) commands.putIfAbsent(lower(String.valueOf(alias)), cmd);
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : desc.getPermissions().entrySet()) {
            permissions.put(lower(e.getKey()), e.getValue());
        }
        return plugin;
    }

    /** Enables the loaded plug-in (onEnable); an exception is reported and the plug-in disabled again. */
    public void enable() {
        act(() -> {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                StandInLoader.setEnabled(plugin, true);
            } catch (Throwable t) {
                reportError("Error occurred while enabling " + plugin.getDescription().getFullName(), t);
                disablePlugin();
            }
            return null;
        });
    }

    private void disablePlugin() {
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            StandInLoader.setEnabled(plugin, false);
        } catch (Throwable t) {
            reportError("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables the plug-in (onDisable), cancelling its tasks and listeners. */
    public void stop() {
        act(() -> {
            if (plugin != null && plugin.isEnabled()) {
                plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
                disablePlugin();
            }
            return null;
        });
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    // =====================================================================================
    // Host / test side: output
    // =====================================================================================

    /** Where printed lines go besides {@link #output()} (the console host passes System.out::println). */
    public void setEcho(Consumer<String> echo) {
        this.echo = echo == null ? line -> { } : echo;
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Exceptions thrown by the plug-in's handlers, commands and tasks (each was reported). */
    public List<Throwable> errors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    /** Prints a line: into output() and to the echo. */
    public void print(String line) {
        output.add(line);
        echo.accept(line);
    }

    /** Server side: each line of a message to a player or the console is recorded and printed, colours stripped. */
    public void deliver(String message, List<String> record, String prefix) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) {
            String plain = ChatColor.stripColor(line);
            record.add(plain);
            print(prefix + plain);
        }
    }

    /** Reports an exception the plug-in threw to the server: printed, recorded in errors(). */
    public void reportError(String message, Throwable t) {
        errors.add(t);
        print("[SEVERE] " + message + ": " + t);
        t.printStackTrace(System.err);
    }

    /** A logger printing "[LEVEL] prefix message" lines. */
    public Logger createLogger(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            private final SimpleFormatter fmt = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel().getName() + "] " + prefix + fmt.formatMessage(r));
                if (r.getThrown() != null) {
                    print("  " + r.getThrown());
                    r.getThrown().printStackTrace(System.err);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Runs a host action; inventories opened during it are printed when the outermost action ends. */
    private <T> T act(Supplier<T> body) {
        depth++;
        try {
            return body.get();
        } finally {
            if (--depth == 0) flushOpened();
        }
    }

    private void flushOpened() {
        List<InventoryView> views = new ArrayList<>(openedToPrint);
        openedToPrint.clear();
        for (InventoryView v : views) {
            print("[" + v.getPlayer().getName() + "] opened: " + ChatColor.stripColor(v.getTitle()));
            filledSlots(v.getTopInventory()).forEach(this::print);
        }
    }

    /** "  slot: item" for each filled slot of the inventory. */
    private static List<String> filledSlots(Inventory inv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null) out.add("  " + i + ": " + describe(s));
        }
        return out;
    }

    /** "MATERIAL[:durability] x<amount> \"<display name>\"" (no quotes part without a name). */
    public static String describe(ItemStack s) {
        StringBuilder sb = new StringBuilder(s.getType().name());
        if (s.getDurability() != 0) sb.append(':').append(s.getDurability());
        sb.append(" x").append(s.getAmount());
        if (s.hasItemMeta()) {
            ItemMeta m = s.getItemMeta();
            if (m.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(m.getDisplayName())).append('"');
        }
        return sb.toString();
    }

    // =====================================================================================
    // Host / test side: lookups
    // =====================================================================================

    /** The online player of that exact name (case-insensitive); IllegalArgumentException if none. */
    public Player player(String name) {
        Player p = players.get(lower(name));
        if (p == null) throw new IllegalArgumentException("No player " + name + " online");
        return p;
    }

    public World getDefaultWorld() {
        return worlds.get(DEFAULT_WORLD);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // =====================================================================================
    // Host / test side: what players and the console do
    // =====================================================================================

    /** A player connects at the default world's spawn (PlayerJoinEvent; the join message is broadcast). */
    public Player join(String name, boolean op) {
        return act(() -> {
            if (players.containsKey(lower(name))) throw new IllegalStateException(name + " is already online");
            World w = getDefaultWorld();
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Player p = new Player(this, name, uuid, w.getSpawnLocation());
            p.setOp(op);
            players.put(lower(name), p);
            w.addEntity(p);
            PlayerJoinEvent ev = pluginManager.callEvent(new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game"));
            broadcastMessage(ev.getJoinMessage());
            return p;
        });
    }

    /** A player leaves: the open inventory is closed, PlayerQuitEvent, the quit message is broadcast. */
    public void quit(Player p) {
        act(() -> {
            if (!p.isOnline()) return null;
            if (p.getOpenView() != null) closeInventory(p);
            PlayerQuitEvent ev = pluginManager.callEvent(new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game"));
            players.remove(lower(p.getName()));
            if (p.getWorld() != null) p.getWorld().removeEntity(p);
            p.setOnline(false);
            lastVoidDamage.remove(p);
            broadcastMessage(ev.getQuitMessage());
            return null;
        });
    }

    /** A console command line (without the slash). */
    public boolean console(String commandLine) {
        return dispatchCommand(console, commandLine);
    }

    /** A player's command line (a leading slash is optional). */
    public boolean command(Player p, String commandLine) {
        return dispatchCommand(p, commandLine);
    }

    /** What the command's tab completer offers for a partial line (command names for a bare label). */
    public List<String> tabComplete(CommandSender sender, String line) {
        return act(() -> {
            String l = line.startsWith("/") ? line.substring(1) : line;
            int sp = l.indexOf(' ');
            if (sp < 0) {
                Set<String> names = new TreeSet<>();
                for (String k : commands.keySet()) {
                    if (k.startsWith(lower(l)) && !k.contains(":")) names.add(k);
                }
                return new ArrayList<>(names);
            }
            String label = lower(l.substring(0, sp));
            PluginCommand cmd = commands.get(label);
            if (cmd == null) return new ArrayList<>();
            String[] args = l.substring(sp + 1).split(" ", -1);
            try {
                List<String> r = cmd.tabComplete(sender, label, args);
                if (r != null) return r;
            } catch (Throwable t) {
                reportError("Exception when " + sender.getName() + " attempted to tab complete " + line, t);
                return new ArrayList<>();
            }
            List<String> names = new ArrayList<>();
            String last = lower(args[args.length - 1]);
            for (Player p : players.values()) {
                if (lower(p.getName()).startsWith(last)) names.add(p.getName());
            }
            return names;
        });
    }

    /** Chat: AsyncPlayerChatEvent; unless cancelled the formatted line goes to the recipients. */
    public AsyncPlayerChatEvent chat(Player p, String text) {
        return act(() -> {
            Set<Player> recipients = new LinkedHashSet<>(players.values());
            AsyncPlayerChatEvent ev = pluginManager.callEvent(new AsyncPlayerChatEvent(p, text, recipients));
            if (!ev.isCancelled()) {
                String line = String.format(ev.getFormat(), p.getName(), ev.getMessage());
                for (Player r : ev.getRecipients()) r.sendMessage(line);
            }
            return ev;
        });
    }

    /**
     * A click on a raw slot of what the player has open (top inventory first, then the 27 upper
     * player slots, then the hotbar; with nothing open, the player's own view: 5-8 armour, 9-35,
     * 36-44 hotbar; -999 outside). Unless cancelled, a plain pickup/place/swap (shift: move to the
     * other inventory) is applied.
     */
    public InventoryClickEvent click(Player p, int rawSlot, ClickType type) {
        return act(() -> {
            InventoryView view = p.getOpenInventory();
            if (rawSlot != -999 && (rawSlot < 0 || rawSlot >= view.countSlots())) {
                throw new IllegalArgumentException("Slot " + rawSlot + " is outside the open inventory (0-"
                        + (view.countSlots() - 1) + ")");
            }
            InventoryType.SlotType st = rawSlot == -999 ? InventoryType.SlotType.OUTSIDE : view.getSlotType(rawSlot);
            InventoryClickEvent ev = pluginManager.callEvent(new InventoryClickEvent(view, st, rawSlot, type));
            if (!ev.isCancelled() && p.getOpenInventory() == view && st != InventoryType.SlotType.OUTSIDE) {
                applyClick(p, view, rawSlot, type);
            }
            return ev;
        });
    }

    private static ItemStack withAmount(ItemStack s, int amount) {
        if (amount <= 0) return null;
        ItemStack c = s.clone();
        c.setAmount(amount);
        return c;
    }

    private void applyClick(Player p, InventoryView view, int raw, ClickType type) {
        ItemStack current = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        if (type.isShiftClick()) {
            if (current == null) return;
            Inventory from = view.getInventory(raw);
            Inventory to = from == view.getTopInventory() ? view.getBottomInventory()
                    : view.getTopInventory().getType() == InventoryType.CRAFTING ? null : view.getTopInventory();
            if (to == null) return;
            Map<Integer, ItemStack> left = to.addItem(current.clone());
            view.setItem(raw, left.isEmpty() ? null : left.get(0));
            return;
        }
        boolean right = type.isRightClick();
        if (cursor == null) {
            if (current == null) return;
            int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            p.setItemOnCursor(withAmount(current, take));
            view.setItem(raw, withAmount(current, current.getAmount() - take));
        } else if (current == null) {
            int put = right ? 1 : cursor.getAmount();
            view.setItem(raw, withAmount(cursor, put));
            p.setItemOnCursor(withAmount(cursor, cursor.getAmount() - put));
        } else if (current.isSimilar(cursor)) {
            int put = Math.min(current.getMaxStackSize() - current.getAmount(), right ? 1 : cursor.getAmount());
            if (put <= 0) return;
            view.setItem(raw, withAmount(current, current.getAmount() + put));
            p.setItemOnCursor(withAmount(cursor, cursor.getAmount() - put));
        } else {
            view.setItem(raw, cursor);
            p.setItemOnCursor(current.clone());
        }
    }

    /** Closes what the player has open (InventoryCloseEvent). */
    public void close(Player p) {
        act(() -> {
            closeInventory(p);
            return null;
        });
    }

    /** Right-click at the air with the held item (PlayerInteractEvent RIGHT_CLICK_AIR). */
    public PlayerInteractEvent use(Player p) {
        return act(() -> pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getItemInHand())));
    }

    /** Selects a hotbar slot (0-8). */
    public void hold(Player p, int slot) {
        p.getInventory().setHeldItemSlot(slot);
    }

    /** Right-click on the nearest villager in the player's world (PlayerInteractEntityEvent); null if none. */
    public PlayerInteractEntityEvent npc(Player p) {
        return act(() -> {
            Villager nearest = null;
            double best = Double.MAX_VALUE;
            for (Entity e : p.getWorld().getEntities()) {
                if (e instanceof Villager && !e.isDead()) {
                    double d = e.getLocation().distanceSquared(p.getLocation());
                    if (d < best) {
                        best = d;
                        nearest = (Villager) e;
                    }
                }
            }
            if (nearest == null) return null;
            return pluginManager.callEvent(new PlayerInteractEntityEvent(p, nearest));
        });
    }

    /** The player breaks a block of their world (BlockBreakEvent); true if it was broken (a bed: both halves). */
    public boolean breakBlock(Player p, int x, int y, int z) {
        return act(() -> {
            Block b = p.getWorld().getBlockAt(x, y, z);
            if (b.getType() == Material.AIR) return false;
            BlockBreakEvent ev = pluginManager.callEvent(new BlockBreakEvent(b, p));
            if (ev.isCancelled()) return false;
            Material type = b.getType();
            byte data = b.getData();
            clearBlock(b);
            Material drop = dropOf(type);
            if (drop != null && p.getGameMode() != GameMode.CREATIVE) {
                p.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5),
                        new ItemStack(drop, 1, drop == type ? data : 0));
            }
            return true;
        });
    }

    private static Material dropOf(Material type) {
        switch (type) {
            case AIR: case BED_BLOCK: case WATER: case STATIONARY_WATER: case LAVA: case STATIONARY_LAVA:
            case GLASS: case THIN_GLASS: case STAINED_GLASS: case STAINED_GLASS_PANE: case BARRIER:
                return null;
            case STONE:
                return Material.COBBLESTONE;
            default:
                return type.isBlock() ? type : null;
        }
    }

    /** Sets a block to air; for a bed half, the other half too. */
    private static void clearBlock(Block b) {
        if (b.getType() == Material.BED_BLOCK) {
            Bed bed = new Bed(b.getData());
            Block other = bed.isHeadOfBed() ? b.getRelative(bed.getFacing().getOppositeFace())
                    : b.getRelative(bed.getFacing());
            if (other.getType() == Material.BED_BLOCK) other.setType(Material.AIR);
        }
        b.setType(Material.AIR);
    }

    /**
     * The player places a block of the material (data from the held stack if it is that
     * material) in their world: the block is set, BlockPlaceEvent fired, reverted if cancelled;
     * otherwise one is taken from the held stack (not in creative). BED places both halves,
     * the head in the direction the player faces.
     */
    public boolean place(Player p, Material material, int x, int y, int z) {
        return act(() -> {
            boolean bed = material == Material.BED || material == Material.BED_BLOCK;
            if (!bed && !material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
            World w = p.getWorld();
            Block b = w.getBlockAt(x, y, z);
            BlockState replaced = b.getState();
            ItemStack hand = p.getItemInHand();
            boolean fromHand = hand != null && (hand.getType() == material || bed && hand.getType() == Material.BED);
            BlockState headReplaced = null;
            if (bed) {
                BlockFace facing = facing(p.getLocation().getYaw());
                Bed foot = new Bed(facing);
                Block head = b.getRelative(facing);
                headReplaced = head.getState();
                w.setBlockRaw(x, y, z, Material.BED_BLOCK, foot.getData());
                w.setBlockRaw(head.getX(), y, head.getZ(), Material.BED_BLOCK, (byte) (foot.getData() | 0x8));
            } else {
                w.setBlockRaw(x, y, z, material, fromHand ? (byte) hand.getDurability() : 0);
            }
            BlockPlaceEvent ev = pluginManager.callEvent(new BlockPlaceEvent(b, replaced, p));
            if (ev.isCancelled()) {
                replaced.update(true);
                if (headReplaced != null) headReplaced.update(true);
                return false;
            }
            if (fromHand && p.getGameMode() != GameMode.CREATIVE) {
                ItemStack h = p.getItemInHand();
                if (h != null) {
                    h.setAmount(h.getAmount() - 1);
                    if (h.getAmount() <= 0) p.setItemInHand(null);
                }
            }
            return true;
        });
    }

    private static BlockFace facing(float yaw) {
        int q = Math.floorMod(Math.round(yaw / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[q];
    }

    /** Teleports the player (no event). */
    public void tp(Player p, Location to) {
        act(() -> p.teleport(to));
    }

    /** The player walks to x y z in their world (PlayerMoveEvent; cancelled, the player stays). */
    public PlayerMoveEvent move(Player p, double x, double y, double z) {
        return act(() -> {
            Location from = p.getLocation();
            Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
            PlayerMoveEvent ev = pluginManager.callEvent(new PlayerMoveEvent(p, from.clone(), to));
            p.teleport(ev.isCancelled() ? ev.getFrom() : ev.getTo());
            return ev;
        });
    }

    /** The attacker hits the target with the held item (EntityDamageByEntityEvent). */
    public EntityDamageEvent hit(Player attacker, Entity target) {
        return damage(target, attacker, DamageCause.ENTITY_ATTACK, attackDamage(attacker.getItemInHand()));
    }

    private static double attackDamage(ItemStack hand) {
        if (hand == null) return 1;
        double base;
        switch (hand.getType()) {
            case WOOD_SWORD: base = 5; break;
            case STONE_SWORD: base = 6; break;
            case IRON_SWORD: base = 7; break;
            case DIAMOND_SWORD: base = 8; break;
            case WOOD_AXE: base = 4; break;
            case STONE_AXE: base = 5; break;
            case IRON_AXE: base = 6; break;
            case DIAMOND_AXE: base = 7; break;
            default: base = 1;
        }
        return base + 1.25 * hand.getEnchantmentLevel(Enchantment.DAMAGE_ALL);
    }

    /**
     * Damages an entity (EntityDamageByEntityEvent when there is a damager, else
     * EntityDamageEvent); unless cancelled, health drops by the damage, and at 0 a player dies.
     */
    public EntityDamageEvent damage(Entity target, Entity damager, DamageCause cause, double amount) {
        return act(() -> {
            EntityDamageEvent ev = damager != null ? new EntityDamageByEntityEvent(damager, target, cause, amount)
                    : new EntityDamageEvent(target, cause, amount);
            pluginManager.callEvent(ev);
            if (!ev.isCancelled() && target instanceof LivingEntity && !target.isDead()) {
                LivingEntity le = (LivingEntity) target;
                double health = le.getHealth() - ev.getDamage();
                if (health > 0) {
                    le.setHealthRaw(health);
                } else if (le instanceof Player) {
                    die((Player) le, damager instanceof Player ? (Player) damager : null);
                } else {
                    le.setHealthRaw(0);
                    le.remove();
                }
            }
            return ev;
        });
    }

    /**
     * The player dies: PlayerDeathEvent with the inventory and armour as drops and the killer
     * set; the inventory is cleared and the drops dropped; the death message is broadcast; then
     * the player respawns at once (as a client clicking "Respawn"). Null if already dead.
     */
    public PlayerDeathEvent die(Player p, Player killer) {
        return act(() -> {
            if (p.isDead() || !p.isOnline()) return null;
            p.setHealthRaw(0);
            p.setDead(true);
            p.setKiller(killer);
            if (p.getOpenView() != null) closeInventory(p);
            List<ItemStack> drops = new ArrayList<>();
            PlayerInventory inv = p.getInventory();
            for (ItemStack s : inv.getContents()) {
                if (s != null) drops.add(s.clone());
            }
            for (ItemStack s : inv.getArmorContents()) {
                if (s != null) drops.add(s.clone());
            }
            String msg = killer != null ? p.getName() + " was slain by " + killer.getName() : p.getName() + " died";
            PlayerDeathEvent ev = pluginManager.callEvent(new PlayerDeathEvent(p, drops, msg));
            inv.clear();
            for (ItemStack d : ev.getDrops()) {
                if (d != null && d.getType() != Material.AIR) p.getWorld().dropItemNaturally(p.getLocation(), d);
            }
            broadcastMessage(ev.getDeathMessage());
            respawn(p);
            return ev;
        });
    }

    /**
     * A dead player respawns (PlayerRespawnEvent at the default world's spawn unless the event
     * changes it), with health, food and fire reset and effects cleared. Null if not dead.
     */
    public PlayerRespawnEvent respawn(Player p) {
        return act(() -> {
            if (!p.isDead() || !p.isOnline()) return null;
            PlayerRespawnEvent ev = pluginManager.callEvent(
                    new PlayerRespawnEvent(p, getDefaultWorld().getSpawnLocation()));
            p.setDead(false);
            p.setHealthRaw(p.getMaxHealth());
            p.setFoodLevel(20);
            p.setSaturation(5);
            p.setFireTicks(0);
            for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
            p.teleport(ev.getRespawnLocation());
            lastVoidDamage.remove(p);
            return ev;
        });
    }

    /** Sets a block without events (laying out an arena). BED/BED_BLOCK: foot here, head toward the data's direction. */
    public void setBlock(World w, int x, int y, int z, Material m, byte data) {
        if (m == Material.BED || m == Material.BED_BLOCK) {
            Bed foot = new Bed((byte) (data & 0x3));
            BlockFace f = foot.getFacing();
            w.setBlockRaw(x, y, z, Material.BED_BLOCK, foot.getData());
            w.setBlockRaw(x + f.getModX(), y, z + f.getModZ(), Material.BED_BLOCK, (byte) (foot.getData() | 0x8));
        } else {
            w.setBlockRaw(x, y, z, m, data);
        }
    }

    /**
     * Advances n ticks: each tick runs the due tasks, then lit TNT burns down (and explodes),
     * dropped items are picked up by players within 1.5 blocks, potion effects wear off, and
     * players below y=-64 take void damage every 10 ticks.
     */
    public void tick(int n) {
        act(() -> {
            for (int i = 0; i < n; i++) {
                scheduler.tick();
                worldTick();
            }
            return null;
        });
    }

    private void worldTick() {
        long now = scheduler.getCurrentTick();
        for (World w : new ArrayList<>(worlds.values())) {
            for (Entity e : w.getEntities()) {
                if (e.isDead()) continue;
                if (e instanceof TNTPrimed) {
                    TNTPrimed t = (TNTPrimed) e;
                    t.setFuseTicks(t.getFuseTicks() - 1);
                    if (t.getFuseTicks() <= 0) explode(t);
                } else if (e instanceof Item) {
                    Item it = (Item) e;
                    if (it.getPickupDelay() > 0) {
                        it.setPickupDelay(it.getPickupDelay() - 1);
                    } else {
                        pickup(it);
                    }
                } else if (e instanceof LivingEntity) {
                    ((LivingEntity) e).tickPotionEffects();
                    if (e.getFireTicks() > 0) e.setFireTicks(e.getFireTicks() - 1);
                }
            }
        }
        for (Player p : new ArrayList<>(players.values())) {
            if (p.isDead() || p.getLocation().getY() >= -64) continue;
            Long last = lastVoidDamage.get(p);
            if (last == null || now - last >= 10) {
                lastVoidDamage.put(p, now);
                damage(p, null, DamageCause.VOID, 4);
            }
        }
    }

    private void pickup(Item it) {
        Location l = it.getLocation();
        for (Player p : players.values()) {
            Location pl = p.getLocation();
            if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR || pl.getWorld() != l.getWorld()) continue;
            if (Math.abs(pl.getX() - l.getX()) > 1.5 || Math.abs(pl.getY() - l.getY()) > 1.5
                    || Math.abs(pl.getZ() - l.getZ()) > 1.5) {
                continue;
            }
            Map<Integer, ItemStack> left = p.getInventory().addItem(it.getItemStack().clone());
            if (left.isEmpty()) {
                it.remove();
                return;
            }
            it.getItemStack().setAmount(left.get(0).getAmount());
        }
    }

    private void explode(TNTPrimed t) {
        ExplosionPrimeEvent pe = pluginManager.callEvent(new ExplosionPrimeEvent(t, 4f));
        t.remove();
        if (pe.isCancelled()) return;
        Location c = t.getLocation();
        World w = c.getWorld();
        float r = pe.getRadius();
        int ir = (int) Math.ceil(r);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -ir; dx <= ir; dx++) {
            for (int dy = -ir; dy <= ir; dy++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    Block b = w.getBlockAt(c.getBlockX() + dx, c.getBlockY() + dy, c.getBlockZ() + dz);
                    switch (b.getType()) {
                        case AIR: case OBSIDIAN: case BARRIER:
                        case WATER: case STATIONARY_WATER: case LAVA: case STATIONARY_LAVA:
                            break;
                        default:
                            blocks.add(b);
                    }
                }
            }
        }
        EntityExplodeEvent ev = pluginManager.callEvent(new EntityExplodeEvent(t, c, blocks));
        if (ev.isCancelled()) return;
        for (Block b : ev.blockList()) clearBlock(b);
    }

    /** A player's state: location, game mode, health, inventory, armour, open inventory, sidebar. */
    public String show(Player p) {
        StringBuilder sb = new StringBuilder();
        Location l = p.getLocation();
        sb.append(p.getName()).append(p.isOnline() ? "" : " (offline)").append(" in ").append(l.getWorld().getName())
                .append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()))
                .append(", ").append(p.getGameMode())
                .append(String.format(Locale.ROOT, ", health %.1f/%.1f", p.getHealth(), p.getMaxHealth()))
                .append(", food ").append(p.getFoodLevel())
                .append(", held slot ").append(p.getInventory().getHeldItemSlot())
                .append(p.isOp() ? ", op" : "").append(p.isDead() ? ", dead" : "").append('\n');
        List<String> inventory = filledSlots(p.getInventory());
        sb.append("inventory:").append(inventory.isEmpty() ? " empty" : "\n" + String.join("\n", inventory)).append('\n');
        sb.append("armour:");
        String[] names = {"boots", "leggings", "chestplate", "helmet"};
        ItemStack[] armour = p.getInventory().getArmorContents();
        boolean any = false;
        for (int i = 3; i >= 0; i--) {
            if (armour[i] != null) {
                sb.append("\n  ").append(names[i]).append(": ").append(describe(armour[i]));
                any = true;
            }
        }
        sb.append(any ? "" : " none").append('\n');
        InventoryView v = p.getOpenView();
        if (v == null) {
            sb.append("open: nothing\n");
        } else {
            sb.append("open: ").append(ChatColor.stripColor(v.getTitle()));
            for (String line : filledSlots(v.getTopInventory())) sb.append('\n').append(line);
            sb.append('\n');
        }
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side == null) {
            sb.append("sidebar: none");
        } else {
            sb.append("sidebar: ").append(ChatColor.stripColor(side.getDisplayName()));
            for (String line : p.getScoreboard().getSidebarLines()) {
                sb.append("\n  ").append(ChatColor.stripColor(line));
            }
        }
        return sb.toString();
    }

    // =====================================================================================
    // Bukkit API
    // =====================================================================================

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    public Player getPlayerExact(String name) {
        return name == null ? null : players.get(lower(name));
    }

    /** Exact name first, else the online player whose name starts with it (closest length). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : players.values()) {
            if (lower(p.getName()).startsWith(lower(name))) {
                int d = p.getName().length() - name.length();
                if (d < delta) {
                    delta = d;
                    found = p;
                }
            }
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        for (Player p : players.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return uuid;
            }
        };
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public int getSpawnRadius() {
        File props = new File(worldContainer, "server.properties");
        if (props.isFile()) {
            try (InputStream in = Files.newInputStream(props.toPath())) {
                java.util.Properties p = new java.util.Properties();
                p.load(in);
                return Integer.parseInt(p.getProperty("spawn-protection", "0").trim());
            } catch (IOException | NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(lower(name));
    }

    /** Loads or creates a world: a folder (with a level.dat) under the world container; empty (all air). */
    public World createWorld(WorldCreator creator) {
        return createWorld(creator.name(), false);
    }

    private World createWorld(String name, boolean flat) {
        World w = worlds.get(lower(name));
        if (w != null) return w;
        File folder = new File(worldContainer, name);
        folder.mkdirs();
        File level = new File(folder, "level.dat");
        if (!level.exists()) {
            try {
                Files.write(level.toPath(), "stand-in world\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.warning("Cannot write " + level + ": " + e);
            }
        }
        w = new World(this, name, flat);
        worlds.put(lower(name), w);
        return w;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 (1-54), not " + size);
        }
        if (title != null && title.length() > 32) throw new IllegalArgumentException("Title must be less than 32 characters");
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    /** HumanEntity.openInventory: closes what is open, InventoryOpenEvent, then opens (printed as "opened:"). */
    public InventoryView openInventory(HumanEntity h, Inventory inv) {
        return act(() -> {
            if (h.getOpenView() != null) closeInventory(h);
            InventoryView view = new InventoryView(inv, h.getInventory(), h);
            InventoryOpenEvent ev = pluginManager.callEvent(new InventoryOpenEvent(view));
            if (ev.isCancelled()) return null;
            h.setOpenView(view);
            if (h instanceof Player) openedToPrint.add(view);
            return view;
        });
    }

    /** HumanEntity.closeInventory: InventoryCloseEvent if something is open; the item on the cursor goes back into the inventory. */
    public void closeInventory(HumanEntity h) {
        InventoryView view = h.getOpenView();
        if (view != null) {
            h.setOpenView(null);
            openedToPrint.remove(view);
            pluginManager.callEvent(new InventoryCloseEvent(view));
        }
        ItemStack cursor = h.getItemOnCursor();
        if (cursor != null) {
            h.setItemOnCursor(null);
            for (ItemStack left : h.getInventory().addItem(cursor).values()) {
                h.getWorld().dropItemNaturally(h.getLocation(), left);
            }
        }
    }

    /** Join, quit and death messages go to every player and the console. */
    private void broadcastMessage(String message) {
        if (message == null || message.isEmpty()) return;
        for (Player p : new ArrayList<>(players.values())) p.sendMessage(message);
        console.sendMessage(message);
    }

    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(lower(name));
    }

    /**
     * Runs a command line for a sender: the label (or alias) is looked up among the plugin.yml
     * commands, the permission checked, then the executor called with the rest split at spaces.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return act(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] parts = line.split(" ");
            if (parts.length == 0 || parts[0].isEmpty()) return false;
            String label = lower(parts[0]);
            PluginCommand cmd = commands.get(label);
            if (cmd == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable t) {
                reportError("Unhandled exception executing command '" + line + "' in plugin "
                        + cmd.getPlugin().getDescription().getFullName(), t);
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                return false;
            }
            return true;
        });
    }

    /**
     * A permission plugin.yml defines is held as its default says (true, false, not op; else op);
     * one it does not define is held by ops only.
     */
    public boolean hasPermission(Player p, String permission) {
        Map<String, Object> def = permissions.get(lower(permission));
        Object d = def == null ? null : def.get("default");
        switch (d == null ? "op" : lower(String.valueOf(d)).trim()) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op": case "!op": case "notop":
                return !p.isOp();
            default:
                return p.isOp();
        }
    }
}
