/*
 * Fixed pair of sides, each with a display label, chat color, wool data byte and RGB color.
 */
package com.galranix;

import org.bukkit.ChatColor;
import org.bukkit.Color;

/**
 * 队伍颜色 —— 仅红队与蓝队
 */
public enum TeamColor {

    RED("红队", ChatColor.RED, (byte) 14, Color.fromRGB(0xC80000)),
    BLUE("蓝队", ChatColor.BLUE, (byte) 11, Color.fromRGB(0x0000C8));

    private final String display;
    private final ChatColor chat;
    private final byte woolData;
    private final Color color;

    TeamColor(String display, ChatColor chat, byte woolData, Color color) {
        this.display = display;
        this.chat = chat;
        this.woolData = woolData;
        this.color = color;
    }

    public ChatColor getChatColor() {
        return chat;
    }

    /**
     * Puts the chat color code in front of the label, so the string shows colored in chat.
     */
    public String getDisplayName() {
        return chat + display;
    }

    /** 队伍的 RGB 颜色 */
    public Color getColor() {
        return color;
    }
}
