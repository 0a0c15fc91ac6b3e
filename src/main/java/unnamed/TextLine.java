package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Автоматически переводящая строка.
// Каждая строка мажет хранить собственный шрифт, который имеет приоритет.
// Также возможно подчеркнуть строку.

public final class TextLine implements Animated {


    private Micro owner; // Мидлет, которому принадлежит строка

    public String text; // Строка

    public Font overrideFont; // Этот шрифт используется, если не null

    public int xOffset; // На сколько пикселей смещаем текст в позицию отрисовки

    private static Font baseFont; // Основной используемый шрифт

    private static int maxWidth = 100; // Максимальное количество пикселов в строке


    private boolean underlined; // Режим подчёркивания

    private int underlineOffset; // На сколько надо смещать подчеркивание

    public TextLine(String source, Micro midlet) {
        xOffset = 0;
        text = source;
        owner = midlet;
        underlined = false;
        underlineOffset = 0;
        overrideFont = null;        
    }

    /**
     * baseFont must be set through setBaseFont before baseline, draw or wrap are used.
     */
    public static int baseline() {
        return baseFont.getBaselinePosition(); // Отсюда отсчитываем
    }
    
    public static void setBaseFont(Font f) {
        baseFont = f;
    }
    
    public static void setMaxWidth(int width, int height) {
        maxWidth = width;
    }

    /**
     * The line is static text: it never finishes and update does nothing.
     */
    public final boolean isFinished() {
        return false;
    }


    public final void update(int dt) {
        return;
    }

    /**
     * Parameters come as y, then x. overrideFont wins over baseFont, and the caller's font is
     * restored before returning.
     */
    public final void draw(Graphics g, int y, int x) {
        Font fp = g.getFont(); // Не нуль
        g.setFont(baseFont);
        if (overrideFont != null) {
            g.setFont(overrideFont);
        }
        g.drawString(text, x + xOffset, y, Graphics.TOP | Graphics.LEFT);
        if (underlined) {
            UnderlineRenderer.draw(g, underlineOffset, x, y);
        }
        g.setFont(fp);
    }

    /**
     * Splits at spaces. A span grows word by word while its width in baseFont stays under maxWidth
     * - 25 pixels, which is 75 with the default 100; a wider word stands alone on its line. An empty
     * source gives an empty array.
     */
    public static TextLine[] wrap(String source, Micro midlet) {
        int firstIndex = 0;
        int firstChar = 0;
        Vector lines = new Vector();
        while (firstIndex < source.length()) {
            int lastIndex = source.indexOf(" ", firstIndex);
            if (lastIndex == -1) {
                lastIndex = source.length();
                firstChar = lastIndex;
            }
            while ((firstChar < source.length())
                    && (baseFont.substringWidth(source, firstIndex, lastIndex - firstIndex) < maxWidth - 25)) {
                firstChar = lastIndex + 1;
                int next = source.indexOf(" ", lastIndex + 1);
                if (next != -1) {
                    lastIndex = next;
                } else {
                    if (baseFont.substringWidth(source, firstIndex, source.length()
                            - firstIndex) <= maxWidth - 25) {
                        firstChar = source.length();
                    }
                    break;
                }
            }
            if (firstChar <= firstIndex + 1 && firstChar < source.length()) {
                firstChar = lastIndex + 1;
            }
            TextLine line = new TextLine(source.substring(firstIndex, firstChar), midlet);
            lines.addElement(line);
            firstChar++;
            // The next line starts at the old firstChar, where this one ended.
            firstIndex = firstChar - 1;
        }
        TextLine[] result = new TextLine[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    public final void setUnderline(boolean on, int offset) {
        underlined = on;
        underlineOffset = offset;
    }
}
