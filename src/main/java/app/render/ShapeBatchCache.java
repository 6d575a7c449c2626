/*
 * Builds and caches one Batch of line shapes and one of point shapes from a Drawing, in two passes
 * over its active groups and shapes. The first pass sums index and vertex counts, and the second
 * fills a batch sized from those sums, applying each group's matrix. Later calls return a built
 * batch without reading the drawing again, until destroy releases it and clears the cached counts.
 */
package app.render;

import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.IShape;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.drawing.ShapeType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;

public final class ShapeBatchCache implements IDestroyable
{
	// ............................................................
	// INTERNAL DATA
	// ............................................................

	public Batch pointBatch;
	public Batch lineBatch;

	/**
	 * Single-element holders for the last counted index total: -1 means not counted yet, and 0
	 * means counted and empty, so counting is not repeated.
	 */
	private int[] pointCounts = new int[]
	{ -1 };
	private int[] lineCounts = new int[]
	{ -1 };

	/**
	 * Running totals written by the counting pass of visitShapes.
	 */
	private int indexTotal;
	private int vertexTotal;
	/**
	 * Non-null only during the fill pass; while it is null, visitShapes applies no group
	 * transforms.
	 */
	private MatrixStack activeMatrixStack;

	// ............................................................
	// PRIVATE
	// ............................................................

	private final MatrixStack matrixStack = new MatrixStack();

	// ............................................................
	// PUBLIC
	// ............................................................

	public ShapeBatchCache()
	{

	}

	public final Object getBatch(Drawing drawing, ShapeType type)
	{
		int[] totalCounts;
		Batch[] pp_Batch;
		switch (type)
		{
			case Line:
			{
				// The one-element array lets the shared code below work on either batch slot.
				pp_Batch = new Batch[1];
				totalCounts = this.lineCounts;
				pp_Batch[0] = lineBatch;
			}
				break;
			case Point:
			{
				pp_Batch = new Batch[1];
				totalCounts = this.pointCounts;
				pp_Batch[0] = pointBatch;
			}
				break;
			default:
			{
				return null;
			}
		}

		// Existing batch, or last count found no shapes:
		if (pp_Batch[0] != null || totalCounts[0] == 0)
		{
			return pp_Batch[0];
		}

		// Count totals:
		this.indexTotal = 0;
		this.vertexTotal = 0;
		this.visitShapes(drawing, pp_Batch[0], 0, type);
		totalCounts[0] = this.indexTotal;

		// No shapes to draw?
		if (indexTotal <= 0 || vertexTotal <= 0)
		{
			return pp_Batch[0];
		}

		// Alloc batch:
		Batch newBatch = Batch.newPersistent();
		pp_Batch[0] = newBatch;
		if (type == ShapeType.Line)
		{
			this.lineBatch = newBatch;
		}
		else
		{
			this.pointBatch = newBatch;
		}
		{
			newBatch.reserve(this.vertexTotal, this.indexTotal, type.polygonType);
			newBatch.alloc(false, false, true);

			// Visit shapes again and fill the batch:
			this.activeMatrixStack = this.matrixStack;
			{
				this.visitShapes(drawing, newBatch, 1, type);
			}
			this.activeMatrixStack = null;

			// Rewind buffers:
			newBatch.rewind();
		}

		return pp_Batch[0];
	}

	private void visitShapes(Drawing drawing, Batch batch, int pass, ShapeType type)
	{
		for (ShapeGroup sg : drawing.getGroups())
		{
			if (!sg.isActive())
			{
				continue;
			}

			Mat4x4 matrix = sg.getMatrix();
			Transform transform = sg.getTransform();

			// Push group:
			boolean transformBatch = this.activeMatrixStack != null && matrix != null && transform != null;
			if (transformBatch)
			{
				this.activeMatrixStack.push();
				this.activeMatrixStack.multiply3x4(matrix);
			}

			for (IShape s : sg.getShapes())
			{
				if (!s.isActive())
				{
					continue;
				}
				if (s.getType() != type)
				{
					continue;
				}

				switch (pass)
				{
					case 0: // Count:
					{
						this.indexTotal += s.getNumIndices();
						this.vertexTotal += s.getNumVertices();
					}
						break;
					case 1: // Add to batch:
					{
						// Shapes outside any transformed group get null instead of the top of the
						// stack.
						s.fill(batch, this.activeMatrixStack.depth() == 0 ? null : this.activeMatrixStack.peek());
					}
						break;
				}
			}

			// Pull group:
			if (transformBatch)
			{
				this.activeMatrixStack.pop();
			}
		}
	}

	@Override public final void destroy(IGL igl)
	{
		if (this.pointBatch != null)
		{
			this.pointBatch.destroy(igl);
			this.pointBatch = null;
		}
		if (this.lineBatch != null)
		{
			this.lineBatch.destroy(igl);
			this.lineBatch = null;
		}
		// Back to "not counted", so the next getBatch counts the drawing again.
		this.pointCounts[0] = -1;
		this.lineCounts[0] = -1;
	}

}
