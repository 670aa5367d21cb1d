/*
 * Drives the level editor through its own listener methods with synthetic wheel and click events,
 * then reads the painted cell back from the map to check that wheel turns in either direction
 * never select the empty tile type.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.jupiter.api.Test;

class LevelEditorTest {

    /**
     * Serves only as the events' source and is never shown.
     */
    static final Canvas CANVAS = new Canvas();

    // turns the wheel, then paints the top-left cell with the selected type
    static int wheelAndPaint(LevelEditor editor, TileMap map, int rotation) {
        editor.mouseWheelMoved(new MouseWheelEvent(CANVAS, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
        editor.mousePressed(new MouseEvent(CANVAS, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        editor.mouseReleased(new MouseEvent(CANVAS, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        return map.getTile(0, 0);
    }

    @Test
    void theWheelSkipsTheEmptyTypeBothWays() {
        TileMap map = new TileMap();
        LevelEditor editor = new LevelEditor(map);
        assertEquals(TileMap.ENEMY_SPAWN, wheelAndPaint(editor, map, -1));  // from solid
        // One notch forward from enemy spawn returns to solid, so both directions wrap past empty.
        assertEquals(TileMap.SOLID, wheelAndPaint(editor, map, 1));
    }
}
