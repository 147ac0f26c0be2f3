// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block grows or forms into a new state. */
public class BlockGrowEvent extends BlockEvent implements Cancellable {
    public BlockGrowEvent(Block block) {
        super(block);
    }
}
