/**
 * PlatformEntity — a static platform block.
 */
public class PlatformEntity extends Entity {

    public PlatformEntity(String ref, int x, int y) {
        super(ref, x, y);
    }

    /**
     * Contact has no effect on the platform.
     */
    @Override
    public void collidedWith(Entity other) {
    }
}
