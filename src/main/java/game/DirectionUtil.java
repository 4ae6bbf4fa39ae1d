/*
 * Works on direction codes built from bits (1 up, 2 right, 4 down, 8 left), so 3, 6, 9 and 12 are
 * the diagonals. The is-methods test those bits, toIndex maps codes to 0 to 7, classifyMove
 * derives a code from two points using static FixedPoint scratch values that every call shares,
 * and nextIndex cycles 0, 1, 2 from a random start.
 */
package game;

import app.core.FixedPoint;
import app.core.GameUtil;

public final class DirectionUtil {
    private static byte phase = -1;
    private static FixedPoint slope = new FixedPoint();
    private static FixedPoint deltaX = new FixedPoint();
    private static FixedPoint intercept = new FixedPoint();

    /**
     * Codes not listed, including 1 (up), give 0.
     */
    public static byte toIndex(int dir) {
        switch (dir) {
            case 2: return 2;
            case 3: return 1;
            case 4: return 4;
            case 6: return 3;
            case 8: return 6;
            case 9: return 7;
            case 12: return 5;
            default: return 0;
        }
    }

    public static int nextIndex() {
        // The first call starts phase at 0 or 1 at random; after that results run 0, 1, 2, 0 and
        // so on.
        if (phase == -1) phase = (byte)(Math.abs(GameUtil.random.nextInt()) & 1);
        phase %= 3;
        return phase++;
    }

    public static boolean isUp(int dir) {
        return dir == 1 || dir == 3 || dir == 9;
    }

    // Classifies the direction from (x, y) towards (tx, ty) by the slope between them
    public static byte classifyMove(int x, int y, int tx, int ty) {
        // slope becomes (y - ty) / (x - tx). Below 0.5 is horizontal, above 1.5
        // vertical, else diagonal, so (0,0) to (4,1) has slope 0.25 and gives 2.
        slope.setValue(y - ty);
        deltaX.setValue(x - tx);
        slope.divideAssign(deltaX);
        intercept.setValue(y);
        deltaX.setValue(x);
        deltaX.multiplyAssign(slope);
        intercept.subtractAssign(deltaX);

        // With a negative slope the diagonals are up-right and down-left: (0,0) to (2,-2) has
        // slope -1, flipped to 1, which is diagonal, and ty is not greater than y, so it gives 3.
        if (FixedPoint.isNegative(slope)) {
            slope.multiplyAssign(FixedPoint.MINUS_ONE);
            if (FixedPoint.HALF.isGreater(slope)) {
                return (byte)(tx > x ? 2 : 8);
            } else if (slope.isGreater(FixedPoint.THREE_HALVES)) {
                return (byte)(ty > y ? 4 : 1);
            } else {
                return (byte)(ty > y ? 12 : 3);
            }
        } else if (FixedPoint.HALF.isGreater(slope)) {
            return (byte)(tx > x ? 2 : 8);
        } else if (slope.isGreater(FixedPoint.THREE_HALVES)) {
            return (byte)(ty > y ? 4 : 1);
        } else {
            return (byte)(ty > y ? 6 : 9);
        }
    }

    public static boolean isDown(int dir) {
        return dir == 4 || dir == 6 || dir == 12;
    }

    public static boolean isRight(int dir) {
        return dir == 2 || dir == 3 || dir == 6;
    }

    public static boolean isLeft(int dir) {
        return dir == 8 || dir == 9 || dir == 12;
    }
}
