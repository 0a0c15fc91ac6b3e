package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Настройки (в RMS) и уровень, по которому едет RacePhysics. Координаты физики 16.16, ось y вверх,
 * 4 пикселя на единицу; у Track вдвое меньше. Старт и финиш в файле уровня - в пикселях.
 */
public final class Settings {
	public static boolean shadows = false;
	public static boolean showMarkers = true;

	public String downloadFolder = "";
	public String levelFolder = "";

	public Track view = new Track();
	// Единичный вектор (16.16) от трассы к центру тела, если checkCar вернул 1
	public int hitX;
	public int hitY;
	// Толщина слоя касания, 0.02: меньше 0.05, на которые resolveContact выталкивает тело
	private static final int CONTACT_BAND = 1310;
	private int rangeLo;
	private int rangeHi;
	// Игровой экран: камера и ширина
	public Canvas screen;

	// Читает сохранённые папки
	public final void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				this.downloadFolder = in.readUTF();
				this.levelFolder = in.readUTF();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(this.downloadFolder);
			out.writeUTF(this.levelFolder);
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Разбирает уровень; старый остаётся, если в файле нет хотя бы двух точек. Старт и финиш -
	 * последние точки не правее startX и finishX.
	 */
	public final void loadLevel(byte[] data) throws IOException {
		Track track = new Track();
		track.load(new DataInputStream(new ByteArrayInputStream(data)));
		if (track.pointCount < 2) {
			throw new IOException("Это не уровень");
		}
		for (int i = 0; i < track.pointCount; ++i) {
			if (track.points[i][0] <= track.startX << 13) {
				track.startIndex = i;
			}
			if (track.points[i][0] <= track.finishX << 13) {
				track.endIndex = i;
			}
		}
		this.view = track;
	}

	public final int startX() {
		return this.view.startX << 14;
	}

	public final int startY() {
		return this.view.startY << 14;
	}

	// Левый край трассы
	public final int minX() {
		return this.view.points[0][0] << 1;
	}

	// Линия финиша
	public final int maxX() {
		return this.view.finishX << 14;
	}

	public final void setCamera(int lo, int hi, int y) {
		this.rangeLo = lo;
		this.rangeHi = hi;
		this.view.setFocus(lo >> 1, hi >> 1, y >> 1);
	}

	/**
	 * Круг радиуса scaleTable[sizeIndex] против ломаной (под ней твердь), только отрезки в диапазоне
	 * setCamera. 2 - свободно; 1 - касание в тонком слое, hitX/hitY от трассы к центру; 0 - глубже
	 * или центр под линией.
	 */
	public final int checkCar(BodyState p, int sizeIndex) {
		int radius = RacePhysics.scaleTable[sizeIndex];
		int result = 2;
		int nearest = radius;
		for (int i = 0; i < this.view.pointCount - 1; ++i) {
			int ax = this.view.points[i][0] << 1;
			int ay = this.view.points[i][1] << 1;
			int bx = this.view.points[i + 1][0] << 1;
			int by = this.view.points[i + 1][1] << 1;
			// x растёт от точки к точке: дальше отрезки только правее диапазона
			if (ax > this.rangeHi) {
				break;
			}
			if (bx < this.rangeLo) {
				continue;
			}
			int segX = bx - ax;
			int segY = by - ay;
			if (ax <= p.posX && p.posX < bx && (long)segX * (p.posY - ay) - (long)segY * (p.posX - ax) < 0) {
				return 0;
			}
			long lengthSquared = (long)segX * segX + (long)segY * segY;
			long t = ((long)(p.posX - ax) * segX + (long)(p.posY - ay) * segY) / (lengthSquared >> 16);
			t = t < 0 ? 0 : (t > 65536 ? 65536 : t);
			int dx = p.posX - ax - (int)(segX * t >> 16);
			int dy = p.posY - ay - (int)(segY * t >> 16);
			if (dx >= radius || -dx >= radius || dy >= radius || -dy >= radius) {
				continue;
			}
			int distance = FixedMath.sqrt(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy));
			if (distance < radius - CONTACT_BAND) {
				return 0;
			}
			if (distance < nearest) {
				nearest = distance;
				this.hitX = FixedMath.divide(dx, distance);
				this.hitY = FixedMath.divide(dy, distance);
				result = 1;
			}
		}
		return result;
	}

	// Доля пройденного пути 0..65536
	public final int getProgress(int x) {
		return this.view.getProgress(x >> 1);
	}

	// Камера в пикселях; трасса рисуется в ширину экрана
	public final void moveView(int x, int y) {
		this.screen.cameraX = x;
		this.screen.cameraY = y;
		int half = this.screen.getWidth() / 2;
		this.view.setViewport(x - half, x + half);
	}

	public final void drawAt(Canvas2 canvas, int x, int y) {
		this.view.drawTrack(canvas.screen, x >> 1, y >> 1);
	}

	public final void draw(Canvas2 canvas) {
		this.view.drawOutline(canvas.screen);
	}
}
