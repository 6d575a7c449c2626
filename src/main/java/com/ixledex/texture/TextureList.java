/*
 * Keeps named texture handles and moves each through two stages: read finds image files through a
 * Finder, converts or compresses them to formats the GL context supports, and stores the result as
 * a pending entry; load then uploads pending entries on the GL side and records the resulting ids.
 * Texture handles are shared and ref-counted through use and get, and refreshId and loadPending
 * copy the current id into them and fire load-progress listeners when it changes. Names that fail
 * to read or upload are remembered and skipped until resetFailures or a forced reload. The support
 * flags start true and are refreshed from the context only in load(IGL) and readAndLoad, so a read
 * before either runs assumes every format is supported.
 */
package com.ixledex.texture;

import com.ixledex.io.Finder;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.SoftHashMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import thirdparty.NormalMapGenerator;

public class TextureList implements Iterable<TextureID>{

	/**
	 * Name suffix markers: a name ending in DOT3_EXT reads the file without the marker and
	 * converts it to a normal map; one ending in CUBEMAP_EXT reads six face files, e.g.
	 * "sky.png#CUBE#" becomes sky_posx.png through sky_negz.png.
	 */
	public static final String DOT3_EXT = "#DOT3#";
	public static final String CUBEMAP_EXT = "#CUBE#";
	public static final String[] CUBEMAP_SUFFIXE =
			new String[]{"_posx","_negx","_posy","_negy","_posz","_negz"};

	/**
	 * Handles by name; use creates new entries while holding this map's lock.
	 */
	private final SoftHashMap<String,Texture> textureCache = new SoftHashMap<String,Texture>(new ConcurrentHashMap());
	/**
	 * Decoded data waiting for upload; a key here means read finished but load has not yet
	 * consumed it.
	 */
	private final ConcurrentHashMap<String,PendingTexture> pendingTextures = new ConcurrentHashMap<String,PendingTexture>();
	/**
	 * Uploaded ids by name, which refreshId copies into handles.
	 */
	private final ConcurrentHashMap<String,TextureID> loadedIds = new ConcurrentHashMap<String,TextureID>();

	private final OnLoad<Texture> onLoad = new OnLoad<Texture>();

	/**
	 * Names whose read or upload failed; read returns false for them without searching, and
	 * load(IGL) skips them.
	 */
	private final Set<String> failures = Collections.synchronizedSet(new HashSet<String>());

	private final TextureLoader loader;
	/**
	 * All flags are true from the constructor until updateSupport replaces them.
	 */
	private volatile boolean dxtSupported;
	private volatile boolean rgtcSupported;
	private volatile boolean ati2Supported;
	private volatile boolean etc1Supported;
	private volatile boolean floatSupported;
	private volatile boolean luminanceAlphaSupported;

	/**
	 * Fallback used when neither the caller nor the library supplies parameters.
	 */
	private TextureParam defaultParam;
	private TextureLibrary library;


	public TextureList(TextureLoader loader) {
		this.loader = loader;
		dxtSupported = true;
		rgtcSupported = true;
		ati2Supported = true;
		etc1Supported = true;
		floatSupported = true;
		luminanceAlphaSupported = true;
	}

	public final Texture use(String name){
		boolean inc = true;
		// Checked again inside the lock so two threads asking for a new name share one handle; the
		// new handle is counted once before it is published, and inc stops a second count.
		Texture tex = textureCache.get(name);
		if(tex == null){
			synchronized (textureCache) {
				tex = textureCache.get(name);
				if(tex == null){
					tex = new Texture(name);
					tex.use();
					inc = false;
					textureCache.put(name, tex);
				}
			}
		}
		if(inc){
			tex.use();
		}

		refreshId(tex);

		return tex;
	}

	/**
	 * Returns the handle without keeping a reference: the use and release cancel out.
	 */
	public final Texture get(String name){
		Texture tex = use(name);
		tex.release();
		return tex;
	}

	private final void refreshId(Texture tex){
		TextureID loadId = loadedIds.get(tex.name);
		// Listeners fire only when the handle had no id and one is now loaded; if no id is loaded
		// the handle is set to null.
		boolean notify = tex.get() == null && loadId != null;
		tex.set(loadId);
		if(notify){
			notifyProgress(tex);
		}
	}


	public final boolean read(
			Finder finder,
			Texture tex,
			TextureParam param){
		return read(finder, tex, param, false);
	}
	public final boolean read(
			Finder finder,
			Texture tex,
			TextureParam param,
			boolean forceReload){

		String name;
		if(finder == null || (name = tex.name) == null)
			throw new IllegalArgumentException();

		// Already pending or loaded counts as success without reading again; forceReload skips
		// both this and the failure check.
		if(!forceReload &&
				(pendingTextures.containsKey(name) || loadedIds.containsKey(name))){
			return true;
		}

		if(!forceReload && failures.contains(name)){
			return false;
		}

		ITexture[] texs = null;
		boolean dot3 = name.endsWith(DOT3_EXT);
		String _name = dot3 ? name.substring(0, name.length() - DOT3_EXT.length()) : name;
		if(name.endsWith(CUBEMAP_EXT)){

			String str = _name.substring(0, _name.length() - CUBEMAP_EXT.length());
			Stream stream = new Stream(str);
			String ext = stream.getExtension();
			// For "sky.png#CUBE#": str is "sky.png", ext "png", _str "sky", so the first face is
			// "sky_posx.png".
			String _str = str.substring(0, str.length() - ext.length() - 1);

			// Faces are searched in +x, -x, +y, -y, +z, -z order and a missing face stops the
			// search, so the whole read fails.
			ITexture posx = findTexture(finder, _str+CUBEMAP_SUFFIXE[0]+"."+ext);
			if(posx != null){
				ITexture negx = findTexture(finder, _str+CUBEMAP_SUFFIXE[1]+"."+ext);
				if(negx != null){
					ITexture posy = findTexture(finder, _str+CUBEMAP_SUFFIXE[2]+"."+ext);
					if(posy != null){
						ITexture negy = findTexture(finder, _str+CUBEMAP_SUFFIXE[3]+"."+ext);
						if(negy != null){
							ITexture posz = findTexture(finder, _str+CUBEMAP_SUFFIXE[4]+"."+ext);
							if(posz != null){
								ITexture negz = findTexture(finder, _str+CUBEMAP_SUFFIXE[5]+"."+ext);
								if(negz != null){
									texs = new ITexture[]{posx, negx, posy, negy, posz, negz};
								}
							}
						}
					}
				}
			}
		}else{
			ITexture tex0 = findTexture(finder, _name);
			if(tex0 != null){
				texs = new ITexture[]{dot3 ? NormalMapGenerator.convertToDot3(tex0, 0, false) : tex0};
			}
		}

		if(texs != null){
			read(tex, texs, param);
		}else{
			// Recorded so later calls return false early until a successful read or resetFailures
			// clears it.
			failures.add(name);
			Log.printf("Texture not read: %s [%s]\n", name, Thread.currentThread().getName());
		}

		return texs != null;
	}


	public final void read(
			Texture tex,
			ITexture[] texs,
			TextureParam param0){

		boolean hasUnsupportedFormat = false;
		// First pass only detects an unsupported element; null elements are ignored here and stay
		// null in the rebuilt array.
		for(final ITexture texture: texs){
			if(texture != null && !isSupportedFormat(texture)){
				hasUnsupportedFormat = true;
				break;
			}
		}
		if(hasUnsupportedFormat){
			ITexture[] _texs = new ITexture[texs.length];
			for(int i=0; i<texs.length; ++i){
				ITexture texture = texs[i];
				if(texture == null){
					continue;
				}
				ITexture _texture;
				if(isSupportedFormat(texture)){
					_texture = texture;
				}

				//no or raw compression/pixel format -> copy
				else if(TextureUtils.getFormat(texture) == Dds.DdsFormat.NoCompression){
					// An uncompressed texture is unsupported only when luminance-alpha is
					// unavailable and it has at most two channels, so it is widened into a 3- or
					// 4-channel byte texture.
					boolean alpha = texture.hasAlpha();
					_texture = new TextureByte(
							alpha ? 4 : 3, texture.getWidth(), texture.getHeight(), texture.getDepth(),
							alpha, texture.getNumTextures(), texture.getNumLevels());
					TextureUtils.copy(_texture, texture);
				}

				//copy to raw pixel format
				else{
					// Compressed formats the context cannot take are converted to a raw pixel
					// copy.
					_texture = TextureUtils.copy(texture);
				}
				_texs[i] = _texture;
			}
			texs = _texs;
		}

		String name = tex.name;
		TextureParam param = param0;
		// Parameters resolve in order: caller, library entry for this name, defaultParam, then a
		// new TextureParam.
		if(param == null){
			if(library != null){
				param = library.get(name);	
			}
			if(param == null){
				param = defaultParam;
				if(param == null){
					param = new TextureParam();
				}
			}
		}

		// Modes come from the first element only, so texs must be non-empty with a non-null first
		// element.
		TextureID.RgbMode rgbMode = texs[0].getRgbMode(param.getAlphaTestThreshold());
		TextureID.AlphaMode alphaMode = texs[0].getAlphaMode(param.getAlphaTestThreshold());
		Dds.DdsFormat format = Dds.DdsFormat.get(param.getCompression());

		boolean supported = false;
		// Compression targets not listed here leave supported false, and the textures go through
		// uncompressed.
		switch(format){
		case ATI1:
			supported = rgtcSupported;
			break;
		case ATI2:
			supported = ati2Supported;
			break;
		case DXT1:
		case DXT3:
		case DXT5:
			supported = dxtSupported;
			break;
		case ETC1:
			supported = etc1Supported;
			break;
		}
		if(supported){
			Dds.DdsSwizzling swizzling = Dds.DdsSwizzling.get(param.getCompressionSwizzling());
			ITexture[] _texs = new ITexture[texs.length];
			for(int i=0; i<_texs.length; ++i){
				ITexture texture = texs[i];
				ITextureCompressed result;
				// Already compressed textures, and those Dds.compress returns null for, are kept
				// as they are.
				if(!(texture instanceof ITextureCompressed)
						&& (result = Dds.compress(texture, format, swizzling, false)) != null){
					_texs[i] = result;
				}else{
					_texs[i] = texture;
				}
			}
			texs = _texs;
		}

		PendingTexture pendingTex = new PendingTexture(texs, param, rgbMode, alphaMode);
		name = tex.name;
		Log.printf("Texture reading: %s [%s]\n", name, Thread.currentThread().getName());
		// The library keeps a clone of the parameters the first time a name is read, so a later
		// read with null parameters reuses them.
		if(library != null && !library.contains(name)){
			library.add(name, param.clone());
		}

		// A successful read clears any earlier failure, and the new pending entry replaces any
		// earlier one for this name.
		failures.remove(name);
		pendingTextures.put(name, pendingTex);
		Log.printf("Texture read: %s [%s]\n", name, Thread.currentThread().getName());
	}

	private final boolean isSupportedFormat(ITexture texture){
		boolean supported = false;
		switch(TextureUtils.getFormat(texture)){
		case NoCompression:
			// Uncompressed data with more than two channels is accepted even without
			// luminance-alpha support; formats not listed stay unsupported.
			supported = luminanceAlphaSupported || texture.getNumChannels() > 2;
			break;
		case ATI1:
			supported = rgtcSupported;
			break;
		case ATI2:
			supported = ati2Supported;
			break;
		case DXT1:
		case DXT3:
		case DXT5:
			supported = dxtSupported;
			break;
		case ETC1:
			supported = etc1Supported;
			break;
		case R16F:
		case RG16F:
		case RGBA16F:
		case R32F:
		case RG32F:
		case RGBA32F:
			supported = floatSupported;
			break;
		}
		return supported;
	}


	/**
	 * Returns null when the finder has no stream for the name; otherwise TextureIO decodes it.
	 */
	private static final ITexture findTexture(Finder finder, String name){
		Stream stream = finder.find(name);
		return stream == null ? null : TextureIO.get().readTexture(stream);
	}



	private final void updateSupport(IGL gl){
		dxtSupported = gl.isSupported(GLApiExt.textureCompressedS3tc);
		rgtcSupported = gl.isSupported(GLApiExt.textureCompressedRgtc) || gl.isSupported(GLApiExt.textureCompressedLatc);
		etc1Supported = gl.isSupported(GLApiExt.textureCompressedEtc1);
		// ATI2 needs shader support plus either RGTC or 3DC; RGTC itself is accepted through
		// either the RGTC or the LATC extension.
		ati2Supported = gl.isSupported(GLApiExt.shader) && (rgtcSupported || gl.isSupported(GLApiExt.textureCompressed3dc));
		floatSupported = gl.isSupported(GLApiExt.textureFloat);
		luminanceAlphaSupported = gl.isSupported(GLApiExt.textureLuminanceAlpha);
	}

	public final boolean hasPendingLoading(){
		return !pendingTextures.isEmpty();
	}
	public final boolean isPendingLoading(Texture tex){
		// Refreshes the handle first so it carries any id that is already loaded.
		refreshId(tex);
		return pendingTextures.containsKey(tex.name);
	}
	@Deprecated
	public final ITexture[] getTextureSw(Texture tex){
		PendingTexture pendingTex = pendingTextures.get(tex.name);
		return pendingTex != null ? pendingTex.textures : null;
	}

	public final int load(IGL gl){
		updateSupport(gl);
		int loaded = 0;
		// Each pass walks the pending keys and stops at the first successful upload, counting it;
		// the next pass takes a fresh enumeration because that entry was removed. A pass with no
		// success ends the loop, and the count of successful uploads is returned.
		while(!pendingTextures.isEmpty()){
			Enumeration<String> names = pendingTextures.keys();
			boolean pending = true;
			while(names.hasMoreElements() && pending){
				String name = names.nextElement();
				if(failures.contains(name)){
					continue;
				}
				pending = loadPending(gl, name) == null;
			}
			if(!pending){
				++loaded;
			}else{
				break;
			}
		}
		return loaded;
	}
	/**
	 * Works whether or not the name is pending: with no pending entry it only syncs the handle to
	 * the loaded id, or to null.
	 */
	public final void load(IGL gl, Texture tex){
		String name = tex.name;
		TextureID id = loadPending(gl, name);
		if(tex.get() != id){
			tex.set(id);
			notifyProgress(tex);
		}
	}

	private final TextureID loadPending(IGL gl, String name){

		Log.printf("Texture loading: %s [%s]\n", name, Thread.currentThread().getName());

		TextureID id = loadedIds.get(name);
		// An id whose GL name is 0 counts as absent, so a fresh upload is done instead of a
		// reload.
		if(id != null && id.id == 0){
			id = null;
		}

		// a pending entry is consumed whether or not the upload succeeds
		boolean removePending = false;
		PendingTexture pendingTex;
		if((pendingTex = pendingTextures.get(name)) != null){
			removePending = true;
			if(id == null){
				id = loader.loadTexture(gl, pendingTex.textures, pendingTex.param, pendingTex.rgbMode, pendingTex.alphaMode);
				if(loader.isTexture(gl, id)){
					id.set(name, id.getWidth(), id.getHeight());
				}else{
					id = null;
				}
				if(id != null){
					loadedIds.put(name, id);
					Log.printf("Texture loaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}else{
					failures.add(name);
					Log.printf("Texture not loaded: %s [%s]\n", name, Thread.currentThread().getName());
				}
			}else{
				// On reload the same id object stays in loadedIds even if the reload fails, so
				// handles keep pointing at it.
				boolean reloaded = loader.reloadTexture(gl, id, pendingTex.textures, pendingTex.param);
				if(reloaded && (reloaded = loader.isTexture(gl, id))){
					id.set(name, id.getWidth(), id.getHeight());
				}
				loadedIds.put(name, id);
				if(reloaded){
					Log.printf("Texture reloaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}
			}
		}

		Texture tex = textureCache.get(name);
		// Listeners fire when a pending entry was processed, even if the id is unchanged, or when
		// the handle holds a different id.
		if(tex != null && (pendingTex != null || tex.get() != id)){
			tex.set(id);
			notifyProgress(tex);
		}

		if(removePending){
			// Removes only if the entry is still the one processed, so a newer read stored during
			// the upload stays pending.
			pendingTextures.remove(name, pendingTex);
		}

		return id;
	}

	@Deprecated
	public final void readAndLoad(
			IGL gl,
			Finder finder,
			Texture tex,
			TextureParam param){
		updateSupport(gl);
		read(finder, tex, param);
		load(gl, tex);
	}

	public final void destroyAll(IGL gl){
		unloadMatching(gl, false, true);
	}
	public final void destroyUnreferenced(IGL gl){
		unloadMatching(gl, true, true);
	}
	public final void unloadAll(IGL gl){
		unloadMatching(gl, false, false);
	}
	public final void unloadUnreferenced(IGL gl){
		unloadMatching(gl, true, false);
	}

	/**
	 * unref limits the pass to handles with a ref count of zero or less, and destroy also drops
	 * each handle and its pending entry; without unref every remaining id in loadedIds is unloaded
	 * too, including ids no handle holds.
	 */
	private final void unloadMatching(IGL gl, boolean unref, boolean destroy){
		Iterator<Texture> it = textureCache.values().iterator();
		Texture tex;
		while(it.hasNext()){
			tex = it.next();
			if(!unref || tex.getRefCount() <= 0){
				unload(gl, tex, destroy);
			}
		}
		if(!unref){
			while(!loadedIds.isEmpty()){
				// Takes the first value each time because unloadId removes it, which shrinks the
				// map until the loop ends.
				TextureID loadedId = loadedIds.values().iterator().next();
				unloadId(gl, loadedId);
			}
		}
	}

	public final void unload(IGL gl, Texture tex){
		unload(gl, tex, false);
	}
	public final void unload(IGL gl, Texture tex, boolean destroy){
		String name = tex.name;

		if(destroy){
			int refCount = tex.getRefCount();
			// Destroying a handle that is still referenced is logged but not refused.
			if(refCount != 0){
				Log.printf("%s destroy with refCount: %d\n", tex.name, refCount);
			}

			textureCache.remove(name);
			pendingTextures.remove(name);
		}

		TextureID id = tex.get();
		// The handle is cleared before its id is released.
		tex.set(null);
		if(id != null){
			unloadId(gl, id);
		}
	}

	private final void unloadId(IGL gl, TextureID id){
		String name = id.getName();
		loadedIds.remove(name);
		loader.unloadTexture(gl, id);
		Log.printf("Unload texture: %s (%d) [%s]\n", name, id.id, Thread.currentThread().getName());
	}

	/**
	 * Removes texture id from list and resets it
	 * leaving responsibility of destroying it to the caller.
	 */
	public final TextureID unloadExternal(Texture tex){
		TextureID id = tex.get();
		// Removes the mapping only if it still points to this id, and does not call the loader, so
		// the caller must release the id.
		loadedIds.remove(tex.name, id);
		tex.set(null);
		return id;
	}

	public final void onContextLost(){
		// The GL objects are gone, so ids are forgotten without unloadTexture calls and handles
		// are cleared without notifying listeners; pending entries remain for the next load.
		loadedIds.clear();
		Texture tex;
		// The loop body is empty; the update clause clears each handle.
		for(final Iterator<Texture> i=textureCache.values().iterator(); i.hasNext();
				(tex = i.next()).set(null));
	}

	@Override
	public final Iterator<TextureID> iterator(){
		// Iterates the live values of the concurrent map of loaded ids.
		return loadedIds.values().iterator();
	}
	public final Iterable<Texture> textureIterable(){
		return textureCache.values();
	}
	public final int getNumLoadedTextures(){
		return loadedIds.size();
	}
	public final void resetFailures(){
		failures.clear();
	}



	public final TextureLoader getTextureLoader(){
		return loader;
	}


	public final void addOnLoadListener(OnLoadListener<Texture> listener){
		onLoad.addOnLoadListener(listener);
	}
	public final void removeOnLoadListener(OnLoadListener<Texture> listener){
		onLoad.removeOnLoadListener(listener);
	}
	private final void notifyProgress(Texture tex){
		onLoad.fireProgressLoad(tex);
	}

	public final TextureParam getDefaultTextureParam(){
		return defaultParam;
	}
	public final TextureList setDefaultTextureParam(TextureParam param){
		defaultParam = param;
		return this;
	}

	public final TextureLibrary getTextureLibrary(){
		return library;
	}
	public final TextureList setTextureLibrary(TextureLibrary library){
		this.library = library;
		return this;
	}


	/**
	 * Gives the file names that read would look for, e.g. "bump.png#DOT3#" gives "bump.png", and a
	 * cube name gives its six face files in face order.
	 */
	public static String[] mapNameToFileName(String name){
		if(name.endsWith(TextureList.DOT3_EXT)){
			String item0 = name.substring(0, name.length() - TextureList.DOT3_EXT.length());
			return new String[]{item0};
		}else if(name.endsWith(TextureList.CUBEMAP_EXT)){
			String item0 = name.substring(0, name.length() - TextureList.CUBEMAP_EXT.length());
			String ext = "."+new Stream(item0).getExtension();
			String _str = item0.substring(0, item0.length() - ext.length());
			return new String[]{
					_str+TextureList.CUBEMAP_SUFFIXE[0]+ext,
					_str+TextureList.CUBEMAP_SUFFIXE[1]+ext,
					_str+TextureList.CUBEMAP_SUFFIXE[2]+ext,
					_str+TextureList.CUBEMAP_SUFFIXE[3]+ext,
					_str+TextureList.CUBEMAP_SUFFIXE[4]+ext,
					_str+TextureList.CUBEMAP_SUFFIXE[5]+ext};
		}else{
			return new String[]{name};
		}
	}

	/**
	 * Result of read held until load: the converted or compressed data, the resolved parameters,
	 * and the modes taken from the first image.
	 */
	static final class PendingTexture{
		final ITexture[] textures;
		final TextureParam param;
		final TextureID.RgbMode rgbMode;
		final TextureID.AlphaMode alphaMode;
		PendingTexture(
				ITexture[] textures,
				TextureParam param,
				TextureID.RgbMode rgbMode,
				TextureID.AlphaMode alphaMode){
			this.textures = textures;
			this.param = param;
			this.rgbMode = rgbMode;
			this.alphaMode = alphaMode;
		}
	}
}
