/*
 * Loads a bitmap font from a key=value text descriptor and draws strings with it as textured
 * quads. A worker task parses the descriptor into glyph metrics and a page reference. It then
 * either records a theme sprite name or builds a font texture from the page image. render, the
 * measuring methods and trim all read the parsed FontInfo. Drawing runs in passes: split each
 * packet's text into lines, measure them to place a cursor through the packet's anchor, then emit
 * one clipped quad per visible glyph into the renderer's batch and draw it with blending or alpha
 * testing.
 */
package com.ixledex.font;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.Batch;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.threading.Task;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class BmfFont implements IFont
{
	/**
	 * A page file value starting with this prefix names a theme sprite rather than an image file;
	 * parseFont strips the prefix and keeps the rest in spriteName.
	 */
	public static final String SPRITE = "sprite:"; 
	
	// one quad: 4 vertices (xyz, uv, rgba)
	private static final float positions[] = new float[12];
	/**
	 * These quad buffers are static, so every BmfFont instance shares one set; render refills them
	 * for each glyph before putVertex reads them.
	 */
	private static final float texCoords[] = new float[8];
	private static final byte colors[] = new byte[16];

	private final FontInfo info;
	/**
	 * A value of zero or below means no override: getFontSize then reports info.size, and getScale
	 * falls back to scale 1 when the packet gives no size either.
	 */
	private int requestedFontSize;
	private final boolean smooth;
	private final AssetManager assets;
	
	private final Theme theme;
	private final Task<Boolean> loadTask;

	/**
	 * After parsing, spriteName non-null means the sprite is looked up in the theme on every
	 * render; otherwise sprite wraps a texture asset built by loadTexture.
	 */
	private Sprite sprite;
	private String spriteName;
	
	/**
	 * A one-element array lets the single-packet render reuse the array path without allocating;
	 * the packet is copied in and reset after drawing.
	 */
	private final FontPacket[] packetBuffer = { new FontPacket() }; 
	private final TextSize scratchSize = new TextSize(0,0,0,0);
	private final Point offset = new Point();
	private final Area scratchArea = new Area();
	
	public BmfFont(AssetManager assetMan, Stream file)
	{
		this(assetMan, null, file, false);
	}

	public BmfFont(final UI ui, Stream file)
	{
		this(ui.getAssets(), ui.getTheme(), file, false);
	}
	
	/**
	 * No I/O happens here; parsing and texture loading are deferred to loadTask, which is queued
	 * by isLoadedOrLoad or by render when the texture is missing.
	 */
	protected BmfFont(AssetManager assetMan, Theme theme, Stream file, boolean smooth)
	{
		this.assets = assetMan;
		this.theme = theme;
		this.info = new FontInfo(file);
		this.requestedFontSize = -1;
		this.smooth = smooth;
		
		this.loadTask = new Task<Boolean>()
		{
			@Override public final Boolean process() throws Throwable
			{
				BmfFont.parseFont(BmfFont.this);	// initialize info, sprite and spriteName
				BmfFont.loadTexture(BmfFont.this);	// initialize sprite texture
				return true;
			}						
		};
	}
	
	private final void queueLoad()
	{
		// Skipping the queue while the task is computing keeps repeated render calls during a load
		// from queueing it twice.
		if(!loadTask.isComputing())
			IxleDex.get().requestWorker().queue(loadTask);
	}
	
	@Override public final boolean isLoaded()
	{
		return (loadTask.getState() == Task.TaskState.Ready);
	}
	
	@Override public boolean isLoadedOrLoad()
	{
		final boolean loaded;
		// The state is read before queueing, so the call that starts a load still returns false.
		if(!(loaded = isLoaded()))
			queueLoad();
		return loaded;
	}
	
	@Override public final boolean isFailed()
	{
		return (loadTask.getState() == Task.TaskState.Failed);
	}

	// render
	
	@Override public final void render(IGL igl, FontPacket font, boolean mipmap)
	{
		final FontPacket packetCpy = packetBuffer[0];
		packetCpy.set(font);
		render(igl, packetBuffer, mipmap);
		packetCpy.reset();
	}
	
	@Override public final void render(IGL igl, FontPacket fonts[], boolean mipmap)
	{
		render(igl, Array.of(fonts), mipmap);
	}
	
	@Override public final void render(IGL igl, Array<FontPacket> fonts, boolean mipmap)
	{
		// Section 1 : Detect if can be rendered - try to load font if required
		TextureID texture = null;
		// In this branch the theme is non-null, because parseFont throws before setting spriteName
		// without one; texture is read below at the shared check.
		if(spriteName != null)
		{
			this.sprite = theme.getSprite(spriteName);
		}
		else
		{
			if(this.sprite != null) texture = this.sprite.texture.get();
			// Queue a load when nothing has been parsed yet, or when the texture is empty and the
			// asset manager is not already loading it.
			if(this.sprite == null || (texture == null && !assets.textures.isPendingLoading(this.sprite.texture)))
			{
				queueLoad();						
			}
		}
		final Sprite sprite = this.sprite;
		// Without a texture nothing is drawn and the call just returns; a later call draws once
		// loading has finished.
		if((texture = (sprite != null ? sprite.texture.get() : null)) == null) return;
		
		// Section 2 : Compute size and positions for all lines of all packet
		int totalChar = 0;
		FontPacket font;
		for(int p = 0, imax = fonts.size(); p < imax; ++p)
		{
			font = fonts.get(p);
			// splitLines appends to lines_, so any lines left from an earlier call are cleared first.
			font.lines_.clear();
			// The count covers line characters only, since splitLines drops the newline
			// characters.
			font.numChars_ = splitLines(font.lines_, font.text, font.spaceAtStart);
			if(font.numChars_ > 0)
			{
				measureLines(scratchSize, font.lines_, font.fontSize, font.fixedLine, font.spaceAtStart, false);
				// The anchor turns the measured box into an offset, and base*scale moves the
				// cursor onto the baseline; for example pos.y 100, offset.y 0, base 20, font size
				// 16 against an original 32 gives scale 0.5 and cursorY_ 110.
				font.scale_ = getScale(font.fontSize);
				font.anchor.getTextOffset(offset, scratchSize);
				font.cursorX_ = (int) (font.pos.x + offset.x);
				font.cursorY_ = (int) (font.pos.y + offset.y + info.base * font.scale_);
				font.cursorZ_ = font.pos.z;
			}
			totalChar += font.numChars_;
		}
		if(totalChar <= 0) return;
		
		final IGL gl = igl;
		final boolean fixedGl = gl.isSupported(GLApiExt.fixedPipeline);
		final boolean shader = gl.isSupported(GLApiExt.shader);
		
		// Section 3 : render all characters
		// 4 vertices and 6 indices per character
		final Batch batch = IxleDex.get().getRenderer().getBatch();
		// Each character reserves 4 vertices and 6 indices, so 10 characters reserve 40 and 60;
		// spaces, tabs and missing glyphs emit no quad, so this is an upper bound.
		batch.reserve(totalChar << 2, (totalChar << 1) * 3, 4);
		batch.alloc(true, false, true);
		
		// Pre compute reused values
		Area clip;
		char c;
		float scale;
		float cursorX;
		int cursorY;
		float cursorZ;
		boolean spaceAtStart;
		int vOffset = 0;
		byte r;
		byte g;
		byte b;
		byte a;
		final float u1 = sprite.uStart;
		final float du = sprite.uEnd - sprite.uStart;
		final float v1 = sprite.vStart;
		final float dv = sprite.vEnd - sprite.vStart;
		// Glyph rectangles are in page pixels; dividing by the sprite size gives 0..1 inside the
		// sprite, which u1 + t*du and v1 + t*dv then map into the sprite's own UV range.
		final float winvX = 1.0f / sprite.getWidth();
		final float winvY = 1.0f / sprite.getHeight();
		
		// for each packet
		final int pcount = fonts.size();
		for(int p = 0; p < pcount; ++p)
		{
			font = fonts.get(p);
			
			// update constants
			clip = font.clipArea;
			spaceAtStart = font.spaceAtStart;
			cursorX = font.cursorX_;
			cursorY = font.cursorY_;
			cursorZ = font.cursorZ_;
			scale = font.scale_;
			// A packet colour overrides the current GL colour; either way all four vertices of
			// every quad in the packet get the same RGBA.
			if(font.color != null)
			{
				r = Color4.floatToByte(font.color[0]);
				g = Color4.floatToByte(font.color[1]);
				b = Color4.floatToByte(font.color[2]);
				a = Color4.floatToByte(font.color[3]);
			}
			else
			{
				final byte[] colorRGBA = gl.getGLc().getColor();
				r = colorRGBA[0];
				g = colorRGBA[1];
				b = colorRGBA[2];
				a = colorRGBA[3];
			}

			colors[  0] = r;	colors[  1] = g;	colors[  2] = b;	colors[  3] = a;	// 1

			colors[  4] = r;	colors[  5] = g;	colors[  6] = b;	colors[  7] = a;	// 2

			colors[  8] = r;	colors[  9] = g;	colors[ 10] = b;	colors[ 11] = a;	// 3

			colors[ 12] = r;	colors[ 13] = g;	colors[ 14] = b;	colors[ 15] = a;	// 4

			// for each line of each packet
			for(int i = (int) (cursorX), l = font.lines_.size()-1; l >= 0; --l, cursorX = i, cursorY += info.lineHeight * scale)
			{
				final String text = font.lines_.get(l);
				
				// for each character of each line of each packet
				for(int j = 0, jmax = text.length(); j < jmax; ++j)
				{
					final int repeat;
					// if tab character -> 4 times spaces
					if((c = text.charAt(j)) == '\t')
					{
						repeat = 4;
						c = ' ';
					}
					else
					{
						repeat = 1;
					}

					final Glyph glyph;
					// A character without a glyph (undefined, or past the table) is skipped
					// entirely and does not move the cursor.
					if((glyph = info.getGlyph(c)) == null) continue;
					// The first glyph of a line drops its xOffset unless spaceAtStart, so ink
					// starts flush at the cursor; the advance then adds (leftOffset - xOffset),
					// e.g. xOffset 2 and xAdvance 10 give a step of 8 for the first glyph, 10 for
					// later ones, times 4 for a tab.
					final float leftOffset = (j == 0 && !spaceAtStart ? 0 : glyph.xOffset);

					// glyph bounds inside the sprite (0..1)
					float tu0 = glyph.x * winvX;
					float tu1 = (glyph.x + glyph.width) * winvX;
					float tv0 = glyph.y * winvY;
					float tv1 = (glyph.y + glyph.height) * winvY;
					
					// glyph bounds on screen
					float xmin = cursorX + leftOffset * scale;
					float xmax = xmin + glyph.width * scale;
					float ymax = cursorY - glyph.yOffset * scale;
					float ymin = ymax - glyph.height * scale;
					
					// compute clip area
					if(c != ' ')
					{
						// The box is truncated to ints: if fully inside the clip it is drawn as
						// is, if it overlaps it is clamped below, and if it is disjoint it is
						// skipped while the cursor still advances.
						scratchArea.set((int)xmin, (int)ymin, (int)(xmax - xmin), (int)(ymax - ymin));
						boolean visible = (clip == null || scratchArea.isIncludedIn(clip));
						if(clip != null && !visible && scratchArea.intersectWith(clip))
						{
							// clip glyph (UV & VERTEX)
							final int clipXmin = clip.x;
							final int clipXmax = clip.x + clip.width;
							final int clipYmin = clip.y;
							final int clipYmax = clip.y + clip.height;
							
							final float clampedXmin = MathFunc.clamp(xmin, clipXmin, clipXmax);
							final float clampedXmax = MathFunc.clamp(xmax, clipXmin, clipXmax);
							final float clampedYmin = MathFunc.clamp(ymin, clipYmin, clipYmax);
							final float clampedYmax = MathFunc.clamp(ymax, clipYmin, clipYmax);
							
							// scale uv by the clipped part of the quad
							final float clippedTu0 = tu0 + (clampedXmin - xmin) / (xmax - xmin) * (tu1 - tu0);
							tu1 = tu0 + (clampedXmax - xmin) / (xmax - xmin) * (tu1 - tu0);
							final float clippedTv1 = tv1 + (clampedYmin - ymin) / (ymax - ymin) * (tv0 - tv1);
							tv0 = tv1 + (clampedYmax - ymin) / (ymax - ymin) * (tv0 - tv1);
							
							xmin = clampedXmin;
							xmax = clampedXmax;
							ymin = clampedYmin;
							ymax = clampedYmax;
							tu0 = clippedTu0;
							tv1 = clippedTv1;
							visible = true;
						}
						if(visible)
						{
							final float uLeft = u1 + tu0 * du;
							final float uRight = u1 + tu1 * du;
							// Both v values are flipped as 1 minus the mapped coordinate, and the
							// screen top edge ymax takes tv0, the glyph's top row in the page.
							final float vBottom = 1.0f - (v1 + tv1 * dv);
							final float vTop = 1.0f - (v1 + tv0 * dv);
							
							// Vertices go top-left, bottom-left, bottom-right, top-right, which is
							// the order handed to putQuadAsTriangles.
							texCoords[0] = uLeft;	texCoords[1] = vTop;		positions[0] = xmin;	positions[ 1] = ymax;	positions[ 2] = cursorZ;	// 1
							texCoords[2] = uLeft;	texCoords[3] = vBottom;		positions[3] = xmin;	positions[ 4] = ymin;	positions[ 5] = cursorZ;	// 2
							texCoords[4] = uRight;	texCoords[5] = vBottom;		positions[6] = xmax;	positions[ 7] = ymin;	positions[ 8] = cursorZ;	// 3
							texCoords[6] = uRight;	texCoords[7] = vTop;		positions[9] = xmax;	positions[10] = ymax;	positions[11] = cursorZ;	// 4

							// here we consider quads
							batch.putVertex(4, positions, texCoords, null, colors);

							// put indices corresponding to quad vertex
							batch.putQuadAsTriangles(vOffset, vOffset + 1, vOffset + 2, vOffset + 3);
							// Indices are relative to the vertices written since alloc, so vOffset
							// starts at 0 each call and grows by 4 per emitted quad.
							vOffset += 4;
						}
					}
					
					// move cursorX to next character
					cursorX += (glyph.xAdvance + (leftOffset - glyph.xOffset)) * scale * repeat;
				}
			}
			
			// Clearing here leaves no line strings held by the packet between frames.
			font.lines_.clear();
		}
		
		// Section 4 : render

		if(batch.getNumIndicesWritten() > 0)
		{
			// Smooth blending needs shader support; mipmapped text blends as well. Otherwise the
			// fixed pipeline uses an alpha test with threshold 0.3 for smooth fonts and 0.5
			// otherwise.
			final boolean isSmooth = smooth && shader;
			final boolean blendSupported = mipmap | isSmooth;
			
			// apply texture to GL
			texture.bind(gl);
			
			if(fixedGl) gl.glEnable(3553);	// GL_TEXTURE_2D
			if(blendSupported)
			{
				gl.glEnable(3042);	// GL_BLEND
				gl.glBlendFunc(770, 771);	// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
			}
			else if(fixedGl)
			{
				gl.glEnable(3008);	// GL_ALPHA_TEST
				gl.glAlphaFunc(518, (smooth ? 0.3f : 0.5f));	// GL_GEQUAL
			}
			
			batch.rewind();
			batch.render(gl, true, !blendSupported, isSmooth, null);
			
			// The same capabilities enabled above are disabled again so later drawing starts from
			// the prior GL state.
			if(fixedGl) gl.glDisable(3553);
			if(blendSupported)
			{
				gl.glDisable(3042);
			}
			else if(fixedGl)
			{
				gl.glDisable(3008);
			}
		}
		
		// The batch is freed on every call that reached allocation, even when no quad was emitted.
		batch.free();
	}
	
	// measure
	
	@Override public final TextSize getTextSize(TextSize size, FontPacket font, boolean computeOffset_)
	{
		// A fresh list is used, so measuring never touches a packet's lines_; before parsing,
		// getGlyph yields null for every character and the text measures zero wide.
		final Array<String> lines = new Array<String>();
		splitLines(lines, font.text, computeOffset_);
		measureLines(size, lines, font.fontSize, font.fixedLine, font.spaceAtStart, computeOffset_);
		
		return size;
	}
	
	/**
	 * Line width counts middle glyphs by advance, the first without its xOffset unless
	 * spaceAtStart, and the last by ink width plus offset. With computeOffset_, a sole or last
	 * glyph takes the larger of ink and advance. Example height with fixedLine false: two lines,
	 * lineHeight 32, first-line ascent 22 and last-line descent 6 give 22 + 32 + 6 = 60.
	 */
	private final void measureLines(TextSize size, Array<String> lines, int fontSize, boolean fixedLine, boolean spaceAtStart, final boolean computeOffset_)
	{
		char c;
		float currentLineWidth;
		float width = 0, height = 0;
		float maxUnderOffset = 0;
		float belowBaseOffset, aboveBaseOffset;
		final float scale;
		float w;
		String line;
		
		for(int y = 0, ymax = lines.size(); y < ymax; ++y)
		{
			currentLineWidth = 0;
			belowBaseOffset = aboveBaseOffset = 0;
			for(int x = 0, xmax = (line = lines.get(y)).length(); x < xmax; ++x)
			{
				final int repeat;
				// if tab character -> 4 times spaces
				if((c = line.charAt(x)) == '\t')
				{
					repeat = 4;
					c = ' ';
				}
				else
				{
					repeat = 1;
				}
				
				final Glyph glyph;
				if((glyph = info.getGlyph(c)) == null) continue;
				
				if(!computeOffset_)
				{
					if(xmax == 1) w = glyph.width;
					else if(x == 0) w = glyph.xAdvance - glyph.xOffset + (spaceAtStart ? glyph.xOffset : 0);
					else if(x == xmax-1) w = glyph.width + glyph.xOffset;
					else w = glyph.xAdvance;
				}
				else
				{
					if(xmax == 1) w = MathFunc.max(glyph.width, glyph.xAdvance - glyph.xOffset);
					else if(x == 0) w = glyph.xAdvance - glyph.xOffset + (spaceAtStart ? glyph.xOffset : 0);
					else if(x == xmax-1) w = MathFunc.max(glyph.width, glyph.xAdvance);
					else w = glyph.xAdvance;
				}
				
				currentLineWidth += w * repeat;
				
				// Glyphs of zero height, such as spaces, do not widen the ascent or descent.
				if(glyph.height > 0)	// visible glyph (not space)
				{
					aboveBaseOffset = MathFunc.max(aboveBaseOffset, info.base - glyph.yOffset);
					belowBaseOffset = MathFunc.max(belowBaseOffset, glyph.height + glyph.yOffset - info.base);
				}
			}
			if(y == 0 && !fixedLine) height += aboveBaseOffset;
			if(y == ymax-1)
			{
				if(!fixedLine) height += belowBaseOffset;
				maxUnderOffset = belowBaseOffset;
			}
			if(y != 0 || fixedLine) height += info.lineHeight;
			width = MathFunc.max(width, currentLineWidth); 
		}
		
		// compute scale & external padding
		final int underBase = info.lineHeight - info.base;
		scale = getScale(fontSize);
		// The fields are width, height, the last line's descent and lineHeight minus base, all
		// scaled and truncated to int.
		size.set((int) (width * scale), (int) (height * scale), (int) (maxUnderOffset * scale), (int) (underBase * scale));
	}
	
	/**
	 * Example: "ab\ncd" adds "ab" and "cd" and returns 4. "a\n\nb" keeps the empty middle line. A
	 * trailing newline adds an empty last line only when spaceAtStart. Text without a newline,
	 * including "", is added whole.
	 */
	public static final int splitLines(Array<String> lines, String text, final boolean spaceAtStart)
	{
		if(text.indexOf("\n") < 0)
		{
			lines.add(text);
			return text.length();
		}
		
		int count = 0;
		final int maxX = text.length();
		String line;
		for(int x = 0, y; x < maxX; x = y+1)
		{
			if((y = text.indexOf("\n", x)) < 0)
				y = text.length();
			lines.add(line = text.substring(x, y));
			count += line.length();
			if(spaceAtStart && y+1 == maxX) lines.add("");
		}
		
		return count;
	}
	
	/**
	 * Returns a fractional character index where the scaled width crosses targetWidth, or the
	 * length if it fits; e.g. advances of 10, scale 1 and target 25 give 2 + 5/10 = 2.5.
	 */
	@Override public final float trim(String text, int fontSize_, int targetWidth)
	{
		final float scale = getScale(fontSize_);
		float width = 0;
		
		char c;
		for(int i = 0, s = text.length(); i < s; ++i)
		{
			final int repeat;
			if((c = text.charAt(i)) == '\t')	// if tab character
			{
				repeat = 4;						// 4 times space char
				c = ' ';
			}
			else
			{
				repeat = 1;
			}
			
			final Glyph glyph;
			if((glyph = info.getGlyph(c)) == null) continue;
			
			final float w;
			if(i == 0) w = glyph.xAdvance - glyph.xOffset;
			else w = glyph.xAdvance;
			
			final float scaled = w * (scale * repeat);
			
			if(width <= targetWidth && width + scaled > targetWidth)
				return i + (targetWidth - width) / scaled;
			
			width += scaled;
		}
		
		return text.length();
	}

	@Override public final int getFontSize()
	{
		return (requestedFontSize <= 0 ? info.size : requestedFontSize);
	}

	@Override public final void setFontSize(int size)
	{
		this.requestedFontSize = size;
	}
	
	/**
	 * A packet size of zero or below falls back to the requested size; if either that or the
	 * parsed size is still zero or below, scale is 1. Example: original 32, size 16 gives 0.5.
	 */
	private final float getScale(int fontsize)
	{
		if(fontsize <= 0) fontsize = requestedFontSize;
		final int sizeOrg;
		if((sizeOrg = info.size) <= 0 || fontsize <= 0) return 1;
			
		return (float) fontsize / (float) sizeOrg;
	}

	@Override public final float getLineHeight(int fontsize)
	{
		return info.lineHeight * getScale(fontsize);
	}
	
	@Override public final float getHeightOverBaseLine(int fontsize)
	{
		return info.base * getScale(fontsize);
	}
	
	@Override public final float getHeightUnderBaseLine(int fontsize)
	{
		return (info.lineHeight - info.base) * getScale(fontsize);
	}
	
	@Override public final boolean isBold()
	{
		return info.bold;
	}
	
	@Override public final boolean isItalic()
	{
		return info.italic;
	}
	
	/**
	 * Once glyphs is set the descriptor is not read again, so a rerun of the load task skips
	 * straight to resolving the page. Each line is a tag (info, common, page, char) with key=value
	 * tokens; unknown tags are ignored, and a token that fails to parse is dropped alone.
	 */
	public static void parseFont(final BmfFont thiz) throws IOException
	{
		if(thiz.info.glyphs != null) return;
		
		try
		{
			// create reader stream
			final BufferedReader reader = new BufferedReader(new InputStreamReader(thiz.info.stream.open()));
			
			Array<Glyph> glyphTab;
			// The table is indexed by character code, preset to 256 slots and grown when a larger
			// id appears; a repeated id replaces the earlier glyph.
			glyphTab = new Array<Glyph>(256);
			glyphTab.setSize(256);
			
			// parse line by line
			String line, tmp;
			StringTokenizer tokenizer;
			String lineDesc;
			Glyph glyph = null;
			while((line = reader.readLine()) != null)
			{
				// remove trailing spaces & ignore empty lines
				if((line = line.trim()).length() == 0) continue;
				
				// split line in token
				tokenizer = new StringTokenizer(line);
				
				// a line = one tag
				lineDesc = tokenizer.nextToken();
				
				if(lineDesc.equalsIgnoreCase("char"))
				{
					// Tokens before id= on a char line are ignored, because no glyph exists yet to
					// receive them.
					glyph = null;
					while(tokenizer.hasMoreTokens())
					{
						tmp = tokenizer.nextToken();
						try
						{
							if(tmp.startsWith("id="))
							{
								final int charId = ParserUtils.parseInt(tmp.substring("id=".length()));
								glyph = new Glyph();
								if(glyphTab.size() <= charId) glyphTab.setSize(charId+1);
								glyphTab.set(charId, glyph);
							}
							else if(glyph != null)
							{
							if(tmp.startsWith("x="))
								glyph.x = ParserUtils.parseInt(tmp.substring("x=".length()));
							else if(tmp.startsWith("y="))
								glyph.y = ParserUtils.parseInt(tmp.substring("y=".length()));
							else if(tmp.startsWith("width="))
								glyph.width = ParserUtils.parseInt(tmp.substring("width=".length()));
							else if(tmp.startsWith("height="))
								glyph.height = ParserUtils.parseInt(tmp.substring("height=".length()));
							else if(tmp.startsWith("xoffset="))
								glyph.xOffset = ParserUtils.parseFloat(tmp.substring("xoffset=".length()));
							else if(tmp.startsWith("yoffset="))
								glyph.yOffset = ParserUtils.parseFloat(tmp.substring("yoffset=".length()));
							else if(tmp.startsWith("xadvance="))
								glyph.xAdvance = ParserUtils.parseFloat(tmp.substring("xadvance=".length()));
							}
						}
						catch(Exception e)
						{
							// error on token parsing : ignore token
						}
					}
				}
				else if(lineDesc.equalsIgnoreCase("common"))
				{
					while(tokenizer.hasMoreTokens())
					{
						tmp = tokenizer.nextToken();
						try
						{
							if(tmp.startsWith("lineHeight="))
								thiz.info.lineHeight = ParserUtils.parseInt(tmp.substring("lineHeight=".length()));
							else if(tmp.startsWith("base="))
								thiz.info.base = ParserUtils.parseInt(tmp.substring("base=".length()));
						}
						catch(Exception e)
						{
							// error on token parsing : ignore token
						}
					}
				}
				else if(lineDesc.equalsIgnoreCase("page"))
				{
					int id = -1;
					String file = null;
					while(tokenizer.hasMoreTokens())
					{
						tmp = tokenizer.nextToken();
						try
						{
							if(tmp.startsWith("id="))
								id = ParserUtils.parseInt(tmp.substring("id=".length()));
							else if(tmp.startsWith("file="))
								if((file = tmp.substring("file=".length())).startsWith("\"") && file.endsWith("\""))
									file = file.substring(1, file.length()-1);
						}
						catch(Exception e)
						{
							// error on token parsing : ignore token
						}
					}
					// Only page id 0 is accepted; any other id, or a page line without one (-1),
					// throws and so fails the load task. The last id-0 page line wins.
					if(id != 0)
						throw new IOException("Multiple page font not supported");
					else
						thiz.info.pageFile = file;
				}
				else if(lineDesc.equalsIgnoreCase("info"))
				{
					while(tokenizer.hasMoreTokens())
					{
						tmp = tokenizer.nextToken();
						try
						{
							if(tmp.startsWith("size="))
								thiz.info.size = ParserUtils.parseInt(tmp.substring("size=".length()));
							else if(tmp.startsWith("italic="))
								thiz.info.italic = (ParserUtils.parseInt(tmp.substring("italic=".length())) != 0);
							else if(tmp.startsWith("bold="))
								thiz.info.bold = (ParserUtils.parseInt(tmp.substring("bold=".length())) != 0);
						}
						catch(Exception e)
						{
							// error on token parsing : ignore token
						}
					}
				}
			}
			
			// trim and store glyphs to info
			while(!glyphTab.isEmpty() && glyphTab.get(glyphTab.size()-1) == null)
				glyphTab.remove(glyphTab.size()-1);
			// The table is copied into a plain array with trailing empty slots trimmed, so
			// getGlyph can index it directly by character.
			Array<Glyph> clone = (Array<Glyph>) glyphTab.clone();
			thiz.info.glyphs = new Glyph[clone.size()];
			clone.toArray(thiz.info.glyphs);
		}
		finally
		{
			// release stream
			thiz.info.stream.close();
		}
		// if sprite -> store spritename
		final String pageFile;
		if((pageFile = thiz.info.pageFile).startsWith(SPRITE))
		{
			// Fonts built from an AssetManager alone have no theme, so a sprite-backed page is
			// rejected here.
			if(thiz.theme == null) throw new IllegalStateException("Theme missing");
			thiz.spriteName = pageFile.substring(SPRITE.length());
			thiz.sprite = null;
		}
		else
		{
			// create a texture based on font location
			Stream page;
			// The page path is resolved relative to the descriptor's location, and the texture
			// asset key is that path with a font-bmf: prefix.
			page = new Stream(thiz.info.stream.getLocation(), pageFile);
			thiz.sprite = new Sprite(thiz.assets.textures.get("font-bmf:" + page.getPath()));
			thiz.spriteName = null;
		}
	}
	
	public static void loadTexture(final BmfFont thiz) throws Throwable
	{
		// Nothing to build for a theme sprite, or when no sprite has been set up yet.
		if(thiz.spriteName != null || thiz.sprite == null) return;
		
		final Texture textureID;
		if((textureID = thiz.sprite.texture).get() == null)
		{
			// read page file
			Stream pagefile;
			pagefile = new Stream(thiz.info.stream.getLocation(), thiz.info.pageFile);
			
			// The page is copied into a new byte texture; a page without alpha gets its red
			// channel copied into alpha so the glyph shapes are kept as coverage.
			final ITexture in = TextureIO.get().readTexture(pagefile);
			final ITexture result = new TextureByte(2, in.getWidth(), in.getHeight(), in.getDepth(), true, 1, 1);
			
			TextureUtils.copy(result, in);
			if(!in.hasAlpha()) TextureUtils.copyRToA(result, in);
			
			TextureUtils.fill(result, 0, (byte)0xFF);
			
			((TextureByte)result).setChannelMode(TextureID.RgbMode.BlackWhite, (thiz.smooth ? TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.AlphaTest));
			
			TextureParam param = new TextureParam();
			// The filter and channel mode follow render's choice: smooth fonts sample linearly and
			// blend, others sample nearest and are alpha tested.
			if(thiz.smooth)
			{
				// smooth font
				param.setMinFilter(9729);	// GL_LINEAR
				param.setMagFilter(9729);
			}
			else
			{
				// nearest mode
				param.setMinFilter(9728);	// GL_NEAREST
				param.setMagFilter(9728);
			}
			// Clamping stops samples at glyph edges near the page border from picking up texels
			// from the opposite side.
			param.setWrapS(33071);		// set clamp mode (versus wrap) : GL_CLAMP_TO_EDGE
			param.setWrapT(33071);		// set clamp mode (versus wrap) : GL_CLAMP_TO_EDGE

			// create, build and configure
			thiz.assets.textures.read(textureID, new ITexture[] { result }, param);
		}
	}
	
	// Private classes
	
	static final class FontInfo
	{
		/**
		 * The descriptor stream, also used as the base location for resolving the page file.
		 */
		Stream stream = null;
		
		String pageFile;
		/**
		 * The size the glyph metrics were produced at; getScale divides requested sizes by it.
		 */
		int size;
		int lineHeight;
		int base;
		boolean italic;
		boolean bold;
		
		/**
		 * Null until parseFont; indexed by character code, with null slots for undefined
		 * characters.
		 */
		Glyph[] glyphs;
		
		private FontInfo(Stream stream)
		{
			this.stream = stream;
		}
		
		/**
		 * Out-of-range codes and an unparsed, null table both land in the catch and give null,
		 * which callers treat as a character to skip.
		 */
		public final Glyph getGlyph(final char c)
		{
			try
			{
				return glyphs[c];
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
	
	/**
	 * A glyph's pixel rectangle on the page plus its offsets and advance, all in units of the
	 * font's original size.
	 */
	static final class Glyph
	{
		int x;
		int y;
		int width;
		int height;
		
		float xOffset;
		float yOffset;
		float xAdvance;
	}
}
