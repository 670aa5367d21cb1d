import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * Base of every moving thing. x and y are in pixels, dx and dy in pixels per second. The sprite
 * is null when it cannot be loaded; its size is then taken as 64 by 64.
 */
public abstract class Entity {

    protected double x, y;
    protected double dx, dy;
    protected BufferedImage sprite;

    public Entity(String ref, int x, int y) {
        try {
            sprite = ImageIO.read(getClass().getClassLoader().getResource(ref));
        } catch (Exception e) {
            sprite = null;
        }
        this.x = x;
        this.y = y;
    }

    // delta is in milliseconds
    public void move(long delta) {
        x += dx * delta / 1000.0;
        y += dy * delta / 1000.0;
    }

    public void setHorizontalMovement(double dx) { this.dx = dx; }
    public double getHorizontalMovement()        { return dx; }

    public int getX() { return (int) x; }
    public int getY() { return (int) y; }

    public void draw(Graphics g) {
        if (sprite != null) g.drawImage(sprite, (int) x, (int) y, null);
    }

    public void doLogic() { }

    public boolean collidesWith(Entity other) {
        return bounds().intersects(other.bounds());
    }

    private Rectangle bounds() {
        int w = (sprite != null) ? sprite.getWidth()  : 64;
        int h = (sprite != null) ? sprite.getHeight() : 64;
        return new Rectangle((int) x, (int) y, w, h);
    }

    public abstract void collidedWith(Entity other);
}
