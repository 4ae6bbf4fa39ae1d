/*
 * Keeps static, app-wide state: the MIDlet and Display, a 240 by 320 reference size, the current
 * screen size as both short and FixedPoint, and a ready-made version label as a char array.
 */
package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppState {
  public static MIDlet midlet;
  public static Display display;

  public static final FixedPoint refWidth = FixedPoint.of(240L);
  public static final FixedPoint refHeight = FixedPoint.of(320L);
  public static byte defaultLanguage = 0;

  public static short screenWidth;
  public static short screenHeight;
  public static FixedPoint screenWidthFixed;
  public static FixedPoint screenHeightFixed;
  public static char[] versionChars;

  public static void setScreenSize(int width, int height) {
    // A zero or negative dimension returns early and leaves all four screen fields as they were.
    if (width <= 0 || height <= 0) {
      return;
    }

    // The short casts wrap sizes above 32767, while the FixedPoint copies take the full int.
    screenWidth = (short) width;
    screenHeight = (short) height;
    screenWidthFixed = FixedPoint.of(width);
    screenHeightFixed = FixedPoint.of(height);
  }

  /**
   * The text is built in the shared TextBank.buffer, then copied into versionChars.
   */
  public static void setVersion(String version) {
    TextBank.clearBuffer();
    TextBank.buffer.insert(0, "Version: ");
    TextBank.buffer.append(version);

    versionChars = new char[TextBank.buffer.length()];
    TextBank.buffer.getChars(0, TextBank.buffer.length(), versionChars, 0);
  }
}
