package unnamed;

public final class ParticlePool {
	// Массив частиц (6 штук)
	public BodyState[] particles = new BodyState[6];
	
	public int sizeIndex;
	
	public int inverseMass;
	
	public int radius;
	
	public int torqueFactor;
	
	// Конструктор
	public ParticlePool() {
		// Создаём 6 частиц
		for (int i = 0; i < 6; ++i) {
			this.particles[i] = new BodyState();
		}
		// The six particles are created once and reused; reset clears them and the counters but
		// not inverseMass.
		this.reset();
	}
	
	// Сброс состояния
	public final void reset() {
		this.torqueFactor = 0;
		this.radius = 0;
		this.sizeIndex = 0;
		
		// Сбрасываем все частицы
		for (int i = 0; i < 6; ++i) {
			this.particles[i].reset();
		}
	}
}
