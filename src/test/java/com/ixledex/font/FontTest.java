/*
 * Tests the text and UI layer: a bitmap font read from a descriptor file, anchor arithmetic for
 * placing text, a theme read from XML whose styles set widget properties, a widget tree read from
 * JSON, and a bean written to and read back from XML by the reflective serializer. Every file the
 * tests read is first written into the temporary folder, and the descriptor from font() is reused
 * by the theme test through its path.
 */
package com.ixledex.font;

import com.ixledex.io.ITagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.io.XmlWriter;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

public class FontTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so tests never see
	 * each other's files.
	 */
	@Rule public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the full path so callers can pass it straight to a Stream or embed it in XML.
	 */
	private String write(final String name, final String text) throws IOException {
		final File f = new File(this.folder.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/** 'A' sits on the baseline (9 of a 14 line), 'g' reaches 3 under it. */
	private String font() throws IOException {
		// The descriptor names p.png as its only page, so a 1x1 image with that name is written
		// into the same folder first.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", new File(this.folder.getRoot(), "p.png"));
		// Glyph 65 ('A') has width 6, xoffset 1 and xadvance 8; glyph 103 ('g') has width 5,
		// xoffset 0 and xoffset 6 of advance; font size is 10, so a packet size of 20 scales every
		// metric by 2.
		return write("t.fnt", "info face=\"t\" size=10 bold=1 italic=0\ncommon lineHeight=14 base=9 pages=1\npage id=0 file=\"p.png\"\n"
				+ "char id=65 x=0 y=0 width=6 height=9 xoffset=1 yoffset=0 xadvance=8\n"
				+ "char id=103 x=0 y=0 width=5 height=9 xoffset=0 yoffset=3 xadvance=6\n");
	}

	@Test
	public void fontMeasuresTextAndAnchorsPlaceIt() throws Exception {
		final BmfFont font = new BmfFont(new AssetManager(), new Stream(font()));
		// parseFont is called before any measuring, because the constructor alone only receives
		// the stream.
		BmfFont.parseFont(font);
		final FontPacket p = new FontPacket().set("AgA", null, null, null, 20, null, false, false);
		final TextSize size = font.getTextSize(new TextSize(0, 0, 0, 0), p, false);
		// ink 7 + 6 + 7 at scale 2; ascent 9 + descent 3
		assertEquals(40, size.getWidth());
		assertEquals(1.5f, font.trim("AgA", 10, 10), 1e-6f);
		// The descriptor's lineHeight of 14 at size 10, scaled to size 20, gives 14 * 2 = 28.
		assertEquals(28f, font.getLineHeight(20), 0);
		assertTrue(font.isBold());
		// Two lines at size 10 (scale 1): "A" is 7 wide and "gA" is 6 + 7 = 13, so the text is as
		// wide as its widest line.
		p.set("A\ngA", null, null, null, 10, null, false, true);
		assertEquals(13, font.getTextSize(size, p, false).getWidth());

		final TextArea area = new TextArea(0, 0, 0, 0, 0, 0);
		final TextSize s = new TextSize(20, 12, 3, 5);
		// Expected x, y per anchor in the order of the array below: TopRight moves the area back
		// by the full width 20 and height 12, Center by half of each, BotLeft not at all.
		final int[][] expected = { { 0, 0 }, { -20, -12 }, { -10, -6 }, { 0, 2 } };
		final Anchor[] anchors = { Anchor.BotLeft, Anchor.TopRight, Anchor.Center, Anchor.LineLeft };
		final Point offset = new Point();
		for (int i = 0; i < anchors.length; i++) {
			anchors[i].getTextArea(area, s);
			assertEquals(anchors[i].name(), expected[i][0], area.getX());
			assertEquals(anchors[i].name(), expected[i][1], area.getY());
			anchors[i].getTextOffset(offset, s);
			// For each of these four anchors the text offset lies 3 above the area's y.
			assertEquals(expected[i][1] + 3, offset.y);
		}
		// The positioning offset for TopRight is the negated size, here -10 and -4.
		Anchor.TopRight.getPositioningOffset(offset, new Size(10, 4));
		assertEquals(-10, offset.x);
		assertEquals(-4, offset.y);
		assertTrue(Anchor.TopRight.isTopAlign() && Anchor.TopRight.isRightAlign() && !Anchor.LineLeft.isBotAlign());
	}

	@Test
	public void themeRegistersSpritesAndStylesThatSetWidgets() throws Exception {
		final Theme theme = new Theme();
		final AssetManager assets = new AssetManager();
		// The theme sets spritePath to the temp folder, declares the font by its descriptor path,
		// a sprite with a declared size and nine-slice border, and a style "padded" that builds on
		// "base" through its with attribute.
		ThemeIO.read(new Stream(write("t.theme.xml", "<theme spritePath=\"" + this.folder.getRoot() + "\">"
				+ "<font name=\"default\" classId=\"BmfFont\" value=\"" + font() + "\" size=\"20\"/>"
				+ "<sprite name=\"white\" url=\"w.png\" size=\"8,8\" scale9=\"1,1,1,1\"/>"
				+ "<style name=\"base\"><field name=\"background\" sprite=\"white\"/></style>"
				+ "<style name=\"padded\" with=\"base\"><field name=\"insets\" value=\"1, 2, 3, 4\"/></style></theme>")), assets, theme);
		// The folder holds no w.png, and the width matches the declared size of 8.
		assertEquals(8, theme.getSprite("white").getWidth());
		final Widget w = new Widget();
		// Applying "padded" also applies the background field that it takes over from "base".
		theme.getStyle("padded").apply(new UI(theme, assets), w);
		assertSame(theme.getSprite("white"), w.getBackground());
		// Insets "1, 2, 3, 4" give a left inset of 2, so left is the second value, not the first.
		assertEquals(2, w.getInsetsLeft());
		try {
			// A field tag directly under theme, outside any style, makes reading fail with an
			// IOException whose message names the file.
			ThemeIO.read(new Stream(write("bad.theme.xml", "<theme><field name=\"a\" value=\"1\"/></theme>")), assets, theme);
			fail("a field outside a style");
		} catch (final IOException e) {
			assertTrue(e.getMessage().contains("bad.theme.xml"));
		}
	}

	@Test
	public void layoutBuildsNamedWidgetsAndRejectsUnknownClasses() throws Exception {
		final Widget root = UiIO.read(new Stream(write("a.ui.json", "{\"classId\": \"Panel\", \"name\": \"r\", \"widgets\": ["
				+ "{\"classId\": \"Label\", \"value\": \"Hi\", \"name\": \"r-\\\"t\\u0041\", \"constraint\": {\"weightX\": 1}},"
				+ "{\"classId\": \"com.ixledex.ui.widget.Widget\", \"name\": \"r-w\", \"visible\": false, \"insets\": [1, 2, 3, 4]}]}")),
				new AssetManager());
		final Panel panel = (Panel) root;
		assertEquals("r", panel.getName());
		assertEquals(2, panel.getNumWidgets());
		assertTrue(panel.getWidget(0) instanceof Label);
		assertEquals("r-\"tA", panel.getWidget(0).getName());
		assertFalse(panel.getWidget(1).isVisible());
		// JSON insets keep the same order as theme insets, left being the second of four.
		assertEquals(2, panel.getWidget(1).getInsetsLeft());
		// An unknown class id, a syntax error and an unknown property must each fail with an
		// IOException.
		for (final String bad : new String[] { "{\"classId\": \"NoSuchWidget\"}", "{\"classId\": \"Panel\", \"name\": }",
				"{\"classId\": \"Panel\", \"noSuchProperty\": 1}" }) {
			try {
				// A stream built from bytes plus a name; every error message must start with that
				// name.
				UiIO.read(new Stream(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), "bad.ui.json"), new AssetManager());
				fail(bad);
			} catch (final IOException e) {
				assertTrue(e.getMessage().startsWith("bad.ui.json"));
			}
		}
	}

	/**
	 * Constant names match the XML tag names, since getTag below resolves them with valueOf.
	 */
	private enum Tag { bean, field }

	/**
	 * Public, static and exposing getter and setter pairs so the serializer can build and fill it;
	 * title starts as "none" to test skipping defaults.
	 */
	public static class Bean {
		private int count;
		private String title = "none";
		private float[] weights;
		private Bean child;

		public int getCount() { return this.count; }  public void setCount(final int count) { this.count = count; }
		public String getTitle() { return this.title; }  public void setTitle(final String title) { this.title = title; }
		public float[] getWeights() { return this.weights; }  public void setWeights(final float[] weights) { this.weights = weights; }
		public Bean getChild() { return this.child; }  public void setChild(final Bean child) { this.child = child; }
	}

	@Test
	public void serializerRoundTripsABeanAndSkipsDefaults() throws Exception {
		final Bean bean = new Bean();
		bean.setCount(3);
		bean.setWeights(new float[] { 0.5f, 2 });
		bean.setChild(new Bean());
		bean.getChild().setTitle("inner");
		final Serializer serializer = new Serializer();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The outer bean tag is written by hand; the serializer only writes what goes inside it.
		try (XmlWriter out = new XmlWriter(bytes)) {
			out.writeTag("bean");
			serializer.write(serializer.createContext(), out, bean);
			out.endTag();
		}
		// title still holds its default "none", so it is left out of the output.
		assertFalse(bytes.toString(StandardCharsets.UTF_8).contains("none"));

		final Serializer.Context context = serializer.createContext();
		// A one-element array lets the anonymous parser hand the root object back out.
		final Object[] root = new Object[1];
		XmlTagParser.parse(new ITagParser() {
			public Class<?>[] getAttributeClasses() { return new Class<?>[] { Serializer.Attrib.class }; }
			public Enum<?> getTag(final String name) { return Tag.valueOf(name); }
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void parseTag(final Enum<?> tag, final TagAttributes a) {
				try {
					if (tag == Tag.bean) {
						// The bean tag makes the object from its type attribute and pushes it, so
						// the field tags that follow fill it; context.pop in parseTagEnd runs on
						// every closing tag.
						context.pushObject(root[0] = serializer.parseField(context, null, a.getAttribValue(Serializer.Attrib.type), null, a));
					} else {
						serializer.parseField(context, a);
					}
				} catch (final Throwable t) {
					// Any failure while parsing becomes an AssertionError, so it fails the test
					// instead of being swallowed.
					throw new AssertionError(t);
				}
			}
			public void parseTagContains(final Enum<?> tag, final TagContains contains) {}
			@SuppressWarnings("rawtypes")
			public void parseTagEnd(final Enum<?> tag, final TagAttributes a) { context.pop(); }
			public void parseEnd() {}
		}, new ByteArrayInputStream(bytes.toByteArray()));
		final Bean read = (Bean) root[0];
		assertEquals(3, read.getCount());
		// title was never written, so the read bean keeps its field initialiser value.
		assertEquals("none", read.getTitle());
		assertArrayEquals(new float[] { 0.5f, 2 }, read.getWeights(), 0);
		assertEquals("inner", read.getChild().getTitle());
	}
}
