/**
 * Entity created from an image path and start position that ignores every collision.
 */
public class Turret extends Entity {

    public Turret(String imagePath, int startX, int startY) {
        super(imagePath, startX, startY);
    }

    @Override
    public void collidedWith(Entity other) {
    }
}
