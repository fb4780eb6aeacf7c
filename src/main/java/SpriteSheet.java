import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image of equal-width frames side by side in one row.
 */
public final class SpriteSheet {

    public Image image;

    public SpriteSheet(Image image) {
        this.image = image;
    }

    /**
     * Draws frame (1-based) alone, with its top left corner at x, y. The clip is left as it was.
     */
    public void draw(Graphics g, int frame, int x, int y, int frameHeight, int frameWidth) {
        g.drawRegion(image, (frame - 1) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y,
                Graphics.LEFT | Graphics.TOP);
    }
}
