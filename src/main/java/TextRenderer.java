import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: a sheet of 26 cells a row, laid out as the alphabet is.
 */
public final class TextRenderer {

    /**
     * Draws each character of text from its cell of font, spacing px to the right of the one
     * before, with the tops at y. Anchor Graphics.HCENTER centres the text on x; otherwise x is its
     * left edge. A character that the alphabet lacks, such as a space, only advances.
     */
    public static void draw(Graphics g, int x, int y, int anchor, Image font, String text, int spacing,
            char[][] alphabet, int height) {
        int cellWidth = font.getWidth() / 26;

        if (anchor == Graphics.HCENTER) {
            x -= text.length() * spacing / 2;
        }

        for (int i = 0; i < text.length(); i++) {
            for (int row = 0; row < alphabet.length; row++) {
                for (int col = 0; col < alphabet[row].length; col++) {
                    if (alphabet[row][col] == text.charAt(i)) {
                        g.drawRegion(font, col * cellWidth, row * height, cellWidth, height, Sprite.TRANS_NONE,
                                x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            x += spacing;
        }
    }
}
