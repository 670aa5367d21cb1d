import java.awt.Color;
import java.awt.Graphics;

/**
 * Turret projectile. x and y are the centre of the drawn circle.
 */
public class TurretBullet extends Entity {

    private Game     game;
    /**
     * Once set, later collisions are ignored, so a bullet kills at most once.
     */
    private boolean  used   = false;

    // radius of the drawn bullet
    public static final int RADIUS = 8;

    public TurretBullet(Game g, double worldX, double worldY, double velX, double velY) {
        super("sprites/shot.png", (int)worldX, (int)worldY);
        this.game = g;
        this.dx   = velX;
        this.dy   = velY;
    }

    @Override
    public void move(long delta) {
        super.move(delta);
    }

    @Override
    public void draw(Graphics g) {
        // draw a clean filled circle so size is ALWAYS small in-frame
        // regardless of the loaded sprite asset dimensions
        g.setColor(new Color(255, 120, 0));
        // A 16 px orange circle with an 8 px core, centred on x and y.
        g.fillOval((int)x - RADIUS, (int)y - RADIUS, RADIUS * 2, RADIUS * 2);
        g.setColor(new Color(255, 220, 100));
        g.fillOval((int)x - 4, (int)y - 4, 8, 8);
    }

    @Override
    public void collidedWith(Entity other) {
        if (used) return;
        if (other instanceof ShipEntity) {
            // Set before removal and the death notice so a repeated collision in the same frame
            // returns early.
            used = true;
            game.removeEntity(this);
            game.notifyDeathWithCause("bullet");
        }
    }

    public boolean isUsed() { return used; }

    // removes the bullet without killing the player
    public void consume() { used = true; game.removeEntity(this); }
}
