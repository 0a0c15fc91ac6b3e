/*
 * Holds a track as a polyline of points whose x values strictly increase. load reads the points
 * and stores them scaled as value << 16 >> 3, and drawing maps them back with << 3 >> 16.
 * setViewport limits the segments that drawTrack and drawOutline draw. drawTrack moves each point
 * along a normal aimed at a point above (centerX, centerY) to draw edges or shaded strips, notes
 * which segments lie past the focus x values, and hands those to drawShadow. getProgress turns an
 * x into a 16.16 fraction between the start and end points. The drawing methods index points, so
 * load must have added at least one point first.
 */
package unnamed;

import java.io.DataInputStream;

public final class Track {
	/**
	 * Point-scale limits set by setViewport: drawing starts one point before the first x past
	 * viewFromX and stops one segment after passing viewToX.
	 */
	private int viewFromX = 0;
	private int viewToX = 0;
	/**
	 * Shadow endpoints in point scale. Both setRange and setFocus write them, so the later call
	 * wins; only setFocus sets focusY.
	 */
	private int focusFromX = 0;
	private int focusToX = 0;
	private int focusY = 0;
	public int startX = 0;
	public int startY = 0;
	public int finishX = 0;
	/**
	 * Rows that get the start and end markers and bound getProgress; load sets both to 0.
	 */
	public int startIndex = 0;
	public int endIndex = 0;
	public int pointCount;
	/**
	 * Rows of {x, y}. Only the first pointCount rows are valid, and their x values strictly
	 * increase.
	 */
	public int[][] points = null;
	
	// Дополнительные поля для отрисовки
	public int pointX = 0;
	public int offsetX = 0;
	public int pointY = 0;
	public int offsetY = 0;
	/**
	 * Integer.MIN_VALUE means there is no previous point yet. drawTrack fills a shaded strip only
	 * once all four hold a value, and clears them after each pass.
	 */
	public int lastPointX = Integer.MIN_VALUE;
	public int lastOffsetX = Integer.MIN_VALUE;
	public int lastPointY = Integer.MIN_VALUE;
	public int lastOffsetY = Integer.MIN_VALUE;
	/**
	 * Kept across drawShadow calls, so the shadow shade changes gradually from one frame to the
	 * next.
	 */
	private int smoothedLevel = 0;
	
	// Цвета
	public int highlightR, highlightG, highlightB;
	public int trackR, trackG, trackB;
	
	/**
	 * Static, so it switches the drawing mode for every Track at once.
	 */
	public static boolean shadingEnabled = false;

	// Конструктор
	public Track() {
		this.highlightR = 0;
		this.highlightG = 170;
		this.highlightB = 0;
		this.trackR = 0;
		this.trackG = 170;
		this.trackB = 0;
		this.reset();
	}

	// Сброс трека
	private void reset() {
		this.startX = 0;
		this.startY = 0;
		this.finishX = 13107200;
		this.pointCount = 0;
	}

	// Доля пройденного пути от начала до конца (16.16)
	public final int getProgress(int progress) {
		// Measures x from the start point against the start-to-end span as a 16.16 fraction.
		// Example: start 0, end 1000, progress 250 gives (250 << 32) / 1000 >> 16 = 16384, which
		// is 0.25. Spans shorter than 3 in magnitude and positions past the end return 65536
		// (1.0). A position before the start gives a negative result.
		int diffFromStart = progress - this.points[this.startIndex][0];
		int trackLength = this.points[this.endIndex][0] - this.points[this.startIndex][0];

		if ((trackLength >= 0 ? trackLength : -trackLength) >= 3 && diffFromStart <= trackLength) {
			return (int)(((long)diffFromStart << 32) / (long)trackLength >> 16);
		} else {
			return 65536;
		}
	}

	// Установить видимый диапазон по X
	public final void setViewport(int fromX, int toX) {
		// Both values are put in the point scale because drawTrack and drawOutline compare them
		// directly with point x: viewFromX picks where drawing starts, viewToX where it stops.
		this.viewFromX = fromX << 16 >> 3;
		this.viewToX = toX << 16 >> 3;
	}

	// Установить границы тени (половинные значения)
	public final void setRange(int fromX, int toX) {
		// Halves both values before storing them, unlike setFocus, which stores them as given.
		this.focusFromX = fromX >> 1;
		this.focusToX = toX >> 1;
	}

	// Установить фокусную точку для тени
	public final void setFocus(int fromX, int toX, int y) {
		this.focusFromX = fromX;
		this.focusToX = toX;
		this.focusY = y;
	}

	// Отрисовка тени
	private void drawShadow(Canvas canvas, int fromIndex, int toIndex) {
		if (toIndex <= this.pointCount - 1) {
			// Height between focusY and the mean of the two boundary points, never negative.
			int level = this.focusY - (this.points[fromIndex][1] + this.points[toIndex + 1][1] >> 1);
			if (level < 0) {
				level = 0;
			}

			// The 5.0 (327680) cap applies only when focusY is not above both points.
			if (this.focusY <= this.points[fromIndex][1] || this.focusY <= this.points[toIndex + 1][1]) {
				if (level >= 327680) {
					level = 327680;
				}
			}

			// Exponential smoothing: 0.75 of the old value plus 0.25 of the new (49152 and 16384
			// over 65536). Example: from 0 with a level of 327680, it becomes 81920.
			this.smoothedLevel = (int)((long)this.smoothedLevel * 49152L >> 16) + (int)((long)level * 16384L >> 16);
			// Nothing is drawn above 557056 (8.5). shade is the integer part of smoothedLevel
			// times 25, so 81920 (1.25) gives grey 31 and the 8.5 limit gives 212, within 0..255.
			if (this.smoothedLevel <= 557056) {
				int shade = (int)((long)this.smoothedLevel * 25L * 65536L >> 16) >> 16;
				canvas.setColor(shade, shade, shade);
				// addPoint keeps x strictly increasing, so fromDx and toDx are never zero. The
				// slope and intercept of the line through two points give its y at focusFromX.
				int fromDx = this.points[fromIndex][0] - this.points[fromIndex + 1][0];
				int fromSlope = (int)(((long)(this.points[fromIndex][1] - this.points[fromIndex + 1][1]) << 32) / (long)fromDx >> 16);
				int fromIntercept = this.points[fromIndex][1] - (int)((long)this.points[fromIndex][0] * (long)fromSlope >> 16);
				int fromY = (int)((long)this.focusFromX * (long)fromSlope >> 16) + fromIntercept;
				int toDx = this.points[toIndex][0] - this.points[toIndex + 1][0];
				int toSlope = (int)(((long)(this.points[toIndex][1] - this.points[toIndex + 1][1]) << 32) / (long)toDx >> 16);
				int toIntercept = this.points[toIndex][1] - (int)((long)this.points[toIndex][0] * (long)toSlope >> 16);
				int toY = (int)((long)this.focusToX * (long)toSlope >> 16) + toIntercept;
				// When both ends lie on one segment, a single line joins them. Otherwise the
				// shadow runs from the interpolated start, through the inner points, to the
				// interpolated end. Adding 65536 to each y shifts it by 8 units after the << 3 >>
				// 16 conversion.
				if (fromIndex == toIndex) {
					canvas.drawLine(this.focusFromX << 3 >> 16,
						fromY + 65536 << 3 >> 16,
						this.focusToX << 3 >> 16,
						toY + 65536 << 3 >> 16);
				} else {
					canvas.drawLine(
						this.focusFromX << 3 >> 16,
						fromY + 65536 << 3 >> 16,
						this.points[fromIndex + 1][0] << 3 >> 16,
						this.points[fromIndex + 1][1] + 65536 << 3 >> 16
					);

					for (int index = fromIndex + 1; index < toIndex; ++index) {
						canvas.drawLine(
							this.points[index][0] << 3 >> 16,
							this.points[index][1] + 65536 << 3 >> 16,
							this.points[index + 1][0] << 3 >> 16,
							this.points[index + 1][1] + 65536 << 3 >> 16
						);
					}

					canvas.drawLine(
						this.points[toIndex][0] << 3 >> 16,
						this.points[toIndex][1] + 65536 << 3 >> 16,
						this.focusToX << 3 >> 16,
						toY + 65536 << 3 >> 16
					);
				}
			}

		}
	}

	// Заполнение четырёхугольника двумя треугольниками
	private static void fillQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Canvas canvas) {
		// Splits the quad into triangles (1,2,3) and (2,3,4). Vertices must therefore come as
		// pairs across the strip: 1 and 2 on one side, 3 and 4 on the next. Coordinates are used
		// as already on screen.
		Canvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
		Canvas.graphics.fillTriangle(x2, y2, x3, y3, x4, y4);
	}

	private static void fillMappedQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Canvas canvas) {
		// Same split as fillQuad, but each vertex first goes through canvas.toScreenX and
		// toScreenY.
		Canvas.graphics.fillTriangle(
			canvas.toScreenX(x1), canvas.toScreenY(y1), canvas.toScreenX(x2), canvas.toScreenY(y2), canvas.toScreenX(x3), canvas.toScreenY(y3)
		);
		Canvas.graphics.fillTriangle(
			canvas.toScreenX(x2), canvas.toScreenY(y2), canvas.toScreenX(x3), canvas.toScreenY(y3), canvas.toScreenX(x4), canvas.toScreenY(y4)
		);
	}

	private static int clampColor(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	// Отрисовка трека
	public final synchronized void drawTrack(Canvas canvas, int centerX, int centerY) {
		// Track colour in 16.16, so the 16.16 brightness below can scale it.
		int trackRFixed = this.trackR << 16;
		int trackGFixed = this.trackG << 16;
		int trackBFixed = this.trackB << 16;
		int shadowFrom = 0;
		int shadowTo = 0;
		int first = 0;

		// Finds the first point whose x passes viewFromX; if none does, first stops at the last
		// point.
		while (first < this.pointCount - 1) {
			if (this.points[first][0] > this.viewFromX) {
				break;
			}
			++first;
		}

		// Step back one point so the segment crossing viewFromX is still drawn.
		if (first > 0) {
			first--;
		}

		// The normal points from the track point toward (centerX, centerY + 3276800). Dividing by
		// length >> 2 scales it to about 4.0 in 16.16 (262144), which is about 32 units after << 3
		// >> 16. approxHypot makes the size approximate.
		int dx = centerX - this.points[first][0];
		int dy = centerY + 3276800 - this.points[first][1];
		int length = RacePhysics.approxHypot(dx, dy);
		int normalX = (int)(((long)dx << 32) / (long)(length >> 2) >> 16);
		int normalY = (int)(((long)dy << 32) / (long)(length >> 2) >> 16);

		canvas.setColor(this.trackR, this.trackG, this.trackB);

		// Основной цикл отрисовки
		for (int i = first; i < this.pointCount - 1; ++i) {
			// prevNormal belongs to point i and normal to point i + 1, so each step computes only
			// one new hypot.
			int prevNormalX = normalX;
			int prevNormalY = normalY;
			int nextDx = centerX - this.points[i + 1][0];
			int nextDy = centerY + 3276800 - this.points[i + 1][1];
			int nextLength = RacePhysics.approxHypot(nextDx, nextDy);
			normalX = (int)(((long)nextDx << 32) / (long)(nextLength >> 2) >> 16);
			normalY = (int)(((long)nextDy << 32) / (long)(nextLength >> 2) >> 16);
			int segmentX = this.points[i][0];
			// pointX/Y is point i and offsetX/Y is point i moved along its normal, both in drawing
			// units. They become the last* values for the next step.
			this.pointX = this.points[i][0] << 3 >> 16;
			this.pointY = this.points[i][1] << 3 >> 16;
			this.offsetX = this.points[i][0] + prevNormalX << 3 >> 16;
			this.offsetY = this.points[i][1] + prevNormalY << 3 >> 16;
			
			// Если включено затенение и есть достаточно данных
			if (shadingEnabled && this.lastPointX != Integer.MIN_VALUE && this.lastPointY != Integer.MIN_VALUE && 
			    this.lastOffsetX != Integer.MIN_VALUE && this.lastOffsetY != Integer.MIN_VALUE) {
				// brightness is |edgeDx| over the length of the edge between the previous and
				// current offsets, i.e. the cosine of its slope. A level edge gives 1.0 and full
				// track colour; a 45 degree edge gives about 0.707. clampColor keeps each channel
				// within 0..255.
				int edgeDx = this.lastOffsetX - this.offsetX << 16;
				int edgeDy = this.lastOffsetY - this.offsetY << 16;
				int brightness;
				
				if ((brightness = FixedMath.divide(edgeDx, FixedMath.sqrt(
						FixedMath.multiply(edgeDx, edgeDx) + FixedMath.multiply(edgeDy, edgeDy)))) < 0) {
					brightness = -brightness;
				}

				int shadeR = FixedMath.multiply(brightness, trackRFixed) >> 16;
				int shadeG = FixedMath.multiply(brightness, trackGFixed) >> 16;
				int shadeB = FixedMath.multiply(brightness, trackBFixed) >> 16;
				Canvas.graphics.setColor(clampColor(shadeR), clampColor(shadeG), clampColor(shadeB));
				// The first quad fills the band between the track line and the offset line. The
				// second fills from the track line down to canvas.getHeight() in plain track
				// colour.
				fillMappedQuad(this.lastPointX, this.lastPointY, this.lastOffsetX, this.lastOffsetY,
					this.pointX, this.pointY, this.offsetX, this.offsetY, canvas);
				Canvas.graphics.setColor(this.trackR, this.trackG, this.trackB);
				fillQuad(
					canvas.toScreenX(this.lastPointX), canvas.toScreenY(this.lastPointY),
					canvas.toScreenX(this.lastPointX), canvas.getHeight(), canvas.toScreenX(this.pointX),
					canvas.toScreenY(this.pointY), canvas.toScreenX(this.pointX), canvas.getHeight(), canvas
				);
			}

			// Saved so the next step's shaded branch can join this point to the next one.
			this.lastPointX = this.pointX;
			this.lastOffsetX = this.offsetX;
			this.lastPointY = this.pointY;
			this.lastOffsetY = this.offsetY;
			
			// Если затенение отключено, рисуем границы трека
			if (!shadingEnabled) {
				// Without shading, each step draws the offset edge from point i to point i + 1,
				// plus a short line from point i out to its offset.
				canvas.drawLine((segmentX + prevNormalX) << 3 >> 16, (this.points[i][1] + prevNormalY) << 3 >> 16,
					(this.points[i + 1][0] + normalX) << 3 >> 16, (this.points[i + 1][1] + normalY) << 3 >> 16);
				canvas.drawLine(segmentX << 3 >> 16, this.points[i][1] << 3 >> 16, (segmentX + prevNormalX) << 3 >> 16,
					(this.points[i][1] + prevNormalY) << 3 >> 16);
			}

			// Проверяем границы для тени
			if (i > 1) {
				// Records the first segment that starts past focusFromX or focusToX. Requiring i > 1
				// keeps the stored i - 1 nonzero, so 0 can mean unset.
				if (segmentX > this.focusFromX) {
					if (shadowFrom == 0) {
						shadowFrom = i - 1;
					}
				}

				if (segmentX > this.focusToX) {
					if (shadowTo == 0) {
						shadowTo = i - 1;
					}
				}
			}

			// Отметка стартовой точки
			if (this.startIndex == i) {
				// Markers sit at the offset positions. The colour is then set again for the
				// following segments: track colour without shading, highlight colour with it.
				canvas.markStart((this.points[this.startIndex][0] + prevNormalX) << 3 >> 16,
					(this.points[this.startIndex][1] + prevNormalY) << 3 >> 16);
				if (!shadingEnabled) {
					canvas.setColor(this.trackR, this.trackG, this.trackB);
				} else {
					canvas.setColor(this.highlightR, this.highlightG, this.highlightB);
				}
			}

			// Отметка конечной точки
			if (this.endIndex == i) {
				canvas.markEnd((this.points[this.endIndex][0] + prevNormalX) << 3 >> 16,
					(this.points[this.endIndex][1] + prevNormalY) << 3 >> 16);
				if (!shadingEnabled) {
					canvas.setColor(this.trackR, this.trackG, this.trackB);
				} else {
					canvas.setColor(this.highlightR, this.highlightG, this.highlightB);
				}
			}

			// Checked after drawing, so one segment past viewToX is still drawn.
			if (this.points[i][0] > this.viewToX) {
				break;
			}
		}

		// Сбрасываем состояние
		this.lastPointX = Integer.MIN_VALUE;
		this.lastOffsetX = Integer.MIN_VALUE;
		this.lastPointY = Integer.MIN_VALUE;
		this.lastOffsetY = Integer.MIN_VALUE;
		
		// Рисуем отрезок у последней точки
		canvas.drawLine(this.points[this.pointCount - 1][0] << 3 >> 16,
			this.points[this.pointCount - 1][1] << 3 >> 16,
			this.points[this.pointCount - 1][0] + normalX << 3 >> 16,
			this.points[this.pointCount - 1][1] + normalY << 3 >> 16);

		// shadowFrom and shadowTo stay 0 when no segment past the focus x was found, so the shadow
		// then starts at row 0.
		if (Settings.shadows) {
			this.drawShadow(canvas, shadowFrom, shadowTo);
		}
	}

	// Контурная отрисовка
	public final synchronized void drawOutline(Canvas canvas) {
		// Uses the same visible range as drawTrack but draws the bare polyline without normals. It
		// marks the start and end at the points themselves and then sets the highlight colour.
		int index = 0;

		while (index < this.pointCount - 1) {
			if (this.points[index][0] > this.viewFromX) {
				break;
			}
			++index;
		}

		if (index > 0) {
			index--;
		}

		while (index < this.pointCount - 1) {
			canvas.drawLine(this.points[index][0] << 3 >> 16, this.points[index][1] << 3 >> 16,
				this.points[index + 1][0] << 3 >> 16, this.points[index + 1][1] << 3 >> 16);
			if (this.startIndex == index) {
				canvas.markStart(this.points[this.startIndex][0] << 3 >> 16,
					this.points[this.startIndex][1] << 3 >> 16);
				canvas.setColor(this.highlightR, this.highlightG, this.highlightB);
			}

			if (this.endIndex == index) {
				canvas.markEnd(this.points[this.endIndex][0] << 3 >> 16,
					this.points[this.endIndex][1] << 3 >> 16);
				canvas.setColor(this.highlightR, this.highlightG, this.highlightB);
			}

			if (this.points[index][0] > this.viewToX) {
				break;
			}

			++index;
		}
	}

	// Добавить точку в трек (только с возрастающим X)
	private void addPoint(int x, int y) {
		// Grows to 100 rows first, then to the larger of 100 and length + 30, so 100 rows become
		// 130. Each row is an int[2], so only row references are copied.
		if (this.points == null || this.points.length <= this.pointCount) {
			int capacity = 100;
			if (this.points != null) {
				capacity = 100 < this.points.length + 30 ? this.points.length + 30 : 100;
			}

			int[][] grown = new int[capacity][2];

			if (this.points != null) {
				System.arraycopy(this.points, 0, grown, 0, this.points.length);
			}

			this.points = grown;
		}

		// A point is kept only if its x exceeds the previous x; equal or smaller x values are
		// dropped silently. This keeps the slope divisions in drawShadow from dividing by zero.
		if (this.pointCount == 0 || this.points[this.pointCount - 1][0] < x) {
			this.points[this.pointCount][0] = x;
			this.points[this.pointCount][1] = y;
			++this.pointCount;
		}
	}

	// Загрузить трек
	public final synchronized void load(DataInputStream stream) {
		// reset sets pointCount to 0 but keeps the points array, so new points overwrite the old
		// rows.
		this.reset();

		// Any read error, including the end of the stream, ends loading quietly and keeps the
		// points added so far.
		try {
			// If the first byte is 50, 20 more bytes are skipped; any other first byte is consumed
			// and ignored.
			if (stream.readByte() == 50) {
				stream.readFully(new byte[20]);
			}

			this.endIndex = this.startIndex = 0;
			// startX, startY and finishX are kept as read, not converted to the point scale.
			this.startX = stream.readInt();
			this.startY = stream.readInt();
			this.finishX = stream.readInt();
			// Read only to move past it.
			stream.readInt();
			// count includes the first point, which is read next in absolute form.
			int count = stream.readShort();
			int x = stream.readInt();
			int y = stream.readInt();
			// Stored as value << 16 >> 3; for example, x 10 becomes 81920.
			this.addPoint(x << 16 >> 3, y << 16 >> 3);

			for (int index = 1; index < count; ++index) {
				byte marker;
				int dx;
				int dy;
				// -1 означает абсолютные координаты следующей точки
				if ((marker = stream.readByte()) == -1) {
					// An absolute point resets x and y so that adding dx and dy sets them
					// directly. Any other marker is itself dx, with the next byte as dy, each a
					// signed step; a step of -1 in x cannot be written this way.
					y = x = 0;
					dx = stream.readInt();
					dy = stream.readInt();
				} else {
					dx = marker;
					dy = stream.readByte();
				}

				x += dx;
				y += dy;
				this.addPoint(x << 16 >> 3, y << 16 >> 3);
			}
		} catch (Exception e) {
		}
	}
}
