/*
 * Central engine object, built once as a static singleton and reached through get(). It discovers
 * the model readers and texture readers and writers that are on the classpath by reflection,
 * ignoring any that are missing. It also holds the process-wide settings that other parts of the
 * engine read back: the GLSL version, the LOD merge thresholds, reader and writer flags, lighting
 * defaults, workers and named surface types. read() picks the first registered reader that accepts
 * the settings, then loads any chained LOD levels recursively and merges them into the base model.
 */
package com.ixledex;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.reader.bonzai.TexReader;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.threading.IWorker;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public final class IxleDex {
    /**
     * Returns the singleton engine.
     */
    public static final IxleDex get() {
        return instance;
    }

    public static final boolean ASSERT = false;

    public static final boolean VERIFY = false;

    /**
     * Specify max number of hardware matrices in the hardware matrices palettes for skinning.
     */
    public static int MAX_NUM_HW_MATRICES = 32;

    /**
     * Reference to the unique engine.
     */
    private static final IxleDex instance = new IxleDex();

    /**
     * Constructor is set to private, so no one can call new.
     */
    private IxleDex() {
        // The renderer is created first and handed this instance, so it exists before readers and
        // surface types are registered.
        renderer = new Renderer(this);
        // Readers are registered before the texture IO setup; each reader class that cannot be
        // loaded is skipped silently.
        registerBuiltinReaders();

        TextureIO textureIO = TextureIO.get();
        try {
            // Any Throwable here is swallowed, so the engine still starts if TexReader cannot be
            // registered.
            textureIO.register(TexReader.class);
        } catch (Throwable e) {
            // not available
        }
        try {
            // The writer is looked up by name so that the engine starts even when that class is
            // absent from the classpath; the resulting ClassNotFoundException is caught below.
            Class<? extends ITextureIO> textureWriterClass = (Class<? extends ITextureIO>) Class.forName("com.ixledex.model.writer.bonzai.TexWriter");
            textureIO.register(textureWriterClass);
        } catch (Throwable e) {
            // not available
        }
        // This instance is passed directly because the static instance field is not yet assigned
        // while this constructor runs, so get() would still return null here.
        SurfaceTypes.registerDefaultSurfaceTypes(this);
    }

    private void registerBuiltinReaders() {
        // Each entry is a package suffix plus a class prefix, expanded below into a full reader
        // class name.
        String[] defaultReaders = {
                "bonzai.Jmf",
                "bonzai.Jma",
                "ds3.Ds3",
                "dae.Collada",
                "fbx.Fbx",
                "bvh.Bvh",
                "obj.Obj",
                "ase.Ase",
                "lwo.Lwo",
                "ms3d.Ms3d",
                "md2.Md2",
                "md3.Md3",
                "md5.Md5",
                "kmz.Kmz",
                "ac3d.Ac3d",
                "mdl7.Mdl7",
                "x3d.X3d",
                "heightmap.Heightmap",};
        for (String defaultReader : defaultReaders) {
            // For example "bonzai.Jmf" becomes "com.ixledex.model.reader.bonzai.JmfReader".
            String readerClassName = "com.ixledex.model.reader." + defaultReader + "Reader";
            try {
                // Registration goes through registerReader, so listing a class twice has no
                // effect.
                registerReader((Class<? extends IModelReader>) Class.forName(readerClassName));
            } catch (Throwable e) {
                // reader is not available, do nothing
            }
        }
    }

    /**
     * Holds the classes, not instances; read() creates a fresh reader instance from a class on
     * every call.
     */
    private final HashSet<Class<? extends IModelReader>> readerClasses = new HashSet<Class<? extends IModelReader>>();

    public final boolean registerReader(Class<? extends IModelReader> readerClass) {
        // False when the class was already registered, since HashSet.add ignores duplicates.
        boolean added = readerClasses.add(readerClass);
        return added;
    }

    public final boolean unregisterReader(Class<? extends IModelReader> readerClass) {
        // False when the class was not registered.
        boolean removed = readerClasses.remove(readerClass);
        return removed;
    }

    public final boolean registerTextureIO(Class<? extends ITextureIO> textureIOClass) {
        // Delegates to the shared TextureIO singleton, so the registration is seen by every user
        // of TextureIO.
        return TextureIO.get().register(textureIOClass);
    }

    public final boolean unregisterTextureIO(Class<? extends ITextureIO> textureIOClass) {
        return TextureIO.get().unregister(textureIOClass);
    }

    /**
     * Key store allow to store key for encrypted streams
     */
    public interface KeyStore {
        /**
         * The returned object is cast to byte[] by requestKey, so implementations must return a
         * byte array or null.
         */
        Object get(Stream stream);
    }

    private KeyStore keyStore;

    public final void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Request key which is necessary for decoding stream. Only TexReader and JmfReader callers get a key.
     */
    public final byte[] requestKey(Stream stream) {
        // Element 0 of the trace is requestKey itself, and element 1 is the method that called it,
        // which is the one checked below.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        KeyStore keyStore = this.keyStore;
        // check caller class
        if (stackTrace.length >= 0 && keyStore != null) {
            String className = stackTrace[1].getClassName();
            // Only an exact class name match gets a key; subclasses and any other caller fall
            // through and receive null.
            if (className.equals(TexReader.class.getName()) || className.equals(JmfReader.class.getName())) {
                try {
                    // A value that is not a byte[] raises ClassCastException, which the catch
                    // below turns into null, just like any exception thrown by the store.
                    return (byte[]) keyStore.get(stream);
                } catch (Exception e) {
                    // no key available
                    return null;
                }
            }
        }
        return null;
    }

    public final Model read(AssetManager assetManager, ModelReaderSettings modelReaderSettings) throws IOException {
        IModelReader modelReader = null;

        // HashSet iteration order is not defined, so when several readers accept the same
        // settings, which one wins is not fixed.
        for (Class<? extends IModelReader> readerClass : readerClasses) {
            IModelReader candidate = null;
            try {
                // newInstance needs an accessible no-argument constructor; if it fails, the trace
                // is printed and that class is skipped.
                candidate = readerClass.newInstance();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (candidate != null && candidate.isSupported(modelReaderSettings)) {
                modelReader = candidate;
                break;
            }
        }
        if (modelReader == null) {
            // Reached when no class could be instantiated or none reported support for these
            // settings.
            throw new IOException("Format not supported: " + modelReaderSettings.getFormatExtension());
        }
        Model model = new Model(assetManager);
        try {
            modelReader.read(model, modelReaderSettings);
        } catch (Throwable e) {
            // Any failure inside the reader, including errors, reaches the caller as an
            // IOException.
            throw ParserUtils.toIOException(e);
        }
        Model model1 = null;
        Model model2 = null;
        Model model3 = null;
        // Each LOD level is read by a recursive call, and a failure only prints a trace and leaves
        // that model null. The next level is tried only if the previous one loaded. For example,
        // if lod1 loads and lod2 fails, lod3 is never read and the merge gets (model, model1,
        // null, null).
        if (modelReaderSettings.lod1 != null) {
            // The parent settings are handed to the LOD settings before each recursive read.
            modelReaderSettings.lod1.setStreamListeners(modelReaderSettings);
            try {
                model1 = read(assetManager, modelReaderSettings.lod1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (model1 != null) {
                if (modelReaderSettings.lod2 != null) {
                    modelReaderSettings.lod2.setStreamListeners(modelReaderSettings);
                    try {
                        model2 = read(assetManager, modelReaderSettings.lod2);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (model2 != null) {
                        if (modelReaderSettings.lod3 != null) {
                            modelReaderSettings.lod3.setStreamListeners(modelReaderSettings);
                            try {
                                model3 = read(assetManager, modelReaderSettings.lod3);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Called whenever lod1 settings exist, even if model1 failed to load and is null.
            Utils.mergeLods(model, model1, model2, model3);
        }
        return model;
    }

    private final Renderer renderer;

    /**
     * Returns the renderer, each instance of IxleDex has own instance of the renderer.
     */
    public final Renderer getRenderer() {
        return renderer;
    }

    private boolean multipleRenderingContext = true;

    public final boolean isMultipleRenderingContext() {
        return multipleRenderingContext;
    }

    public final void setMultipleRenderingContext(boolean multipleRenderingContext) {
        this.multipleRenderingContext = multipleRenderingContext;
    }

    /**
     * Stays -1 until setGlslVersion or a successful detectGlslVersion assigns it.
     */
    private int glslVersion = -1;

    public final int getGlslVersion() {
        return glslVersion;
    }

    public final void setGlslVersion(int glslVersion) {
        this.glslVersion = glslVersion;
    }

    public final void detectGlslVersion(IGL igl) {
        // 35724 = GL_SHADING_LANGUAGE_VERSION
        final String shadingLanguageVersion = igl.glGetString(35724);
        if (shadingLanguageVersion != null) {
            try {
                // Takes the characters at indexes 0 and 2, so "4.50 ..." gives "45" and 450, and
                // "1.20" gives "12" and 120. A string shorter than three characters or a non-digit
                // throws, which is caught below, logged, and leaves the stored version unchanged.
                int beforeDot = ParserUtils.parseInt(String.valueOf(shadingLanguageVersion.charAt(0)) + shadingLanguageVersion.charAt(2));
                int glslVersion = beforeDot * 10;

                setGlslVersion(glslVersion);
                Log.println("Detected glsl version: " + glslVersion);
            } catch (Exception e) {
                Log.println("Fail to parse glsl version in " + shadingLanguageVersion);
            }
        }
    }

    private boolean readerRemoveDegeneratedTriangles = false;

    private boolean writerExportNormals = false;

    private boolean writer3dsSwapPosition = false;

    /**
     * Three entries, one per LOD level 0 to 2; any other index in the getter or setter throws
     * ArrayIndexOutOfBoundsException. The same holds for the position, rotation and scale arrays
     * below.
     */
    private final float[] percentMergeDistances = new float[]{0.01f, 0.05f, 0.1f};

    /**
     * Returns the percent merge distance of the given LOD level.
     */
    public final float getPercentMergeDistance(int index) {
        return percentMergeDistances[index];
    }

    public final void setPercentMergeDistance(int index, float mergeDistance) {
        percentMergeDistances[index] = mergeDistance;
    }

    /**
     * Default thresholds grow from level 0 to level 2, so higher levels accept larger differences
     * before two transforms count as equal.
     */
    private final float[] positionMergeDistances = new float[]{0.001f, 0.01f, 0.1f};

    public final float getPositionMergeDistance(int index) {
        return positionMergeDistances[index];
    }

    public final void setPositionMergeDistance(int index, float mergeDistance) {
        positionMergeDistances[index] = mergeDistance;
    }

    private final float[] rotationMergeDistances = new float[]{0.00001f, 0.001f, 0.01f};

    public final float getRotationMergeDistance(int index) {
        return rotationMergeDistances[index];
    }

    public final void setRotationMergeDistance(int index, float mergeDistance) {
        rotationMergeDistances[index] = mergeDistance;
    }

    private final float[] scaleMergeDistances = new float[]{0.00001f, 0.001f, 0.01f};

    public final float getScaleMergeDistance(int index) {
        return scaleMergeDistances[index];
    }

    public final void setScaleMergeDistance(int index, float mergeDistance) {
        scaleMergeDistances[index] = mergeDistance;
    }

    /**
     * Compare two transforms, returns true if transforms are similar within the merge distances of the given level.
     */
    public final boolean isMerge(int level, final Transform transform1, final Transform transform2) {
        // Scratch objects reused across the checks: the two Vec3 also receive the scales, and the
        // two Quat also receive the scale rotations.
        final Vec3 position1 = new Vec3();
        final Vec3 position2 = new Vec3();
        final Quat rotation1 = new Quat();
        final Quat rotation2 = new Quat();
        // Checks run in order and stop at the first one that exceeds its threshold. The scale
        // rotation is compared against the rotation threshold of the same level; there is no
        // separate array for it.
        if (transform1.getPosition(position1).distance(transform2.getPosition(position2)) <= positionMergeDistances[level])
            if (transform1.getRotation(rotation1).distance(transform2.getRotation(rotation2)) <= rotationMergeDistances[level])
                if (transform1.getScaleRotate(rotation1).distance(transform2.getScaleRotate(rotation2)) <= rotationMergeDistances[level])
                    if (transform1.getScale(position1).distance(transform2.getScale(position2)) <= scaleMergeDistances[level])
                        if (transform1.isInverseAxis() == transform2.isInverseAxis())
                            return true;
        // Reached when any distance is over its threshold or the inverse-axis flags differ.
        return false;
    }

    public final boolean isWriterExportNormals() {
        return writerExportNormals;
    }

    public final void setWriterExportNormals(boolean writerExportNormals) {
        this.writerExportNormals = writerExportNormals;
    }

    public final boolean isWriter3dsSwapPosition() {
        return writer3dsSwapPosition;
    }

    public final void setWriter3dsSwapPosition(boolean write3dsSwapPosition) {
        this.writer3dsSwapPosition = write3dsSwapPosition;
    }

    public final boolean isReaderRemoveDegeneratedTriangles() {
        return readerRemoveDegeneratedTriangles;
    }

    public final void setReaderRemoveDegeneratedTriangles(boolean readerRemoveDegeneratedTriangles) {
        this.readerRemoveDegeneratedTriangles = readerRemoveDegeneratedTriangles;
    }

    private boolean useAlphaToCoverage = false;

    public final boolean isUseAlphaToCoverage() {
        return useAlphaToCoverage;
    }

    public final void setUseAlphaToCoverage(boolean useAlphaToCoverage) {
        this.useAlphaToCoverage = useAlphaToCoverage;
    }

    /**
     * The LOD distance in effect when no other value is supplied; other code reads it back through
     * the getter.
     */
    private float defaultLodDistance = 40.0f;

    public final float getDefaultLodDistance() {
        return defaultLodDistance;
    }

    public final void setDefaultLodDistance(float defaultLodDistance) {
        this.defaultLodDistance = defaultLodDistance;
    }

    /**
     * Integer threshold read back by other code through the getter; nothing here checks its range.
     */
    private int textureAlphaTestTreshold = 5;

    public final int getTextureAlphaTestTreshold() {
        return textureAlphaTestTreshold;
    }

    public final void setTextureAlphaTestTreshold(int textureAlphaTestTreshold) {
        this.textureAlphaTestTreshold = textureAlphaTestTreshold;
    }

    private boolean parallelizeOnMultipleThreads = true;

    public final boolean isParallelizeOnMultipleThreads() {
        return parallelizeOnMultipleThreads;
    }

    public final void setParallelizeOnMultipleThreads(boolean parallelizeOnMultipleThreads) {
        this.parallelizeOnMultipleThreads = parallelizeOnMultipleThreads;
    }

    /**
     * Both workers are null until set; requestWorker and requestInternalWorker fail fast instead
     * of returning null.
     */
    private IWorker worker;
    private IWorker internalWorker;

    public final IWorker getWorker() {
        return worker;
    }

    public final void setWorker(IWorker worker) {
        this.worker = worker;
    }

    /**
     * Returns worker if available, otherwise it throw exception.
     */
    public final IWorker requestWorker() {
        if (worker == null) {
            // The message names the setter the caller must use before asking again.
            throw new IllegalStateException("Not available, use IxleDex.get().setWorker");
        }
        return worker;
    }

    public final IWorker getInternalWorker() {
        return internalWorker;
    }

    public final void setInternalWorker(IWorker internalWorker) {
        this.internalWorker = internalWorker;
    }

    /**
     * Returns the worker if available, otherwise it throw exception.
     */
    public final IWorker requestInternalWorker() {
        if (internalWorker == null) {
            // Points at the internal setter, which is separate from setWorker.
            throw new IllegalStateException("Not available, use IxleDex.get().setInternalWorker");
        }
        return internalWorker;
    }

    @Deprecated
    public boolean fastLoading = false;

    /**
     * Starts as per-pixel lighting until setDefaultLightingAlgo changes it.
     */
    private ShaderGeneratorConfig.LightingAlgo defaultLightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerPixel;

    public final ShaderGeneratorConfig.LightingAlgo getDefaultLightingAlgo() {
        return defaultLightingAlgo;
    }

    public final void setDefaultLightingAlgo(ShaderGeneratorConfig.LightingAlgo defaultLightingAlgo) {
        this.defaultLightingAlgo = defaultLightingAlgo;
    }

    /**
     * Keyed by surface type name; registerDefaultSurfaceTypes fills it during construction through
     * this engine instance.
     */
    private HashMap<String, ISurfaceType> surfaceTypes = new HashMap<String, ISurfaceType>();

    public final void addSurfaceType(String name, ISurfaceType surfaceType) {
        // Adding under an existing name replaces the earlier surface type.
        surfaceTypes.put(name, surfaceType);
    }

    public final ISurfaceType getSurfaceType(String name) {
        // Returns null for a name that was never added.
        ISurfaceType surfaceType = surfaceTypes.get(name);
        return surfaceType;
    }

    public final String[] getSurfaceTypeNames() {
        // Returns a new array sized to the current entry count; its order follows HashMap
        // iteration and is not fixed.
        String[] names = new String[surfaceTypes.size()];
        surfaceTypes.keySet().toArray(names);
        return names;
    }

}
