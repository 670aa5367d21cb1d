/**
 * EnemyEntity — walks towards the player, jumps when blocked by a wall,
 * and has full physics collision.
 * Removed when hit by a ShotEntity or TurretBullet. Kills player on direct contact.
 */
public class EnemyEntity extends Entity {
    private Game game;

    private double velY = 0;
    private boolean onGround = false;

    private static final double SPEED       = 90;    // px/s horizontal
    private static final double GRAVITY     = 1800;  // px/s²
    private static final double JUMP_SPEED  = 680;   // px/s (initial upward velocity)
    private static final long   JUMP_COOLDOWN = 500; // ms between jump attempts

    private long lastJumpTime = 0;

    public EnemyEntity(Game game, String ref, int worldX, int worldY) {
        super(ref, worldX, worldY);
        this.game = game;
    }

    public void update(long delta, double playerWorldX, double playerWorldY) {
        double dt = delta / 1000.0;
        TileMap tm = game.getTileMap();

        // Falls back to a 64x64 box when there is no sprite, so collision checks still have a
        // size.
        int w = (sprite != null) ? sprite.getWidth()  : 64;
        int h = (sprite != null) ? sprite.getHeight() : 64;

        // ── gravity ──────────────────────────────────────────────────────────
        velY += GRAVITY * dt;
        y    += velY * dt;

        double feetY      = y + h;
        // Probes at least this frame's fall plus 8 px so a fast fall cannot skip a floor. For
        // example, velY 900 at dt 0.016 probes 22.4 px. The probe starts where the feet were
        // before this frame's fall, so a floor the fall went past is still found. It leaves out the
        // far edge, so the tops of a wall the enemy touches on its right are not floors.
        double lookAhead  = Math.abs(velY) * dt + 8;
        double floorY     = tm.solidFloorBelow(x, feetY - velY * dt, w - 1, lookAhead);

        // Snaps only while falling or resting, to a floor within the look-ahead below the feet.
        // Double.MAX_VALUE means no floor was found.
        if (velY >= 0 && floorY != Double.MAX_VALUE && floorY <= feetY + lookAhead) {
            y = floorY - h;
            velY = 0;
            onGround = true;
        } else if (velY > 0) {
            onGround = false;
        }

        // ceiling, leaving out the far edge like the floor
        if (velY < 0) {
            double ceil = tm.solidCeilingAbove(x, y, w - 1);
            // Double.MIN_VALUE means no ceiling. Otherwise the top is placed at the ceiling and
            // upward speed is cancelled.
            if (ceil != Double.MIN_VALUE) { y = ceil; velY = 0; }
        }

        // lethal tile
        if (tm.overlapsLethal(x + 2, y + 2, w - 4, h - 4)) {
            game.removeEntity(this);
            return;
        }

        // ── horizontal AI ────────────────────────────────────────────────────
        // face the player
        double distX = playerWorldX - (x + w / 2.0);
        dx = (distX > 0) ? SPEED : -SPEED;

        // ── jump if wall ahead of us (and on ground) ─────────────────────────
        long now = System.currentTimeMillis();
        // The cooldown stops repeated jumps against the same wall. It is timed by the system
        // clock, not by delta.
        if (onGround && (now - lastJumpTime) > JUMP_COOLDOWN) {
            boolean wallAhead = (dx > 0)
                ? tm.solidWallRight(x, y + 4, w, h - 8)
                : tm.solidWallLeft(x, y + 4, h - 8);
            if (wallAhead) {
                velY = -JUMP_SPEED;
                onGround = false;
                lastJumpTime = now;
            }
        }

        // ── horizontal collision ─────────────────────────────────────────────
        x += dx * dt;
        double bodyTop = y + 4;
        double bodyH   = h - 8;

        if (dx > 0 && tm.solidWallRight(x, bodyTop, w, bodyH)) {
            // Pushes the enemy flush against the left edge of the wall column found 2 px past its
            // right side.
            int col = TileMap.worldXToCol(x + w + 2);
            x = TileMap.colToWorldX(col) - w;
        } else if (dx < 0 && tm.solidWallLeft(x, bodyTop, bodyH)) {
            int col = TileMap.worldXToCol(x - 2);
            // Pushes the enemy flush against the right edge of the wall column found 2 px past its
            // left side.
            x = TileMap.colToWorldX(col + 1);
        }

        // ── stay in world bounds ──────────────────────────────────────────────
        if (x < 0) x = 0;
        // The world width is fixed at 1920 px here.
        if (x + w > 1920) x = 1920 - w;
    }

    @Override
    public void collidedWith(Entity other) {
        if (other instanceof ShipEntity) {
            game.notifyDeathWithCause("");
        }
        if (other instanceof ShotEntity || other instanceof TurretBullet) {
            game.removeEntity(this);
        }
    }
}
