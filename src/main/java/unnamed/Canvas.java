/*
 * Draws the race screen and turns keys into bit flags. paint reloads the physics snapshot, moves
 * the track view, draws track and bike through Canvas2, then the level name with progress, any
 * result message, and the menu box when the static menu flag is set. World points map to screen
 * pixels around the camera with y flipped. During the menu, keys go to the midlet's menu handler.
 * Otherwise they collect in the static Canvas2.keys, which Canvas2.flush turns into physics
 * pushes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Игровой экран: заезд, название уровня, прогресс, сообщения и меню поверх игры. Трасса рисуется в
 * пикселях мира (ось y вверх), камера - точка мира в центре экрана.
 */
public final class Canvas extends javax.microedition.lcdui.Canvas implements CommandListener {
	/**
	 * Set at the start of each paint. Every drawing helper here and in Canvas2 uses it, so calls
	 * made outside paint draw with the last Graphics or with null.
	 */
	public static Graphics graphics;

	public int cameraX;
	public int cameraY;
	public String message;

	private final Micro midlet;
	private final Canvas2 canvas2;
	private final Command menu = new Command("Меню", Command.SCREEN, 1);

	public Canvas(Micro midlet) {
		this.midlet = midlet;
		this.canvas2 = new Canvas2(this);
		this.addCommand(this.menu);
		this.setCommandListener(this);
	}

	/**
	 * Example: width 240, camera x 100, world x 130 gives 130 - 100 + 120 = 150.
	 */
	public final int toScreenX(int x) {
		return x - this.cameraX + this.getWidth() / 2;
	}

	/**
	 * World y grows upward, so it is subtracted. Example: height 320, camera y 50, world y 70
	 * gives 160 + 50 - 70 = 140, which is above the centre.
	 */
	public final int toScreenY(int y) {
		return this.getHeight() / 2 + this.cameraY - y;
	}

	public final void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(this.toScreenX(x1), this.toScreenY(y1), this.toScreenX(x2), this.toScreenY(y2));
	}

	public final void markStart(int x, int y) {
		this.flag(x, y, 0x00a000);
	}

	public final void markEnd(int x, int y) {
		this.flag(x, y, 0xd00000);
	}

	/**
	 * The pole rises 16 pixels from the point, and a pennant spans 16 to 10 pixels above it,
	 * pointing right.
	 */
	private void flag(int x, int y, int color) {
		int sx = this.toScreenX(x);
		int sy = this.toScreenY(y);
		graphics.setColor(0);
		graphics.drawLine(sx, sy, sx, sy - 16);
		graphics.setColor(color);
		graphics.fillTriangle(sx, sy - 16, sx + 8, sy - 13, sx, sy - 10);
	}

	protected final void paint(Graphics g) {
		graphics = g;
		RacePhysics physics = this.midlet.physics;
		// Fewer than two track points means there is no level to draw, so the screen is only
		// cleared.
		if (this.midlet.settings.view.pointCount > 1) {
			physics.loadState();
			physics.moveTrack(physics.getOffsetX(), physics.getOffsetY());
			physics.draw(this.canvas2);
			// getProgress is 16.16 with 65536 meaning done. Times 100 shifted by 16 gives percent,
			// e.g. 32768 gives 50; a negative result is shown as 0.
			int progress = physics.getProgress() * 100 >> 16;
			g.setColor(0);
			new TextLine(Micro.sLevelName + " " + (progress > 0 ? progress : 0) + "%", this.midlet).draw(g, 2, 2);
			if (this.message != null) {
				TextLine[] lines = TextLine.wrap(this.message, this.midlet);
				for (int i = 0; i < lines.length; ++i) {
					// Message lines start a quarter of the way down the screen, one font height
					// apart.
					lines[i].draw(g, this.getHeight() / 4 + i * Font.getDefaultFont().getHeight(), 8);
				}
			}
		} else {
			this.canvas2.clear();
		}
		if (Micro.inMenuStatus) {
			String[] items = this.midlet.menuItems();
			int height = Font.getDefaultFont().getHeight() + 2;
			// The box sits at the bottom: each item takes the font height plus 2, with an 8-pixel
			// margin below.
			int top = this.getHeight() - items.length * height - 8;
			g.setColor(0);
			g.drawRect(8, top - 4, this.getWidth() - 16, items.length * height + 8);
			for (int i = 0; i < items.length; ++i) {
				TextLine line = new TextLine(items[i], this.midlet);
				// Only the selected item is underlined, one pixel below the baseline.
				line.setUnderline(i == this.midlet.menuIndex, TextLine.baseline() + 1);
				line.draw(g, top + i * height, 14);
			}
		}
	}

	// Клавиши: 2/вверх газ, 8/вниз тормоз, 4/влево наклон назад, 6/вправо вперёд, 5/огонь выбор
	private int keyBit(int keyCode) {
		// Number keys are checked first; other codes fall back to the device's game actions. Bits
		// are 1 up, 2 down, 4 left, 8 right, 16 fire, and 0 for anything else.
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		default:
			break;
		}
		switch (this.getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (Micro.inMenuStatus) {
			this.midlet.menuKey(this.keyBit(keyCode));
		} else {
			// During the race a press only sets its bit, so several keys can be held at once.
			Canvas2.keys |= this.keyBit(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		// Releases clear the bit even while the menu is open, so a key held when the menu opened
		// does not stay set.
		Canvas2.keys &= ~this.keyBit(keyCode);
	}

	public final void commandAction(Command c, Displayable d) {
		// The single command only opens the menu; while the menu is already shown it does nothing.
		if (!Micro.inMenuStatus) {
			this.midlet.openMenu();
		}
	}
}
