// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block spreads (fire, grass) from a source block. */
public class BlockSpreadEvent extends BlockGrowEvent {
    public BlockSpreadEvent(Block block) {
        super(block);
    }
}
