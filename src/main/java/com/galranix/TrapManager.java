/*
 * Runs team upgrades and traps for a single room. reload reads config/enchant.yml into a trap
 * display name and named lists of potion effects. Shop purchases go through upgradeEnchant and
 * buyTrap, which charge diamonds and raise TeamData values; enchant levels are team stats, and
 * trap charges are the team's upgrade level. applyEnchants pushes sharpness, protection and haste
 * onto a player's items and effects. tickTraps, meant to be called repeatedly, spends one charge
 * when a living enemy comes near a team's bed, then starts a per-team cooldown. clearCooldowns
 * resets the cooldowns and strips haste.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles team enchant upgrades, trap purchases and trap triggering for one GameRoom. Only the red
 * and blue teams are ever checked.
 */
public class TrapManager {
    private final BedWarsBO6 plugin;
    private final GameRoom game;
    /**
     * Replaced by the configured value as soon as the constructor calls reload.
     */
    private String trapName = "团队陷阱";
    /**
     * Keyed by the section names under trap_effects; only the "trap" key is ever applied by
     * triggerTrap.
     */
    private final Map<String, List<PotionEffect>> trapEffects = new HashMap<String, List<PotionEffect>>();
    /**
     * Per team color, the epoch-millisecond time before which that team's trap cannot fire again.
     */
    private final Map<TeamColor, Long> triggerCooldowns = new HashMap<TeamColor, Long>();

    public TrapManager(BedWarsBO6 plugin, GameRoom game) {
        this.plugin = plugin;
        this.game = game;
        reload();
    }

    public void reload() {
        // The file is config/enchant.yml inside the plugin data folder; the bundled copy is
        // written only when the file is absent, and saveResource's false flag never overwrites an
        // existing one.
        File file = new File(new File(plugin.getDataFolder(), "config"), "enchant.yml");
        if (!file.exists()) {
            plugin.saveResource("config/enchant.yml", false);
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        // When the key is missing, the colored default here applies rather than the field's
        // initial value.
        trapName = config.getString("traps.trap.display", "&c团队陷阱");
        // Cleared first so trap sections removed from the file disappear on reload.
        trapEffects.clear();
        if (config.contains("trap_effects")) {
            // Each top-level key should hold a list of maps with type, level and duration entries.
            for (String trapKey : config.getConfigurationSection("trap_effects").getKeys(false)) {
                List<PotionEffect> effects = new ArrayList<PotionEffect>();
                for (Map<?, ?> effectMap : config.getMapList("trap_effects." + trapKey)) {
                    // Entries with an unrecognized effect type are skipped rather than failing the
                    // whole trap.
                    PotionEffectType type = toPotionEffectType(String.valueOf(effectMap.get("type")));
                    if (type == null) {
                        continue;
                    }
                    // level is the zero-based amplifier and defaults to 0, with negatives clamped
                    // to 0. duration is in seconds, defaults to 8, and is converted to ticks: 8
                    // seconds becomes 160 ticks.
                    int level = effectMap.get("level") == null ? 0 : ((Number) effectMap.get("level")).intValue();
                    int duration = effectMap.get("duration") == null ? 8 : ((Number) effectMap.get("duration")).intValue();
                    effects.add(new PotionEffect(type, duration * 20, Math.max(0, level), true, true));
                }
                // A trap whose effects were all skipped is not stored, so triggering it applies
                // nothing.
                if (!effects.isEmpty()) {
                    trapEffects.put(trapKey, effects);
                }
            }
        }
    }

    private PotionEffectType toPotionEffectType(String type) {
        if (type == null) {
            return null;
        }
        // Normalizes case and hyphens, so "jump-boost" becomes "JUMP_BOOST" and maps to JUMP; the
        // explicit branches map modern names onto Bukkit's older constant names.
        String key = type.toUpperCase().replace("-", "_").trim();
        if ("SLOW".equals(key) || "SLOWNESS".equals(key)) return PotionEffectType.SLOW;
        if ("BLINDNESS".equals(key)) return PotionEffectType.BLINDNESS;
        if ("POISON".equals(key)) return PotionEffectType.POISON;
        if ("WEAKNESS".equals(key)) return PotionEffectType.WEAKNESS;
        if ("WITHER".equals(key)) return PotionEffectType.WITHER;
        if ("JUMP".equals(key) || "JUMP_BOOST".equals(key)) return PotionEffectType.JUMP;
        if ("CONFUSION".equals(key) || "NAUSEA".equals(key)) return PotionEffectType.CONFUSION;
        if ("SLOW_DIGGING".equals(key) || "MINING_FATIGUE".equals(key)) return PotionEffectType.SLOW_DIGGING;
        if ("INCREASE_DAMAGE".equals(key) || "STRENGTH".equals(key)) return PotionEffectType.INCREASE_DAMAGE;
        // Any other name is resolved by Bukkit's own lookup, which yields null for unknown names.
        return PotionEffectType.getByName(key);
    }

    public void clearCooldowns() {
        // Besides cooldowns, this strips the haste effect that applyHaste adds, for each online
        // player in the room.
        triggerCooldowns.clear();
        for (PlayerSession session : game.getPlayers().values()) {
            Player player = session.getPlayer();
            if (player != null && player.isOnline() && PotionEffectType.FAST_DIGGING != null) {
                player.removePotionEffect(PotionEffectType.FAST_DIGGING);
            }
        }
    }

    public void upgradeEnchant(Player player, String type, int levelTarget, int cost, String nameDisplay) {
        TeamData team = getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return;
        }

        // Upgrades go one level at a time. Checks run in order: already owned, then prerequisite,
        // then the type's cap, then payment, so diamonds are taken only after every other check
        // passes. Example: PROTECTION at 1 may buy level 2, but asking for 3 gets
        // upgrade-need-pre.
        int currentLevel = team.getStat(type);
        if (currentLevel >= levelTarget) {
            player.sendMessage(plugin.getMessageManager().formatMessage("upgrade-already"));
            return;
        }
        if (levelTarget > currentLevel + 1) {
            player.sendMessage(plugin.getMessageManager().formatMessage("upgrade-need-pre"));
            return;
        }
        if (levelTarget > getEnchantMaxLevel(type)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-upgrade-max"));
            return;
        }
        if (!takeDiamonds(player, cost)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-no-money", cost, "DIAMOND"));
            return;
        }

        // The level is team-wide, so it is reapplied right away to every online teammate.
        team.setStat(type, levelTarget);
        String message = plugin.getMessageManager().formatMessage("shop-upgrade-bought", nameDisplay, levelTarget);
        for (Player teammate : getTeamPlayers(team)) {
            teammate.sendMessage(message);
        }
        applyTeamEnchants(team);
    }

    public void buyTrap(Player player) {
        TeamData team = getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return;
        }

        // The upgrade level doubles as the stored trap charge count and is capped at 4; each
        // charge costs its own number in diamonds, so from 0 the next costs 1 and from 3 it costs
        // 4.
        int level = team.getUpgradeLevel();
        if (level >= 4) {
            player.sendMessage(plugin.getMessageManager().formatMessage("trap-max"));
            return;
        }
        int nextLevel = level + 1;
        if (!takeDiamonds(player, nextLevel)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-no-money", nextLevel, "DIAMOND"));
            return;
        }

        team.setUpgradeLevel(level + 1);
        String message = plugin.getMessageManager().formatMessage("trap-bought", ChatColor.stripColor(getTrapName()), level + 1);
        for (Player teammate : getTeamPlayers(team)) {
            teammate.sendMessage(message);
        }
    }

    /**
     * Unlisted types fall back to a cap of 1.
     */
    public int getEnchantMaxLevel(String type) {
        if ("SHARPNESS".equals(type)) return 1;
        if ("PROTECTION".equals(type)) return 4;
        if ("HASTE".equals(type)) return 2;
        return 1;
    }

    /**
     * Counts all diamonds first so nothing is removed when the player is short, then drains stacks
     * in inventory order. Example: paying 5 from stacks of 3 and 4 leaves 0 and 2.
     */
    private boolean takeDiamonds(Player player, int amount) {
        // A zero or negative cost succeeds without touching the inventory.
        if (amount <= 0) {
            return true;
        }
        int diamondCount = 0;
        PlayerInventory inventory = player.getInventory();
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.getType() == Material.DIAMOND) {
                diamondCount += stack.getAmount();
            }
        }
        if (diamondCount < amount) {
            return false;
        }

        int remaining = amount;
        for (ItemStack stack : inventory.getContents()) {
            if (remaining <= 0) {
                break;
            }
            if (stack == null || stack.getType() != Material.DIAMOND) {
                continue;
            }
            int usable = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - usable);
            remaining -= usable;
        }
        return true;
    }

    /**
     * Only online members are returned, so messages and enchants skip offline teammates.
     */
    private List<Player> getTeamPlayers(TeamData team) {
        List<Player> players = new ArrayList<Player>();
        for (UUID uuid : team.getMembers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Only red and blue membership is checked; anyone else gets null, which callers treat as not
     * being in the room.
     */
    private TeamData getPlayerTeam(Player player) {
        if (game == null || player == null) {
            return null;
        }
        if (game.getRedTeam().hasMember(player.getUniqueId())) {
            return game.getRedTeam();
        }
        if (game.getBlueTeam().hasMember(player.getUniqueId())) {
            return game.getBlueTeam();
        }
        return null;
    }

    public void applyEnchants(Player player) {
        if (player == null || !player.isOnline() || game == null) {
            return;
        }
        TeamData team = getPlayerTeam(player);
        if (team == null) {
            return;
        }

        int sharpness = team.getStat("SHARPNESS");
        int protection = team.getStat("PROTECTION");
        // Haste is applied before the early return, so a team with only a haste upgrade still gets
        // it.
        applyHaste(player, team.getStat("HASTE"));
        if (sharpness <= 0 && protection <= 0) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        // Storage contents and the four armor slots go into one array so a single loop covers
        // swords and worn armor.
        ItemStack[] items = new ItemStack[inventory.getSize() + 4];
        ItemStack[] contents = inventory.getContents();
        System.arraycopy(contents, 0, items, 0, contents.length);
        System.arraycopy(inventory.getArmorContents(), 0, items, contents.length, 4);

        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            String typeName = item.getType().name();
            // Levels are only raised, never lowered: an item already at or above the team level is
            // left alone, and a lower enchant is removed and replaced. Example: sharpness 1 on an
            // unenchanted sword adds Sharpness I.
            if (sharpness > 0 && typeName.endsWith("_SWORD") && item.getEnchantmentLevel(Enchantment.DAMAGE_ALL) < sharpness) {
                item.removeEnchantment(Enchantment.DAMAGE_ALL);
                item.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, sharpness);
            }
            // Armor is recognized by material name suffix via isArmor.
            if (protection > 0 && isArmor(typeName) && item.getEnchantmentLevel(Enchantment.PROTECTION_ENVIRONMENTAL) < protection) {
                item.removeEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL);
                item.addUnsafeEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, protection);
            }
        }
    }

    public void applyTeamEnchants(TeamData team) {
        for (Player player : getTeamPlayers(team)) {
            applyEnchants(player);
        }
    }

    private void applyHaste(Player player, int level) {
        if (player == null || !player.isOnline() || level <= 0) {
            return;
        }
        PotionEffectType haste = PotionEffectType.FAST_DIGGING;
        if (haste == null) {
            return;
        }
        player.removePotionEffect(haste);
        // Team level 1 gives amplifier 0 (Haste I) and level 2 gives Haste II. The old effect is
        // removed first so it is always replaced, and Integer.MAX_VALUE keeps it for the rest of
        // the session.
        player.addPotionEffect(new PotionEffect(haste, Integer.MAX_VALUE, Math.max(0, level - 1), true, false));
    }

    private boolean isArmor(String name) {
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }

    public void tickTraps() {
        // Traps only fire while a round is running and a map is loaded.
        if (game == null || game.getState() != GameState.ROUND_RUNNING || game.getMap() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The configured cooldown is in seconds and is converted to milliseconds with long
        // arithmetic.
        long cooldownMs = plugin.getConfigManager().getTrapCooldown() * 1000L;

        for (TeamData defender : new TeamData[]{game.getRedTeam(), game.getBlueTeam()}) {
            // A team with no charges has no armed trap.
            if (defender.getUpgradeLevel() <= 0) {
                continue;
            }
            Location bed = game.getBedLocation(defender);
            if (bed == null || bed.getWorld() == null) {
                continue;
            }
            Long cooldownUntil = triggerCooldowns.get(defender.getTeam());
            if (cooldownUntil != null && now < cooldownUntil) {
                continue;
            }

            TeamData attacker = game.getOpponent(defender);
            if (attacker == null) {
                continue;
            }

            // 敌方有人进入床附近的范围就触发陷阱
            double radius = plugin.getConfigManager().getTrapRadius();
            Player intruder = null;
            for (UUID uuid : game.getActiveMembers(attacker.getTeam())) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !player.isOnline() || player.isDead()) {
                    continue;
                }
                // Players in another world are skipped because Bukkit's distanceSquared throws
                // across worlds.
                if (player.getLocation().getWorld() != bed.getWorld()) {
                    continue;
                }
                if (player.getLocation().distanceSquared(bed) <= radius * radius) {
                    intruder = player;
                    // Only the first enemy found in range is targeted.
                    break;
                }
            }

            if (intruder == null) {
                continue;
            }

            // One trigger spends exactly one charge, arms the cooldown, applies the effects to the
            // intruder, announces it to the room and alerts the defending team.
            defender.decrementUpgradeLevel();
            triggerCooldowns.put(defender.getTeam(), now + cooldownMs);
            triggerTrap(intruder);
            game.broadcast(plugin.getMessageManager().formatMessage("trap-triggered", ChatColor.stripColor(getTrapName())));
            String alarm = plugin.getMessageManager().formatMessage("trap-alarm", intruder.getName());
            for (Player teammate : getTeamPlayers(defender)) {
                teammate.sendMessage(alarm);
            }
        }
    }

    private void triggerTrap(Player target) {
        // Only the list under the "trap" key is used; any other configured trap keys are loaded
        // but not applied here.
        List<PotionEffect> effects = trapEffects.get("trap");
        if (effects == null || target == null) {
            return;
        }
        for (PotionEffect effect : effects) {
            target.addPotionEffect(effect);
        }
    }

    /**
     * The name may contain color codes; callers in this class strip them before formatting.
     */
    public String getTrapName() {
        return trapName;
    }
}
