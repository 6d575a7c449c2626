package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;

/**
 * Provides static methods for generating meshes for various primitive shapes like boxes, quads, lines, etc.. and visual
 * elements like a skybox or the world axis.
 *
 * <p>
 * The create* methods take an optional {@link Batch} argument. If it is null, the renderer's batch is used. The batch
 * is reserved, filled and rewound before it is returned.
 * </p>
 *
 * <p>Some methods also allow to queue many shapes into one batch when using the reserve* and put* calls.</p>
 *
 */
public final class Shapes {

    /**
     * Shared by all createFrustum calls; every use sets all four components first.
     */
    private static final Vec4 scratchVec4 = new Vec4();

    private Shapes() {
    }

    /**
     * Renders the batch once. {@link Batch#free()} is called after rendering.
     */
    public static void renderOnce(final IGL gl, final Batch batch, final Lights<?> lights) {
        batch.render(gl, batch.hasTexCoords(), false, false, lights);
        batch.free();
    }

    /**
     * Same as {@link #renderOnce(IGL, Batch, Lights)} but with a uniform color, which is reset to white afterwards.
     */
    public static void renderOnce (IGL gl, Batch batch, Color4 color, Lights<?> lights) {
        GLc glc = gl.getGLc();
        // A null color leaves the current color and skips the reset to white.
        if (color != null) {
            glc.setColor(color);
        }
        batch.render(gl, batch.hasTexCoords(), false, false, lights);
        if (color != null) {
            glc.setColor(Color4.white);
        }
        batch.free();
    }

    public static void renderOnce (Renderer renderer, Batch batch) {
        renderOnce(renderer, batch, null);
    }

    public static void renderOnce (Renderer renderer, Batch batch, Lights<?> lights) {
        renderer.render(batch, null, batch.hasTexCoords(), false, lights, 1);
        batch.free();
    }

    /**
     *
     * @param batch If not null, the shape is added to this batch, and a new batch not created and returned. The batch
     * is returned in both cases.
     * @param width X size
     * @param height Y size
     * @param uvScaleX UV-X scale
     * @param uvScaleY UV-Y scale
     * @param pos Position of the quad's lower left corner
     * @param createVertexColors First flag passed to {@link Batch#alloc(boolean, boolean, boolean)}
     * @param lights The lighting environment (if any)
     *
     */
    public static Batch createQuadZ (
        final Batch batch, final float width, final float height,
        final float uvScaleX, final float uvScaleY, final Vec3 pos, final boolean createVertexColors,
        final Lights<?> lights) {
        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        b.reserve(4, 6, 4);
        b.alloc(createVertexColors, lights != null, false);

        final float posX = pos.x;
        final float posY = pos.y;
        final float posZ = pos.z;

        // Counter-clockwise winding.
        b.putVertex(Batch.pos(posX, posY + height, posZ), Batch.uv(0, uvScaleY), Batch.packVec3(0, 0, 1), null);
        b.putVertex(Batch.pos(posX, posY, posZ), Batch.uv(0, 0), Batch.packVec3(0, 0, 1), null);
        b.putVertex(Batch.pos(posX + width, posY, posZ), Batch.uv(uvScaleX, 0), Batch.packVec3(0, 0, 1), null);
        b.putVertex(Batch.pos(posX + width, posY + height, posZ), Batch.uv(uvScaleX, uvScaleY), Batch.packVec3(0, 0, 1), null);

        // Corners go top-left, bottom-left, bottom-right, top-right and are passed to
        // putQuadAsTriangles in that order.
        b.putQuadAsTriangles(0, 1, 2, 3);
        b.rewind();
        return b;
    }

    /**
     *
     * @param batch If not null, this batch is filled with the shape and returned.
     * @param width X size
     * @param height Y size
     * @param pos Position of the quad's lower left corner
     */
    public static Batch createQuadZLine (final Batch batch, final float width, final float height, final Vec3 pos) {
        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        // Mode 3 is GL_LINE_STRIP.
        b.reserve(4, 5, 3);
        b.alloc(false, false, false);

        final float posX = pos.x;
        final float posY = pos.y;
        final float posZ = pos.z;

        // Counter-clockwise winding.
        b.putVertex(Batch.pos(posX, posY + height, posZ), null, null, null);
        b.putVertex(Batch.pos(posX, posY, posZ), null, null, null);
        b.putVertex(Batch.pos(posX + width, posY, posZ), null, null, null);
        b.putVertex(Batch.pos(posX + width, posY + height, posZ), null, null, null);

        b.putIndex(0);
        b.putIndex(1);
        b.putIndex(2);
        b.putIndex(3);
        // Repeating vertex 0 closes the outline, making five strip indices.
        b.putIndex(0);

        b.rewind();
        return b;
    }

    /**
     *
     * @param batch If not null, the shape is added to this batch, and a new batch not created and returned. The batch
     * is returned in both cases.
     * @param width X size
     * @param depth Z size
     * @param uvScaleX UV-X scale
     * @param uvScaleY UV-Y scale
     * @param pos Position of the quad's corner with the lowest X and Z
     * @param createVertexColors First flag passed to {@link Batch#alloc(boolean, boolean, boolean)}
     * @param lights The lighting environment (if any)
     *
     */
    public static Batch createQuadY (
        final Batch batch, final float width, final float depth,
        final float uvScaleX, final float uvScaleY, final Vec3 pos, final boolean createVertexColors,
        final Lights<?> lights) {

        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        b.reserve(4, 6, 4);
        b.alloc(createVertexColors, lights != null, false);

        final float posX = pos.x;
        final float posY = pos.y;
        final float posZ = pos.z;

        b.putVertex(Batch.pos(posX, posY, posZ), Batch.uv(0, uvScaleY), Batch.packVec3(0, 1, 0), null);
        b.putVertex(Batch.pos(posX, posY, posZ + depth), Batch.uv(0, 0), Batch.packVec3(0, 1, 0), null);
        b.putVertex(Batch.pos(posX + width, posY, posZ + depth), Batch.uv(uvScaleX, 0), Batch.packVec3(0, 1, 0), null);
        b.putVertex(Batch.pos(posX + width, posY, posZ), Batch.uv(uvScaleX, uvScaleY), Batch.packVec3(0, 1, 0), null);
        b.putQuadAsTriangles(0, 1, 2, 3);
        b.rewind();
        return b;
    }

    /**
     *
     * @param batch If not null, this batch is filled with the shape and returned.
     * @param width X size
     * @param depth Z size
     * @param pos Position of the quad's corner with the lowest X and Z
     */
    public static Batch createQuadYLine (
        final Batch batch, final float width, final float depth, final Vec3 pos) {
        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        b.reserve(4, 5, 3);
        b.alloc(false, false, false);
        final float posX = pos.x, posY = pos.y, posZ = pos.z;
        b.putVertex(Batch.pos(posX, posY, posZ), null, null, null);
        b.putVertex(Batch.pos(posX, posY, posZ + depth), null, null, null);
        b.putVertex(Batch.pos(posX + width, posY, posZ + depth), null, null, null);
        b.putVertex(Batch.pos(posX + width, posY, posZ), null, null, null);
        b.putIndex(0);
        b.putIndex(1);
        b.putIndex(2);
        b.putIndex(3);
        b.putIndex(0);
        b.rewind();
        return b;
    }

    public static Batch createGridY (Batch batch, float width, float depth, int cellsX, int cellsY, float uvScaleX,
            float uvScaleY, Vec3 pos, boolean useTriangles) {

        int numV, numI;
        // Sized for the line layout, whose index count is the same number: four indices per cell
        // plus two for each cell on the far column and far row. With cellsX 2 and cellsY 3 this is
        // 24 + 4 + 6 = 34, while (2+1)*(3+1) = 12 vertices are written. Shifts bind weaker than
        // multiplication, so the first term is (cellsX*cellsY)*4.
        numV = (cellsX * cellsY << 2) + (cellsX << 1) + (cellsY << 1);
        // Two triangles of three indices per cell, so 36 for a 2 by 3 grid.
        numI = useTriangles ? cellsX * cellsY * 2 * 3 : numV;

        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        // Primitive mode 4 is GL_TRIANGLES and 1 is GL_LINES, as in the other reserve calls.
        b.reserve(numV, numI, useTriangles ? 4 : 1);
        b.alloc(useTriangles, true, false);

        // cellsX and cellsY must be at least 1. Zero makes the cell size and the u, v divisions
        // infinite or NaN.
        float posX = pos.x, posY = pos.y, posZ = pos.z,
            cellWidth = width / cellsX, cellHeight = depth / cellsY;

        // Vertices are stored row by row along Z, cellsX + 1 per row. The corner at (x, y)
        // therefore has index y * (cellsX + 1) + x, and both index loops below rely on this.
        for (int y = 0; y <= cellsY; y++) {
            for (int x = 0; x <= cellsX; x++) {
                final float u = uvScaleX * x / cellsX;
                final float v = uvScaleY * y / cellsY;

                b.putVertex(Batch.pos(posX + x * cellWidth, posY, posZ + y * cellHeight), Batch.uv(u, v), Batch.packVec3(0, 1, 0), null);
            }
        }
        if (useTriangles) {
            int cx, cy, p1, p2, p3, p4;
            for (cy = 0; cy < cellsY; cy++) {
                for (cx = 0; cx < cellsX; cx++) {
                    p1 = cy * (cellsX + 1) + cx; // (x1, y1)
                    p2 = p1 + 1; // (x2, y1)
                    p4 = p1 + cellsX + 1; // (x1, y2)
                    p3 = p4 + 1; // (x2, y2)
                    b.putQuadAsTriangles(p1, p4, p3, p2);
                }
            }

        } else {
            int cx, cy;
            for (cy = 0; cy < cellsY; cy++) {
                // Each cell contributes only its edge along X and its edge along Z from its first
                // corner. The edges on the far column and the far row are added after this loop.
                for (cx = 0; cx < cellsX; cx++) {
                    int p1 = cy * (cellsX + 1) + cx; // (x1,y1)
                    int p2 = p1 + 1; // (x2,y1)
                    int p4 = p1 + cellsX + 1; // (x1,y2)
                    b.putIndex(p1);
                    b.putIndex(p2);
                    b.putIndex(p1);
                    b.putIndex(p4);
                }
            }

            // Adds the Z edges of the last column, x == cellsX, which no cell emits.
            cx = cellsX;
            for (cy = 0; cy < cellsY; cy++) {
                int p1 = cy * (cellsX + 1) + cx; // (x1,y1)
                int p4 = p1 + cellsX + 1; // (x1,y2)
                b.putIndex(p1);
                b.putIndex(p4);
            }
            // Adds the X edges of the last row, y == cellsY, which no cell emits.
            cy = cellsY;
            for (cx = 0; cx < cellsX; cx++) {
                int p1 = cy * (cellsX + 1) + cx; // (x1,y1)
                int p2 = p1 + 1; // (x2,y1)
                b.putIndex(p1);
                b.putIndex(p2);
            }
        }
        b.rewind();
        return b;
    }

    /**
     * Creates a mesh containing a single point.
     */
    public static Batch createPoint(final Batch batch, final Vec3 pos) {
        final Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        // Mode 0 is GL_POINTS.
        b.reserve(1, 1, 0);
        b.alloc(false, false, false);
        b.putVertex(Batch.pos(pos.x, pos.y, pos.z), null, null,  null);
        b.putIndex(0);
        b.rewind();
        return b;
    }

    /**
     * Creates a mesh containing a single line using GL_LINES.
     */
    public static Batch createLine (Batch batch, Vec3 p1, Vec3 p2) {
        Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        reserveLine(b);
        b.alloc(false, false, false);
        putLine(b, p1, p2, null);
        b.rewind();
        return b;
    }

    /**
     * Reserves the batch for adding one line. Use {@link #putLine(Batch, Vec3, Vec3, byte[])} to add the line after
     * calling this method.
     */
    public static void reserveLine (Batch batch) {
        // Each putLine needs one reserveLine before alloc: two vertices and one GL_LINES pair.
        batch.reserve(2, 2, 1);
    }

    public static void putLine (Batch batch, Vec3 p1, Vec3 p2, byte[] userData) {
        // Indices are offset by the vertices already written, so several lines can share one
        // batch.
        int off = batch.getNumVerticesWritten();
        batch.putVertex(Batch.pos(p1.x, p1.y, p1.z), null, null, userData);
        batch.putVertex(Batch.pos(p2.x, p2.y, p2.z), null, null, userData);
        batch.putIndex(off);
        batch.putIndex(off + 1);
    }

    public static Batch createBoundingVolume (Batch batch, IVolume<?> vol, boolean wireframe, int sphereSegments,
            Lights<?> lights) {

        // Oriented volumes are replaced by their axis-aligned volume and the loop tests again, so
        // wrapping is undone to any depth and the orientation is not drawn. A type that matches no
        // case throws IllegalArgumentException.
        while (true) {
            if (vol instanceof Box) {
                return createBox (batch, (Box)vol, !wireframe, null, lights);
            } else if (vol instanceof Sphere) {
                return createSphere (batch, (Sphere)vol, sphereSegments, sphereSegments, !wireframe, false, lights);
            } else if (vol instanceof Cylinder) {
                // Bounding cylinders are always drawn with both caps.
                return createCylinder (batch, (Cylinder)vol, sphereSegments, !wireframe, true, false, lights);
            } else if (vol instanceof Capsule) {
                return createCapsule (batch, (Capsule)vol, sphereSegments, !wireframe, false, lights);
            } else if (vol instanceof OrientedVolume) {
                vol = ((OrientedVolume)vol).getAxisAlignedVolume();
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    public static Batch createBox (Batch batch, Box box, boolean fill, Vec3 uvScale, Lights<?> lights) {
        boolean hasUvs = uvScale != null;
        Batch b = batch != null ? batch : IxleDex.get().getRenderer().getBatch();
        reserveBox(b, fill, uvScale, lights);
        b.alloc(hasUvs, lights != null, false);
        putBox(b, box, fill, uvScale, null, lights);
        b.rewind();
        return b;
    }

    public static void reserveBox (Batch batch, boolean fill, Vec3 uvScale, Lights<?> lights) {
        // Normals and texture coordinates differ per face, so they need four vertices per face
        // (24) instead of the 8 shared corners. This rule must match the one in putBox, or the
        // reserved counts and the written geometry disagree.
        boolean useFullVertices = lights != null;
        if (!useFullVertices && uvScale != null) useFullVertices = true;
        // 36 indices are six faces of two triangles. 24 indices are the 12 edges as GL_LINES
        // pairs, and 48 the four edges of each of the six faces.
        batch.reserve(useFullVertices ? 24 : 8, fill ? 36 : useFullVertices ? 48 : 24,
            fill ? 4 : 1);
    }

    public static void putBox (Batch b, Box box, boolean fill, Vec3 texCoords, byte[] data, Lights<?> lights) {

        // Offsets start at the vertices already written, so several boxes can be queued into one
        // batch after matching reserveBox calls.
        int off = b.getNumVerticesWritten();

        // Must stay identical to the rule in reserveBox.
        boolean useFullVertices = lights != null;
        if (!useFullVertices && texCoords != null) useFullVertices = true;

        final Vec3 min = box.getMin(), max = box.getMax();
        final float minX = min.x, minY = min.y, minZ = min.z;
        final float maxX = max.x, maxY = max.y, maxZ = max.z;

        // Without texCoords every face maps the texture exactly once, from 0 to 1.
        float uX, uY, uZ;
        if (texCoords != null) {
            uX = texCoords.x; uY = texCoords.y; uZ = texCoords.z;
        } else {
            uX = uY = uZ = 1;
        }

        // Faces come in the order +X, -Z, -X, +Z, +Y, -Y, four vertices each. Each face scales u
        // and v by the two box axes it spans, e.g. the X faces use uZ and uY.
        if (useFullVertices) {
            b.putVertex(Batch.pos(maxX, maxY, maxZ), Batch.uv(0, uY), Batch.packVec3(1, 0, 0), data);
            b.putVertex(Batch.pos(maxX, minY, maxZ), Batch.uv(0, 0), Batch.packVec3(1, 0, 0), data);
            b.putVertex(Batch.pos(maxX, minY, minZ), Batch.uv(uZ, 0), Batch.packVec3(1, 0, 0), data);
            b.putVertex(Batch.pos(maxX, maxY, minZ), Batch.uv(uZ, uY), Batch.packVec3(1, 0, 0), data);
            b.putVertex(Batch.pos(maxX, maxY, minZ), Batch.uv(0, uY), Batch.packVec3(0, 0, -1), data);
            b.putVertex(Batch.pos(maxX, minY, minZ), Batch.uv(0, 0), Batch.packVec3(0, 0, -1), data);
            b.putVertex(Batch.pos(minX, minY, minZ), Batch.uv(uX, 0), Batch.packVec3(0, 0, -1), data);
            b.putVertex(Batch.pos(minX, maxY, minZ), Batch.uv(uX, uY), Batch.packVec3(0, 0, -1), data);
            b.putVertex(Batch.pos(minX, maxY, minZ), Batch.uv(0, uY), Batch.packVec3(-1, 0, 0), data);
            b.putVertex(Batch.pos(minX, minY, minZ), Batch.uv(0, 0), Batch.packVec3(-1, 0, 0), data);
            b.putVertex(Batch.pos(minX, minY, maxZ), Batch.uv(uZ, 0), Batch.packVec3(-1, 0, 0), data);
            b.putVertex(Batch.pos(minX, maxY, maxZ), Batch.uv(uZ, uY), Batch.packVec3(-1, 0, 0), data);
            b.putVertex(Batch.pos(minX, maxY, maxZ), Batch.uv(0, uY), Batch.packVec3(0, 0, 1), data);
            b.putVertex(Batch.pos(minX, minY, maxZ), Batch.uv(0, 0), Batch.packVec3(0, 0, 1), data);
            b.putVertex(Batch.pos(maxX, minY, maxZ), Batch.uv(uX, 0), Batch.packVec3(0, 0, 1), data);
            b.putVertex(Batch.pos(maxX, maxY, maxZ), Batch.uv(uX, uY), Batch.packVec3(0, 0, 1), data);
            b.putVertex(Batch.pos(minX, maxY, minZ), Batch.uv(0, uZ), Batch.packVec3(0, 1, 0), data);
            b.putVertex(Batch.pos(minX, maxY, maxZ), Batch.uv(0, 0), Batch.packVec3(0, 1, 0), data);
            b.putVertex(Batch.pos(maxX, maxY, maxZ), Batch.uv(uX, 0), Batch.packVec3(0, 1, 0), data);
            b.putVertex(Batch.pos(maxX, maxY, minZ), Batch.uv(uX, uZ), Batch.packVec3(0, 1, 0), data);
            b.putVertex(Batch.pos(minX, minY, maxZ), Batch.uv(0, uZ), Batch.packVec3(0, -1, 0), data);
            b.putVertex(Batch.pos(minX, minY, minZ), Batch.uv(0, 0), Batch.packVec3(0, -1, 0), data);
            b.putVertex(Batch.pos(maxX, minY, minZ), Batch.uv(uX, 0), Batch.packVec3(0, -1, 0), data);
            b.putVertex(Batch.pos(maxX, minY, maxZ), Batch.uv(uX, uZ), Batch.packVec3(0, -1, 0), data);
        } else {
            // Corners come in pairs with the same X and Z: even offsets are at minY and odd ones
            // at maxY. The pairs go (maxX,maxZ), (maxX,minZ), (minX,minZ), (minX,maxZ) around the
            // box, and the index lists below depend on this order.
            b.putVertex(Batch.pos(maxX, minY, maxZ), null, null, data);
            b.putVertex(Batch.pos(maxX, maxY, maxZ), null, null, data);
            b.putVertex(Batch.pos(maxX, minY, minZ), null, null, data);
            b.putVertex(Batch.pos(maxX, maxY, minZ), null, null, data);
            b.putVertex(Batch.pos(minX, minY, minZ), null, null, data);
            b.putVertex(Batch.pos(minX, maxY, minZ), null, null, data);
            b.putVertex(Batch.pos(minX, minY, maxZ), null, null, data);
            b.putVertex(Batch.pos(minX, maxY, maxZ), null, null, data);
        }

        if (useFullVertices) {
            // Advancing off by 4 per face keeps every quad on its own four vertices.
            for (int i = 0; i < 6; i++) {
                if (fill) b.putQuadAsTriangles(off, off+1, off+2, off+3);
                else b.putIndices(new int[] {off, off+1, off+1, off+2, off+2, off+3, off+3, off});
                off += 4;
            }
        } else {
            if (fill) {
                // Four side faces from neighbouring corner pairs come first. Then the top face
                // goes through the odd corners, and the bottom through the even ones in the
                // reverse order of the top, so it faces the other way.
                b.putQuadAsTriangles(off, off+2, off+3, off+1);
                b.putQuadAsTriangles(off+2, off+4, off+5, off+3);
                b.putQuadAsTriangles(off+4, off+6, off+7, off+5);
                b.putQuadAsTriangles(off+6, off, off+1, off+7);
                b.putQuadAsTriangles(off+1, off+3, off+5, off+7);
                b.putQuadAsTriangles(off, off+6, off+4, off+2);
            } else {
                // The first eight indices pair each minY corner with the maxY corner above it,
                // giving the four vertical edges.
                b.putIndex( off);
                b.putIndex( off + 1);
                b.putIndex( off + 2);
                b.putIndex( off + 3);
                b.putIndex( off + 4);
                b.putIndex( off + 5);
                b.putIndex( off + 6);
                b.putIndex( off + 7);
                // Bottom outline through the even corners, closing back at off.
                b.putIndex( off);
                b.putIndex( off + 2);
                b.putIndex( off + 2);
                b.putIndex( off + 4);
                b.putIndex( off + 4);
                b.putIndex( off + 6);
                b.putIndex( off + 6);
                b.putIndex( off);
                // Top outline through the odd corners, closing back at off + 1.
                b.putIndex( off + 1);
                b.putIndex( off + 3);
                b.putIndex( off + 3);
                b.putIndex( off + 5);
                b.putIndex( off + 5);
                b.putIndex( off + 7);
                b.putIndex( off + 7);
                b.putIndex( off + 1);
            }
        }
    }

    /**
     * Draws a cube around the given center, textured with the given texture, as a skybox.
     *
     * @param gl The interface used for accessing optional GL API and for fixed function pipeline access.
     * @param size The size in world units of the cube [-size/2, +size/2].
     * @param center The midpoint of the cube.
     * @param cubemap The texture bound while drawing.
     */
    public static void drawSkybox (IGL gl, float size, Vec3 center, TextureID cubemap) {
        Batch b = IxleDex.get().getRenderer().getBatch();
        b.reserve(24, 36, 4);
        b.alloc(3, false, false);

        float cubeSize = size, x = center.x, y = center.y, z = center.z, hs = cubeSize / 2;
        short off = 0;

        // Each corner's texture coordinate is its direction from the center, ±1 per axis, which is
        // what a cubemap is sampled with. It depends on neither size nor center.
        b.putVertex(Batch.pos(x - hs, y - hs, z - hs), Batch.packPosition(-1, -1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z - hs), Batch.packPosition(-1, 1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y - hs, z + hs), Batch.packPosition(-1, -1, 1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z + hs), Batch.packPosition(-1, 1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z - hs), Batch.packPosition(1, -1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z + hs), Batch.packPosition(1, -1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z - hs), Batch.packPosition(1, 1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z + hs), Batch.packPosition(1, 1, 1), null,null);
        b.putVertex(Batch.pos(x - hs, y - hs, z - hs), Batch.packPosition(-1, -1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y - hs, z + hs), Batch.packPosition(-1, -1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z - hs), Batch.packPosition(1, -1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z + hs), Batch.packPosition(1, -1, 1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z - hs), Batch.packPosition(-1, 1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z - hs), Batch.packPosition(1, 1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z + hs), Batch.packPosition(-1, 1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z + hs), Batch.packPosition(1, 1, 1), null,null);
        b.putVertex(Batch.pos(x - hs, y - hs, z - hs), Batch.packPosition(-1, -1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z - hs), Batch.packPosition(1, -1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z - hs), Batch.packPosition(-1, 1, -1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z - hs), Batch.packPosition(1, 1, -1), null,null);
        b.putVertex(Batch.pos(x - hs, y - hs, z + hs), Batch.packPosition(-1, -1, 1), null,null);
        b.putVertex(Batch.pos(x - hs, y + hs, z + hs), Batch.packPosition(-1, 1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y - hs, z + hs), Batch.packPosition(1, -1, 1), null,null);
        b.putVertex(Batch.pos(x + hs, y + hs, z + hs), Batch.packPosition(1, 1, 1), null,null);
        // Each face has four vertices split into the triangles (0, 1, 2) and (1, 3, 2) relative to
        // off. off is a short, but off + 1 is computed as int.
        for (int i = 0; i < 6; i++) {
            b.putIndex(off);
            b.putIndex(off + 1);
            b.putIndex(off + 2);
            b.putIndex(off + 1);
            b.putIndex(off + 3);
            b.putIndex(off + 2);
            off += 4;
        }

        boolean fp;
        // Fixed-function texturing samples the cubemap only while its target is enabled. It is
        // disabled after drawing so later draws are not cubemapped.
        if (fp = gl.isSupported(GLApiExt.fixedPipeline)) {
            gl.glEnable(cubemap.target);
        }
        cubemap.bind(gl);
        b.rewind();
        // renderOnce frees the batch, so nothing may be drawn from it after this call.
        renderOnce(gl, b, null);
        if (fp) {
            gl.glDisable(cubemap.target);
        }
    }

    public static Batch createAxis (Batch bch, float length) {
        Batch b = bch != null ? bch : IxleDex.get().getRenderer().getBatch();
        b.reserve(6, 6, 1);
        b.alloc(false, false, true);
        // Each axis is its own line from the origin, colored by c(): X red, Y green, Z blue.
        b.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(1, 0, 0));
        b.putVertex(Batch.pos(length, 0, 0), null, null, Batch.c(1, 0, 0));
        b.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(0, 1, 0));
        b.putVertex(Batch.pos(0, length, 0), null, null, Batch.c(0, 1, 0));
        b.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(0, 0, 1));
        b.putVertex(Batch.pos(0, 0, length), null, null, Batch.c(0, 0, 1));
        b.putIndex(0);
        b.putIndex(1);
        b.putIndex(2);
        b.putIndex(3);
        b.putIndex(4);
        b.putIndex(5);
        b.rewind();
        return b;
    }

    public static Batch createFrustum (Mat4x4 projection, Mat4x4 modelView) {
        final Batch b = IxleDex.get().getRenderer().getBatch();

        b.reserve(8, 24, 1);
        b.alloc(false, false, false);

        Vec4 vec = scratchVec4;
        Vec3 vec3 = MemoryAllocator.allocVec3();

        Mat4x4 inv = MemoryAllocator.allocMat();
        // The inverse of projection * modelview maps normalized device coordinates back into the
        // space the modelview transforms from.
        inv.multiplyProjectionModelview(projection, modelView);
        inv.inverse(inv);

        // These are the corners of the NDC cube: 0 to 3 on the near plane (z = -1) and 4 to 7 on
        // the far plane (z = 1). The shared scratch vector is reset by set(), an argument
        // evaluated before multiply, for every corner.
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(-1, -1, -1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(-1, 1, -1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(1, 1, -1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(1, -1, -1, 1)))), null, null, null);

        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(-1, -1, 1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(-1, 1, 1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(1, 1, 1, 1)))), null, null, null);
        b.putVertex(Batch.pos(toProjectedVec3(vec3, inv.multiply(vec, vec.set(1, -1, 1, 1)))), null, null, null);

        MemoryAllocator.free(vec3);
        MemoryAllocator.free(inv);

        // Near rectangle, far rectangle, then the four edges joining them: 12 GL_LINES pairs, the
        // 24 reserved indices.
        b.putIndex(0);
        b.putIndex(1);
        b.putIndex(1);
        b.putIndex(2);
        b.putIndex(2);
        b.putIndex(3);
        b.putIndex(3);
        b.putIndex(0);

        b.putIndex(4);
        b.putIndex(5);
        b.putIndex(5);
        b.putIndex(6);
        b.putIndex(6);
        b.putIndex(7);
        b.putIndex(7);
        b.putIndex(4);

        b.putIndex(0);
        b.putIndex(4);
        b.putIndex(1);
        b.putIndex(5);
        b.putIndex(2);
        b.putIndex(6);
        b.putIndex(3);
        b.putIndex(7);

        b.rewind();
        return b;
    }

    /**
     * This is the perspective divide. It writes the divided values back into in before copying x,
     * y and z, and a w of zero yields infinite coordinates.
     */
    private static Vec3 toProjectedVec3 (Vec3 out, Vec4 in) {
        in.divide(in, in.w);
        return out.set(in);
    }

    /**
     *
     * @param b If not null, the shape is added to this batch, and a new batch not created and returned. The batch is
     * returned in both cases.
     * @param sphere The sphere mesh definition.
     * @param hSeg Horizontal quad subdivisions
     * @param vSeg Vertical quad subdivisions
     * @param fill If true, triangles are generated, else lines.
     * @param createVertexColors First flag passed to {@link Batch#alloc(boolean, boolean, boolean)}.
     */
    public static Batch createSphere (Batch b, Sphere sphere, int hSeg, int vSeg,
            boolean fill, boolean createVertexColors, Lights<?> lights) {
        b = b != null ? b : IxleDex.get().getRenderer().getBatch();
        reserveSphere(b, hSeg, vSeg, fill, false);
        b.alloc(createVertexColors, lights != null, false);
        putSphere(b, sphere.getCenter(), sphere.getRadius(), hSeg, vSeg, fill, false, false, null);
        b.rewind();
        return b;
    }

    /**
     * Prepares a {@link Batch} for creating a spheroid.
     */
    public static void reserveSphere (Batch b, int hSeg, int vSeg, boolean fill, boolean halfSphere) {
        // Half spheres use vSeg / 2 bands by integer division, so vSeg 7 gives 3. putSphere uses
        // the same rule, and the two must agree.
        int numVertices, numIndices, primitiveMode, vs = halfSphere ? vSeg / 2 : vSeg;
        numVertices = (vs + 1) * (hSeg + 1) * 3;
        int indicesPerSegment = 3 * 2;
        if (fill) {
            // Two triangles per quad. Line mode takes 4 indices per quad: one edge along the ring
            // and one toward the next ring.
            numIndices = vs * hSeg * indicesPerSegment;
            primitiveMode = 4;
        } else {
            numIndices = vs * hSeg * 2 * 2;
            primitiveMode = 1;
        }
        b.reserve(numVertices, numIndices, primitiveMode);
    }

    /**
     * Adds a spheroid to the given batch. See
     * {@link Shapes#createSphere(Batch, Sphere, int, int, boolean, boolean, Lights)}.
     *
     * @param lowerHalf If true, the vertical angle starts at the equator instead of the top.
     */
    public static void putSphere (Batch b, Vec3 pos, float radius, int hSeg, int vSeg,
            boolean fill, boolean halfSphere, boolean lowerHalf, byte[] userData) {

        int off = b.getNumVerticesWritten();
        float centerX = pos.x, centerY = pos.y, centerZ = pos.z;

        int vs, hs;
        float hFrac, vFrac, hStep, vStep, v, u;
        hs = hSeg;
        vs = halfSphere ? vSeg / 2 : vSeg;
        hFrac = 1f / hs;
        vFrac = 1f / vs;
        // A full sphere spans π from the +Y pole and a half sphere π/2. With vSeg 8 a half sphere
        // has 4 bands of π/8; with vSeg 7 it has 3 bands of π/6.
        vStep = (halfSphere ? 0.5f : 1f) * 3.1415927f / vs;
        hStep = 6.2831855f / hs;
        // v runs from 1 on the first ring down to 0 on the last.
        v = 1;
        for (int i = 0; i <= vs; i++) {
            // The angle is measured from +Y: 0 is the top pole and π/2 the equator. With lowerHalf
            // the rings start at the equator and run down to the bottom pole.
            float vRad = (lowerHalf ? 1.5707964f : 0) + i * vStep;
            float sin = MathFunc.sin(vRad);
            float cos = MathFunc.cos(vRad);
            u = 0;
            // Each ring has hs + 1 vertices. The first and last share a position but carry u 0 and
            // u 1, so the texture does not run backwards across the seam.
            for (int j = 0; j <= hs; j++) {
                float hRad = j * hStep;
                // The unit direction serves as the normal and, scaled by radius, as the offset
                // from the center. Angle 0 lies on +X, and increasing angles turn toward -Z.
                float nz = -MathFunc.sin(hRad) * sin;
                float ny = cos;
                float nx = MathFunc.cos(hRad) * sin;
                b.putVertex(Batch.pos(centerX + nx * radius, centerY + ny * radius, centerZ + nz * radius),
                    Batch.uv(u, v), Batch.packNormal(nx, ny, nz), userData);
                u += hFrac;
            }
            v -= vFrac;
        }

        // Row indices start at off, so the sphere can follow other shapes in the batch.
        for (int i = 0; i < vs; i++) {
            int ro = i * (hs + 1);
            for (int j = 0; j < hs; j++) {
                int in = ro + j;
                int p1 = off + in;
                int p2 = p1 + (hs + 1);
                if (fill) {
                    b.putIndex(p1);
                    b.putIndex(p2);
                    b.putIndex(p1 + 1);
                    b.putIndex(p1 + 1);
                    b.putIndex(p2);
                    b.putIndex(p2 + 1);
                } else {
                    // The last ring gets no ring edges of its own. It is a pole, or the equator of
                    // a half sphere.
                    b.putIndex(p1);
                    b.putIndex(p1 + 1);
                    b.putIndex(p1);
                    b.putIndex(p2);
                }
            }
        }
    }

    /**
     * If fill is true, triangles around the center are generated, else lines for the outline and from the center to
     * each outline vertex.
     */
    public static Batch createCircle (Batch b, float radius, int segments,
            boolean fill, int direction, Vec3 pos, boolean createVertexColors, final Lights<?> lights) {

        b = b != null ? b : IxleDex.get().getRenderer().getBatch();
        reserveCircle(b, segments, fill);
        b.alloc(createVertexColors, lights != null, false);
        putCircle(b, radius, segments, fill, direction, pos);
        b.rewind();
        return b;
    }

    /**
     * Prepares a {@link Batch} for adding a circle.
     */
    public static void reserveCircle (Batch b, int segments, boolean fill) {
        int numVertices, numIndices, primitiveMode;
        numVertices = (segments + 1) * 3; // + center
        if (fill) {
            // Three indices per rim segment when filled. Line mode takes two for the outline edge
            // and two for the spoke to the center.
            numIndices = segments * (2 + 1);
            primitiveMode = 4;
        } else {
            numIndices = segments * 2 * 2; // GL_LINES; outline and lines to the center
            primitiveMode = 1;
        }
        b.reserve(numVertices, numIndices, primitiveMode);
    }

    /**
     * Adds a circle to the given batch. See
     * {@link Shapes#createCircle(Batch, float, int, boolean, int, Vec3, boolean, Lights)}.
     */
    public static void putCircle (Batch b, float radius, int segments, boolean fill,
            int direction, Vec3 pos) {
        // The circle lies in the XZ plane at pos.y. Rim vertices are off to off + segments - 1,
        // and the center is off + segments.
        int off = b.getNumVerticesWritten();
        float posX = pos.x, posY = pos.y, posZ = pos.z;
        // segments must be at least 1. direction is stored as given as the normal's Y component,
        // so callers pass +1 (up) or -1 (down), as putCylinder does for its caps.
        float step = 6.2831855f / segments;

        for (int i = 0; i < segments; i++) {
            float a = i * step;
            float cos = MathFunc.cos(a);
            float sin = -MathFunc.sin(a);
            float x = posX + cos * radius;
            float y = posY;
            float z = posZ + sin * radius;
            // The rim's unit circle maps into the 0 to 1 texture square around (0.5, 0.5).
            b.putVertex(Batch.pos(x, y, z), Batch.uv(0.5f + cos/2, 0.5f - sin/2),
                Batch.packVec3(0, direction, 0), null);
        }

        b.putVertex(Batch.pos(posX, posY, posZ), Batch.uv(0.5f, 0.5f), Batch.packVec3(0, direction, 0), null);
        if (fill) {
            for (int i = 0; i < segments; i++) {
                b.putIndex(off + segments);
                // Swapping the two rim indices reverses the winding, so the front face points
                // along the normal chosen by direction.
                if (direction > 0) {
                    b.putIndex(off + i);
                    // The modulo closes the last triangle on vertex 0, since the rim has no
                    // duplicated seam vertex.
                    b.putIndex(off + (i + 1) % segments);
                } else {
                    b.putIndex(off + (i + 1) % segments);
                    b.putIndex(off + i);
                }
            }
        } else {
            // GL_LINES
            b.putIndex(off + segments - 1);
            // First the closing edge from the last rim vertex back to the first, then the
            // remaining outline edges, then one spoke per rim vertex.
            b.putIndex(off);

            for (int i = 1; i < segments; i++) {
                b.putIndex(off + i - 1);
                b.putIndex(off + i);
            }

            for (int i = 0; i < segments; i++) {
                b.putIndex(off + segments);
                b.putIndex(off + i);
            }
        }
    }

    public static Batch createEllipse (Batch b, float rx, float ry, int segments,
            boolean fill, Vec3 pos, boolean createVertexColors, final Lights<?> lights) {

        int numVertices, numIndices, primitiveMode;
        numVertices = (segments + 1) * 3; // + center
        if (fill) {
            // For a triangle fan: the center, every rim vertex, then vertex 0 again to close,
            // giving segments + 2 indices.
            numIndices = segments + 2;
            primitiveMode = 6;
        } else {
            numIndices = (segments << 1) + 2;
            primitiveMode = 1;
        }

        b = b != null ? b : IxleDex.get().getRenderer().getBatch();
        b.reserve(numVertices, numIndices, primitiveMode);
        b.alloc(createVertexColors, lights != null, false);

        // The ellipse lies in the XY plane at pos.z with normal +Z, unlike the circle.
        float posX = pos.x, posY = pos.y, posZ = pos.z;
        float step = 6.2831855f / segments;

        for (int i = 0; i < segments; i++) {
            float a = i * step;
            float cos = MathFunc.cos(a);
            float sin = -MathFunc.sin(a);
            float x = posX + cos * rx;
            float y = posY + sin * ry;
            float z = posZ;
            b.putVertex(Batch.pos(x, y, z), Batch.uv(0.5f + cos/2, 0.5f - sin/2),
                Batch.packVec3(0, 0, 1), null);
        }

        b.putVertex(Batch.pos(posX, posY, posZ), Batch.uv(0.5f, 0.5f), Batch.packVec3(0, 0, 1), null);
        if (fill) {
            // GL_TRIANGLE_FAN
            b.putIndex(segments); // center
            for (int i = 0; i < segments; i++) {
                b.putIndex(i);
            }
            b.putIndex(0);

        } else {
            // Line mode draws only the outline; the center vertex is written but never referenced.
            b.putIndex(segments - 1);
            b.putIndex(0);

            for (int i = 1; i < segments; i++) {
                b.putIndex(i - 1);
                b.putIndex(i);
            }
        }
        b.rewind();
        return b;
    }

    /**
     * Creates a cylinder mesh.
     * @param b If non-null, the geometry is added to this batch, which is returned again.
     * @param cylinder The cylinder definition.
     * @param divisions The number of segments around the axis.
     * @param fill If true, triangles are generated, else lines.
     * @param capped If true, the bottom and top circles are added.
     * @param createVertexColors First flag passed to {@link Batch#alloc(boolean, boolean, boolean)}
     */
    public static Batch createCylinder (Batch b, final Cylinder cylinder, int divisions,
            boolean fill, boolean capped, boolean createVertexColors, final Lights<?> lights) {

        // Pooled vector for the bottom center, released once the mesh is written.
        Vec3 pos = MemoryAllocator.allocVec3();
        cylinder.getBottom(pos);
        Batch cs = createCylinder(b, pos, cylinder.getRadius(), cylinder.getRadius(), cylinder.getHeight(),
            divisions, fill, capped, createVertexColors, lights);
        MemoryAllocator.free(pos);
        return cs;
    }

    /**
     * Creates a circular truncated cone mesh.
     * @param b If non-null, the geometry is added to this batch, which is returned again.
     * @param pos The center of the bottom circle.
     * @param radius1 The cylinder's lower end radius
     * @param radius2 The cylinder's upper end radius
     * @param height The cylinder's height
     * @param divisions The number of segments around the axis.
     * @param fill If true, triangles are generated, else lines.
     * @param capped If true, the bottom and top circles are added.
     * @param createVertexColors First flag passed to {@link Batch#alloc(boolean, boolean, boolean)}
     */
    public static Batch createCylinder (Batch b, Vec3 pos, float radius1, float radius2, float height,
            int divisions, boolean fill, boolean capped, boolean createVertexColors, final Lights<?> lights) {

        b = b != null ? b : IxleDex.get().getRenderer().getBatch();
        reserveCylinder(b, divisions, fill, capped);
        b.alloc(createVertexColors, lights != null, false);
        putCylinder(b, pos, radius1, radius2, height, divisions, fill, capped);
        b.rewind();
        return b;
    }

    /**
     * Prepares a {@link Batch} for adding a cylinder. Call
     * {@link #putCylinder(Batch, Vec3, float, float, float, int, boolean, boolean)}
     * afterwards if not using any "create*" method.
     */
    public static void reserveCylinder (Batch b, int segments,
            boolean fill, boolean capped) {

        int numVertices, numIndices, primitiveMode;

        numVertices = (segments + 1) * (2/* bottom and top row */ * 3);
        if (fill) {
            // One band of two triangles per segment gives 6 indices per segment, e.g. 48 for 8.
            // Line mode uses the same count: 4 per segment for the bottom ring and the vertical
            // edges, and 2 for the top ring.
            numIndices = (1 * segments << 1/* two triangles per segment */) * 3;
            primitiveMode = 4;
        } else {
            numIndices = 3 * segments << 1; // GL_LINES
            primitiveMode = 1;
        }

        b.reserve(numVertices, numIndices, primitiveMode);

        // The caps reserve two circles in the order putCylinder writes them. The capped flag must
        // match the one later given to putCylinder.
        if (capped) {
            reserveCircle(b, segments, fill);
            reserveCircle(b, segments, fill);
        }
    }

    /**
     * Adds a cylinder to the given batch. See
     * {@link Shapes#createCylinder(Batch, Vec3, float, float, float, int, boolean, boolean, boolean, Lights)}.
     */
    public static void putCylinder (Batch b, Vec3 pos, float radius1, float radius2, float height, int divisions,
            boolean fill, boolean capped) {

        int off = b.getNumVerticesWritten();
        // pos is copied into locals here and not read later, so callers may change or free it
        // afterwards.
        float posX = pos.x, posY = pos.y, posZ = pos.z;

        float step = 6.2831855f / divisions;
        float radSlope = radius2 - radius1;

        // This is the normal's Y component for a truncated cone. With radius1 2, radius2 1 and
        // height 2 it is 0.5, tilting the normals upward as the side narrows. Equal radii give 0,
        // and height 0 makes it infinite or NaN.
        float normalSlope = (radius1 - radius2) / height;

        float uStep = 1f / divisions;
        // The bottom ring has v 0, py 0 and radius1. One pass of the loop below moves these to the
        // top ring's v 1, height and radius2.
        float v = 0, py = 0, rad = radius1;

        for (int i = 0; i < 2; i++) {
            float u = 0;
            for (int j = 0; j <= divisions; j++) {
                float a = j * step;
                float cx = MathFunc.cos(a);
                float cz = -MathFunc.sin(a);
                b.putVertex(
                    Batch.pos(posX + cx * rad, posY + py, posZ + cz * rad),
                    Batch.uv(u, v), Batch.packVec3(cx, normalSlope, cz), null);
                u += uStep;
            }
            rad += radSlope;
            py += height;
            v++;
        }

        if (fill) {
            // Runs once, giving the single band between the two rings.
            for (int i = 0; i <= 0; i++) {
                int ro = i * (divisions + 1);
                for (int j = 0; j < divisions; j++) {
                    int in = ro + j;
                    int p1 = off + in;
                    int p2 = p1 + (divisions + 1);
                    b.putIndex(p1);
                    b.putIndex(p1 + 1);
                    b.putIndex(p2);
                    b.putIndex(p1 + 1);
                    b.putIndex(p2 + 1);
                    b.putIndex(p2);
                }
            }
        } else {
            for (int i = 0; i <= 1; i++) {
                int ro = i * (divisions + 1);
                for (int j = 0; j < divisions; j++) {
                    int in = ro + j;
                    int p1 = off + in;
                    int p2 = p1 + (divisions + 1);
                    b.putIndex(p1);
                    b.putIndex(p1 + 1);
                    // Vertical edges come only from the bottom ring; the top ring (i == 1) adds
                    // just its ring edges.
                    if (i <= 0) {
                        b.putIndex(p1);
                        b.putIndex(p2);
                    }
                }
            }
        }

        if (capped) {
            Vec3 circlePos = MemoryAllocator.allocVec3();
            circlePos.set(posX, posY, posZ);
            // The bottom cap faces down (-1) with the lower radius, and the top cap faces up (+1)
            // with the upper radius.
            putCircle(b, radius1, divisions, fill, -1, circlePos);
            circlePos.y += height;
            putCircle(b, radius2, divisions, fill, +1, circlePos);
            MemoryAllocator.free(circlePos);
        }
    }

    public static Batch createCapsule (Batch b, final Capsule capsule, int divisions,
        boolean fill, boolean useFloatColors, final Lights<?> lights) {

        b = b != null ? b : IxleDex.get().getRenderer().getBatch();

        // The three reserve calls come before the single alloc and mirror, in order, the three put
        // calls below. Changing one part needs the matching change to its reserve call.
        reserveSphere(b, divisions, divisions, fill, true);

        reserveCylinder(b, divisions, fill, false);

        reserveSphere(b, divisions, divisions, fill, true);

        b.alloc(useFloatColors, lights != null, false);

        final float radius = capsule.getRadius();
        final float height = capsule.getHeight();

        Vec3 pos = MemoryAllocator.allocVec3();
        capsule.getBottom(pos);

        // Moves from the capsule's bottom to the center of the lower hemisphere. The hemisphere
        // hangs below this point, the straight part spans height above it, and the whole shape is
        // height + 2 * radius tall.
        pos.y += radius;

        putSphere(b, pos, radius, divisions, divisions, fill, true, true, null);

        putCylinder(b, pos, radius, radius, height, divisions, fill, false);

        // pos is now the center of the upper hemisphere, at the top of the straight part.
        pos.y += height;

        putSphere(b, pos, radius, divisions, divisions, fill, true, false, null);

        MemoryAllocator.free(pos);

        b.rewind();
        return b;
    }
}
