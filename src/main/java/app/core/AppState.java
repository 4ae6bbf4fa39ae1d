package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppState {
  public static MIDlet midlet;
  public static Display display;

  static {
    FixedPoint.of(240L);
  }

  public static final FixedPoint refHeight = FixedPoint.of(320L);
  public static byte flags = 0;

  public static short screenWidth;
  public static short screenHeight;
  public static FixedPoint screenWidthFixed;
  public static FixedPoint screenHeightFixed;
  public static char[] versionChars;

  /**
   * Non-positive sizes are ignored, so the previous dimensions and their fixed-point copies stay
   * as they were.
   */
  public static void setScreenSize(int width, int height) {
    if (width <= 0 || height <= 0) {
      return;
    }

    screenWidth = (short) width;
    screenHeight = (short) height;
    screenWidthFixed = FixedPoint.of(width);
    screenHeightFixed = FixedPoint.of(height);
  }

  /**
   * The text is built in the shared ObjectManager.text buffer, then copied into versionChars.
   */
  public static void setVersion(String version) {
    ObjectManager.reset();
    ObjectManager.text.insert(0, "Version: ");
    ObjectManager.text.append(version);

    versionChars = new char[ObjectManager.text.length()];
    ObjectManager.text.getChars(0, ObjectManager.text.length(), versionChars, 0);
  }
}
