/*
 * Holds the game's lasting progress as static state: five named save slots with scores, each
 * slot's progress record, trophies, item flags and kill tracking, plus the trophy menu, the
 * save/load screens and a small message queue. Gameplay hooks such as onFelled(), checkLevelEnd()
 * and checkAllTrophies() call unlockTrophy(), which raises a trophy count and the active slot's
 * score. They then call showMessage(), which either opens a full-screen dialog or queues text that
 * updateMessage() shows for three seconds and drawMessage() paints. Names, scores and the active
 * slot index go to one record store and each slot's progress to another, written by saveToStore()
 * and read back in the same order by loadFromStore(). init() must run before settings are used,
 * and loadTrophies() must run before any trophy is awarded or drawn.
 */
package game;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import app.core.AppState;
import app.core.DialogBox;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.TextBank;

public final class GameProgress {

    // ==================== SETTINGS (6 slots) ====================
    // settings[0] = vibration (1 = on), settings[5] = language index
    private static byte[] slotSettings;

    // Language index used to pick a '~'-separated text field.
    private static int languageIndex = 0;

    // ==================== GAME SLOT ====================
    private static char[][] slotNames = new char[5][];  // 5 slots

    // ==================== GAME PROGRESS ====================
    public static byte levelId;
    public static byte stageId;
    /**
     * The saved form; checkLevelEnd() reads GameEngine.form instead, and resetAll() sets that
     * engine value to -1.
     */
    public static byte form = 1;
    public static byte newGame = 1;
    public static byte invincible;
    /**
     * Set on every saveToStore() and restored by loadFromStore(); the slot info screen prints it
     * as a date, or text 61 when it is 0.
     */
    private static long lastSaveTime;
    /**
     * -1 means no active slot; otherwise it indexes slotNames and slotScores and selects progress
     * record currentSlot + 1, while -1 falls back to record 1.
     */
    private static byte currentSlot = -1;

    /**
     * 1 means owned, 0 not owned; unlockItem() fills them in index order and checkAllTrophies()
     * counts the 1s.
     */
    public static byte[] itemFlags = new byte[18];
    public static boolean itemsEnabled = true;
    public static short barrierX, barrierY, barrierWidth;
    // Per-slot scores.
    private static long[] slotScores = new long[5];
    // Pre-formatted score string for drawing.
    private static char[] scoreText = new char[11];

    // ==================== SAVE DATA ====================
    private static byte[] saveBuffer = new byte[150];

    // ==================== TROPHIES ====================
    private static byte[] trophyIds;
    /**
     * Titles keep every '~'-separated language and are localized when shown, while descriptions
     * are already localized by loadTrophies().
     */
    private static char[][] trophyTexts;
    private static char[][] trophyDescriptions;
    private static int[] trophyValues;
    /**
     * 1 keeps a trophy's title hidden in the list until it is earned; only clearBonus() changes an
     * entry, and these flags are not saved.
     */
    private static byte[] trophyHidden;

    private static byte trophyView; // 0 = trophy list, 1 = trophy details
    /**
     * How many times each trophy was earned; saved with the slot, and the sum is the total shown
     * on the slot info screen.
     */
    private static byte[] trophyCounts = new byte[26];

    public static boolean formChanged;
    /**
     * Set by onLevelStart() and consumed by checkLevelEnd() for trophy 22.
     */
    private static boolean lowHealthAtStart;
    /**
     * Compared with GameEngine.getHealthRatio() both at level start and at level end.
     */
    private static final FixedPoint lowHealthLimit = new FixedPoint("0.15");

    // ==================== TRACKING COUNTS ====================
    private static byte[] encounterCounts = new byte[16]; // Encounters per stage
    /**
     * Indexed by LevelManager.pakIndex; saved with the slot, while encounterCounts is not.
     */
    private static byte[] felledCounts = new byte[16]; // Felled per stage
    private static int totalFelled; // Total enemies felled
    /**
     * A byte, so past 127 it wraps negative and can climb back through the trophy thresholds in
     * onFelled().
     */
    private static byte felledStreak; // Felled since the hero was last hit
    /**
     * Not saved; trophy 10 in checkAllTrophies() needs it at 16 or more.
     */
    private static byte diggerClears;
    // Number of level retries.
    private static byte retryCount;

    public static boolean bossHit;
    /**
     * Per-stage targets and uses for trophy 24; neither array is saved.
     */
    private static byte[] maxCounts = new byte[16];
    private static byte[] usedCounts = new byte[16];

    /**
     * Position reached in bonusKeys; checkBonus() advances it or drops it back to 0.
     */
    private static byte bonusIndex;
    // Key sequence that unlocks the bonus trophy.
    private static int[] bonusKeys = {2, 8, 8, 128};
    // Wall-clock time when current message started
    private static long messageStartTime;

    // ==================== MESSAGE QUEUE ====================
    private static char[][] messageTexts = new char[6][];
    /**
     * Index of the queued message being shown, or -1 when the queue is hidden.
     */
    public static byte messageSlot;
    /**
     * Per queue slot: true selects the two-line dialog height in drawMessage().
     */
    private static boolean[] messageFlags = new boolean[6];

    // ==================== SCREEN ====================
    private static byte scrollOffset;

    // ==================== TROPHY MENU ====================
    private static Selector trophyMenu = null;
    private static char[] menuText; // Reward description

    // ==================== SAVE/LOAD SCREEN ====================
    private static byte screenState; // 0=slot select, 1=name entry, 2=delete, 3=slot info
    private static final int[] menuLabelIds = { 54, 55, 56 };
    /**
     * Three entries built from menuLabelIds; its index is passed straight to changeScreen().
     */
    private static Selector listMenu;
    private static char[] screenTitle;

    // ==================== NAME ENTRY ====================
    private static byte pendingSlot; // Which slot for new name
    /**
     * Where name entry goes once the name is confirmed: 14 is the slot info screen, 5 maps to
     * requested state 17, and any other value is requested as is.
     */
    private static byte nextScreen; // Screen flow
    private static char[] infoText; // Current slot info

    // ==================== SLOT LIST MENU ====================
    private static Selector slotListMenu;

    // ==================== NAME BUFFER ====================
    private static char[] nameBuffer = new char[9];

    // ==================== INFO ITEMS ====================
    // One-shot flags for the four info messages shown by showInfo().
    private static byte[] infoFlags = new byte[4];

    // ==================== LIVE FIELDS ====================
    // Full-screen message text and its style flag.
    public static char[] messageChars;
    /**
     * 1 for the first-trophy dialog, 0 for the info messages from showInfo().
     */
    public static byte messageIcon;

    // ==================== INIT ====================
    public static void init(byte weaponId) {
        // slotSettings is allocated first because resetAll() loops over it; resetAll() leaves
        // pakIndex at 0 and resetCounters() then sets it to -1, so felled actors are ignored until
        // a level picks a stage.
        slotSettings = new byte[6];
        slotSettings[5] = 0; // Language index
        resetAll();
        resetCounters();
    }

    // ==================== SETTINGS ====================
    public static byte getSetting(byte index) {
        // Returns -1 when settings are not allocated or the index is outside 0..5, so callers
        // comparing with 0 or 1 match neither, and selectLocalized() reads -1 as the first
        // language.
        if (slotSettings == null || index < 0 || index >= slotSettings.length)
            return -1;
        return slotSettings[index];
    }

    public static void setSetting(byte index, byte value) {
        if (slotSettings == null || index < 0 || index >= slotSettings.length)
            return;
        slotSettings[index] = value;
    }

    public static void toggleSetting(byte index) {
        if (slotSettings == null || index < 0 || index >= slotSettings.length)
            return;
        slotSettings[index] = GameUtil.toggleLowBit(slotSettings[index]);
        // Setting 0 is vibration: give a short pulse when it is switched on.
        if (index == 0 && slotSettings[index] == 1) AppState.display.vibrate(100);
    }

    // ==================== ITEMS ====================
    public static boolean isFlagSet(int index) {
        // Flag 0 counts even while items are disabled.
        if (index == 0 && itemFlags[index] == 1) return true;
        // Every other flag needs a valid index and itemsEnabled, and any stored value other than 1
        // counts as unset.
        if (index < 0 || index >= itemFlags.length) return false;
        if (!itemsEnabled) return false;
        if (itemFlags[index] == 1) return true;
        return false;
    }

    // ==================== SLOT ====================
    public static boolean hasSlot() {
        // True only when currentSlot lies in 0..4 and that slot has a name.
        if (slotNames == null || currentSlot < 0 || currentSlot >= slotNames.length) return false;
        if (slotNames[currentSlot] == null) return false;
        return true;
    }

    public static void deleteSlot() {
        if (slotListMenu == null) return;
        // The selected row names the slot to delete; slotNames[currentSlot] is read below without
        // a -1 check, so an active slot must exist when this runs.
        int slot = slotListMenu.getIndex();
        // The active slot moves up along with the slots below it.
        if (currentSlot > slot) currentSlot--;
        slotNames[slot] = null;
        slotScores[slot] = 0;
        // Shift remaining slots up: move slot i+1→i, i+2→i+1, etc.
        for (int i = slot + 1; i < slotNames.length; i++) {
            if (slotNames[i] == null) {
                slotNames[i - 1] = null;
                slotScores[i - 1] = 0;
            } else {
                loadFromStore((byte) i);
                slotNames[i - 1] = slotNames[i];
                slotScores[i - 1] = slotScores[i];
                saveToStore((byte) (i - 1));
            }
        }
        // The last slot is emptied after the shift, since its contents either moved up or it was
        // already empty.
        slotNames[slotNames.length - 1] = null;
        slotScores[slotScores.length - 1] = 0;
        // If the deleted slot was the active one and no slot moved into it, the highest named slot
        // becomes active.
        if (slotNames[currentSlot] == null) {
            currentSlot = -1;
            for (int i = slotNames.length - 1; i >= 0; i--) {
                if (slotNames[i] != null) {
                    currentSlot = (byte) i;
                    break;
                }
            }
        }
        if (currentSlot == -1) {
            // No slots left: reset and delete both record stores
            resetAll();
            resetCounters();
            GameUtil.deleteStore("ben10UserNames");
            GameUtil.deleteStore("b10");
        } else {
            // Rewrites the name records so the compacted order and the new active slot persist,
            // then reloads the active slot's progress over the values the shift left in the live
            // fields.
            saveSlots();
            loadCurrent();
        }
        screenState = 3;
    }

    // ==================== SCORE ====================
    /** Format number into the score text buffer. */
    private static void showNumber(long value) {
        // Builds the decimal text in the shared TextBank buffer and copies it out with a 0
        // terminator; the 11 chars hold ten digits plus the terminator, which the cap in
        // addScore() keeps to.
        TextBank.clearBuffer();
        TextBank.buffer.insert(0, value);
        TextBank.buffer.getChars(0, TextBank.buffer.length(), scoreText, 0);
        scoreText[TextBank.buffer.length()] = 0;
    }

    public static void addScore(int points) {
        if (scoreText == null) {
            scoreText = new char[11];
            scoreText[0] = '0';
            scoreText[1] = 0;
        }
        // Needs an active slot, because slotScores is indexed by currentSlot directly.
        slotScores[currentSlot] += points;
        // Clamps to 0..1,000,000,000; for example, a score of 20 with -50 points becomes 0, and
        // 999,999,990 with 50 points becomes 1,000,000,000.
        if (slotScores[currentSlot] < 0) slotScores[currentSlot] = 0;
        if (slotScores[currentSlot] > 1000000000) slotScores[currentSlot] = 1000000000;
        showNumber(slotScores[currentSlot]);
    }

    public static void drawScore(Graphics g) {
        if (scoreText == null) {
            scoreText = new char[11];
            scoreText[0] = '0';
            scoreText[1] = 0;
        }
        MainGameScreen.titleFont.draw(g, scoreText, AppState.screenWidth - 3, -1, 24);
    }

    // ==================== COUNTERS ====================
    public static void resetCounters() {
        // Clears only run progress; settings, trophies, felled totals and info flags are kept.
        levelId = 0;
        stageId = 0;
        // Unlike resetAll(), which sets 0, this sets -1 so onFelled() ignores felled actors until
        // a level sets a stage.
        LevelManager.pakIndex = -1;
        form = 1;
        for (int i = 0; i < itemFlags.length; i++)
            itemFlags[i] = 0;
        for (int i = 0; i < felledCounts.length; i++)
            felledCounts[i] = 0;
        newGame = 1;
    }

    // ==================== SAVE/LOAD ====================
    // Records 1-5 hold each slot's name and score; the record after them holds the active slot.
    private static void saveSlots() {
        // Record i+1 holds the low byte of each name char followed by the 8-byte score, while an
        // empty slot is a single 0 byte that loadSlots() skips. For example, a four-char name
        // gives a 12-byte record.
        if (slotNames == null) return;
        int off = 0;
        for (int i = 0; i < slotNames.length; i++) {
            byte[] slotData;
            if (slotNames[i] == null) {
                slotData = new byte[1];
                slotData[0] = 0;
            } else {
                slotData = new byte[slotNames[i].length + 8]; // name + 8 bytes score (long)
                off = 0;
                for (int j = 0; j < slotNames[i].length; j++) {
                    off = GameUtil.writeByte((byte) slotNames[i][j], slotData, off);
                }
                GameUtil.writeLong(slotScores[i], slotData, off);
            }
            GameUtil.writeRecord("ben10UserNames", i + 1, slotData);
        }
        byte[] activeSlotData = new byte[1];
        // currentSlot is stored as one signed byte, so -1 comes back as -1 in loadSlots().
        activeSlotData[0] = currentSlot;
        GameUtil.writeRecord("ben10UserNames", slotNames.length + 1, activeSlotData);
    }

    public static void loadSlots() {
        if (slotNames == null) return;
        for (int i = 0; i < slotNames.length; i++) {
            // A missing record, or one whose first byte is 0, leaves that slot's name and score as
            // they already are in memory.
            byte[] slotData = GameUtil.readRecord("ben10UserNames", i + 1);
            if (slotData == null || slotData[0] == 0) continue;
            // The name length is the record length minus the 8 score bytes, and slotOff carries
            // the read position from the name on into the score.
            slotNames[i] = new char[slotData.length - 8];
            int[] slotOff = new int[1];
            for (int j = 0; j < slotData.length - 8; j++) {
                slotNames[i][j] = (char) GameUtil.readByteAt(slotData, slotOff);
            }
            slotScores[i] = GameUtil.readLongAt(slotData, slotOff);
        }
        byte[] activeSlotData = GameUtil.readRecord("ben10UserNames", slotNames.length + 1);
        // Without the active-slot record nothing is loaded and no slot is active. Otherwise that
        // slot's progress is loaded, from record 1 when the stored value is -1.
        if (activeSlotData == null) {
            currentSlot = -1;
            return;
        }
        currentSlot = activeSlotData[0];
        loadCurrent();
    }

    private static void resetAll() {
        // Unlike resetCounters(), this also clears trophy counts, felled totals, info flags,
        // energy, shield and the active slot's score; the language setting is the only setting
        // kept.
        for (int i = 0; i < slotSettings.length; i++) {
            if (i == 5) continue;
            slotSettings[i] = 1;
        }
        levelId = 0;
        stageId = 0;
        // init() follows this with resetCounters(), which sets pakIndex to -1.
        LevelManager.pakIndex = 0;
        form = 1;
        GameEngine.form = -1;
        newGame = 1;
        for (int i = 0; i < itemFlags.length; i++)
            itemFlags[i] = 0;
        for (int i = 0; i < trophyCounts.length; i++)
            trophyCounts[i] = 0;
        for (int i = 0; i < felledCounts.length; i++)
            felledCounts[i] = 0;
        totalFelled = 0;
        felledStreak = 0;
        for (int i = 0; i < infoFlags.length; i++)
            infoFlags[i] = 0;
        GameEngine.energy = 0;
        GameEngine.shieldActive = 0;
        // Reset slot score
        if (slotScores != null && currentSlot >= 0 && currentSlot < slotScores.length) {
            slotScores[currentSlot] = 0;
        }
    }

    public static void saveCurrent() {
        // Name records and the active-slot byte are written first, then the progress record for
        // that slot.
        saveSlots();
        // With no active slot, progress goes to record 1, the same record slot 0 uses, and
        // loadCurrent() reads it back from there.
        if (currentSlot == -1) {
            // No slot selected: save into the first record
            saveToStore((byte) 0);
            return;
        }
        // Save game progress to current slot's record
        saveToStore(currentSlot);
    }

    private static void saveToStore(byte slot) {
        // Record layout in order: save time (8), settings (6), level, stage, form, new game (1
        // each), items (18), trophy counts (26), felled counts (16), total felled (4), streak (1),
        // info flags (4), energy (1) and shield (1). That is 89 bytes; loadFromStore() must read
        // them in the same order.
        int off = 0;
        // The whole 150-byte buffer is written, so bytes after the 89 used keep what an earlier
        // save left; lastSaveTime is updated before any write can fail.
        try {
            // lastSaveTime first (8 bytes)
            off = GameUtil.writeLong(lastSaveTime = System.currentTimeMillis(), saveBuffer, 0);

            // Settings
            for (int i = 0; i < slotSettings.length; i++) {
                off = GameUtil.writeByte(slotSettings[i], saveBuffer, off);
            }
            // Game progress
            off = GameUtil.writeByte(levelId, saveBuffer, off);
            off = GameUtil.writeByte(stageId, saveBuffer, off);
            off = GameUtil.writeByte(form, saveBuffer, off);
            off = GameUtil.writeByte(newGame, saveBuffer, off);

            // Items
            for (int i = 0; i < itemFlags.length; i++) {
                off = GameUtil.writeByte(itemFlags[i], saveBuffer, off);
            }

            // Trophies
            for (int i = 0; i < trophyCounts.length; i++) {
                off = GameUtil.writeByte(trophyCounts[i], saveBuffer, off);
            }

            // Felled counts
            for (int i = 0; i < felledCounts.length; i++) {
                off = GameUtil.writeByte(felledCounts[i], saveBuffer, off);
            }

            // Total felled (int)
            off = GameUtil.writeInt(totalFelled, saveBuffer, off);
            // Felled streak
            off = GameUtil.writeByte(felledStreak, saveBuffer, off);

            // infoFlags (4 bytes)
            for (int i = 0; i < infoFlags.length; i++) {
                off = GameUtil.writeByte(infoFlags[i], saveBuffer, off);
            }

            // Energy + shield
            off = GameUtil.writeByte(GameEngine.energy, saveBuffer, off);
            GameUtil.writeByte(GameEngine.shieldActive, saveBuffer, off);

            // Slot n is stored as record n+1, matching the name records, whose ids also start at
            // 1.
            GameUtil.writeRecord("b10", slot + 1, saveBuffer);
        } catch (Throwable t) {
            // A failure is only printed, so callers cannot tell whether the save happened.
            t.printStackTrace();
        }
    }

    public static void loadCurrent() {
        if (currentSlot == -1) {
            // No slot selected: load the first record
            loadFromStore((byte) 0);
            return;
        }
        loadFromStore(currentSlot);
    }

    public static void loadFromStore(byte slot) {
        // A missing record returns with every live field unchanged. Otherwise all settings, the
        // language included, are replaced by the slot's own.
        byte[] data = GameUtil.readRecord("b10", slot + 1);
        if (data == null) return;

        // lastSaveTime first (8 bytes)
        int[] saveOff = new int[1];
        lastSaveTime = GameUtil.readLongAt(data, saveOff);

        // Settings
        for (int i = 0; i < slotSettings.length; i++)
            slotSettings[i] = GameUtil.readByteAt(data, saveOff);

        // Game progress
        levelId = GameUtil.readByteAt(data, saveOff);
        stageId = GameUtil.readByteAt(data, saveOff);
        form = GameUtil.readByteAt(data, saveOff);
        // checkLevelEnd() treats forms 9 and 11 alike for trophy 7, so a saved 11 comes back as 9.
        if (form == 11)
            form = 9;
        newGame = GameUtil.readByteAt(data, saveOff);

        // Items
        for (int i = 0; i < itemFlags.length; i++)
            itemFlags[i] = GameUtil.readByteAt(data, saveOff);

        // Trophies
        for (int i = 0; i < trophyCounts.length; i++)
            trophyCounts[i] = GameUtil.readByteAt(data, saveOff);

        // Felled counts
        for (int i = 0; i < felledCounts.length; i++)
            felledCounts[i] = GameUtil.readByteAt(data, saveOff);

        // Total felled (int)
        totalFelled = GameUtil.readIntAt(data, saveOff);
        felledStreak = GameUtil.readByteAt(data, saveOff);

        // infoFlags
        for (int i = 0; i < infoFlags.length; i++)
            infoFlags[i] = GameUtil.readByteAt(data, saveOff);

        // Energy + shield
        GameEngine.energy = GameUtil.readByteAt(data, saveOff);
        GameEngine.shieldActive = GameUtil.readByteAt(data, saveOff);

        // pakIndex -1 makes onFelled() ignore felled actors until a level sets a valid stage index.
        LevelManager.pakIndex = -1;
    }

    // ==================== TRACKING ====================
    public static void onLevelStart() {
        // formChanged is cleared here and read by checkLevelEnd(), which also reads the 0.15
        // comparison kept here for trophy 22.
        formChanged = false;
        lowHealthAtStart = lowHealthLimit.isGreater(GameEngine.getHealthRatio());
    }

    /**
     * Sets a stage's target that checkAllTrophies() compares usedCounts with for trophy 24;
     * indexes outside 0..15 are ignored.
     */
    public static void setMaxCount(int idx, byte value) {
        if (idx < 0 || idx >= maxCounts.length)
            return;
        maxCounts[idx] = value;
    }

    public static void incrementUsed(int idx) {
        // The bounds come from maxCounts, which has the same 16 entries as usedCounts; the byte
        // count wraps after 127.
        if (idx < 0 || idx >= maxCounts.length)
            return;
        usedCounts[idx]++;
    }

    public static void onFelled() {
        // Only stage indexes 0..15 count, so the -1 set after a load or reset makes this do
        // nothing.
        if (LevelManager.pakIndex < 0 || LevelManager.pakIndex >= 16) return;
        felledCounts[LevelManager.pakIndex]++;
        totalFelled++;
        felledStreak++;
        // The streak tiers compare with ==, so each fires once as the streak passes it;
        // resetStreak() or onRetry() start it over so they can fire again. Example: 40 kills in a
        // row award 14, 15 and 16 in turn.
        if (felledStreak == 10) {
            unlockTrophy(14);
            showMessage(trophyTexts[14], trophyValues[14]);
        }
        if (felledStreak == 20) {
            unlockTrophy(15);
            showMessage(trophyTexts[15], trophyValues[15]);
        }
        if (felledStreak == 40) {
            unlockTrophy(16);
            showMessage(trophyTexts[16], trophyValues[16]);
        }
        // totalFelled is saved and never reset except by resetAll(), so these three trophies are
        // awarded at most once per slot.
        if (totalFelled == 10) {
            unlockTrophy(11);
            showMessage(trophyTexts[11], trophyValues[11]);
        }
        if (totalFelled == 20) {
            unlockTrophy(12);
            showMessage(trophyTexts[12], trophyValues[12]);
        }
        if (totalFelled == 40) {
            unlockTrophy(13);
            showMessage(trophyTexts[13], trophyValues[13]);
        }
    }

    /** Resets the streak only; totalFelled persists. */
    public static void resetStreak() {
        felledStreak = 0;
    }

    /**
     * Requires pakIndex in 0..15. Clearing the stage's encounter and felled counts makes trophy 2
     * start over for the retried stage.
     */
    public static void onRetry() {
        // retryCount is neither saved nor reset in this class, so trophy 21 in checkAllTrophies()
        // needs no retry at all since the class was loaded.
        retryCount++;
        felledStreak = 0;
        felledCounts[LevelManager.pakIndex] = 0;
        encounterCounts[LevelManager.pakIndex] = 0;
        // The cleared counts are saved at once, so the stage restart is kept in the slot's record.
        saveCurrent();
    }

    public static void onBossFelled() {
        // bossHit is public and not changed in this class; trophy 20 needs it false when the boss
        // falls.
        if (!bossHit) {
            unlockTrophy(20);
            showMessage(trophyTexts[20], trophyValues[20]);
        }
    }

    /** Awards trophy 17, 18 or 19 depending on the count reached. */
    public static void awardByCount(int felled) {
        // Only the highest matching tier is awarded; a count of 0 or less awards nothing.
        if (felled >= 6) {
            unlockTrophy(19);
            showMessage(trophyTexts[19], trophyValues[19]);
        } else if (felled >= 3) {
            unlockTrophy(18);
            showMessage(trophyTexts[18], trophyValues[18]);
        } else if (felled >= 1) {
            unlockTrophy(17);
            showMessage(trophyTexts[17], trophyValues[17]);
        }
    }

    public static void checkLevelEnd() {
        // Trophy 2: encounterCounts == felledCounts on this stage
        if (encounterCounts[LevelManager.pakIndex] == felledCounts[LevelManager.pakIndex]) {
            unlockTrophy(2);
            showMessage(trophyTexts[2], trophyValues[2]);
        }
        // Trophy 8: nothing felled on this stage
        if (felledCounts[LevelManager.pakIndex] == 0) {
            unlockTrophy(8);
            showMessage(trophyTexts[8], trophyValues[8]);
        }
        // Trophy 23: threshold exceeded at level end
        if (lowHealthLimit.isGreater(GameEngine.getHealthRatio())) {
            unlockTrophy(23);
            showMessage(trophyTexts[23], trophyValues[23]);
        }
        // Trophy 22: threshold was already exceeded at level start
        if (lowHealthAtStart) {
            // Cleared after use so the next level end gives it again only after another
            // onLevelStart() sets it.
            unlockTrophy(22);
            showMessage(trophyTexts[22], trophyValues[22]);
            lowHealthAtStart = false;
        }

        // Trophies 7 and 9 end the check early, so diggerClears only grows in form 3 when neither
        // applies.
        if (!formChanged) {
            // Forms 9 and 11 count the same here, matching the 11 to 9 mapping in loadFromStore().
            if (GameEngine.form == 9 || GameEngine.form == 11) {
                unlockTrophy(7);
                showMessage(trophyTexts[7], trophyValues[7]);
                return;
            }
            if (GameEngine.form == 7) {
                unlockTrophy(9);
                showMessage(trophyTexts[9], trophyValues[9]);
                return;
            }
            if (GameEngine.form == 3)
                diggerClears++;
        }
    }

    public static void checkAllTrophies() {
        // Setting 2 picks between paired trophies: 1 gives trophies 0 and 3, 0 gives 1 and 4, and
        // any other value gives neither.
        if (getSetting((byte) 2) == 1) {
            unlockTrophy(0);
            showMessage(trophyTexts[0], trophyValues[0]);
        } else {
            if (getSetting((byte) 2) == 0) {
                unlockTrophy(1);
                showMessage(trophyTexts[1], trophyValues[1]);
            }
        }

        // Check all stages completed
        int encounteredAll = 0;
        int felledAll = 0;
        for (int i = 0; i < 16; i++) {
            encounteredAll += encounterCounts[i];
            felledAll += felledCounts[i];
        }
        // Across all 16 stages, no encounters at all still passes, because 0 >= 0.
        if (felledAll >= encounteredAll) {
            if (getSetting((byte) 2) == 1) {
                unlockTrophy(3);
                showMessage(trophyTexts[3], trophyValues[3]);
            } else {
                if (getSetting((byte) 2) == 0) {
                    unlockTrophy(4);
                    showMessage(trophyTexts[4], trophyValues[4]);
                }
            }
        }

        // Check items
        int itemCount = 0;
        // Trophy 5 is for owning at most one item and trophy 6 for owning all 18; counts in
        // between award neither.
        for (int i = 0; i < itemFlags.length; i++)
            if (itemFlags[i] == 1)
                itemCount++;
        if (itemCount <= 1) {
            unlockTrophy(5);
            showMessage(trophyTexts[5], trophyValues[5]);
        } else if (itemCount == itemFlags.length) {
            unlockTrophy(6);
            showMessage(trophyTexts[6], trophyValues[6]);
        }

        // Trophy 10: diggerClears reached 16
        if (diggerClears >= 16) {
            unlockTrophy(10);
            showMessage(trophyTexts[10], trophyValues[10]);
        }

        // Trophy 21: no retries
        if (retryCount <= 0) {
            unlockTrophy(21);
            showMessage(trophyTexts[21], trophyValues[21]);
        }

        // Trophy 24: every stage reached its required count
        int neededAll = 0;
        int usedAll = 0;
        // Each stage's used count is capped at its target before summing, so extra uses in one
        // stage cannot cover a shortfall in another. Example: targets 3 and 2 with uses 5 and 1
        // give needed 5 and used 3 + 1 = 4, so no trophy.
        for (int i = 0; i < maxCounts.length; i++) {
            neededAll += maxCounts[i];
            if (usedCounts[i] > maxCounts[i]) usedAll += maxCounts[i];
            else usedAll += usedCounts[i];
        }
        if (usedAll >= neededAll) {
            unlockTrophy(24);
            showMessage(trophyTexts[24], trophyValues[24]);
        }
    }

    public static boolean checkBonus() {
        // Already earned.
        if (trophyCounts[25] > 0)
            return true;

        // The award comes on the call after the fourth key matched; clearBonus() then saves the
        // count, so later calls return true at the check above.
        if (bonusIndex >= bonusKeys.length) {
            unlockTrophy(25);
            showMessage(trophyTexts[25], trophyValues[25]);
            clearBonus();
            return true;
        }

        // Only advance or reset the sequence while a key is pressed.
        if (GameUtil.anyKeyDown()) {
            // A matching key is released so one press advances only one step; any other key starts
            // the sequence again from the first key.
            if (GameUtil.isKeyDown(bonusKeys[bonusIndex])) {
                GameUtil.releaseKey(bonusKeys[bonusIndex]);
                bonusIndex++;
            } else {
                bonusIndex = 0;
            }
        }
        return false;
    }

    public static void clearBonus() {
        // Trophy 25's title stops being hidden in the trophy list, and the slot is saved with the
        // new count.
        trophyHidden[25] = 0;
        saveCurrent();
    }

    // ==================== PRIVATE HELPERS ====================
    private static void unlockTrophy(int id) {
        // Counts rise on every award, not just the first, and each award adds the trophy's value
        // to the active slot's score, so trophyValues must be loaded and a slot active.
        if (id < 0 || id >= 26)
            return;
        trophyCounts[id]++;
        addScore(trophyValues[id]);
    }

    private static void showMessage(char[] text, int points) {
        // The raw multi-language title is cut down to the current language before any text is
        // built.
        text = selectLocalized(text);
        // Zero points: queue the text in the first slot only.
        if (points <= 0) {
            messageTexts[0] = text;
            messageSlot = 0;
            return;
        }

        // earned is the total after unlockTrophy() already incremented, so earned == 1 means this
        // is the first award in the slot.
        int earned = 0;
        for (int t = 0; t < trophyCounts.length; t++) earned += trophyCounts[t];
        TextBank.clearBuffer();
        // First trophy ever earned with setting 1 on: show a full dialog.
        if (getSetting((byte) 1) == 1 && earned == 1) {
            TextBank.buffer.insert(0, MainGameScreen.stringTable.getText(19));
            TextBank.buffer.append(text);
            TextBank.buffer.append(MainGameScreen.stringTable.getText(5));
            TextBank.buffer.append(points);
            TextBank.buffer.append(MainGameScreen.stringTable.getText(20));
            messageChars = TextBank.bufferChars();
            MainGameScreen.textFont.wrap(messageChars,
                AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
            DialogBox.contentWidth = (short) messageChars.length;
            // messageSlot -1 hides the queue while the dialog is up, and messageIcon 1 marks this
            // dialog apart from showInfo()'s 0.
            messageSlot = -1;
            messageIcon = 1;
            GameScreen.changeState((byte) 10);
            return;
        }
        TextBank.buffer.insert(0, text);
        TextBank.buffer.append(MainGameScreen.stringTable.getText(5));
        // Long titles put the points on a second line
        boolean twoLines = false;
        // A field of 11 or more chars puts the points on a second line, and the flag makes
        // drawMessage() use the two-line height for it.
        if (text.length >= 11) {
            TextBank.buffer.append('\n');
            TextBank.buffer.append(MainGameScreen.stringTable.getText(4));
            twoLines = true;
        }
        TextBank.buffer.append(points);

        // The text goes into the first empty of six queue slots and is dropped when all six are
        // full. Outside state 10 the new slot becomes the shown one at once.
        for (byte qi = 0; qi < messageTexts.length; qi++) {
            if (messageTexts[qi] == null) {
                messageTexts[qi] = TextBank.bufferChars();
                // The shown slot is not switched while the game screen is in state 10.
                if (GameScreen.state != 10) {
                    messageSlot = qi;
                    messageFlags[messageSlot] = twoLines;
                }
                break;
            }
        }
        // The 3-second timer restarts only when the shown slot is 0; a message shown from a later
        // slot keeps the timer that is already running.
        if (messageSlot == 0) {
            DialogBox.contentWidth = 0;
            messageStartTime = System.currentTimeMillis();
        }
    }

    /** Shows the current message for 3 seconds, then moves to the next queued one. */
    public static void updateMessage() {
        if (messageSlot == -1) return;
        // For the first 3000 ms the text is handed to LevelManager.showText() along with the state
        // of key 196640.
        if (System.currentTimeMillis() - messageStartTime < 3000) {
            LevelManager.showText(messageTexts[messageSlot], GameUtil.isKeyDown(196640));
            return;
        }
        // After 3 seconds the shown slot is freed and the lowest filled slot, not the next newer
        // one, is shown with a fresh timer.
        messageTexts[messageSlot] = null;
        messageSlot = -1;
        // Find next non-null slot
        for (byte i = 0; i < messageTexts.length; i++) {
            if (messageTexts[i] != null) {
                messageSlot = i;
                DialogBox.contentWidth = 0;
                messageStartTime = System.currentTimeMillis();
                break;
            }
        }
    }

    /** Clears the message queue. */
    public static void clearMessages() {
        messageSlot = -1;
        for (int i = 0; i < messageTexts.length; i++)
            messageTexts[i] = null;
    }

    public static void drawMessage(Graphics g, int yPos) {
        if (messageSlot == -1 || messageSlot >= messageTexts.length) return;
        if (messageTexts[messageSlot] == null) return;
        if (messageFlags[messageSlot]) {
            // yPos - (yPos - (border << 1)) always equals border * 2; with border 3 the value
            // passed is 6. The only difference between the two calls is the height.
            DialogBox.drawDialog(g, messageTexts[messageSlot],
                1, 8,
                yPos - (yPos - (DialogBox.border << 1)),
                DialogBox.paddingY,
                yPos,
                DialogBox.twoLineHeight,
                DialogBox.textInset + DialogBox.marginTop);
        } else {
            DialogBox.drawDialog(g, messageTexts[messageSlot],
                1, 8,
                yPos - (yPos - (DialogBox.border << 1)),
                DialogBox.paddingY,
                yPos,
                DialogBox.oneLineHeight,
                DialogBox.textInset + DialogBox.marginTop);
        }
    }

    // ==================== TROPHY MENU INTERFACE ====================
    public static void openMenu() {
        // The 26-row Selector is built once and reused, so the last selected trophy and
        // scrollOffset stay as they were between visits.
        MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
        if (trophyMenu == null) {
            trophyMenu = Selector.create(26);
        }
        trophyView = 0;
    }

    public static void updateMenu() {
        if (trophyMenu == null) return;
        switch (trophyView) {
            case 0:
                // Six rows are visible. Moving from 5 to 6 with offset 0 makes 6 - 0 >= 6, so the
                // offset jumps to 6 and the selection becomes the top row; moving above the offset
                // pulls the offset up to the selection.
                int prevIndex = trophyMenu.getIndex();
                trophyMenu.handleInput(4100, 8448, GameUtil.getKeys());
                if (trophyMenu.getIndex() != prevIndex) {
                    if (trophyMenu.getIndex() - scrollOffset >= 6) {
                        scrollOffset = (byte) trophyMenu.getIndex();
                    } else {
                        if (trophyMenu.getIndex() < scrollOffset) {
                            scrollOffset = (byte) trophyMenu.getIndex();
                        }
                    }
                }
                // Hidden trophies cannot be opened into the detail view until earned.
                if (!GameUtil.isKeyDown(196640)
                        || trophyHidden[trophyMenu.getIndex()] == 1 && trophyCounts[trophyMenu.getIndex()] == 0)
                    break;
                // An unearned trophy shows text 154. An earned one shows '(§count)', separator
                // text 5 and its value, so a trophy earned twice shows (§2), text 5 and the value.
                if (trophyCounts[trophyMenu.getIndex()] == 0) {
                    menuText = MainGameScreen.stringTable.getText(154);
                } else {
                    TextBank.clearBuffer();
                    TextBank.buffer.insert(0, '(');
                    TextBank.buffer.append('§');
                    TextBank.buffer.append(trophyCounts[trophyMenu.getIndex()]);
                    TextBank.buffer.append(')');
                    TextBank.buffer.append(MainGameScreen.stringTable.getText(5));
                    TextBank.buffer.append(trophyValues[trophyMenu.getIndex()]);
                    menuText = TextBank.bufferChars();
                }
                MainGameScreen.textFont.wrap(trophyDescriptions[trophyMenu.getIndex()],
                              AppState.screenWidth - (MainGameScreen.yPositions[7] << 2));
                trophyView = 1;
                MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
                // Key 196640 is released after switching so the same press does not also close the
                // detail view on the next update.
                GameUtil.releaseKey(196640);
                break;
            case 1:
                if (GameUtil.isKeyDown(196640)) {
                    trophyView = 0;
                    MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
                    GameUtil.releaseKey(196640);
                }
                break;
        }
    }

    // ==================== SAVE/LOAD SCREEN ====================
    public static void updateScreen() {
        Selector.tick();
        MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
        switch (screenState) {
            case 0:
            case 2:
                // Key 1310720 leaves the slot list for the slot info screen before any list input
                // is handled.
                if (GameUtil.isKeyDown(1310720)) {
                    changeScreen((byte) 3);
                    GameUtil.releaseKey(1310720);
                } else if (slotListMenu != null) {
                    slotListMenu.handleInput(4100, 8448, GameUtil.getKeys());
                    if (GameUtil.isKeyDown(196640)) {
                        // In delete mode the press only opens the dialog with text 64.
                        if (screenState == 2) {
                            MainGameScreen.showDialog(
                                MainGameScreen.stringTable.getText(64),
                                (byte) 1, (byte) 16, (byte) 14,
                                false, (byte) 0, (byte) 10);
                        } else {
                            byte idx = (byte) slotListMenu.getIndex();
                            if (slotNames != null && (idx >= 0 && idx < slotNames.length)) {
                                // The old slot's progress is saved before switching, then the
                                // chosen slot's progress is loaded and its score text rebuilt for
                                // drawScore().
                                saveCurrent();
                                currentSlot = idx;
                                loadCurrent();
                                showNumber(slotScores[currentSlot]);
                            }
                            changeScreen((byte) 3);
                        }
                        GameUtil.releaseKey(196640);
                    }
                }
                break;
            case 1:
                if (GameUtil.isKeyDown(196608)) {
                    // An empty first char ignores the key; otherwise the name's length is the
                    // count of chars before the first 0.
                    if (nameBuffer[0] != 0) {
                        int len = 0;
                        while (len < nameBuffer.length) {
                            if (nameBuffer[len] != 0) {
                                len++;
                                continue;
                            }
                            slotNames[pendingSlot] = new char[len];
                            for (int i = 0; i < slotNames[pendingSlot].length; i++) {
                                slotNames[pendingSlot][i] = nameBuffer[i];
                            }
                            break;
                        }
                        // saveSlots() stores the new name, and this first saveCurrent() writes the
                        // previous slot's progress, or record 1 if there was none, before
                        // currentSlot changes.
                        saveSlots();
                        saveCurrent();
                        // The first slot keeps the settings made before it existed.
                        boolean active = false;
                        byte[] keepSettings = new byte[slotSettings.length];
                        if (currentSlot == -1) {
                            active = true;
                            for (int i = 0; i < slotSettings.length; i++)
                                keepSettings[i] = slotSettings[i];
                        }
                        // The new slot starts from resetAll(), so its score, trophies and counts
                        // are zero. Its settings return to 1, apart from the language, which
                        // carries over, unless it is the first slot, which gets the earlier
                        // settings copied back.
                        currentSlot = pendingSlot;
                        resetAll();
                        if (active) {
                            for (int i = 0; i < slotSettings.length; i++)
                                slotSettings[i] = keepSettings[i];
                        }
                        saveCurrent();
                        // nextScreen decides where a confirmed name leads.
                        if (nextScreen == 14) {
                            changeScreen((byte) 3);
                        } else if (nextScreen == 5) {
                            MainGameScreen.requestState((byte) 17);
                        } else {
                            MainGameScreen.requestState(nextScreen);
                        }
                    }
                    GameUtil.releaseKey(196608);
                } else {
                    // When handleTextInput() returns true, name entry is left without saving, and
                    // key 1310720 is released afterwards.
                    if (GameUtil.handleTextInput(nameBuffer)) {
                        changeScreen((byte) 3);
                        GameUtil.releaseKey(1310720);
                    }
                }
                break;
            case 3:
                if (GameUtil.isKeyDown(1310720)) {
                    MainGameScreen.requestState((byte) 4);
                    GameUtil.releaseKey(1310720);
                } else {
                    listMenu.handleInput(4100, 8448, GameUtil.getKeys());
                    if (GameUtil.isKeyDown(196640)) {
                        nextScreen = 14;
                        // The list's index is used directly as the screen state, so its three
                        // labels map to 0 slot select, 1 name entry and 2 delete, and nextScreen
                        // 14 brings name entry back here.
                        changeScreen((byte) listMenu.getIndex());
                        GameUtil.releaseKey(196640);
                    }
                }
                break;
        }
    }

    public static void drawScreen(Graphics g, int x, int y) {
        Selector.paintAnimation(g);
        if (screenTitle != null) {
            MainGameScreen.titleFont.draw(g, screenTitle,
                             AppState.screenWidth >> 1, MainGameScreen.yPositions[0],
                             Graphics.HCENTER | Graphics.TOP);
        }
        switch (screenState) {
            case 0:
            case 2:
                drawSlotList(g, x);
                break;
            case 1:
                // Name entry draws a frame one text line tall plus two yPositions[7] margins at
                // yPositions[9], the typed name centred in it, and text 58 centred at mid-screen.
                int fy = MainGameScreen.yPositions[7];
                MainGameScreen.textFont.measure(MainGameScreen.stringTable.getText(3),
                                0, MainGameScreen.stringTable.getText(3).length);
                MainGameScreen.drawDivider(g,
                    MainGameScreen.yPositions[9],
                    MainGameScreen.textFont.getLineHeight() + (fy << 1), 0);
                MainGameScreen.textFont.draw(g, nameBuffer,
                                AppState.screenWidth >> 1,
                                MainGameScreen.yPositions[10],
                                Graphics.HCENTER | Graphics.TOP);
                MainGameScreen.textFont.draw(g,
                                MainGameScreen.stringTable.getText(58),
                                AppState.screenWidth >> 1,
                                AppState.screenHeight >> 1,
                                Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                // With no slot or no info text, text 53 is shown. Otherwise the slot's info is
                // drawn with wider line spacing, which is restored afterwards so later text keeps
                // the old spacing.
                if (currentSlot == -1 || infoText == null) {
                    MainGameScreen.textFont.draw(g,
                                    MainGameScreen.stringTable.getText(53),
                                    MainGameScreen.xPositions[0],
                                    MainGameScreen.yPositions[4],
                                    Graphics.LEFT | Graphics.TOP);
                } else {
                    int prevSpacing = MainGameScreen.textFont.getSpacing();
                    MainGameScreen.textFont.setSpacing(prevSpacing + MainGameScreen.yPositions[11]);
                    MainGameScreen.textFont.draw(g, infoText,
                                    MainGameScreen.xPositions[0],
                                    MainGameScreen.yPositions[4],
                                    Graphics.LEFT | Graphics.TOP);
                    MainGameScreen.textFont.setSpacing(prevSpacing);
                }
                // A black panel below mid-screen holds the three-entry menu, with a tiled fill
                // under the selected row.
                int py = (AppState.screenHeight >> 1) + MainGameScreen.yPositions[6];
                g.setColor(0);
                g.fillRect(0, py,
                        AppState.screenWidth,
                        AppState.screenHeight - py - MainGameScreen.yPositions[5] + 10);
                int ly = py + MainGameScreen.yPositions[7];
                GameUtil.fillTiled(g,
                             0, listMenu.getSelectedY(ly, MainGameScreen.textFont),
                             AppState.screenWidth,
                             Selector.measureHeight(MainGameScreen.textFont),
                             1, 2);
                listMenu.paint(g, MainGameScreen.textFont,
                         MainGameScreen.xPositions[0], ly,
                         Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    private static void drawSlotList(Graphics g, int w) {
        int h = MainGameScreen.yPositions[7];
        int fh = MainGameScreen.textFont.getLineHeight() + (h << 1);
        short sy = MainGameScreen.yPositions[4];
        // Frame height is two margins, five row heights and four gaps; for example, margin 4 and
        // line height 12 give rows of 20 and a frame of 8 + 100 + 16 = 124.
        int frameH = (h << 1) + fh * slotNames.length + h * (slotNames.length - 1);
        MainGameScreen.drawDivider(g, MainGameScreen.yPositions[4], frameH, 0);
        int y = sy + h;
        for (int i = 0; i < slotNames.length; i++) {
            TextBank.clearBuffer();
            // Each row reads number and text 5, then either text 63 in grey for an empty slot, or
            // the name, text 6 and the score.
            TextBank.buffer.insert(0, i + 1);
            TextBank.buffer.append(MainGameScreen.stringTable.getText(5));
            if (slotNames[i] == null) {
                TextBank.buffer.append(MainGameScreen.stringTable.getText(63));
                g.setColor(0x999999);
            } else {
                TextBank.buffer.append(slotNames[i]);
                TextBank.buffer.append(MainGameScreen.stringTable.getText(6));
                TextBank.buffer.append(slotScores[i]);
                // Only a named slot can be highlighted, and only when it is the list's selection.
                if (slotListMenu != null && i == slotListMenu.getIndex()) {
                    // Highlight the selected row.
                    GameUtil.fillTiled(g,
                                 0, y + h - 1,
                                 AppState.screenWidth,
                                 Selector.measureHeight(MainGameScreen.textFont),
                                 1, 2);
                }
            }
            char[] buf;
            if ((buf = TextBank.bufferChars()) != null) {
                MainGameScreen.textFont.draw(g, buf,
                                MainGameScreen.xPositions[0] + MainGameScreen.yPositions[7] + 1,
                                y + MainGameScreen.yPositions[7] - 1,
                                Graphics.LEFT | Graphics.TOP);
            }
            // Dividers go between rows but not after the last, and each row advances by its height
            // plus one margin.
            if (i != slotNames.length - 1) {
                g.setColor(0x999999);
                g.drawLine(MainGameScreen.xPositions[0], y + fh,
                           MainGameScreen.xPositions[0] + w, y + fh);
            }
            y += fh + MainGameScreen.yPositions[7];
        }
    }

    public static void drawMenu(Graphics g, int w) {
        if (trophyMenu == null) return;
        int fh = 0;
        MainGameScreen.textFont.measure(MainGameScreen.stringTable.getText(3), 0, 1);
        fh = MainGameScreen.textFont.getLineHeight() + (MainGameScreen.yPositions[7] << 1);
        short sy = MainGameScreen.yPositions[4];
        short sx = MainGameScreen.xPositions[0];
        // The frame is sized for six rows, the number shown at once.
        int frameH = (MainGameScreen.yPositions[7] << 1) + fh * 6;
        MainGameScreen.drawDivider(g, sy, frameH, 0);
        int y = sy + MainGameScreen.yPositions[7];
        int iconX = sx + MainGameScreen.yPositions[7] + 1;
        int textY = y + MainGameScreen.yPositions[7] - 1;
        switch (trophyView) {
            case 0:
                // Rows start at scrollOffset and stop after six rows or after trophy 25, whichever
                // comes first.
                for (int i = scrollOffset; i < 26 && i < scrollOffset + 6; i++) {
                    int rowX = sx + MainGameScreen.yPositions[7] + 1;
                    if (i == trophyMenu.getIndex()) {
                        g.setColor(0x773BF00C);
                        g.fillRect(0, textY, AppState.screenWidth, Selector.measureHeight(MainGameScreen.textFont));
                        GameUtil.fillTiled(g,
                                     0, textY,
                                     AppState.screenWidth,
                                     Selector.measureHeight(MainGameScreen.textFont),
                                     1, 2);
                    }
                    char[] textBuf = null;
                    // Unearned trophies use frame 20 and earned ones frame 19; an unearned hidden
                    // trophy shows text 153 instead of its title.
                    if (trophyCounts[i] == 0) {
                        MainGameScreen.hud.sheet.drawFrame(g, 20, rowX, textY,
                                Graphics.LEFT | Graphics.TOP, 0);
                        if (trophyHidden[i] == 1) {
                            textBuf = MainGameScreen.stringTable.getText(153);
                        } else {
                            textBuf = selectLocalized(trophyTexts[i]);
                        }
                    } else {
                        MainGameScreen.hud.sheet.drawFrame(g, 19, rowX, textY,
                                Graphics.LEFT | Graphics.TOP, 0);
                        textBuf = selectLocalized(trophyTexts[i]);
                    }
                    int titleX = rowX + (MainGameScreen.hud.sheet.getFrameWidth(19) + MainGameScreen.yPositions[7]);
                    MainGameScreen.textFont.draw(g, textBuf, titleX, textY,
                                    Graphics.LEFT | Graphics.TOP);
                    // No divider follows trophy 25 or the last visible row.
                    if (i != 25 && i != scrollOffset + 6 - 1) {
                        g.setColor(0x999999);
                        g.drawLine(sx, y + fh,
                                   sx + w - (MainGameScreen.xPositions[0] << 1), y + fh);
                    }
                    y += fh;
                    textY = y + MainGameScreen.yPositions[7];
                }
                MainGameScreen.hud.sheet.drawFrame(g,
                                0, (AppState.screenWidth >> 1) - 1,
                                MainGameScreen.yPositions[4] + frameH + MainGameScreen.yPositions[8],
                                Graphics.RIGHT | Graphics.TOP, 4);
                MainGameScreen.hud.sheet.drawFrame(g,
                                0, (AppState.screenWidth >> 1) + 1,
                                MainGameScreen.yPositions[4] + frameH + MainGameScreen.yPositions[8],
                                Graphics.LEFT | Graphics.TOP, 16);
                break;
            case 1:
                // The detail view shows the localized title centred, then the earned or unearned
                // icon with menuText beside it, and the description two lines further down,
                // starting at the icon's x.
                MainGameScreen.textFont.draw(g,
                    selectLocalized(trophyTexts[trophyMenu.getIndex()]),
                        w >> 1,
                        textY,
                        Graphics.HCENTER | Graphics.TOP);
                textY = textY + (fh + MainGameScreen.yPositions[7]);
                if (trophyCounts[trophyMenu.getIndex()] == 0) {
                    MainGameScreen.hud.sheet.drawFrame(g, 20, iconX, textY,
                            Graphics.LEFT | Graphics.TOP, 0);
                } else {
                    MainGameScreen.hud.sheet.drawFrame(g, 19, iconX, textY,
                            Graphics.LEFT | Graphics.TOP, 0);
                }
                int textX = iconX + (MainGameScreen.hud.sheet.getFrameWidth(19) + MainGameScreen.yPositions[7]);
                MainGameScreen.textFont.draw(g, menuText, textX, textY,
                                Graphics.LEFT | Graphics.TOP);
                MainGameScreen.textFont.measure(MainGameScreen.stringTable.getText(3), 0, 1);
                int descX = textX - (MainGameScreen.hud.sheet.getFrameWidth(19) + MainGameScreen.yPositions[7]);
                MainGameScreen.textFont.draw(g,
                                trophyDescriptions[trophyMenu.getIndex()],
                                descX, textY + (MainGameScreen.textFont.getLineHeight() << 1),
                                Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    // Switches UI screen and sets up menu data.
    private static void changeScreen(byte screen) {
        screenState = screen;
        switch (screen) {
            case 0:
            case 2:
                // Named slots stay contiguous from slot 0, so the first empty index is the row
                // count; slots 0 to 2 named give three rows, and all five named give five.
                int lastEmpty = slotNames.length;
                for (int i = 0; i < slotNames.length; i++) {
                    if (slotNames[i] == null) { lastEmpty = i; break; }
                }
                slotListMenu = Selector.create(lastEmpty);
                screenTitle = (screenState == 2) ?
                    MainGameScreen.stringTable.getText(51) :
                    MainGameScreen.stringTable.getText(52);
                MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
                // nextScreen returns to 14 here, so a mode chosen in onSlotSelected() survives
                // only on the path straight into name entry.
                nextScreen = 14;
                break;
            case 1:
                // The buffer is cleared so updateScreen() sees an empty name until typing starts,
                // and the first empty slot becomes pendingSlot.
                for (byte i = 0; i < nameBuffer.length; i++)
                    nameBuffer[i] = 0;
                GameUtil.resetInput();
                for (byte i = 0; i < slotNames.length; i++) {
                    if (slotNames[i] == null) {
                        pendingSlot = i;
                        screenTitle = MainGameScreen.stringTable.getText(50);
                        MainGameScreen.setButtonLabels((byte) -1, (byte) 1);
                        MainGameScreen.textFont.wrap(MainGameScreen.stringTable.getText(58), AppState.screenWidth - 30);
                        return;
                    }
                }
                // All slots are taken.
                changeScreen((byte) 3);
                // With all five slots named, the info screen is set up first and the dialog with
                // text 57 is shown over it.
                MainGameScreen.showDialog(
                    MainGameScreen.stringTable.getText(57),
                    (byte) 0, (byte) 14, (byte) -1,
                    false, (byte) 0, (byte) 10);
                break;
            case 3:
                MainGameScreen.setButtonLabels((byte) 2, (byte) 1);
                screenTitle = MainGameScreen.stringTable.getText(49);
                listMenu = Selector.createFromIndices(MainGameScreen.stringTable, menuLabelIds);
                if (currentSlot < 0) {
                    infoText = null;
                } else {
                    // Info text lines: the name; text 59 and the score; text 60 and the last save
                    // as month/day/year hour:minute, with minute 5 printed as 05; text 62 and the
                    // total trophies earned.
                    TextBank.clearBuffer();
                    TextBank.buffer.insert(0, slotNames[currentSlot]);
                    TextBank.buffer.append('\n');
                    TextBank.buffer.append(MainGameScreen.stringTable.getText(59));
                    TextBank.buffer.append(slotScores[currentSlot]);
                    TextBank.buffer.append('\n');
                    TextBank.buffer.append(MainGameScreen.stringTable.getText(60));
                    if (lastSaveTime > 0) {
                        Date da = new Date(lastSaveTime);
                        Calendar cal;
                        (cal = Calendar.getInstance()).setTime(da);
                        TextBank.buffer.append(cal.get(Calendar.MONTH) + 1);
                        TextBank.buffer.append('/');
                        TextBank.buffer.append(cal.get(Calendar.DAY_OF_MONTH));
                        TextBank.buffer.append('/');
                        TextBank.buffer.append(cal.get(Calendar.YEAR));
                        TextBank.buffer.append(' ');
                        TextBank.buffer.append(cal.get(Calendar.HOUR_OF_DAY));
                        TextBank.buffer.append(':');
                        if (cal.get(Calendar.MINUTE) < 10)
                            TextBank.buffer.append('0');
                        TextBank.buffer.append(cal.get(Calendar.MINUTE));
                    } else {
                        TextBank.buffer.append(MainGameScreen.stringTable.getText(61));
                    }
                    TextBank.buffer.append('\n');
                    TextBank.buffer.append(MainGameScreen.stringTable.getText(62));
                    int totalEarned = 0;
                    for (int i = 0; i < trophyCounts.length; i++)
                        totalEarned += trophyCounts[i];
                    TextBank.buffer.append(totalEarned);
                    infoText = TextBank.bufferChars();
                }
                // With no active slot the menu starts on entry 1, the name-entry choice.
                if (currentSlot == -1)
                    listMenu.setIndex((byte) 1);
                break;
        }
    }

    public static void unlockItem() {
        // Unlock the first item not yet owned.
        for (int i = 0; i < itemFlags.length; i++) {
            // Items unlock in index order and each unlock calls applyPickup() with that index;
            // once all 18 are owned it is called with 17, the last index.
            if (itemFlags[i] == 0) {
                itemFlags[i] = 1;
                GameEngine.applyPickup(i);
                return;
            }
        }
        // All items owned.
        GameEngine.applyPickup(17);
    }

    /** Text index for the next item not yet owned (21 + item), or 37 when all are owned. */
    public static int findFreeIndex() {
        // For example, with items 0 to 2 owned this returns 24.
        for (int i = 0; i < itemFlags.length; i++) {
            if (itemFlags[i] == 0) return i + 21;
        }
        return 37;
    }

    public static void loadTrophies() {
        try {
            InputStream is;
            // A missing Trophy.pak returns before the arrays are allocated, leaving them null for
            // every trophy method.
            if ((is = AppState.midlet.getClass().getResourceAsStream("Trophy.pak")) == null) return;

            trophyIds = new byte[26];
            trophyTexts = new char[26][];
            trophyDescriptions = new char[26][];
            trophyValues = new int[26];
            trophyHidden = new byte[26];
            for (int i = 0; i < 26; i++) {
                // Per trophy the file holds an id byte, an int value, a hidden byte, a one-byte
                // title length with one byte per char, then a two-byte description length with one
                // byte per char.
                trophyIds[i] = GameUtil.readByte(is);
                trophyValues[i] = GameUtil.readInt(is);
                trophyHidden[i] = GameUtil.readByte(is);
                // nameLen is a signed byte, so a length over 127 reads as negative, and the array
                // allocation throws and ends loading.
                byte nameLen = GameUtil.readByte(is);
                trophyTexts[i] = new char[nameLen];
                for (int j = 0; j < trophyTexts[i].length; j++) {
                    trophyTexts[i][j] = (char) GameUtil.readByte(is);
                }
                short descLen = GameUtil.readShort(is);
                trophyDescriptions[i] = new char[descLen];
                for (int j = 0; j < trophyDescriptions[i].length; j++) {
                    trophyDescriptions[i][j] = (char) GameUtil.readByte(is);
                }
                // Titles stay raw and are localized each time they are shown, but descriptions are
                // localized once here, in the language set at load time.
                trophyDescriptions[i] = selectLocalized(trophyDescriptions[i]);
            }
            // Any exception, a short file included, is swallowed: trophies read before it stay
            // loaded, later entries stay null or zero, and the stream is not closed.
            is.close();
        } catch (Exception e) {
        }
    }

    /** Picks the '~'-separated field for the current language and decodes its unicode escapes. */
    private static char[] selectLocalized(char[] raw) {
        // The language comes from setting 5, or -1 before settings exist, which picks the first
        // field. Example: raw "Hi~Hola" with language 1 skips past the '~' at 2 to start 3 and
        // ends at 7, giving "Hola"; language 2 runs past the end and gives an empty field.
        languageIndex = getSetting((byte) 5);
        int start = 0;
        for (int n = 0; n < languageIndex; n++) {
            while (start < raw.length && raw[start] != '~') start++;
            start++;
        }
        int end = start;
        while (end < raw.length && raw[end] != '~') end++;
        int len;
        char[] field = new char[len = end - start];
        for (int i = 0; i < len; i++) field[i] = raw[start + i];
        return unescapeUnicode(new String(field)).toCharArray();
    }

    private static String unescapeUnicode(String raw) {
        int len = raw.length();
        int pos = 0;
        StringBuffer sb = new StringBuffer();
        while (pos < len) {
            char c;
            // An escape needs a backslash, the letter u and four more chars, so u00e9 after a
            // backslash becomes é. A shorter tail is copied as is, and non-hex digits make
            // parseInt throw NumberFormatException.
            if ((c = raw.charAt(pos)) == '\\' && pos + 6 <= len && raw.charAt(pos + 1) == 'u') {
                sb.append((char) Integer.parseInt(raw.substring(pos + 2, pos + 6), 16));
                pos += 6;
            } else {
                sb.append(c);
                pos++;
            }
        }
        return sb.toString();
    }

    public static void recordEncounter(int stage) {
        // Feeds trophy 2 and the all-stage check; stages outside 0..15 are ignored, and the counts
        // are not saved, unlike felledCounts.
        if (stage < 0 || stage >= encounterCounts.length) return;
        encounterCounts[stage]++;
    }

    public static void showInfo(int infoId) {
        if (infoId < 0 || infoId >= 4) {
            return;
        }
        // Each info message is shown only once.
        if (infoFlags[infoId] == 1) {
            return;
        }
        // The flag is set before the text is picked and is saved with the slot, so each message
        // shows at most once per slot until resetAll().
        infoFlags[infoId] = 1;
        messageChars = null;
        switch (infoId) {
            case 0:
                messageChars = MainGameScreen.stringTable.getText(213);
                messageIcon = 0;
                break;
            case 1:
            case 2:
                // Argument text chosen by setting 4
                final char[][] args = new char[1][];
                // Setting 4 picks the argument: 1 gives text 141, 0 gives 142 and any other value
                // 143; it is then formatted into text 214 or 215.
                if (getSetting((byte) 4) == 1) {
                    args[0] = MainGameScreen.stringTable.getText(141);
                } else if (getSetting((byte) 4) == 0) {
                    args[0] = MainGameScreen.stringTable.getText(142);
                } else {
                    args[0] = MainGameScreen.stringTable.getText(143);
                }
                char[] body = infoId == 1 ? MainGameScreen.stringTable.getText(214) : MainGameScreen.stringTable.getText(215);
                messageChars = TextBank.format(body, args);
                messageIcon = 0;
                break;
            case 3:
                messageChars = MainGameScreen.stringTable.getText(216);
                messageIcon = 0;
                break;
        }
        if (messageChars == null) return;
        // The text is wrapped to the dialog width, the queue is hidden with messageSlot -1 and the
        // screen goes to state 10, as in showMessage()'s first-award path.
        MainGameScreen.textFont.wrap(messageChars,
            AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
        DialogBox.contentWidth = (short) messageChars.length;
        messageSlot = -1;
        GameScreen.changeState((byte) 10);
    }

    public static void onSlotSelected(byte mode) {
        // Without an active slot: pick an existing slot, or enter a name for a new one.
        if (slotNames == null) return;
        if (currentSlot == -1) {
            // Mode 15 sets nextScreen 5, which name entry turns into requested state 17; any other
            // mode returns to the info screen. When any slot is named, the slot list opens
            // instead, and that resets nextScreen to 14.
            nextScreen = (mode == 15) ? (byte) 5 : (byte) 14;
            for (int i = 0; i < slotNames.length; i++) {
                if (slotNames[i] != null) {
                    changeScreen((byte) 0);
                    return;
                }
            }
            changeScreen((byte) 1);
        } else {
            // An active slot goes straight to the info screen.
            changeScreen((byte) 3);
        }
    }
}
