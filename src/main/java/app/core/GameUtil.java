/*
 * Static helpers for the game: dotted overlay tiles drawn over a clipped area, a key-state
 * bitmask, little-endian readers and writers for streams and byte arrays, record-store load and
 * save, and multi-tap text entry. Key input moves through two masks. pressKey adds to the pending
 * mask, and commitKeys copies it into the mask that isKeyDown, anyKeyDown and getKeys read, so a
 * press shows only after a commit. releaseKey updates both masks at once. initTileImages must run
 * before fillTiled or fillBackground, and handleTextInput reads the keyIndex that pressKey sets.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {

    public static Random random = new Random(System.currentTimeMillis());

    private static Image[] tileImages = null;
    /**
     * Pattern sets of (dx, dy) pairs. fillTiled draws every set from 0 through patternSet, so each
     * higher set adds dots: with the tile's 4-pixel grid, set 0 alone gives a dot every 4 pixels,
     * and adding set 1 gives one every 2.
     */
    private static byte[][] tileOffsets = {
        {0, 0},
        {0, 2, 2, 0, 2, 2},
        {1, 1, 3, 1, 1, 3, 3, 3},
        {1, 0, 3, 0, 1, 2, 3, 2},
        {0, 1, 2, 3}
    };
    /**
     * ARGB values with full alpha, where index 0 is opaque black; initTileImages builds one tile
     * per index.
     */
    private static int[] colors = {0xFF000000, 0xFF8FDB2A};

    public static void initTileImages() {
        tileImages = new Image[2];
        // Zero-filled, so unwritten pixels stay transparent because createRGBImage processes
        // alpha; the second color writes the same positions, which replaces every dot of the
        // first.
        int[] pixBuf = new int[32 * 32];

        // one dotted 32x32 tile per color, a pixel every 4 in each direction
        for (byte colorIdx = 0; colorIdx < colors.length; colorIdx++) {
            for (int y = 0; y < 32; y += 4) {
                for (int x = 0; x < 32; x += 4) {
                    pixBuf[y * 32 + x] = colors[colorIdx];
                }
            }
            tileImages[colorIdx] = Image.createRGBImage(pixBuf, 32, 32, true);
        }
    }

    public static void fillTiled(Graphics g, int tileSet, int quadY, int quadW, int quadH, int tileType, int patternSet) {
        // A negative patternSet, or a tileType with no built image, draws nothing; a patternSet
        // past the last table entry paints the area solid black instead of dots.
        if (patternSet < 0 || tileType < 0 || tileType >= tileImages.length) return;
        if (patternSet >= tileOffsets.length) {
            g.setColor(0);
            g.fillRect(0, quadY, quadW, quadH);
            return;
        }

        // The caller's clip is saved and restored at the end, so tiles spilling past the area are
        // cut off without changing later drawing.
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(0, quadY, quadW, quadH);

        // Rows start at 0 rather than quadY; rows above the area fall outside the clip and are
        // discarded.
        for (int ty = 0; ty < quadY + quadH; ty += 32) {
            for (int tx = 0; tx < quadW; tx += 32) {
                for (int t = 0; t <= patternSet; t++) {
                    for (int k = 0; k < tileOffsets[t].length; k += 2) {
                        // Anchor 20 is TOP|LEFT, so drawImageRegion applies no shift.
                        TileMap.drawImageRegion(g, tileImages[tileType],
                            tx + tileOffsets[t][k], ty + tileOffsets[t][k + 1],
                            0, 0, 32, 32, 20, 0);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillBackground(Graphics g, int skip, int patternSet) {
        fillTiled(g, 0, 0, AppState.screenWidth, AppState.screenHeight, 0, patternSet);
    }

    public static byte keyIndex;
    private static int keysDown, keysPending, keysHeld;
    private static long lastKeyTime;

    public static void commitKeys() { keysDown = keysPending; }

    /**
     * Records the key's bit position in keyIndex, for example 16 gives 4; any value other than the
     * ten single bits 1 to 512, including a combined mask, leaves keyIndex at -1.
     */
    public static void pressKey(int key) {
        keysPending |= key;
        keyIndex = -1;
        switch (key) {
            case 1:      keyIndex = 0;  break;
            case 2:      keyIndex = 1;  break;
            case 4:      keyIndex = 2;  break;
            case 8:      keyIndex = 3;  break;
            case 16:     keyIndex = 4;  break;
            case 32:     keyIndex = 5;  break;
            case 64:     keyIndex = 6;  break;
            case 128:    keyIndex = 7;  break;
            case 256:    keyIndex = 8;  break;
            case 512:    keyIndex = 9;  break;
        }
    }

    public static void setHeld(int key) { keysHeld |= key; }
    public static int getKeys() { return keysDown; }
    public static void clearKeys() { keysDown = keysPending = 0; }
    public static void releaseKey(int key) { keysPending &= ~key; keysDown = keysPending; }
    public static void unholdKey(int key) { keysHeld &= ~key; }
    public static boolean isKeyDown(int k) { return (keysDown & k) != 0; }
    public static boolean anyKeyDown() { return keysDown != 0; }
    public static boolean isKeyHeld(int k) { return (keysHeld & k) != 0; }

    private static byte lastKeyIndex;
    /**
     * Indexed by keyIndex: each row lists the characters that repeated presses of that key cycle
     * through, ending with the digit.
     */
    private static char[][] keyLetters = {
        {'0'}, {'1'},
        {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
        {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
        {'T','U','V','8'}, {'W','X','Y','Z','9'}
    };
    private static byte cursorPos;

    /**
     * Reads eight bytes, low first, and advances pos[0] by 8; pos is a one-element array, so the
     * caller's cursor moves. Bytes from the fourth on are widened to long before shifting, so a
     * high bit cannot sign-extend into the upper half.
     */
    public static long readLongAt(byte[] data, int[] pos) {
        long r = (data[pos[0]] & 0xFF) | ((data[pos[0]+1] & 0xFF) << 8)
                | ((data[pos[0]+2] & 0xFF) << 16) | ((long) (data[pos[0]+3] & 0xFF) << 24)
                | ((long) (data[pos[0]+4] & 0xFF) << 32) | ((long) (data[pos[0]+5] & 0xFF) << 40)
                | ((long) (data[pos[0]+6] & 0xFF) << 48) | ((long) (data[pos[0]+7] & 0xFF) << 56);
        pos[0] += 8;
        return r;
    }

    /**
     * Low byte first. An IOException stops the read and keeps the bytes gathered so far: failing
     * on the third byte after 0x34, 0x12 gives 0x1234.
     */
    public static int readInt(InputStream in) {
        int r = 0;
        try {
            r = in.read() & 0xFF;
            r |= (in.read() & 0xFF) << 8;
            r |= (in.read() & 0xFF) << 16;
            r |= (in.read() & 0xFF) << 24;
        } catch (IOException e) {}
        return r;
    }

    public static int readIntAt(byte[] data, int[] pos) {
        int r = (data[pos[0]] & 0xFF) | ((data[pos[0]+1] & 0xFF) << 8)
              | ((data[pos[0]+2] & 0xFF) << 16) | ((data[pos[0]+3] & 0xFF) << 24);
        pos[0] += 4;
        return r;
    }

    public static short readShort(InputStream in) {
        int r = 0;
        try {
            r = in.read() & 0xFF;
            r |= (in.read() & 0xFF) << 8;
        } catch (IOException e) {}
        return (short) r;
    }

    public static short readShortAt(byte[] data, int[] pos) {
        // The cast to short sign-extends, so bytes 0x00, 0x80 give -32768.
        int r = (data[pos[0]] & 0xFF) | ((data[pos[0]+1] & 0xFF) << 8);
        pos[0] += 2;
        return (short) r;
    }

    public static byte readByte(InputStream in) {
        int r = 0;
        try { r = in.read() & 0xFF; } catch (IOException e) {}
        return (byte) r;
    }

    public static byte readByteAt(byte[] data, int[] pos) {
        return data[pos[0]++];
    }

    public static int writeByte(byte val, byte[] buf, int off) {
        // Returns -1 without writing when the buffer is missing or the offset is out of range;
        // otherwise returns the offset after the byte.
        if (buf == null || buf.length <= off || off < 0) return -1;
        buf[off++] = val;
        return off;
    }

    public static int writeInt(int val, byte[] buf, int off) {
        buf[off++] = (byte) val;
        buf[off++] = (byte) (val >> 8);
        buf[off++] = (byte) (val >> 16);
        buf[off++] = (byte) (val >>> 24);
        return off;
    }

    public static int writeLong(long val, byte[] buf, int off) {
        buf[off++] = (byte) (val & 0xFF);
        buf[off++] = (byte) ((val >> 8) & 0xFF);
        buf[off++] = (byte) ((val >> 16) & 0xFF);
        buf[off++] = (byte) ((val >> 24) & 0xFF);
        buf[off++] = (byte) ((val >> 32) & 0xFF);
        buf[off++] = (byte) ((val >> 40) & 0xFF);
        buf[off++] = (byte) ((val >> 48) & 0xFF);
        buf[off++] = (byte) ((val >> 56) & 0xFF);
        return off;
    }

    public static byte toggleLowBit(byte b) { return (byte) (b ^ 1); }

    public static void deleteStore(String name) {
        try { RecordStore.deleteRecordStore(name); } catch (RecordStoreException e) {}
    }

    /**
     * Record IDs start at 1. The store is created if missing. An empty store or any failure gives
     * null.
     */
    public static byte[] readRecord(String name, int recordId) {
        // IDs below 1 return null before the store is opened.
        if (recordId < 1) return null;
        RecordStore rs = null;
        byte[] buf = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                buf = new byte[rs.getRecordSize(recordId)];
                rs.getRecord(recordId, buf, 0);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
        return buf;
    }

    /**
     * Appends when the store is empty or recordId is past the record count, and returns the new
     * ID. Otherwise it overwrites record recordId. Returns 0 on failure, which no record ID can be.
     */
    public static int writeRecord(String name, int recordId, byte[] data) {
        if (data == null) return 0;
        int result;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // With 2 records, recordId 3 appends and recordId 2 overwrites. An ID below 1 on a
            // non-empty store reaches setRecord, which rejects it, so 0 is returned.
            if (rs.getNumRecords() == 0 || rs.getNumRecords() < recordId) {
                result = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
                result = recordId;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
        return result;
    }

    // multi-tap text entry: repeated presses of a digit key cycle through its letters
    public static boolean handleTextInput(char[] text) {
        // After at least a second with no letter press, a filled slot is kept and the cursor moves
        // on, so the next press starts a new character.
        if (cursorPos < text.length - 1 && text[cursorPos] != 0
            && System.currentTimeMillis() - lastKeyTime >= 1000L) {
            cursorPos++;
        }

        // Erases the character at the cursor, or the previous one when that slot is empty. Returns
        // true only when the buffer is already empty.
        if (isKeyDown(1310720)) {
            if (cursorPos == 0 && text[0] == 0) return true;
            if (text[cursorPos] == 0) cursorPos--;
            text[cursorPos] = 0;
            releaseKey(1310720);
        } else if (isKeyDown(1023)) {
            // Pressing a different key than last time finishes the current character and moves on.
            if (lastKeyIndex != keyIndex && text[cursorPos] != 0) cursorPos++;
            // The final slot is never written, so input stops one short of the array length.
            if (cursorPos >= text.length - 1) return false;

            char next = text[cursorPos];
            char result;
            // For key 2, an empty slot becomes 'A', 'A' becomes 'B', and '2' becomes empty; any
            // character not in the row is replaced by the row's first letter.
            if (keyIndex != -1) {
                int i = 0;
                while (true) {
                    if (i >= keyLetters[keyIndex].length) {
                        result = keyLetters[keyIndex][0];
                        break;
                    }
                    if (next == keyLetters[keyIndex][i]) {
                        result = (i == keyLetters[keyIndex].length - 1)
                            ? 0 : keyLetters[keyIndex][i + 1];
                        break;
                    }
                    i++;
                }
            } else {
                result = 0;
            }
            text[cursorPos] = result;
            lastKeyIndex = keyIndex;
            lastKeyTime = System.currentTimeMillis();
            releaseKey(1023);
        }
        return false;
    }

    public static void resetInput() { cursorPos = 0; lastKeyIndex = 0; }
}
