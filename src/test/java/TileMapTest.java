import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The tile map's rules that the jobs rest on. Rows are 64 px: row r spans r * 64 to r * 64 + 64. */
class TileMapTest {

    // an empty grid (the default floor and checkpoint cleared) with the given {row, col, type}
    static TileMap map(int[]... tiles) {
        TileMap m = new TileMap();
        for (int c = 0; c < TileMap.COLS; c++) m.setTile(239, c, TileMap.EMPTY);
        m.setTile(238, 15, TileMap.EMPTY);
        for (int[] t : tiles) m.setTile(t[0], t[1], t[2]);
        return m;
    }

    @Test
    void floorProbeFindsTheNearestSolidTopInReachAndSkipsTopsAboveTheFeet() {
        TileMap m = map(new int[]{10, 2, TileMap.SOLID}, new int[]{12, 2, TileMap.ICE}, new int[]{11, 2, TileMap.FAKE_GROUND},
                new int[]{10, 6, TileMap.SPIKE});
        assertEquals(640, m.solidFloorBelow(128, 630, 64, 38.4));
        assertEquals(640, m.solidFloorBelow(384, 630, 64, 38.4));     // a spike's top
        assertEquals(640, m.solidFloorBelow(128, 641, 64, 38.4));     // within 2 px above the feet
        assertEquals(768, m.solidFloorBelow(128, 643, 64, 100));      // row 10 is above: fake ground is no floor
        assertEquals(Double.MAX_VALUE, m.solidFloorBelow(128, 450, 64, 38.4)); // out of reach
        assertEquals(Double.MAX_VALUE, m.solidFloorBelow(256, 630, 64, 38.4)); // nothing in these columns
    }

    @Test
    void ceilingAndWallProbes() {
        TileMap m = map(new int[]{10, 2, TileMap.SOLID}, new int[]{20, 5, TileMap.SOLID}, new int[]{20, 1, TileMap.CHECKPOINT});
        assertEquals(704, m.solidCeilingAbove(128, 705, 64));
        assertEquals(Double.MIN_VALUE, m.solidCeilingAbove(128, 800, 64));
        assertEquals(Double.MIN_VALUE, m.solidCeilingAbove(256, 705, 64));

        // ship body bands (head + 4, height 56) beside the walls at row 20
        assertTrue(m.solidWallRight(256, 1284, 64, 56));
        assertFalse(m.solidWallRight(250, 1284, 64, 56));             // more than 2 px away
        assertFalse(m.solidWallRight(256, 1220, 64, 56));             // the tile is below the band
        assertTrue(m.solidWallLeft(129, 1284, 56));
        assertFalse(m.solidWallLeft(140, 1284, 56));
    }

    @Test
    void lethalOverlapCountsLavaAndSpikesUpToTheFarEdge() {
        TileMap m = map(new int[]{5, 3, TileMap.LAVA}, new int[]{5, 6, TileMap.SPIKE}, new int[]{5, 9, TileMap.COIN});
        assertTrue(m.overlapsLethal(200, 300, 58, 58));
        assertTrue(m.overlapsLethal(400, 300, 58, 58));
        assertTrue(m.overlapsLethal(134, 300, 58, 58));               // far edge 192 is column 3
        assertFalse(m.overlapsLethal(133, 300, 58, 58));
        assertFalse(m.overlapsLethal(576, 320, 58, 58));              // a coin
    }

    @Test
    void coinsAreCollectedOnceUntilResetAndStayInTheGrid() {
        TileMap m = map(new int[]{5, 3, TileMap.COIN}, new int[]{5, 4, TileMap.COIN});
        assertTrue(m.checkAndCollectCoin(200, 320, 64, 64));          // both columns 3 and 4
        assertTrue(m.isCoinCollected(5, 3) && m.isCoinCollected(5, 4));
        assertFalse(m.checkAndCollectCoin(200, 320, 64, 64));
        assertEquals(TileMap.COIN, m.getTile(5, 3));
        m.resetCoins();
        assertFalse(m.isCoinCollected(5, 3));
        assertTrue(m.checkAndCollectCoin(192, 320, 32, 32));
    }

    @Test
    void checkpointRowIsTheTopmostOverlappedOrMinusOne() {
        TileMap m = map(new int[]{7, 2, TileMap.CHECKPOINT}, new int[]{8, 2, TileMap.CHECKPOINT});
        assertEquals(7, m.checkpointRow(128, 400, 64, 64));
        assertEquals(7, m.checkpointRow(128, 500, 64, 64));
        assertEquals(8, m.checkpointRow(128, 520, 64, 64));
        assertEquals(-1, m.checkpointRow(256, 400, 64, 64));
    }

    @Test
    void aBadOrMissingLevelFailsToLoadAfterTheRowsBeforeIt() {
        TileMap m = map();
        assertFalse(m.loadFromFile("bad-level.csv"));
        assertEquals(TileMap.SOLID, m.getTile(0, 2));
        assertEquals(TileMap.LAVA, m.getTile(1, 0));
        assertEquals(TileMap.EMPTY, m.getTile(2, 0));
        assertFalse(m.loadFromFile("no-such-level.csv"));
    }

    @Test
    void aSavedGridLoadsBackTheSame() {
        // tests run in target/test-classes, which is on the class path the load reads
        TileMap saved = map(new int[]{0, 0, TileMap.SPIKE}, new int[]{120, 17, TileMap.ENEMY_SPAWN}, new int[]{239, 29, TileMap.TURRET_TILE});
        saved.saveToFile("saved-level.csv");
        TileMap loaded = new TileMap();
        assertTrue(loaded.loadFromFile("saved-level.csv"));
        for (int r = 0; r < TileMap.ROWS; r++)
            for (int c = 0; c < TileMap.COLS; c++)
                assertEquals(saved.getTile(r, c), loaded.getTile(r, c), "row " + r + " col " + c);
    }
}
