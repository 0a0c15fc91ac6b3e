package unnamed;

/**
 * Состояние тела (16.16): положение, скорость, угол и угловая скорость, силы и момент.
 */
public final class BodyState {
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int heading;
	public int angVel;
	public int forceX;
	public int forceY;
	public int torque;

	public final void reset() {
		this.clear();
	}

	// Обнуляет все поля
	public final void clear() {
		this.posX = 0;
		this.posY = 0;
		this.velX = 0;
		this.velY = 0;
		this.heading = 0;
		this.angVel = 0;
		this.forceX = 0;
		this.forceY = 0;
		this.torque = 0;
	}
}
