package com.ixledex.ui;

import com.ixledex.font.IFont;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fonts, sprites and styles by name. A theme may be filled on a loader thread while widgets read it:
 * each addition raises a change id, on which widgets look their font or style up again.
 */
public final class Theme {
	/** Font used for a null name. */
	private static final String DEFAULT_FONT = "default";

	private final Map<String, IFont> fonts = new ConcurrentHashMap<>();
	private final Map<String, Sprite> sprites = new ConcurrentHashMap<>();
	private final Map<String, Style> styles = new ConcurrentHashMap<>();
	/** Start at 1: a widget whose style is set waits for an id other than 0. */
	private volatile int fontChangeId = 1;
	private volatile int styleChangeId = 1;

	/** A null font removes the name. */
	public void addFont(final String name, final IFont font) {
		if (font == null) {
			this.fonts.remove(name);
		}
		else {
			this.fonts.put(name, font);
		}
		this.fontChangeId++;
	}

	/** Styles read their sprites when applied, so they are applied again. */
	public void addSprite(final String name, final Sprite sprite) {
		this.sprites.put(name, sprite);
		this.styleChangeId++;
	}

	public void addStyle(final Style style) {
		this.styles.put(style.getName(), style);
		this.styleChangeId++;
	}

	public Sprite getSprite(final String name) {
		return name == null ? null : this.sprites.get(name);
	}

	public Style getStyle(final String name) {
		return name == null ? null : this.styles.get(name);
	}

	/** null while the font is missing or still loading; loading starts on the first call. */
	public IFont getFontIfLoaded(final String name) {
		final IFont font = this.fonts.get(name == null ? DEFAULT_FONT : name);
		return font != null && font.isLoadedOrLoad() ? font : null;
	}

	public int getFontChangeId() {
		return this.fontChangeId;
	}

	public int getStyleChangeId() {
		return this.styleChangeId;
	}
}
