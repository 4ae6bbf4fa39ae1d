/*
 * Checks that the packaged data loads through the game's own loaders with the sizes and counts the
 * game code indexes into, then checks a few engine rules that sit under that data. Both tests
 * start with Phone.boot, which starts the MIDlet once per JVM, so every loader reads from the
 * running suite. The first test walks the numeric tables, three text segments, the Bin.pak
 * records, the tile sets, four entries of each of four level paks, the trophy titles and the MIDI
 * tracks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.ResourceLoader;
import app.core.TileMap;

/** Issue 5: the shipped data loads through the game's own loaders, with the counts the code reads. */
public class DataTest {
    @Test
    public void everyFileAndLevelEntryLoadsWithTheCountsTheCodeNeeds() throws Exception {
        Phone.boot();
        assertEquals(12, ResourceLoader.getFixedArray(0).length);
        assertEquals("attack ms per form", 12, ResourceLoader.getIntArray(0).length);
        // Tables 4 through 8 may be longer than 12 entries but never shorter.
        for (int table = 4; table <= 8; table++)
            assertTrue(ResourceLoader.getFixedArray(table).length >= 12);
        assertTrue(ResourceLoader.getInt(13) > 0);

        // Each of the 226 text ids must be non-empty in each of segments 0 to 2, so a missing text
        // fails with its id and segment.
        for (int segment = 0; segment < 3; segment++) {
            MainGameScreen.stringTable.setSegment(segment);
            for (int id = 0; id < 226; id++)
                assertTrue("text " + id + " in language " + segment, MainGameScreen.stringTable.getText(id).length > 0);
        }
        // Segment 0 is restored because later tests share this booted game and compare screens
        // against segment 0's texts.
        MainGameScreen.stringTable.setSegment(0);

        for (int record = 0; record <= 22; record++) {
            /**
             * Record 19 is the only record in 0 to 22 that is not loaded as a TileMap.
             */
            if (record == 19)
                continue;
            TileMap map = new TileMap();
            map.loadFromStore(AppState.midlet, "Bin.pak", record);
            assertTrue("Bin record " + record, map.getGroupCount() > 0);
        }
        for (int set = 0; set < 37; set++)
            assertTrue("tile set " + set, LevelManager.tileSets[set].getGroupCount() > 0);

        for (byte pak = 0; pak < 4; pak++) {
            for (byte entry = 0; entry < 4; entry++) {
                // The pak index is 0-based while the message counts levels from 1, so pak 0 entry
                // 3 reports as "level 1 entry 3".
                LevelManager.loadLevel(pak, entry, AppState.midlet, AppState.screenWidth, AppState.screenHeight, false);
                String where = "level " + (pak + 1) + " entry " + entry;
                // After a load, pakIndex holds the entry index, not the pak number.
                assertEquals(where, entry, LevelManager.pakIndex);
                assertTrue(where, Zone.getCount() >= 2);
                Object[] actors = (Object[]) Phone.get(Actor.class, "actors");
                int bosses = 0;
                for (Object a : actors)
                    bosses += Phone.field(a, "kind").equals((byte) 2) ? 1 : 0;
                assertTrue(where, actors.length >= 2);
                // Entry 3 of each pak must hold exactly one kind-2 actor, and entries 0 to 2 none.
                assertEquals(where + ": its boss", entry == 3 ? 1 : 0, bosses);
                assertTrue(where + ": pickups, boxes, a warp", LevelManager.entityDone.length >= 4);
            }
        }

        GameProgress.loadTrophies();
        for (char[] title : (char[][]) Phone.get(GameProgress.class, "trophyTexts"))
            assertTrue(title.length > 0);
        for (String music : new String[] {"/mus_theme.mid", "/mus_action.mid", "/mus_death.mid", "/mus_victory.mid"})
            assertNotNull(music, javax.sound.midi.MidiSystem.getSequence(AppState.midlet.getClass().getResourceAsStream(music)));
    }

    /** The engine's rules under the data: a word wider than the box, fractions, the hit cycle. */
    @Test(timeout = 60000)
    public void aLongWordWrapsAfterItselfFractionsAreExactAndTheHitCycleStaysInRange() {
        Phone.boot();
        String line = "Unbreakablewordthatiswide and more";
        char[] text = line.toCharArray();
        // The word "Unbreakablewordthatiswide" is 25 characters and wider than 40, so it cannot be
        // split; wrap turns the space right after it, at index 25, into a newline.
        MainGameScreen.textFont.wrap(text, 40);
        assertEquals("no letter lost", line, new String(text).replace('\n', ' '));
        assertEquals("the break follows the long word", '\n', text[25]);

        // One half times two is exactly 1 after conversion to int.
        assertEquals(1, FixedPoint.product(FixedPoint.HALF, FixedPoint.TWO).toInt());

        for (int i = 0; i < 300; i++) {
            int next = DirectionUtil.nextIndex();
            assertTrue("hit " + i + " gives " + next, next >= 0 && next <= 2);
        }
    }
}
