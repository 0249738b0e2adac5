// Stand-in for the Paper API (not served by Maven Central): a block of a stand-in world.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean isPassable() {
        return !type.isSolid();
    }
}
