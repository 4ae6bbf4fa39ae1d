/*
 * Plays bundled audio through the MIDP media API. Each instance keeps a file name, loop count and
 * type from configure, and builds a fresh Player from its resource on every start, choosing the
 * content type by file extension. Static flags follow the one shared track: play switches it,
 * pause and resume act on it, and playerUpdate starts it again after an end or stop event unless
 * it is paused. Type 0 counts as music, type 1 as an effect, and any other type passes both gates.
 */
package app.core;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Only one track is current at a time, and it is shared statically. settings[0] gates resume
 * and type-0 players, and settings[1] gates type-1 players.
 */
public final class SoundPlayer implements PlayerListener {
  private Player player;
  private byte type;
  private static byte[] settings = new byte[3];
  private String fileName = "";
  private int loopCount = -1;
  public static SoundPlayer current;
  public static boolean playing;
  private static boolean started;
  private static boolean paused;

  /**
   * A negative index throws, and an index past the end returns -1.
   */
  public static byte getSetting(int index) {
    if (settings != null && index < settings.length) {
      return settings[index];
    }
    return -1;
  }

  public static void setSetting(int index, byte value) {
    // The index is not used: every slot receives the value, so both gates change together.
    if (settings == null || 2 >= settings.length) {
      return;
    }
    for (int i = 0; i < settings.length; i++) {
      settings[i] = value;
    }
  }

  public final void configure(String fileName, int loopCount, byte type) {
    this.fileName = fileName;
    this.loopCount = loopCount;
    this.type = type;
  }

  public final void release() {
    if (player == null) {
      return;
    }
    // A player that is already closed is not deallocated or closed again.
    if (player.getState() != Player.CLOSED) {
      player.deallocate();
      player.close();
    }
    player = null;
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    // Either event, from any player, clears started so the next effect may start. Restarting
    // current goes through startPlayer, which rebuilds its Player.
    if (current != null && (event.equals("endOfMedia") || event.equals("stopped"))) {
      started = false;
      if (!paused) {
        startPlayer(current);
      }
    } else if (event.equals("endOfMedia") || event.equals("stopped")) {
      started = false;
    }
  }

  public static void play(SoundPlayer soundPlayer) {
    // Choosing the current track again only resumes it. Otherwise the old track is stopped, and
    // the new one starts right away only when settings[0] is 1 and nothing is marked playing.
    if (current == soundPlayer) {
      resume();
      return;
    }
    if (current != null) {
      stopPlayer(current);
    }
    current = soundPlayer;
    if (soundPlayer == null) {
      return;
    }
    if (settings[0] == 1 && !playing) {
      startPlayer(current);
    }
    started = false;
  }

  public static void pause() {
    if (current == null) {
      return;
    }

    SoundPlayer soundPlayer;
    if ((soundPlayer = current) != null) {
      try {
        soundPlayer.player.deallocate();
        soundPlayer.player.stop();
        if (soundPlayer.equals(current)) {
          playing = false;
        }
      } catch (Exception ignored) {
      }
    }
    // paused is set even if deallocate or stop threw, so resume will try to restart the track.
    paused = true;
  }

  public static void resume() {
    if (settings[0] == 0) {
      return;
    }
    if (current == null || !paused) {
      return;
    }
    startPlayer(current);
    paused = false;
  }

  public static void startPlayer(SoundPlayer soundPlayer) {
    if (soundPlayer == null) {
      return;
    }
    if (settings[0] == 0 && isMusic(soundPlayer)) {
      return;
    }
    if (settings[1] == 0 && isEffect(soundPlayer)) {
      return;
    }
    // An effect is refused while started is set, so only one effect plays at a time until
    // playerUpdate clears the flag.
    if (soundPlayer == null || isEffect(soundPlayer) && started) {
      return;
    }
    try {
      try {
        // Any earlier player is stopped and closed before a new one is created. On the first start
        // the player is null, and that exception is ignored.
        soundPlayer.player.deallocate();
        soundPlayer.player.stop();
        soundPlayer.player.close();
      } catch (Throwable ignored) {
      }
      InputStream inputStream = null;
      try {
        inputStream = soundPlayer.getClass().getResourceAsStream(soundPlayer.fileName);
        // Other extensions create no player, so the calls below throw inside their try blocks and
        // nothing starts.
        if (soundPlayer.fileName.endsWith(".mid")) {
          soundPlayer.player = Manager.createPlayer(inputStream, "audio/midi");
        } else if (soundPlayer.fileName.endsWith(".wav")) {
          soundPlayer.player = Manager.createPlayer(inputStream, "audio/x-wav");
        } else if (soundPlayer.fileName.endsWith(".amr")) {
          soundPlayer.player = Manager.createPlayer(inputStream, "audio/amr");
        }

        soundPlayer.player.setLoopCount(soundPlayer.loopCount);
        soundPlayer.player.prefetch();
        soundPlayer.player.realize();
        inputStream.close();
      } catch (Exception ignored) {
      } finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (Throwable ignored) {
        }
      }

      try {
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl) soundPlayer.player.getControl("VolumeControl")) != null) {
          // Level 15 is on VolumeControl's 0 to 100 scale, and a device without the control keeps
          // its default volume.
          volumeControl.setLevel(15);
        }
      } catch (Throwable ignored) {
      }

      soundPlayer.player.start();
      // Only effects set started, and playing is set for the current track or for any music track.
      if (isEffect(soundPlayer)) {
        started = true;
      }

      if (soundPlayer.equals(current) || isMusic(soundPlayer)) {
        playing = true;
      }
    } catch (Exception ignored) {
    }
  }

  public static void stopPlayer(SoundPlayer soundPlayer) {
    if (soundPlayer == null) {
      return;
    }
    try {
      // The player is kept, not closed, and startPlayer later closes it before it builds a new
      // one. playing drops only for the current track.
      soundPlayer.player.deallocate();
      soundPlayer.player.stop();
      if (soundPlayer.equals(current)) {
        playing = false;
      }
    } catch (Exception ignored) {
    }
  }

  private static boolean isMusic(SoundPlayer soundPlayer) {
    if (soundPlayer == null) {
      return false;
    } else if (soundPlayer.type == 0) {
      return true;
    } else {
      return false;
    }
  }

  private static boolean isEffect(SoundPlayer soundPlayer) {
    if (soundPlayer == null) {
      return false;
    } else if (soundPlayer.type == 1) {
      return true;
    } else {
      return false;
    }
  }

  public static void vibrate(int duration, Display display, byte enabled) {
    // A zero flag skips vibration; otherwise display must be non-null.
    if (enabled == 0) {
      return;
    }
    display.vibrate(duration);
  }
}
