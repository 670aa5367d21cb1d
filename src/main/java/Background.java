/*
 * Loads the background sprite once from the class path at construction; any failure, including a
 * missing resource, leaves the image null.
 */
import java.awt.Image;

import javax.imageio.ImageIO;

/**
 * Background image; null when it cannot be loaded.
 */
public class Background {

    private Image image;

    public Background() {
        try {
            image = ImageIO.read(
                    getClass().getClassLoader().getResource("sprites/Bg1.png"));
        } catch (Exception e) {
            image = null;
        }
    }

    public Image getImage() { return image; }
}
