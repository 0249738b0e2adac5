// Stand-in for the Paper API (not served by Maven Central): the materials of the stand-in's flat worlds.
package org.bukkit;

public enum Material {
    AIR(false), GRASS_BLOCK(true), WATER(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
