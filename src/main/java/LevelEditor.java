/*
 * Editing overlay that writes tile types into a TileMap from mouse input and draws a grid, a
 * palette bar, a HUD and a top-of-map marker over a 1920x1080 screen. Mouse presses and drags
 * write cells at once through setTile. Digit keys and the wheel change the selected type, and
 * Ctrl+S or Ctrl+L save or reload the map. W/S and A/D only queue requests, which the caller must
 * drain with consumePendingDelta and consumeLevelSwitch and then apply through setWorldOffsetY,
 * setTileMap and setCurrentLevel. Rows are scrolled by worldOffsetY, while columns map straight
 * from screen x.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * In-game level editor.
 * Paint tiles with left-click / drag, erase with right-click.
 * Scroll wheel or 0-9 selects tile type.
 * W/S pans the view, A/D switches level. Ctrl+S saves to CSV, Ctrl+L reloads.
 */
public class LevelEditor implements MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Must match the lengths of NAMES and PALETTE, because drawPalette reads PALETTE[t] for every
     * t below it and the wheel wraps modulo it.
     */
    public static final int TILE_COUNT = 11;

    // ── tile palette ─────────────────────────────────────────────────────────
    private static final String[] NAMES = {
        "empty","solid","lava","ice","bounce","coin","spike","checkpoint","turret","fake ground","enemy"
    };
    /**
     * Fallback colours indexed by tile type, used only when the tile map returns no image for that
     * type.
     */
    private static final Color[] PALETTE = {
        new Color(40,40,40),        // 0 empty
        new Color(80,80,200),       // 1 solid
        new Color(220,60,20),       // 2 lava
        new Color(160,230,255),     // 3 ice
        new Color(50,220,80),       // 4 bounce
        new Color(255,215,0),       // 5 coin
        new Color(180,30,30),       // 6 spike
        new Color(130,80,200),      // 7 checkpoint
        new Color(200,80,0),        // 8 turret
        new Color(100,80,60),       // 9 fake ground
        new Color(200,50,200),      // 10 enemy spawn
    };

    /**
     * The palette is 11 * (52 + 6) + 6 = 644 px wide, so it starts at (1920 - 644) / 2 = 638 px
     * from the left.
     */
    private static final int   SWATCH = 52;
    private static final int   PAD    = 6;
    private static final double PAN   = 256.0; // pan 4 tiles per key press

    private TileMap tileMap;

    /** Current scroll offset shown on screen (in world px, 0 = top). */
    public double worldOffsetY = 0;

    /** Deferred W/S pan delta, cleared by consumePendingDelta. */
    private double pendingDelta = 0;

    /** Which level the editor renders (0=main, otherwise bonus). */
    private int currentLevel = 0;

    /** Pending level switch requested via A/D, cleared by consumeLevelSwitch. */
    private int pendingLevelSwitch = 0; // -1=A, +1=D

    /**
     * Starts at 1. The wheel never lands on 0, but the 0 key can select it.
     */
    private int selectedType = 1;
    private boolean painting = false;
    private boolean erasing  = false;
    /**
     * Last cell written during the current press, or -1 when none, so a drag does not rewrite the
     * cell under the cursor on every motion event.
     */
    private int lastRow = -1, lastCol = -1;

    public LevelEditor(TileMap tileMap) {
        this.tileMap = tileMap;
    }

    public TileMap getTileMap()     { return tileMap; }
    public void setTileMap(TileMap t) { this.tileMap = t; }
    public int getCurrentLevel()    { return currentLevel; }
    public void setCurrentLevel(int l) { currentLevel = l; }

    public void setWorldOffsetY(double y) { worldOffsetY = y; }

    /** Returns and clears any pended W/S scroll delta. */
    public double consumePendingDelta() {
        // Key presses add to the value until it is drained, so several presses between frames add
        // up and each is applied once.
        double d = pendingDelta;
        pendingDelta = 0;
        return d;
    }

    /** Returns 0 (no switch), -1 or +1, then clears. */
    public int consumeLevelSwitch() {
        int v = pendingLevelSwitch;
        pendingLevelSwitch = 0;
        return v;
    }

    // ── drawing ──────────────────────────────────────────────────────────────

    public void draw(Graphics g, long now) {
        // semi-transparent dark overlay
        g.setColor(new Color(0, 0, 0, 110));
        // Covers a fixed 1920x1080 area whatever the panel size.
        g.fillRect(0, 0, 1920, 1080);

        drawGrid(g);
        drawPalette(g, now);
        drawHUD(g);
        drawBumpers(g);
    }

    private void drawGrid(Graphics g) {
        g.setColor(new Color(255, 255, 255, 22));
        int ts = TileMap.TILE_SIZE;
        for (int c = 0; c <= TileMap.COLS; c++)
            g.drawLine(c * ts, 0, c * ts, 1080);
        // World y plus worldOffsetY gives screen y, so the first visible row is -worldOffsetY /
        // ts. For example, an offset of -10 * ts gives row 10.
        int r0 = Math.max(0, (int)(-worldOffsetY / ts));
        // Clamped to ROWS, not ROWS - 1, so the loop still draws the line under the last row.
        int r1 = Math.min(TileMap.ROWS, (int)((-worldOffsetY + 1080) / ts) + 1);
        for (int r = r0; r <= r1; r++) {
            int sy = (int)(r * ts + worldOffsetY);
            g.drawLine(0, sy, 1920, sy);
            // Labels every fifth row line with its row number.
            if (r % 5 == 0) {
                g.setFont(new Font("Arial", Font.PLAIN, 10));
                g.setColor(new Color(255, 255, 255, 60));
                g.drawString("r" + r, 2, sy + 12);
            }
        }
    }

    private void drawPalette(Graphics g, long now) {
        int totalW = TILE_COUNT * (SWATCH + PAD) + PAD;
        int px = (1920 - totalW) / 2;
        int py = 16;
        // background bar
        g.setColor(new Color(20, 20, 20, 210));
        // The bar starts PAD left of the first swatch and is 24 px taller than a swatch, so the
        // type numbers drawn inside the swatches sit on it.
        g.fillRoundRect(px - PAD, py - PAD, totalW + PAD, SWATCH + PAD + 24, 12, 12);

        for (int t = 0; t < TILE_COUNT; t++) {
            int sx = px + t * (SWATCH + PAD);
            // use real tile image when available; fall back to colour
            Image tileImg = tileMap.getTileImage(t);
            if (tileImg != null) {
                g.drawImage(tileImg, sx, py, SWATCH, SWATCH, null);
            } else {
                Color c = PALETTE[t];
                // Lava pulses as p swings between 0.7 and 1.0, so red runs from about 154 to 220
                // and green from 42 to 60.
                if (t == TileMap.LAVA) { float p = (float)(0.7 + 0.3 * Math.sin(now / 300.0));
                    c = new Color(Math.min(255,(int)(220*p)), Math.min(255,(int)(60*p)), 20); }
                // Coin swaps between two golds every 150 ms of now.
                if (t == TileMap.COIN) c = ((int)(now / 150 % 2) == 0) ? new Color(255,215,0) : new Color(200,170,0);
                g.setColor(c);
                g.fillRoundRect(sx, py, SWATCH, SWATCH, 6, 6);
            }
            if (t == selectedType) {
                g.setColor(Color.WHITE);
                ((Graphics2D)g).setStroke(new BasicStroke(3));
                g.drawRoundRect(sx - 3, py - 3, SWATCH + 6, SWATCH + 6, 8, 8);
                ((Graphics2D)g).setStroke(new BasicStroke(1));
            } else {
                g.setColor(Color.DARK_GRAY);
                g.drawRoundRect(sx, py, SWATCH, SWATCH, 6, 6);
            }
            g.setColor(t == selectedType ? Color.WHITE : new Color(200, 200, 200));
            g.setFont(new Font("Arial", Font.BOLD, 11));
            g.drawString(String.valueOf(t), sx + 3, py + SWATCH - 4);
        }
    }

    private void drawHUD(Graphics g) {
        // Falls back to "?" if a type has no name.
        String name   = selectedType < NAMES.length ? NAMES[selectedType] : "?";
        int    ts     = TileMap.TILE_SIZE;
        int    topRow = Math.max(0, (int)(-worldOffsetY / ts));
        // Clamped to the last row index of the map.
        int    botRow = Math.min(TileMap.ROWS - 1, (int)((-worldOffsetY + 1080) / ts));
        // Any level other than 0 is labelled bonus.
        String lv     = (currentLevel == 0) ? "main" : "bonus";
        String line1  = "editor | level: " + lv
                      + " | [" + selectedType + "] " + name
                      + "    rows " + topRow + " - " + botRow + " / 239";
        String line2  = "lclick=paint  rclick=erase  scroll/1-9=type  w/s=pan  a/d=switch level  ctrl+s=save  ctrl+l=load  e=close";
        g.setFont(new Font("Arial", Font.BOLD, 17));
        g.setColor(new Color(0, 0, 0, 180));
        g.fillRoundRect(14, 1028, 1900, 46, 8, 8);
        g.setColor(Color.WHITE);
        g.drawString(line1, 24, 1046);
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        g.setColor(new Color(190, 190, 190));
        g.drawString(line2, 24, 1063);
    }

    /** Red line marking the top edge of the tile map. */
    private void drawBumpers(Graphics g) {
        // World y 0 is drawn at screen y = worldOffsetY. The marker is drawn only while that lies
        // between -20 and 1080.
        int topY   = (int) worldOffsetY;
        // top bumper
        if (topY > -20 && topY < 1080) {
            g.setColor(new Color(255, 80, 80, 160));
            g.fillRect(0, topY - 4, 1920, 6);
            g.setFont(new Font("Arial", Font.BOLD, 13));
            g.setColor(new Color(255, 180, 180));
            g.drawString("top of map", 8, topY + 14);
        }
    }

    // ── mouse interaction ─────────────────────────────────────────────────────

    private int screenToRow(int sy) {
        // Removes the vertical scroll to turn a screen y into a world y before finding the row.
        return TileMap.worldYToRow(sy - worldOffsetY);
    }

    private int screenToCol(int sx) {
        // The editor never scrolls sideways, so screen x is used as world x.
        return TileMap.worldXToCol(sx);
    }

    private void paint(int sx, int sy, int type) {
        int r = screenToRow(sy), c = screenToCol(sx);
        // Ignores cells outside the grid.
        if (r < 0 || r >= TileMap.ROWS || c < 0 || c >= TileMap.COLS) return;
        // Skips the cell written last in this press. mouseReleased resets it, so a fresh click on
        // the same cell writes again.
        if (r == lastRow && c == lastCol) return;
        tileMap.setTile(r, c, type);
        lastRow = r; lastCol = c;
    }

    @Override public void mousePressed(MouseEvent e) {
        // The left button paints the selected type, and the right button paints type 0. The flags
        // set here decide what mouseDragged keeps doing.
        if (e.getButton() == MouseEvent.BUTTON1) { painting = true;  erasing = false; paint(e.getX(), e.getY(), selectedType); }
        if (e.getButton() == MouseEvent.BUTTON3) { erasing  = true; painting = false; paint(e.getX(), e.getY(), 0); }
    }
    /**
     * Ends both modes and forgets the last cell.
     */
    @Override public void mouseReleased(MouseEvent e) { painting = erasing = false; lastRow = lastCol = -1; }
    @Override public void mouseClicked(MouseEvent e) {}
    @Override public void mouseEntered(MouseEvent e) {}
    @Override public void mouseExited(MouseEvent e)  {}
    @Override public void mouseDragged(MouseEvent e) {
        if (painting) paint(e.getX(), e.getY(), selectedType);
        if (erasing)  paint(e.getX(), e.getY(), 0);
    }
    @Override public void mouseMoved(MouseEvent e) {}

    @Override public void mouseWheelMoved(MouseWheelEvent e) {
        // Any positive rotation steps forward, and zero or negative steps back.
        int dir = (e.getWheelRotation() > 0) ? 1 : -1;
        do {
            // Adding TILE_COUNT before the second modulo keeps the result non-negative. Stepping
            // back from 1 gives 0, which the loop skips, and then 10.
            selectedType = ((selectedType + dir) % TILE_COUNT + TILE_COUNT) % TILE_COUNT;
        } while (selectedType == 0);  // skip empty slot
    }

    /** Handles a key press while editing. */
    public void handleKeyPressed(int keyCode, boolean ctrl) {
        // Digits 0 to 9 are all below TILE_COUNT, so type 10 can only be reached with the wheel.
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
            int t = keyCode - KeyEvent.VK_0;
            if (t < TILE_COUNT) selectedType = t;
        }
        // W and S queue opposite pan steps of PAN each. The caller applies them when it drains
        // pendingDelta.
        if (keyCode == KeyEvent.VK_W) pendingDelta += PAN;
        if (keyCode == KeyEvent.VK_S) pendingDelta -= PAN;
        // Only the latest A or D press counts before the switch is drained, because the value is
        // overwritten rather than added.
        if (keyCode == KeyEvent.VK_A) pendingLevelSwitch = -1;
        if (keyCode == KeyEvent.VK_D) pendingLevelSwitch =  1;
        // Saves and loads level.csv by a relative path, so the file is resolved against the
        // working directory.
        if (ctrl && keyCode == KeyEvent.VK_S) tileMap.saveToFile("level.csv");
        if (ctrl && keyCode == KeyEvent.VK_L) tileMap.loadFromFile("level.csv");
    }
}
