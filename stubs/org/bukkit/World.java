// Stand-in for the Paper API (not served by Maven Central): a flat world, its surface of one material at one height.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
    private static final int SURFACE_Y = 64;
    private final String name;
    private final Material surface;

    public World(String name, Material surface) {
        this.name = name;
        this.surface = surface;
    }

    public String getName() {
        return name;
    }

    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        // Always 64 here, whatever x, z and height map, unlike Paper.
        return SURFACE_Y;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(y <= SURFACE_Y ? surface : Material.AIR);
    }
}
