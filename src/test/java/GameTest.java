import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One job a test, played on the real game: one Game runs for the whole class in its own window,
 * keys and clicks go to the canvas's own listeners on the event thread, and each test lays out
 * its level with the tile map's setTile.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {

    // worldOffsetY that puts the ship's feet on top of the given row (Game's ship sits at screen y 842)
    static double restOn(int row) { return 842 + 64 - row * 64; }

    static Game game;
    static Entity ship() { return (Entity) get("ship"); }

    @BeforeAll
    static void startGame() {
        Thread t = new Thread(Game::new, "game");
        t.setDaemon(true);
        t.start();
        await("the window", () -> {
            for (Frame f : Frame.getFrames())
                if ("Ascendant".equals(f.getTitle()) && f.isVisible() && ((JFrame) f).getContentPane().getComponentCount() > 0)
                    game = (Game) ((JFrame) f).getContentPane().getComponent(0);
            return game != null && get("ship") != null;
        });
    }

    // ── driving the game ─────────────────────────────────────────────────────

    static Object get(String name) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String state() { return (String) get("state"); }
    // read under the game's lock, so never between a frame's step and its snap
    static double offset() { synchronized (game) { return (double) get("worldOffsetY"); } }
    static TileMap map()   { return game.getTileMap(); }

    static List<Entity> entities(Class<?> type) {
        List<Entity> found = new ArrayList<>();
        for (Object o : ((ArrayList<?>) get("entities")).toArray())
            if (type.isInstance(o)) found.add((Entity) o);
        return found;
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static void key(int id, int code) {
        onEventThread(() -> {
            KeyEvent e = new KeyEvent(game, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : game.getKeyListeners()) {
                if (id == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
            }
        });
    }

    static void down(int code)  { key(KeyEvent.KEY_PRESSED, code); }
    static void up(int code)    { key(KeyEvent.KEY_RELEASED, code); }
    static void press(int code) { down(code); up(code); }

    static void click(int button, int x, int y) {
        int mask = (button == MouseEvent.BUTTON1) ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        onEventThread(() -> {
            long now = System.currentTimeMillis();
            for (MouseListener l : game.getMouseListeners()) {
                l.mousePressed(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, false, button));
                l.mouseReleased(new MouseEvent(game, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, button));
            }
        });
    }

    static void wheel(int rotation) {
        onEventThread(() -> {
            MouseWheelEvent e = new MouseWheelEvent(game, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                    500, 500, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation);
            for (MouseWheelListener l : game.getMouseWheelListeners()) l.mouseWheelMoved(e);
        });
    }

    static void onEventThread(Runnable r) {
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Empties the grid, then sets each {row, col, type}. */
    static void lay(int[]... tiles) {
        for (int r = 0; r < TileMap.ROWS; r++)
            for (int c = 0; c < TileMap.COLS; c++) map().setTile(r, c, TileMap.EMPTY);
        for (int[] t : tiles) map().setTile(t[0], t[1], t[2]);
    }

    static int[][] row(int row, int c0, int c1, int type) {
        int[][] cells = new int[c1 - c0 + 1][];
        for (int c = c0; c <= c1; c++) cells[c - c0] = new int[]{row, c, type};
        return cells;
    }

    /** Presses up the given number of times, 350 ms apart, and returns the highest offset seen. */
    static double highestOverJumps(int presses) {
        double highest = offset();
        for (int jump = 0; jump < presses; jump++) {
            press(KeyEvent.VK_UP);
            for (long end = System.currentTimeMillis() + 350; System.currentTimeMillis() < end; sleep(5))
                highest = Math.max(highest, offset());
        }
        await("the landing", () -> (boolean) get("onGround"));
        return highest;
    }

    static int[][] column(int col, int r0, int r1, int type) {
        int[][] cells = new int[r1 - r0 + 1][];
        for (int r = r0; r <= r1; r++) cells[r - r0] = new int[]{r, col, type};
        return cells;
    }

    /** Joins rows of cells and single cells into one level. */
    static int[][] level(Object... parts) {
        List<int[]> cells = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof int[][]) cells.addAll(List.of((int[][]) p));
            else cells.add((int[]) p);
        }
        return cells.toArray(new int[0][]);
    }

    /**
     * Starts a fresh run (coins, checkpoint and timer reset) on the given level. From play it
     * gets there the player's way: a lone coin under the ship wins, and a key on the win screen
     * restarts.
     */
    static void newRun(int[]... tiles) {
        if (state().equals("dead")) press(KeyEvent.VK_ENTER);
        if ((boolean) get("editorActive")) press(KeyEvent.VK_E);
        if ((boolean) get("paused")) press(KeyEvent.VK_P);
        if (state().equals("playing")) {
            // laid while the editor holds the game (a pan shows it has drawn), so the coin is
            // collected only once closing the editor has counted it
            press(KeyEvent.VK_E);
            double view = offset();
            press(KeyEvent.VK_W);
            await("an editor frame", () -> offset() != view);
            lay(new int[]{229, 14, 1}, new int[]{229, 15, 1}, new int[]{228, 15, TileMap.COIN});
            press(KeyEvent.VK_E);
            await("the win screen", () -> state().equals("win"));
        }
        lay(tiles);
        press(KeyEvent.VK_ENTER);
        assertEquals("playing", state());
    }

    // ── one test a job ───────────────────────────────────────────────────────

    @Test @Order(1)
    void startScreenThenAnyKeyStartsARun() {
        assertEquals("start", state());
        long before = System.currentTimeMillis();
        newRun(row(229, 10, 19, TileMap.SOLID));
        assertEquals(944, ship().getX());
        assertEquals(restOn(229), offset(), 1);
        assertTrue((long) get("gameStartTime") >= before);
    }

    @Test
    void arrowsMoveTheShipAndAWallStopsIt() {
        // a wall 6 tiles high, more than a double jump clears
        newRun(level(row(229, 0, 29, TileMap.SOLID), column(19, 223, 228, TileMap.SOLID)));
        down(KeyEvent.VK_RIGHT);
        await("the ship at the wall", () -> ship().x >= 1100);
        // held against the wall for half a second, it never passes its left edge at 19 * 64
        double furthest = 0;
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; sleep(5))
            furthest = Math.max(furthest, ship().x);
        assertTrue(furthest < 19 * 64, "ship went into the wall: " + furthest);
        // up still jumps there: the wall beside the head is no ceiling, and the tops of its tiles
        // are no floors, so jumps pressed while held into it stay within a double jump and land
        double highest = highestOverJumps(6);
        assertTrue(highest > restOn(229) + 100 && highest < restOn(229) + 320, "rose " + (highest - restOn(229)));
        assertEquals(restOn(229), offset(), 1);
        up(KeyEvent.VK_RIGHT);
        down(KeyEvent.VK_LEFT);
        await("the ship moving left", () -> ship().x < 900);
        up(KeyEvent.VK_LEFT);
    }

    @Test
    void upJumpsAgainInTheAirAndLandsOnTheFloor() {
        newRun(row(229, 0, 29, TileMap.SOLID));
        await("the ship resting", () -> (boolean) get("onGround"));
        press(KeyEvent.VK_UP);
        await("the first jump", () -> offset() > restOn(229) + 40);
        // the second jump waits out the 300 ms cooldown, well before the first one lands
        await("the jump cooldown", () -> System.currentTimeMillis() - (long) get("lastJumpTime") > 330);
        assertTrue(offset() > restOn(229));
        press(KeyEvent.VK_UP);
        double[] peak = {offset()};
        await("the landing", () -> {
            peak[0] = Math.max(peak[0], offset());
            return peak[0] > restOn(229) + 100 && (boolean) get("onGround");
        });
        // one jump peaks at about 141 px
        assertTrue(peak[0] > restOn(229) + 180, "double jump peak " + (peak[0] - restOn(229)));
        assertEquals(restOn(229), offset(), 1);

        // solid tiles one free row above the head, then right above it: no jump rises past them,
        // and the ship lands back on its floor
        for (int ceilingRow : new int[]{226, 227}) {
            newRun(level(row(229, 0, 29, TileMap.SOLID), row(ceilingRow, 14, 15, TileMap.SOLID)));
            await("the ship resting", () -> (boolean) get("onGround"));
            double highest = highestOverJumps(2);
            double gap = (227 - ceilingRow) * 64;
            assertTrue(highest <= restOn(229) + gap + 1, "rose " + (highest - restOn(229)) + " under a gap of " + gap);
            assertEquals(restOn(229), offset(), 1);
        }
    }

    @Test
    void spaceDashes() {
        newRun(row(229, 0, 29, TileMap.SOLID));
        double x0 = ship().x;
        press(KeyEvent.VK_SPACE);
        await("the dash", () -> ship().x > x0 + 120);
        await("the dash to end", () -> !(boolean) get("dashing"));
    }

    @Test
    void theShipLandsOnIceAfterAFallAndKeepsSliding() {
        newRun(level(row(233, 0, 29, TileMap.ICE), row(239, 0, 29, TileMap.SOLID)));
        await("the landing on ice", () -> (boolean) get("onIce"));
        assertEquals(restOn(233), offset(), 1);
        down(KeyEvent.VK_RIGHT);
        await("speed on the ice", () -> (double) get("iceVelocityX") > 300);
        up(KeyEvent.VK_RIGHT);
        double x0 = ship().x;
        await("the slide after the release", () -> ship().x > x0 + 50);
    }

    @Test
    void aBouncePadLaunchesTheShip() {
        newRun(row(230, 0, 29, TileMap.BOUNCE));
        double[] peak = {offset()};
        await("the launch", () -> (peak[0] = Math.max(peak[0], offset())) > restOn(230) + 200);
    }

    @Test
    void coinsCountTheLastOneWinsAndAKeyStartsAFreshRun() {
        newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{228, 18, TileMap.COIN}, new int[]{228, 21, TileMap.COIN}));
        // closing the editor recounts the coins
        press(KeyEvent.VK_E);
        press(KeyEvent.VK_E);
        assertEquals(2, get("totalCoins"));
        down(KeyEvent.VK_RIGHT);
        await("the first coin", () -> (int) get("coins") == 1);
        assertEquals("playing", state());
        await("the win screen", () -> state().equals("win"));
        up(KeyEvent.VK_RIGHT);
        assertEquals(2, get("coins"));
        press(KeyEvent.VK_ENTER);
        assertEquals("playing", state());
        assertEquals(0, get("coins"));
        assertFalse(map().isCoinCollected(228, 18));
        assertEquals(944, ship().getX());
    }

    @Test
    void lavaAndSpikeTilesEndTheRunWithTheirCause() {
        for (int[] hazard : new int[][]{{TileMap.LAVA}, {TileMap.SPIKE}}) {
            newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{228, 18, hazard[0]}));
            down(KeyEvent.VK_RIGHT);
            await("death", () -> state().equals("dead"));
            up(KeyEvent.VK_RIGHT);
            assertEquals(hazard[0] == TileMap.LAVA ? "lava" : "spike", get("deathCause"));
            assertTrue(ship().x < 18 * 64);
            press(KeyEvent.VK_ENTER);
            assertEquals("playing", state());
            assertEquals(944, ship().getX());
        }

        // spikes in the floor are safe on top: a walk over them ends alive, still on the floor
        newRun(level(row(229, 0, 29, TileMap.SOLID), row(229, 16, 18, TileMap.SPIKE)));
        down(KeyEvent.VK_RIGHT);
        await("the walk over the spikes", () -> ship().x > 19 * 64 || state().equals("dead"));
        up(KeyEvent.VK_RIGHT);
        assertEquals("playing", state());
        assertEquals(restOn(229), offset(), 1);
    }

    @Test
    void theNextRespawnStartsAtTheLastCheckpoint() {
        // a ledge under the start, a lower floor with a checkpoint, then a lava tile
        newRun(level(row(229, 10, 16, TileMap.SOLID), row(232, 17, 29, TileMap.SOLID),
                new int[]{232, 20, TileMap.CHECKPOINT}, new int[]{231, 26, TileMap.LAVA}));
        down(KeyEvent.VK_RIGHT);
        await("death", () -> state().equals("dead"));
        up(KeyEvent.VK_RIGHT);
        assertTrue((boolean) get("hasCheckpoint"));
        press(KeyEvent.VK_ENTER);
        assertEquals(restOn(232), offset(), 1);
    }

    @Test
    void theRisingLavaEndsARunThatStaysAtTheBottom() {
        newRun(row(239, 0, 29, TileMap.SOLID));
        await("the landing on the bottom row", () -> (boolean) get("onGround"));
        assertEquals(restOn(239), offset(), 1);
        double lava = (double) get("lavaWorldY");
        await("death", () -> state().equals("dead"));
        assertEquals("lava", get("deathCause"));
        assertTrue((double) get("lavaWorldY") < lava);
        assertTrue((double) get("lavaWorldY") <= 239 * 64);

        // lava risen far above the start row (as after minutes of play) is below it again when the
        // next run starts there
        set("lavaWorldY", 10000.0);
        press(KeyEvent.VK_ENTER);
        sleep(200);
        assertEquals("playing", state());
    }

    @Test
    void aTurretShootsAtTheShipAndSolidTilesStopItsShots() {
        newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{228, 24, TileMap.TURRET_TILE},
                new int[]{228, 19, TileMap.SOLID}));
        await("a shot", () -> !entities(ShotEntity.class).isEmpty());
        ShotEntity shot = (ShotEntity) entities(ShotEntity.class).get(0);
        assertTrue(shot.dx < 0);
        await("the shot to stop at the wall", shot::isUsed);
        assertTrue(shot.x >= 19 * 64 && shot.x < 20 * 64, "stopped at " + shot.x);
        assertEquals("playing", state());
        map().setTile(228, 19, TileMap.EMPTY);
        await("death", () -> state().equals("dead"));
        assertEquals("bullet", get("deathCause"));
    }

    @Test
    void anEnemyChasesTheShipAndAShotRemovesIt() {
        newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{226, 20, TileMap.ENEMY_SPAWN}));
        Entity enemy = entities(EnemyEntity.class).get(0);
        // it falls onto the floor, then walks to the ship
        await("the enemy on the floor", () -> enemy.y == 228 * 64 && enemy.x < 20 * 64 - 20);
        await("death", () -> state().equals("dead"));
        assertEquals("", get("deathCause"));

        // a wall 3 tiles high keeps it behind: the tops of the wall's tiles are no floors
        newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{228, 6, TileMap.ENEMY_SPAWN},
                column(8, 226, 228, TileMap.SOLID)));
        Entity walled = entities(EnemyEntity.class).get(0);
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; sleep(5))
            synchronized (game) { assertTrue(walled.x < 8 * 64, "enemy passed the wall: " + walled.x); }
        assertEquals("playing", state());

        newRun(level(row(229, 0, 29, TileMap.SOLID), new int[]{226, 20, TileMap.ENEMY_SPAWN},
                new int[]{228, 25, TileMap.TURRET_TILE}));
        await("the enemy hit", () -> entities(EnemyEntity.class).isEmpty());
    }

    @Test
    void theShipFallsThroughFakeGround() {
        newRun(level(row(229, 0, 29, TileMap.FAKE_GROUND), row(233, 0, 29, TileMap.SOLID)));
        await("the landing below", () -> (boolean) get("onGround") && offset() < restOn(229) - 200);
        assertEquals(restOn(233), offset(), 1);
    }

    @Test
    void pPausesAndResumes() {
        newRun(row(229, 0, 29, TileMap.SOLID));
        down(KeyEvent.VK_RIGHT);
        await("the ship moving", () -> ship().x > 960);
        press(KeyEvent.VK_P);
        sleep(100);
        double x = ship().x, lava = (double) get("lavaWorldY");
        sleep(300);
        assertEquals(x, ship().x);
        assertEquals(lava, (double) get("lavaWorldY"));
        press(KeyEvent.VK_P);
        await("the ship moving again", () -> ship().x > x + 30);
        up(KeyEvent.VK_RIGHT);
    }

    @Test
    void theEditorPaintsErasesSelectsPansSavesLoadsAndCloses() {
        newRun(row(229, 0, 29, TileMap.SOLID));
        press(KeyEvent.VK_E);
        assertTrue((boolean) get("editorActive"));
        LevelEditor editor = (LevelEditor) get("levelEditor");
        await("the editor's view", () -> editor.worldOffsetY == offset());
        double view = offset();
        int y = 500, row = TileMap.worldYToRow(y - view);

        press(KeyEvent.VK_5);
        click(MouseEvent.BUTTON1, 100, y);
        click(MouseEvent.BUTTON1, 300, y);
        assertEquals(TileMap.COIN, map().getTile(row, 1));
        assertEquals(TileMap.COIN, map().getTile(row, 4));
        wheel(1);
        click(MouseEvent.BUTTON1, 164, y);
        assertEquals(TileMap.SPIKE, map().getTile(row, 2));
        click(MouseEvent.BUTTON3, 164, y);
        assertEquals(TileMap.EMPTY, map().getTile(row, 2));

        press(KeyEvent.VK_W);
        await("the pan up", () -> offset() == view + 256);
        press(KeyEvent.VK_S);
        await("the pan down", () -> offset() == view);

        down(KeyEvent.VK_CONTROL);
        press(KeyEvent.VK_S);
        up(KeyEvent.VK_CONTROL);
        // ctrl+s also pans down
        await("the editor's view after the pan", () -> editor.worldOffsetY == view - 256);
        int lower = TileMap.worldYToRow(y - editor.worldOffsetY);
        click(MouseEvent.BUTTON1, 228, y);
        assertEquals(TileMap.SPIKE, map().getTile(lower, 3));
        down(KeyEvent.VK_CONTROL);
        press(KeyEvent.VK_L);
        up(KeyEvent.VK_CONTROL);
        assertEquals(TileMap.EMPTY, map().getTile(lower, 3));
        assertEquals(TileMap.COIN, map().getTile(row, 1));

        press(KeyEvent.VK_E);
        assertFalse((boolean) get("editorActive"));
        assertEquals(2, get("totalCoins"));
        assertEquals(restOn(229), offset(), 1);

        // closed at any point of the loop's frame with its view panned into lava, the editor hands
        // back the start: no frame is played between the close and its reset
        lay(level(row(229, 0, 29, TileMap.SOLID), row(224, 0, 29, TileMap.LAVA)));
        for (int i = 0; i < 100; i++) {
            press(KeyEvent.VK_E);
            double start = offset();
            press(KeyEvent.VK_W);
            await("the pan up", () -> offset() == start + 256);
            sleep(i % 20);
            press(KeyEvent.VK_E);
            assertEquals("playing", state());
            assertEquals(restOn(229), offset(), 1);
        }
    }
}
