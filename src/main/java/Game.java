/*
 * Runs a vertical climbing platformer in a fixed 1920x1080 window. The constructor builds the
 * frame, loads the tile level and optional lava sprite, and then enters gameLoop, which does not
 * return while running is true. Each frame, gameLoop picks a drawing path from the state string;
 * in "playing", updateAndDraw applies physics, tile collisions, lethal tiles, coins, checkpoints,
 * rising lava, turrets and enemies, and then draws. The ship's coordinates are screen coordinates,
 * and the world scrolls by worldOffsetY, so a world y equals a screen y minus worldOffsetY. The
 * key listener runs on the AWT event thread, sets the flags the loop reads, and rebuilds state
 * through methods that lock the Game instance.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Drawn actively through a two-buffer BufferStrategy rather than paint(). Entities also call back
 * into it to report deaths, wins and removals.
 */
public class Game extends Canvas {

    /**
     * Screen size in pixels. SCREEN_W is also the horizontal bound used to discard bullets.
     */
    static final int SCREEN_W = 1920;
    static final int SCREEN_H = 1080;

    // total world height = 240 rows * 64px
    static final int WORLD_H = TileMap.ROWS * TileMap.TILE_SIZE;

    /**
     * Vertical units are px/s and px/s². A positive worldVelocityY raises worldOffsetY, which
     * moves the world down on screen so the ship climbs. From v = sqrt(2gh), the jump launches at
     * about 712 px/s and a bounce at exactly 960 px/s.
     */
    private static final double GRAVITY   = 1800.0;
    // jump launch speed (peak of about 141px)
    private static final double JUMP_IMPULSE  = Math.sqrt(2 * GRAVITY * 140.8);
    // bounce launch speed (peak of 256px)
    private static final double BOUNCE_IMPULSE = Math.sqrt(2 * GRAVITY * 256.0);
    /**
     * Minimum gap between two jumps, measured from the start of the last jump. It keeps the two
     * halves of a double jump at least 300 ms apart.
     */
    private static final long   JUMP_COOLDOWN = 300L;

    private static final double DASH_SPEED    = 1400.0; // px/s during dash
    private static final long   DASH_DURATION = 140L;   // ms dash lasts
    /**
     * The cooldown runs from the dash start, because lastDashTime is set when the dash begins.
     * With a 140 ms dash, the next dash is allowed about 460 ms after one ends.
     */
    private static final long   DASH_COOLDOWN = 600L;   // ms before next dash

    // turret firing interval

    private static final long TURRET_INTERVAL = 2000L;

    // input

    private boolean leftPressed, rightPressed, upPressed, spacePressed, ctrlPressed;

    // physics

    private double worldOffsetY    = 0.0;
    /**
     * Vertical speed in px/s. It is set outright by a jump or bounce, lowered by gravity each
     * frame, and zeroed on landing, at a ceiling or at the top camera lock.
     */
    private double worldVelocityY  = 0.0;
    private boolean onGround       = false;
    /**
     * Set by the key handler and cleared every frame. A press that arrives during the cooldown or
     * with no jumps left is dropped, not queued.
     */
    private boolean jumpRequested  = false;
    /**
     * Zero makes the first jump ready at once, because now minus zero is far above the cooldown.
     */
    private long    lastJumpTime   = 0;
    private int     jumpsLeft      = 2;   // resets on landing

    // dash state

    private boolean dashing        = false;
    /**
     * Horizontal dash speed, either +1400 or -1400 while dashing and 0 otherwise. A wall hit also
     * zeroes it.
     */
    private double  dashVelX       = 0.0;
    private long    dashStartTime  = 0;
    private long    lastDashTime   = 0;
    /**
     * Like jumpRequested, this is cleared every frame whether or not a dash started.
     */
    private boolean dashRequested  = false;

    // ice

    private boolean onIce          = false;
    /**
     * This value is kept only while standing on ice. Any frame spent off ice (in the air, on
     * normal ground or dashing into a normal branch) sets it back to 0, so momentum does not carry
     * off the ice.
     */
    private double  iceVelocityX   = 0.0; // lerped horizontal velocity on ice

    // state

    private String  state          = "start";
    /**
     * Holds "lava", "spike", an empty string from notifyDeath, or whatever cause a caller passes.
     * The death screen picks its tint from this value.
     */
    private String  deathCause     = "";

    // pause
    private boolean paused         = false;
    private boolean running        = true;

    /**
     * coins counts pickups in the current run. totalCoins is recounted from the map by countCoins.
     * A win from coins needs totalCoins above zero.
     */
    private int     coins          = 0;
    private int     totalCoins     = 0;

    // checkpoint: worldOffsetY saved when player grabs checkpoint
    private double  checkpointOffsetY = 0;
    /**
     * Decides whether respawn uses the saved offset and whether the HUD and death screen mention a
     * checkpoint. Only fullRestart clears it.
     */
    private boolean hasCheckpoint     = false;

    /**
     * Entities ask for removal through removeEntity while lists are being walked. The removals are
     * applied in batches after enemy updates and after collision checks.
     */
    private ArrayList<Entity> entities       = new ArrayList<>();
    private ArrayList<Entity> removeEntities = new ArrayList<>();

    /**
     * The ship lives in screen coordinates. Every other entity keeps world coordinates and is
     * shifted by worldOffsetY only while it is drawn or checked for collisions.
     */
    private Entity ship;
    /**
     * Horizontal walking speed in px/s. On ice the cap is 1.5 times this, which is 900 px/s.
     */
    private double moveSpeed          = 600.0;
    private int    alienCount         = 0;
    /**
     * Last fire time per turret, keyed by row * COLS + col so each tile has its own key. It is
     * cleared in initEntities, so a missing key reads as 0 and every turret fires on the first
     * frame after a restart.
     */
    private HashMap<Integer, Long> turretLastFire = new HashMap<>();

    private TileMap     tileMap;
    private LevelEditor levelEditor;
    /**
     * While true, updateAndDraw only draws the map and the editor, with no physics, and the key
     * handler sends keys to the editor.
     */
    private boolean     editorActive  = false;

    /**
     * World y of the lava surface. Smaller values are higher up, so rising lava means this value
     * falls. It starts at WORLD_H, the bottom of the world.
     */
    private double lavaWorldY  = WORLD_H; // lava rises from bottom, y increases
    /**
     * Stays null when the sprite is missing or fails to load. drawRisingLava then draws only the
     * translucent fill.
     */
    private Image  lavaImage;

    /**
     * Zero until the first fullRestart. The HUD is only drawn while playing, which comes after
     * that call.
     */
    private long gameStartTime = 0; // set on fullRestart, used for timer HUD

    private BufferStrategy strategy;
    private Background background;


    // construct

    public Game() {
        // The frame is packed and made visible before createBufferStrategy below. AWT needs the
        // canvas to be displayable before a buffer strategy can be created.
        JFrame container = new JFrame("Ascendant");
        JPanel panel = (JPanel) container.getContentPane();
        panel.setPreferredSize(new Dimension(SCREEN_W, SCREEN_H));
        // A null layout lets setBounds fix the canvas at exactly the screen size.
        panel.setLayout(null);
        setBounds(0, 0, SCREEN_W, SCREEN_H);
        panel.add(this);
        // Repaint events are ignored because gameLoop draws every frame itself.
        setIgnoreRepaint(true);
        container.pack();
        container.setResizable(false);
        container.setLocationRelativeTo(null);
        container.setVisible(true);

        container.addWindowListener(new WindowAdapter() {
            // Closing the window writes the level back to level.csv before the process exits.
            public void windowClosing(WindowEvent e) { tileMap.saveToFile("level.csv"); System.exit(0); }
        });

        tileMap = new TileMap();
        // The level must be loaded before countCoins, LevelEditor and initEntities, because each
        // of them reads the tile map.
        tileMap.loadFromFile("level.csv");
        // Must run after loading.
        countCoins();

        background = new Background();

        // lava.png is optional — if missing we draw a plain red fill
        try {
            URL lavaURL = getClass().getClassLoader().getResource("sprites/lava.png");
            if (lavaURL != null) lavaImage = ImageIO.read(lavaURL);
        } catch (Exception e) { lavaImage = null; }

        addKeyListener(new Keys());
        // The canvas needs keyboard focus to receive the key events that drive the whole game.
        requestFocus();

        // Two buffers: each frame draws into the back buffer, and show() flips it to the screen.
        createBufferStrategy(2);
        strategy = getBufferStrategy();

        // The editor always receives mouse events on the canvas. Its drawing and key handling are
        // used only while editorActive is true.
        levelEditor = new LevelEditor(tileMap);
        addMouseListener(levelEditor);
        addMouseMotionListener(levelEditor);
        addMouseWheelListener(levelEditor);

        initEntities();
        // gameLoop blocks here for as long as running is true, so the constructor, and main's new
        // Game(), do not return while the game runs.
        gameLoop();
    }


    // init

    // Synchronized with updateAndDraw and drawEntities: key presses rebuild the entities on the
    // AWT event thread while the loop's thread goes through them.
    private synchronized void initEntities() {
        // Rebuilds the list from scratch, so all enemies and in-flight bullets from the previous
        // run are discarded.
        entities.clear();
        turretLastFire.clear();

        int shipX, shipY;

        // Fixed start position in screen pixels. resetPhysics uses the same y of 842 to place the
        // world so the feet land on the start row.
        shipX = 944;
        shipY = 842;

        ship = new ShipEntity(this, "sprites/baller.png", shipX, shipY);
        entities.add(ship);

        // enemy spawns placed by editor
        for (int[] pos : tileMap.getEnemyPositions()) {
            // Each spawn is a {row, col} pair, converted to world pixels, so enemies start in
            // world coordinates.
            int wx = (int) TileMap.colToWorldX(pos[1]);
            int wy = (int) TileMap.rowToWorldY(pos[0]);
            entities.add(new EnemyEntity(this, "sprites/enemyball.png", wx, wy));
        }
    }

    /**
     * Full scan of every tile. It must run again whenever the map changes, as it does when the
     * editor closes, or the win count will be stale.
     */
    private void countCoins() {
        totalCoins = 0;
        for (int r = 0; r < TileMap.ROWS; r++)
            for (int c = 0; c < TileMap.COLS; c++)
                if (tileMap.getTile(r, c) == TileMap.COIN) totalCoins++;
    }


    // entity callbacks

    public void notifyAlienKilled() {
        // The win check uses the count after the decrement. Each kill speeds up every remaining
        // AlienEntity by 4%, so a speed of 100 becomes 104 and then about 108.2.
        if (--alienCount == 0) notifyWin();
        for (Entity e : entities)
            if (e instanceof AlienEntity)
                e.setHorizontalMovement(e.getHorizontalMovement() * 1.04);
    }

    public void updateLogic()                { }
    /**
     * Removal is deferred to keep lists stable during iteration. updateAndDraw applies it later.
     */
    public void removeEntity(Entity e)       { removeEntities.add(e); }
    public TileMap getTileMap()              { return tileMap; }

    /**
     * An empty cause falls through to the neutral grey tint on the death screen.
     */
    public void notifyDeath()                { notifyDeathWithCause(""); }

    public void notifyDeathWithCause(String cause) {
        deathCause = cause;
        // On the next frame, gameLoop stops calling updateAndDraw and draws the death screen. The
        // map stays at the last offset.
        state      = "dead";
    }
    public void notifyWin()                  { state = "win"; }


    // game loop
    public void gameLoop() {
        // Wall-clock timing. delta is passed in real milliseconds to entity movement, while dt,
        // capped at 0.05 s, drives the physics.
        long lastLoop = System.currentTimeMillis();
        while (running) {
            long now   = System.currentTimeMillis();
            long delta = now - lastLoop;
            lastLoop   = now;
            // After a 500 ms stall, gravity and lava advance only 50 ms, but entities that move by
            // delta still move the full 500 ms.
            double dt  = Math.min(delta / 1000.0, 0.05); // cap dt to 50ms

            // A new graphics context is taken each frame. It is disposed and the buffer is shown
            // at the end of the loop body.
            Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            drawBackground(g);

            // An unknown state string matches no case and leaves only the background on screen.
            switch (state) {
                case "start":
                    tileMap.draw(g, worldOffsetY, now);
                    drawStartScreen(g, now);
                    break;
                case "playing":
                    // Pausing only affects "playing". Nothing moves, and timers based on now, such
                    // as turret fire and the HUD clock, keep running.
                    if (paused) {
                        // draw a frozen frame so the pause overlay sits on top
                        tileMap.draw(g, worldOffsetY, now);
                        drawEntities(g);
                        drawHUD(g, now);
                        if (editorActive) drawEditorOverlay(g, now);
                        drawPauseOverlay(g);
                    } else {
                        updateAndDraw(g, delta, dt, now);
                    }
                    break;
                case "dead":
                    tileMap.draw(g, worldOffsetY, now);
                    drawDeathScreen(g, now);
                    break;
                case "win":
                    tileMap.draw(g, worldOffsetY, now);
                    drawWinScreen(g, now);
                    break;
            }

            g.dispose();
            strategy.show();
            // A short sleep between frames. The real frame rate also depends on how long drawing
            // takes.
            try { Thread.sleep(8); } catch (Exception e) { }
        }
    }

    /**
     * The editor is given the current scroll so it draws at the same place as the map. Any scroll
     * change it has built up is then added to worldOffsetY.
     */
    private void drawEditorOverlay(Graphics g, long now) {
        levelEditor.setWorldOffsetY(worldOffsetY);
        levelEditor.draw(g, now);
        double delta = levelEditor.consumePendingDelta();
        if (delta != 0) worldOffsetY += delta;
        levelEditor.consumeLevelSwitch(); // flush unused flag
    }

    /**
     * Locks the Game instance so the key thread's rebuilds, such as initEntities, respawn and the
     * editor close, cannot run in the middle of a frame.
     */
    private synchronized void updateAndDraw(Graphics2D g, long delta, double dt, long now) {

        // With the editor open, the physics is frozen and entities are neither moved nor drawn.
        if (editorActive) {
            tileMap.draw(g, worldOffsetY, now);
            drawEditorOverlay(g, now);
            return;
        }

        // Without a sprite, the ship is treated as a 64x64 box for every collision below.
        int shipH = (ship.sprite != null) ? ship.sprite.getHeight() : 64;
        int shipW = (ship.sprite != null) ? ship.sprite.getWidth()  : 64;

        // ── dash trigger ─────────────────────────────────────────────────────
        boolean dashReady = (now - lastDashTime) >= DASH_COOLDOWN;
        // The dash direction is the right key first, then the left key, then the sign of the
        // current dx. A dx of 0 counts as right.
        if (dashRequested && !dashing && dashReady) {
            dashing       = true;
            dashStartTime = now;
            lastDashTime  = now;
            // dash direction based on held key
            double dir = rightPressed ? 1 : (leftPressed ? -1 : (ship.dx >= 0 ? 1 : -1));
            dashVelX      = dir * DASH_SPEED;
        }
        dashRequested = false;

        // end dash after duration
        if (dashing && (now - dashStartTime) > DASH_DURATION) {
            dashing  = false;
            dashVelX = 0.0;
        }

        // ── gravity + jump (disabled during dash) ────────────────────────────
        boolean jumpReady = (now - lastJumpTime) >= JUMP_COOLDOWN;
        // Velocity is set, not added to. A second jump made while falling restores the full upward
        // speed of about 712 px/s.
        if (jumpRequested && jumpsLeft > 0 && jumpReady) {
            worldVelocityY = JUMP_IMPULSE;
            onGround       = false;
            onIce          = false;
            jumpsLeft--;
            lastJumpTime   = now;
        }
        jumpRequested = false;

        // gravity suspended during dash for snappy feel
        if (!dashing) worldVelocityY -= GRAVITY * dt;

        // For example, at 712 px/s and dt 0.016, the offset grows by about 11.4 px, so the world
        // scrolls down and the ship rises.
        worldOffsetY += worldVelocityY * dt;

        // lock camera at world top — still lets a jump happen, just caps how far it goes
        if (worldOffsetY > 0) {
            worldOffsetY = 0;
            if (worldVelocityY > 0) worldVelocityY = 0;
        }

        // ── tile collisions ───────────────────────────────────────────────────
        double feetScreenY = ship.getY() + shipH;
        double headScreenY = ship.getY();
        double feetWorldY  = feetScreenY - worldOffsetY;
        double headWorldY  = headScreenY - worldOffsetY;
        double leftWorldX  = ship.getX();

        // ── wall collisions (horizontal) ──────────────────────────────────────
        double bodyTopWorldY = headWorldY + 4;
        double bodyH         = shipH - 8;

        // only clip wall if moving right or dashing
        if ((dashing || ship.dx > 0) && tileMap.solidWallRight(leftWorldX, bodyTopWorldY, shipW, bodyH)) {
            int col    = TileMap.worldXToCol(leftWorldX + shipW + 2);
            ship.x     = TileMap.colToWorldX(col) - shipW;
            if (dashing) { dashing = false; dashVelX = 0; }
            ship.setHorizontalMovement(0); // zero dx so entity.move() stays consistent
        }
        // only clip wall if moving left or dashing
        if ((dashing || ship.dx < 0) && tileMap.solidWallLeft(leftWorldX, bodyTopWorldY, bodyH)) {
            // This mirrors the right-wall case. The ship's left edge moves to the right edge of
            // the wall column, which is the left edge of col + 1.
            int col    = TileMap.worldXToCol(leftWorldX - 2);
            ship.x     = TileMap.colToWorldX(col + 1);
            if (dashing) { dashing = false; dashVelX = 0; }
            ship.setHorizontalMovement(0); // zero dx so entity.move() stays consistent
        }

        // Floor search reaches at least 38.4 px, and further when falling fast, so a big step
        // can't skip a floor. Falling at 1200 px/s with dt 0.05 gives 1200*0.05*1.5+4 = 94 px.
        // It starts where the feet were before this frame's step, so a floor the step went past
        // (even a resting ship's 4.5 px at dt 0.05) is still found. Like the ceiling below, it
        // comes after the walls and leaves out the far edge, so a touched wall's tops are no floors.
        double lookAhead = Math.max(38.4, Math.abs(worldVelocityY) * dt * 1.5 + 4.0);
        double floorWorldY = tileMap.solidFloorBelow(ship.x, feetWorldY + worldVelocityY * dt, shipW - 1, lookAhead);

        // Double.MAX_VALUE means no floor was found. Only a falling or resting ship snaps to a
        // floor within the look-ahead below its feet.
        if (worldVelocityY <= 0 && floorWorldY != Double.MAX_VALUE && floorWorldY <= feetWorldY + lookAhead) {
            // Choosing this offset makes the feet's world y equal the floor. For example, feet at
            // screen 906 and a floor at world 1000 give an offset of -94.
            worldOffsetY  = feetScreenY - floorWorldY;
            feetWorldY    = floorWorldY; // keep local var in sync with the snapped position
            // The tile type is read at the snapped feet, so it belongs to the floor that was just
            // landed on.
            int floorType = tileMap.floorTypeBelow(ship.x, feetWorldY, shipW - 1);
            onGround      = true;
            jumpsLeft     = 2; // reset double jump on any landing
            // A bounce tile turns the landing into a 960 px/s launch. In that branch, onIce keeps
            // its previous value.
            if (tileMap.isBounce(floorType)) {
                worldVelocityY = BOUNCE_IMPULSE;
                onGround       = false;
                jumpsLeft      = 2; // bounce also refreshes jumps
            } else {
                worldVelocityY = 0;
                onIce          = tileMap.isIce(floorType);
            }
        } else if (worldVelocityY < 0) {
            // This only runs while moving down. At exactly zero velocity with no floor found, such
            // as when held at the top camera lock, the flags stay as they were.
            onGround = false;
            onIce    = false;
        }

        // ceiling: probed from where the head was before this frame's step, so a tile bottom the
        // step went past is still found. It comes after the walls and leaves out the far edge, so
        // the column of a wall that the ship touches or was pushed into is not taken for one.
        if (worldVelocityY > 0) {
            double ceiling = tileMap.solidCeilingAbove(ship.x, headWorldY + worldVelocityY * dt, shipW - 1);
            // Double.MIN_VALUE (the smallest positive double) means no ceiling. A tile bottom
            // counts when it is no more than 2 px above the head, including bottoms the head has
            // already passed this frame.
            if (ceiling != Double.MIN_VALUE && ceiling >= headWorldY - 2) {
                // The head is placed right under the ceiling and the upward speed is cut to zero,
                // so gravity pulls the ship down from the next frame on.
                worldOffsetY   = headScreenY - ceiling;
                worldVelocityY = 0;
            }
        }

        // ── lethal tiles (lava / spikes) ──────────────────────────────────────
        double inset = 3;
        // The lethal hitbox is inset 3 px on each side, so a 64 px ship tests a 58 px box. It uses
        // the feet after any floor snap.
        double lx = leftWorldX + inset,    ly = feetWorldY - shipH + inset;
        int    lw = shipW - (int)(inset*2), lh = shipH - (int)(inset*2);
        if (tileMap.overlapsLethal(lx, ly, lw, lh)) {
            // A spike under the feet in the middle column does not kill when the tile map reports
            // its top as safe and the ship is not rising. In that case the frame continues as
            // normal.
            int midCol  = TileMap.worldXToCol(lx + lw / 2.0);
            int feetRow = TileMap.worldYToRow(feetWorldY);
            int tile    = tileMap.getTile(feetRow, midCol);
            boolean safeSpike = (tile == TileMap.SPIKE)
                    && tileMap.isSpikeTopSafe(feetWorldY, feetRow)
                    && worldVelocityY <= 0;
            if (!safeSpike) {
                // Cause is lava when any tile the hitbox overlaps is lava, spike
                // otherwise. Returning here skips movement and drawing for this frame.
                boolean lava = false;
                for (int r = TileMap.worldYToRow(ly); r <= TileMap.worldYToRow(ly + lh); r++)
                    for (int c = TileMap.worldXToCol(lx); c <= TileMap.worldXToCol(lx + lw); c++)
                        if (tileMap.getTile(r, c) == TileMap.LAVA) lava = true;
                notifyDeathWithCause(lava ? "lava" : "spike");
                return;
            }
        }

        // ── coin pickup ───────────────────────────────────────────────────────
        if (tileMap.checkAndCollectCoin(leftWorldX, feetWorldY - shipH, shipW, shipH)) {
            coins++;
            if (totalCoins > 0 && coins >= totalCoins) { notifyWin(); }
        }

        // ── checkpoint ───────────────────────────────────────────────────────
        int cpRow = tileMap.checkpointRow(leftWorldX, feetWorldY - shipH, shipW, shipH);
        if (cpRow >= 0) {
            checkpointOffsetY = worldOffsetY;
            hasCheckpoint     = true;
        }

        // ── rising lava ───────────────────────────────────────────────────────
        lavaWorldY -= 25.0 * dt; // rises at 25px/s
        // Death comes as soon as the feet reach the lava surface, before turrets, movement or
        // drawing run for this frame.
        if (feetWorldY >= lavaWorldY) { notifyDeathWithCause("lava"); return; }
        
        // ── turrets ───────────────────────────────────────────────────────────
        double playerCX = leftWorldX + shipW / 2.0;
        double playerCY = feetWorldY - shipH / 2.0;
        // Bullets fire before they move, so a new shot also takes its first step in this frame.
        fireTurretBullets(now, playerCX, playerCY);
        moveBullets(delta);
        
        // enemies follow the player
        for (Entity e : new ArrayList<>(entities))
            if (e instanceof EnemyEntity)
                ((EnemyEntity) e).update(delta, playerCX, playerCY);

        // Removals asked for by bullets and enemies during their updates take effect before the
        // ship moves.
        entities.removeAll(removeEntities);
        removeEntities.clear();

        // ── horizontal movement ───────────────────────────────────────────────
        if (dashing) {
            // dash overrides horizontal movement
            ship.setHorizontalMovement(dashVelX);
        } else if (onIce) {
            // ice: lerp velocity toward held direction, preserve momentum
            if (leftPressed  && !rightPressed) iceVelocityX -= 1200 * dt;
            // Ice speeds up at 1200 px/s² toward the held key and stays within ±900 px/s. The 0.2%
            // damping is applied per frame, not scaled by dt. For example, holding right from rest
            // at dt 0.016 gives 19.2, then 19.16.
            if (rightPressed && !leftPressed)  iceVelocityX += 1200 * dt;
            // clamp to max speed
            iceVelocityX = Math.max(-moveSpeed * 1.5, Math.min(moveSpeed * 1.5, iceVelocityX));
            // slow natural deceleration when nothing held (ice has inertia)
            iceVelocityX *= (1.0 - 0.002);
            ship.setHorizontalMovement(iceVelocityX);
        } else {
            // Leaving ice drops any sliding speed, so normal ground moves at a flat ±600 px/s, or
            // 0 when both keys or neither are held.
            iceVelocityX = 0;
            double hm = 0;
            if (leftPressed  && !rightPressed) hm = -moveSpeed;
            if (rightPressed && !leftPressed)  hm =  moveSpeed;
            ship.setHorizontalMovement(hm);
        }
        // The ship moves by real elapsed milliseconds, using the horizontal speed set just above.
        ship.move(delta);

        // ── draw ──────────────────────────────────────────────────────────────
        tileMap.draw(g, worldOffsetY, now);

        // rising lava drawn over tiles
        drawRisingLava(g);

        // drawEntities holds the same lock this method already holds, so the re-entry is allowed.
        drawEntities(g);

        // Other entities are shifted into screen coordinates to match the ship, and shifted back
        // after the checks. Each pair is tested once and both sides are told of a hit.
        for (Entity e : entities)
            if (!(e instanceof ShipEntity)) e.y += worldOffsetY;

        // collision detection
        for (int i = 0; i < entities.size(); i++)
            for (int j = i + 1; j < entities.size(); j++) {
                Entity a = entities.get(i), b = entities.get(j);
                if (a.collidesWith(b)) { a.collidedWith(b); b.collidedWith(a); }
            }

        for (Entity e : entities)
            if (!(e instanceof ShipEntity)) e.y -= worldOffsetY;

        // Collisions can queue removals, such as spent bullets, and these are applied before the
        // next frame.
        entities.removeAll(removeEntities);
        removeEntities.clear();

        // The HUD is drawn last, so it sits above the lava and the entities.
        drawHUD(g, now);
        if (editorActive) drawEditorOverlay(g, now);
    }


    // bullet movement + solid tile collision

    private void moveBullets(long delta) {
        // Bullets are kept in world coordinates. A bullet more than 200 px outside the screen
        // width or the world height is consumed.
        for (Entity e : entities) {
            if (!(e instanceof ShotEntity)) continue;
            ShotEntity b = (ShotEntity) e;
            if (b.isUsed()) continue;
            if (b.x < -200 || b.x > SCREEN_W + 200 ||
                b.y < -200 || b.y > WORLD_H + 200) {
                b.consume(); continue;
            }
            // The tile is looked up at the bullet's point. Turret tiles are let through, so a shot
            // spawned inside its own turret's tile is not stopped at once.
            int hitTile = tileMap.getTile(TileMap.worldYToRow(b.y), TileMap.worldXToCol(b.x));
            if (tileMap.isSolid(hitTile) && hitTile != TileMap.TURRET_TILE) { b.consume(); }
            else { b.move(delta); }
        }
    }


    // turrets

    private void fireTurretBullets(long now, double playerX, double playerY) {
        // Every turret in the map fires on its own 2 s timer, however far it is from the player.
        for (int[] pos : tileMap.getTurretPositions()) {
            int id = pos[0] * TileMap.COLS + pos[1];
            if ((now - turretLastFire.getOrDefault(id, 0L)) < TURRET_INTERVAL) continue;
            turretLastFire.put(id, now);
            // Shots start 32 px in from the turret tile's corner and aim at the player's centre,
            // truncated to whole pixels.
            double tx = TileMap.colToWorldX(pos[1]) + 32.0;
            double ty = TileMap.rowToWorldY(pos[0]) + 32.0;
            entities.add(new ShotEntity(this, "sprites/shot.png",
                (int) tx, (int) ty, (int) playerX, (int) playerY));
        }
    }


    // drawing

    private void drawBackground(Graphics g) {
        // The image is stretched to the full world height and drawn at the current offset, so it
        // scrolls with the level. Without it, a dark fill covers the screen.
        if (background.getImage() != null)
            g.drawImage(background.getImage(), 0, (int)worldOffsetY, SCREEN_W, WORLD_H, null);
        else { g.setColor(new Color(15, 15, 25)); g.fillRect(0, 0, SCREEN_W, SCREEN_H); }
    }

    /**
     * With the editor open, nothing is drawn. Non-ship entities are shifted to screen y for the
     * draw and then restored.
     */
    private synchronized void drawEntities(Graphics g) {
        for (Entity e : entities) {
            if (editorActive) continue;
            if (e instanceof ShipEntity) e.draw(g);
            else { e.y += worldOffsetY; e.draw(g); e.y -= worldOffsetY; }
        }
    }

    private void drawRisingLava(Graphics g) {
        // Converts world to screen. For example, lava at world 15000 with an offset of -14200 sits
        // at screen y 800, so the fill covers rows 800 to 1080.
        int screenY = (int)(lavaWorldY + worldOffsetY);
        if (screenY >= SCREEN_H) return; // lava hasn't risen onto screen yet
        // Once the lava is above the screen top, the fill starts at 0 and covers the whole screen.
        int topY = Math.max(0, screenY);
        g.setColor(new Color(220, 60, 20, 210));
        g.fillRect(0, topY, SCREEN_W, SCREEN_H - topY);
        if (lavaImage != null)
            g.drawImage(lavaImage, 0, screenY, SCREEN_W, SCREEN_H, null);
    }

    // ── start screen ──────────────────────────────────────────────────────────

    private void drawStartScreen(Graphics g, long now) {

        // near-opaque dark background
        g.setColor(new Color(28, 28, 28, 235));
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        // title bar
        g.setColor(new Color(90, 90, 90));
        g.fillRect(0, 260, SCREEN_W, 2);

        g.setFont(new Font("Arial", Font.PLAIN, 96));
        String title = "ASCENDANT";
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(210, 210, 210));
        // Text is centred by subtracting its measured width from the screen width and halving the
        // rest.
        g.drawString(title, (SCREEN_W - fm.stringWidth(title)) / 2, 220);

        g.setFont(new Font("Arial", Font.PLAIN, 24));
        g.setColor(new Color(130, 130, 130));
        String sub = "a climbing platformer";
        g.drawString(sub, (SCREEN_W - g.getFontMetrics().stringWidth(sub)) / 2, 268);

        // Two 580 px panels at x 340 and 980 leave a 60 px gap between them.
        int pY = 300, pH = 490, pW = 580, lX = 340, rX = 980;
        drawPanel(g, lX, pY, pW, pH);
        drawPanel(g, rX, pY, pW, pH);

        // left - controls
        g.setFont(new Font("Arial", Font.PLAIN, 18));
        g.setColor(new Color(160, 160, 160));
        g.drawString("controls", lX + 24, pY + 32);
        g.setColor(new Color(70, 70, 70));
        g.fillRect(lX + 24, pY + 40, pW - 48, 1);

        // These are display text only. The keys that actually work are decided in Keys.
        String[][] ctrl = {
            {"left / right",  "move"},
            {"up",            "jump  (double jump)"},
            {"space",         "dash"},
            {"p",             "pause"},
            {"e",             "level editor  (in-game only)"},
            {"w / s",         "pan editor view"},
            {"ctrl+s",        "save  (editor)"},
            {"esc",           "quit"},
        };
        int cy = pY + 68;
        for (String[] row : ctrl) {
            g.setFont(new Font("Courier New", Font.PLAIN, 16));
            g.setColor(new Color(190, 190, 190));
            g.drawString(row[0], lX + 28, cy);
            g.setFont(new Font("Arial", Font.PLAIN, 16));
            g.setColor(new Color(110, 110, 110));
            g.drawString(row[1], lX + 230, cy);
            cy += 32;
        }

        // right - tile types
        g.setFont(new Font("Arial", Font.PLAIN, 18));
        g.setColor(new Color(160, 160, 160));
        g.drawString("tile types", rX + 24, pY + 32);
        g.setColor(new Color(70, 70, 70));
        g.fillRect(rX + 24, pY + 40, pW - 48, 1);

        // Each row holds a tile type number, a label, a fallback colour and a description. The
        // number is also used to look up the tile sprite.
        Object[][] tiles = {
            {1,  "solid",       new Color(80, 80, 200),   "stand on it"},
            {2,  "lava",        new Color(220, 60, 20),   "instant death"},
            {3,  "ice",         new Color(160, 230, 255), "slippery"},
            {4,  "bounce",      new Color(50, 220, 80),   "launches you up"},
            {5,  "coin",        new Color(255, 215, 0),   "collect all to win"},
            {6,  "spike",       new Color(180, 30, 30),   "lethal  (safe on top)"},
            {7,  "checkpoint",  new Color(130, 80, 200),  "saves respawn point"},
            {8,  "turret",      new Color(200, 80, 0),    "fires at you"},
            {9,  "fake ground", new Color(100, 80, 60),   "visual only"},
            {10, "enemy spawn", new Color(200, 50, 200),  "enemy spawns here"},
        };

        int ty = pY + 68;
        for (Object[] row : tiles) {
            int tileType = (Integer) row[0];

            // sprite if loaded, colour square as fallback
            Image tileImg = tileMap.getTileImage(tileType);
            if (tileImg != null) {
                g.drawImage(tileImg, rX + 28, ty - 14, 20, 20, null);
            } else {
                g.setColor((Color) row[2]);
                g.fillRect(rX + 28, ty - 14, 20, 20);
                g.setColor(new Color(55, 55, 55));
                g.drawRect(rX + 28, ty - 14, 20, 20);
            }

            g.setFont(new Font("Arial", Font.PLAIN, 16));
            g.setColor(new Color(190, 190, 190));
            g.drawString((String) row[1], rX + 58, ty + 3);

            g.setColor(new Color(100, 100, 100));
            g.drawString((String) row[3], rX + 195, ty + 3);

            ty += 34;
        }

        // The prompt's alpha pulses between 0.4 and 1.0, which is 102 to 255 once scaled.
        // |sin(t/600)| repeats about every 1885 ms.
        float a = (float)(0.4 + 0.6 * Math.abs(Math.sin(now / 600.0)));
        g.setFont(new Font("Arial", Font.PLAIN, 26));
        g.setColor(new Color(200, 200, 200, (int)(a * 255)));
        String prompt = "press any key to begin";
        g.drawString(prompt, (SCREEN_W - g.getFontMetrics().stringWidth(prompt)) / 2, pY + pH + 60);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(new Color(38, 38, 38, 220));
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(new Color(65, 65, 65));
        g.drawRoundRect(x, y, w, h, 10, 10);
    }

    // ── death screen ──────────────────────────────────────────────────────────

    private void drawDeathScreen(Graphics g, long now) {
        // colour tint depends on what killed the player
        Color tint = deathCause.equals("lava")   ? new Color(180, 30,  0,   210) :
                        (deathCause.equals("spike")  ? new Color(120, 0,   0,   210) :
                        (deathCause.equals("bullet") ? new Color(0,   60, 60,   210) :
                                                       new Color(20,  20, 20,   210)));
        // The tint is chosen from deathCause: "lava", "spike" and "bullet" each have their own
        // colour, and any other cause gets dark grey.
        g.setColor(tint);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        g.setFont(new Font("Arial", Font.PLAIN, 100));
        FontMetrics fm = g.getFontMetrics();
        String title = "You died";
        g.setColor(new Color(0, 0, 0, 120));
        // A translucent copy is drawn 4 px right and down first, which gives the title a drop
        // shadow.
        g.drawString(title, (SCREEN_W - fm.stringWidth(title)) / 2 + 4, 404);
        g.setColor(new Color(210, 210, 210));
        g.drawString(title, (SCREEN_W - fm.stringWidth(title)) / 2, 400);

        // coin count in smaller text below
        g.setFont(new Font("Arial", Font.PLAIN, 22));
        g.setColor(new Color(160, 160, 160));
        // This reads, for example, "coins: 3 / 10". A map with no coins shows only "coins: 3".
        String scoreStr = "coins: " + coins + (totalCoins > 0 ? " / " + totalCoins : "");
        g.drawString(scoreStr, (SCREEN_W - g.getFontMetrics().stringWidth(scoreStr)) / 2, 510);

        // Shown under the same flag respawn uses, so it matches where the player will reappear.
        if (hasCheckpoint) {
            g.setFont(new Font("Arial", Font.PLAIN, 20));
            g.setColor(new Color(130, 110, 170));
            String cp = "respawning from last checkpoint";
            g.drawString(cp, (SCREEN_W - g.getFontMetrics().stringWidth(cp)) / 2, 548);
        }

        float a = (float)(0.4 + 0.6 * Math.abs(Math.sin(now / 600.0)));
        g.setFont(new Font("Arial", Font.PLAIN, 24));
        g.setColor(new Color(200, 200, 200, (int)(a * 255)));
        String pr = "press any key to continue";
        g.drawString(pr, (SCREEN_W - g.getFontMetrics().stringWidth(pr)) / 2, 620);
    }

    // ── win screen ────────────────────────────────────────────────────────────

    private void drawWinScreen(Graphics g, long now) {
        // neutral dark overlay
        g.setColor(new Color(22, 22, 22, 230));
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        g.setFont(new Font("Arial", Font.PLAIN, 96));
        FontMetrics fm = g.getFontMetrics();
        String title = "summit reached";
        g.setColor(new Color(60, 60, 60, 180));
        g.drawString(title, (SCREEN_W - fm.stringWidth(title)) / 2 + 4, 384);
        g.setColor(new Color(215, 215, 215));
        g.drawString(title, (SCREEN_W - fm.stringWidth(title)) / 2, 380);

        g.setFont(new Font("Arial", Font.PLAIN, 26));
        g.setColor(new Color(175, 155, 80));
        String scoreStr = "coins: " + coins + (totalCoins > 0 ? " / " + totalCoins : "");
        g.drawString(scoreStr, (SCREEN_W - g.getFontMetrics().stringWidth(scoreStr)) / 2, 460);

        float a = (float)(0.4 + 0.6 * Math.abs(Math.sin(now / 600.0)));
        g.setFont(new Font("Arial", Font.PLAIN, 24));
        g.setColor(new Color(200, 200, 200, (int)(a * 255)));
        String pr = "press any key to play again";
        g.drawString(pr, (SCREEN_W - g.getFontMetrics().stringWidth(pr)) / 2, 540);
    }

    // ── pause overlay ─────────────────────────────────────────────────────────

    private void drawPauseOverlay(Graphics g) {
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        g.setFont(new Font("Arial", Font.PLAIN, 64));
        g.setColor(new Color(190, 190, 190));
        String s = "paused";
        g.drawString(s, (SCREEN_W - g.getFontMetrics().stringWidth(s)) / 2, 540);

        g.setFont(new Font("Arial", Font.PLAIN, 22));
        g.setColor(new Color(110, 110, 110));
        String sub = "p to resume";
        g.drawString(sub, (SCREEN_W - g.getFontMetrics().stringWidth(sub)) / 2, 592);
    }

    // ── hud ───────────────────────────────────────────────────────────────────

    private void drawHUD(Graphics g, long now) {
        g.setFont(new Font("Arial", Font.PLAIN, 22));
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRoundRect(14, 14, 220, 36, 8, 8);
        g.setColor(new Color(200, 180, 60));
        g.drawString("coins  " + coins + (totalCoins > 0 ? " / " + totalCoins : ""), 24, 38);

        // checkpoint indicator
        if (hasCheckpoint) {
            g.setFont(new Font("Arial", Font.PLAIN, 16));
            g.setColor(new Color(0, 0, 0, 120));
            g.fillRoundRect(14, 56, 170, 26, 6, 6);
            g.setColor(new Color(150, 120, 210));
            g.drawString("checkpoint saved", 22, 74);
        }

        // timer - top right during gameplay
        long elapsed = now - gameStartTime;
        // For example, 125000 ms gives 125 s, which shows as "02:05". Minutes have no upper limit.
        int totalSecs = (int)(elapsed / 1000);
        int mins = totalSecs / 60;
        int secs = totalSecs % 60;
        String timerStr = String.format("%02d:%02d", mins, secs);
        g.setFont(new Font("Arial", Font.PLAIN, 22));
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRoundRect(SCREEN_W - 160, 14, 140, 36, 8, 8);
        g.setColor(new Color(200, 200, 200));
        g.drawString(timerStr, SCREEN_W - 130, 38);

        if (onIce) {
            g.setFont(new Font("Arial", Font.PLAIN, 14));
            g.setColor(new Color(150, 220, 255, 200));
            // Drawn in screen coordinates just above the ship, because the ship's position is
            // already screen-space.
            g.drawString("ice", ship.getX() + 8, ship.getY() - 26);
        }

        g.setFont(new Font("Arial", Font.PLAIN, 13));
        g.setColor(new Color(90, 90, 90));
        g.drawString("e=editor  p=pause", SCREEN_W - 200, SCREEN_H - 12);
    }


    // ── reset / respawn ───────────────────────────────────────────────────────

    private void resetPhysics(boolean fromCheckpoint) {
        // Prints the negated checkpoint offset and the current lava level to standard output on
        // every reset.
        System.out.println(-checkpointOffsetY);
        System.out.println(lavaWorldY);
        // Lava is pushed back down on every reset. Back at a checkpoint at offset -5000, lava at or
        // above world y 5908 counts as close and drops 4000 px. Back at the start, lava at or above
        // 14719 returns to the world bottom. Anything else drops 300 px.
        if (fromCheckpoint && lavaWorldY <= 908.0 - checkpointOffsetY) { // lava close to player
            lavaWorldY += 4000.0;
        } 
        else if (lavaWorldY <= 230 * TileMap.TILE_SIZE - 1 && !fromCheckpoint) { // lava above the start + reset to the start
            lavaWorldY = WORLD_H;
        }
        else { // lava not close to player
            lavaWorldY += 300.0;
        }

        // The lava is never pushed below the bottom of the world.
        if (lavaWorldY >= WORLD_H) {
            lavaWorldY = WORLD_H;
        }


        if (fromCheckpoint) {
            worldOffsetY = checkpointOffsetY;
        } else {
            int shipH  = (ship != null && ship.sprite != null) ? ship.sprite.getHeight() : 64;
            int shipSY = 842;
            // This offset puts the feet at world y 229 * TILE_SIZE. With a 64 px ship, feet at
            // screen 906 give an offset of 906 - 14656 = -13750.
            worldOffsetY = shipSY + shipH - 229 * TileMap.TILE_SIZE;
        }
        // All motion, dash state and held-key flags are cleared, so a key held through death or
        // the editor does not keep steering. lastJumpTime of 0 makes a jump ready at once.
        worldVelocityY  = 0;
        onGround        = false;
        onIce           = false;
        iceVelocityX    = 0;
        jumpRequested   = false;
        lastJumpTime    = 0;
        jumpsLeft       = 2;
        dashing         = false;
        dashVelX        = 0;
        dashRequested   = false;
        spacePressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
    }

    /**
     * Coins collected so far and the map's taken coins are kept. The ship returns to the
     * checkpoint if one was grabbed, otherwise to the start. Physics is reset before entities are
     * rebuilt.
     */
    private synchronized void respawn() {
        resetPhysics(hasCheckpoint);
        state = "playing";
        initEntities();
    }

    /**
     * Clears the checkpoint, restarts the HUD clock, resets coins both in the count and on the
     * map, and returns to the start position.
     */
    private synchronized void fullRestart() {
        hasCheckpoint     = false;
        checkpointOffsetY = 0;
        gameStartTime     = System.currentTimeMillis();
        resetPhysics(false);
        coins = 0;
        tileMap.resetCoins();
        state = "playing";
        initEntities();
    }


    // ── input ─────────────────────────────────────────────────────────────────

    private class Keys extends KeyAdapter {
        /**
         * Runs on the AWT event thread. Only the rebuilds (fullRestart, respawn and the
         * editor-close block) take the game's lock.
         */
        public void keyPressed(KeyEvent e) {
            int kc = e.getKeyCode();

            // Ctrl is tracked apart from other keys, so editor shortcuts can check it.
            if (kc == KeyEvent.VK_CONTROL) { ctrlPressed = true; return; }

            // While the editor is open, every key except E and Ctrl goes to the editor, and
            // gameplay input is ignored.
            if (editorActive) {
                if (kc == KeyEvent.VK_E) {
                    // close editor and go back to main game
                    // Closing the editor saves, recounts coins, returns to the start position
                    // rather than a checkpoint, and rebuilds entities so new enemy spawns appear.
                    // It holds the game's lock, so the loop plays no frame between these steps.
                    synchronized (Game.this) {
                        editorActive = false;
                        tileMap.saveToFile("level.csv");
                        countCoins();
                        resetPhysics(false);
                        initEntities();
                    }
                } else {
                    levelEditor.handleKeyPressed(kc, ctrlPressed);
                }
                return;
            }

            // open level editor with E (only while playing)
            if (kc == KeyEvent.VK_E && state.equals("playing")) {
                // E opens the editor only in "playing". On the start, death and win screens, E
                // falls through and acts like any other key.
                editorActive = true;
                return;
            }

            // On these screens any key only changes state. The key itself is not applied, so
            // pressing Up on the death screen respawns without jumping.
            if (state.equals("start"))               { fullRestart(); return; }
            if (state.equals("dead"))                { respawn();     return; }
            if (state.equals("win"))                 { fullRestart(); return; }

            // gameplay input
            if (kc == KeyEvent.VK_LEFT)  leftPressed       = true;
            if (kc == KeyEvent.VK_RIGHT) rightPressed      = true;
            if (kc == KeyEvent.VK_UP)  { upPressed = true; jumpRequested = true; }
            if (kc == KeyEvent.VK_SPACE) { spacePressed = true; dashRequested = true; }
            // Pause toggles on each P press. It only affects drawing and updates while in
            // "playing".
            if (kc == KeyEvent.VK_P)    paused = !paused;
        }

        /**
         * Releases are handled in every state and are not sent to the editor, so held flags clear
         * even if the press was swallowed.
         */
        public void keyReleased(KeyEvent e) {
            int kc = e.getKeyCode();
            if (kc == KeyEvent.VK_CONTROL) { ctrlPressed    = false; return; }
            if (kc == KeyEvent.VK_LEFT)    leftPressed      = false;
            if (kc == KeyEvent.VK_RIGHT)   rightPressed     = false;
            if (kc == KeyEvent.VK_UP)      upPressed        = false;
            if (kc == KeyEvent.VK_SPACE)   spacePressed     = false;
        }

        public void keyTyped(KeyEvent e) {
            // System.exit here skips the save that windowClosing does.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) System.exit(0);
        }
    }

    /**
     * The main thread builds the game and stays inside its constructor, which makes it the game
     * loop's thread.
     */
    public static void main(String[] args) { new Game(); }
}
