package unnamed;

public final class ParticlePool {
	// Массив частиц (6 штук)
	public BodyState[] particles = new BodyState[6];
	
	public int timer;
	
	public int phase;
	
	public int activeCount;
	
	public int elapsed;
	
	// Конструктор
	public ParticlePool() {
		// Создаём 6 частиц
		for (int i = 0; i < 6; ++i) {
			this.particles[i] = new BodyState();
		}
		// The six particles are created once and reused; reset clears them and the counters but
		// not phase.
		this.reset();
	}
	
	// Сброс состояния
	public final void reset() {
		this.elapsed = 0;
		this.activeCount = 0;
		this.timer = 0;
		
		// Сбрасываем все частицы
		for (int i = 0; i < 6; ++i) {
			this.particles[i].reset();
		}
	}
}
