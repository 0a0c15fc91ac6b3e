/*
 * Draws the rider and bike for the physics by converting its coordinates to screen pixels and
 * delegating to Canvas. It also holds the static key bit set that flush hands to the physics as
 * pushes. All drawing goes through the static Canvas.graphics, so it only works during
 * Canvas.paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Рисование гонщика и мотоцикла на игровом экране с его камерой. drawLine берёт координаты физики
 * 16.16, drawThick - пиксели 16.16, прочие - целые пиксели.
 */
public final class Canvas2 {
	// Нажатые клавиши: 1 газ, 2 тормоз, 4 наклон назад, 8 наклон вперёд
	public static int keys;
	/**
	 * Set by the midlet at startup; flush does nothing until it is set.
	 */
	public static RacePhysics physics;

	public final Canvas screen;

	public Canvas2(Canvas screen) {
		this.screen = screen;
	}

	// Передаёт физике нажатые с прошлого шага клавиши
	public static void flush() {
		if (physics == null) {
			return;
		}
		// Gas minus brake, and forward lean minus back lean, each -1, 0 or 1. Holding 2 and 8
		// together cancels to 0.
		int horizontal = (keys & 1) - (keys >> 1 & 1);
		int vertical = (keys >> 3 & 1) - (keys >> 2 & 1);
		// With no effective keys the pushes are cleared rather than set to zero.
		if (horizontal == 0 && vertical == 0) {
			physics.clearPushes();
		} else {
			physics.setPushes(horizontal, vertical);
		}
	}

	public final void clear() {
		Canvas.graphics.setColor(0xffffff);
		Canvas.graphics.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
	}

	public final void setColor(int r, int g, int b) {
		Canvas.graphics.setColor(r, g, b);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		// One physics unit is 4 pixels, so the value is shifted left by 2 and then right by 16.
		// Example: 1.5 units = 98304 gives 98304 << 2 >> 16 = 6 pixels.
		this.screen.drawLine(x1 << 2 >> 16, y1 << 2 >> 16, x2 << 2 >> 16, y2 << 2 >> 16);
	}

	public final void drawThick(int x1, int y1, int x2, int y2, int style) {
		this.thick(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, style + 2);
	}

	// Толстая линия со светлой серединой
	public final void drawThickShaded(int x1, int y1, int x2, int y2, int style, int thickness) {
		int color = Canvas.graphics.getColor();
		// Width is style plus four times the 16.16 thickness, e.g. thickness 0.5 (32768) adds 2
		// pixels. A grey centre line is drawn over it, then the caller's colour is restored.
		this.thick(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, style + (thickness * 4 >> 16));
		Canvas.graphics.setColor(200, 200, 200);
		this.screen.drawLine(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16);
		Canvas.graphics.setColor(color);
	}

	private void thick(int x1, int y1, int x2, int y2, int width) {
		// Mostly horizontal lines are thickened by vertical offsets and steep ones by horizontal
		// offsets, so the stroke keeps its width. Offsets run from -width/2 up to width - width/2
		// - 1: width 3 gives -1, 0, 1, and width 4 gives -2 to 1.
		boolean flat = (x2 - x1 >= 0 ? x2 - x1 : x1 - x2) >= (y2 - y1 >= 0 ? y2 - y1 : y1 - y2);
		for (int i = -width / 2; i < width - width / 2; ++i) {
			if (flat) {
				this.screen.drawLine(x1, y1 + i, x2, y2 + i);
			} else {
				this.screen.drawLine(x1 + i, y1, x2 + i, y2);
			}
		}
	}

	// Окружность диаметра diameter
	public final void drawDisc(int x, int y, int diameter) {
		// The arc's bounding box is centred on the screen point; diameter 8 gives a box from -4 to
		// +4.
		Canvas.graphics.drawArc(this.screen.toScreenX(x) - diameter / 2, this.screen.toScreenY(y) - diameter / 2, diameter, diameter, 0, 360);
	}

	public final void drawCircle(int x, int y, int angle) {
		this.fillDot(x, y, angle);
	}

	public final void drawRing(int x, int y, int angle) {
		this.drawDisc(x, y, 8);
		this.tick(x, y, 6, angle);
	}

	// Шина колеса: стиль 0 - толстая, 1 - тонкая
	public final void drawNode(int x, int y, int style) {
		// The wheel radius scaleTable[0] is in 16.16 units; times 8 and shifted by 16 gives the
		// diameter in pixels (2 × radius × 4 px).
		int size = RacePhysics.scaleTable[0] << 3 >> 16;
		this.drawDisc(x, y, size);
		if (style == 0) {
			this.drawDisc(x, y, size - 2);
		}
	}

	public final void fillDot(int x, int y, int angle) {
		// A 7-pixel filled dot centred on the point, then a 6-pixel line toward angle.
		Canvas.graphics.fillArc(this.screen.toScreenX(x) - 3, this.screen.toScreenY(y) - 3, 7, 7, 0, 360);
		this.tick(x, y, 6, angle);
	}

	public final void drawPoint(int x, int y) {
		Canvas.graphics.fillRect(this.screen.toScreenX(x), this.screen.toScreenY(y), 2, 2);
	}

	// Вилка: от оси колеса на size пикселей поперёк направления angle
	public final void drawSprite(int x, int y, int size, int angle) {
		// Adding HALF_PI turns the line perpendicular to angle.
		this.tick(x, y, size, angle + FixedMath.HALF_PI);
	}

	private void tick(int x, int y, int length, int angle) {
		// cos and sin are 16.16, so multiplying by length and shifting by 16 gives a pixel offset.
		// World y is up, so a positive angle points up on screen.
		this.screen.drawLine(x, y, x + (FixedMath.cos(angle) * length >> 16), y + (FixedMath.sin(angle) * length >> 16));
	}
}
