// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places a block; the block is already set, the replaced state restores it if cancelled. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    private final Player player;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedState, Player player) {
        super(placedBlock);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockState getBlockReplacedState() {
        return replacedState;
    }
}
