/*
 * Imports DXF text through DxfImporter into a Drawing and checks the resulting shape groups, then
 * covers line shapes, Spline orientation and the Light and LightModel properties. importDxf fills
 * all 256 palette entries with red, so any colour index below 256 resolves to a colour. It starts
 * from a fresh DxfRoot, reads the entities and imports them into a new Drawing.
 */
package com.ixledex.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.LightModel;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.render.DxfImporter;

import org.junit.Test;

public class DrawingTest {
	/** Group code / value pairs, one per line, as a text DXF has them. */
	private static Drawing importDxf(final String... pairs) throws Exception {
		final DxfImporter importer = new DxfImporter();
		importer.palette = new Color4[256];
		Arrays.fill(importer.palette, Color4.red);
		importer.root = new DxfImporter.DxfRoot();
		final String text = String.join("\n", pairs) + "\n";
		importer.root.readEntities(new DxfImporter.DxfReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII))));
		final Drawing drawing = new Drawing();
		importer.importDrawing(drawing);
		return drawing;
	}
	
	@Test
	public void dxfLineCircleAndArcBecomeLineShapes() throws Exception {
		// Group codes: 62 is the colour index, 10/20/30 and 11/21/31 a start and end point, 40 a
		// radius, 50 and 51 start and end angles in degrees.
		final Drawing drawing = importDxf("0", "SECTION", "2", "ENTITIES",
				"0", "LINE", "62", "1", "10", "0.0", "20", "0.0", "30", "0.0", "11", "2.0", "21", "1.0", "31", "0.0",
				"0", "CIRCLE", "62", "1", "10", "5.0", "20", "5.0", "30", "0.0", "40", "2.0",
				"0", "ARC", "62", "1", "10", "0.0", "20", "0.0", "30", "0.0", "40", "1.0", "50", "0.0", "51", "90.0",
				// wraps through 0 degrees: a 20 degree sweep
				"0", "ARC", "62", "1", "40", "1.0", "50", "350.0", "51", "10.0",
				"0", "ENDSEC", "0", "EOF");
		assertEquals(4, drawing.getGroups().size());
		// Indices run two per segment: the line is 1 segment, the circle a closed loop of SEGMENTS
		// segments, the 90 degree arc 16 segments over 17 vertices and the 20 degree arc 4 over 5.
		final int[][] expected = { { 2, 2 }, { Ellipse.SEGMENTS, 2 * Ellipse.SEGMENTS }, { 17, 32 }, { 5, 8 } };
		for(int i = 0; i < expected.length; i++) {
			final ShapeGroup group = drawing.getGroups().get(i);
			assertEquals(1, group.getNumShapes());
			assertTrue(group.isActive());
			final IShape shape = group.getShapes().get(0);
			assertEquals(ShapeType.Line, shape.getType());
			assertEquals("vertices of shape " + i, expected[i][0], shape.getNumVertices());
			assertEquals("indices of shape " + i, expected[i][1], shape.getNumIndices());
		}
	}
	
	@Test
	public void dxfEntityWithoutColourIsLeftOut() throws Exception {
		// colour index 256 (by layer) without a layer resolves to no colour
		final Drawing drawing = importDxf("0", "SECTION", "2", "ENTITIES",
				"0", "POINT", "10", "1.0", "20", "2.0", "30", "0.0",
				"0", "POINT", "62", "3", "10", "1.0", "20", "2.0", "30", "0.0",
				"0", "ENDSEC", "0", "EOF");
		// The POINT without code 62 is dropped, so the single group holds the second, coloured
		// point.
		assertEquals(1, drawing.getGroups().size());
		final IShape point = drawing.getGroups().get(0).getShapes().get(0);
		assertEquals(ShapeType.Point, point.getType());
		assertEquals(1, point.getNumIndices());
	}
	
	@Test
	public void dxfBlockInsertedInsideAnotherBlockIsImported() throws Exception {
		// The inner block's line has only its end x, 1; the outer block inserts inner at x 2 (code
		// 10) and the entities insert outer with no offset, so the line's group ends up at (2, 0,
		// 0).
		final Drawing drawing = importDxf("0", "SECTION", "2", "BLOCKS",
				"0", "BLOCK", "2", "inner", "0", "LINE", "62", "1", "11", "1.0", "0", "ENDBLK",
				"0", "BLOCK", "2", "outer", "0", "INSERT", "2", "inner", "10", "2.0", "0", "ENDBLK",
				"0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES", "0", "INSERT", "2", "outer", "0", "ENDSEC", "0", "EOF");
		assertEquals(1, drawing.getGroups().size());
		final ShapeGroup inner = drawing.getGroups().get(0);
		assertEquals(ShapeType.Line, inner.getShapes().get(0).getType());
		assertVec(new Vec3(2f, 0f, 0f), inner.getTransform().getPosition(new Vec3()));
		// A block line on its own layer takes that layer's colour, whatever layer the insert is on
		final Drawing layered = importDxf("0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
				"0", "LAYER", "2", "walls", "62", "1", "0", "ENDTAB", "0", "ENDSEC",
				"0", "SECTION", "2", "BLOCKS", "0", "BLOCK", "2", "wall", "0", "LINE", "8", "walls", "11", "1.0", "0", "ENDBLK", "0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES", "0", "INSERT", "2", "wall", "8", "doors", "0", "ENDSEC", "0", "EOF");
		// The line has no code 62 and the doors layer is not in the table, so its colour can only
		// come from walls, colour 1.
		assertEquals(1, layered.getGroups().get(0).getNumShapes());
	}
	
	@Test
	public void degenerateShapesAreInactive() {
		final ShapeGroup group = new ShapeGroup("degenerate");
		// A single vertex makes neither a strip segment nor a line pair, so the group stays
		// inactive.
		group.addShape(new LineStrip(new Vec3Array(1), true));
		group.addShape(new Lines(new Vec3Array(1)));
		assertFalse(group.isActive());
		// a closed strip of two vertices is one segment, not two
		final LineStrip strip = new LineStrip(new Vec3Array(2), true);
		assertEquals(2, strip.getNumIndices());
		group.addShape(strip);
		assertTrue(group.isActive());
		// Lines pairs its vertices: 5 vertices give 2 pairs, 4 indices, and the odd last vertex
		// goes unused.
		assertEquals(4, new Lines(new Vec3Array(5)).getNumIndices());
	}
	
	private static void assertVec(final Vec3 expected, final Vec3 actual) {
		assertEquals(expected.x, actual.x, 1e-5f);
		assertEquals(expected.y, actual.y, 1e-5f);
		assertEquals(expected.z, actual.z, 1e-5f);
	}
	
	@Test
	public void splineLooksAlongAStraightPathInIndexOrder() {
		final Transform[] t = new Transform[4];
		for(int i = 0; i < t.length; i++)
			t[i] = new Transform().setPosition(new Vec3(i, 0f, 0f));
		final Spline spline = new Spline();
		// inserted out of order: the index decides the order
		spline.add(new ControlPoint(t[3], null), 0);
		spline.add(new ControlPoint(t[0], null), 0);
		spline.add(new ControlPoint(t[1], null), 1);
		spline.add(new ControlPoint(t[2], null), 2);
		spline.computeOrientation();
		// Every point, the last one too, faces +x with +y up.
		for(final Transform transform : t) {
			assertVec(Vec3.AXIS_X, transform.getLookAtForward(new Vec3()));
			assertVec(Vec3.AXIS_Y, transform.getLookAtUp(new Vec3()));
		}
		
		// straight up: the up vector switches to z
		final Transform a = new Transform().setPosition(new Vec3(1f, 0f, 0f)), b = new Transform().setPosition(new Vec3(1f, 4f, 0f));
		final Spline vertical = new Spline();
		vertical.add(new ControlPoint(a, null), 0);
		vertical.add(new ControlPoint(b, null), 1);
		vertical.computeOrientation();
		// b sits 4 above a, so forward is +y; up can no longer be +y and becomes +z.
		assertVec(Vec3.AXIS_Y, b.getLookAtForward(new Vec3()));
		assertVec(Vec3.AXIS_Z, b.getLookAtUp(new Vec3()));
	}
	
	@Test
	public void lightTypeAndEyeSpaceProperties() {
		final Light light = new Light();
		assertEquals(LightType.Directional, light.getLightType());
		// w of 1 marks a position, so the light turns positional; a spot cutoff then makes it a
		// spot.
		light.setPositionOrDirection(new Vec4(1f, 2f, 3f, 1f));
		assertEquals(LightType.Positional, light.getLightType());
		light.setSpotCutoff(30f);
		assertEquals(LightType.Spot, light.getLightType());
		
		final View view = new View(null);
		view.modelview.getMatrix().setTranslationWorld(new Vec3(0f, 0f, -10f));
		light.updateToView(view);
		final LightModel model = new LightModel();
		assertTrue(model.setLightProperties(light, true));
		// The view moves the world 10 along −z, so in eye space the light's z of 3 becomes 3 − 10
		// = −7; with false the world value 3 is kept.
		assertEquals(-7f, model.positionOrDirection[2], 1e-6f);
		assertTrue(model.setLightProperties(light, false));
		assertEquals(3f, model.positionOrDirection[2], 1e-6f);
		assertEquals(LightType.Spot, model.getLightType());
		// A new light starts unculled; once culled it reports itself inactive.
		assertFalse(light.isCulled());
		light.setCulled(true);
		assertFalse(light.isLightActive());
	}
}
