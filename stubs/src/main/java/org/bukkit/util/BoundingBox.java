// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.util;

public class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** Minimum corner inclusive, maximum corner exclusive. */
    public boolean contains(Vector v) {
        return v.getX() >= minX && v.getX() < maxX && v.getY() >= minY && v.getY() < maxY
                && v.getZ() >= minZ && v.getZ() < maxZ;
    }
}
