/*
 * Checks that the high-score table survives a save and load through ResourceStore, driving an
 * Emulator and reading or writing GameLoop fields by name. Each test gets its own freshly launched
 * instance, closed afterward.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecordsTest {
    private Emulator game;

    @Before
    public void setUp() {
        game = Emulator.launch();
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void emptyStoreGivesEveryNameTheDefault() {
        assertArrayEquals(new String[] {"user", "user", "user", "user", "user"}, (String[]) game.get("GameLoop", "rankNames"));
    }

    @Test
    public void savedRecordsLoadBack() {
        int[] scores = (int[]) game.get("GameLoop", "rankScores");
        String[] names = (String[]) game.get("GameLoop", "rankNames");
        byte[] header = (byte[]) game.get("GameLoop", "soundFlags");
        // Scores fall by 150 per slot, so slot 4 gets 1000 - 4*150 = 400.
        for (int i = 0; i < 5; i++) {
            scores[i] = 1000 - i * 150;
            names[i] = "n" + i;
        }
        header[3] = 1;
        game.set("GameLoop", "unlockedLevelMax", 4);
        game.call("ResourceStore", "saveRecords");
        // Wiping every value before loading means the assertions can only pass if loadRecords
        // restores them from the store and writes into these same arrays.
        for (int i = 0; i < 5; i++) {
            scores[i] = 0;
            names[i] = null;
        }
        header[3] = 0;
        game.set("GameLoop", "unlockedLevelMax", 1);
        game.call("ResourceStore", "loadRecords");
        assertArrayEquals(new int[] {1000, 850, 700, 550, 400}, scores);
        assertArrayEquals(new String[] {"n0", "n1", "n2", "n3", "n4"}, names);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, header);
        assertEquals(4, game.getInt("GameLoop", "unlockedLevelMax"));
    }
}
