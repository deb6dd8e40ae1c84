/*
 * Builds a looping background animation from the effect name tables and effectPack, and each frame
 * steps it and draws the current frame at the screen's top-left corner, whatever position paint is
 * given.
 */
import javax.microedition.lcdui.Graphics;

/*
 * BackgroundLayer.java
 *
 * Animated background sprite drawn at the origin.
 */
public final class BackgroundLayer extends AnimatedSprite {

    public static BackgroundLayer create(int index) {
        BackgroundLayer layer = new BackgroundLayer();
        layer.setResourcePath((new StringBuffer()).append("/").append(GameCanvas.effectNames[index]).toString());
        layer.setImageName((new StringBuffer()).append("/").append(GameCanvas.effectTexts[index]).toString());
        layer.loadSheet(GameCanvas.effectPack);
        // The image is taken packed from effectPack, unlike Actor, which loads cached images.
        layer.loadPackedImage(GameCanvas.effectPack);
        layer.setSequence((byte)0);
        layer.setPlayMode(1);
        layer.setVisible(true);
        layer.setMirrored(false);
        layer.resetFrameIndex(0);
        return layer;
    }

    /**
     * Called once per frame; each call steps the animation by one frame.
     */
    public final void animate() {
        this.advanceFrame();
    }

    public final void paint(Graphics g, int x, int y) {
        this.paintFrame(g, 0, 0);
    }
}
