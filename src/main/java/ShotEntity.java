/**
 * Turret shot aimed at a target point: a TurretBullet whose velocity points from (x, y) towards
 * (targetX, targetY) at SPEED.
 */
public class ShotEntity extends TurretBullet {

    // px/s
    private static final double SPEED = 400;

    public ShotEntity(Game g, String ref, int x, int y, int targetX, int targetY) {
        super(g, x, y,
              SPEED * (targetX - x) / Math.hypot(targetX - x, targetY - y),
              SPEED * (targetY - y) / Math.hypot(targetX - x, targetY - y));
    }
}
