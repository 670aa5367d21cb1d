/**
 * Alien — moves sideways, asks the game to reverse at the screen edges and
 * steps down each time it reverses.
 */
public class AlienEntity extends Entity {
    private double moveSpeed = 75;
    private Game game;

    public AlienEntity(Game game, String ref, int x, int y) {
        super(ref, x, y);
        this.game = game;
        // Starts moving left at 75 px/s.
        dx = -moveSpeed;
    }

    @Override
    public void move(long delta) {
        // reverse at screen edges
        if ((dx < 0) && (x < 10))        { game.updateLogic(); }
        if ((dx > 0) && (x > 750))       { game.updateLogic(); }
        super.move(delta);
    }

    @Override
    public void doLogic() {
        // Runs when the game applies a requested reversal: flips direction and drops 10 px. Past y
        // 570 the aliens have reached the bottom.
        dx = -dx;
        y += 10;
        if (y > 570) game.notifyDeath();   // reached the bottom
    }

    @Override
    public void collidedWith(Entity other) {
    }
}
