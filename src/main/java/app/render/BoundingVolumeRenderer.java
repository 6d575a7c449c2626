/*
 * Draws debug geometry for the renderer: bounding volumes, skeleton joints with bones and axes,
 * and per-bone skin bounds. Each shape is built in a batch, rendered at once through the shared GL
 * state cache, and its index and vertex counts are then reported to renderer.batcher.newBatch.
 * drawSkeleton walks a model and its children recursively and passes each joint's absolute matrix,
 * plus its parent's, to drawJointAbsolute. drawMeshBounds picks the skinned geometries and hands
 * them to drawSkinBounds, which wraps each bone's volume in that bone's skin matrix before calling
 * drawVolume. The scratch vectors and transforms are instance fields reused for every joint, so
 * calls on one instance must not overlap.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class BoundingVolumeRenderer
{
	private final Renderer		renderer;
	
	public BoundingVolumeRenderer(final Renderer renderer)
	{
		this.renderer		= renderer;
	}
	
	/**
	 * Counts the draw in boundingDrawCount and turns off lighting and blending before drawing, so
	 * volume lines are drawn unlit with only the alpha scale applied.
	 */
	final void drawBoundingVolume( final IBoundable bv )
	{
		final GLStateCache		cache	= renderer.stateCache;
		final int				options	= renderer.renderOptions.getBoundingVolumeOptions();

		renderer.boundingDrawCount++;
		cache.disableLighting();
		cache.disableBlend();
		cache.applyAlphaScale();
		
		drawVolume( bv.getVolume( options ), true );
	}
	
	/**
	 * A null volume falls back to a unit axis drawn with thick lines and fixed counts. Otherwise
	 * the counts are read back from the batch Shapes built, so newBatch always gets the size of
	 * what was rendered.
	 */
	final void drawVolume( final IVolume<?> bv, final boolean addToBatch )
	{
		final IGL 				gl	= renderer.stateCache.gl;
		int						numIndices;
		int						numVertices;
		Batch 					batch;

		if( bv == null )
		{
			 gl.glLineWidth( 4 );
			 {
				batch = Shapes.createAxis( null, 1 );				 
				Shapes.renderOnce( gl, batch, null );
			 }
			 // The line width goes back to 1 so later line drawing is not widened.
			 gl.glLineWidth( 1 );
			
			numIndices	= 6;		// fill roughly a axis
			numVertices	= 6;
		}
		else
		{
			batch		= Shapes.createBoundingVolume( null, bv, addToBatch, 8, null );
			numIndices	= batch.getNumIndicesWritten();
			numVertices	= batch.getNumVerticesWritten();
			Shapes.renderOnce( gl, batch, null );
		}

		// The current blend flag goes with the counts, so the batcher records which blend state
		// this draw used.
		renderer.batcher.newBatch( numIndices, numVertices, renderer.stateCache.blendEnabled );
	}
	
	
	/**
	 * Reusable working objects for drawJointAbsolute; their contents are overwritten on every
	 * joint.
	 */
	private final Transform jointTransform 	= new Transform();
	private final Transform parentTransform	= new Transform();
	private final Quat 		jointRotation 	= new Quat();
	private final Vec3		jointPosition	= new Vec3();
	private final Vec3		parentPosition	= new Vec3();
	private final Plane		plane			= new Plane();
	private final Vec3		scratchA		= new Vec3();
	private final Vec3		scratchB		= new Vec3();
	private final Vec3		scratchC		= new Vec3();
	private final Vec3		scratchD		= new Vec3();
	private final Vec3		scratchE		= new Vec3();
	private final Vec3		scratchF		= new Vec3();
	private final Vec3		scratchG		= new Vec3();
	private final Vec3		scratchH		= new Vec3();
	
	/**
	 * Draws all skeleton joints.
	 */
	final void drawSkeleton( final Model model, final int renderMode )
	{
		if( model.isVisibleAndNotCulled() == false ) { return; }
		
		final IGL 				gl		= renderer.stateCache.gl;
		final Skeleton			skel	= model.skeleton;
		final MatrixStack 		mvStack	= gl.getGLc().getModelview();
		
		Mat4x4[]				absMatrices;

		if( skel != null )
		{
			// Joints are drawn only when both a skeleton and its absolute matrices exist, but
			// children are visited either way.
			if( ( ( absMatrices = model.skeletonAbsoluteMatrices ) != null ) )
			{
				final Mat4x4		matrix 		= model.getMatrix();
				final Transform		modelTrans	= model.getTransform();
				// The model matrix is applied only when both matrix and transform exist, and the
				// push is paired with the pop below under the same flag.
				final boolean		hasParent	= matrix != null && modelTrans != null;
						
				if( hasParent )
				{
					mvStack.push();
					mvStack.multiply3x4( matrix );
				}

				final Joint[]	joints = skel.getBindPose().joints;

				for( int i = 0; i < joints.length; i++ )
				{
					final Mat4x4		jMatrix 	= absMatrices[ i ];
					final int			parent		= joints[ i ].getParent();
					// A parent index of -1 marks a root joint; it gets a null parent matrix, so no
					// bone is drawn for it. absMatrices is indexed like the bind-pose joints and
					// must hold at least joints.length entries.
					final Mat4x4		pjMatrix	= parent == -1 ? null : absMatrices[ parent ];
					
					drawJointAbsolute( jMatrix, pjMatrix, renderMode );
				}
				
				if( hasParent )
				{
					mvStack.pop();
				}
			}
		}
		
		final Array<Model>	childs = model.getChilds();
		
		for( int i = 0; i < childs.size(); i++ )
		{
			drawSkeleton( (Model)childs.get( i ), renderMode );
		}
	}
	
	private void drawJointAbsolute( final Mat4x4 jMatrix, final Mat4x4 pjMatrix, final int renderMode )
	{
		// If the matrix cannot be turned into a transform, the joint is logged and skipped
		// entirely, with no point, bone or axes.
		try
		{
			jointTransform.setMatrix( jMatrix );
		}
		catch( Throwable t )
		{
			Log.printStack( t );
			
			return;
		}

		// Axis length defaults to 1 and is replaced by 0.2 of the bone length when a bone is
		// drawn; for a bone 5 units long the axes become 1 unit long.
		float 				stickLength	= 1;

		// Render mode flags for bones, joint points and joint axes
		final boolean 		drawBones	= ( renderMode & 0x2000 ) != 0;
		final boolean 		drawAxis	= ( renderMode & 0x8000 ) != 0;
		final boolean 		drawPoint	= ( renderMode & 0x4000 ) != 0;
		
		final IGL			gl			= renderer.stateCache.gl;
		final GLStateCache	cache		= renderer.stateCache;
		
		jointTransform.getPosition( jointPosition );
		
		// A null rotation later skips the axis drawing for this joint.
		final Quat			abRot		= jointTransform.hasRotation() ? jointTransform.getRotation( jointRotation ) : null;
		final Vec3			pAbs		= jointPosition;
		final Batch			batch		= IxleDex.get().getRenderer().getBatch();
		
		/**
		 * Draw Joint Point
		 */
		if( drawPoint )
		{
			gl.glPointSize( 5 );
			{
				batch.reserve( 1, 1, 0 );
				{
					batch.alloc( false, false, false );
					{
						batch.putVertex( Batch.pos( jointPosition ), null, null, null );
						batch.putIndex( 0 );
						
						batch.rewind();
						batch.render( gl, false, false );
						
						renderer.batcher.newBatch( batch.getNumIndices(), batch.getNumVertices() );
					}
					batch.free();
				}
			}
			gl.glPointSize( 1 );	
		}
		
		/**
		 * Draw Bones
		 */
		if( drawBones && pjMatrix != null )
		{
			try
			{
				// A parent matrix that fails to convert stops the whole joint, including its axes.
				parentTransform.setMatrix( pjMatrix );
			}
			catch( Throwable t )
			{
				Log.printStack( t );
				
				return;
			}
			
			final float			markerSize = .1f;
			final float			height	= .2f;

			parentTransform.getPosition( parentPosition );
			
			// scratchE becomes the unit direction from parent to joint; normalize returns the
			// original length. For a length of 5, baseSize is 0.5 and axisLength is 1.
			scratchE.subtract( jointPosition, parentPosition );
			
			float len			= scratchE.normalize();
			float baseSize		= markerSize * len;
			float axisLength	= height * len;
			
			// The base centre sits baseSize along the bone from the parent, so 10% of the way
			// along it.
			scratchD.addScale( parentPosition, scratchE, baseSize );

			stickLength = axisLength;
			
			// Base corners lie around d on the plane normal to the bone direction
			plane.setFromNormal( scratchE, scratchD );

			// Projecting the parent position along X onto the base plane and taking its offset
			// from the centre gives an in-plane direction A; B = E × A is perpendicular to it, so
			// A and B span the base.
			plane.projectAlongDirection( scratchA, parentPosition, scratchA.set( 1, 0, 0 ), true );
			scratchA.subtract( scratchD );
			scratchA.normalize();
			scratchB.cross( scratchE, scratchA );
			
			scratchA.multiply( baseSize );
			scratchB.multiply( baseSize );
			
			// scratchE can be reused for a corner only here, after the cross product has read the
			// bone direction. The four corners sit at ±A and ±B around the centre, each baseSize
			// away.
			scratchE.add( scratchD, scratchA );
			scratchF.add( scratchD, scratchB );
			scratchG.subtract( scratchD, scratchA );
			scratchH.subtract( scratchD, scratchB );
			
			// Six vertices and fifteen indices: ten for the end-to-corner edges and five for the
			// closed base loop.
			batch.reserve( 6, 15, 3 );
			{
				batch.alloc( false, false, false );
				{
					batch.putVertex( Batch.pos( jointPosition ), null, null, null );
					batch.putVertex( Batch.pos( parentPosition ), null, null, null );
					// Pyramide Base
					batch.putVertex( Batch.pos( scratchE ), null, null, null );
					batch.putVertex( Batch.pos( scratchF ), null, null, null );
					batch.putVertex( Batch.pos( scratchG ), null, null, null );
					batch.putVertex( Batch.pos( scratchH ), null, null, null );
					
					// Edges from both ends to the base corners
					batch.putIndex( 0 );
					batch.putIndex( 2 );
					batch.putIndex( 1 );
					batch.putIndex( 3 );
					batch.putIndex( 0 );
					batch.putIndex( 4 );
					batch.putIndex( 1 );
					batch.putIndex( 5 );
					batch.putIndex( 0 );
					batch.putIndex( 1 );

					// Base loop ( 2,3,4,5 )
					batch.putIndex( 2 );
					batch.putIndex( 3 );
					batch.putIndex( 4 );
					batch.putIndex( 5 );
					// Repeating index 2 closes the four-corner loop.
					batch.putIndex( 2 );
					
					batch.rewind();
					batch.render( gl, false, false );
					renderer.batcher.newBatch( batch.getNumIndices(), batch.getNumVertices() );
				}
				batch.free();
			}
		}
		
		/**
		 * Draw Joint Axes
		 */
		if( drawAxis && abRot != null )
		{
			// The unit axes are rotated into the joint's frame, then each is scaled to stickLength
			// and offset to the joint position in place.
			abRot.rotate( scratchA, Vec3.AXIS_X );
			abRot.rotate( scratchB, Vec3.AXIS_Y );
			abRot.rotate( scratchC, Vec3.AXIS_Z );

			final Vec3	pX		= scratchA.addScale( pAbs, scratchA, stickLength );
			final Vec3	pY		= scratchB.addScale( pAbs, scratchB, stickLength );
			final Vec3	pZ		= scratchC.addScale( pAbs, scratchC, stickLength );

			// Create axis lines
			batch.reserve( 6, 6, 1 );
			{
				// Only this batch sets the third alloc flag, and only its vertices carry colours.
				batch.alloc( false, false, true );
				{
					// Add the X axis
					batch.putVertex( Batch.pos( pAbs ), null, null, Batch.c( Color4.red ) );
					batch.putVertex( Batch.pos( pX ), null, null, Batch.c( Color4.red ) );
					// Add the Y axis
					batch.putVertex( Batch.pos( pAbs ), null, null, Batch.c( Color4.green ) );
					batch.putVertex( Batch.pos( pY ), null, null, Batch.c( Color4.green ) );
					// Add the Z axis
					batch.putVertex( Batch.pos( pAbs ), null, null, Batch.c( Color4.blue ) );
					batch.putVertex( Batch.pos( pZ ), null, null, Batch.c( Color4.blue ) );
					// Add the line indices
					batch.putIndices();
					// Render Axis lines
					batch.rewind();
					batch.render( gl, false, false );
					renderer.batcher.newBatch( batch.getNumIndices(), batch.getNumVertices() );
				}
				batch.free();
			}
			// The colour is reset after the coloured axis lines so following draws do not inherit
			// it.
			cache.resetColor();
		}
	}
	
	final void drawMeshBounds( final Mesh mesh )
	{
		// Mesh bounds are drawn only while render-mode bit 0x20000 is set.
		final boolean	skeletonRendering = ( renderer.renderOptions.getRenderMode() & 0x20000 ) != 0;

		if( skeletonRendering == false ) { return; }
		
		final Array<GeometryData>	geometries	= mesh.getGeometries();
		
		for( int i = 0; i < geometries.size(); i++ )
		{
			final GeometryData	gD	= (GeometryData)geometries.get( i );

			// Do not draw complete bounding volume bv mesh or geometries are culled
			if( gD.isDrawBoundingVolume() || gD.isVisibleAndNotCulled() == false ) { continue; }
			
			// Only skinned geometries have per-bone volumes; others are skipped.
			if( gD.getVertices().hasSkinning() )
			{
				drawSkinBounds( gD );
			}			
		}
	}
	
	final void drawSkinBounds( final GeometryData gD )
	{
		// The same checks are repeated because this method is callable on its own as well as
		// through drawMeshBounds.
		final boolean	skeletonRendering = ( renderer.renderOptions.getRenderMode() & 0x20000 ) != 0;

		if( skeletonRendering == false || gD.getVertices().hasSkinning() == false ) { return; }
		
		final IGL		gl			= renderer.stateCache.gl;
		final SkinData	skinData	= gD.getVertices().skin;
		final VolumeType volType	= VolumeOptions.getType( renderer.renderOptions.getBoundingVolumeOptions() );
		// Bone volumes come from the current model's skeleton, with their type taken from the
		// bounding-volume options.
		final IVolume<?>[] bVs		= skinData.getBoneBvs( renderer.currentModel.skeleton, gD, volType );
		
		if( bVs != null )
		{
			final MatrixStack 	mvStack		= gl.getGLc().getModelview();
			final Mat4x4[]		matrices	= renderer.currentModel.skinMatrices;

			for( int i = 0; i < bVs.length; i++ )
			{
				final IVolume<?>	bv	= bVs[ i ];

				// Matrix i belongs to volume i; without skin matrices each volume is drawn in the
				// current modelview space.
				final Mat4x4		gM	= bv != null ? ( matrices != null ? matrices[ i ] : null ) : null;
				
				if( bv != null )
				{
					if( gM != null )
					{
						mvStack.push();
						{
							mvStack.multiply( gM );
						}
					}
					
					drawVolume( bv, true );
					
					if( gM != null )
					{
						mvStack.pop();
					}
				}
			}
		}
	}
}
