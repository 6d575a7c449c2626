/*
 * Gathers the texture maps used by a model's materials, points each map at a new output file name,
 * and can write those files next to the model's output stream on a worker thread. create builds
 * the writer, whose constructor parses a whitespace-separated option string. It then removes
 * filtered map types and gives each remaining map an output provider: a PassthroughOutput that
 * copies source files unchanged, a ConvertedOutput that loads, processes and re-encodes layers, or
 * a MergedAlphaOutput that packs an opacity map into the diffuse alpha channel. Providers are
 * shared by maps whose texture names match, ignoring case. Names are reserved in shared sets as
 * each provider is built, so the order of materials decides which map gets which counter. After
 * create with writeFiles, waitAsync must be called to wait for the copy tasks and delete temporary
 * files.
 */
package com.ixledex.model.writer;

import com.ixledex.IxleDex;
import com.ixledex.io.Finder;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import thirdparty.NormalMapGenerator;

public class TextureWriter
{
	/**
	 * Handed to the write tasks through getSettings, which use it to report stream access and to
	 * record each texture stream that was written.
	 */
	private final ModelWriterSettings settings;
	
	private final Finder finder;
	/**
	 * Set by -ignoreWrite. create then skips filtering and remapping, so outputs stays empty and
	 * nothing is written.
	 */
	private final boolean ignoreWrite;
	/**
	 * Integer.MAX_VALUE means no limit. Any other value turns on truncation and the duplicate
	 * base-name checks, and stops the source folder and prependPath from being joined onto names.
	 */
	private final int maxNameLength;
	private final String format;
	/**
	 * Per-axis upper bound from -maxSize=WxH[xD]. Layers larger on any axis are shrunk to the
	 * per-axis minimum.
	 */
	private final Vec3i maxSize;
	private final boolean defaultCompression;
	private final boolean openglEsCompression;
	private final boolean maxPowTwo;
	private final boolean removeAlpha;
	private final boolean mergeDiffuseAlpha;
	/**
	 * Map types removed from every material before any provider is built, so filtered maps never
	 * reserve a name.
	 */
	private final Map.MapType[] filters;
	private final String prependPath;
	private final boolean rename;
	private final String baseName;
	/**
	 * True only when no option asks for a format, a size limit, power-of-two sizes, alpha removal
	 * or merging. Compression flags alone do not clear it.
	 */
	private final boolean passThrough;
	/**
	 * Copied from the settings by create, and only when the format is "tex".
	 */
	private boolean lzmaCompression = false;
	
	/**
	 * Cast to byte[] when it is placed into each TextureWriterParam.
	 */
	private Object encryptionKey = null;

	/**
	 * Output names already taken, stored before the extension is appended. The naming loops check
	 * this set to pick a free counter.
	 */
	private final HashSet<String> usedNames;
	/**
	 * File names without folders or markers. With a name-length limit, building a provider whose
	 * name is already here throws IllegalStateException.
	 */
	private final HashSet<String> usedBaseNames;
	/**
	 * Providers in the order they were created. Each one becomes a single write task.
	 */
	private final Array<OutputProvider> outputs;
	/**
	 * Temporary files created by newTempFile. Only waitAsync deletes the ones still listed here.
	 */
	private final Array<File> tempFiles;
	private final IWorker worker;
	/**
	 * Collects the write tasks so that waitAsync can block until they finish.
	 */
	private final TaskQueue<Boolean> queue;

	/**
	 * Builds the writer, rewrites the texture references of the model's materials in place, and
	 * when writeFiles is true queues one copy task per provider. It returns before those tasks
	 * finish. maxNameLength of zero or less means no limit.
	 */
	public static TextureWriter create(ModelWriterSettings settings, Model model, boolean writeFiles, int maxNameLength) throws IOException
	{
		TextureWriter writer = new TextureWriter(settings, model.assets.getTextureFinder(), maxNameLength, settings.textureWriterOptions);
		if(writer.format != null && writer.format.equalsIgnoreCase("tex")) {
			writer.lzmaCompression = settings.lzmaCompression;
			writer.encryptionKey = settings.key;
		}
		if(!writer.ignoreWrite)
		{
			AssetManager assets = model.assets;
			// Both passes below use the same material set, so filtering finishes before any name
			// is reserved.
			HashSet<MaterialStandard> materials = Utils.listMaterials(model, true);

			for(MaterialStandard material: materials)
			{
				MapList mapList = material.getSurfaceDefault().getMapList();
				Iterator<Map> it = mapList.iterator();
				while(it.hasNext())
				{
					Map m = it.next();
					boolean remove = false;
					// Every filter is checked against the map. For example, filters {Specular,
					// Emission} remove both kinds of map from every material.
					for(Map.MapType filter: writer.filters)
						if(filter == m.type)
							remove = true;

					if(remove)
						it.remove();
				}
			}

			for(MaterialStandard material: materials)
			{
				SurfaceStandard surface = material.getSurfaceDefault();
				MapList mapList = surface.getMapList();

				// Passthrough: a map with a texture name reuses the PassthroughOutput of an equal
				// name or gets a new one. A map is removed when it has no texture name or when one
				// of its files cannot be found.
				if(writer.passThrough)
				{
					Iterator<Map> it = mapList.iterator();
					while(it.hasNext())
					{
						Map map = it.next();
						PassthroughOutput output = null;

						String textureName = map.getTextureName();
						if(textureName != null)
						{
							String textureNamee = textureName;

							output = null;
							for (OutputProvider op : writer.outputs)
							{
								// The exact class is compared, so ConvertedOutput, which is a
								// subclass, never matches here.
								if (op.getClass() != PassthroughOutput.class)
									continue;

								PassthroughOutput candidate = (PassthroughOutput) op;
								if (candidate.textureName.equalsIgnoreCase(textureNamee))
								{
									output = candidate;
									break;
								}
							}
							if (output == null)
							{
								MapSource src = writer.new MapSource(writer.finder, map);
								// Zero layers means MapSource found at least one file missing. No
								// provider is made and the map is removed below.
								if (src.layers.length != 0)
								{
									output = writer.new PassthroughOutput(src);
									writer.outputs.add(output);

									// The map now refers to the output path, so the written model
									// names the new file rather than the source.
									map.setTexture(assets, output.outputPath);
								}
							}else
							{
								map.setTexture(assets, output.outputPath);
							}
						}

						if(output == null)
							it.remove();
					}
				}else
				{
					MergedAlphaOutput diffuseAlphaOutput = null;
					if(writer.mergeDiffuseAlpha)
					{
						MapList m = material.getSurfaceDefault().getMapList();
						Map diffuseMap = m.get(Map.MapType.Diffuse);
						Map opacityMap = m.get(Map.MapType.Opacity);

						// Merging needs both a diffuse map and an opacity map, and each must have
						// a texture name.
						if(diffuseMap != null && diffuseMap.getTextureName() != null && opacityMap != null && opacityMap.getTextureName() != null)
						{
							String diffuseName = diffuseMap.getTextureName();
							String opacityName = opacityMap.getTextureName();

							diffuseAlphaOutput = null;
							for(OutputProvider op: writer.outputs)
							{
								if(op.getClass() != MergedAlphaOutput.class)
									continue;

								MergedAlphaOutput candidate = (MergedAlphaOutput)op;
								if(candidate.diffuseName.equalsIgnoreCase(diffuseName) && candidate.opacityName.equalsIgnoreCase(opacityName))
								{
									diffuseAlphaOutput = candidate;
									break;
								}
							}
							if(diffuseAlphaOutput == null)
							{
								MapSource diffuseSrc = writer.new MapSource(writer.finder, diffuseMap);
								MapSource opacitySrc = writer.new MapSource(writer.finder, opacityMap);

								// Only single-layer maps are merged. With a cubemap or a missing
								// file, diffuseAlphaOutput stays null, so both maps go through the
								// normal per-map path below.
								if(diffuseSrc.layers.length == 1 && opacitySrc.layers.length == 1)
								{
									diffuseAlphaOutput = writer.new MergedAlphaOutput(diffuseSrc, opacitySrc);
									writer.outputs.add(diffuseAlphaOutput);

									// The diffuse map now points at the merged file, and the
									// opacity map is dropped further down.
									diffuseMap.setTexture(assets, diffuseAlphaOutput.mergedFileName);
								}
							}else
							{
								diffuseMap.setTexture(assets, diffuseAlphaOutput.mergedFileName);
							}
						}
					}

					MergedAlphaOutput d = diffuseAlphaOutput;
					// After a merge the diffuse alpha is used. Alpha testing is decided from the
					// opacity layer unless it is already forced. The opacity map is removed and
					// its asset references released, because its data now lives in the diffuse
					// alpha.
					if(d != null)
					{
						surface.setUseDiffuseAlpha(true);
						if(!surface.isForceAlphaTest())
						{
							surface.setForceAlphaTest(needsAlphaTest(d.opacityMap.layers[0]));
						}

						Map opacitySource;
						if((opacitySource = mapList.remove(MapType.Opacity)) != null)
							opacitySource.unreferenceAssets();
					}

					Iterator<Map> it = mapList.iterator();
					while(it.hasNext())
					{
						Map map = it.next();
						// Only the diffuse map is skipped, and only when a merged output exists,
						// since it already points at the merged file. Every other map goes on to
						// conversion.
						if(!(d == null || map.type != Map.MapType.Diffuse))
							continue;
						
						ConvertedOutput output = null;

						String textureName = map.getTextureName();
						if(textureName != null)
						{
							String textureNamee = textureName;

							output = null;
							for (OutputProvider op : writer.outputs)
							{
								// The exact-class check keeps PassthroughOutput and
								// MergedAlphaOutput instances from being reused as converted
								// outputs.
								if (op.getClass() != ConvertedOutput.class)
									continue;

								ConvertedOutput candidate = (ConvertedOutput) op;
								if (candidate.textureName.equalsIgnoreCase(textureNamee))
								{
									output = candidate;
									break;
								}
							}
							if (output == null)
							{
								MapSource src = writer.new MapSource(writer.finder, map);
								if (src.layers.length == 0)
									output = null;
								else
								{
									output = writer.new ConvertedOutput(src);
									writer.outputs.add(output);

									map.setTexture(assets, output.outputPath);
								}
							} else
							{
								map.setTexture(assets, output.outputPath);
							}
						}

						if (output != null)
						{
							// An opacity map that was kept, because no merge took place, decides
							// alpha testing from its first layer.
							if(map.type == Map.MapType.Opacity)
							{
								if(!surface.isForceAlphaTest())
									surface.setForceAlphaTest(needsAlphaTest(output.source.layers[0]));
							}
						} else
						{
							it.remove();
						}
					}
				}
			}
		}

		if(writeFiles)
		{
			// The folder of the model's output stream. Each entry name is resolved against it.
			String baseLocation = settings.stream.getLocation();

			for(final OutputProvider provider: writer.outputs)
			{
				// collectOutputs runs inside the task, so any conversion and encoding happens on
				// the worker and not on the calling thread.
				Task task = new Task()
				{
					private Boolean writeOutputs() throws Throwable
					{
						for(OutputFile o: provider.collectOutputs())
						{
							String outputName = o.entryName;
							Stream inStream = o.stream;
							Stream outStream = new Stream(baseLocation, outputName);
							
							// The copy is skipped when source and destination are equal streams,
							// so a file is never copied onto itself.
							if(!inStream.equals(outStream))
							{
								// A failure while writing one file is logged, and the loop goes on
								// with the provider's next file.
								try
								{
									OutputStream out = outStream.openOut();
									getSettings(writer).fireStreamAccess_(outStream);
									try
									{
										inStream.copyTo(out);
									}finally
									{
										out.close();
									}

									// Only streams that were written without an exception are
									// recorded in the settings.
									getSettings(writer).texturesOut.add(outStream);
								}catch(Throwable t)
								{
									Log.printStack(t);
								}
							}
							// Temporary inputs are deleted after the copy attempt, even if the
							// copy failed or was skipped.
							if(o.temporary)
							{
								File file = new File(inStream.getPath());
								if(file.exists())
									file.delete();
							}
						}
						return true;
					}

					@Override
					public final Object process() throws Throwable
					{
						return writeOutputs();
					}
				};

				// Tasks run on the internal worker, or on a fresh WorkerQueue when there is none.
				// The caller waits for them through waitAsync.
				writer.queue.queue(task, writer.worker);
			}
		}

		return writer;
	}

	/**
	 * Parses the options. Tokens are split on whitespace, and tokens that match no option are
	 * ignored. Only a parse failure throws, wrapped as "Unrecognized argument". For example,
	 * "-maxSize=512x256 -format=dds" gives maxSize (512,256,1), format "dds" and passThrough
	 * false.
	 */
	private TextureWriter(ModelWriterSettings settings, Finder finder, int maxNameLength, String options) throws IOException
	{
		this.settings = settings;

		this.finder = finder;
		// A limit of zero or less is stored as Integer.MAX_VALUE, which every length check treats
		// as no limit.
		this.maxNameLength = maxNameLength <= 0 ? Integer.MAX_VALUE : maxNameLength;
		
		IWorker worker = IxleDex.get().getInternalWorker();
		this.worker = worker != null ? worker : new WorkerQueue();
		this.queue = new TaskQueue<>();
		
		boolean ignoreWrite = false;
		Vec3i maxSize = null;

		Map.MapType[] filters = new Map.MapType[0];
		String format = null;
		boolean defaultCompression = false;
		boolean openglEsCompression = false;
		boolean removeAlpha = false;
		boolean mergeDiffuseAlpha = false;
		boolean maxPowTwo = false;
		String prependPath = null;
		boolean rename = false;
		
		if(options != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(options);
			while(tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				try
				{
					if(token.equals("-ignoreWrite"))
					{
						ignoreWrite = true;
					}else if(token.startsWith("-maxSize="))
					{
						// Drops the nine-character "-maxSize=" prefix. "1024x1024" becomes
						// (1024,1024,1). A value without a second number throws, and the error is
						// reported as an unrecognized argument.
						token = token.substring(9);

						StringTokenizer tok = new StringTokenizer(token, "x");
						int x = Integer.parseInt(tok.nextToken());
						int y = Integer.parseInt(tok.nextToken());
						int z = !tok.hasMoreTokens() ? 1 : Integer.parseInt(tok.nextToken());

						Vec3i vec = new Vec3i(x, y, z);
						maxSize = vec;
					}else if(token.equals("-defaultCompression"))
					{
						defaultCompression = true;
					}
					else if(token.equals("-openglEsCompression"))
					{
						openglEsCompression = true;
					}
					else if(token.equals("-maxPowTwo"))
					{
						maxPowTwo = true;
					}
					else if(token.startsWith("-filters="))
					{
						// Drops the nine-character "-filters=" prefix. Names are split on "|", as
						// in "Specular|Emission". An unknown name makes the enum valueOf throw,
						// which is reported as an unrecognized argument.
						token = token.substring(9);

						StringTokenizer tok = new StringTokenizer(token, "|");

						Array<MapType> outputFilters = new Array<MapType>();
						while(tok.hasMoreTokens())
						{
							MapType m = Map.MapType.valueOf(tok.nextToken());
							if(m != null)
								outputFilters.add(m);
						}

						filters = new Map.MapType[outputFilters.size()];
						outputFilters.toArray(filters);
					}else if(token.startsWith("-format="))
					{
						// The text after "-format=" is kept as given, for example "dds", and is
						// used as the extension of every output file.
						format = token.substring(8);
					}else if(token.startsWith("-removeAlpha="))
					{
						// Any value other than "off" turns the option on, so both
						// "-removeAlpha=on" and "-removeAlpha=" give true.
						removeAlpha = !token.substring(13).equals("off");
					}else if(token.startsWith("-mergeDiffuseAlpha="))
					{
						mergeDiffuseAlpha = !token.substring(19).equals("off");
					}else if(token.startsWith("-prependPath="))
					{
						prependPath = token.substring(13);
					}else if(token.startsWith("-rename"))
					{
						rename = true;
					}
				}catch(Throwable t)
				{
					throw ParserUtils.toIOException("Unrecognized argument", t);
				}
			}
		}

		// The model output file name without its extension. For "ship.obj", the extra -1 also
		// removes the dot, leaving "ship". Renamed textures use it as their prefix.
		String baseName = settings.stream.getName();
		String ext;
		if((ext = settings.stream.getExtension()).length() > 0)
			baseName = baseName.substring(0, baseName.length() - ext.length() - 1);

		this.ignoreWrite = ignoreWrite;
		this.maxPowTwo = maxPowTwo;
		this.maxSize = maxSize != null ? maxSize.clone() : null;
		this.format = format;
		this.removeAlpha = removeAlpha;
		this.mergeDiffuseAlpha = mergeDiffuseAlpha;
		this.filters = filters;
		this.defaultCompression = defaultCompression;
		this.openglEsCompression = openglEsCompression;
		this.prependPath = prependPath;
		this.rename = rename;
		this.baseName = baseName;

		this.usedNames = new HashSet<String>();
		this.usedBaseNames = new HashSet<String>();
		this.outputs = new Array<OutputProvider>();
		this.tempFiles = new Array<File>();

		this.passThrough = (this.format == null && this.maxSize == null && !maxPowTwo && !removeAlpha && !mergeDiffuseAlpha);
	}
	/**
	 * Blocks until every queued task has finished, then deletes all temporary files created so
	 * far, including those made by getTextures.
	 */
	public final void waitAsync()
	{
		queue.waitQueueEmpty();

		for(int i = 0; i < tempFiles.size(); ++i)
			tempFiles.get(i).delete();
		tempFiles.clear();
	}

	/**
	 * Each call runs collectOutputs again. Converted and merged outputs are therefore encoded
	 * again into new temporary files. When entry names match, the later entry replaces the earlier
	 * one in the map.
	 */
	public final Iterable<java.util.Map.Entry<String, Stream>> getTextures()
	{
		HashMap<String, Stream> map = new HashMap<String, Stream>();
		for(OutputProvider provider: outputs)
		{
			Array<OutputFile> outs = provider.collectOutputs();
			for(OutputFile o: outs)
				map.put(o.entryName, o.stream);
		}
		return map.entrySet();
	}

	/**
	 * Loads the layer with all of the writer's processing applied. It returns false when the
	 * texture cannot be read or reports AlphaBlend for mode 5, and true otherwise.
	 */
	private static boolean needsAlphaTest(LayerSource layer)
	{
		ITexture tex = layer.loadTexture();
		if(tex == null)
			return false;

		if(tex.getAlphaMode(5) == TextureID.AlphaMode.AlphaBlend)
			return false;

		return true;
	}

	/**
	 * Has an effect only under a length limit. Without rename it cuts off the tail. With rename it
	 * removes the excess characters just before the first "-", so the map letter and the counter
	 * survive. For example, "shipmodel-d-0" with maxSize 10 has diff 3 and index 9, giving
	 * "shipmo-d-0".
	 */
	private final String truncateName(String name, int maxSize)
	{
		if(maxNameLength != Integer.MAX_VALUE) {
			int diff;
			if ((diff = name.length() - maxSize) > 0) {
				if (rename) {
					int index = name.indexOf("-");
					name = name.substring(0, index - diff) + name.substring(index, name.length());
				} else {
					name = name.substring(0, maxSize);
				}
			}
		}
		return name;
	}

	/**
	 * Splits the name into a stem and an extension that includes the dot, and pads each with
	 * random digits until it is at least three characters long. For example, "n.png" gives stem
	 * "n" plus two digits. On failure the error is logged and null is returned, and callers then
	 * skip that output.
	 */
	private final File newTempFile(String name)
	{
		Stream stream = new Stream(name);
		String ext = "." + stream.getExtension();
		String fileName = stream.getName().substring(0, stream.getName().length() - ext.length());

		while (fileName.length() < 3)
			fileName += (int) (Math.random() * 9);
		while (ext.length() < 3)
			ext += (int) (Math.random() * 9);

		try
		{
			File file = ParserUtils.createTempFile(fileName, ext);
			tempFiles.add(file);
			return file;
		} catch (Exception e)
		{
			Log.printStack(e);
		}
		return null;
	}

	/**
	 * Resolves a map's texture name into one layer per source file using the finder. Flags come
	 * from the map type and from the #CUBE# and #DOT3# markers on the name. outputName is set only
	 * for a cubemap that is converted into a single DDS or TEX file.
	 */
	final class MapSource
	{
		final MapType mapType;
		final String textureName;
		final boolean isColorOrAlpha;
		final boolean isHeight;
		final boolean isCubemap;
		final boolean isNormal;
		final LayerSource[] layers;

		String outputName;
		
		public MapSource(Finder finder, Map map)
		{
			this.mapType = map.type;
			textureName = map.getTextureName();
			isColorOrAlpha = (map.type == Map.MapType.Diffuse || map.type == Map.MapType.Opacity);
			isHeight = (map.type == Map.MapType.Height);
			// textureName must not be null. create builds a MapSource only after checking
			// getTextureName.
			isCubemap = textureName.endsWith("#CUBE#");
			isNormal = (map.type == Map.MapType.Normal);

			boolean toDot3 = textureName.endsWith("#DOT3#");

			Array<LayerSource> layers = new Array<LayerSource>();
			// One name can expand to several files, as a cubemap does. PassthroughOutput later
			// requires six layers for a cubemap and one for any other map.
			for(String texName: TextureList.mapNameToFileName(textureName))
			{
				Stream s = finder.find(texName);
				if(s != null)
				{
					layers.add(new LayerSource(this, s, toDot3));
				}else
				{
					// One missing file empties the layer list, so callers treat the whole map as
					// unusable rather than writing part of it.
					Log.printf("Map does not exists: %s\n", texName);
					layers.clear();
					break;
				}
			}
			this.layers = new LayerSource[layers.size()];
			layers.toArray(this.layers);
			
			outputName = null;
		}
	}

	/**
	 * A single source file of a map. loadTexture reads and processes the file again on every call;
	 * nothing is cached.
	 */
	final class LayerSource
	{
		private MapSource map;
		final Stream stream;
		String outputName;
		private boolean toDot3;
		private TextureWriter owner = TextureWriter.this;

		public LayerSource(MapSource map, Stream stream, boolean toDot3)
		{
			this.map = map;
			this.stream = stream;
			this.toDot3 = toDot3;
		}

		/**
		 * Steps run in this order: size limit, power of two, channel reduction for height maps,
		 * alpha removal, then DOT3 conversion. Each axis is clamped separately, so 2048x512 under
		 * a 1024x1024 limit becomes 1024x512 and the aspect ratio changes. Returns null when the
		 * file cannot be read.
		 */
		public final ITexture loadTexture()
		{
			ITexture tex = TextureIO.get().readTexture(stream);
			if(tex == null)
				return null;

			if(owner.maxSize != null && (tex.getWidth() > owner.maxSize.x || tex.getHeight() > maxSize.y || tex.getDepth() > owner.maxSize.z))
				tex = TextureUtils.resize(tex, MathFunc.min(tex.getWidth(), owner.maxSize.x), MathFunc.min(tex.getHeight(), maxSize.y), MathFunc.min(tex.getDepth(), owner.maxSize.z));

			if(owner.maxPowTwo)
			{
				int w = MathFunc.nearestPowerOfTwo(tex.getWidth());
				int h = MathFunc.nearestPowerOfTwo(tex.getHeight());
				int d = MathFunc.nearestPowerOfTwo(tex.getDepth());
				if(w != tex.getWidth() || h != tex.getHeight() || d != tex.getDepth())
					tex = TextureUtils.resize(tex, w, h, d);
			}

			// A height map keeps at most two channels: three channels are reduced to one, and four
			// to two.
			if(map.isHeight && tex.getNumChannels() > 2)
			{
				switch(tex.getNumChannels())
				{
				case 3:
					tex = TextureUtils.reduce(tex, 1, true);
					break;
				case 4:
					tex = TextureUtils.reduce(tex, 2, false);
					break;
				}
			}

			// Alpha is removed only from maps other than Diffuse and Opacity. Two channels become
			// one, four become three unless the texture is float, and any other channel count is
			// left as it is.
			if(owner.removeAlpha && !map.isColorOrAlpha && tex.hasAlpha())
			{
				boolean isFloat = tex instanceof TextureFloat;
				switch(tex.getNumChannels())
				{
				case 2:
					tex = TextureUtils.reduce(tex, 1, true);
					break;
				case 4:
					if (!isFloat)
						tex = TextureUtils.reduce(tex, 3, true);
					break;
				}
			}
		
			// Runs last, so the normal-map conversion works on the texture after resizing and
			// channel reduction.
			if(toDot3)
				tex = NormalMapGenerator.convertToDot3(tex, 0, false);

			return tex;
		}
	}
	/**
	 * Works out the output name in its constructor and reserves it in the shared name sets.
	 * collectOutputs hands back the original layer streams under their new names, marked not
	 * temporary, so the write task never deletes source files.
	 */
	class PassthroughOutput implements OutputProvider
	{
		protected final String textureName;
		protected final MapSource source;
		
		protected final String outputPath;

		public PassthroughOutput(MapSource source)
		{
			textureName = source.textureName;
			this.source = source;
			
			String outputName = this.textureName;
			// Only in passthrough mode: if the opened stream has an underlying stream with a
			// different extension, the output name takes that extension, so the copied bytes and
			// the file name agree.
			if(passThrough)
			{
				Stream inStream = source.layers[0].stream;
				try
				{
					inStream.open(true);
					Stream straw;
					if((straw = inStream.getRealStream()) != null)
					{
						String inExt = inStream.getExtension();
						String strawExt = straw.getExtension();
						if(!inExt.equalsIgnoreCase(strawExt))
						{
							Stream outputName_ = new Stream(outputName);
							outputName_ = outputName_.withExtension(strawExt);
							outputName = outputName_.getPath();
						}
					}
				}catch(Throwable t)
				{
					Log.printStack(t);
				}finally
				{
					// The stream is closed even when opening or probing it failed.
					inStream.close();
				}
			}

			// True for the "dds" or "tex" format in any letter case. It matters only for cubemaps,
			// whose six faces are then combined into one file.
			boolean convertToDds = (format != null && (format.equalsIgnoreCase("dds") || format.equalsIgnoreCase("tex")));

			// Determine outputfilename
			{
				MapType mapType = source.mapType;
				String fileName = outputName;

				boolean cubemapToDds = (!passThrough && source.isCubemap && convertToDds);
				// In conversion modes a #DOT3# name gets the "_n" suffix, since LayerSource
				// converts such layers. In passthrough mode the marker stays on the name.
				boolean normalToDot3 = (!passThrough);
				boolean layerToDiffuse = false;

				String location = null;

				String dot3Suffix = null;
				String mipMapSuffix = null;
				String suffixe = null;
				boolean overflowReserve = false;

				// Remove location
				Stream file = new Stream(fileName);
				String fileLocation;
				if((fileLocation = file.getLocation()).length() > 0)
				{
					location = fileLocation;
					// Get only file name
					fileName = file.getName();
				}

				// Strips the six-character marker. It is put back after the extension unless the
				// cubemap is being combined into one converted file.
				if(fileName.endsWith("#CUBE#"))
				{
					fileName = fileName.substring(0, fileName.length() - 6);

					if(cubemapToDds)
					{
						mipMapSuffix = "_c3";
					}else
					{
						// Reapply suffixe
						dot3Suffix = "#CUBE#";
					}
				}
				if(fileName.endsWith("#DOT3#"))
				{
					fileName = fileName.substring(0, fileName.length() - 6);

					if(normalToDot3)
					{
						mipMapSuffix = "_n";
					}else
					{
						// Reapply suffixe
						dot3Suffix = "#DOT3#";
					}
				}
				// Always false here. MergedAlphaOutput runs the same steps with it set to true.
				if(layerToDiffuse)
				{
					if(mipMapSuffix != null)
						mipMapSuffix += "da";
					else
						mipMapSuffix = "_da";
				}

				String extension = new Stream(fileName).getExtension();

				// Either the requested format or the source extension. For example, "rock.tga"
				// with -format=dds gets ".dds".
				if(format != null)
				{
					suffixe = "." + format;
				}else
				{
					suffixe = "." + extension;
				}

				if(dot3Suffix != null)
					suffixe += dot3Suffix;

				// Space left for the stem once the suffix is counted. A limit of 16 with ".dds"
				// leaves 12.
				final int maxLength = maxNameLength - suffixe.length();
				int count = 0;
				
				// Get name without extension
				if(rename)
				{
					String name = baseName;

					String baseMapName;
					switch (mapType)
					{
					case Diffuse:
					case Diffuse2:
						baseMapName = "d";
						break;
					case Normal:
						baseMapName = "n";
						break;
					case Height:
						baseMapName = "h";
						break;
					case Opacity:
						baseMapName = "a";
						break;
					case Reflect:
					case Refract:
						baseMapName = "env";
						break;
					case Specular:
						baseMapName = "s";
						break;
					case Emission:
						baseMapName = "e";
						break;
					case Lightmap:
						baseMapName = "l";
						break;
					default:
						throw new RuntimeException();
					}
					name = (name + "-" + baseMapName) + "-";

					fileName = (name + (count++));
					overflowReserve = true;
				}else
				{
					// Without rename, the extension is removed and any marker suffix added. In
					// conversion mode "bump.png#DOT3#" becomes "bump_n".
					fileName = fileName.substring(0, fileName.length() - extension.length() - 1);
					if(mipMapSuffix != null)
					{
						fileName += mipMapSuffix;
						overflowReserve = true;
					}
				}

				// Reduce file name if size exceeded
				if(maxNameLength != Integer.MAX_VALUE)
				{
					overflowReserve = fileName.length() > maxLength;
					fileName = truncateName(fileName, maxLength);
				}else
				{
					// Apply path separation
					if(location != null)
					{
						// Keep the source texture's folder
						Stream s = new Stream(location, fileName);
						fileName = s.getPath();
					}

					if(prependPath != null)
					{
						Stream s = new Stream(prependPath, fileName);
						fileName = s.getPath();
					}
				}
				
				// With rename, the counter after the last "-" goes up: "ship-d-0" becomes
				// "ship-d-1". Otherwise the last character is replaced by the counter when
				// overflowReserve is set: "bump_n" becomes "bump_0", then "bump_1". If
				// overflowReserve is not set, the loop stops and the name is shared.
				while (usedNames.contains(fileName))
				{
					if(rename)
					{
						// Replace the trailing counter with the next one
						String baseName = fileName.substring(0, fileName.lastIndexOf("-") + 1);
						fileName = truncateName(baseName + (count++), maxLength);
					}else
					{
						if (overflowReserve)
							fileName = fileName.substring(0, fileName.length() - 1)
									+ (count++);
						else
							break;
					}
				}
				usedNames.add(fileName);

				// The suffix is added only after the name is made unique, so usedNames holds names
				// without extensions.
				fileName += suffixe;
				outputName = fileName;
			}

			final String fileName = outputName;

			this.outputPath = fileName;

			// A non-cubemap must have exactly one layer. The layer's entry name is the bare file
			// name, with markers and folders removed, even though the map points at the full
			// outputPath.
			if(!source.isCubemap)
			{
				if(source.layers.length != 1)
					throw new IllegalStateException();

				String baseNameTest = outputPath;
				if(baseNameTest.endsWith("#CUBE#"))
					baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
				if(baseNameTest.endsWith("#DOT3#"))
					baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
				baseNameTest = new Stream(baseNameTest).getName();

				if(maxNameLength != Integer.MAX_VALUE)
				{
					if(usedBaseNames.contains(baseNameTest))
						throw new IllegalStateException();
				}
				usedBaseNames.add(baseNameTest);

				source.layers[0].outputName = baseNameTest;

			}else
			{
				// A cubemap must have exactly six layers. When converting, a single combined name
				// is stored on the MapSource, and ConvertedOutput checks for it to choose the
				// combined write.
				if(source.layers.length != 6)
					throw new IllegalStateException();

				if(convertToDds)
				{
					String baseNameTest = outputPath;
					if(baseNameTest.endsWith("#CUBE#"))
						baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
					if(baseNameTest.endsWith("#DOT3#"))
						baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
					baseNameTest = new Stream(baseNameTest).getName();

					if(maxNameLength != Integer.MAX_VALUE)
					{
						if(usedBaseNames.contains(baseNameTest))
							throw new IllegalStateException();
					}
					usedBaseNames.add(baseNameTest);
					source.outputName = baseNameTest;

				}else
				{
					// Drops the trailing six-character marker, then gives each face its own name
					// by putting that face's CUBEMAP_SUFFIXE entry just before the extension.
					String stem = outputPath.substring(0, outputPath.length() - 6);

					for(int i = 0; i < 6; ++i)
					{
						String ext = new Stream(stem).getExtension();
						String fileNamei = stem.substring(0, stem.length() - ext.length() - 1) + TextureList.CUBEMAP_SUFFIXE[i] + "." + ext;
						String baseNameTest = fileNamei;

						if(baseNameTest.endsWith("#CUBE#"))
							baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
						if(baseNameTest.endsWith("#DOT3#"))
							baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
						baseNameTest = new Stream(baseNameTest).getName();

						if(maxNameLength != Integer.MAX_VALUE)
						{
							if(usedBaseNames.contains(baseNameTest))
								throw new IllegalStateException();
						}
						usedBaseNames.add(baseNameTest);
						source.layers[i].outputName = baseNameTest;
					}
				}
			}
		}

		/**
		 * Returns the layers' original streams as they are, with temporary false.
		 */
		@Override
		public Array<OutputFile> collectOutputs()
		{
			Array<OutputFile> outputs = new Array<OutputFile>();
			for(int i = 0; i < source.layers.length; ++i)
			{
				LayerSource layer = source.layers[i];

				outputs.add(new OutputFile(layer.outputName, layer.stream, false));
			}
			return outputs;
		}
	}

	/**
	 * Uses the naming of PassthroughOutput and encodes processed layers into temporary files.
	 * Normal maps are written as ATI2. A layer that cannot be read or written is logged and left
	 * out, so the result can contain fewer files than there are layers.
	 */
	class ConvertedOutput extends PassthroughOutput
	{
		private TextureWriter owner;
		
		public ConvertedOutput(MapSource source)
		{
			super(source);
			this.owner = TextureWriter.this;
		}
		
		@Override
		public final Array<OutputFile> collectOutputs()
		{
			TextureIO io = TextureIO.get();
			Array<OutputFile> outputs = new Array<OutputFile>();

			// The combined-cubemap path loads all six faces and builds a single cubemap texture
			// before writing one file.
			if(source.outputName != null)
			{
				ITexture[] textures = new ITexture[6];
				for(int i = 0; i < source.layers.length; ++i)
					textures[i] = source.layers[i].loadTexture();
				ITexture tex = TextureUtils.cubemap(textures);

				File file = owner.newTempFile(source.outputName);
				if(file == null)
					return outputs;
				Stream out = new Stream(file.getAbsolutePath());
				TextureWriterParam param = new TextureWriterParam(out);
				param.useDefaultCompression = owner.defaultCompression;
				param.openGLEsCompression = owner.openglEsCompression;
				param.useLzmaCompression = owner.lzmaCompression;
				param.encryptionKey = (byte[]) owner.encryptionKey;
				if(source.isNormal)
					param.ddsFormat = Dds.DdsFormat.ATI2;
				try
				{
					io.writeTexture(param, tex);

				}catch(IOException e)
				{
					Log.printStack(e);
					return outputs;
				}

				// Marked temporary, so the write task deletes the encoded file after copying it.
				outputs.add(new OutputFile(source.outputName, out, true));

			}else
			{
				for(int i = 0; i < source.layers.length; ++i)
				{
					LayerSource layer = source.layers[i];

					ITexture tex = layer.loadTexture();
					if(tex == null)
						continue;

					File file = owner.newTempFile(layer.outputName);
					if(file == null)
						continue;
					Stream out = new Stream(file.getAbsolutePath());
					TextureWriterParam param = new TextureWriterParam(out);
					param.useDefaultCompression = owner.defaultCompression;
					param.openGLEsCompression = owner.openglEsCompression;
					param.useLzmaCompression = owner.lzmaCompression;
					param.encryptionKey = (byte[]) owner.encryptionKey;
					if(source.isNormal)
						param.ddsFormat = Dds.DdsFormat.ATI2;
					try
					{
						io.writeTexture(param, tex);

					}catch(IOException e)
					{
						Log.printStack(e);
						continue;
					}

					outputs.add(new OutputFile(layer.outputName, out, true));
				}
			}

			return outputs;
		}
	}

	/**
	 * Packs an opacity map into the alpha channel of a diffuse map. Its name comes from the
	 * diffuse map with layerToDiffuse set, so "wood.png" becomes "wood_da.png", or "wood_nda" when
	 * the name carries the DOT3 marker in a conversion mode. Cubemap markers are never combined
	 * here.
	 */
	class MergedAlphaOutput implements OutputProvider
	{
		final String diffuseName;
		final String opacityName;
		final String mergedFileName;
		private String mergedName;

		private MapSource diffuseMap;
		final MapSource opacityMap;
		private TextureWriter owner;
		
		public MergedAlphaOutput(MapSource diffuse, MapSource opacity)
		{
			this.owner = TextureWriter.this;
			diffuseName = diffuse.textureName;
			opacityName = opacity.textureName;
			this.diffuseMap = diffuse;
			this.opacityMap = opacity;
			
			// Determine output file name from the diffuse map
			{
				MapType mapType = MapType.Diffuse;
				String fileName = diffuse.textureName;
				
				boolean cubemapToDds = false;
				boolean normalToDot3 = (!passThrough);
				boolean layerToDiffuse = true;

				String location = null;

				String dot3Suffix = null;
				String mipMapSuffix = null;

				String suffixe = null;
				boolean overflowReserve = false;

				// Remove location
				Stream file = new Stream(fileName);
				String fileLocation;
				if((fileLocation = file.getLocation()).length() > 0)
				{
					location = fileLocation;
					// Get only file name
					fileName = file.getName();
				}

				if(fileName.endsWith("#CUBE#"))
				{
					fileName = fileName.substring(0, fileName.length() - 6);

					if(cubemapToDds)
					{
						mipMapSuffix = "_c3";
					}else
					{
						// Reapply suffixe
						dot3Suffix = "#CUBE#";
					}
				}
				if(fileName.endsWith("#DOT3#"))
				{
					fileName = fileName.substring(0, fileName.length() - 6);

					if(normalToDot3)
					{
						mipMapSuffix = "_n";
					}else
					{
						// Reapply suffixe
						dot3Suffix = "#DOT3#";
					}
				}
				if(layerToDiffuse)
				{
					if(mipMapSuffix != null)
						mipMapSuffix += "da";
					else
						mipMapSuffix = "_da";
				}

				String extension = new Stream(fileName).getExtension();

				if(format != null)
				{
					suffixe = "." + format;
				}else
				{
					suffixe = "." + extension;
				}

				if(dot3Suffix != null)
					suffixe += dot3Suffix;

				final int maxLength = maxNameLength - suffixe.length();
				int count = 0;

				// Get name without extension
				if(rename)
				{
					String name = baseName;

					String baseMapName;
					switch (mapType)
					{
					case Diffuse:
					case Diffuse2:
						baseMapName = "d";
						break;
					case Normal:
						baseMapName = "n";
						break;
					case Height:
						baseMapName = "h";
						break;
					case Opacity:
						baseMapName = "a";
						break;
					case Reflect:
					case Refract:
						baseMapName = "env";
						break;
					case Specular:
						baseMapName = "s";
						break;
					case Emission:
						baseMapName = "e";
						break;
					case Lightmap:
						baseMapName = "l";
						break;
					default:
						throw new RuntimeException();
					}
					name = (name + "-" + baseMapName) + "-";

					fileName = (name + (count++));
					overflowReserve = true;
				}else
				{
					fileName = fileName.substring(0, fileName.length() - extension.length() - 1);
					if(mipMapSuffix != null)
					{
						fileName += mipMapSuffix;
						overflowReserve = true;
					}
				}

				// Reduce file name if size exceeded
				if(maxNameLength != Integer.MAX_VALUE)
				{
					overflowReserve = fileName.length() > maxLength;
					fileName = truncateName(fileName, maxLength);
				}else
				{
					// Apply path separation
					if(location != null)
					{
						// Keep the source texture's folder
						Stream s = new Stream(location, fileName);
						fileName = s.getPath();
					}

					if(prependPath != null)
					{
						Stream s = new Stream(prependPath, fileName);
						fileName = s.getPath();
					}
				}
				while (usedNames.contains(fileName))
				{
					if(rename)
					{
						// Replace the trailing counter with the next one
						String baseName = fileName.substring(0, fileName.lastIndexOf("-") + 1);
						fileName = truncateName(baseName + (count++), maxLength);
					}else
					{
						if (overflowReserve)
							fileName = fileName.substring(0, fileName.length() - 1)
									+ (count++);
						else
							break;
					}
				}
				usedNames.add(fileName);

				fileName += suffixe;

				this.mergedFileName = fileName;
			}
			// Determine base texture name from output path
			{
				String baseNameTest = mergedFileName;
				if(baseNameTest.endsWith("#CUBE#"))
					baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
				if(baseNameTest.endsWith("#DOT3#"))
					baseNameTest = baseNameTest.substring(0, baseNameTest.length() - 6);
				baseNameTest = new Stream(baseNameTest).getName();

				if(maxNameLength != Integer.MAX_VALUE)
				{
					if(usedBaseNames.contains(baseNameTest))
						throw new IllegalStateException();
				}
				usedBaseNames.add(baseNameTest);
				mergedName = baseNameTest;
			}
		}

		/**
		 * Reads both source files directly, without loadTexture, so height reduction, alpha
		 * removal and DOT3 conversion do not apply. Returns an empty list when either file cannot
		 * be read.
		 */
		@Override
		public final Array<OutputFile> collectOutputs()
		{
			Array<OutputFile> outputs = new Array<OutputFile>();

			ITexture diffuse = TextureIO.get().readTexture(diffuseMap.layers[0].stream);
			ITexture opacity = TextureIO.get().readTexture(opacityMap.layers[0].stream);
			if(diffuse == null || opacity == null)
				return outputs;

			// The diffuse map is given an alpha channel first, so it has somewhere to receive the
			// opacity data.
			if(!diffuse.hasAlpha())
				diffuse = TextureUtils.addAlphaChannel(diffuse);
			if(owner.maxSize != null && (diffuse.getWidth() > owner.maxSize.x || diffuse.getHeight() > maxSize.y || diffuse.getDepth() > owner.maxSize.z))
				diffuse = TextureUtils.resize(diffuse, MathFunc.min(diffuse.getWidth(), owner.maxSize.x), MathFunc.min(diffuse.getHeight(), maxSize.y), MathFunc.min(diffuse.getDepth(), owner.maxSize.z));

			if(owner.maxPowTwo)
			{
				int w = MathFunc.nearestPowerOfTwo(diffuse.getWidth());
				int h = MathFunc.nearestPowerOfTwo(diffuse.getHeight());
				int d = MathFunc.nearestPowerOfTwo(diffuse.getDepth());
				if(w != diffuse.getWidth() || h != diffuse.getHeight() || d != diffuse.getDepth())
					diffuse = TextureUtils.resize(diffuse, w, h, d);
			}

			// The opacity map is stretched to the final diffuse size so the channel copy lines up
			// pixel for pixel, even after the diffuse map was resized.
			opacity = TextureUtils.resize(opacity, diffuse.getWidth(), diffuse.getHeight(), diffuse.getDepth());

			// The opacity map's red channel becomes the diffuse alpha.
			TextureUtils.copyRToA(diffuse, opacity);

			File file = owner.newTempFile(mergedName);
			if(file == null)
				return outputs;

			Stream out = new Stream(file.getAbsolutePath());

			TextureWriterParam param = new TextureWriterParam(out);
			param.useDefaultCompression = owner.defaultCompression;
			param.openGLEsCompression = owner.openglEsCompression;
			param.useLzmaCompression = owner.lzmaCompression;
			param.encryptionKey = (byte[]) owner.encryptionKey;

			try
			{
				TextureIO.get().writeTexture(param, diffuse);

			}catch(IOException e)
			{
				Log.printStack(e);
				return outputs;
			}

			outputs.add(new OutputFile(mergedName, out, true));

			return outputs;
		}
	}

	/**
	 * One file to write. entryName is resolved against the model's output folder, and temporary
	 * tells the write task to delete the source stream after copying.
	 */
	public static final class OutputFile
	{
		public final String entryName;
		public final Stream stream;
		public final boolean temporary;

		public OutputFile(String entryName, Stream stream, boolean temporary)
		{
			this.entryName = entryName;
			this.stream = stream;
			this.temporary = temporary;
		}
	}
	/**
	 * Supplies the files for one output. Implementations can load, convert and encode on every
	 * call.
	 */
	public static interface OutputProvider
	{
		public Array<OutputFile> collectOutputs();
	}

	/**
	 * Static accessor that lets the anonymous write task reach the writer's settings.
	 */
	public static ModelWriterSettings getSettings(TextureWriter textureWriter) {
		return textureWriter.settings;
	}
}
