/*
 * Renders the shadow map of one light, split into one to four depth partitions of the camera view,
 * and adds each partition's shadowing into a framebuffer with a full-screen quad. The nested
 * command runs a frame. init rebuilds whatever the dirty flags mark. update fits the partition
 * depths and boxes from the scene depth, on the GPU with compute shaders or on the CPU after a
 * read-back, then fits a light view and projection for each partition. For each partition, start
 * pushes those matrices, geometry is drawn, restoreStates pops them, blurShadowMap filters the
 * result and accumulate shades with it. currentPartition and the partition arrays link these
 * calls, so they must run in that order.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Int;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.renderer.deferred.Filter.Kernel;
import com.ixledex.renderer.deferred.RenderTarget.Type;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.ComputeShader;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Owns the shadow framebuffer, the filter chain, the compute passes and the screen-space shadow
 * shader. All of these are built lazily by init and released by destroy.
 */
public class ShadowMap implements IDestroyable {

    /**
     * The upper-cased value name becomes an SM_ define in the fragment shader. The vsm, esm, sevsm
     * and evsm values also choose a moment-writing blur pass and float render targets in init.
     */
    public static enum ShadowFilter {
        ssm, pcf, vsm, esm, sevsm, evsm
    }

    /**
     * Pipeline plugin that drives one light's shadow passes. Call update before execute, because
     * execute hands the stored light and objects to init and update, and init reads the light's
     * type directly.
     */
    public static class ShadowMapCommand implements ICommandPlugin {
        /**
         * Pipeline names used to look up the shadow-caster geometry and the two framebuffers this
         * command reads and writes.
         */
        public static final String SHADOWMAP_GEOMETRY_NOMAT = "NoMat";
        public static final String SHADOWMAP_FRAMEBUFFER_DEFERRED = "deferred";
        public static final String SHADOWMAP_FRAMEBUFFER_SHADOW = "shadow";

        private final ShadowMap shadowMap;
        private Light light;
        private Array<IBoundable> objects;
        private boolean debugMode;
        private int debugPartition;

        /**
         * Private, so instances come only from getCommand. It starts with debug off and partition
         * -1, which means every partition is rendered.
         */
        private ShadowMapCommand(ShadowMap shadowMap) {
            this.shadowMap = shadowMap;
            setDebugMode(false, -1);
        }

        public void update(Light light, Array<IBoundable> objects) {
            this.light = light;
            this.objects = objects;
        }

        /**
         * When debugMode is true, execute skips update, so the matrices and boxes from the last
         * fitted frame are reused. A debugPartition of zero or more renders only that index. For
         * example, 2 with four partitions renders index 2 alone, and a value at or past
         * numPartitions renders nothing.
         */
        public void setDebugMode(boolean debugMode, int debugPartition) {
            this.debugMode = debugMode;
            this.debugPartition = debugPartition;
        }

        @Override
        public void register(PipelinePluginApi api) {}

        @Override
        public void unregister(PipelinePluginApi api) {}

        @Override
        public void execute(PipelinePluginApi api) {
            final IGLApi glApi = api.getGLApi();
            final IGL gl = api.getGL();
            final GLc glc = gl.getGLc();
            api.execute(Command.view("scene"));

            Mat4x4 projection = glc.getProjection().peek();
            Mat4x4 modelview = glc.getModelview().peek();
            // init and isInitialized together must succeed. Otherwise nothing is drawn this frame,
            // and later frames retry, because init keeps rebuilding whatever is still dirty.
            boolean valid = shadowMap.init(gl, light, projection);
            valid = valid && shadowMap.isInitialized(gl);
            if (!valid) {
                return;
            }

            api.execute(Command.framebuffer(null));
            Renderer renderer = api.bindRenderer();
            Framebuffer fbDeferred = api.getFramebuffer(SHADOWMAP_FRAMEBUFFER_DEFERRED);

            if (!debugMode) {
                renderer.setDefaultStates();
                // Fitting reads the deferred G-buffer depth, so the deferred pass must already
                // have filled it.
                shadowMap.update(gl, api.getSceneView(), GBuffer.getDepth(fbDeferred), light, objects);
            }

            // sampler counts the partitions accumulated so far. accumulate treats 0 as the first
            // pass and draws it without additive blending, so it replaces earlier contents, and
            // later partitions add on top.
            boolean forcePartition = debugPartition >= 0;
            int sampler = 0;

            for (int i = 0; i < shadowMap.getNumPartitions(); i++) {
                if (forcePartition && i != debugPartition) {
                    continue;
                }

                shadowMap.start(glApi, i);
                api.execute(Command.draw(SHADOWMAP_GEOMETRY_NOMAT));
                shadowMap.restoreStates(glApi);

                // The renderer is released only while a filter pass exists and is bound again
                // before accumulation, which draws through it.
                boolean unbindRenderer = shadowMap.blurPass != null || shadowMap.blur != null;
                if (unbindRenderer) {
                    api.unbindRenderer();
                }
                shadowMap.blurShadowMap(glApi);
                if (unbindRenderer) {
                    api.bindRenderer();
                }

                // Each partition's shading goes into the shadow framebuffer. The framebuffer
                // selection is reset afterwards, so the next partition's start binds its own depth
                // target.
                api.execute(Command.framebuffer(SHADOWMAP_FRAMEBUFFER_SHADOW));
                shadowMap.accumulate(renderer, projection, modelview, fbDeferred, sampler++);
                api.execute(Command.framebuffer(null));

                if (forcePartition) {
                    break;
                }
            }
        }

    }

    /**
     * Static, so these flags apply to every instance. PARALLEL_TEST adds SM_PARALLELTEST for
     * directional lights and makes a change of light type rebuild the shadow shader.
     * AMD_WORKAROUND adds a barrier and a map/unmap round trip after the reduction pass.
     */
    public static boolean PARALLEL_TEST = false;
    public static boolean AMD_WORKAROUND = false;

    // runtime rendering information
    private final Batch quadBatch;
    /**
     * Collects the textures accumulate binds by uniform name. It is unbound again at the end of
     * every accumulate.
     */
    private final SamplerState samplerState = new SamplerState();
    /**
     * Configured as additive in the constructor. accumulate uses it for every partition after the
     * first.
     */
    private final RenderState renderState = new RenderState();

    // settings
    private Framebuffer framebuffer;

    /**
     * Width and height of the square shadow framebuffer and of the filter targets. It is also
     * compiled into the shader as SM_SIZE.
     */
    private int shadowMapSize;
    private boolean shadowMapMipmap;
    private int shadowMapAniso;
    /**
     * A value above 1 gives a multisampled depth attachment, and a blurPass then resolves it into
     * shadowTarget.
     */
    private int shadowMapSamples;

    private ShadowFilter filter;
    private Kernel blurFilter;
    private int blurSize;

    /**
     * blurPass turns the depth attachment into the filter's moments or a resolved depth and writes
     * them to shadowTarget. blur filters that result again with the kernel, using tempTarget as
     * its intermediate. tempTarget exists only when blurSize is above 1.
     */
    private Filter blurPass;
    private Filter blur;
    private RenderTarget tempTarget;
    private RenderTarget shadowTarget;

    /**
     * blurDirty rebuilds the filters and targets and forces depthDirty. depthDirty replaces the
     * depth attachment. shaderDirty rebuilds shadowShader. Each rebuild also reapplies the sampler
     * parameters in init.
     */
    private boolean depthDirty;
    private boolean blurDirty;
    private boolean shaderDirty;

    // light parameters
    private final Vec3 lightDirection = new Vec3();
    /**
     * Sized for four partitions because setNumPartitions clamps to 1..4. Only the first
     * numPartitions entries are meaningful.
     */
    private final Mat4x4[] lightViews = Mat4x4.allocate(4);
    private final Mat4x4[] lightProjs = Mat4x4.allocate(4);
    private final Box[] partitionBoxes = { Box.empty(), Box.empty(), Box.empty(), Box.empty() };
    /**
     * Partition i covers view distances from partitionDepths[i] to partitionDepths[i + 1], so n
     * partitions use n + 1 entries.
     */
    private final float[] partitionDepths = new float[5];

    private int numPartitions;
    /**
     * Set by start and read by accumulate, so accumulate shades with the partition that was drawn
     * last.
     */
    private int currentPartition;
    /**
     * Written by update. It tells callers whether the partition boxes are in light-view space or
     * in world space.
     */
    private boolean directionalLight;

    // compute resources
    private boolean computeInitialized;
    /**
     * partitionsDirty forces the compute passes to be rebuilt. orthoCamera and directionalBuilt
     * record the camera and light type those passes were compiled for, and update asserts against
     * them.
     */
    private boolean partitionsDirty;
    private boolean orthoCamera;
    private boolean directionalBuilt;

    private ComputeShader clearShader;
    private ComputeShader reductionShader;
    private ComputeShader partitionShader;
    private ComputeShader tightBoxShader;

    private ShaderUniform<Vec2> logPlaneUniform;
    private ShaderUniform<Vec2> tightPlaneUniform;
    private ShaderUniform<Vec2> tightBoxTexSize;
    private ShaderUniform<Vec2> reductionTexSize;
    private ShaderUniform<Mat4x4> tightProjInvUniform;
    private ShaderUniform<Mat4x4> viewInvUniform;
    private ShaderUniform<Mat4x4Array> viewInvArrayUniform;

    /**
     * The storage buffer holds 8 header floats followed by partitionData. partitionBufferSize is
     * in bytes, 4 per float.
     */
    private int partitionBuffer;
    private int partitionBufferSize;
    /**
     * 24 floats: the minimum corners of four boxes, 3 floats each, followed by the four maximum
     * corners.
     */
    private float[] partitionData;

    // shadow shader
    private Shader shadowShader;
    /**
     * Created once here and added again to every rebuilt shadow shader, so the values set on them
     * reach whichever shader is current.
     */
    private ShaderUniform<Mat4x4> projInvUniform;
    private ShaderUniform<Mat4x4> eyeToLightUniform;
    private ShaderUniform<Vec2> planeUniform;
    private ShaderUniform<Vec2> partitionUniform;
    private ShaderUniform<Vec2> gbufferStepUniform;
    private ShaderUniform<Vec3> lightDirUniform;

    // shader settings
    private boolean shaderCameraOrtho;
    private boolean shaderDirectional;
    private boolean derivativeEnabled;
    private boolean accurateDerivative;

    // temporary data
    private final Mat4x4 invProj = new Mat4x4();
    private final Mat4x4 shadowMatrix = new Mat4x4();
    private final Vec2 tmpVec2 = new Vec2();
    private final Vec3 tmpVec3 = new Vec3();
    private final Vec4 tmpVec4 = new Vec4();
    private final Mat4x4 tmpMat4 = new Mat4x4();
    private final Vec3[] frustumCorners = new Vec3[] { new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3(),
            new Vec3(), new Vec3(), new Vec3() };
    private final Plane tmpPlane = new Plane();
    private final Line tmpLine = new Line();
    private final Frustum tmpFrustum = new Frustum();

    // plugin
    private ShadowMapCommand command;

    /**
     * The fields start at null, zero or false, so every setter here sees a change and raises its
     * dirty flag. numPartitions going from 0 to 4 sets partitionsDirty, so the first init builds
     * everything.
     */
    public ShadowMap() {
        setFilter(ShadowFilter.ssm);
        setBlurFilter(Kernel.gaussian);
        setBlurSize(1);
        setNumPartitions(4);
        setShadowMapSize(1024);
        setShadowMapSamples(1);
        setShadowMapMipmap(false);
        setShadowMapAniso(16);

        framebuffer = new Framebuffer();

        quadBatch = Batch.newPersistent();
        // A 2 by 2 quad from corner (-1, -1, 0) covers the whole clip-space screen, so accumulate
        // draws with one batch and no vertex transforms.
        Shapes.createQuadZ(quadBatch, 2f, 2f, 0f, 0f, new Vec3(-1f, -1f, 0f), false, null);
        renderState.blending = AlphaMode.Additive;

        projInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
        eyeToLightUniform = new ShaderUniform<Mat4x4>("eyeToLightCS", ShaderType.mat4);
        gbufferStepUniform = new ShaderUniform<Vec2>("gbufferStep", ShaderType.vec2);
        planeUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
        partitionUniform = new ShaderUniform<Vec2>("partitionRange", ShaderType.vec2);
        lightDirUniform = new ShaderUniform<Vec3>("lightDir", ShaderType.vec3);
    }

    /**
     * Both the shadow shader defines and the blur code depend on the filter, so both are marked
     * dirty, but only when the value actually changes.
     */
    public void setFilter(ShadowFilter filter) {
        if (this.filter != filter) {
            this.filter = filter;
            shaderDirty = blurDirty = true;
        }
    }

    public ShadowFilter getFilter() {
        return filter;
    }

    public void setBlurFilter(Kernel blurFilter) {
        if (this.blurFilter != blurFilter) {
            this.blurFilter = blurFilter;
            blurDirty = true;
        }
    }

    public Kernel getBlurFilter() {
        return blurFilter;
    }

    /**
     * Values above 1 create the separate blur filter and tempTarget. 1 or less disables them.
     */
    public void setBlurSize(int blurSize) {
        if (this.blurSize != blurSize) {
            this.blurSize = blurSize;
            blurDirty = true;
        }
    }

    public int getBlurSize() {
        return blurSize;
    }

    public int getNumPartitions() {
        return numPartitions;
    }

    /**
     * Clamped first, so 0 becomes 1 and 6 becomes 4. A real change rebuilds the compute passes,
     * because NUM_PARTITIONS is compiled into the tight box shader.
     */
    public void setNumPartitions(int numPartitions) {
        numPartitions = MathFunc.clamp(numPartitions, 1, 4);
        if (this.numPartitions != numPartitions) {
            this.numPartitions = numPartitions;
            partitionsDirty = true;
        }
    }

    public int getShadowMapSize() {
        return shadowMapSize;
    }

    /**
     * Only the shader is marked dirty, because SM_SIZE is compiled in. The framebuffer and targets
     * take the new size from the init call that init makes every frame.
     */
    public void setShadowMapSize(int shadowMapSize) {
        if (this.shadowMapSize != shadowMapSize) {
            this.shadowMapSize = shadowMapSize;
            shaderDirty = true;
        }
    }

    public int getShadowMapSamples() {
        return shadowMapSamples;
    }

    /**
     * Marks the filters dirty, and their rebuild sets depthDirty, so the depth attachment is
     * recreated with the new sample count.
     */
    public void setShadowMapSamples(int shadowMapSamples) {
        if (this.shadowMapSamples != shadowMapSamples) {
            this.shadowMapSamples = shadowMapSamples;
            blurDirty = true;
        }
    }

    public boolean isShadowMapMipmap() {
        return shadowMapMipmap;
    }

    /**
     * Mipmapping and anisotropy change the shader's SM_DERIVATIVE defines and the texture filter
     * parameters. Marking the shader dirty also makes init reapply the sampler settings.
     */
    public void setShadowMapMipmap(boolean shadowMapMipmap) {
        if (this.shadowMapMipmap != shadowMapMipmap) {
            this.shadowMapMipmap = shadowMapMipmap;
            shaderDirty = true;
        }
    }

    public int isShadowMapAniso() {
        return shadowMapAniso;
    }

    public void setShadowMapAniso(int shadowMapAniso) {
        if (this.shadowMapAniso != shadowMapAniso) {
            this.shadowMapAniso = shadowMapAniso;
            shaderDirty = true;
        }
    }

    /**
     * These getters return the internal objects themselves, so callers see later updates. The
     * index must be within 0..3.
     */
    public final Mat4x4 getLightView(int partition) {
        return lightViews[partition];
    }

    public final Mat4x4 getLightProj(int partition) {
        return lightProjs[partition];
    }

    public final Box getPartitionBox(int partition) {
        return partitionBoxes[partition];
    }

    public final float getPartitionNear() {
        return partitionDepths[0];
    }

    /**
     * Uses the current partition count. With 3 partitions, for example, it returns
     * partitionDepths[3].
     */
    public final float getPartitionFar() {
        return partitionDepths[getNumPartitions()];
    }

    /**
     * True after update for a directional light, when both fitting paths express the boxes in the
     * light's view space.
     */
    public boolean isPartitionBoxInLightSpace() {
        return directionalLight;
    }

    /**
     * Returns whether the framebuffer and render targets initialized. It rebuilds only what the
     * dirty flags or a change of camera or light type require, so calling it every frame is cheap.
     * A projection with m[11] equal to 0, which perspective matrices do not have, marks the camera
     * as orthographic.
     */
    public final boolean init(IGL gl, Light light, Mat4x4 projection) {
        boolean orthoCamera = projection.m[11] == 0f;
        boolean directionalLight = light.getLightType().isDirectional();

        // initialize compute shader resources if required
        if (computeInitialized && (this.orthoCamera != orthoCamera || this.directionalBuilt != directionalLight)) {
            // compute shaders have to be rebuilt
            partitionsDirty = true;
        }
        // CAM_ORTHO is compiled into the shadow shader, so switching camera type forces a rebuild.
        shaderDirty |= shaderCameraOrtho != orthoCamera;
        if (PARALLEL_TEST) {
            shaderDirty |= shaderDirectional != directionalLight;
        }

        // Every failure breaks out of this labeled block with computeInitialized still false, so
        // update falls back to the CPU path. partitionsDirty is cleared before the attempt, so a
        // failed build is not retried until something marks it dirty again.
        computeSetup: if (partitionsDirty) {
            partitionsDirty = false;
            computeInitialized = false;
            if (!gl.isSupported(GLApiExt.shaderCompute)) {
                break computeSetup;
            }
            // Shaders and the storage buffer from an earlier build are released before new ones
            // are created.
            destroyComputeShaders(gl);

            // load compute shader code and append defines
            String code;
            {
                try {
                    // One compute source is compiled four times. Each copy gets a different PASS_
                    // define inserted after its version and extension lines.
                    Stream stream = new Stream("/com/ixledex/renderer/deferred/shadowMap.csh");
                    code = Stream.streamToString(stream);
                } catch (IOException e) {
                    break computeSetup;
                }
            }

            // clear shader
            String clearCode = insertDefine(code, "PASS_CLEAR");
            clearShader = new ComputeShader("clear", clearCode);
            clearShader.load(gl);
            // The source string is dropped once loading has been attempted.
            clearShader.setCode(null);

            // min-max reduction shader
            String reductionCode = insertDefine(code, "PASS_REDUCTION");
            reductionTexSize = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
            // Sampler uniform fixed to texture unit 0.
            ShaderUniform<Int> reduceTex = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
            reduceTex.setValue(new Int(0));
            reductionShader = new ComputeShader("minMaxReduction", reductionCode);
            reductionShader.getState().addUniform(reduceTex);
            reductionShader.getState().addUniform(reductionTexSize);
            reductionShader.load(gl);
            reductionShader.setCode(null);

            // log partitioning shader
            String partitionCode = insertDefine(code, "PASS_PARTITIONING");
            if (orthoCamera) {
                partitionCode = insertDefine(partitionCode, "CAM_ORTHO");
            }
            logPlaneUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
            partitionShader = new ComputeShader("logPartitioning", partitionCode);
            partitionShader.getState().addUniform(logPlaneUniform);
            partitionShader.load(gl);
            partitionShader.setCode(null);

            // tight box shader
            String tightBoxCode = insertDefine(code, "PASS_TIGHT_BOX");
            // NUM_PARTITIONS is compiled in. FLOAT_QUANTIZE_MAX 1000 pairs with the 1e3 factor in
            // remapDepth, which turns the shader's quantized box values back into coordinates.
            tightBoxCode = insertDefine(tightBoxCode, "NUM_PARTITIONS " + numPartitions);
            tightBoxCode = insertDefine(tightBoxCode, "FLOAT_QUANTIZE_MAX 1000");
            if (orthoCamera) {
                tightBoxCode = insertDefine(tightBoxCode, "CAM_ORTHO");
            }
            if (directionalLight) {
                tightBoxCode = insertDefine(tightBoxCode, "VIEW_ORTHO");
            }
            tightPlaneUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
            tightProjInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
            viewInvUniform = new ShaderUniform<Mat4x4>("viewInv", ShaderType.mat4);
            // Both uniforms carry the name viewInv. Only the one matching the light type is added:
            // an array of per-partition matrices for directional lights, or a single inverse
            // modelview otherwise.
            viewInvArrayUniform = new ShaderUniform<Mat4x4Array>("viewInv", ShaderType.mat4, 4);
            tightBoxTexSize = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
            reduceTex = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
            reduceTex.setValue(new Int(0));
            tightBoxShader = new ComputeShader("tightBox", tightBoxCode);
            tightBoxShader.getState().addUniform(reduceTex);
            tightBoxShader.getState().addUniform(tightBoxTexSize);
            tightBoxShader.getState().addUniform(tightPlaneUniform);
            tightBoxShader.getState().addUniform(tightProjInvUniform);
            if (directionalLight) {
                tightBoxShader.getState().addUniform(viewInvArrayUniform);
            } else {
                tightBoxShader.getState().addUniform(viewInvUniform);
            }
            tightBoxShader.load(gl);
            tightBoxShader.setCode(null);

            // setup output data layout (for 4 partitions): header with depth range, boxes
            partitionData = new float[6 * 4];
            partitionBufferSize = 4 * (8 + partitionData.length);
            partitionBuffer = gl.glGenBuffer();
            // 37074 = GL_SHADER_STORAGE_BUFFER, 35048 = GL_DYNAMIC_DRAW
            gl.glBindBuffer(37074, partitionBuffer);
            gl.glBufferData(37074, partitionBufferSize, null, 35048);
            gl.glBindBuffer(37074, 0);

            // Records the configuration these passes were built for. update asserts it matches the
            // frame.
            this.orthoCamera = orthoCamera;
            directionalBuilt = directionalLight;

            // The compute path is used only if the buffer exists and all four passes loaded. A
            // single failure leaves the CPU fitting in charge.
            computeInitialized = partitionBuffer != 0 && clearShader != null && reductionShader != null
                    && partitionShader != null && tightBoxShader != null && clearShader.isLoaded()
                    && reductionShader.isLoaded() && partitionShader.isLoaded() && tightBoxShader.isLoaded();
        }

        // Any rebuild below creates new textures, and they need their filter and wrap parameters
        // applied again.
        boolean samplerDirty = false;

        if (shaderDirty) {
            shaderDirty = false;
            samplerDirty = true;

            // The old shader is released before the new one loads. If that load fails,
            // shadowShader stays null and isInitialized returns false.
            if (shadowShader != null) {
                shadowShader.unload(gl);
                shadowShader = null;
            }

            // load shader code and insert defines
            String vsh = null;
            String fsh = null;
            boolean glsl130 = IxleDex.get().getGlslVersion() >= 130;
            // Either condition prepends a version 130 header, with macros that map the older
            // attribute, varying, texture2D and gl_FragColor names onto the newer syntax.
            boolean anisoMipmap = shadowMapAniso > 1 || shadowMapMipmap;

            String code = ShaderGenerator.N_DECOMPRESS_DEFINE;
            code += "#define SM_" + filter.name().toUpperCase() + "\n";
            code += "#define SM_SIZE " + shadowMapSize + "\n";
            code += "#define SM_PARTITIONTEST\n";
            code += "#define SM_FRUSTUMTEST\n";
            code += "#define SM_BACKGROUNDTEST\n";
            if (PARALLEL_TEST && directionalLight) {
                code += "#define SM_PARALLELTEST\n";
            }
            if (anisoMipmap) {
                code += "#define SM_DERIVATIVE\n";
                code += "#define SM_DERIVATIVE_ACCURATE\n";
            }
            code += "#define SM_DEPTHSCALE\n";

            switch (filter) {
                case ssm: // Standard Shadow Map
                    code += "#define SM_BIAS 1.0E-4\n";
                    code += "#define SM_SCALE 0.999\n";
                    break;
                case pcf: // Percentage Closer Filtering
                    code += "#define PCF_SAMPLES 3\n";
                    code += "#define PCF_RADIUS 1.0\n";
                    code += "#define SM_BIAS 0.006\n";
                    code += "#define SM_SCALE 0.999\n";
                    break;
                case vsm: // Variance Shadow Map
                    code += "#define VSM_MIN_VARIANCE 1.0E-6\n";
                    break;
                case esm: // Exponential Shadow Map
                    // MathFunc.abs(88f) prints as 88.0. That is the same exponent the esm blur
                    // code uses when it writes the map.
                    code += "#define ESM_EXPONENT " + MathFunc.abs(88f) + "\n";
                    break;
                case sevsm: // Single Exponential Variance Shadow Map
                case evsm: // Exponential Variance Shadow Map
                    // These are the same positive and negative exponents the sevsm and evsm blur
                    // code uses.
                    code += "#define EVSM_EXPONENTS_POS 42.0\n";
                    code += "#define EVSM_EXPONENTS_NEG -38.0\n";
                    code += "#define EVSM_DERIVATION 1.0E-4\n";
                    break;
            }
            code += "#define LIGHT_BLEED 0.2\n";
            if (orthoCamera) {
                code += "#define CAM_ORTHO\n";
            }
            code += "#line 0\n";

            try {
                // load default vertex shader
                {
                    String vshCode = anisoMipmap || glsl130
                            ? "#version 130\n#define attribute in\n#define varying out\n#line 0\n" : "";
                    vshCode += code;
                    vshCode += Stream.streamToString(new Stream(
                            "/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
                    vsh = vshCode;
                }

                // load fragment shader
                {
                    String fshCode = anisoMipmap || glsl130
                            ? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n"
                            : "";
                    fshCode += code;
                    fshCode += Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.fsh"));
                    fsh = fshCode;
                }
            } catch (IOException e) {
                // A resource that cannot be read is only logged. Whether shadowShader is replaced
                // depends on the load below.
                Log.printStack(e);
            }

            Shader shader = new Shader(null, vsh, fsh);

            ShaderUniform<Int> shadowMapTex = new ShaderUniform<Int>("shadowMapTex", ShaderType.sampler2D);
            ShaderUniform<Int> depthTex = new ShaderUniform<Int>("depthTex", ShaderType.sampler2D);
            ShaderUniform<Int> derivativeTex = new ShaderUniform<Int>("derivativeTex", ShaderType.sampler2D);
            // The shadow map, scene depth and derivative textures use fixed units 0, 1 and 2.
            shadowMapTex.setValue(new Int(0));
            depthTex.setValue(new Int(1));
            derivativeTex.setValue(new Int(2));

            ShaderState state = shader.getState();
            state.addUniform(shadowMapTex);
            state.addUniform(depthTex);
            state.addUniform(derivativeTex);
            state.addUniform(projInvUniform);
            state.addUniform(eyeToLightUniform);
            state.addUniform(planeUniform);
            state.addUniform(partitionUniform);
            state.addUniform(gbufferStepUniform);
            state.addUniform(lightDirUniform);

            // Only a successful load drops the source and records the configuration. The
            // derivative flags are found by searching the built defines, so they follow
            // anisoMipmap. accurateDerivative also requires derivativeEnabled.
            if (shader.load(gl)) {
                shader.setVertexCode(null);
                shader.setFragmentCode(null);
                shadowShader = shader;
                shaderCameraOrtho = orthoCamera;
                shaderDirectional = directionalLight;
                derivativeEnabled = code.contains("#define SM_DERIVATIVE\n");
                accurateDerivative = code.contains("#define SM_DERIVATIVE_ACCURATE\n") && derivativeEnabled;
            }
        }

        // The filters and targets are rebuilt from scratch. depthDirty is set because the sample
        // count may have changed with them.
        if (blurDirty) {
            blurDirty = false;
            depthDirty = samplerDirty = true;
            destroyFilters(gl);

            String blurCode;
            int channels;
            // Chooses the moment data each filter writes and the channel count that sizes the
            // targets. vsm stores depth and depth squared plus a slope term taken from screen
            // derivatives.
            switch (filter) {
                case vsm:
                    channels = 2;
                    blurCode = "float d = float(#SAMPLE#);\n" + "vec2 dXy = vec2(dFdx(d), dFdy(d));\n"
                            + "#OUT# = vec2(d, d * d + 0.25 * dot(dXy, dXy));";
                    blurPass = new Filter(gl, null, 1, shadowMapSamples, 2, blurCode);
                    tempTarget = blurSize > 1 ? new RenderTarget(Type.Texture, Format.RG, DataType.Float,
                            InternalFormat.RG32f) : null;
                    shadowTarget = new RenderTarget(Type.Texture, Format.RG, DataType.Float, InternalFormat.RG32f);
                    break;
                case esm:
                    channels = 1;
                    // Maps depth from 0..1 to -1..1 and stores exp(88 d). A stored depth of 0.5
                    // gives d = 0 and an output of 1.
                    blurCode = "float d = float(#SAMPLE#) * 2.0 - 1.0;\n" + "#OUT# = exp(88.0 * d);";
                    blurPass = new Filter(gl, null, 1, shadowMapSamples, 1, blurCode);
                    tempTarget = blurSize > 1 ? new RenderTarget(Type.Texture, Format.Red, DataType.Float,
                            InternalFormat.R32f) : null;
                    shadowTarget = new RenderTarget(Type.Texture, Format.Red, DataType.Float, InternalFormat.R32f);
                    break;
                case sevsm: {
                    channels = 2;
                    blurCode = "float d = float(#SAMPLE#) * 2.0 - 1.0;\n"
                            + "float m = exp(42.0 * d);\n"
                            + "#OUT# = vec2(m, m * m);";
                    blurPass = new Filter(gl, null, 1, shadowMapSamples, 2, blurCode);
                    tempTarget = blurSize > 1 ? new RenderTarget(Type.Texture, Format.RG, DataType.Float,
                            InternalFormat.RG32f) : null;
                    shadowTarget = new RenderTarget(Type.Texture, Format.RG, DataType.Float, InternalFormat.RG32f);
                    break;
                }
                case evsm:
                    // Stores the positive moment, the negated negative moment and both squares in
                    // four channels.
                    channels = 4;
                    blurCode = "float d = float(#SAMPLE#) * 2.0 - 1.0;\n"
                            + "vec2 moments = exp(vec2(42.0, -38.0) * d);\n"
                            + "moments.y = -moments.y;\n"
                            + "#OUT# = vec4(moments, moments * moments);";
                    blurPass = new Filter(gl, null, 1, shadowMapSamples, 4, blurCode);
                    tempTarget = blurSize > 1 ? new RenderTarget(Type.Texture, Format.RGBA, DataType.Float,
                            InternalFormat.RGBA32f) : null;
                    shadowTarget = new RenderTarget(Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA32f);
                    break;
                // ssm and pcf sample the depth itself. A blurPass is created only to resolve
                // multisampled depth, and shadowTarget only if it is resolved or blurred. With 1
                // sample and blurSize 1, no filter or target exists and the depth attachment is
                // sampled directly.
                default:
                    channels = 1;
                    blurPass = shadowMapSamples > 1 ? new Filter(gl, null, 1, shadowMapSamples, 1, null) : null;
                    tempTarget = blurSize > 1 ? new RenderTarget(Type.Texture, Format.Red, DataType.Float,
                            InternalFormat.R32f) : null;
                    shadowTarget = blurSize > 1 || shadowMapSamples > 1 ? new RenderTarget(Type.Texture, Format.Red,
                            DataType.Float, InternalFormat.R32f) : null;
                    break;
            }
            if (blurSize > 1) {
                // The blur works on the channel count chosen above, so it matches the shadowTarget
                // format.
                blur = new Filter(gl, blurFilter, blurSize, 1, channels, false, null);
            }
        }

        if (depthDirty) {
            depthDirty = false;
            samplerDirty = true;

            // The new depth attachment carries the current sample count. The target that attach
            // returns is destroyed, so only the newly attached one remains.
            RenderTarget depthTarget = new RenderTarget(Type.Texture, Format.Depth, DataType.UByte, null,
                    shadowMapSamples);
            depthTarget = framebuffer.attach(gl, depthTarget, Attachment.Depth);
            if (depthTarget != null) {
                depthTarget.destroy(gl);
            }
        }

        // init framebuffer and render/shadow targets
        boolean valid = true;
        // Called every frame so size changes take effect. valid is combined with &=, so one
        // failure returns false but every target still gets its init call.
        valid &= framebuffer.init(gl, shadowMapSize, shadowMapSize);
        if (tempTarget != null) {
            valid &= tempTarget.init(gl, shadowMapSize, shadowMapSize);
        }
        if (shadowTarget != null) {
            valid &= shadowTarget.init(gl, shadowMapSize, shadowMapSize);
            // shadowTarget is what the shadow shader samples, so it gets the mipmap or linear
            // filter, the anisotropy level and border clamping.
            if (samplerDirty) {
                TextureID texture = shadowTarget.getTexture();
                texture.bind(gl);
                // GL_TEXTURE_MIN_FILTER: GL_LINEAR_MIPMAP_NEAREST or GL_LINEAR
                gl.glTexParameter(texture.target, 10241, shadowMapMipmap ? 9985 : 9729);
                // GL_TEXTURE_MAX_ANISOTROPY_EXT
                gl.glTexParameter(texture.target, 34046, shadowMapAniso);
                // GL_TEXTURE_WRAP_S/T: GL_CLAMP_TO_BORDER
                gl.glTexParameter(texture.target, 10242, 33069);
                gl.glTexParameter(texture.target, 10243, 33069);
                texture.unbind(gl);
            }
        }

        // setup texture parameters (clamp/(multisample)/filter)
        TextureID texture = framebuffer.getRenderTarget(Attachment.Depth).getTexture();
        // 37120 = GL_TEXTURE_2D_MULTISAMPLE
        if (samplerDirty && texture.target != 37120) {
            boolean depthFilter = shadowTarget == null;

            texture.bind(gl);
            gl.glTexParameter(texture.target, 10241, depthFilter && shadowMapMipmap ? 9985 : 9729);
            gl.glTexParameter(texture.target, 34046, depthFilter ? shadowMapAniso : 1);
            // GL_CLAMP_TO_BORDER or GL_CLAMP_TO_EDGE
            gl.glTexParameter(texture.target, 10242, depthFilter ? 33069 : 33071);
            gl.glTexParameter(texture.target, 10243, depthFilter ? 33069 : 33071);
            texture.unbind(gl);
        }

        return valid;
    }

    private static String insertDefine(String code, String define) {
        int index = MathFunc.max(code.indexOf("#version"), code.lastIndexOf("extension"));
        if (index >= 0) {
            index = code.indexOf("\n", index + 1);
        }

        String newCode;
        if (index >= 0) {
            StringBuilder sb = new StringBuilder(code);
            sb.insert(index + 1, "#define " + define + "\n");
            newCode = sb.toString();
        } else {
            newCode = "#define " + define + "\n" + "#line 0\n" + code;
        }

        return newCode;
    }

    /**
     * Besides the framebuffer and shader, blurPass must work without a temporary target and blur
     * must need one. Otherwise the blur calls in blurShadowMap, which pass null and tempTarget
     * respectively, would not match.
     */
    public final boolean isInitialized(IGL gl) {
        boolean valid = true;
        valid &= framebuffer.isValid(gl);
        valid &= shadowShader != null;

        if (blurPass != null) {
            valid &= blurPass.isInitialized() && !blurPass.isRequireTmpRT();
        }
        if (blur != null) {
            valid &= blur.isInitialized() && blur.isRequireTmpRT();
        }

        return valid;
    }

    /**
     * Fits the partition depths and boxes with the compute path if init built it, and otherwise on
     * the CPU. It then fits the light matrices and, for directional lights, the eye-space light
     * direction. It must follow init for the same camera and light, as the asserts check.
     */
    public final void update(IGL gl, SceneView sceneView, RenderTarget depthRT, Light light,
            Array<IBoundable> objects) {
        PerspectiveProjection projection = sceneView.getProjection().getPerspective();
        Mat4x4 modelview = sceneView.getModelview().getMatrix();
        LightType lightType = light.getLightType();
        directionalLight = lightType.isDirectional();

        // call compute shader or CPU fitting methods
        if (computeInitialized) {
            // compute shader path
            TextureID depthTex = depthRT.getTexture();
            boolean directional = light.getLightType().isDirectional();

            int w = depthTex.getWidth();
            int h = depthTex.getHeight();
            final int block = 64;
            // Rounds up to whole 64-pixel blocks. A 1920 by 1080 depth texture gives 30 by 17 work
            // groups.
            int sx = (w + block - 1) / block;
            int sy = (h + block - 1) / block;

            // bind output resource buffer (37074 = GL_SHADER_STORAGE_BUFFER)
            gl.glBindBufferRange(37074, 0, partitionBuffer, 0, partitionBufferSize);

            depthTex.bind(gl);
            {
                // clear data
                clearShader.bind(gl);
                clearShader.setWorkGroup(1, 1, 1);
                clearShader.run(gl);
                clearShader.unbind(gl);

                // min-max reduction pass
                reductionTexSize.setValue(tmpVec2.set(w - 1, h - 1));
                reductionShader.bind(gl);
                reductionShader.sendUniforms(gl);
                reductionShader.setWorkGroup(sx, sy, 1);
                reductionShader.run(gl);
                reductionShader.unbind(gl);

                if (AMD_WORKAROUND) {
                    // memory barrier (GL_SHADER_STORAGE_BARRIER_BIT)
                    gl.glMemoryBarrier(8192);

                    // map and unmap the buffer once (35000 = GL_READ_ONLY)
                    gl.glMapBuffer(37074, 35000);
                    gl.glUnmapBuffer(37074);
                }

                // log partitioning pass
                assert orthoCamera == (projection.getMatrix().m[11] == 0f);
                setProjectionParams(logPlaneUniform, projection.getMatrix());
                partitionShader.bind(gl);
                partitionShader.sendUniforms(gl);
                // Runs numPartitions + 1 work groups, the same as the number of partition
                // boundaries read back below.
                partitionShader.setWorkGroup(numPartitions + 1, 1, 1);
                partitionShader.run(gl);
                partitionShader.unbind(gl);

                // tight box pass
                assert orthoCamera == (projection.getMatrix().m[11] == 0f);
                setProjectionParams(tightPlaneUniform, projection.getMatrix());
                // invProj is shared scratch. accumulate overwrites it later with the projection it
                // is given.
                invProj.inverse(projection.getMatrix());
                tightProjInvUniform.setValue(invProj);

                assert directional == directionalBuilt;
                // Each partition's light view is first set to look from the origin along the light
                // direction. The up axis is Y unless the direction is within about 2.6 degrees of
                // Y, as with (0, -1, 0), in which case Z is used. Multiplying by the inverse
                // modelview maps eye space into that light space. fitLightMatrices later relies on
                // these origin views when it re-centers them.
                if (directional) {
                    Mat4x4 invMv = tmpMat4;
                    Vec3 eye = MemoryAllocator.allocVec3();
                    Vec3 center = MemoryAllocator.allocVec3();
                    Vec3 top = MemoryAllocator.allocVec3();

                    Mat4x4Array value = viewInvArrayUniform.getValue();
                    for (int i = 0; i < numPartitions; i++) {
                        invMv.inverse(modelview);

                        eye.setZero();
                        center.set(light.getPositionOrDirection());
                        if (MathFunc.abs(center.dot(Vec3.AXIS_Y)) >= 0.999f) {
                            top.set(Vec3.AXIS_Z);
                        } else {
                            top.set(Vec3.AXIS_Y);
                        }

                        Mat4x4 m = getLightView(i);
                        m.lookAt(eye, center, top);
                        invMv.multiply(m, invMv);
                        value.set(i, invMv);
                    }
                    viewInvArrayUniform.updateValue(value);

                    MemoryAllocator.free(eye);
                    MemoryAllocator.free(center);
                    MemoryAllocator.free(top);
                } else {
                    Mat4x4 invMv = tmpMat4;
                    invMv.inverse(modelview);
                    viewInvUniform.updateValue(invMv);
                }

                tightBoxTexSize.setValue(tmpVec2.set(w - 1, h - 1));
                tightBoxShader.bind(gl);
                tightBoxShader.sendUniforms(gl);
                tightBoxShader.setWorkGroup(sx, sy, 1);
                tightBoxShader.run(gl);
                tightBoxShader.unbind(gl);
            }
            depthTex.unbind(gl);

            // memory barrier (GL_SHADER_STORAGE_BARRIER_BIT)
            gl.glMemoryBarrier(8192);

            // read back data
            ByteBuffer buffer = gl.glMapBuffer(37074, 35000);
            FloatBuffer floatBuffer = buffer.asFloatBuffer();

            // skip the first two values
            floatBuffer.position(floatBuffer.position() + 2);
            floatBuffer.get(partitionDepths);

            // skip one value
            floatBuffer.position(floatBuffer.position() + 1);
            floatBuffer.get(partitionData);
            gl.glUnmapBuffer(37074);

            // Minimums start at float 3p and maximums at float 3(p + 4). For p = 1 these are
            // floats 3..5 and 15..17. Each value is mapped back from the shader's quantized range.
            for (int p = 0; p < numPartitions; p++) {
                int offset0 = 3 * (p + 0);
                int offset1 = 3 * (p + 1 + 3);

                Vec3 min = partitionBoxes[p].getMin();
                Vec3 max = partitionBoxes[p].getMax();
                min.set(remapDepth(partitionData[offset0 + 0]), remapDepth(partitionData[offset0 + 1]),
                        remapDepth(partitionData[offset0 + 2]));
                max.set(remapDepth(partitionData[offset1 + 0]), remapDepth(partitionData[offset1 + 1]),
                        remapDepth(partitionData[offset1 + 2]));
            }

            // unbind output resource buffer
            gl.glBindBufferRange(37074, 0, 0, 0, 0);
        } else {
            // CPU fallback
            BufferPool.push();
            fitPartitions(gl, depthRT, projection, modelview, light);
            BufferPool.pop();
        }
        // Both paths leave the boxes in the same space, so the matrix fitting is shared.
        fitLightMatrices(objects, light);

        // The light direction is negated and multiplied by the camera modelview to give the
        // eye-space lightDir uniform. For other light types lightDirection keeps its previous
        // value.
        if (lightType.isDirectional()) {
            Vec4 vLightDirv4 = tmpVec4.set(light.getPositionOrDirection());
            vLightDirv4.multiply(vLightDirv4, -1f);
            modelview.multiply(vLightDirv4, vLightDirv4);
            lightDirection.set(vLightDirv4);
        }
    }

    /**
     * Inverse of the shader's quantization: 0 maps to -1000, 0.5 to 0 and 1 to 1000.
     */
    private static float remapDepth(float v) {
        return (v * 2f - 1f) * 1e3f;
    }

    /**
     * CPU fallback. It reads back the whole depth buffer, finds the range of non-background
     * depths, splits that range logarithmically and grows each partition's box from every pixel
     * that falls in it. The cost grows with the pixel count.
     */
    private final void fitPartitions(IGL gl, RenderTarget depthRT, PerspectiveProjection projection, Mat4x4 modelview,
            Light light) {
        Vec3 center = MemoryAllocator.allocVec3();
        Vec3 dir = MemoryAllocator.allocVec3();
        Vec3 top = MemoryAllocator.allocVec3();
        Vec3 tmp0;

        boolean directional = light.getLightType().isDirectional();

        int w = depthRT.getWidth();
        int h = depthRT.getHeight();
        FloatBuffer depthBuffer = BufferPool.useFloatBuffer(w * h);

        // download depth buffer (6402 = GL_DEPTH_COMPONENT, 5126 = GL_FLOAT)
        {
            // A temporary framebuffer wraps depthRT so glReadPixels can read it. The depth is
            // detached again before the temporary is destroyed.
            Framebuffer fb = new Framebuffer();
            fb.attach(gl, depthRT, Attachment.Depth);
            fb.init(gl, w, h);
            fb.start(gl);
            gl.glReadPixels(0, 0, w, h, 6402, 5126, depthBuffer);
            fb.end(gl);
            fb.dettach(gl, Attachment.Depth);
            fb.destroy(gl);
        }

        // Depth 1 counts as background and is ignored. If every pixel is background, minDepth
        // stays 1 and maxDepth 0.
        float minDepth = 1f;
        float maxDepth = 0f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = depthBuffer.get(x + y * w);
                if (d != 1f) {
                    minDepth = MathFunc.min(minDepth, d);
                    maxDepth = MathFunc.max(maxDepth, d);
                }
            }
        }
        // depthToZ yields view-space z, which is negative in front of the camera, so it is negated
        // into positive distances.
        float minZ = -projection.depthToZ(minDepth);
        float maxZ = -projection.depthToZ(maxDepth);

        float[] d = partitionDepths;
        d[0] = minZ;
        // d[i] = minZ * (maxZ / minZ)^(i / n). With minZ 1, maxZ 100 and four partitions the
        // boundaries are 1, 3.16, 10, 31.6 and 100, so near partitions are thinner.
        float mul = maxZ / minZ;
        for (int i = 1; i < numPartitions; i++) {
            float n = (float) i / (float) numPartitions;
            d[i] = minZ * MathFunc.pow(mul, n);
        }
        d[numPartitions] = maxZ;

        Mat4x4 projInv = invProj;
        projInv.inverse(projection.getMatrix());

        // One inverse modelview per partition. For directional lights it is premultiplied by that
        // partition's light view, so pixels land in light space. Otherwise they land in world
        // space.
        Mat4x4[] modelviewI = Mat4x4.allocate(4);
        for (int i = 0; i < numPartitions; i++) {
            Box box = partitionBoxes[i];
            // Boxes start inverted so the first pixel sets both corners. A partition that receives
            // no pixel keeps these bounds.
            box.getMin().set(Vec3.MAX_VALUE);
            box.getMax().set(Vec3.MIN_VALUE);

            Mat4x4 mvI = modelviewI[i];
            mvI.inverse(modelview);

            if (directionalLight) {
                assert directional;
                center.setZero();
                dir.set(light.getPositionOrDirection());
                if (MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f) {
                    top.set(Vec3.AXIS_Z);
                } else {
                    top.set(Vec3.AXIS_Y);
                }

                Mat4x4 mvLight = getLightView(i);
                mvLight.lookAt(center, dir, top);
                mvI.multiply(mvLight, mvI);
            }
        }

        for (int y = 0; y < h; y++) {
            float clipY = (float) y / (float) (h - 1);
            clipY = clipY * 2f - 1f;
            for (int x = 0; x < w; x++) {
                float clipDepth = depthBuffer.get(x + y * w);
                if (clipDepth == 1f) {
                    continue;
                }

                float clipX = (float) x / (float) (w - 1);
                clipX = clipX * 2f - 1f;

                tmp0 = tmpVec3;
                float z = projection.depthToZ(clipDepth);
                int partition = 0;
                if (numPartitions > 1) {
                    // Searches from the farthest boundary down and takes the first one the pixel's
                    // distance reaches. With the boundaries above, a pixel 12 units away fails
                    // 31.6, passes 10 and goes to partition 2. Anything nearer than d[1] stays in
                    // partition 0.
                    for (int i = numPartitions - 1; i > 0; i--) {
                        if (-z >= d[i]) {
                            partition = i;
                            break;
                        }
                    }
                }

                Box box = partitionBoxes[partition];
                Mat4x4 mvI = modelviewI[partition];
                Vec3 boxMin = box.getMin();
                Vec3 boxMax = box.getMax();

                // Unprojects a point on the pixel's ray and scales it so its z equals the stored
                // view depth, giving the pixel's eye-space position before it is moved into the
                // box's space.
                tmp0.set(clipX, clipY, 0f);
                projInv.multiply(tmp0, tmp0);
                tmp0.multiply(z / tmp0.z);

                mvI.multiply(tmp0, tmp0);
                boxMin.min(boxMin, tmp0);
                boxMax.max(boxMax, tmp0);
            }
        }

        MemoryAllocator.free(center);
        MemoryAllocator.free(dir);
        MemoryAllocator.free(top);
    }

    /**
     * For each partition, aims lightView and builds lightProj around the partition box, then
     * extends the range toward the light to include caster objects found in a provisional frustum.
     * Directional lights get an orthographic fit in light space. Other lights get a perspective
     * fit from the light position.
     */
    private final void fitLightMatrices(Array<IBoundable> objects, Light light) {
        // fit light matrices to partitions boxes
        Vec3 dir = MemoryAllocator.allocVec3();
        Vec3 center = MemoryAllocator.allocVec3();
        Vec3 top = MemoryAllocator.allocVec3();
        Vec3 left = MemoryAllocator.allocVec3();
        Vec3 lookAt = MemoryAllocator.allocVec3();

        Vec3 p = MemoryAllocator.allocVec3();
        Vec3 tmp0 = MemoryAllocator.allocVec3();

        Plane plane = tmpPlane;
        Line line = tmpLine;
        Frustum frustum = tmpFrustum;

        boolean directional = light.getLightType().isDirectional();

        for (int i = 0; i < numPartitions; i++) {
            Mat4x4 lightProj = getLightProj(i);
            Mat4x4 lightView = getLightView(i);

            Box box = partitionBoxes[i];
            Vec3 boxMin = box.getMin();
            Vec3 boxMax = box.getMax();

            if (directional) {
                center.set(light.getPositionOrDirection());
                if (MathFunc.abs(center.dot(Vec3.AXIS_Y)) >= 0.999f) {
                    top.set(Vec3.AXIS_Z);
                } else {
                    top.set(Vec3.AXIS_Y);
                }
                // The reference point is the box center moved onto the box face with the greatest
                // z. The box is made relative to it. For example, a box from (-2, -1, -10) to (4,
                // 3, -2) gives the point (1, 1, -2) and the box (-3, -2, -8) to (3, 2, 0), so
                // boxMax.z becomes 0.
                box.getCenter(dir);
                dir.z = boxMax.z;
                boxMin.subtract(boxMin, dir);
                boxMax.subtract(boxMax, dir);

                Mat4x4 lightViewI = tmpMat4;
                // The point is moved from light space back to world space through the origin-based
                // view that update or fitPartitions stored. Adding the light direction gives a
                // target, so the new view looks along the light from that point.
                lightViewI.inverse(lightView);
                lightViewI.transform(dir, dir);
                center.add(center, dir);

                lightView.lookAt(dir, center, top);
                // A provisional projection whose depth range is stretched by 1e9 toward the light,
                // so the caster search below sees objects far in front of the box.
                lightProj.setOrthographicProjection(boxMin.x, boxMax.x, boxMin.y, boxMax.y, boxMax.z - 1e9f, boxMax.z);

                frustum.update(lightProj, lightView);
                // The plane passes through the view origin, with its normal pointing back toward
                // the light. The largest distance of any visible volume measures how far casters
                // reach toward the light.
                plane.setFromNormal(tmp0.subtract(dir, center), dir);

                float planeDist = -Float.MAX_VALUE;
                for (IBoundable instance : objects) {
                    IVolume volume = instance.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
                    if (volume != null && volume.insideFrustum(frustum)) {
                        planeDist = MathFunc.max(planeDist, volume.distanceToPlane(plane, false));
                    }
                }

                // Becomes the negated reach, capped at 0. A caster 15 units toward the light gives
                // -15. No casters, or only casters behind the plane, give 0.
                planeDist = MathFunc.min(0f, -planeDist);
                planeDist = MathFunc.min(0f, planeDist);

                // With boxMax.z at 0, the near value is the caster reach minus 0.05 and the far
                // value is -boxMin.z plus 0.05. The example box with a 15-unit reach gives -15.05
                // and 8.05. Y is also padded by 0.05.
                lightProj.setOrthographicProjection(boxMin.x, boxMax.x, boxMin.y - 0.05f, boxMax.y + 0.05f, planeDist
                        + boxMax.z - 0.05f, -boxMin.z + 0.05f);
            } else {
                // Point and spot path: the view starts at the light position, aimed at the box
                // center with Y as up.
                dir.set(light.getPositionOrDirection());
                box.getCenter(center);
                lightView.lookAt(dir, center, Vec3.AXIS_Y);
                lightView.getLookAtForward(lookAt);
                lightView.getLookAtUp(top);
                lightView.getLookAtLeft(left);

                Vec3[] corners = frustumCorners;
                corners[0].set(boxMin.x, boxMin.y, boxMin.z);
                corners[1].set(boxMin.x, boxMin.y, boxMax.z);
                corners[2].set(boxMin.x, boxMax.y, boxMin.z);
                corners[3].set(boxMin.x, boxMax.y, boxMax.z);
                corners[4].set(boxMax.x, boxMin.y, boxMin.z);
                corners[5].set(boxMax.x, boxMin.y, boxMax.z);
                corners[6].set(boxMax.x, boxMax.y, boxMin.z);
                corners[7].set(boxMax.x, boxMax.y, boxMax.z);

                float minY = Float.MAX_VALUE;
                float maxY = -Float.MAX_VALUE;
                // Each corner is projected onto the plane of the up and forward axes. Its angle is
                // the arctangent of its up offset over its forward offset, so the spread of the
                // eight angles is the vertical field of view.
                for (Vec3 corner : corners) {
                    plane.setFromDirections(top, lookAt, dir);
                    plane.projectPoint(p, corner);
                    float viewAngle = line.setDirection(dir, top).distanceAlongLine(p);
                    viewAngle /= line.setDirection(dir, lookAt).distanceAlongLine(p);
                    viewAngle = MathFunc.atan(viewAngle);

                    minY = MathFunc.min(minY, viewAngle);
                    maxY = MathFunc.max(maxY, viewAngle);
                }

                float fieldOfView = maxY - minY;
                float fieldOfViewDeg = MathFunc.toDegrees(fieldOfView);

                // The view is re-aimed at the middle angle. Angles of -0.2 and 0.4 radians give
                // 0.1, so the new target is the light position plus sin(0.1) along up and cos(0.1)
                // along forward. The horizontal pass below repeats this with the left axis.
                maxY = minY = (maxY + minY) / 2f;
                center.addScale(dir, top, MathFunc.sin(minY));
                center.addScale(center, lookAt, MathFunc.cos(minY));
                lightView.lookAt(dir, center, Vec3.AXIS_Y);
                lightView.getLookAtForward(lookAt);
                lightView.getLookAtLeft(left);

                float minX = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE;
                for (Vec3 corner : corners) {
                    plane.setFromDirections(left, lookAt, dir);
                    plane.projectPoint(p, corner);
                    float viewAngle = line.setDirection(dir, left).distanceAlongLine(p);
                    viewAngle /= line.setDirection(dir, lookAt).distanceAlongLine(p);
                    viewAngle = MathFunc.atan(viewAngle);

                    minX = MathFunc.min(minX, viewAngle);
                    maxX = MathFunc.max(maxX, viewAngle);
                }

                float fieldOfView2 = maxX - minX;
                maxX = minX = (maxX + minX) / 2f;
                center.addScale(dir, lookAt, MathFunc.cos(minX));
                center.addScale(center, left, MathFunc.sin(minX));
                lightView.lookAt(dir, center, Vec3.AXIS_Y);
                lightView.getLookAtForward(lookAt);

                // The ratio of the half-angle tangents gives the aspect. A 60 degree width over a
                // 90 degree height gives tan 30 / tan 45, about 0.577.
                float aspect = MathFunc.tan(fieldOfView2 / 2f) / MathFunc.tan(fieldOfView / 2f);

                // The plane through the light, facing forward, measures the box's depth extent and
                // the casters' distances along the view.
                plane = tmpPlane.setFromNormal(lookAt, dir);
                float maxDepth = box.distanceToPlane(plane, true);
                float minDepth = box.distanceToPlane(plane, false);
                lightProj.setPerspectiveProjection(fieldOfViewDeg, aspect, 0.1f, maxDepth);

                frustum.update(lightProj, lightView);
                plane.setFromNormal(lookAt, dir);

                float minZ = Float.MAX_VALUE;
                for (IBoundable instance : objects) {
                    IVolume volume = instance.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
                    if (volume != null && volume.insideFrustum(frustum)) {
                        minZ = MathFunc.min(minZ, volume.distanceToPlane(plane, true));
                    }
                }

                // The near distance is pulled toward the nearest caster in the provisional
                // frustum, but kept between 0.1 and maxDepth.
                lightProj.setPerspectiveProjection(fieldOfViewDeg, aspect, MathFunc.max(MathFunc.min(maxDepth, minZ),
                        0.1f), minDepth);
            }
        }

        MemoryAllocator.free(tmp0);
        MemoryAllocator.free(dir);
        MemoryAllocator.free(center);
        MemoryAllocator.free(top);
        MemoryAllocator.free(left);
        MemoryAllocator.free(lookAt);
        MemoryAllocator.free(p);
    }

    /**
     * Binds the shadow framebuffer with a full-size viewport, records the partition for
     * accumulate, clears depth and turns off color writes, since only depth is drawn. It then
     * pushes the partition's light matrices. Each call must be paired with restoreStates, directly
     * or through end, which pops them again.
     */
    public void start(IGLApi api, int partition) {
        IGL gl = api.getGL();
        GLc glc = gl.getGLc();
        MatrixStack projection = glc.getProjection();
        MatrixStack modelview = glc.getModelview();

        framebuffer.start(gl);
        gl.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
        currentPartition = partition;

        gl.glClear(IGL.GL_DEPTH_BUFFER_BIT);
        gl.glColorMask(false, false, false, false);

        // push matrices and setup light
        projection.push().set(getLightProj(partition));
        modelview.push().set(getLightView(partition));
    }

    /**
     * For callers outside the command. The command calls the two steps separately so it can
     * release the renderer between them.
     */
    public void end(IGLApi api) {
        restoreStates(api);
        blurShadowMap(api);
    }

    /**
     * Undoes start in reverse: pops both matrix stacks, turns color writes back on and unbinds the
     * shadow framebuffer.
     */
    private void restoreStates(IGLApi api) {
        IGL gl = api.getGL();
        GLc glc = gl.getGLc();
        MatrixStack projection = glc.getProjection();
        MatrixStack modelview = glc.getModelview();

        // restore render states
        projection.pop();
        modelview.pop();
        gl.glColorMask(true, true, true, true);

        framebuffer.end(gl);
    }

    /**
     * Chains the filters: the depth goes through blurPass into shadowTarget, then blur reads that,
     * uses tempTarget in between and writes back into shadowTarget. Mipmaps are built on whichever
     * texture ends the chain, which is the depth attachment when no filter exists.
     */
    private void blurShadowMap(IGLApi api) {
        IGL gl = api.getGL();
        RenderTarget depthRT = framebuffer.getRenderTarget(Attachment.Depth);
        RenderTarget target = depthRT;

        // run blur/multisample resolve filters
        if (blurPass != null) {
            blurPass.blur(api, target, null, shadowTarget);
            target = shadowTarget;
        }
        if (blur != null) {
            blur.blur(api, target, tempTarget, shadowTarget);
            target = shadowTarget;
        }

        // automatically generate mipmaps if enabled
        if (shadowMapMipmap) {
            TextureID shadowMap = target.getTexture();
            shadowMap.bind(gl);
            gl.glGenerateMipmap(shadowMap.target);
            shadowMap.unbind(gl);
        }
    }

    /**
     * Draws the full-screen quad that reconstructs each pixel's eye position from the deferred
     * depth, maps it into the current partition's shadow-map coordinates and tests it. It throws
     * IllegalArgumentException if the shadow map, the depth or a required derivative target is
     * invalid.
     */
    public void accumulate(Renderer renderer, Mat4x4 projection, Mat4x4 modelview, Framebuffer deferredFB, int sampler) {
        RenderTarget derivativeRT = GBuffer.getDerivative(deferredFB);
        RenderTarget depthRT = GBuffer.getDepth(deferredFB);
        RenderTarget shadowMapRT = getShadowMap();

        boolean valid = true;
        valid &= shadowMapRT.isValid();
        valid &= depthRT.isValid();
        if (derivativeEnabled && accurateDerivative) {
            valid &= derivativeRT.isValid();
        }
        if (!valid) {
            throw new IllegalArgumentException();
        }

        // update shader uniforms
        invProj.inverse(projection);
        projInvUniform.setValue(invProj);
        setProjectionParams(planeUniform, projection);
        // The range is padded by 0.05 on both sides so neighbouring partitions overlap slightly.
        // Boundaries of 10 and 31.6 become 9.95 and 31.65.
        partitionUniform.setValue(tmpVec2.set(partitionDepths[currentPartition] - 0.05f,
                partitionDepths[currentPartition + 1] + 0.05f));
        gbufferStepUniform.setValue(tmpVec2.set(1f / depthRT.getWidth(), 1f / depthRT.getHeight()));

        // compute eyePosToLight matrix
        shadowMatrix.inverse(modelview);
        shadowMatrix.multiply(getLightView(currentPartition), shadowMatrix);
        shadowMatrix.multiplyProjectionModelview(getLightProj(currentPartition), shadowMatrix);

        // compute bias matrix
        Mat4x4 biasMatrix = tmpMat4;
        biasMatrix.setIdentity();
        {
            // The matrix is column-major with its translation in m[12..14]. It maps clip
            // coordinates from -1..1 to 0..1, as in x' = 0.5x + 0.5, so they can address the
            // shadow texture.
            biasMatrix.m[0] = 0.5f;
            biasMatrix.m[5] = 0.5f;
            biasMatrix.m[10] = 0.5f;
            biasMatrix.m[15] = 1f;
            biasMatrix.m[12] = 0.5f;
            biasMatrix.m[13] = 0.5f;
            biasMatrix.m[14] = 0.5f;
        }
        shadowMatrix.multiply(biasMatrix, shadowMatrix);

        eyeToLightUniform.setValue(shadowMatrix);
        lightDirUniform.setValue(lightDirection);

        samplerState.bindSampler("shadowMapTex", shadowMapRT.getTexture());
        samplerState.bindSampler("depthTex", depthRT.getTexture());
        if (derivativeEnabled && accurateDerivative) {
            samplerState.bindSampler("derivativeTex", derivativeRT.getTexture());
        }

        // The first partition is drawn with the default state and replaces what was there. Later
        // ones use additive blending, and the default state is restored after them.
        boolean setDefaultState = sampler == 0;
        renderer.setRenderState(setDefaultState ? RenderState.RENDERSTATE_DEFAULT : renderState);
        renderer.getSamplerState().bindSamplers(samplerState);
        renderer.render(quadBatch, null, shadowShader, 1);
        renderer.getSamplerState().unbindSamplers(samplerState);
        if (!setDefaultState) {
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        }
        samplerState.unbindSamplers();
    }

    /**
     * Derives two depth-linearization constants from m[10] and m[14] and returns whether the
     * matrix is orthographic. For a standard GL frustum with near 1 and far 100 (m[10] = -101/99,
     * m[14] = -200/99) the uniform becomes about (-1.0101, 1.0101).
     */
    private final boolean setProjectionParams(ShaderUniform<Vec2> uniform, Mat4x4 projection) {
        float projectionA = projection.m[10];
        float projectionB = projection.m[14];
        float linearizeDepthA;
        float linearizeDepthB;
        boolean projectionOrtho;

        if (projectionOrtho = projection.m[11] == 0f) {
            // ortho
            linearizeDepthB = 2f / projectionA;
            linearizeDepthA = linearizeDepthB * (1f / (1f + (projectionB + 1f) / (1f - projectionB)) - 1f);
        } else {
            // frustum
            linearizeDepthA = projectionA - 1f / (1f + (1f - projectionA) / (projectionA + 1f));
            linearizeDepthB = -projectionB / 2f;
        }
        uniform.setValue(tmpVec2.set(linearizeDepthA, linearizeDepthB));

        return projectionOrtho;
    }

    /**
     * The filtered target when one exists, otherwise the raw depth attachment. This is the same
     * choice the shader samples from.
     */
    public RenderTarget getShadowMap() {
        RenderTarget target = framebuffer.getRenderTarget(Attachment.Depth);
        if (shadowTarget != null) {
            target = shadowTarget;
        }
        return target;
    }

    /**
     * Sums what the framebuffer and any filter targets report. Compute buffers and shaders are not
     * counted.
     */
    public int getMemoryUsage() {
        int usage = 0;
        usage += framebuffer.getMemoryUsage();
        usage += tempTarget == null ? 0 : tempTarget.getMemoryUsage();
        usage += shadowTarget == null ? 0 : shadowTarget.getMemoryUsage();

        return usage;
    }

    @Override
    public void destroy(IGL gl) {
        quadBatch.free();
        quadBatch.destroy(gl);

        if (shadowShader != null) {
            shadowShader.unload(gl);
            shadowShader = null;
        }
        framebuffer.destroy(gl);

        destroyFilters(gl);
        destroyComputeShaders(gl);
    }

    /**
     * Each field is set to null after release, so repeated calls skip what is already gone, and
     * init can rebuild the set.
     */
    private final void destroyFilters(IGL gl) {
        if (blurPass != null) {
            blurPass.destroy(gl);
            blurPass = null;
        }
        if (blur != null) {
            blur.destroy(gl);
            blur = null;
        }
        if (tempTarget != null) {
            tempTarget.destroy(gl);
            tempTarget = null;
        }
        if (shadowTarget != null) {
            shadowTarget.destroy(gl);
            shadowTarget = null;
        }
    }

    /**
     * partitionBuffer returns to 0 so a second call does not delete the buffer again.
     */
    private final void destroyComputeShaders(IGL gl) {
        if (clearShader != null) {
            clearShader.unload(gl);
            clearShader = null;
        }
        if (reductionShader != null) {
            reductionShader.unload(gl);
            reductionShader = null;
        }
        if (partitionShader != null) {
            partitionShader.unload(gl);
            partitionShader = null;
        }
        if (tightBoxShader != null) {
            tightBoxShader.unload(gl);
            tightBoxShader = null;
        }
        if (partitionBuffer != 0) {
            gl.glDeleteBuffer(partitionBuffer);
            partitionBuffer = 0;
        }
    }

    /**
     * Lazily creates one command per ShadowMap and returns the same instance every time, so its
     * light, objects and debug settings persist between calls.
     */
    public ShadowMapCommand getCommand() {
        if (command == null) {
            command = new ShadowMapCommand(this);
        }
        return command;
    }

}
