/*
 * Reads a chunked 3D model stream into an LwoSceneBuilder of layers, points, polygons, vertex
 * maps, clips and surfaces. parse reads one top-level chunk header at a time through reader and
 * maps its id to a ChunkType. It hands the chunk to a private reader that fills the current Layer,
 * held in the local surf, and skips ids it does not handle. LAYR starts a new current layer, and
 * several other chunks create one on demand. VMAP and VMAD are kept only after a PNTS in the same
 * layer, and PTAG only after a POLS. After each chunk or sub-chunk, finishChunk discards unread
 * bytes and moves the parent forward, so the next header is read at the right position.
 */
package app.render;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

import app.render.LwoData.ChunkType;
import app.render.LwoData.CurveBehavior;
import app.render.LwoData.ImageMapParam;
import app.render.LwoData.ImageType;
import app.render.LwoData.IndexWeight;
import app.render.LwoData.IntPair;
import app.render.LwoData.KeyInterpolation;
import app.render.LwoData.MapCollection;
import app.render.LwoData.NamedValue;
import app.render.LwoData.PointData;
import app.render.LwoData.PointWeights;
import app.render.LwoData.Polygon;
import app.render.LwoData.PolygonData;
import app.render.LwoData.PointTag;
import app.render.LwoData.PolygonTagType;
import app.render.LwoData.Layer;
import app.render.LwoData.SurfaceAttribute;
import app.render.LwoData.SurfaceChannel;
import app.render.LwoData.SurfaceMaterial;
import app.render.LwoData.Tag;
import app.render.LwoData.TextureChannel;
import app.render.LwoData.TextureMapKind;
import app.render.LwoData.TextureParam;
import app.render.LwoData.TextureProjection;
import app.render.LwoData.TextureType;
import app.render.LwoData.VertexMap;
import app.render.LwoData.VertexMapData;
import app.render.LwoData.VertexMapType;
import app.render.LwoData.VmadType;

public final class LwoLoader
{
	/**
	 * Passed to the LwoSceneBuilder constructor. It must be set before parse is called.
	 */
	public String fileName;
	/**
	 * Performs every byte read. It must be set before parse, because a null reader fails on the
	 * first header.
	 */
	public LwoReader reader;
	
	/**
	 * Loops while source has bytes left, reading each header through reader rather than from
	 * source itself. source's offset only moves through finishChunk at the end of each pass.
	 */
	public final LwoSceneBuilder parse(LwoReader.Chunk source)
		throws IOException
	{
		LwoSceneBuilder data = new LwoSceneBuilder(fileName);
		// The layer that later chunks attach to. It stays null until a LAYR chunk or the first
		// chunk that calls ensureLayer.
		Layer surf = null;
		
		while (source.offset < source.size)
		{
			LwoReader.Chunk chunk = reader.readFormHeader();
			
			ChunkType type;
			// valueOf throws IllegalArgumentException for an id with no matching constant.
			// Catching RuntimeException maps that case to UNKNOWN, which the default branch skips.
			try
			{
				type = ChunkType.valueOf(chunk.chunkId);
			}
			catch (RuntimeException e)
			{
				type = ChunkType.UNKNOWN;
			}
			
			switch (type)
			{
				case PNTS:
				surf = ensureLayer(data, surf);
				// Only the first point list of a layer is kept. Later PNTS chunks are skipped, so
				// vertex maps already attached to the first list are not orphaned.
				if (surf.maps == null)
				{
					surf.maps = readPoints(chunk);
				}
				else
				{
					skipChunk(chunk);
				}
				break;
				
				case POLS:
				surf = ensureLayer(data, surf);
				// Each POLS chunk adds its own block. A following PTAG attaches to whichever block
				// was added last.
				surf.blocks.add(readPolygons(chunk));
				break;
				
				case VMAD:
				// VMAD data needs an existing point list. The container for it is created on the
				// first VMAD of the layer.
				if (surf != null && surf.maps != null && surf.maps.points != null)
				{
					if (surf.vertexMaps == null) surf.vertexMaps = new VertexMapData();
					readDiscontinuousVmap(chunk, surf.vertexMaps);
				}
				else
				{
					skipChunk(chunk);
				}
				break;
				
				case VMAP:
				if (surf != null && surf.maps != null && surf.maps.points != null)
				{
					readContinuousVmap(chunk, surf.maps);
				}
				else
				{
					skipChunk(chunk);
				}
				break;
				
				case PTAG:
				// With no polygon block yet there is nothing to tag, so the chunk is skipped.
				if (surf != null && !surf.blocks.isEmpty())
				{
					PointTag last = surf.blocks.get(surf.blocks.size() - 1);
					PointWeights map = readPolygonTagMap(chunk);
					last.weights.add(map);
				}
				else
				{
					skipChunk(chunk);
				}
				break;
				
				case TAGS:
				// Only the first TAGS chunk in the whole stream is kept, whichever layer is
				// current.
				if (data.surfaceNames == null)
				{
					data.surfaceNames = readTags(chunk);
				}
				else
				{
					skipChunk(chunk);
				}
				break;
				
				// Reads two unsigned shorts, three pivot floats and a name. An optional parent
				// index follows only if at least two bytes remain: for example, with size 20 and
				// offset 18 after the name, 18 <= 18 and the index is read.
				case LAYR:
				surf = new Layer();
				surf.index = reader.readUShort(chunk);
				surf.blockSize = reader.readUShort(chunk);
				// The pivot is read but not kept.
				new Vec3(
					reader.readFloat(chunk),
					reader.readFloat(chunk),
					reader.readFloat(chunk));
				surf.name = reader.readPaddedString(chunk);
				if (chunk.offset <= chunk.size - 2)
				{
					surf.refIndex = reader.readUShort(chunk);
				}
				else
				{
					surf.refIndex = -1;
				}
				// The new layer becomes current for every chunk up to the next LAYR.
				data.layers.add(surf);
				break;
				
				case ENVL:
				surf = ensureLayer(data, surf);
				// The parsed envelope is not stored. The call still throws IOException on a
				// malformed SPAN sub-chunk.
				readEnvelope(chunk);
				break;
				
				case CLIP:
				surf = ensureLayer(data, surf);
				Tag img = readClip(chunk);
				surf.tags.add(img);
				break;
				
				case SURF:
				surf = ensureLayer(data, surf);
				SurfaceMaterial mat = readSurface(chunk);
				surf.materials.add(mat);
				break;
				
				default:
				skipChunk(chunk);
				break;
			}
			
			// Bytes a reader left unread are skipped here, so a reader that stops early does not
			// shift the next header.
			finishChunk(source, chunk);
		}
		
		return data;
	}
	
	/**
	 * Returns the given layer, or creates and registers a new one. Callers must assign the result
	 * back to surf so later chunks reuse it.
	 */
	private static Layer ensureLayer(LwoSceneBuilder data, Layer surf)
	{
		if (surf == null)
		{
			surf = new Layer();
			data.layers.add(surf);
		}
		
		return surf;
	}
	
	/**
	 * Reads padded strings until the chunk ends. An empty chunk yields an empty array.
	 */
	private Array<String> readTags(LwoReader.Chunk chunk)
		throws IOException
	{
		Array<String> sources = new Array<>();
		
		while (chunk.offset < chunk.size)
		{
			sources.add(reader.readPaddedString(chunk));
		}
		
		return sources;
	}
	
	/**
	 * Each point is three 4-byte floats, so a 36-byte chunk gives 3 points. Fewer than 12 trailing
	 * bytes are left for finishChunk to skip.
	 */
	private MapCollection readPoints(LwoReader.Chunk chunk)
		throws IOException
	{
		final int count = chunk.size / 12;
		
		MapCollection maps = new MapCollection();
		maps.points = new NamedValue<>();
		maps.points.name = null;
		maps.points.value = new Vec3Array(count);
		// One scratch vector is refilled for every point instead of allocating one per point.
		Vec3 pos = new Vec3();
		
		for (int i = 0; i < count; i++)
		{
			// The z axis is flipped.
			pos.set(reader.readFloat(chunk), reader.readFloat(chunk), -reader.readFloat(chunk));
			maps.points.value.set(i, pos);
		}
		return maps;
	}
	
	/**
	 * Reads a 4-character type id, an unsigned short that is discarded and a name, then
	 * index-and-value records until the chunk ends. Records whose index falls outside the point
	 * list are still read, so the stream stays aligned, but they are dropped.
	 */
	private void readContinuousVmap(LwoReader.Chunk chunk, MapCollection maps)
		throws IOException
	{
		// Trimming lets a space-padded id match a constant such as RGB.
		String type = reader.readChunkId(chunk).trim();
		reader.readUShort(chunk);
		String name = reader.readPaddedString(chunk);
		
		VertexMapType mapType;
		try
		{
			mapType = VertexMapType.valueOf(type);
		}
		catch (RuntimeException e)
		{
			mapType = VertexMapType.UNKNOWN;
		}
		
		switch (mapType)
		{
			case WGHT:
			{
				NamedValue<Float[]> weights = new NamedValue<>();
				weights.name = name;
				// The array has one slot per point. Points with no record keep a null weight.
				weights.value = new Float[maps.points.value.length];
				while (chunk.offset < chunk.size)
				{
					int index = reader.readVariableIndex(chunk);
					float weight = reader.readFloat(chunk);
					if (isPointIndex(maps, index))
					{
						weights.value[index] = weight;
					}
				}
				// Weight maps accumulate, so a layer can hold several.
				maps.floatMaps.add(weights);
				break;
			}
			
			case TXUV:
			{
				Vec2 uv = new Vec2();
				NamedValue<Vec2Array> uvs = new NamedValue<>();
				uvs.name = name;
				uvs.value = new Vec2Array(maps.points.value.length);
				while (chunk.offset < chunk.size)
				{
					int index = reader.readVariableIndex(chunk);
					uv.set(reader.readFloat(chunk), reader.readFloat(chunk));
					if (isPointIndex(maps, index))
					{
						uvs.value.set(index, uv);
					}
				}
				maps.uvMaps.add(uvs);
				break;
			}
			
			case RGB:
			{
				byte[] rgba = new byte[4];
				// Opaque alpha for maps without an alpha channel.
				rgba[3] = -1;
				// maps.weights is replaced by each RGB or RGBA map, so the last color map in the
				// layer wins.
				maps.weights = new NamedValue<>();
				maps.weights.name = name;
				// Four bytes per point, in red, green, blue, alpha order.
				maps.weights.value = new VecByteArray(4, maps.points.value.length);
				while (chunk.offset < chunk.size)
				{
					int index = reader.readVariableIndex(chunk);
					rgba[0] = Color4.floatToByte(reader.readFloat(chunk));
					rgba[1] = Color4.floatToByte(reader.readFloat(chunk));
					rgba[2] = Color4.floatToByte(reader.readFloat(chunk));
					if (isPointIndex(maps, index))
					{
						maps.weights.value.set(index, rgba);
					}
				}
				break;
			}
			
			case RGBA:
			{
				byte[] rgba = new byte[4];
				maps.weights = new NamedValue<>();
				maps.weights.name = name;
				maps.weights.value = new VecByteArray(4, maps.points.value.length);
				while (chunk.offset < chunk.size)
				{
					int index = reader.readVariableIndex(chunk);
					rgba[0] = Color4.floatToByte(reader.readFloat(chunk));
					rgba[1] = Color4.floatToByte(reader.readFloat(chunk));
					rgba[2] = Color4.floatToByte(reader.readFloat(chunk));
					rgba[3] = Color4.floatToByte(reader.readFloat(chunk));
					if (isPointIndex(maps, index))
					{
						maps.weights.value.set(index, rgba);
					}
				}
				break;
			}
			
			default:
			skipChunk(chunk);
			break;
		}
	}
	
	/**
	 * Uses the same header as the continuous form, but each record names a vertex and then a
	 * polygon. Values are keyed by the pair, so a later record for the same pair replaces an
	 * earlier one. Indices are not checked against the point list.
	 */
	private void readDiscontinuousVmap(LwoReader.Chunk chunk, VertexMapData vertexMaps)
		throws IOException
	{
		String type = reader.readChunkId(chunk).trim();
		reader.readUShort(chunk);
		String name = reader.readPaddedString(chunk);
		
		VertexMapType mapType;
		try
		{
			mapType = VertexMapType.valueOf(type);
		}
		catch (RuntimeException e)
		{
			mapType = VertexMapType.UNKNOWN;
		}
		
		switch (mapType)
		{
			case WGHT:
			{
				VertexMap map = new VertexMap<>();
				map.name = name;
				map.values = new HashMap<>();
				while (chunk.offset < chunk.size)
				{
					int vertex = reader.readVariableIndex(chunk);
					int polygon = reader.readVariableIndex(chunk);
					float weight = reader.readFloat(chunk);
					// The key is built polygon-first, the reverse of the order in which the two
					// indices are read.
					map.values.put(new IntPair(polygon, vertex), weight);
				}
				// Weight maps are read but not kept.
				break;
			}
			
			case TXUV:
			{
				VertexMap map = new VertexMap<>();
				map.name = name;
				map.values = new HashMap<>();
				while (chunk.offset < chunk.size)
				{
					int vertex = reader.readVariableIndex(chunk);
					int polygon = reader.readVariableIndex(chunk);
					Vec2 uv = new Vec2(reader.readFloat(chunk), reader.readFloat(chunk));
					map.values.put(new IntPair(polygon, vertex), uv);
				}
				// UV maps accumulate, while color maps below replace vertexMaps.colorMap, so the
				// last color map wins.
				vertexMaps.uvMaps.add(map);
				break;
			}
			
			case RGB:
			{
				VertexMap map = new VertexMap<>();
				map.name = name;
				map.values = new HashMap<>();
				while (chunk.offset < chunk.size)
				{
					int vertex = reader.readVariableIndex(chunk);
					int polygon = reader.readVariableIndex(chunk);
					// Three-channel colors get an alpha of 1.
					Color4 color = new Color4(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk),
						1f);
					map.values.put(new IntPair(polygon, vertex), color);
				}
				vertexMaps.colorMap = map;
				break;
			}
			
			case RGBA:
			{
				VertexMap map = new VertexMap<>();
				map.name = name;
				map.values = new HashMap<>();
				while (chunk.offset < chunk.size)
				{
					int vertex = reader.readVariableIndex(chunk);
					int polygon = reader.readVariableIndex(chunk);
					Color4 color = new Color4(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk),
						reader.readFloat(chunk));
					map.values.put(new IntPair(polygon, vertex), color);
				}
				vertexMaps.colorMap = map;
				break;
			}
			
			default:
			skipChunk(chunk);
			break;
		}
	}
	
	/**
	 * Reads an untrimmed type id, then polygons until the chunk ends. Each polygon is an
	 * unsigned-short header followed by that many variable-size vertex indices.
	 */
	private PointTag readPolygons(LwoReader.Chunk chunk)
		throws IOException
	{
		String type = reader.readChunkId(chunk);
		PointTag tag = new PointTag();
		try
		{
			tag.type = PolygonTagType.valueOf(type);
		}
		catch (RuntimeException e)
		{
			tag.type = PolygonTagType.UNKNOWN;
		}
		
		tag.polygons = new Array<>();
		while (chunk.offset < chunk.size)
		{
			int header = reader.readUShort(chunk);
			Polygon poly = new Polygon();
			
			// The low 10 bits of the header hold the vertex count.
			final int bitInfo = header & 0x3ff;
			int[] vertices = new int[bitInfo];
			poly.vertices = vertices;
			
			for (int i = 0; i < vertices.length; i++)
			{
				int vertex = reader.readVariableIndex(chunk);
				vertices[i] = vertex;
			}
			
			tag.polygons.add(poly);
		}
		
		return tag;
	}
	
	/**
	 * Reads a leading index that is discarded, then sub-chunks. KEY starts a new point whose time
	 * and value are read but not kept. SPAN attaches interpolation parameters to the latest point,
	 * and PRE and POST store unsigned shorts in pointIndices[0] and [1].
	 */
	private PolygonData readEnvelope(LwoReader.Chunk chunk)
		throws IOException
	{
		PolygonData env = new PolygonData();
		
		reader.readVariableIndex(chunk);
		env.pointIndices = new int[2];
		env.points = new Array<>();
		
		PointData point = null;
		CurveBehavior curveBehavior;
		KeyInterpolation keyInterpolation;
		
		while (chunk.offset < chunk.size)
		{
			LwoReader.Chunk subChunk = reader.readSubChunkHeader();
			
			try
			{
				curveBehavior = CurveBehavior.valueOf(subChunk.chunkId.trim());
			}
			catch (RuntimeException e)
			{
				curveBehavior = CurveBehavior.UNKNOWN;
			}
			
			switch (curveBehavior)
			{
				case KEY:
				point = new PointData();
				reader.readFloat(subChunk); // Time
				reader.readFloat(subChunk); // Value
				env.points.add(point);
				break;
				
				case SPAN:
				// A SPAN before any KEY has no point to attach to, so it fails instead of losing
				// its data.
				if (point == null) throw new IOException("A 'KEY' chunk must be read before.");
				String interpolationChunk2 = reader.readChunkId(subChunk);
				try
				{
					keyInterpolation = KeyInterpolation.valueOf(interpolationChunk2);
				}
				catch (RuntimeException e)
				{
					keyInterpolation = KeyInterpolation.UNKNOWN;
				}
				
				// Counts the whole floats left after the 4-byte id: with size 16 and offset 4, 12
				// / 4 = 3, which TCB accepts.
				int floatCount = (subChunk.size - subChunk.offset) / 4;
				switch (keyInterpolation)
				{
					case STEP:
					case LINE:
					// STEP and LINE accept only a span with no floats. Any float makes them throw.
					if (floatCount == 0)
					{
						break;
					}
					throw new IOException("This chunk must contains no floats, number of floats present is: " + floatCount);
					case TCB:
					if (floatCount != 3)
					{
						throw new IOException("This chunk must contains 3 floats, number of floats present is: " + floatCount);
					}
					point.coords = new float[3]; // Tension, Continuity, and Bias
					point.coords[0] = reader.readFloat(subChunk); // Tension
					point.coords[1] = reader.readFloat(subChunk); // Continuity
					point.coords[2] = reader.readFloat(subChunk); // Bias
					break;
					
					case HERM:
					case BEZI:
					case BEZ2:
					// These kinds take however many floats remain, with no fixed count.
					point.coords = new float[floatCount];
					for (int i = 0; i < floatCount; i++)
					{
						point.coords[i] = reader.readFloat(subChunk);
					}
					break;
					
					default:
					skipChunk(subChunk);
				}
				// Drops any 1 to 3 trailing bytes that do not make a whole float.
				skipChunk(subChunk);
				break;
				
				case PRE:
				int preKeyIndex = reader.readUShort(subChunk);
				env.pointIndices[0] = preKeyIndex;
				break;
				
				case POST:
				int postKeyIndex = reader.readUShort(subChunk);
				env.pointIndices[1] = postKeyIndex;
				break;
				
				case NAME:
				reader.readPaddedString(subChunk);
				break;
				
				default:
				skipChunk(subChunk);
			}
			
			finishChunk(chunk, subChunk);
		}
		
		return env;
	}
	
	/**
	 * Reads an untrimmed type id, then records of a variable-size index and an unsigned short
	 * until the chunk ends.
	 */
	private PointWeights readPolygonTagMap(LwoReader.Chunk chunk)
		throws IOException
	{
		String type = reader.readChunkId(chunk);
		PointWeights map = new PointWeights();
		try
		{
			map.type = VmadType.valueOf(type);
		}
		catch (RuntimeException e)
		{
			map.type = VmadType.UNKNOWN;
		}
		
		map.entries = new Array<>();
		while (chunk.offset < chunk.size)
		{
			IndexWeight vm = new IndexWeight();
			int pointIndex = reader.readVariableIndex(chunk);
			vm.pointIndex = pointIndex;
			int weightValue = reader.readUShort(chunk);
			vm.weightValue = weightValue;
			
			map.entries.add(vm);
		}
		
		return map;
	}
	
	/**
	 * Reads an int index, then sub-chunks. Each STIL replaces tagName, so the last one wins, and
	 * tagName stays null if there is none.
	 */
	private Tag readClip(LwoReader.Chunk chunk)
		throws IOException
	{
		Tag clip = new Tag();
		clip.index = reader.readInt(chunk);
		clip.tagName = null;
		
		ImageType type;
		while (chunk.offset < chunk.size)
		{
			LwoReader.Chunk subChunk = reader.readSubChunkHeader();
			
			try
			{
				type = ImageType.valueOf(subChunk.chunkId);
			}
			catch (RuntimeException e)
			{
				type = ImageType.UNKNOWN;
			}
			
			switch (type)
			{
				case STIL:
				clip.tagName = reader.readPaddedString(subChunk);
				break;
				
				default:
				skipChunk(subChunk);
			}
			
			finishChunk(chunk, subChunk);
		}
		
		return clip;
	}
	
	/**
	 * Reads the material name and a second string, then attribute sub-chunks. The second string is
	 * dropped when it is empty or equal to the name.
	 */
	private SurfaceMaterial readSurface(LwoReader.Chunk chunk)
		throws IOException
	{
		SurfaceMaterial data = new SurfaceMaterial();
		MaterialStandard mat = new MaterialStandard();
		SurfaceStandard surf = mat.getSurfaceDefault();
		
		data.material = mat;
		data.material.setName(reader.readPaddedString(chunk));
		data.name = reader.readPaddedString(chunk);
		
		if (data.name.equals(data.material.getName()) || data.name.length() == 0)
		{
			data.name = null;
		}
		
		// The base color is only read by DIFF and SPEC, so a COLR after them has no effect. It
		// starts as white.
		Color4 diffuse = new Color4(1f, 1f, 1f, 1f);
		SurfaceAttribute attribute;
		while (chunk.offset < chunk.size)
		{
			LwoReader.Chunk subChunk = reader.readSubChunkHeader();
			
			try
			{
				attribute = SurfaceAttribute.valueOf(subChunk.chunkId);
			}
			catch (RuntimeException e)
			{
				attribute = SurfaceAttribute.UNKNOWN;
			}
			
			switch (attribute)
			{
				case COLR:
				diffuse = readColor(subChunk);
				break;
				
				case DIFF:
				float kd = reader.readFloat(subChunk);
				reader.readVariableIndex(subChunk);
				// For example, COLR (0.5, 1, 1) and DIFF 0.8 give (0.4, 0.8, 0.8). With kd 1.5 a
				// channel of 1 clamps to 1.
				surf.diffuse.r = MathFunc.clamp(diffuse.r * kd, 0f, 1f);
				surf.diffuse.g = MathFunc.clamp(diffuse.g * kd, 0f, 1f);
				surf.diffuse.b = MathFunc.clamp(diffuse.b * kd, 0f, 1f);
				break;
				
				case SPEC:
				float ks = reader.readFloat(subChunk);
				reader.readVariableIndex(subChunk);
				// Specular is the same base color scaled by its own factor and clamped to 0..1.
				surf.specular.r = MathFunc.clamp(diffuse.r * ks, 0f, 1f);
				surf.specular.g = MathFunc.clamp(diffuse.g * ks, 0f, 1f);
				surf.specular.b = MathFunc.clamp(diffuse.b * ks, 0f, 1f);
				break;
				
				case ALPH:
				reader.readUShort(subChunk);
				reader.readFloat(subChunk);
				break;
				
				case BLOK:
				// readImageMap returns null for blocks it drops, so only kept projections are
				// added.
				TextureProjection proj = readImageMap(subChunk);
				if (proj != null)
				{
					data.layers.add(proj);
				}
				break;
				
				case SMAN:
				data.transparency = reader.readFloat(subChunk);
				break;
				
				case RIMG:
				reader.readVariableIndex(subChunk);
				break;
				
				case TIMG:
				reader.readVariableIndex(subChunk);
				break;
				
				case TRAN:
				float transmit = reader.readFloat(subChunk);
				// Bytes after the first float are discarded before the value is applied.
				skipChunk(subChunk);
				surf.setTransparency(transmit);
				break;
				
				default:
				skipChunk(subChunk);
			}
			
			finishChunk(chunk, subChunk);
		}
		
		return data;
	}
	
	/**
	 * The first sub-chunk is the block header: a type id and a padded string that is discarded,
	 * then channel sub-chunks. A CHAN naming a known channel must come first, or the loop ends and
	 * the block is dropped. Once the header is used up, IMAP and PROC blocks skip a TMAP
	 * sub-chunk, and only IMAP blocks go on to read their image parameters and return a
	 * projection.
	 */
	private TextureProjection readImageMap(LwoReader.Chunk chunk)
		throws IOException
	{
		TextureProjection tex = new TextureProjection();
		LwoReader.Chunk subChunk = reader.readSubChunkHeader();
		
		TextureType textureType;
		try
		{
			textureType = TextureType.valueOf(subChunk.chunkId);
		}
		catch (RuntimeException e)
		{
			textureType = TextureType.UNKNOWN;
		}
		
		reader.readPaddedString(subChunk);
		
		TextureChannel channel;
		do
		{
			if (subChunk.offset >= subChunk.size)
			{
				// Moves the block past the whole header before reading the sub-chunks that follow
				// it.
				finishChunk(chunk, subChunk);
				
				// Blocks without a known channel are dropped.
				if (tex.texture == null)
				{
					skipChunk(chunk);
					return null;
				}
				
				if (textureType == TextureType.IMAP || textureType == TextureType.PROC)
				{
					LwoReader.Chunk mapChunk = reader.readSubChunkHeader();
					TextureMapKind mapKind;
					try
					{
						mapKind = TextureMapKind.valueOf(mapChunk.chunkId);
					}
					catch (RuntimeException e)
					{
						mapKind = TextureMapKind.UNKNOWN;
					}
					
					if (mapKind == TextureMapKind.TMAP)
					{
						// Every TMAP parameter goes through the default branch and is skipped.
						// Each one is still finished so mapChunk's offset reaches its end.
						while (mapChunk.offset < mapChunk.size)
						{
							LwoReader.Chunk fxChunk = reader.readSubChunkHeader();
							TextureParam fxBits;
							try
							{
								fxBits = TextureParam.valueOf(fxChunk.chunkId);
							}
							catch (RuntimeException e)
							{
								fxBits = TextureParam.UNKNOWN;
							}
							
							switch (fxBits)
							{
								default:
								skipChunk(fxChunk);
							}
							finishChunk(mapChunk, fxChunk);
						}
					}
					else
					{
						skipChunk(mapChunk);
					}
					// Moves the block past the map sub-chunk so the parameter loop starts at the
					// next header.
					finishChunk(chunk, mapChunk);
				}
				
				if (textureType == TextureType.IMAP)
				{
					ImageMapParam param;
					// A repeated parameter replaces the earlier value.
					while (chunk.offset < chunk.size)
					{
						LwoReader.Chunk paramChunk = reader.readSubChunkHeader();
						
						try
						{
							param = ImageMapParam.valueOf(paramChunk.chunkId);
						}
						catch (RuntimeException e)
						{
							param = ImageMapParam.UNKNOWN;
						}
						
						switch (param)
						{
							case IMAG:
							tex.channel = reader.readVariableIndex(paramChunk);
							break;
							
							case PROJ:
							tex.order = reader.readUShort(paramChunk);
							break;
							
							case AXIS:
							tex.projectionType = reader.readUShort(paramChunk);
							break;
							
							case WRPW:
							tex.scaleX = reader.readFloat(paramChunk);
							reader.readVariableIndex(paramChunk);
							break;
							
							case WRPH:
							tex.scaleY = reader.readFloat(paramChunk);
							reader.readVariableIndex(paramChunk);
							break;
							
							default:
							skipChunk(paramChunk);
						}
						
						finishChunk(chunk, paramChunk);
					}
					
					return tex;
				}
				
				// Blocks of any type other than IMAP are dropped even when a channel was chosen.
				skipChunk(chunk);
				return null;
			}
			
			LwoReader.Chunk channelChunk = reader.readSubChunkHeader();
			
			try
			{
				channel = TextureChannel.valueOf(channelChunk.chunkId);
			}
			catch (RuntimeException e)
			{
				channel = TextureChannel.UNKNOWN;
			}
			
			SurfaceChannel surfaceChannel;
			switch (channel)
			{
				case CHAN:
				String textureKind = reader.readChunkId(channelChunk);
				
				try
				{
					surfaceChannel = SurfaceChannel.valueOf(textureKind);
				}
				catch (RuntimeException e)
				{
					surfaceChannel = SurfaceChannel.UNKNOWN;
				}
				
				switch (surfaceChannel)
				{
					case COLR:
					case DIFF:
					tex.texture = new Map(Map.MapType.Diffuse);
					break;
					
					case TRAN:
					tex.texture = new Map(Map.MapType.Opacity);
					break;
					
					case SPEC:
					tex.texture = new Map(Map.MapType.Specular);
					break;
					
					case LUMI:
					tex.texture = new Map(Map.MapType.Emission);
					break;
					
					case REFL:
					tex.texture = new Map(Map.MapType.Reflect);
					break;
					
					case BUMP:
					tex.texture = new Map(Map.MapType.Height);
					break;
					
					case RIND:
					tex.texture = new Map(Map.MapType.Refract);
					break;
					
					// GLOS and unknown channels leave tex.texture unchanged. As the first channel,
					// that ends the loop and drops the block.
					case GLOS:
					default:
					break;
				}
				break;
				
				case ENAB:
				reader.readUShort(channelChunk);
				break;
				
				case OPAC:
				reader.readUShort(channelChunk);
				reader.readFloat(channelChunk);
				reader.readVariableIndex(channelChunk);
				break;
				
				default:
				skipChunk(channelChunk);
			}
			
			// Moves the header past this channel sub-chunk, so the emptiness test at the top of
			// the loop can succeed.
			finishChunk(subChunk, channelChunk);
		}
		while (tex.texture != null);
		
		// Drop path: discards the rest of the header, moves the block past it, then discards the
		// rest of the block.
		skipChunk(subChunk);
		finishChunk(chunk, subChunk);
		skipChunk(chunk);
		return null;
	}
	
	/**
	 * Bounds check against the point count: with 4 points, index 3 passes and index 4 or -1 is
	 * rejected.
	 */
	private static boolean isPointIndex(MapCollection maps, int index)
	{
		return index >= 0 && index < maps.points.value.length;
	}
	
	/**
	 * Discards what is left of the chunk without touching its parent.
	 */
	private void skipChunk(LwoReader.Chunk chunk)
		throws IOException
	{
		reader.skipRest(chunk);
	}
	
	/**
	 * Skips the child's unread bytes, then lets LwoReader.advance update the parent from the
	 * child. The sub-chunk loops only test the parent's offset, which inside those loops changes
	 * only here.
	 */
	private void finishChunk(LwoReader.Chunk parent, LwoReader.Chunk chunk)
		throws IOException
	{
		reader.skipRest(chunk);
		LwoReader.advance(parent, chunk);
	}
	
	/**
	 * Reads three floats and then a trailing index that is discarded. The returned color always
	 * has alpha 1.
	 */
	private Color4 readColor(LwoReader.Chunk chunk)
		throws IOException
	{
		float r = reader.readFloat(chunk);
		float g = reader.readFloat(chunk);
		float b = reader.readFloat(chunk);
		
		reader.readVariableIndex(chunk);
		
		return new Color4(r, g, b, 1f);
	}
}
