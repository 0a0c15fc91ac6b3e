/*
 * Contract for animations advanced by elapsed time, drawn at a position, and able to finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Animated {
	void draw(Graphics g, int x, int y);
	boolean isFinished();
	void update(int deltaTime);
}
