package unnamed;

/**
 * Арифметика 16.16; углы в радианах 16.16 (PI = 205887).
 */
public final class FixedMath {
	public static final int PI = 205887;
	public static final int HALF_PI = 102944;

	public static int multiply(int a, int b) {
		return (int)((long)a * b >> 16);
	}

	public static int divide(int a, int b) {
		return (int)(((long)a << 16) / b);
	}

	// Корень 16.16: целый корень из a << 16, побитно
	public static int sqrt(int a) {
		if (a <= 0) {
			return 0;
		}
		long n = (long)a << 16;
		long root = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int)root;
	}

	// Ряд Тейлора до x^7 на [-PI/2, PI/2]
	public static int sin(int a) {
		a %= 2 * PI;
		if (a > PI) {
			a -= 2 * PI;
		} else if (a < -PI) {
			a += 2 * PI;
		}
		if (a > HALF_PI) {
			a = PI - a;
		} else if (a < -HALF_PI) {
			a = -PI - a;
		}
		long x2 = (long)a * a >> 16;
		long term = a;
		long sum = a;
		for (int k = 2; k <= 6; k += 2) {
			term = -(term * x2 >> 16) / (k * (k + 1));
			sum += term;
		}
		return (int)sum;
	}

	public static int cos(int a) {
		return sin(a + HALF_PI);
	}

	// Угол вектора (x, y) от оси x, от -PI до PI
	public static int angleOf(int x, int y) {
		int ax = x >= 0 ? x : -x;
		int ay = y >= 0 ? y : -y;
		if (ax == 0 && ay == 0) {
			return 0;
		}
		int angle;
		if (ax >= ay) {
			angle = atanUnit(divide(ay, ax));
		} else {
			angle = HALF_PI - atanUnit(divide(ax, ay));
		}
		if (x < 0) {
			angle = PI - angle;
		}
		return y < 0 ? -angle : angle;
	}

	// atan(z) для z от 0 до 1: z * PI/4 + 0.273 * z * (1 - z), ошибка до 0.004
	private static int atanUnit(int z) {
		return multiply(z, PI >> 2) + multiply(multiply(17891, z), 65536 - z);
	}
}
