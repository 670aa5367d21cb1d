/*
 * Holds a fixed 240 by 30 grid of integer tile codes that defines a tall level, and answers the
 * collision, hazard and pickup queries that game code makes in world pixel coordinates.
 * Pixel-to-cell conversions floor the division by 64, so every probe shares the same cell
 * boundaries. The floor, ceiling, wall and floor-type helpers sample several columns across an
 * entity's width and scan a few nearby rows. Collected coins are kept in a separate set of cell
 * keys instead of being erased from the grid, so drawing and collection both consult that set and
 * resetCoins restores every coin. Visible rows are drawn with cached classpath sprites or
 * procedural shapes, and the grid is written to a file as comma-separated rows and read back from
 * a classpath resource.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

public class TileMap {

    // tile type constants — match level file values
    public static final int EMPTY = 0;
    public static final int SOLID = 1;      // normal ground + walls
    public static final int LAVA = 2;      // lethal
    public static final int ICE = 3;      // solid, low friction
    public static final int BOUNCE = 4;      // jump pad
    public static final int COIN = 5;      // picked up on touch
    public static final int SPIKE = 6;      // lethal
    public static final int CHECKPOINT = 7;      // solid + saves respawn row
    public static final int TURRET_TILE = 8;      // solid (stuck ball)
    public static final int FAKE_GROUND = 9;      // draws solid, player falls through
    public static final int ENEMY_SPAWN = 10;     // chaser enemy spawn point

    /**
     * Edge length of a square tile in world pixels; every conversion between pixels and cells
     * multiplies or divides by this.
     */
    public static final int TILE_SIZE = 64;
    /**
     * At 64 px per tile the world is 1920 px wide, and draw applies no horizontal offset, so a
     * tile's screen x equals its world x.
     */
    public static final int COLS = 30;

    // grid is stored in world rows (row 0 = top)
    public static final int ROWS = 240;

    /**
     * Indexed by tile code for codes 0 to 9 only; the default branch of drawColorTile
     * bounds-checks the index and uses magenta for any code past the end.
     */
    private static final java.awt.Color[] COLORS = {
        new java.awt.Color(0, 0, 0, 0),
        new java.awt.Color( 80,  80, 200),   // SOLID      bluish-gray
        new java.awt.Color(220,  60,  20),   // LAVA       orange-red
        new java.awt.Color(160, 230, 255),   // ICE        light blue
        new java.awt.Color( 50, 220,  80),   // BOUNCE     green
        new java.awt.Color(255, 215,   0),   // COIN       gold
        new java.awt.Color(180,  30,  30),   // SPIKE      dark red
        new java.awt.Color(130,  80, 200),   // CHECKPOINT purple
        new java.awt.Color(200,  80,   0),   // TURRET     orange-brown
        new java.awt.Color(100,  80,  60),   // FAKE_GROUND brownish
    };

    /**
     * Sized to cover codes 0 to 10; codes left null here (EMPTY, COIN, ENEMY_SPAWN) get no sprite,
     * so getSpriteFor returns null and draw falls back to drawColorTile.
     */
    private static final String[] SPRITES = new String[11];
    static {
        SPRITES[SOLID]      = "sprites/platform.png";
        SPRITES[LAVA]       = "sprites/lava (2).png";
        SPRITES[ICE]        = "sprites/slime.png";
        SPRITES[BOUNCE]     = "sprites/jumppad.png";
        SPRITES[SPIKE]      = "sprites/spikes.png";
        SPRITES[CHECKPOINT] = "sprites/checkpoint.png";
        SPRITES[TURRET_TILE]= "sprites/stuckball.png";
        // Shares the platform image with SOLID, so whenever that sprite loads a fake tile looks
        // the same as real ground.
        SPRITES[FAKE_GROUND]= "sprites/platform.png";
    }

    /**
     * Indexed as grid[worldRow][col]; setTile and loadFromFile store any int, so codes outside the
     * constants can appear.
     */
    private int[][] grid;
    /**
     * Keys are worldRow * COLS + col, e.g. row 3, column 5 gives 95; the grid cell itself stays
     * COIN after collection.
     */
    private HashSet<Integer> collectedCoins;
    /**
     * Stores null as well as images, so a tile code with no sprite or a failed load is not
     * searched for again on every frame.
     */
    private HashMap<Integer, Image> spriteCache;

    public TileMap() {
        grid          = new int[ROWS][COLS];
        collectedCoins= new HashSet<Integer>();
        spriteCache   = new HashMap<Integer, Image>();

        // default map — solid floor at world row 239,
        // checkpoint sitting on it in the middle
        for (int c = 0; c < COLS; c++) {
            // the bottom row of the world
            grid[ROWS - 1][c] = SOLID;
        }
        // Row 238 sits directly above the solid bottom row, so the checkpoint rests on the floor.
        grid[238][15] = CHECKPOINT;
    }

    public int getTile(int worldRow, int col) {
        // Out-of-range reads report EMPTY, so probes at or beyond the map edges see open space
        // instead of throwing.
        if (worldRow < 0 || worldRow >= ROWS || col < 0 || col >= COLS) return EMPTY;
        return grid[worldRow][col];
    }

    public void setTile(int worldRow, int col, int type) {
        // Writes outside the grid are dropped without any signal to the caller.
        if (worldRow < 0 || worldRow >= ROWS || col < 0 || col >= COLS) return;
        grid[worldRow][col] = type;
    }

    public static int worldYToRow(double worldY) {
        // Math.floor rather than an int cast, so negative coordinates map to negative rows: worldY
        // -1 gives row -1, where a cast would give 0; callers then clamp the row.
        return (int) Math.floor(worldY / TILE_SIZE);
    }

    public static int worldXToCol(double worldX) {
        return (int) Math.floor(worldX / TILE_SIZE);
    }

    public static double rowToWorldY(int worldRow) {
        // Gives the top pixel edge of a row, e.g. row 3 gives 192; the int product is widened to
        // double.
        return worldRow * TILE_SIZE;
    }

    public static double colToWorldX(int col) {
        return col * TILE_SIZE;
    }

    /**
     * Solid codes block movement in the floor, ceiling, wall and floor-type probes; EMPTY, LAVA,
     * COIN, SPIKE and ENEMY_SPAWN are also passable, though solidFloorBelow treats SPIKE as a
     * floor.
     */
    public boolean isSolid(int t) {
        return t == SOLID || t == ICE || t == BOUNCE
            || t == CHECKPOINT || t == TURRET_TILE;
        // FAKE_GROUND is intentionally NOT solid
    }

    public boolean isLethal(int t) {
        // Only these two codes make overlapsLethal report a hit.
        return t == LAVA || t == SPIKE;
    }

    public boolean isBounce(int t) { return t == BOUNCE; }
    public boolean isIce(int t)    { return t == ICE; }
    public boolean isCoin(int t)   { return t == COIN; }
    public boolean isCheckpoint(int t) { return t == CHECKPOINT; }
    public boolean isTurret(int t) { return t == TURRET_TILE; }
    public boolean isFake(int t)   { return t == FAKE_GROUND; }

    // true when the feet are resting on the top edge of the tile row
    public boolean isSpikeTopSafe(double feetWorldY, int tileRow) {
        double tileTop = rowToWorldY(tileRow);
        // The tolerance is strictly under 4 px: for tileRow 20, whose top is 1280, feet at 1283
        // count as resting and feet at 1284 do not.
        return (Math.abs(feetWorldY - tileTop) < 4.0);
    }

    /**
     * Returns the highest tile top at or just below the entity's top edge across its width,
     * searching down through maxDrop plus one more tile; callers compare it with the entity's
     * feet.
     */
    public double solidFloorBelow(double entityWorldX, double entityWorldY,
                                  double entityWidth, double maxDrop) {
        // Sample count grows with width: width 48 gives max(3, 0 + 2) = 3, and the inclusive loop
        // below then probes 4 x positions at offsets 0, 16, 32 and 48.
        int numChecks = Math.max(3, (int)(entityWidth / TILE_SIZE) + 2);
        double bestFloor = Double.MAX_VALUE;

        for (int i = 0; i <= numChecks; i++) {
            double cx    = entityWorldX + (entityWidth * i / numChecks);
            int    col   = worldXToCol(cx);
            // Clamping keeps probes at the map sides on the outermost column instead of reading
            // EMPTY beyond it.
            col          = Math.max(0, Math.min(COLS - 1, col));

            // Starts one row above the entity's top row so a tile that the entity has slightly
            // sunk into is still found.
            int rowFrom  = Math.max(0, worldYToRow(entityWorldY) - 1);
            // With y = 640 and maxDrop = 100 the range is rows 9 through floor(804 / 64) = 12.
            int rowTo    = Math.min(ROWS - 1, worldYToRow(entityWorldY + maxDrop + TILE_SIZE));

            for (int r = rowFrom; r <= rowTo; r++) {
                // A spike's top is a floor too, so an entity can stand and walk on it.
                if (isSolid(getTile(r, col)) || getTile(r, col) == SPIKE) {
                    double tileTop = rowToWorldY(r);
                    // Tiles whose top is more than 2 px above the entity's top are skipped and the
                    // scan continues downward.
                    if (tileTop >= entityWorldY - 2) {
                        bestFloor = Math.min(bestFloor, tileTop);
                        // Only the first qualifying tile from the top counts in each column, and
                        // the minimum over columns picks the highest floor.
                        break;
                    }
                }
            }
        }
        // Double.MAX_VALUE means no floor was found in any sampled column within range.
        return bestFloor;
    }

    /**
     * Finds the lowest tile bottom at or just above the entity's top edge, using the same column
     * sampling as solidFloorBelow.
     */
    public double solidCeilingAbove(double entityWorldX, double entityWorldY, double entityWidth) {
        int numChecks = Math.max(3, (int)(entityWidth / TILE_SIZE) + 2);
        // Returned unchanged when no sampled column holds a solid tile in range, so callers must
        // recognise Double.MIN_VALUE as no ceiling.
        double bestCeil = Double.MIN_VALUE;

        for (int i = 0; i <= numChecks; i++) {
            double cx    = entityWorldX + (entityWidth * i / numChecks);
            int    col   = worldXToCol(cx);
            col          = Math.max(0, Math.min(COLS - 1, col));

            int rowFrom  = Math.max(0, worldYToRow(entityWorldY) - 1);
            // Only two rows are examined, the entity's own row and the one above it, so the check
            // reaches at most 64 px upward.
            int rowTo    = Math.min(ROWS - 1, worldYToRow(entityWorldY));

            // Scans upward from the entity's row so the nearest solid tile in each column is taken
            // first.
            for (int r = rowTo; r >= rowFrom; r--) {
                if (isSolid(getTile(r, col))) {
                    double tileBottom = rowToWorldY(r) + TILE_SIZE;
                    // A tile bottom up to 2 px below the entity's top still counts, which allows
                    // for slight overlap after a move.
                    if (tileBottom <= entityWorldY + 2) {
                        bestCeil = Math.max(bestCeil, tileBottom);
                        break;
                    }
                }
            }
        }
        return bestCeil;
    }

    public boolean solidWallRight(double wx, double wy, double ew, double eh) {
        // Probes 2 px beyond the right edge, so contact is reported just before the entity touches
        // the wall.
        double rightEdge = wx + ew + 2;
        int    col       = worldXToCol(rightEdge);
        col              = Math.max(0, Math.min(COLS - 1, col));
        // The row span is inset 4 px at top and bottom, so floor or ceiling tiles touching the
        // entity do not count as walls; wy 100 and eh 64 give rows floor(104/64) = 1 through
        // floor(160/64) = 2.
        int topRow       = Math.max(0, worldYToRow(wy + 4));
        int botRow       = Math.min(ROWS - 1, worldYToRow(wy + eh - 4));
        for (int r = topRow; r <= botRow; r++) {
            if (isSolid(getTile(r, col))) return true;
        }
        return false;
    }

    /**
     * Takes no width because the left edge is wx itself; it probes 2 px to its left over the same
     * inset rows as solidWallRight.
     */
    public boolean solidWallLeft(double wx, double wy, double eh) {
        double leftEdge = wx - 2;
        int    col      = worldXToCol(leftEdge);
        col             = Math.max(0, Math.min(COLS - 1, col));
        int topRow      = Math.max(0, worldYToRow(wy + 4));
        int botRow      = Math.min(ROWS - 1, worldYToRow(wy + eh - 4));
        for (int r = topRow; r <= botRow; r++) {
            if (isSolid(getTile(r, col))) return true;
        }
        return false;
    }

    // returns the solid tile type under the entity (e.g. ice, bounce), or EMPTY
    public int floorTypeBelow(double entityWorldX, double entityWorldY, double entityWidth) {
        // Uses the same sampling as solidFloorBelow but only scans rows from one above to one
        // below the entity's top row, and returns the first match, so the leftmost sampled column
        // wins over columns further right.
        int numChecks = Math.max(3, (int)(entityWidth / TILE_SIZE) + 2);
        for (int i = 0; i <= numChecks; i++) {
            double cx    = entityWorldX + (entityWidth * i / numChecks);
            int    col   = worldXToCol(cx);
            col          = Math.max(0, Math.min(COLS - 1, col));
            for (int r = Math.max(0, worldYToRow(entityWorldY) - 1);
                     r <= Math.min(ROWS-1, worldYToRow(entityWorldY) + 1); r++) {
                int t = getTile(r, col);
                // isSolid excludes SPIKE, so unlike solidFloorBelow a spike never reports as a
                // floor type.
                if (isSolid(t) && rowToWorldY(r) >= entityWorldY - 4) return t;
            }
        }
        return EMPTY;
    }

    /**
     * Tests every cell the rectangle touches for LAVA or SPIKE and stops at the first one found.
     */
    public boolean overlapsLethal(double wx, double wy, int w, int h) {
        int c0 = Math.max(0, worldXToCol(wx));
        // The far edge is inclusive: wx 60 with w 8 covers columns 0 through floor(68/64) = 1, and
        // an edge exactly on a boundary also takes in the next cell.
        int c1 = Math.min(COLS - 1, worldXToCol(wx + w));
        int r0 = Math.max(0, worldYToRow(wy));
        int r1 = Math.min(ROWS - 1, worldYToRow(wy + h));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (isLethal(getTile(r, c))) return true;
            }
        }
        return false;
    }

    /**
     * Visits every cell in the rectangle without stopping early, so one call can collect several
     * coins and returns true if any were new.
     */
    public boolean checkAndCollectCoin(double wx, double wy, int w, int h) {
        int c0 = Math.max(0, worldXToCol(wx));
        int c1 = Math.min(COLS - 1, worldXToCol(wx + w));
        int r0 = Math.max(0, worldYToRow(wy));
        int r1 = Math.min(ROWS - 1, worldYToRow(wy + h));
        boolean got = false;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // collectCoin runs for every cell, so short-circuiting here would leave later
                // coins uncollected.
                if (collectCoin(r, c)) got = true;
            }
        }
        return got;
    }

    // checks if player overlaps a checkpoint tile.
    // returns the worldRow of the found checkpoint or -1
    public int checkpointRow(double wx, double wy, int w, int h) {
        // Scans row-major, so when several checkpoints overlap the top row wins, and within that
        // row the leftmost.
        int c0 = Math.max(0, worldXToCol(wx));
        int c1 = Math.min(COLS - 1, worldXToCol(wx + w));
        int r0 = Math.max(0, worldYToRow(wy));
        int r1 = Math.min(ROWS - 1, worldYToRow(wy + h));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (isCheckpoint(getTile(r, c))) return r;
            }
        }
        return -1;
    }

    public boolean collectCoin(int worldRow, int col) {
        // Indexes grid directly, so callers must pass in-range row and column; the overlap scans
        // above clamp before calling.
        int k = worldRow * COLS + col;
        // A coin already in the set returns false, so the same coin is counted only once until
        // resetCoins.
        if (grid[worldRow][col] == COIN && !collectedCoins.contains(k)) {
            collectedCoins.add(k);
            return true;
        }
        return false;
    }

    public boolean isCoinCollected(int worldRow, int col) {
        return collectedCoins.contains(worldRow * COLS + col);
    }

    // makes all coins collectable again
    public void resetCoins() {
        // Coin cells never changed in the grid, so clearing the set makes them drawable and
        // collectable again.
        collectedCoins.clear();
    }

    // returns {row, col} of every turret tile
    public List<int[]> getTurretPositions() {
        List<int[]> result = new ArrayList<int[]>();
        // Full scan of all 7200 cells in row-major order, returning a new list on each call.
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] == TURRET_TILE) result.add(new int[]{r, c});
            }
        }
        return result;
    }

    // returns {row, col} of every enemy spawn tile
    public List<int[]> getEnemyPositions() {
        List<int[]> result = new ArrayList<int[]>();
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] == ENEMY_SPAWN) result.add(new int[]{r, c});
            }
        }
        return result;
    }

    // sprite for the given tile type, or null if it has none
    public Image getTileImage(int tileType) {
        // Goes through the same cache as draw, so the answer is null for codes with no sprite or
        // whose image failed to load.
        return getSpriteFor(tileType);
    }

    // draws all visible tiles.
    // worldOffsetY = -(cameraTopY) so world row maps to screen correctly
    public void draw(Graphics g, double worldOffsetY, long now) {
        // only iterate rows that could be visible
        int topVisRow = Math.max(0, (int)(-worldOffsetY / TILE_SIZE) - 1);
        // Covers 1080 px below the camera top plus one row of margin on each side: camera top 6400
        // gives offset -6400 and rows 99 through (7480 / 64) + 1 = 117.
        int botVisRow = Math.min(ROWS - 1, (int)((-worldOffsetY + 1080) / TILE_SIZE) + 1);

        for (int r = topVisRow; r <= botVisRow; r++) {
            for (int c = 0; c < COLS; c++) {
                int t = grid[r][c];
                // Spawn markers are never drawn here, so the ENEMY_SPAWN branch in drawColorTile
                // is not reached from this loop.
                if (t == EMPTY || t == ENEMY_SPAWN) continue;
                if (t == COIN && isCoinCollected(r, c)) continue;

                int sx = c * TILE_SIZE;
                // Adding the negative offset shifts world rows onto the screen; the row at the
                // camera top lands at sy 0.
                int sy = (int)(r * TILE_SIZE + worldOffsetY);

                // A loaded sprite always wins; procedural drawing is used only when no sprite
                // exists for the code.
                Image img = getSpriteFor(t);
                if (img != null) {
                    g.drawImage(img, sx, sy, TILE_SIZE, TILE_SIZE, null);
                } else {
                    drawColorTile(g, t, sx, sy, now);
                }
            }
        }
    }

    private void drawColorTile(Graphics g, int t, int sx, int sy, long now) {
        switch (t) {
            case LAVA: {
                // p swings between 0.4 and 1.0, so the red channel stays at or below 220 and the
                // glow pulses over time.
                float p = (float)(0.7 + 0.3*Math.sin(now/300.0));
                g.setColor(new java.awt.Color(Math.min(255,(int)(220*p)),
                                              Math.min(255,(int)( 60*p)), 20));
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                // flickering lava blob
                g.setColor(new java.awt.Color(255,160,0,120));
                // Adding sx to the phase makes neighbouring lava tiles bob out of step with each
                // other.
                g.fillOval(sx+8, sy+8+(int)(8*Math.sin(now/200.0+sx)), 48, 12);
                break;
            }
            case ICE:
                g.setColor(new java.awt.Color(160, 230, 255, 200));
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                // ice crack lines
                g.setColor(new java.awt.Color(255,255,255,180));
                g.drawLine(sx+8, sy+8, sx+20, sy+20);
                g.drawLine(sx+30,sy+6, sx+38, sy+14);
                break;

            case BOUNCE:
                g.setColor(new java.awt.Color(50, 220, 80));
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                g.setColor(new java.awt.Color(20, 160, 50));
                for (int i = 0; i < 4; i++) {
                    int lx = sx + 8 + i*14;
                    g.drawLine(lx, sy+TILE_SIZE-4, lx+7, sy+8);
                }
                break;

            case COIN: {
                // rotating coin — animate width over time
                int[] ws = {28, 14, 4, 14};
                // Frame index changes every 60 units of now, e.g. now 150 gives 150/60 = 2, then 2
                // % 4 = 2, so width 4, the edge-on coin.
                int w = ws[(int)((now / 60) % 4)];
                int cx = sx + 32, cy = sy + 32;
                g.setColor(new java.awt.Color(255, 215, 0));
                g.fillOval(cx - w/2, cy - 14, w, 28);
                g.setColor(new java.awt.Color(200, 160, 0));
                g.drawOval(cx - w/2, cy - 14, w, 28);
                break;
            }

            case SPIKE:
                g.setColor(new java.awt.Color(60, 60, 60));
                // The dark base fills only the lower half, and the four 16 px triangles reach from
                // its top at sy + 32 to the tile top.
                g.fillRect(sx, sy+32, TILE_SIZE, 32);
                g.setColor(new java.awt.Color(180, 30, 30));
                for (int i = 0; i < 4; i++) {
                    int tx = sx + i*16;
                    g.fillPolygon(
                        new int[]{tx, tx+8, tx+16},
                        new int[]{sy+32, sy, sy+32}, 3);
                }
                break;

            case CHECKPOINT: {
                // glow ranges from 0.2 to 1.0, so the border alpha varies between 36 and 180.
                float glow = (float)(0.6 + 0.4*Math.sin(now/500.0));
                g.setColor(new java.awt.Color(130, 80, 200));
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                // glowing border
                g.setColor(new java.awt.Color(200, 160, 255,
                    (int)(180*glow)));
                g.drawRoundRect(sx+4,sy+4,56,56,8,8);
                // label
                g.setColor(java.awt.Color.WHITE);
                g.setFont(new java.awt.Font("Arial",java.awt.Font.BOLD,10));
                g.drawString("ckp", sx+8, sy+32+4);
                break;
            }
            case TURRET_TILE: {
                // stuck ball look — orange/brown
                g.setColor(new java.awt.Color(180,70,0));
                g.fillRect(sx,sy,TILE_SIZE,TILE_SIZE);
                g.setColor(new java.awt.Color(100,40,0));
                g.fillRect(sx+2,sy+2,TILE_SIZE-4,TILE_SIZE-4);
                // barrel
                g.setColor(new java.awt.Color(220,100,0));
                g.fillRect(sx, sy+32-6, 32, 12);
                // blinking light
                float blink = (float)(0.5+0.5*Math.sin(now/400.0));
                // blink runs from 0 to 1, so the light moves between pure red and red with up to
                // 50 green.
                g.setColor(new java.awt.Color(255,(int)(50*blink),0));
                g.fillOval(sx+32-6,sy+32-6,12,12);
                // label
                g.setColor(new java.awt.Color(255,200,150));
                g.setFont(new java.awt.Font("Arial",java.awt.Font.BOLD,9));
                g.drawString("tur",sx+14,sy+TILE_SIZE-8);
                break;
            }

            case FAKE_GROUND:
                // slightly transparent dirt — player falls through
                g.setColor(new java.awt.Color(100,80,60,160));
                g.fillRect(sx,sy,TILE_SIZE,TILE_SIZE);
                // outline
                g.setColor(new java.awt.Color(140,110,80,120));
                g.drawRect(sx,sy,TILE_SIZE-1,TILE_SIZE-1);
                g.setFont(new java.awt.Font("Arial",java.awt.Font.BOLD,9));
                g.setColor(new java.awt.Color(200,180,140,180));
                g.drawString("fake",sx+10,sy+32+4);
                break;
            case ENEMY_SPAWN:
                // purple transparent marker
                g.setColor(new java.awt.Color(200, 50, 200, 100));
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                g.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
                g.setColor(new java.awt.Color(255, 100, 255, 200));
                g.drawString("E", sx + TILE_SIZE/2 - 5, sy + TILE_SIZE/2 + 6);
                break;

            default: {
                // Codes without a dedicated branch use their COLORS entry, or magenta when the
                // code falls outside that array.
                java.awt.Color base = (t >= 0 && t < COLORS.length) ? COLORS[t] : java.awt.Color.MAGENTA;
                g.setColor(base);
                g.fillRect(sx, sy, TILE_SIZE, TILE_SIZE);
                g.setColor(base.darker());
                g.drawRect(sx, sy, TILE_SIZE-1, TILE_SIZE-1);
                break;
            }
        }
    }

    public void saveToFile(String path) {
        // Writes ROWS lines of COLS comma-separated codes to a filesystem path; an I/O failure is
        // printed, not thrown.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(path)))) {
            for (int r = 0; r < ROWS; r++) {
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < COLS; c++) {
                    if (c > 0) sb.append(",");
                    sb.append(grid[r][c]);
                }
                pw.println(sb);
            }
            System.out.println("map saved: " + path);
        } catch (IOException e) {
            System.out.println("save failed: " + e);
        }
    }

    public boolean loadFromFile(String resourcePath) {
        // Reads from the classpath rather than the filesystem, so a file written by saveToFile
        // loads only if it is on the classpath.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) { System.out.println("map resource not found: " + resourcePath); return false; }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                for (int r = 0; r < ROWS; r++) {
                    String line = br.readLine();
                    // A shorter file leaves the remaining rows with their previous codes rather
                    // than clearing them.
                    if (line == null) break;
                    String[] parts = line.split(",");
                    // Short lines leave the rest of the row unchanged, and extra values past COLS
                    // are ignored.
                    for (int c = 0; c < COLS && c < parts.length; c++) {
                        grid[r][c] = Integer.parseInt(parts[c].trim());
                    }
                }
            }
            System.out.println("map loaded: " + resourcePath);
            return true;
        } catch (Exception e) {
            // A bad number stops loading at that cell, leaving earlier rows already overwritten
            // while the method returns false.
            System.out.println("load failed: " + e);
            return false;
        }
    }

    private Image getSpriteFor(int tileType) {
        // containsKey is needed because a cached null is meaningful and get alone cannot tell it
        // apart from an absent entry.
        if (spriteCache.containsKey(tileType))
            return spriteCache.get(tileType);
        // Codes past the array end have no sprite and are cached as null.
        String path = tileType < SPRITES.length ? SPRITES[tileType] : null;
        if (path == null) { spriteCache.put(tileType, null); return null; }
        try {
            java.net.URL url = getClass().getClassLoader().getResource(path);
            if (url != null) {
                Image img = ImageIO.read(url);
                spriteCache.put(tileType, img);
                return img;
            }
        } catch (IOException ignored) {}
        // Reached when the resource is missing or the read throws; the null is cached so later
        // calls skip the lookup.
        spriteCache.put(tileType, null);
        return null;
    }
}
