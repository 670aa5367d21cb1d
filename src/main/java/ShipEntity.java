/**
 * The player character.
 * Its own move() only moves horizontally and stops at the screen edges.
 */
public class ShipEntity extends Entity {
    private Game game;

    public ShipEntity(Game g, String ref, int x, int y) {
        super(ref, x, y);
        game = g;
    }

    @Override
    public void move(long delta) {
        // Stops at 10 px and 1860 px. A frame that starts past an edge skips moving entirely.
        if ((dx < 0) && (x < 10)) return;
        if ((dx > 0) && (x > 1860)) return;
        // move horizontally only, keeping dy unchanged
        double savedDy = dy;
        dy = 0;
        super.move(delta);
        dy = savedDy;
    }

    @Override
    public void collidedWith(Entity other) {
        if (other instanceof AlienEntity) game.notifyDeath();
    }
}
