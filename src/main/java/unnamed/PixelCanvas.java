/*
 * Software rasteriser that draws into an int array of packed RGB pixels and copies the whole array
 * to a MIDP Graphics on flush. Callers bind a Graphics, issue drawing calls and then flush; the
 * pixel buffer outlives each bind. Every drawing call adds the accumulated translation to its
 * coordinates and cuts the result against the clip rectangle, which is kept in device coordinates.
 * Image regions and glyphs are copied through a Blitter, while rectangles and lines are written
 * straight into the array. The drawX/drawY/drawWidth/drawHeight fields are scratch space that each
 * call overwrites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PixelCanvas {

	int	width, height;

	/**
	 * Translation accumulated by translate(); bind() resets it to zero.
	 */
	private int	offsetX, offsetY;
	/** clip, includes translation, i.e. in unmodified device coords */
	private int	clipLeft, clipTop;
	/**
	 * Clip extents in pixels, never negative because setClip clamps them at zero.
	 */
	int	clipWidth, clipHeight;

	int			color;

	/**
	 * Row-major buffer, so pixel (x, y) is at index y * width + x.
	 */
	int[]		pixels;								// DIRECT canvas access
	private Graphics		graphics;

	Font		font;

	PixelCanvas(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[this.width * this.height];
		font = Font.fonts[0];
		setClip(0, 0, this.width, this.height);
	}

	/**
	 * Moves the Graphics origin back to the device origin and clips it to the canvas, so the later
	 * drawRGB lands at (0,0); the canvas's own translation and clip are reset too.
	 */
	final void bind(Graphics graphics) {
		this.graphics = graphics;
		if (null != graphics) {
			this.graphics.translate(	-this.graphics.getTranslateX(),
									-this.graphics.getTranslateY());
			this.graphics.setClip(0, 0, width, height);
		}
		offsetX = offsetY = 0;
		setClip(0, 0, width, height);
	}

	/**
	 * Pushes the whole buffer once and drops the Graphics, so further flushes do nothing until the
	 * next bind.
	 */
	final void flush() {
		if (null != graphics) {
			graphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);
			graphics = null;
		}
	}

	/**
	 * Components are not masked, so each must be 0..255 or it spills into its neighbour; the alpha
	 * byte stays zero, and flush passes processAlpha false.
	 */
	static int packRgb(int r, int g, int b) {
		return	0x00000000		|
				(r << 16)		|
				(g << 8)		|
				b;
	}

	final void translate(int x, int y) {
		offsetX += x;
		offsetY += y;
	}

	private	int	drawX,drawY		,	drawWidth, drawHeight;

	/**
	 * Arguments are relative to the current translation and stored as device coordinates clamped
	 * to the canvas; with offsetX 10, setClip(-20, 0, 50, h) gives clipLeft 0 and clipWidth 40.
	 */
	final void setClip(int x, int y, int width, int height) {
		int	translatedX = x + offsetX,
			translatedY = y + offsetY;
		clipLeft = Math.max(0, translatedX);
		clipTop = Math.max(0, translatedY);
		clipWidth = Math.max(	0, Math.min(this.width, translatedX + width) - clipLeft);
		clipHeight = Math.max(	0, Math.min(this.height, translatedY + height) - clipTop);
	}

	/**
	 * Intersects the request with the current clip in translated coordinates; setClip adds the
	 * translation back and clamps an empty intersection to zero size.
	 */
	final void clipRect(int x, int y, int width, int height) {
		drawX = Math.max(getClipX(), x);
		drawY = Math.max(getClipY(), y);
		setClip(	drawX, drawY,
					Math.min(	getClipX() + clipWidth, x + width)	- drawX,
					Math.min(	getClipY() + clipHeight, y + height) -	drawY);
	}

	final int getClipX() {
		return clipLeft - offsetX;
	}

	final int getClipY() {
		return clipTop - offsetY;
	}

	/**
	 * When clipping skips columns on the left, a flipped copy starts that many columns in from the
	 * right edge of the region instead: regionW 10 with 3 columns skipped reads from regionX + 3
	 * unflipped or regionX + 6 flipped, and the extent is passed negative.
	 */
	final void drawImageRegion(	Blitter blitter,
								int regionX, int regionY, int regionW, int regionH,
								int destX, int destY, boolean flipx, boolean flipy, int[] transparentColorContainer) {
		destX += offsetX;
		destY += offsetY;
		drawX = Math.max(clipLeft, destX);
		drawY = Math.max(clipTop, destY);
		drawWidth = Math.min(clipLeft + clipWidth, destX + regionW) - drawX;
		drawHeight = Math.min(clipTop + clipHeight, destY + regionH) - drawY;
		blitter.blit(	pixels, width,
					regionX +	(	flipx	?	(regionW - (drawX - destX) - 1) :
											(drawX - destX)),
					regionY +	(	flipy	?	(regionH - (drawY - destY) - 1) :
											(drawY - destY)),
					flipx					?	-drawWidth :
												drawWidth,
					flipy					?	-drawHeight :
												drawHeight,
												drawX,
												drawY,
												transparentColorContainer);
	}

	final void drawString(String text, int x, int y, int anchor) {
		char[]	chars = text.toCharArray();
		int		len = text.length();
		// the anchor argument is ignored; text is always placed top-left
		int		textAnchor = Graphics.TOP | Graphics.LEFT;
		x += offsetX;
		y += offsetY;
		int	w = font.charsWidth(chars, 0, len),
			h = font.height;
		// These bits are Graphics RIGHT, HCENTER, BOTTOM|BASELINE and VCENTER; with TOP|LEFT none
		// of them is set, so the text box stays at (x, y).
		if (0 != (textAnchor & 8)) {
			x -= w;
		}	else {
 			if (0 != (textAnchor & 1))
				x -= w / 2;
		}
		if (0 != (textAnchor & 0x60))
			y -= h;
		
		else if(0 != (textAnchor & 2))
			y -= (h / 2);

		drawX = Math.max(clipLeft, x);
		drawY = Math.max(clipTop, y);
		drawWidth = Math.min(clipLeft + clipWidth,	x + w) - drawX;
		drawHeight = Math.min(clipTop + clipHeight,	y + h) - drawY;

		Font		textFont	= font;
		Blitter		blitter= textFont.blitter;
		int			lineOffsetX = drawX - x,
									lineOffsetY = drawY - y,
									destX = drawX,
									destW = drawWidth,
									destH = drawHeight,
									destY = drawY,
									srcX = lineOffsetX,
									charCount = len,
									charOffset = 0;
		char[]		glyphChars = chars;
		// Source rows are limited to the font height and to the rows that survive clipping.
		int			srcBottom = Math.min(textFont.height + 0, lineOffsetY + destH);
		int			srcY = Math.max(0, lineOffsetY);
		int			srcH = srcBottom - srcY;
		if (srcH > 0) {
			int penX = 0;
			blitter.palette[1] = color;
			for (int index = 0; index < charCount; ++index) {
				// Only the low byte of each char indexes the glyph tables.
				int code= glyphChars[charOffset + index] & 0xff;
				short	glyphX= textFont.glyphOffsets[code];
				short	glyphWidth= textFont.glyphWidths[code];
				// penX advances in unclipped text space, and each glyph is cut to [srcX, srcX +
				// destW); with 5-pixel glyphs, srcX 7 and destW 6, glyph 0 is skipped, glyph 1
				// gives 3 columns from its column 2, and glyph 2 gives 3 columns.
				int visibleX = Math.max(penX, srcX);
				int visibleWidth = Math.min(penX + glyphWidth, srcX + destW) - visibleX;
				if (visibleWidth > 0) {
					blitter.blit(	pixels, width,
							glyphX + (visibleX - penX),	srcY,		visibleWidth,
													srcH, 		destX,
													destY,	null);
					destX += visibleWidth;
				}
				penX += textFont.glyphWidths[code];
			}
		}
	}

	private void setPixel(int x, int y) {
		if (x >= clipLeft && x < clipLeft + clipWidth
		&& 	y >= clipTop && y < clipTop + clipHeight)
			pixels[y * width + x] = color;
	}

	final void drawLine(int unusedX1, int y1, int unusedX2, int y2) {

		int startX = 50 + offsetX;
		int startY = y1 + offsetY;
		int endX = 186 + offsetX;
		int endY = y2 + offsetY;

		// The clip bounds here are inclusive, which is why the straight-line loops below run up to
		// and including end.
		drawX = Math.max(Math.min(startX, endX), clipLeft);
		drawY = Math.max(Math.min(startY, endY), clipTop);
		drawWidth = Math.min(Math.max(startX, endX), clipLeft + clipWidth - 1) - drawX;
		drawHeight = Math.min(Math.max(startY, endY), clipTop + clipHeight - 1) - drawY;

		if	(	drawWidth < 0 || drawHeight < 0) 
				return;

		if (startY == endY) {
			for	(	int index	= drawY * width + drawX,
					end	= index + drawWidth;
					index <= end;
					++index	)		pixels[index] = color;
			
		}	else {
			if (startX == endX) {
				for	(	int index		= drawY * width + drawX,
						end	= index + drawHeight * width;
						index <= end;
						index += width	) pixels[index] = color;
				
			}	else {
				// Bresenham stepping over the unclipped endpoints, with drawX/drawY reused as the
				// step signs; each pixel is clip-tested in setPixel.
				drawWidth = endX - startX;
				drawHeight = endY - startY;
				drawX = drawWidth >= 0 ? 1 : -1;
				drawY = drawHeight >= 0 ? 1 : -1;
				int absDx	= Math.abs(drawWidth),
					absDy	= Math.abs(drawHeight),
					error	= 0;
				setPixel(startX, startY);
				// The major axis steps every time and the minor axis steps each time the error
				// reaches the major extent: dx 4, dy 2 steps y at the second and fourth x.
				if (absDx >= absDy) {
					for	(	;
							startX != endX;
							setPixel(startX, startY)	) {
						startX += drawX;
						error += absDy;
						if (error >= absDx) {
							error -= absDx;
							startY += drawY;
						}
					}
				}	else {
					for	(	;
							startY != endY;
							setPixel(startX, startY)	) {
						startY += drawY;
						error += absDx;
						if (error >= absDy)	{
							error -= absDy;
							startX += drawX;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns before touching the buffer when the clipped rectangle is empty.
	 */
	final void fillRect(int x, int y, int width, int height) {
		x += offsetX;
		y += offsetY;
		drawX = Math.max(clipLeft, x);
		drawY = Math.max(clipTop, y);
		drawWidth = Math.min(clipLeft + clipWidth, x + width) - drawX;
		drawHeight = Math.min(clipTop + clipHeight, y + height) - drawY;
		if (drawWidth <= 0 || drawHeight <= 0)
			return;
		// Counts rows by advancing the drawY field until it reaches the bottom edge.
		for	(	int i	= drawY * this.width + drawX,
				rowWidth = drawWidth,
				j = drawY + drawHeight;
				drawY++ != j;
				i += this.width	) {
			for	(	int k	= i,
					l	= i + rowWidth;
					k != l;
					pixels[k++] = color	);
		}
	}

	final void blendPixels(int[] source, int unusedOffset, int factor) {
		try {
			// Each channel is scaled by (255 - factor) / 256: factor 55 turns 255 into 200 * 255
			// >> 8 = 199.
			int scale = 255 - factor;
			int redOffset = (0 & 0x00ff0000) >> 16;
			int greenOffset = (0 & 0x0000ff00) >> 8;
			int blueOffset = (0 & 0x000000ff);

			int pixelCount = 0;

			// runs until the end of the source array is reached
			while(true) {
				int current = source[pixelCount];
				int red = (scale * ((current >> 16) & 0xFF) >>8) + redOffset;
				int green = (scale * ((current >> 8) & 0xFF) >>8) + greenOffset;
				int blue = (scale * (current & 0xFF) >>8) + blueOffset;
				int out = red << 16 | green << 8 | blue;
	    		pixels[pixelCount++] = out;
			}
			
		} catch (Exception ex) {
		}
	}

}
