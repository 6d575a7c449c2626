/*
 * Decides whether the renderer's current surface belongs in the current pass and sets up GL state
 * for it through the state cache. The renderer's surface, shader, pass and alpha scale are read.
 * The surface is treated as a Surface when isSurfaceMaterial is set, otherwise as a
 * SurfaceStandard; a null surface gets fixed-function defaults. shouldRender acts as the pass
 * filter and applyMaterial then sets lighting, alpha test, blending and material. Without a
 * shader, diffuse maps are bound to texture units 0 and 1, with their tiling copied to the
 * renderer.
 */
package app.render;

import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.texture.TextureID;

public final class SurfaceRenderer 
{
	// Members
	final Renderer					renderer;
	
	public SurfaceRenderer( final Renderer renderer )
	{
		this.renderer		= renderer;
	}
	
	public final boolean shouldRender()
	{
		// With colour writes off, surfaces are drawn only in the All and Opaque passes, regardless
		// of material.
		if( renderer.stateCache.colorEnabled == false )
		{
			return	renderer.pass == Renderer.Pass.All || renderer.pass == Renderer.Pass.Opaque;
		}

		// An alpha scale below 1 forces blending for either material kind.
		final boolean			scaling 		= renderer.stateCache.alphaScale < 1;
		final ISurface			surface			= renderer.surface;
		boolean					alphaBlend;
		float					alpha;

		if( surface != null && renderer.isSurfaceMaterial )
		{
			if( renderer.isSurfaceMaterial == false )
			{
				return( false );
			}
			final Surface				mat				= (Surface)surface;
			final TextureID.AlphaMode	materialAM		= mat.getAlphaMode();
			
			alphaBlend	= scaling || materialAM.isBlend();
			alpha		= scaling ? renderer.stateCache.alphaScale : 1f;
		}
		else
		{
			// The surface may be null here; a null material then counts as not blended with alpha
			// 1.
			final SurfaceStandard	mat				= (SurfaceStandard)surface;
			final boolean 			useOpacityMap	= renderer.shader != null && renderer.shader.isActive( ShaderCaps.OpacityMap );
			
			alphaBlend	= scaling || ( mat != null && ( mat.hasAlpha() || mat.getMapAlphaMode( useOpacityMap ) == TextureID.AlphaMode.AlphaBlend ) );
			// Alpha is 1 minus transparency; a transparency of 0.25 gives 0.75.
			alpha		= scaling ? renderer.stateCache.alphaScale : ( mat != null ? 1f - mat.getTransparency() : 1f );
		}
		
		// The opaque pass drops blended surfaces and counts them in opaqueCulled; the transparent
		// pass drops everything not blended.
		if( renderer.pass == Renderer.Pass.Opaque && alphaBlend )
		{
			renderer.opaqueCulled++;
			
			return( false );
		}
		else if( renderer.pass == Renderer.Pass.Transparent && alphaBlend == false )
		{
			return( false );
		}

		// Fully transparent surfaces are skipped even in a matching pass, so a transparency of 1
		// draws nothing.
		return( alpha > 0 );
	}

	public final void applyMaterial()
	{
		if( renderer.stateCache.colorEnabled == false )
		{
			return;
		}

		final ISurface surface = renderer.surface;
		
		if( surface == null )
		{
			applyFixedFunction( null );
		}
		else if( !renderer.isSurfaceMaterial )
		{
			final SurfaceStandard	mat		= (SurfaceStandard)surface;
			final GLStateCache		cache	= renderer.stateCache;
			final boolean			scaling = cache.alphaScale < 1;
			final boolean 			shader	= renderer.shader != null;
			final MapList			maps	= mat.getMapList();
			
			// Two-sided lighting is set only when lighting is on; it is left unchanged otherwise.
			if( mat.isReceiveLight() )
			{
				cache.enableLighting();
				
				if( mat.isTwoSided() )
				{
					cache.enableTwoSidedLighting();
				}
				else
				{
					cache.disableTwoSidedLighting();
				}
			}
			else
			{
				cache.disableLighting();
			}

			final boolean				useOpacityMap	= shader && renderer.shader.isActive( ShaderCaps.OpacityMap );
	
			final boolean 				hasAlpha		= mat.hasAlpha();
			final boolean 				alphaBlend		= hasAlpha || scaling;
			final TextureID.AlphaMode	alphaMode		= mat.getMapAlphaMode( useOpacityMap );
		
			if( cache.blendEnabled == false && ( alphaBlend || alphaMode == TextureID.AlphaMode.AlphaBlend ) )
			{
				if( renderer.pass != Renderer.Pass.Transparent )
				{
					disableBlend();
				}
				
				// The colour alpha is the alpha scale while scaling, else 1 minus transparency.
				cache.setColor2( 1, 1, 1, scaling ? renderer.stateCache.alphaScale : 1 - mat.getTransparency() );
			}
			
			// Alpha test is used only on the fixed-function path and only when the material is not
			// blended.
			final boolean	alphaTest	= !shader && !alphaBlend && alphaMode == TextureID.AlphaMode.AlphaTest;
			
			cache.setAlphaTest( alphaTest );
			cache.setSurfaceStandard( scaling, mat );
			
			renderer.normalEnabled = cache.lightingEnabled;
			
			bindDiffuseMaps( maps );
		}
		else
		{
			if( renderer.isSurfaceMaterial )
			{
				final Surface		mat	= (Surface)surface;
				final GLStateCache	cache		= renderer.stateCache;
				final boolean		scaling		= cache.alphaScale < 1;
				final boolean 		shader		= renderer.shader != null;
				
				if( shader )
				{
					final TextureID.AlphaMode	alphaMode	= mat.getAlphaMode();
		
					if( cache.blendEnabled == false && alphaMode.isBlend() )
					{
						if( renderer.pass != Renderer.Pass.Transparent )
						{
							disableBlend();
						}
					}

					cache.setAlphaTest( alphaMode == TextureID.AlphaMode.AlphaTest );
					cache.setBlendMode( alphaMode );
					cache.setSurface( scaling, mat );

					// With a shader, tiling and offsets reset to identity (tile 1, offset 0) and
					// UVs and normals are always enabled.
					renderer.uTile = 1;
					renderer.vTile = 1;
					renderer.uOffset = 0;
					renderer.vOffset = 0;
					renderer.uvEnabled = true;
					renderer.normalEnabled = true;
				}
				else
				{
					// Without a shader, a Surface falls back to the fixed-function defaults plus
					// its own maps.
					applyFixedFunction( mat.getMapList() );
				}
			}
		}
	}

	private final void applyFixedFunction( final MapList ml )
	{
		final GLStateCache	cache	= renderer.stateCache;
		final boolean		scaling	= cache.alphaScale < 1;
		final RenderState	state	= renderer.renderState;
		
		// A render state colour overrides the material colour; without one, only the alpha scale
		// is applied and alpha test is turned off.
		if( state != null )
		{
			cache.setColor3( state.color, scaling );
		}
		else
		{
			cache.applyAlphaScale();
			cache.setAlphaTest( false );
		}

		cache.disableLighting();
		cache.disableTwoSidedLighting();
		cache.setMaterialDefault( scaling, false );

		// Normals follow the lighting flag, which was just turned off.
		renderer.normalEnabled = cache.lightingEnabled;

		bindDiffuseMaps( ml );
	}


	private final void bindDiffuseMaps( final MapList ml )
	{
		final GLStateCache		cache	= renderer.stateCache;
		final boolean			shader	= renderer.shader != null;
		
		// Shaders handle their own textures, so nothing is bound here.
		if( shader ) return;

		// Only unit 0 is cleared when there are no maps or textures are off.
		if( ml == null || renderer.texturesEnabled == false )
		{
			cache.unbindTexture( 0 );
		}
		else
		{
			// Without an active diffuse map the units and tiling are left as they were.
			if( ml.hasActiveMap( Map.MapType.Diffuse ) )
			{
				renderer.uvEnabled = true;

				// Bind 2nd Diffuse texture (if available)
				if( ml.hasActiveMap( Map.MapType.Diffuse2 ) )
				{
					bindTexture( ml.get( Map.MapType.Diffuse2 ), 1 );
				}
				else
				{
					// Unit 1 is cleared so a second texture from an earlier surface does not stay
					// bound.
					cache.unbindTexture( 1 );
				}

				Map m	= ml.get( Map.MapType.Diffuse );
				
				// Bind 1st Diffuse
				bindTexture( m, 0 );

				// Tiling and offsets come from the primary diffuse map only.
				renderer.uTile = m.uTile;
				renderer.vTile = m.vTile;
				renderer.uOffset = m.uOffset;
				renderer.vOffset = m.vOffset;
				
			}
		}
	}

	/** Binds the texture of the map, or unbinds the unit while that texture is not loaded. */
	private final void bindTexture( final Map map, final int unit )
	{
		final TextureID	id	= renderer.getTextureID( map );
		
		if( id != null )
		{
			renderer.stateCache.bindTexture( id, unit );
		}
		else
		{
			renderer.stateCache.unbindTexture( unit );
		}
	}

	public final void disableBlend()
	{
		final GLStateCache	cache	= renderer.stateCache;
		
		cache.enableBlend();
		cache.setDepthWrite( false );
	}

	public final void enableBlend()
	{
		final GLStateCache	cache	= renderer.stateCache;

		cache.disableBlend();
		cache.setDepthWrite( true );
		
		cache.resetColor();
	}
}
