/*
 * Lays out a string as a fixed grid of single characters and draws it with a scroll bar inside a
 * rectangle, optionally below a background image that scrolls with the text. setBounds sets the
 * rectangle, setText measures the grid from it, paint decides whether scrolling is possible and
 * draws, and scroll moves the offset by whole lines. setBounds must come before setText, and
 * setText before paint, since each reads fields that the earlier call fills.
 */
package calvatec.SNS;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager {
    private Font font;
    private int charSpacing = 0;
    private int lineSpacing = 0;
    private int charsPerRow;
    private int textLength;
    private int charAdvance;
    private int lineAdvance;
    private int scrollOffset;
    private int rowCount;
    private int rowHeight;
    private int originX;
    private int maxScroll;
    private int originY;
    private Image background;
    int imageHeight = 0;
    int lineCount;
    int visibleLines;
    private int areaWidth;
    private int areaHeight;
    private boolean scrollable;
    private String text;

    public void setText(String message, Font font, Image image) {
        // An empty message is ignored and every earlier layout value is kept.
        if (!message.equals("")) {
            this.text = message;
            this.background = image;
            if (this.background != null) {
                this.imageHeight = image.getHeight();
            } else {
                this.imageHeight = 0;
            }
            this.font = font;
            this.scrollOffset = 0;
            this.textLength = this.text.length();
            // Every character is taken to be as wide as one fixed sample character plus
            // charSpacing, so wrapping is by character count, not by word or real glyph width.
            this.charAdvance = font.stringWidth("\u6977") + this.charSpacing;
            this.lineAdvance = font.getHeight() + this.lineSpacing;
            // Example: width 176 with a 12-pixel advance gives 14 characters per row, and 30
            // characters then give rowCount 2 and lineCount 3. A width under one advance makes
            // charsPerRow 0, and the next division throws ArithmeticException.
            this.charsPerRow = this.areaWidth / this.charAdvance;
            this.rowCount = this.textLength / this.charsPerRow;
            this.rowHeight = this.lineAdvance;
            this.visibleLines = (this.areaHeight - this.imageHeight) / this.rowHeight;
            this.lineCount = this.rowCount + 1;
            // maxScroll is negative when everything fits; paint then resets it to 0.
            this.maxScroll = this.lineCount - this.visibleLines;
        }
    }

    private void drawLines(Graphics graphics, int[] color) {
        graphics.setFont(this.font);
        graphics.setColor(color[0], color[1], color[2]);
        int offset = (this.areaHeight - this.imageHeight) - 10;
        int min = 0;
        // Draws rows from 0 up to the scroll offset plus the rows that fit. Rows scrolled above
        // the area are still drawn and are cut off by the clip that paint sets.
        int max = this.scrollOffset + (offset / this.lineAdvance);
        for (int row = min; row < max; row++) {
            for (int col = 0; col < this.charsPerRow; col++) {
                if (col + (this.charsPerRow * row) < this.text.length()) {
                    // Anchor 17 is Graphics.TOP | HCENTER, so each character is centred on its
                    // column position. The vertical shift uses font height, which equals
                    // lineAdvance only while lineSpacing is 0.
                    graphics.drawSubstring(this.text, col + (this.charsPerRow * row), 1, (col * this.charAdvance) + this.originX, ((row * this.lineAdvance) + this.originY) + (this.imageHeight - (this.scrollOffset * this.font.getHeight())), 17);
                }
            }
        }
    }

    public void setBounds(int posX, int posY, int width, int height) {
        this.originX = posX;
        this.originY = posY;
        this.areaWidth = width;
        this.areaHeight = height;
    }

    public void paint(Graphics graphics, int[] textColor, int[] barColor) {
        int barHeight = 0;
        int barY = 0;
        // Example: areaHeight 100 and maxScroll 3 give a 20-pixel bar, which is drawn 40 pixels
        // down at offset 2.
        if (this.lineCount >= this.visibleLines) {
            barHeight = this.areaHeight / (this.maxScroll + 2);
            barY = this.scrollOffset * barHeight;
            this.scrollable = true;
        } else {
            this.scrollOffset = 0;
            barHeight = 0;
            barY = 0;
            this.scrollable = false;
            this.maxScroll = 0;
        }
        // The clip reaches 10 pixels left of the area.
        graphics.setClip(this.originX - 10, this.originY, this.areaWidth + 10, this.areaHeight);
        if (this.background != null) {
            graphics.drawImage(this.background, this.originX, this.originY - (this.scrollOffset * this.font.getHeight()), 0);
        }
        graphics.setColor(barColor[0], barColor[1], barColor[2]);
        graphics.fillRect((this.areaWidth + this.originX) - 4, this.originY + barY, 3, barHeight);
        drawLines(graphics, textColor);
    }

    public int scroll(int key) {
        // Returns 0 without moving until paint has found at least as many lines as fit.
        if (!this.scrollable) {
            return 0;
        }
        switch (key) {
            case 1:
            case 50:
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                    break;
                }
                break;
            case 2:
            case 56:
                // Moving down is allowed while the offset is at most maxScroll, so the offset
                // ranges from 0 to maxScroll + 1.
                if (this.scrollOffset <= this.maxScroll) {
                    this.scrollOffset++;
                    break;
                }
                break;
        }
        return this.scrollOffset;
    }
}
