package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Подчёркивание строки TextLine: линия на offset пикселей ниже y, от x до такого же отступа справа.
 */
public final class UnderlineRenderer {

    public static void draw(Graphics g, int offset, int x, int y) {
        g.drawLine(x, y + offset, g.getClipX() + g.getClipWidth() - 1 - x, y + offset);
    }
}
