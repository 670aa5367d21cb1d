/**
 * Requires java.desktop for AWT, Swing and ImageIO. Exports nothing.
 */
module spaceinvaders {
    requires java.desktop;
}
