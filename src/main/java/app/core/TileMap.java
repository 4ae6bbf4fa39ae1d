/*
 * Holds one sprite-sheet image plus a layout parsed from binary data: frame rectangles in the
 * sheet, groups of cells placing frames at offsets, per-group flags, boxes and point lists. A load
 * method passes bytes to parseData, and the image comes from loadImage or setImage. drawAll draws
 * a group by sending each cell through drawCell and drawFrame to drawImageRegion. The size and
 * offset queries read the same arrays, so they need a parse first.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class TileMap {
    private Image image;
    /**
     * Four slots per frame: source x, y, width and height in the image, in the order drawFrame
     * passes them on.
     */
    private short[] frames;
    private byte[] groupFlags;
    public byte recordIndex;
    /**
     * Per group, three slots per cell: frame index, x offset and y offset.
     */
    private short[][] cells;
    /**
     * A cell index that drawAll leaves out; -1 matches no cell.
     */
    private short skipIndex = -1;
    /**
     * Six values per box as parseData reads them: two signed bytes, then four shorts.
     */
    private short[][] boxes;
    private short[][] points;

    /**
     * Read cursor shared by all instances and reset at the start of each parse.
     */
    private static int[] readPos = new int[1];

    public final boolean hasImage() { return image != null; }

    /**
     * Drops the image and parsed arrays so hasImage turns false; a new load and parse is needed
     * before drawing again.
     */
    public final void release() {
        image = null;
        frames = null;
        groupFlags = null;
        if (cells != null) {
            for (int i = 0; i < cells.length; i++)
                cells[i] = null;
            cells = null;
        }
        if (points != null) {
            for (int i = 0; i < points.length; i++)
                points[i] = null;
            points = null;
        }
    }

    /**
     * recordIndex is set to the record ID even when the read returns null, and the parse result is
     * not checked.
     */
    public final void loadFromStore(MIDlet midlet, String recordName, int recordID) {
        byte[] rawRecord;
        if ((rawRecord = ImageLoader.readBytes(recordName, recordID, midlet)) != null)
            parseData(rawRecord);
        // The cast to byte wraps IDs above 127, so 130 is stored as -126.
        recordIndex = (byte) recordID;
    }

    /**
     * Unlike loadFromStore, recordIndex is set only when bytes were extracted.
     */
    public final boolean loadFromBytes(byte[] rawBytes, int chunkIndex) {
        byte[] rawRecord;
        if ((rawRecord = ImageLoader.extractBytes(rawBytes, chunkIndex)) != null) {
            parseData(rawRecord);
            recordIndex = (byte) chunkIndex;
            return true;
        }
        return false;
    }

    public final void loadImage(MIDlet midlet, String imagePath, int imageIndex) {
        image = ImageLoader.createImage(imagePath, imageIndex, midlet);
    }

    public final void setImage(Image image) { this.image = image; }

    public final void releaseImage() {
        image = null;
        System.gc();
    }

    public final boolean parseData(byte[] buffer) {
        try {
            int group, pointCount;
            readPos[0] = 0;
            // skip the header line, terminated by a newline
            while (buffer[readPos[0]++] != 0x0A);
            // Values are little-endian through GameUtil. After the header comes the frame count,
            // then four shorts per frame.
            short frameCount = GameUtil.readShortAt(buffer, readPos);
            frames = new short[frameCount << 2];
            for (int frame = 0; frame < frameCount; frame++) {
                frames[frame << 2]       = GameUtil.readShortAt(buffer, readPos);
                frames[(frame << 2) + 1] = GameUtil.readShortAt(buffer, readPos);
                frames[(frame << 2) + 2] = GameUtil.readShortAt(buffer, readPos);
                frames[(frame << 2) + 3] = GameUtil.readShortAt(buffer, readPos);
            }
            short groupCount;
            if ((groupCount = GameUtil.readShortAt(buffer, readPos)) > 0) {
                groupFlags = new byte[groupCount];
                cells = new short[groupCount][];
                boxes = new short[groupCount][];
                for (group = 0; group < groupCount; group++) {
                    int entryCount = GameUtil.readShortAt(buffer, readPos);
                    cells[group] = new short[entryCount * 3];
                    // Flags take four bytes, but only the low byte is kept.
                    groupFlags[group] = (byte) GameUtil.readIntAt(buffer, readPos);
                    for (int entry = 0; entry < entryCount; entry++) {
                        cells[group][entry * 3]     = GameUtil.readShortAt(buffer, readPos);
                        cells[group][entry * 3 + 1] = GameUtil.readShortAt(buffer, readPos);
                        cells[group][entry * 3 + 2] = GameUtil.readShortAt(buffer, readPos);
                    }
                    // The box count is one signed byte.
                    int boxCount = GameUtil.readByteAt(buffer, readPos);
                    boxes[group] = new short[boxCount * 6];
                    for (int box = 0; box < boxCount; box++) {
                        boxes[group][box * 6]     = (short) GameUtil.readByteAt(buffer, readPos);
                        boxes[group][box * 6 + 1] = (short) GameUtil.readByteAt(buffer, readPos);
                        boxes[group][box * 6 + 2] = GameUtil.readShortAt(buffer, readPos);
                        boxes[group][box * 6 + 3] = GameUtil.readShortAt(buffer, readPos);
                        boxes[group][box * 6 + 4] = GameUtil.readShortAt(buffer, readPos);
                        boxes[group][box * 6 + 5] = GameUtil.readShortAt(buffer, readPos);
                    }
                }
            }
            // Second section: point groups, each a count followed by x, y pairs.
            if ((groupCount = GameUtil.readShortAt(buffer, readPos)) > 0) {
                points = new short[groupCount][];
                for (group = 0; group < groupCount; group++) {
                    pointCount = GameUtil.readShortAt(buffer, readPos);
                    points[group] = new short[pointCount << 1];
                    for (int point = 0; point < pointCount; point++) {
                        points[group][point << 1]       = GameUtil.readShortAt(buffer, readPos);
                        points[group][(point << 1) + 1] = GameUtil.readShortAt(buffer, readPos);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int alignAnchor, int transform) {
        // Frame n starts at slot 4n, so frame 3 reads slots 12 to 15.
        int foff = frameIndex << 2;
        drawImageRegion(g, image, x, y, frames[foff], frames[foff + 1], frames[foff + 2], frames[foff + 3], alignAnchor, transform);
    }

    public static void drawImageRegion(Graphics g, Image img, int x, int y,
                                       int srcX, int srcY, int w, int h,
                                       int anchor, int transform) {
        if (img == null || g == null) return;
        // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. The shift uses
        // the unrotated w and h: anchor 3 with w 20 and h 10 at (100, 50) puts the corner at (90,
        // 45).
        int adjX = x, adjY = y;
        if ((anchor & 0x08) != 0) adjX -= w;
        else if ((anchor & 0x01) != 0) adjX -= w >> 1;
        if ((anchor & 0x20) != 0) adjY -= h;
        else if ((anchor & 0x02) != 0) adjY -= h >> 1;
        // map the game's flip/rotate flags to a Sprite transform constant
        int trans = Sprite.TRANS_NONE;
        // Branches are tested in order and the first match wins: 0x02 with 0x04 gives
        // TRANS_MIRROR_ROT90, 0x01 with 0x02 gives TRANS_ROT180, and 0x02 alone gives
        // TRANS_MIRROR.
        if (((transform & 0x02) == 0x02 && (transform & 0x04) == 0x04) ||
            ((transform & 0x10) == 0x10 && (transform & 0x01) == 0x01)) {
            trans = Sprite.TRANS_MIRROR_ROT90;
        } else if (((transform & 0x02) == 0x02 && (transform & 0x10) == 0x10) ||
                   ((transform & 0x04) == 0x04 && (transform & 0x01) == 0x01)) {
            trans = Sprite.TRANS_MIRROR_ROT270;
        } else if ((transform & 0x01) == 0x01 && (transform & 0x02) == 0x02) {
            trans = Sprite.TRANS_ROT180;
        } else if ((transform & 0x08) == 0x08) {
            trans = Sprite.TRANS_ROT180;
        } else if ((transform & 0x02) == 0x02) {
            trans = Sprite.TRANS_MIRROR;
        } else if ((transform & 0x01) == 0x01) {
            trans = Sprite.TRANS_MIRROR_ROT180;
        } else if ((transform & 0x04) == 0x04) {
            trans = Sprite.TRANS_ROT90;
        } else if ((transform & 0x10) == 0x10 ||
                   ((transform & 0x01) == 0x01 && (transform & 0x02) == 0x02 &&
                    (transform & 0x04) == 0x04)) {
            trans = Sprite.TRANS_ROT270;
        }
        g.drawRegion(img, srcX, srcY, w, h, trans, adjX, adjY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCell(Graphics g, int group, int idx, int x, int y, int anchor, int trans) {
        // The frame is drawn at (x + dx, y + dy) with the caller's anchor and transform.
        int drawX = x + cells[group][idx * 3 + 1];
        drawFrame(g, cells[group][idx * 3], drawX, y + cells[group][idx * 3 + 2], anchor, trans);
    }

    public final void drawAll(Graphics g, int group, int x, int y, int trans) {
        int offY = 0, offX = 0;
        // Bits 0x20 and 0x02 of trans shift the group up by the largest dy plus frame height over
        // all cells, halved for 0x02. Groups flagged 0x04 or 0x10 use the frame width instead.
        // Bottoms 30 and 40 with 0x02 give offY 20.
        if ((trans & 0x20) == 0x20 || (trans & 0x02) == 0x02) {
            for (int m = 0; m < cells[group].length; m += 3) {
                int bottom = ((groupFlags[group] & 0x04) == 0 && (groupFlags[group] & 0x10) == 0) ?
                        frames[(cells[group][m] << 2) + 3] + cells[group][m + 2] :
                        frames[(cells[group][m] << 2) + 2] + cells[group][m + 2];
                if (offY < bottom)
                    offY = bottom;
            }
            if ((trans & 0x02) == 0x02) offY >>= 1;
        }
        // Likewise, 0x08 and 0x01 shift the group left by the largest dx plus frame width, halved
        // for 0x01.
        if ((trans & 0x08) == 0x08 || (trans & 0x01) == 0x01) {
            for (int m = 0; m < cells[group].length; m += 3) {
                int right = ((groupFlags[group] & 0x04) == 0 && (groupFlags[group] & 0x10) == 0) ?
                        frames[(cells[group][m] << 2) + 2] + cells[group][m + 1] :
                        frames[(cells[group][m] << 2) + 3] + cells[group][m + 1];
                if (offX < right)
                    offX = right;
            }
            if ((trans & 0x01) == 0x01) offX >>= 1;
        }
        if (cells == null) return;
        int total = cells[group].length / 3;
        for (int m = 0; m < total; m++) {
            // Every cell is drawn with anchor 20 and the group's own flags as its transform; trans
            // only moves the origin.
            if (m != skipIndex)
                drawCell(g, group, m, x - offX, y - offY, 20, groupFlags[group]);
        }
    }

    public final int getCellFrame(int group, int idx) { return cells[group][idx * 3]; }
    public final int getCellDx(int group, int idx) {
        if (group < 0 || group >= cells.length) return 0;
        // Out-of-range group or cell indexes give 0 instead of an exception; getCellFrame makes no
        // such check.
        if (idx < 0 || idx >= cells[group].length / 3) return 0;
        return cells[group][idx * 3 + 1];
    }
    public final int getCellDy(int group, int idx) {
        if (group < 0 || group >= cells.length) return 0;
        if (idx < 0 || idx >= cells[group].length / 3) return 0;
        return cells[group][idx * 3 + 2];
    }
    public final int getCellWidth(int group, int idx) {
        // Mask 0x14 is the same 0x04-or-0x10 test used in drawAll, and it swaps width and height.
        return (groupFlags[group] & 0x14) != 0 ? getFrameHeight(getCellFrame(group, idx)) : getFrameWidth(getCellFrame(group, idx));
    }
    public final int getCellHeight(int group, int idx) {
        return (groupFlags[group] & 0x14) != 0 ? getFrameWidth(getCellFrame(group, idx)) : getFrameHeight(getCellFrame(group, idx));
    }
    public final int getFlags(int group) { return groupFlags[group]; }
    public final int getPointY(int i, int j) { return points[i][(j << 1) + 1]; }
    public final int getPointX(int i, int j) { return points[i][j << 1]; }
    /**
     * Returns the frame's width slot (2). getFrameHeight returns the height slot (3).
     */
    public final int getFrameWidth(int idx) { return frames[(idx << 2) + 2]; }
    public final int getFrameHeight(int idx) { return frames[(idx << 2) + 3]; }

    public final int getMinDx(int group) {
        int total = cells[group].length / 3;
        short v = 0;
        // Starts from 0, so the result is never positive: offsets 5, -3, 2 give -3, and
        // all-positive offsets give 0.
        for (int i = 0; i < total; i++)
            if (cells[group][i * 3 + 1] < v) v = cells[group][i * 3 + 1];
        return v;
    }

    public final int getMinDy(int group) {
        int total = cells[group].length / 3;
        short v = 0;
        for (int i = 0; i < total; i++)
            if (cells[group][i * 3 + 2] < v) v = cells[group][i * 3 + 2];
        return v;
    }

    public final int getMaxWidth(int group) {
        // Shifting by the most negative offset measures from the leftmost edge, or from 0 when no
        // offset is negative. Cells at dx -3 with width 10 and dx 5 with width 8 give offX 3 and
        // extents 10 and 16, so 16. The group needs at least one cell.
        int offX = Math.abs(getMinDx(group));
        // rotated groups swap frame width and height
        int field = (groupFlags[group] & 0x04) != 0 || (groupFlags[group] & 0x10) != 0 ? 3 : 2;
        int maxW = cells[group][1] + offX + frames[(cells[group][0] << 2) + field];
        for (int m = 3; m < cells[group].length; m += 3)
            if (frames[(cells[group][m] << 2) + field] + cells[group][m + 1] + offX > maxW)
                maxW = frames[(cells[group][m] << 2) + field] + cells[group][m + 1] + offX;
        return maxW;
    }

    public final int getMaxHeight(int group) {
        int offY = Math.abs(getMinDy(group));
        // Mirrors getMaxWidth on dy, with height slot 3 swapped for width slot 2 in rotated
        // groups.
        int field = (groupFlags[group] & 0x04) != 0 || (groupFlags[group] & 0x10) != 0 ? 2 : 3;
        int maxH = cells[group][2] + offY + frames[(cells[group][0] << 2) + field];
        for (int m = 3; m < cells[group].length; m += 3)
            if (frames[(cells[group][m] << 2) + field] + cells[group][m + 2] + offY > maxH)
                maxH = frames[(cells[group][m] << 2) + field] + cells[group][m + 2] + offY;
        return maxH;
    }

    public final int getGroupCount() { return cells.length; }
    public final int getCellCount(int group) { return cells[group].length / 3; }
    public final int getPointGroupCount() { return points.length; }
    /**
     * Points are stored as x, y pairs, so the count is half the array length.
     */
    public final int getPointCount(int group) { return points[group].length / 2; }
}
