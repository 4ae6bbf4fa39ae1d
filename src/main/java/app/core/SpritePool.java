/*
 * Keeps up to 20 image entries in one static table, each tagged with a type and a variant: acquire
 * fills the first free slot, and find returns the first slot matching both tags.
 */
package app.core;

import javax.microedition.lcdui.Image;

public final class SpritePool {
    private Image image;
    private byte typeId;
    private byte variant;
    private static SpritePool[] pool = new SpritePool[20];

    public SpritePool() {}

    private SpritePool(Image img, byte typeId, byte variant) {
        this.image = img;
        this.variant = variant;
        this.typeId = typeId;
    }

    public final Image getImage() { return image; }

    public static SpritePool acquire(Image img, byte typeId, byte variant) {
        // No duplicate check is made; once all 20 slots are filled, acquire returns null.
        for (byte i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                pool[i] = new SpritePool(img, typeId, variant);
                return pool[i];
            }
        }
        return null;
    }

    public static SpritePool find(byte typeId, byte variant) {
        for (byte i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].typeId == typeId && pool[i].variant == variant) {
                return pool[i];
            }
        }
        return null;
    }

    public static void releaseNonKind(int keepTypeId) {
        if (pool == null) return;
        for (byte i = 0; i < pool.length; i++) {
            // Only entries with typeId 4 survive; each freed slot drops its image before the
            // collector is asked to run.
            if (pool[i] != null && pool[i].typeId != 4) {
                pool[i].image = null;
                pool[i] = null;
                System.gc();
                Thread.yield();
            }
        }
    }
}
