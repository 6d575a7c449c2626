package com.ixledex.model.reader;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What to read and how: the model file, its optional texture and animation files, how normals are
 * built, and LOD files merged into the model. Entries of model libraries.
 */
public class ModelReaderSettings {
	/**
	 * Told of each file a read opens, for instance to collect the files a model is made of.
	 */
	public interface StreamListener {
		void onStreamAccess(Stream stream);
	}

	/**
	 * Format switches of the readers; the defaults load what the file holds as it is.
	 */
	public static final class Options {
		public boolean reader3dsSwapPosition;
		public boolean readerDaeNormals = true;
		public boolean readerDaeFixBadsidedNormals;
		public boolean readerFbxNormals = true;
		public boolean readerFbxExtractTexture;
		public boolean readerFbxFixSkeleton;
		public boolean readerFbxHighAccuracyDoubleConversion;
		public boolean readerObjNormals = true;
		public boolean readerObjMultipleSmoothGroups;

		public final boolean isReader3dsSwapPosition() { return this.reader3dsSwapPosition; }
		public final boolean isReaderDaeNormals() { return this.readerDaeNormals; }
		public final boolean isReaderDaeFixBadsidedNormals() { return this.readerDaeFixBadsidedNormals; }
		public final boolean isReaderFbxNormals() { return this.readerFbxNormals; }
		public final boolean isReaderFbxExtractTexture() { return this.readerFbxExtractTexture; }
		public final boolean isReaderFbxFixSkeleton() { return this.readerFbxFixSkeleton; }
		public final boolean isReaderFbxHighAccuracyDoubleConversion() { return this.readerFbxHighAccuracyDoubleConversion; }
		public final boolean isReaderObjNormals() { return this.readerObjNormals; }
		public final boolean isReaderObjMultipleSmoothGroups() { return this.readerObjMultipleSmoothGroups; }
	}

	/**
	 * The model's name; without one the file name is used.
	 */
	public String id;
	public Stream stream;
	/**
	 * An image for formats that name no texture (a heightmap's diffuse map).
	 */
	public Stream textureStream;
	/**
	 * A separate animation file (MD5 .md5anim) and more of them.
	 */
	public Stream animationStream;
	public Stream[] animationAdditional;
	public boolean animated = true;
	public LightingMode lighting = LightingMode.Default;
	/**
	 * Faces meeting at a smaller angle share normals; 0 for none.
	 */
	public float lightingSmoothAngle;
	public IExtraAsset extraAsset;
	public Options options = new Options();
	/**
	 * Lower details merged into the model as LOD levels 1 to 3 (IxleDex.read).
	 */
	public ModelReaderSettings lod1;
	public ModelReaderSettings lod2;
	public ModelReaderSettings lod3;
	/**
	 * Folder put before the texture paths a Collada file names.
	 */
	public String prependTexturePath;
	/**
	 * Size of one pixel of a heightmap in x and z, and the height of a white pixel.
	 */
	public float heightmapGridWidth = 1.0f;
	public float heightmapGridDepth = 1.0f;
	public float heightmapHeight = 1.0f;
	/**
	 * Faces per terrain patch; 0 makes one patch.
	 */
	public int heightmapOctreeMaxFaces;
	/**
	 * Shared with the LOD settings by setStreamListeners.
	 */
	public List<StreamListener> streamListeners = new CopyOnWriteArrayList<StreamListener>();

	public final String getId() {
		return (this.id != null || this.stream == null) ? this.id : this.stream.getName();
	}

	/**
	 * The extension of the model file, which selects the reader; null without a file.
	 */
	public final String getFormatExtension() {
		return (this.stream == null) ? null : this.stream.getExtension();
	}

	/**
	 * The name of the motion a skeleton file's animation becomes: the file name without its
	 * extension, "anim" without a file.
	 */
	public final String getDefaultSkinAnimName() {
		return (this.stream == null) ? "anim" : materialName(this.stream.getName(), false, true);
	}

	/**
	 * Adds the folder of a file of the model to those textures are looked up in.
	 */
	public final void registerPath(final AssetManager assets, final String location) {
		if(assets != null && location != null) {
			assets.getTextureFinder().addFolder(location);
		}
	}

	public final void fireStreamAccess_(final Stream stream) {
		for(final StreamListener listener: this.streamListeners) {
			listener.onStreamAccess(stream);
		}
	}

	/**
	 * The LOD settings report to the listeners of the settings they belong to.
	 */
	public final void setStreamListeners(final ModelReaderSettings parent) {
		this.streamListeners = parent.streamListeners;
	}

	/**
	 * The texture name of a path written in a model file: trimmed, with '/' as separator. Names are
	 * found through the texture finder, which also tries the file name alone in the model folders.
	 */
	public final String textureName(final String path) {
		return (path == null) ? null : path.trim().replace('\\', '/');
	}

	/**
	 * Finishes a read model: assets set, meshes invalidated and animation at time 0, then its box
	 * computed, so the first frame finds it.
	 */
	public void postProcess(final Model model) {
		model.initialize();
		precomputeBv(model, VolumeType.BOX.volumeOptions);
	}

	/**
	 * A material name as written in a file: trimmed and without enclosing double quotes.
	 */
	public static String materialName(final String name) {
		return materialName(name, false, false);
	}

	/**
	 * Also drops the folders (up to the last '/' or '\') and the extension (from the last dot of
	 * the file name) when asked: ("\"maps/wood.tga\"", true, true) gives "wood".
	 */
	public static String materialName(final String name, final boolean removePath, final boolean removeExtension) {
		if(name == null) {
			return null;
		}
		String result = name.trim();
		if(result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
			result = result.substring(1, result.length() - 1);
		}
		if(removePath) {
			result = result.substring(Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\')) + 1);
		}
		if(removeExtension) {
			final int dot = result.lastIndexOf('.');
			if(dot > Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'))) {
				result = result.substring(0, dot);
			}
		}
		return result;
	}

	/**
	 * Computes and caches the bounding volumes whose VolumeType bits are in options, for the model,
	 * every mesh of every LOD level and the children.
	 */
	public static void precomputeBv(final Model model, final int options) {
		for(final VolumeType type: VolumeType.values()) {
			if(type.volumeOptions == 0 || (options & type.volumeOptions) == 0) {
				continue;
			}
			model.getVolume(type.volumeOptions);
			for(int l = 0; l < model.getNumLodLevels(); l++) {
				precomputeBv(model.getMeshes(l), type.volumeOptions);
			}
		}
		for(int i = 0; i < model.getNumChilds(); i++) {
			precomputeBv(model.getChild(i), options);
		}
	}

	private static void precomputeBv(final Array<Mesh> meshes, final int volumeOptions) {
		for(int i = 0; i < meshes.size(); i++) {
			final Mesh mesh = meshes.get(i);
			mesh.getVolume(volumeOptions);
			precomputeBv(mesh.getChilds(), volumeOptions);
		}
	}
}
