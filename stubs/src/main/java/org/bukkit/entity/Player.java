// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player. Besides the API the plug-in calls, it keeps a record of what it was sent
 * (messages with colour codes stripped, titles, sounds) for hosts and tests.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> titles = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> hidden = new HashSet<>();
    private boolean op;
    private boolean online = true;
    private boolean dead;
    private int foodLevel = 20;
    private float saturation = 5;
    private Scoreboard scoreboard;

    /** Server side: players are made by Server.join. */
    public Player(Server server, String name, UUID uuid, Location location) {
        super(name, location, uuid);
        this.server = server;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public boolean isOnline() {
        return online;
    }

    /** Server side. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    // ---------------- messages ----------------

    @Override
    public void sendMessage(String message) {
        server.deliver(message, messages, "[" + getName() + "] ");
    }

    public void sendTitle(String title, String subtitle) {
        String t = ChatColor.stripColor(title == null ? "" : title);
        String s = ChatColor.stripColor(subtitle == null ? "" : subtitle);
        String line = s.isEmpty() ? t : t + " / " + s;
        titles.add(line);
        server.print("[" + getName() + "] title: " + line);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
    }

    /** Host/test: the lines this player was sent, colour codes stripped. */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    /** Host/test: the titles this player was sent ("title / subtitle"). */
    public List<String> getTitles() {
        return new ArrayList<>(titles);
    }

    /** Host/test: the sounds played to this player. */
    public List<String> getSounds() {
        return new ArrayList<>(sounds);
    }

    /** Host/test: forgets the record of messages, titles and sounds. */
    public void clearReceived() {
        messages.clear();
        titles.clear();
        sounds.clear();
    }

    // ---------------- permissions ----------------

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(this, name);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    // ---------------- state ----------------

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    /** Server side. */
    public void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    protected void onHealthZero() {
        server.die(this, getKiller());
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard board) {
        if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = board;
    }

    public void hidePlayer(Player other) {
        hidden.add(other.getUniqueId());
    }

    public void showPlayer(Player other) {
        hidden.remove(other.getUniqueId());
    }

    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    public void updateInventory() {
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** The Spigot part of the player API. */
    public class Spigot {
        /** Respawns the player if dead (PlayerRespawnEvent). */
        public void respawn() {
            server.respawn(Player.this);
        }
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
