/*
 * Loads a packed binary resource of numbers and flags into six static tables, and the int and
 * fixed-point tables are read through the getters. load first reads the whole stream into a byte
 * array, then walks it with one cursor. It reads six counts, then the sections in fixed order:
 * ints, int arrays, fixed-point values, fixed-point arrays, booleans and boolean arrays, and each
 * array is preceded by its own length. Any exception inside the try, such as the one a null stream
 * raises when the resource is missing, makes load return false. Tables replaced before the failure
 * keep their new contents.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
  private static int[] intValues;
  private static int[][] intArrays;
  private static FixedPoint[] fixedValues;
  private static FixedPoint[][] fixedArrays;
  private static boolean[] boolValues;
  private static boolean[][] boolArrays;

  public static boolean load(String fileName, MIDlet midlet) {
    InputStream inputStream = midlet.getClass().getResourceAsStream(fileName);
    try {
      byte[] inputBuffer;
      // The fast path reads exactly available() bytes with one readFully. Otherwise bytes are
      // copied one at a time until read returns -1.
      if (inputStream.markSupported() && inputStream.available() > 0) {
        inputBuffer = new byte[inputStream.available()];
        new DataInputStream(inputStream).readFully(inputBuffer, 0, inputBuffer.length);
      } else {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int byteValue;
        while ((byteValue = inputStream.read()) >= 0) {
          outputStream.write(byteValue);
        }
        inputBuffer = outputStream.toByteArray();
      }
      inputStream.close();
      // The cursor sits in a one-element array so it can be handed to every GameUtil read, and the
      // boolean sections also advance it in place. Each section starts where the previous one
      // ended.
      int[] offsetRef = new int[1];
      offsetRef[0] = 0;
      int intCount;
      int intArrayCount;
      int fixedCount;
      int fixedArrayCount;
      int boolCount;
      int boolArrayCount;
      // All six counts are always read. A count of zero or less clears its field, and its section
      // is then skipped.
      if ((intCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        intValues = new int[intCount];
      } else {
        intValues = null;
      }
      if ((intArrayCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        intArrays = new int[intArrayCount][];
      } else {
        intArrays = null;
      }
      if ((fixedCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        fixedValues = new FixedPoint[fixedCount];
      } else {
        fixedValues = null;
      }
      if ((fixedArrayCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        fixedArrays = new FixedPoint[fixedArrayCount][];
      } else {
        fixedArrays = null;
      }
      if ((boolCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        boolValues = new boolean[boolCount];
      } else {
        boolValues = null;
      }
      if ((boolArrayCount = GameUtil.readIntAt(inputBuffer, offsetRef)) > 0) {
        boolArrays = new boolean[boolArrayCount][];
      } else {
        boolArrays = null;
      }
      int loopIndex;
      if (intValues != null) {
        for (loopIndex = 0; loopIndex < intValues.length; loopIndex++) {
          intValues[loopIndex] = GameUtil.readIntAt(inputBuffer, offsetRef);
        }
      }
      if (intArrays != null) {
        for (loopIndex = 0; loopIndex < intArrays.length; loopIndex++) {
          int elementIndex;
          // Each array's length is read just before its elements, and a negative length throws
          // NegativeArraySizeException, so load returns false.
          int elementCount = GameUtil.readIntAt(inputBuffer, offsetRef);
          intArrays[loopIndex] = new int[elementCount];
          for (elementIndex = 0; elementIndex < elementCount; elementIndex++) {
            intArrays[loopIndex][elementIndex] = GameUtil.readIntAt(inputBuffer, offsetRef);
          }
        }
      }
      if (fixedValues != null) {
        for (loopIndex = 0; loopIndex < fixedValues.length; loopIndex++) {
          FixedPoint fixedPoint = fixedValues[loopIndex] = new FixedPoint();
          // Each fixed value is a raw long in FixedPoint's sign-magnitude layout, taken as it is
          // with no conversion.
          fixedPoint.setRaw(GameUtil.readLongAt(inputBuffer, offsetRef));
        }
      }
      if (fixedArrays != null) {
        for (loopIndex = 0; loopIndex < fixedArrays.length; loopIndex++) {
          int fixedElementIndex;
          int fixedElementCount = GameUtil.readIntAt(inputBuffer, offsetRef);
          fixedArrays[loopIndex] = new FixedPoint[fixedElementCount];
          for (fixedElementIndex = 0; fixedElementIndex < fixedElementCount; fixedElementIndex++) {
            fixedArrays[loopIndex][fixedElementIndex] = new FixedPoint();
            fixedArrays[loopIndex][fixedElementIndex].setRaw(GameUtil.readLongAt(inputBuffer, offsetRef));
          }
        }
      }
      if (boolValues != null) {
        for (loopIndex = 0; loopIndex < boolValues.length; loopIndex++) {
          // Booleans take one byte each, read straight from the buffer, and any nonzero byte is
          // true.
          byte boolByte = inputBuffer[offsetRef[0]++];
          boolValues[loopIndex] = boolByte != 0;
        }
      }
      if (boolArrays != null) {
        for (loopIndex = 0; loopIndex < boolArrays.length; loopIndex++) {
          int boolElementIndex;
          int boolElementCount = GameUtil.readIntAt(inputBuffer, offsetRef);
          boolArrays[loopIndex] = new boolean[boolElementCount];
          for (boolElementIndex = 0; boolElementIndex < boolElementCount; boolElementIndex++) {
            byte boolByte = inputBuffer[offsetRef[0]++];
            boolArrays[loopIndex][boolElementIndex] = boolByte != 0;
          }
        }
      }
      return true;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * There is no index or null check. A section whose count was zero or less is null, so its getter
   * throws NullPointerException, and a bad index throws ArrayIndexOutOfBoundsException.
   */
  public static int getInt(int index) {
    return intValues[index];
  }

  public static int[] getIntArray(int index) {
    return intArrays[index];
  }

  public static int getIntAt(int arrayIndex, int elementIndex) {
    return intArrays[arrayIndex][elementIndex];
  }

  public static FixedPoint getFixed(int index) {
    return fixedValues[index];
  }

  public static FixedPoint[] getFixedArray(int index) {
    return fixedArrays[index];
  }

  public static FixedPoint getFixedAt(int arrayIndex, int elementIndex) {
    return fixedArrays[arrayIndex][elementIndex];
  }
}
