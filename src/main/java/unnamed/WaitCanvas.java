package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen wait screen. It shows "Wait" with 0 to maxDots dots, a diagonal stripe that moves
 * one pixel per paint, and the six newest status lines at the bottom.
 */
public final class WaitCanvas extends Canvas implements Runnable {

    public boolean stripeToggle; // Если true - послед. линия темно-серая, false - бела.

    public String[] lines;

    public boolean visible;

    public long lastTime;

    public int frameInterval; // ms, интервал смены количества точек

    public int elapsed; // ms, сколько прошло времени с прошлой смены количества точек

    public int dotCount; // Количество точек в данный момент

    public int maxDots; // Наибольшее количество точек

    public int scrollOffset; // Сколько пикселей исх. кадр успел съехать

    public WaitCanvas() {

        stripeToggle = false;
        lines = new String[6];
        visible = false;
        lastTime = System.currentTimeMillis();
        frameInterval = 40;
        elapsed = 0;
        dotCount = 0;
        maxDots = 4;
        scrollOffset = 0;

        setFullScreenMode(true);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }
        Thread th = new Thread(this);
        // visible is set before the thread starts, so the repaint loop is active from its first
        // pass.
        visible = true;
        th.start();
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        visible = false;
    }

    public final void paint(Graphics g) {

        // Определение времени, прошедшего с момента предыдущего
        // вызова данной функции, подготовка счётчика
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTime);
        lastTime = now;
        // If the clock steps backwards, delta becomes 0, so elapsed never decreases.
        if (delta < 0) {
            delta = 0;
        }
        elapsed += delta;
        // The excess over frameInterval is dropped. With 40 ms and maxDots 4 the dots cycle
        // through five states, one full cycle taking at least 200 ms.
        if (elapsed >= frameInterval) {
            elapsed = 0;
            dotCount++;
            if (dotCount > maxDots) {
                dotCount = 0;
            }
        }

        // Теперь подготовим строку из точек
        String s = "";
        for (int i = 0; i < dotCount; i++) {
            s = s + '.';
        }

        // Итак, полоска "Wait..."
        // Очистим экран
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        Font f = Font.getDefaultFont();
        g.drawString("Wait" + s, getWidth() / 2, getHeight() / 2 - f.getHeight() / 2,
                Graphics.BOTTOM | Graphics.HCENTER);

        // Теперь выводим строки
        g.setClip(0, getHeight() / 2 + f.getHeight() + 6, getWidth(), getHeight());

        // Status lines are clipped to the area below the stripe. lines[0] sits on the bottom row
        // and each older line is height + 1 pixels higher.
        int height = f.getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 1,
                    getHeight() - 1 - i * (height + 1),
                    Graphics.LEFT | Graphics.BOTTOM);
        }

        // The full clip is restored so the stripe is not cut off by the status-line clip.
        g.setClip(0, 0, getWidth(), getHeight());

        // Полоска с задним планом
        // Use scrollOffset for motion.
        if (scrollOffset % 6 == 0) {
            stripeToggle = !stripeToggle;
        }
        boolean t = stripeToggle;
        // x + scrollOffset covers columns 0 to width - 1. The colour flips every 6 columns, and
        // each column draws a 5-pixel diagonal going down and left.
        for (int x = -scrollOffset; x < getWidth() - scrollOffset; x++) {
            if (x % 6 == 0) {
                t = !t;
            }
            if (t) {
                g.setColor(0x808080);
            } else {
                g.setColor(0xffffff);
            }
            g.drawLine(x + scrollOffset, getHeight() / 2 + f.getHeight(), x + scrollOffset - 5, getHeight() / 2 + f.getHeight() + 5);
        }

        // Поверх полоски с прокруткой рисуем белый прямоугольник
        g.setColor(0xffffff);
        // These squares cover 10 pixels at both ends of the stripe.
        g.fillRect(0, getHeight() / 2 + f.getHeight(), 10, 10);
        g.fillRect(getWidth() - 10, getHeight() / 2 + f.getHeight(), 10, 10);

        // Теперь наконец полоска, задающая место для строки состояния
        g.setColor(0x808080);
        g.drawRect(10, getHeight() / 2 + f.getHeight(), getWidth() - 20, 5);


        // Увеличиваем scrollOffset
        scrollOffset++;

    }

    public final void run() {
        // The loop never ends; while hidden it only yields.
        while (true) {
            if (visible) {
                repaint();
            }
            Thread.yield();
        }
    }

    public final void addLine(String s) {
        // Older lines move one row up and the oldest (index 5) is dropped.
        for (int i = lines.length - 1; i > 0; i--) {
            lines[i] = lines[i - 1];
        }
        lines[0] = s;
        repaint();
    }

    /**
     * Replaces the newest line in place without shifting the others.
     */
    public final void setTopLine(String s) {
        lines[0] = s;
        repaint();
    }

    public final void clearLines() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }
        repaint();
    }

}
