/*
 * Reduces a model tree for rendering: a bit mask of options selects which passes `optimize` runs
 * over a model, its LOD mesh lists, child models, nested meshes, geometries and vertex data. Each
 * pass is a static helper that recurses through children and edits the model in place; the only
 * shared state is the model itself plus, while baking transforms, a set of vertex data referenced
 * by more than one geometry. The passes run in a fixed order: hidden content and animations are
 * stripped and transforms baked before hierarchies are flattened, attributes pruned before meshes
 * are merged per material, and unused vertices trimmed afterwards. The model is re-initialized
 * last. Nested helper classes key geometries by material and attribute layout and concatenate
 * their vertex and face data.
 */
package com.ixledex.model.util;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFramePercent;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no state besides the option mask, so copies and equality depend only on that one int.
 */
public final class Optimizer {
	/**
	 * One bit per option; 0x4000 and 0x8000 together encode the animation compression level. The
	 * default 0 turns every option off and reads back as compression level -1.
	 */
	private int optimizations = 0;

	/**
	 * Chooses the preset from the model's own animated state.
	 */
	public static final Optimizer getBestOptions(Model model) {
		return getBestOptions(model.isAnimated());
	}

	/**
	 * Animated models get the base preset only. Static models also drop their animations and bake
	 * every transform; in `optimize` the transform-all bit then takes precedence over the
	 * static-mesh bit that the base preset also sets.
	 */
	public static final Optimizer getBestOptions(boolean isAnimated) {
		if(isAnimated) {
			Optimizer options;

			options = createBaseOptions();
			return options;
		} else {
			Optimizer options;

			options = createBaseOptions();
			options.setRemoveAnimation(true);
			options.setTransformAll(true);
			return options;
		}
	}

	/**
	 * Compression level -1 clears both compression bits, so animation keys are only merged when
	 * exactly equal. Hidden-object removal, advanced-map removal, morph-target removal and
	 * bounding-volume precomputation stay off.
	 */
	private static final Optimizer createBaseOptions() {
		Optimizer options;

		options = new Optimizer();
		options.setAnimationCompressionLevel(-1);
		options.setUseMaterialStringReference(true);
		options.setRemoveUnusedMaterial(true);
		options.setMergeDuplicatedMaterials(true);
		options.setRemoveUnusedVertexAttributes(true);
		options.setRemoveUnusedSkeletonAttributes(true);
		options.setOptimizeVertexDataWithOneJoint(true);
		options.setFlattenModelHierarchy(true);
		options.setFlattenMeshHierarchy(true);
		options.setMergeMeshPerMaterialId(true);
		options.setRemoveEmptyObject(true);
		options.setOptimizeVertexCache(true);
		options.setTransformMesh(true);
		return options;
	}

	/**
	 * Copying the mask copies the whole configuration, because the mask is the only field.
	 */
	@Override
	public final Optimizer clone() {
		Optimizer copy;

		copy = new Optimizer();
		copy.optimizations = optimizations;
		return copy;
	}

	/**
	 * Two optimizers are equal exactly when their masks match bit for bit.
	 */
	@Override
	public final boolean equals(Object object) {
		Optimizer other;

		if(this == object) return true;
		if(object == null ||
				getClass() != object.getClass()) return false;
		other = (Optimizer) object;
		if(optimizations != other.optimizations) return false;
		return true;
	}

	public final int getOptimizations() {
		return optimizations;
	}

	/**
	 * Replaces every option at once, including both compression bits.
	 */
	public final void setOptimizations(int optimizations) {
		this.optimizations = optimizations;
	}

	public final boolean isRemoveAnimation() {
		return(optimizations & 0x1) != 0;
	}

	/**
	 * Every setter below follows this pattern: OR sets its bit, AND with the complement clears it,
	 * and the other bits are left alone.
	 */
	public final void setRemoveAnimation(boolean removeAnimation) {
		if(removeAnimation) {
			optimizations |= 0x1;
		} else {
			optimizations &= ~0x1;
		}
	}

	public final boolean isTransformAll() {
		return(optimizations & 0x2) != 0;
	}

	public final void setTransformAll(boolean transformAll) {
		if(transformAll) {
			optimizations |= 0x2;
		} else {
			optimizations &= ~0x2;
		}
	}

	public final boolean isRemoveUnusedMaterial() {
		return(optimizations & 0x4) != 0;
	}

	public final void setRemoveUnusedMaterial(boolean removeUnusedMaterial) {
		if(removeUnusedMaterial) {
			optimizations |= 0x4;
		} else {
			optimizations &= ~0x4;
		}
	}

	public final boolean isFlattenModelHierarchy() {
		return(optimizations & 0x8) != 0;
	}

	public final void setFlattenModelHierarchy(boolean flattenModelHierarchy) {
		if(flattenModelHierarchy) {
			optimizations |= 0x8;
		} else {
			optimizations &= ~0x8;
		}
	}

	public final boolean isFlattenMeshHierarchy() {
		return(optimizations & 0x10) != 0;
	}

	public final void setFlattenMeshHierarchy(boolean flattenMeshHierarchy) {
		if(flattenMeshHierarchy) {
			optimizations |= 0x10;
		} else {
			optimizations &= ~0x10;
		}
	}

	public final boolean isMergeMeshPerMaterialId() {
		return(optimizations & 0x20) != 0;
	}

	public final void setMergeMeshPerMaterialId(boolean mergeMeshPerMaterialId) {
		if(mergeMeshPerMaterialId) {
			optimizations |= 0x20;
		} else {
			optimizations &= ~0x20;
		}
	}

	public final boolean isRemoveEmptyObject() {
		return(optimizations & 0x40) != 0;
	}

	public final void setRemoveEmptyObject(boolean removeEmptyObject) {
		if(removeEmptyObject) {
			optimizations |= 0x40;
		} else {
			optimizations &= ~0x40;
		}
	}

	public final boolean isRemoveHiddenObject() {
		return(optimizations & 0x80) != 0;
	}

	public final void setRemoveHiddenObject(boolean removeHiddenObject) {
		if(removeHiddenObject) {
			optimizations |= 0x80;
		} else {
			optimizations &= ~0x80;
		}
	}

	public final boolean isRemoveAdvancedMaps() {
		return(optimizations & 0x100) != 0;
	}

	public final void setRemoveAdvancedMaps(boolean removeAdvancedMaps) {
		if(removeAdvancedMaps) {
			optimizations |= 0x100;
		} else {
			optimizations &= ~0x100;
		}
	}

	public final boolean isRemoveUnusedVertexAttributes() {
		return(optimizations & 0x400) != 0;
	}

	public final void setRemoveUnusedVertexAttributes(boolean removeUnusedVertexAttributes) {
		if(removeUnusedVertexAttributes) {
			optimizations |= 0x400;
		} else {
			optimizations &= ~0x400;
		}
	}

	public final boolean isOptimizeVertexCache() {
		return(optimizations & 0x800) != 0;
	}

	public final void setOptimizeVertexCache(boolean optimizeVertexCache) {
		if(optimizeVertexCache) {
			optimizations |= 0x800;
		} else {
			optimizations &= ~0x800;
		}
	}

	public final boolean isMergeDuplicatedMaterials() {
		return(optimizations & 0x1000) != 0;
	}

	public final void setMergeDuplicatedMaterials(boolean mergeDuplicatedMaterials) {
		if(mergeDuplicatedMaterials) {
			optimizations |= 0x1000;
		} else {
			optimizations &= ~0x1000;
		}
	}

	public final boolean isRemoveMapNotLoaded() {
		return(optimizations & 0x2000) != 0;
	}

	public final void setRemoveMapNotLoaded(boolean removeMapNotLoaded) {
		if(removeMapNotLoaded) {
			optimizations |= 0x2000;
		} else {
			optimizations &= ~0x2000;
		}
	}

	/**
	 * Decodes the two bits: both set gives 2, only 0x8000 gives 1, only 0x4000 gives 0, and
	 * neither gives -1.
	 */
	public final int getAnimationCompressionLevel() {
		boolean isCompressOptions;
		boolean isTransformOptimizations;

		isCompressOptions = (optimizations & 0x4000) != 0;
		isTransformOptimizations = (optimizations & 0x8000) != 0;
		if(isCompressOptions && isTransformOptimizations) {
			return 2;
		} else if(!isCompressOptions && isTransformOptimizations) {
			return 1;
		} else if(isCompressOptions) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Any level other than 0, 1 or 2 clears both bits; for example, 3 or -5 reads back as -1. The
	 * bits are always rewritten, so a previous level never leaks through.
	 */
	public final void setAnimationCompressionLevel(int level) {
		boolean isCompressOptions;
		boolean isTransformOptimizations;

		isCompressOptions = false;
		isTransformOptimizations = false;
		switch(level) {
			case 0: {
				isCompressOptions = true;
				isTransformOptimizations = false;
				break;
			}
			case 2: {
				isCompressOptions = true;
				isTransformOptimizations = true;
				break;
			}
			case 1: {
				isCompressOptions = false;
				isTransformOptimizations = true;
				break;
			}
			default: {
				break;
			}
		}
		if(isCompressOptions) {
			optimizations |= 0x4000;
		} else {
			optimizations &= ~0x4000;
		}
		if(isTransformOptimizations) {
			optimizations |= 0x8000;
		} else {
			optimizations &= ~0x8000;
		}
	}

	public final boolean isRemoveUnusedSkeletonAttributes() {
		return(optimizations & 0x10000) != 0;
	}

	public final void setRemoveUnusedSkeletonAttributes(boolean removeUnusedSkeletonAttributes) {
		if(removeUnusedSkeletonAttributes) {
			optimizations |= 0x10000;
		} else {
			optimizations &= ~0x10000;
		}
	}

	public final boolean isOptimizeVertexDataWithOneJoint() {
		return(optimizations & 0x20000) != 0;
	}

	public final void setOptimizeVertexDataWithOneJoint(boolean optimizeVertexDataWithOneJoint) {
		if(optimizeVertexDataWithOneJoint) {
			optimizations |= 0x20000;
		} else {
			optimizations &= ~0x20000;
		}
	}

	/**
	 * Reads the same bit 0x40000 that `setTransformMesh` writes.
	 */
	public final boolean isTransformStaticMesh() {
		return(optimizations & 0x40000) != 0;
	}

	public final void setTransformMesh(boolean transformMesh) {
		if(transformMesh) {
			optimizations |= 0x40000;
		} else {
			optimizations &= ~0x40000;
		}
	}

	public final boolean isRemoveMorphTargets() {
		return(optimizations & 0x80000) != 0;
	}

	public final void setRemoveMorphTargets(boolean removeMorphTargets) {
		if(removeMorphTargets) {
			optimizations |= 0x80000;
		} else {
			optimizations &= ~0x80000;
		}
	}

	public final boolean isRemoveUnusedShaderVertexAttributes() {
		return(optimizations & 0x100000) != 0;
	}

	public final void setRemoveUnusedShaderVertexAttributes(boolean removeUnusedShaderVertexAttributes) {
		if(removeUnusedShaderVertexAttributes) {
			optimizations |= 0x100000;
		} else {
			optimizations &= ~0x100000;
		}
	}

	public final boolean isUseMaterialStringReference() {
		return(optimizations & 0x200000) != 0;
	}

	public final void setUseMaterialStringReference(boolean useMaterialStringReference) {
		if(useMaterialStringReference) {
			optimizations |= 0x200000;
		} else {
			optimizations &= ~0x200000;
		}
	}

	public final boolean isPrecomputeBox() {
		return(optimizations & 0x400000) != 0;
	}

	public final void setPrecomputeBox(boolean precomputeBox) {
		if(precomputeBox) {
			optimizations |= 0x400000;
		} else {
			optimizations &= ~0x400000;
		}
	}

	public final boolean isPrecomputeSphere() {
		return(optimizations & 0x800000) != 0;
	}

	public final void setPrecomputeSphere(boolean precomputeSphere) {
		if(precomputeSphere) {
			optimizations |= 0x800000;
		} else {
			optimizations &= ~0x800000;
		}
	}

	public final boolean isPrecomputeCylinder() {
		return(optimizations & 0x1000000) != 0;
	}

	public final void setPrecomputeCylinder(boolean precomputeCylinder) {
		if(precomputeCylinder) {
			optimizations |= 0x1000000;
		} else {
			optimizations &= ~0x1000000;
		}
	}

	public final boolean isPrecomputeCapsule() {
		return(optimizations & 0x2000000) != 0;
	}

	public final void setPrecomputeCapsule(boolean precomputeCapsule) {
		if(precomputeCapsule) {
			optimizations |= 0x2000000;
		} else {
			optimizations &= ~0x2000000;
		}
	}

	public final boolean isOptimizeVertexRange() {
		return(optimizations & 0x4000000) != 0;
	}

	public final void setOptimizeVertexRange(boolean optimizeVertexRange) {
		if(optimizeVertexRange) {
			optimizations |= 0x4000000;
		} else {
			optimizations &= ~0x4000000;
		}
	}

	/**
	 * Runs the enabled passes in a fixed order over the whole model tree. Key normalization, key
	 * compression and the removal of unused animation lists always run, whatever the mask says.
	 */
	public final void optimize(Model model) {
		Vec3 vertexOffset;

		vertexOffset = null;
		// The model is shifted so its box sits at the origin only when every transform is also
		// baked. The returned offset is undone at the end.
		if(isOptimizeVertexRange() && isTransformAll()) {
			vertexOffset = Utils.moveToOrigin(model, Utils.BoxPosition.Origin);
		}
		if(isRemoveHiddenObject()) {
			removeHiddenModels(model);
		}
		if(isRemoveMapNotLoaded()) {
			Utils.removeMapsNotLoaded(model);
		}
		if(isRemoveAdvancedMaps()) {
			Utils.removeAdvancedMaps(model);
		}
		if(isRemoveAnimation()) {
			removeAnimations(model);
		}
		// Vertex data referenced by several geometries is found first, so each of those geometries
		// bakes into its own clone instead of multiplying the same arrays once per reference.
		if(isTransformAll()) {
			HashSet<VertexData> sharedVertexDatas;

			sharedVertexDatas = new HashSet<VertexData>();
			collectSharedVertexData(model, sharedVertexDatas, new HashSet<VertexData>());
			transformModel(model, null, sharedVertexDatas);
		} else if(isTransformStaticMesh()) {
			transformStaticModels(model);
		}
		if(isFlattenModelHierarchy()) {
			flattenModelHierarchy(model);
		}
		if(isMergeDuplicatedMaterials()) {
			Utils.mergeDuplicatedMaterials(model);
		}
		if(isUseMaterialStringReference()) {
			Utils.useMaterialStringReference(model);
		}
		if(isRemoveMorphTargets()) {
			removeMorphTargets(model);
		}
		if(isRemoveUnusedVertexAttributes()) {
			removeUnusedVertexData(model, isRemoveUnusedShaderVertexAttributes());
		}
		if(isOptimizeVertexDataWithOneJoint()) {
			optimizeSingleJointVertices(model);
		}
		if(isRemoveUnusedSkeletonAttributes()) {
			filterUnusedSkeletonJoints(model);
			removeUnusedSkeleton(model);
		}
		// Scale that is nearly one is removed before compression, so keys that differ only by such
		// scale can compare equal.
		normalizeKeys(model);
		// `getAnimationCompressionLevel` only returns -1 to 2, so the default branch is the -1
		// case and keys are merged by exact equality only.
		switch(getAnimationCompressionLevel()) {
			case 2:
			case 1:
			case 0: {
				countCompressibleKeys(model, getAnimationCompressionLevel());
				break;
			}
			default: {
				countCompressibleKeys(model, -1);
				break;
			}
		}
		// Runs after the passes above, so it sees the skeletons and tracks they left behind.
		removeUnusedAnimations(model);
		if(isFlattenMeshHierarchy()) {
			flattenMeshHierarchy(model);
		}
		if(isMergeMeshPerMaterialId()) {
			mergeMeshesPerMaterialInModel(model);
		}
		if(isOptimizeVertexCache()) {
			// the vertex order is left unchanged
		}
		if(isRemoveEmptyObject()) {
			removeEmptyModels(model);
		}
		if(isRemoveUnusedMaterial()) {
			Utils.removeUnusedMaterials(model);
		}
		{
			int changes;

			// Set when any pass that rebuilds or rewrites geometry is enabled; only then are
			// tangents, bounding volumes and vertex trimming redone.
			changes = ((isFlattenMeshHierarchy() || isMergeMeshPerMaterialId() || isOptimizeVertexCache() || isTransformAll() || isTransformStaticMesh()) ? 1 : 0);
			// Tangents are enabled only while normal and height maps can still be present.
			if((changes != 0) && !isRemoveAdvancedMaps()) {
				enableTangents(model);
			}
			if(changes != 0) {
				int options = 0;

				// Each enabled volume type adds its own option bits; the precompute call is made
				// only if at least one type is enabled.
				if(isPrecomputeBox()) options|= VolumeType.BOX.volumeOptions;
				if(isPrecomputeSphere()) options|= VolumeType.SPHERE.volumeOptions;
				if(isPrecomputeCylinder()) options|= VolumeType.CYLINDER.volumeOptions;
				if(isPrecomputeCapsule()) options|= VolumeType.CAPSULE.volumeOptions;
				if(options != 0) {
					ModelReaderSettings.precomputeBv(model, options);
				}
				// Runs after merging and flattening, so vertices left unreferenced by those passes
				// are dropped too.
				trimUnusedVertices(model);
			}
		}
		// Applies the negated origin offset as a translation to the whole model, returning it to
		// its original position after the vertex work.
		if(vertexOffset != null && !vertexOffset.isZeroVector()) {
			vertexOffset.multiply(-1.0f);
			Transform transform = new Transform();
			transform.setPosition(vertexOffset);
			model.transform(transform);
		}
		// Called last, after every structural change, so it sees the final hierarchy.
		model.initialize();
	}

	/**
	 * Prunes empty meshes at every LOD level and empty child models, bottom-up. It returns true
	 * when LOD 0 has no meshes and no children remain; other LOD levels are not checked. Loops run
	 * backwards so removals do not shift unvisited entries.
	 */
	private static final boolean removeEmptyModels(Model model) {
		int i;
		int s;

		for(i = 0; i < model.getNumLodLevels(); i++) {
			Array<Mesh> meshes;

			meshes = model.getMeshes(i);
			for(s = meshes.size() - 1; s >= 0; s--) {
				Mesh mesh;

				mesh = meshes.get(s);
				if(removeEmptyMeshes(mesh)) {
					// A mesh is removed only after its own empty children were pruned and it
					// turned out empty itself.
					model.removeMesh(i, mesh);
				}
			}
		}
		for(s = model.getChilds().size() - 1; s >= 0; s--) {
			Model child;

			child = model.getChilds().get(s);
			if(removeEmptyModels(child)) {
				model.removeChild(child);
				// Detached children release their assets here, because nothing else references
				// them anymore.
				child.unreferenceAssets();
			}
		}
		return model.getMeshes(0).isEmpty() && model.getNumChilds() == 0;
	}

	/**
	 * A mesh counts as empty only if it has no geometries and, after pruning, no children. The
	 * parent is notified after each removal.
	 */
	private static final boolean removeEmptyMeshes(Mesh mesh) {
		int s;

		for(s = mesh.getChilds().size() - 1; s >= 0; s--) {
			Mesh child;

			child = mesh.getChilds().get(s);
			if(removeEmptyMeshes(child)) {
				mesh.removeChild(child);
				mesh.onHierarchyChanged();
			}
		}
		return mesh.getNumGeometries() == 0 && mesh.getNumChilds() == 0;
	}

	/**
	 * An invisible model loses every LOD mesh list and all its children, whose assets are
	 * released; it then reports itself as empty. A visible model that culls both front and back
	 * faces draws nothing, so its mesh lists are cleared as well while its children are still
	 * visited.
	 */
	private static final boolean removeHiddenModels(Model model) {
		if(!model.isVisible()) {
			int lod;

			for(lod = model.getNumLodLevels() - 1; lod >= 0; lod--) {
				model.setMeshes(lod, null);
			}
			// The loop runs over the children that were detached.
			for(Model child: model.setChilds(null)) {
				child.unreferenceAssets();
			}
			return true;
		} else {
			boolean culled;
			int lod;
			int s;

			culled = model.isCullBackFace() && model.isCullFrontFace();
			for(lod = model.getNumLodLevels() - 1; lod >= 0; lod--) {
				if(!culled) {
					Array<Mesh> meshes;
					Mesh mesh;

					meshes = model.getMeshes(lod);
					for(s = meshes.size() - 1; s >= 0; s--) {
						mesh = meshes.get(s);
						if(removeHiddenMeshes(model, mesh)) {
							model.removeMesh(lod, mesh);
						}
					}
				} else {
					model.setMeshes(lod, null);
				}
			}
			for(s = model.getChilds().size() - 1; s >= 0; s--) {
				Model child;

				child = model.getChilds().get(s);
				if(removeHiddenModels(child)) {
					model.removeChild(child);
					child.unreferenceAssets();
				}
			}
		}
		// As in the empty-model pass, only LOD 0 decides whether the caller removes this model.
		return model.getMeshes(0).isEmpty() && model.getNumChilds() == 0;
	}

	/**
	 * An invisible mesh is reported as removable at once, without visiting its subtree. Otherwise
	 * a geometry is dropped when it is invisible, or when its material is exactly
	 * `MaterialStandard` (not a subclass) and the default surface has a transparency of exactly
	 * 1.0f.
	 */
	private static final boolean removeHiddenMeshes(Model model, Mesh mesh) {
		if(!mesh.isVisible()) return true;
		{
			int s;

			for(s = mesh.getGeometries().size() - 1; s >= 0; s--) {
				GeometryData geometry;

				geometry = mesh.getGeometries().get(s);
				if(!geometry.isVisible()) {
					mesh.removeGeometry(geometry);
				} else {
					IMaterial material;

					// The material is resolved through the owning model by the geometry's key; a
					// key that resolves to null keeps the geometry.
					material = model.getMaterial(geometry.getMaterialKey());
					if(material != null && material.getClass() == MaterialStandard.class) {
						MaterialStandard stdMaterial;

						stdMaterial = (MaterialStandard) material;
						if(stdMaterial.getSurfaceDefault().getTransparency() == 1.0f) {
							mesh.removeGeometry(geometry);
						}
					}
				}
			}
			for(s = mesh.getChilds().size() - 1; s >= 0; s--) {
				Mesh child;

				child = mesh.getChilds().get(s);
				if(removeHiddenMeshes(model, child)) {
					mesh.removeChild(child);
					mesh.onHierarchyChanged();
				}
			}
		}
		return mesh.getNumGeometries() == 0 && mesh.getNumChilds() == 0;
	}

	/**
	 * Freezes the model at its current pose. A non-identity transform becomes a single key at time
	 * 0, and an identity transform drops the track. Then mesh animations are frozen, the active
	 * animation is cleared, every animation is removed and motions are removed through `Utils`,
	 * before the children are handled the same way.
	 */
	private static final void removeAnimations(Model model) {
		{
			KeyFrame<Transform> transformAnim;

			transformAnim = model.getTransforms();
			if(transformAnim != null) {
				Transform uniqueTransform;

				uniqueTransform = new Transform();
				// Fills the scratch transform with the model's current transform before the track
				// is replaced.
				model.getTransform(uniqueTransform);
				if(!uniqueTransform.isIdentity()) {
					transformAnim.clear();
					transformAnim.insert(0.0f, uniqueTransform);
					model.onAnimationChanged();
				} else {
					model.setTransforms(null);
				}
			}
		}
		{
			int i;

			for(i = 0; i < model.getNumLodLevels(); i++) {
				for(Mesh mesh: model.getMeshes(i)) {
					removeMeshAnimations(mesh);
				}
			}
			model.getAnimationContext().setAnimation(null);
			// Always removes index 0 until the count reaches zero, so the list shrinking under the
			// loop causes no skipped entries.
			while(model.getNumAnimations() > 0) {
				model.removeAnimation(0);
			}
			Utils.removeMotions(model);
			for(Model child: model.getChilds()) {
				removeAnimations(child);
			}
		}
	}

	/**
	 * Does for a mesh what the model pass does: the transform track collapses to one key or
	 * disappears. Geometries then lose morph animation, morph targets and skin, and children are
	 * handled recursively.
	 */
	private static final void removeMeshAnimations(Mesh mesh) {
		{
			KeyFrame<Transform> transformAnim;

			transformAnim = mesh.getTransforms();
			if(transformAnim != null) {
				Transform uniqueTransform;

				uniqueTransform = new Transform();
				mesh.getTransform(uniqueTransform);
				if(!uniqueTransform.isIdentity()) {
					transformAnim.clear();
					transformAnim.insert(0.0f, uniqueTransform);
					mesh.onAnimationChanged();
				} else {
					mesh.setTransforms(null);
				}
			}
		}
		{
			Array<GeometryData> geometries;
			int s;

			geometries = mesh.getGeometries();
			for(s = 0; s < geometries.size(); s++) {
				GeometryData geometry;
				boolean hasChanged;

				geometry = geometries.get(s);
				hasChanged = false;
				if(geometry.getVertices().hasMorphing()) {
					KeyRange<VertexData> keyRange;

					keyRange = geometry.getVertexDataRange();
					// A morphing geometry is replaced by a new one whose vertices are interpolated
					// between the previous and next frames at the range's `t`, so the current
					// blend is kept as static data. The new geometry is written back into the same
					// slot.
					geometry = geometry.with(keyRange.getPrevious().interpolate(keyRange.getPrevious(), keyRange.getNext(), keyRange.getT()));
					geometries.set(s, geometry);
				}
				if(geometry.getVertices().hasMorphTargets()) {
					geometry.getVertices().morphTargets = null;
					hasChanged = true;
				}
				if(geometry.getVertices().hasSkinning()) {
					geometry.getVertices().skin = null;
					hasChanged = true;
				}
				// Skin or morph target removal is announced with `onVerticesChanged(true)`.
				if(hasChanged) {
					geometry.onVerticesChanged(true);
				}
			}
		}
		{
			for(Mesh child: mesh.getChilds()) {
				removeMeshAnimations(child);
			}
		}
	}

	/**
	 * Bakes transforms top-down. `parentMatrix` is null for the root, and the `Transform.multiply`
	 * result may be null, which the null checks treat as nothing to apply. A model with at most
	 * one key has its transform folded into its skeleton, meshes and children and its track
	 * dropped. A model with several keys keeps its animation: each key is premultiplied by the
	 * parent matrix, and its vertices and children are left untouched. Models flagged `md3` follow
	 * a separate path.
	 */
	private static final void transformModel(Model model, Mat4x4 parentMatrix, HashSet<VertexData> sharedVertexDatas) {
		boolean hasAnimationChanged;

		hasAnimationChanged = false;
		{
			Mat4x4 matrixBuffer;
			Transform transform;
			KeyFrame<Transform> animTransforms;

			matrixBuffer = new Mat4x4();
			transform = new Transform();
			animTransforms = model.getTransforms();
			// A null track or a single key counts as static, so a single key is baked like a plain
			// transform.
			if(animTransforms == null || animTransforms.size() <= 1) {
				if(!model.md3) {
					Mat4x4 modelMatrix;

					modelMatrix = Transform.multiply(matrixBuffer, parentMatrix, model.getTransform(transform));
					// Removing an existing track is itself an animation change, even if the matrix
					// ends up unused.
					hasAnimationChanged = animTransforms != null;
					model.setTransforms(null);
					{
						if(modelMatrix != null && model.skeleton != null) {
							model.skeleton.transform(modelMatrix);
							hasAnimationChanged = true;
						}
					}
					{
						int i;

						for(i = 0; i < model.getNumLodLevels(); i++) {
							for(Mesh mesh: model.getMeshes(i)) {
								transformMesh(mesh, modelMatrix, sharedVertexDatas);
							}
						}
					}
					{
						for(Model child: model.getChilds()) {
							transformModel(child, modelMatrix, sharedVertexDatas);
						}
					}
				} else {
					// An `md3` model is only rewritten below a parent matrix; at the root it is
					// left as it is. Its first key, if any, is combined with the parent, and the
					// result is baked into its meshes and pushed into its children's transforms
					// instead of recursing into them.
					if(parentMatrix != null) {
						Mat4x4 modelMatrix;

						if(animTransforms != null && animTransforms.size() > 0) {
							modelMatrix = Transform.multiply(new Mat4x4(), parentMatrix, animTransforms.getValueAt(0));
							model.setTransforms(null);
						} else {
							modelMatrix = parentMatrix;
						}
						{
							int i;

							for(i = 0; i < model.getNumLodLevels(); i++) {
								for(Mesh mesh: model.getMeshes(i)) {
									transformMesh(mesh, modelMatrix, sharedVertexDatas);
								}
							}
						}
						{
							KeyFrame<Transform> linkedTransform;

							for(Model child: model.getChilds()) {
								linkedTransform = child.getTransforms();
								if(linkedTransform == null) {
									// A child without a track takes the matrix its parent gave up.
									child.setTransform(new Transform().setMatrix(modelMatrix));
									continue;
								}
								Transform linkedTransformValue;
								for(KeyData<Transform> data: linkedTransform) {
									linkedTransformValue = data.value;
									// Each child key is premultiplied by this model's matrix,
									// using the shared scratch matrix and scratch transform, and
									// written back into the key value.
									linkedTransformValue.set(transform.setMatrix(Transform.multiply(matrixBuffer, modelMatrix, linkedTransformValue)));
								}
							}
						}
						hasAnimationChanged = true;
					}
				}
			} else {
				// Animated models below a parent absorb the parent into every key; the root's keys
				// are left as they are.
				if(parentMatrix != null) {
					Transform keyTransform;

					for(KeyData<Transform> data: animTransforms) {
						keyTransform = data.value;
						keyTransform.set(transform.setMatrix(Transform.multiply(matrixBuffer, parentMatrix, keyTransform)));
					}
					hasAnimationChanged = true;
				}
			}
		}
		if(hasAnimationChanged) {
			model.onAnimationChanged();
		}
	}

	/**
	 * Bakes a mesh transform combined with the parent matrix into its geometries, then passes the
	 * combined matrix down to its children. Animated meshes keep their keys, premultiplied by the
	 * parent, and their children are not visited.
	 */
	private static final void transformMesh(Mesh mesh, Mat4x4 parentMatrix, HashSet<VertexData> sharedVertexDatas) {
		Mat4x4 matrixBuffer;
		{
			boolean hasAnimationChanged;
			KeyFrame<Transform> animTransforms;

			matrixBuffer = new Mat4x4();
			hasAnimationChanged = false;
			animTransforms = mesh.getTransforms();
			if(animTransforms == null || animTransforms.size() <= 1) {
				Mat4x4 matrix;

				matrix = Transform.multiply(matrixBuffer, parentMatrix, mesh.getTransform(new Transform()));
				hasAnimationChanged = animTransforms != null;
				mesh.setTransforms(null);
				if(matrix != null) {
					Array<GeometryData> geometries;
					int s;

					geometries = mesh.getGeometries();
					for(s = 0; s < geometries.size(); s++) {
						GeometryData geometry;
						VertexData vertices;

						geometry = geometries.get(s);
						vertices = geometry.getVertices();
						// Shared vertex data is cloned before multiplying, and the geometry is
						// replaced by one that uses the clone. Every other geometry referencing
						// the original therefore bakes its own matrix into its own copy instead of
						// transforming the shared arrays again.
						if(sharedVertexDatas.contains(vertices)) {
							vertices = (VertexData) vertices.clone();
							// Only a multiply that reports a change triggers `onVerticesChanged`.
							if(vertices.multiply(matrix)) {
								geometry.onVerticesChanged(true);
							}
							geometry = geometry.with(vertices);
							geometries.set(s, geometry);
						} else {
							if(vertices.multiply(matrix)) {
								geometry.onVerticesChanged(true);
							}
						}
					}
				}
				{
					for(Mesh child: mesh.getChilds()) {
						// Children receive the combined matrix, which may be null, so they then
						// bake only their own transforms.
						transformMesh(child, matrix, sharedVertexDatas);
					}
				}
			} else {
				if(parentMatrix != null) {
					KeyFrameTransform.multiply(animTransforms, parentMatrix, false);
					hasAnimationChanged = true;
				}
			}
			if(hasAnimationChanged) {
				mesh.onAnimationChanged();
			}
		}
	}

	/**
	 * Bakes only top-level meshes whose whole subtree is static; md3 models and their children are
	 * skipped. Shared vertex data is collected once over the whole model.
	 */
	private static final void transformStaticModels(Model model) {
		// Collects over the whole tree because the same vertex data can be referenced from any
		// model level.
		HashSet<VertexData> sharedVertexDatas;

		sharedVertexDatas = new HashSet<VertexData>();
		collectSharedVertexData(model, sharedVertexDatas, new HashSet<VertexData>());
		transformStaticModels(model, sharedVertexDatas);
	}

	private static final void transformStaticModels(Model model, HashSet<VertexData> sharedVertexDatas) {
		if(model.md3) return;
		{
			{
				int i;

				for(i = 0; i < model.getNumLodLevels(); i++) {
					for(Mesh mesh: model.getMeshes(i)) {
						// Each qualifying mesh is baked with a null parent, so model transforms
						// stay in place and only mesh-level transforms reach the vertices.
						if(Optimizer.isStaticMesh(mesh)) {
							transformStaticMesh(mesh, sharedVertexDatas);
						}
					}
				}
			}
			{
				for(Model child: model.getChilds()) {
					transformStaticModels(child, sharedVertexDatas);
				}
			}
		}
	}

	/**
	 * Bakes the mesh's own transform, drops its track and passes the matrix to its children
	 * through `transformMesh`. `isStaticMesh` has already checked the whole subtree, so the
	 * children always take the single-key branch there.
	 */
	private static final void transformStaticMesh(Mesh mesh, HashSet<VertexData> sharedVertexDatas) {
		Mat4x4 matrixBuffer;
		{
			KeyFrame animTransforms;
			boolean hasAnimationChanged;

			matrixBuffer = new Mat4x4();
			animTransforms = mesh.getTransforms();
			// With a null parent, the matrix comes from the mesh transform alone.
			Mat4x4 matrix = Transform.multiply(matrixBuffer, null, mesh.getTransform(new Transform()));
			hasAnimationChanged = animTransforms != null;
			mesh.setTransforms(null);
			if(matrix != null) {
				Array<GeometryData> geometries;
				int s;

				geometries = mesh.getGeometries();
				for(s = 0; s < geometries.size(); s++) {
					GeometryData geometry;
					VertexData vertices;

					geometry = geometries.get(s);
					vertices = geometry.getVertices();
					if(sharedVertexDatas.contains(vertices)) {
						vertices = (VertexData) vertices.clone();
						if(vertices.multiply(matrix)) {
							geometry.onVerticesChanged(true);
						}
						geometry = geometry.with(vertices);
						geometries.set(s, geometry);
					} else {
						if(vertices.multiply(matrix)) {
							geometry.onVerticesChanged(true);
						}
					}
				}
			}
			{
				for(Mesh child: mesh.getChilds()) {
					transformMesh(child, matrix, sharedVertexDatas);
				}
			}
			if(hasAnimationChanged) {
				mesh.onAnimationChanged();
			}
		}
	}

	/**
	 * A mesh is static when it is not linked to a joint, has at most one key, every geometry's
	 * vertex data reports itself static, and every child is static. The `&=` keeps visiting all
	 * children even after one fails.
	 */
	private static final boolean isStaticMesh(Mesh mesh) {
		boolean isStatic;

		{
			KeyFrame animTransforms;

			animTransforms = mesh.getTransforms();
			isStatic = !mesh.isLinkedToJoint() && (animTransforms == null || animTransforms.size() <= 1);
		}
		{
			for(GeometryData geometry: mesh.getGeometries()) {
				isStatic&= geometry.getVertices().isStatic();
			}
		}
		{
			for(Mesh child: mesh.getChilds()) {
				isStatic&= Optimizer.isStaticMesh(child);
			}
		}
		return isStatic;
	}

	/**
	 * Any vertex data met a second time, anywhere in the tree, is added to the shared set.
	 * Identity follows the hash sets' equality of `VertexData`.
	 */
	private static final void collectSharedVertexData(Model model, HashSet<VertexData> sharedVertexDatas, HashSet<VertexData> allVertexDatas) {
		{
			int i;

			for(i = 0; i < model.getNumLodLevels(); i++) {
				for(Mesh mesh: model.getMeshes(i)) {
					collectSharedVertexDataInMesh(mesh, sharedVertexDatas, allVertexDatas);
				}
			}
		}
		{
			for(Model child: model.getChilds()) {
				collectSharedVertexData(child, sharedVertexDatas, allVertexDatas);
			}
		}
	}

	private static final void collectSharedVertexDataInMesh(Mesh mesh, HashSet<VertexData> sharedVertexDatas, HashSet<VertexData> allVertexDatas) {
		{
			for(GeometryData geometry: mesh.getGeometries()) {
				VertexData vertices;

				vertices = geometry.getVertices();
				// The first sighting only records the data; a later sighting marks it shared.
				if(allVertexDatas.contains(vertices)) {
					sharedVertexDatas.add(vertices);
				} else {
					allVertexDatas.add(vertices);
				}
			}
		}
		{
			for(Mesh child: mesh.getChilds()) {
				collectSharedVertexDataInMesh(child, sharedVertexDatas, allVertexDatas);
			}
		}
	}

	/**
	 * Compresses every keyframe track the model owns and returns the summed results of `compress`,
	 * which `optimize` ignores. Joint tracks are converted to `KeyFrameTransform` and morph target
	 * tracks to `KeyFramePercent` once they have been compressed.
	 */
	private static final int countCompressibleKeys(Model model, int compressionLevel) {
		int totalCompressibleKeys;
		{
			// Optimize model animations
			totalCompressibleKeys = countCompressibleKeysInFrame(model.getTransforms(), compressionLevel);
		}
		{
			// Optimize skeleton animations
			Skeleton skeleton;

			skeleton = model.skeleton;
			if(skeleton != null) {
				int m;
				int nm;

				nm = skeleton.getNumMotions();
				// Index -1 stands for the bind pose, so the bind pose and every motion are visited
				// in one loop.
				for(m = -1; m < nm; m++) {
					Joint joints[];
					int j;
					int nj;

					joints = (m < 0 ? skeleton.getBindPose() : skeleton.getMotion(m)).joints;
					nj = joints.length;
					for(j = 0; j < nj; j++) {
						Joint joint;

						joint = joints[j];
						totalCompressibleKeys+= countCompressibleKeysInFrame(joint.keys, compressionLevel);
						// The conversion happens after compression, so the compressed keys are
						// what gets copied into the typed track.
						if(!(joint.keys instanceof KeyFrameTransform)) {
							KeyFrameTransform keys;

							keys = new KeyFrameTransform();
							keys.set(joint.keys);
							joint.keys = keys;
						}
					}
				}
			}
		}
		{
			// Optimize morph motion targets animation
			int nmm;

			nmm = model.getNumMorphMotions();
			for(int i = 0; i < nmm; i++) {
				MorphMotion morphMotion;
				int animCount;
				HashMap<String, KeyFrame> newTargetKeys;

				morphMotion = model.getMorphMotion(i);
				animCount = 0;
				newTargetKeys = new HashMap<String, KeyFrame>();
				// Replacement tracks are collected in a separate map and swapped in after the
				// loop, so the map being iterated is never modified.
				for(Map.Entry<String, KeyFrame> entry: morphMotion.targetKeys.entrySet()) {
					String key;
					KeyFrame targetKeys;

					key = entry.getKey();
					targetKeys = entry.getValue();
					animCount+= countCompressibleKeysInFrame(targetKeys, compressionLevel);
					if(!(targetKeys instanceof KeyFramePercent)) {
						KeyFramePercent percent;

						percent = new KeyFramePercent();
						percent.set(targetKeys);
						targetKeys = percent;
					}
					newTargetKeys.put(key, targetKeys);
				}
				morphMotion.targetKeys.clear();
				morphMotion.targetKeys.putAll(newTargetKeys);
				totalCompressibleKeys+= animCount;
			}
		}
		{
			// Optimize mesh animations
			int lod;
			int lodLevels;

			lodLevels = model.getNumLodLevels();
			for(lod = 0; lod < lodLevels; lod++) {
				for(Mesh mesh: model.getMeshes(lod)) {
					totalCompressibleKeys+= countCompressibleKeysInMesh(mesh, compressionLevel);
				}
			}
		}
		{
			// Optimize each child of the given model
			for(Model child: model.getChilds()) {
				totalCompressibleKeys+= countCompressibleKeys(child, compressionLevel);
			}
		}
		return totalCompressibleKeys;
	}

	private static final int countCompressibleKeysInMesh(Mesh mesh, int compressionLevel) {
		int totalCompressibleKeys;
		{
			// Optimize mesh animations
			totalCompressibleKeys = countCompressibleKeysInFrame(mesh.getTransforms(), compressionLevel);
		}
		{
			// Optimize each child of the given mesh
			for(Mesh child: mesh.getChilds()) {
				totalCompressibleKeys+= countCompressibleKeysInMesh(child, compressionLevel);
			}
		}
		return totalCompressibleKeys;
	}

	/**
	 * A null track counts zero. The exact-equality pass always runs first; a second pass with
	 * tolerances runs only for levels 0 to 2.
	 */
	private static final int countCompressibleKeysInFrame(KeyFrame keyframe, int compressionLevel) {
		int count;

		count = 0;
		if(keyframe == null) return 0;
		count+= keyframe.compress(Optimizer.createCompressorRule(-1));
		if(compressionLevel >= 0) {
			count+= keyframe.compress(Optimizer.createCompressorRule(compressionLevel));
		}
		return count;
	}

	/**
	 * With a negative level, two keys merge only when they are equal. Otherwise tolerances for the
	 * level come from the global `IxleDex` instance. Transforms are judged by `isMerge`, percents
	 * by absolute difference, and boxes, spheres, cylinders and capsules by corner or center
	 * distance plus radius and height differences, all against the position distance. Pairs of
	 * different or other types never merge.
	 */
	private static final KeyFrame.ICompressorRule createCompressorRule(final int compressionLevel) {
		return new KeyFrame.ICompressorRule() {
			@Override
			public final boolean isCompress(IData dataA, IData dataB) {
				if(compressionLevel < 0) {
					return dataA.equals(dataB);
				} else {
					float positionMergeDistance;
					float percentMergeDistance;
					boolean mergeData;

					positionMergeDistance = IxleDex.get().getPositionMergeDistance(compressionLevel);
					percentMergeDistance = IxleDex.get().getPercentMergeDistance(compressionLevel);
					mergeData = false;
					if(dataA instanceof Transform && dataB instanceof Transform) {
						Transform transformA;
						Transform transformB;

						transformA = (Transform) dataA;
						transformB = (Transform) dataB;
						mergeData = IxleDex.get().isMerge(compressionLevel, transformA, transformB);
					} else if(dataA instanceof Percent && dataB instanceof Percent) {
						Percent percentA;
						Percent percentB;

						percentA = (Percent) dataA;
						percentB = (Percent) dataB;
						// For example, 0.50 and 0.52 with a percent distance of 0.05 differ by
						// 0.02 and merge.
						mergeData = MathFunc.abs(percentB.get() - percentA.get()) <= percentMergeDistance;
					} else if(dataA instanceof Box && dataB instanceof Box) {
						Box boxA;
						Box boxB;

						boxA = (Box) dataA;
						boxB = (Box) dataB;
						mergeData = boxA.getMin().distance(boxB.getMin()) <= positionMergeDistance && boxA.getMax().distance(boxB.getMax()) <= positionMergeDistance;
					} else if(dataA instanceof Sphere && dataB instanceof Sphere) {
						Sphere sphereA;
						Sphere sphereB;
						Vec3 centerA;
						Vec3 centerB;

						sphereA = (Sphere) dataA;
						sphereB = (Sphere) dataB;
						centerA = new Vec3();
						centerB = new Vec3();
						mergeData = sphereA.getCenter(centerA).distance(sphereB.getCenter(centerB)) <= positionMergeDistance && MathFunc.abs(sphereA.getRadius() - sphereB.getRadius()) <= positionMergeDistance;
					} else if(dataA instanceof Cylinder && dataB instanceof Cylinder) {
						Cylinder cylinderA;
						Cylinder cylinderB;
						Vec3 centerA;
						Vec3 centerB;

						cylinderA = (Cylinder) dataA;
						cylinderB = (Cylinder) dataB;
						centerA = new Vec3();
						centerB = new Vec3();
						mergeData = cylinderA.getCenter(centerA).distance(cylinderB.getCenter(centerB)) <= positionMergeDistance && MathFunc.abs(cylinderA.getRadius() - cylinderB.getRadius()) <= positionMergeDistance && MathFunc.abs(cylinderA.getHeight() - cylinderB.getHeight()) <= positionMergeDistance;
					} else if(dataA instanceof Capsule && dataB instanceof Capsule) {
						Capsule capsuleA;
						Capsule capsuleB;
						Vec3 centerA;
						Vec3 centerB;

						capsuleA = (Capsule) dataA;
						capsuleB = (Capsule) dataB;
						centerA = new Vec3();
						centerB = new Vec3();
						mergeData = capsuleA.getCenter(centerA).distance(capsuleB.getCenter(centerB)) <= positionMergeDistance && MathFunc.abs(capsuleA.getRadius() - capsuleB.getRadius()) <= positionMergeDistance && MathFunc.abs(capsuleA.getHeight() - capsuleB.getHeight()) <= positionMergeDistance;
					}
					return mergeData;
				}
			}
		};
	}

	/**
	 * Walks every LOD mesh list and child model, pruning vertex attributes per geometry.
	 */
	private static void removeUnusedVertexData(Model model, boolean removeUnusedShaderAttributes) {
		int mIndex;

		for(mIndex = 0; mIndex < model.getNumLodLevels(); mIndex++) {
			for(Mesh mesh: model.getMeshes(mIndex)) {
				Optimizer.removeUnusedVertexDataInMesh(model, mesh, removeUnusedShaderAttributes);
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.removeUnusedVertexData(child, removeUnusedShaderAttributes);
		}
	}

	/**
	 * Decides per geometry which vertex attributes the material or shader can read. It clears each
	 * unread attribute on the base vertex data, every morph frame and every morph target alike, so
	 * all of them keep the same layout. `onVerticesChanged(false)` is raised only if an attribute
	 * was actually present.
	 */
	private static void removeUnusedVertexDataInMesh(Model model, Mesh mesh, boolean removeUnusedShaderAttributes) {
		for(GeometryData geometry: mesh.getGeometries()) {
			VertexData vertices;
			IMaterial material;
			Shader shader;
			boolean hasMaps;
			boolean hasLightmap;
			boolean hasChanged;
			boolean removeNormals;
			boolean removeColors;
			boolean removeTangents;
			MaterialStandard stdMaterial;
			Material shaderMaterial;

			vertices = geometry.getVertices();
			material = model.getMaterial(geometry.getMaterialKey());
			shader = null;
			{
				IMaterial geometryMaterial;
				ISurface surface;

				geometryMaterial = geometry.getMaterial();
				// The compiled shader comes from the geometry's own material, through its surface
				// named "surface". The maps below come from the model's material for the
				// geometry's key.
				if(geometryMaterial != null && (surface = geometryMaterial.getSurface("surface")) != null) {
					shader = surface.getSurfaceShader(geometry, -1, -1);
				}
			}
			hasMaps = false;
			hasLightmap = false;
			// A null model material has no maps, so both texture coordinate sets are dropped.
			if(material != null) {
				for(ISurface surface: material.getSurfaces()) {
					MapList mapList;

					mapList = surface.getMapList();
					hasMaps|= !mapList.isEmpty();
					hasLightmap|= mapList.get(com.ixledex.material.Map.MapType.Lightmap) != null;
				}
			}
			hasChanged = false;
			if(!hasMaps) {
				hasChanged|= vertices.texCoords != null;
				vertices.texCoords = null;
				if(vertices.hasMorphing()) {
					for(VertexData frame: vertices.morph.getFrameVertexDatas()) {
						hasChanged|= frame.texCoords != null;
						frame.texCoords = null;
					}
				}
				if(vertices.hasMorphTargets()) {
					for(VertexData target: vertices.morphTargets.getTargetVertexDatas()) {
						hasChanged|= target.texCoords != null;
						target.texCoords = null;
					}
				}
			}
			if(!hasLightmap) {
				hasChanged|= vertices.texCoords2 != null;
				vertices.texCoords2 = null;
				if(vertices.hasMorphing()) {
					for(VertexData frame: vertices.morph.getFrameVertexDatas()) {
						hasChanged|= frame.texCoords2 != null;
						frame.texCoords2 = null;
					}
				}
				if(vertices.hasMorphTargets()) {
					for(VertexData target: vertices.morphTargets.getTargetVertexDatas()) {
						hasChanged|= target.texCoords2 != null;
						target.texCoords2 = null;
					}
				}
			}
			// Class checks are exact, so subclasses of either material type fall into the last
			// branch, where every optional attribute is a candidate for removal.
			stdMaterial = material != null && material.getClass() == MaterialStandard.class ? (MaterialStandard) material : null;
			shaderMaterial = material != null && material.getClass() == Material.class ? (Material) material : null;
			if(stdMaterial != null) {
				// A standard material keeps normals only when its default surface receives light;
				// colors and tangents are always candidates.
				removeNormals = !stdMaterial.getSurfaceDefault().isReceiveLight();
				removeColors = true;
				removeTangents = true;
			} else if(shaderMaterial != null) {
				removeNormals = true;
				removeColors = true;
				removeTangents = true;
				// A shader material keeps an attribute if any surface's shader has that input
				// active; surfaces without a shader do not count.
				for(ISurface surface: shaderMaterial.getSurfaces()) {
					MaterialShader materialShader;

					materialShader = surface.getShader();
					if(materialShader != null) {
						removeNormals&= !materialShader.isInputActive(ShaderIn.normal);
						removeColors&= !materialShader.isInputActive(ShaderIn.color);
						removeTangents&= !materialShader.isInputActive(ShaderIn.tangent);
					}
				}
			} else {
				removeNormals = true;
				removeColors = true;
				removeTangents = true;
			}
			// An attribute that the compiled shader binds at a non-negative location is kept,
			// whatever the material checks decided.
			if(shader != null) {
				removeNormals&= shader.getAttributeLocation(ShaderIn.normal) < 0;
				removeColors&= shader.getAttributeLocation(ShaderIn.color) < 0;
				removeTangents&= shader.getAttributeLocation(ShaderIn.tangent) < 0;
			}
			// Without a shader, the normals, colors and tangents are only removed when asked for
			if(removeUnusedShaderAttributes || shader != null) {
				if(removeNormals) {
					hasChanged|= vertices.normals != null;
					vertices.normals = null;
					if(vertices.hasMorphing()) {
						for(VertexData frame: vertices.morph.getFrameVertexDatas()) {
							hasChanged|= frame.normals != null;
							frame.normals = null;
						}
					}
					if(vertices.hasMorphTargets()) {
						for(VertexData target: vertices.morphTargets.getTargetVertexDatas()) {
							hasChanged|= target.normals != null;
							target.normals = null;
						}
					}
				}
				if(removeColors) {
					hasChanged|= vertices.colors != null;
					vertices.colors = null;
					if(vertices.hasMorphing()) {
						for(VertexData frame: vertices.morph.getFrameVertexDatas()) {
							hasChanged|= frame.colors != null;
							frame.colors = null;
						}
					}
					if(vertices.hasMorphTargets()) {
						for(VertexData target: vertices.morphTargets.getTargetVertexDatas()) {
							hasChanged|= target.colors != null;
							target.colors = null;
						}
					}
				}
				if(removeTangents) {
					hasChanged|= vertices.tangents != null;
					vertices.tangents = null;
					if(vertices.hasMorphing()) {
						for(VertexData frame: vertices.morph.getFrameVertexDatas()) {
							hasChanged|= frame.tangents != null;
							frame.tangents = null;
						}
					}
					if(vertices.hasMorphTargets()) {
						for(VertexData target: vertices.morphTargets.getTargetVertexDatas()) {
							hasChanged|= target.tangents != null;
							target.tangents = null;
						}
					}
				}
			}
			if(hasChanged) {
				geometry.onVerticesChanged(false);
			}
		}
		for(Mesh child: mesh.getChilds()) {
			Optimizer.removeUnusedVertexDataInMesh(model, child, removeUnusedShaderAttributes);
		}
	}

	/**
	 * Walks every LOD mesh list and child model, enabling tangents where the materials need them.
	 */
	private static void enableTangents(Model model) {
		int mIndex;
		int mNumLevels;

		mNumLevels = model.getNumLodLevels();
		for(mIndex = 0; mIndex < mNumLevels; mIndex++) {
			Array<Mesh> meshes;

			meshes = model.getMeshes(mIndex);
			for(Mesh mesh: meshes) {
				Optimizer.enableTangentsInMesh(model, mesh);
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.enableTangents(child);
		}
	}

	/**
	 * Builds one flag per geometry, in geometry order: true when any surface of the geometry's
	 * material has a normal or height map. `useTangents` is called only if at least one flag is
	 * set, and children are handled recursively.
	 */
	private static void enableTangentsInMesh(Model model, Mesh mesh) {
		int i;
		int n;
		int s;
		boolean[] normalMapEnabled;
		IMaterial material;
		MapList mapList;
		Array<GeometryData> geometries;
		boolean isTangentEnabled;

		n = mesh.getNumGeometries();
		isTangentEnabled = false;
		normalMapEnabled = new boolean[n];
		geometries = mesh.getGeometries();
		for(i = 0; i < n; i++) {
			GeometryData geometry;

			geometry = geometries.get(i);
			material = model.getMaterial(geometry.getMaterialKey());
			if(material != null) {
				for(ISurface surface: material.getSurfaces()) {
					mapList = surface.getMapList();
					if(mapList.get(com.ixledex.material.Map.MapType.Normal) != null || mapList.get(com.ixledex.material.Map.MapType.Height) != null) {
						normalMapEnabled[i] = true;
						isTangentEnabled = true;
					}
				}
			}
		}
		if(isTangentEnabled) {
			mesh.useTangents(normalMapEnabled);
		}
		for(s = 0; s < mesh.getChilds().size(); s++) {
			Mesh child;

			child = mesh.getChilds().get(s);
			Optimizer.enableTangentsInMesh(model, child);
		}
	}

	/**
	 * Walks every LOD mesh list and child model, removing morph targets from each geometry.
	 */
	private static void removeMorphTargets(Model model) {
		int mIndex;
		int mNumLevels;

		mNumLevels = model.getNumLodLevels();
		for(mIndex = 0; mIndex < mNumLevels; mIndex++) {
			Array<Mesh> meshes;

			meshes = model.getMeshes(mIndex);
			for(Mesh mesh: meshes) {
				Optimizer.removeMorphTargetsInMesh(model, mesh);
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.removeMorphTargets(child);
		}
	}

	/**
	 * Drops the morph targets of each geometry that has them and announces the change with
	 * `onVerticesChanged(true)`.
	 */
	private static void removeMorphTargetsInMesh(Model model, Mesh mesh) {
		for(GeometryData geometry: mesh.getGeometries()) {
			VertexData vertices;

			vertices = geometry.getVertices();
			if(vertices.hasMorphTargets()) {
				vertices.morphTargets = null;
				geometry.onVerticesChanged(true);
			}
		}
		for(Mesh child: mesh.getChilds()) {
			Optimizer.removeMorphTargetsInMesh(model, child);
		}
	}

	/**
	 * Marks each bind-pose joint that some skinned vertex weights with a non-zero weight, or that
	 * a mesh links to by name. It filters the skeleton only when at least one joint stays
	 * unmarked. For example, with five joints, weights on joints 0 and 2 and a mesh linked to
	 * joint 4, three joints are kept, and the filter receives true, false, true, false, true.
	 */
	private static void filterUnusedSkeletonJoints(Model model) {
		if(model.skeleton != null) {
			HashSet<Mesh> allMeshes;
			HashSet<GeometryData> allGeometries;
			HashSet<VertexData> allVertexData;
			boolean[] joints;

			allMeshes = Utils.listMeshes(model, -1, false);
			allGeometries = Utils.listGeometryDatas(allMeshes);
			allVertexData = Utils.listVertexDatas(allGeometries);
			joints = new boolean[model.skeleton.getBindPose().getNumJoints()];
			{
				for(VertexData vertices: allVertexData) {
					if(vertices.hasSkinning()) {
						SkinVertices skinVertices;
						int v;
						int vl;

						skinVertices = vertices.skin.skinVertices;
						vl = skinVertices.length;
						for(v = 0; v < vl; v++) {
							int i;

							for(i = 0; i < 4; i++) {
								if(skinVertices.getWeight(v, i) != 0.0f) {
									// Each vertex holds four influences; the matrix ID indexes the
									// bind-pose joint array directly.
									joints[skinVertices.getMatrixID(v, i)] = true;
								}
							}
						}
					}
				}
			}
			{
				for(Mesh mesh: allMeshes) {
					if(mesh.isLinkedToJoint()) {
						int jointID;

						jointID = model.skeleton.jointNameToID(mesh.getLinkToJoint());
						// A link name that does not resolve to a joint marks nothing.
						if(jointID >= 0) {
							joints[jointID] = true;
						}
					}
				}
			}
			{
				int filteredCount;

				filteredCount = 0;
				for(boolean keepJoint: joints) {
					if(keepJoint) filteredCount++;
				}
				if(filteredCount < joints.length) {
					model.skeleton.filter(model, joints);
				}
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.filterUnusedSkeletonJoints(child);
		}
	}

	/**
	 * Normalizes the keys of the bind pose, every skeleton motion and every mesh track in the
	 * tree; model-level tracks are not touched.
	 */
	private static void normalizeKeys(Model model) {
		Skeleton skeleton;

		skeleton = model.skeleton;
		if(skeleton != null) {
			int n;

			n = skeleton.getNumMotions();
			for(int i = -1; i < n; i++) {
				Joint joints[];

				joints = (i < 0 ? skeleton.getBindPose() : skeleton.getMotion(i)).joints;
				for(int m = 0, ml = joints.length; m < ml; m++) {
					Optimizer.normalizeKeyFrame(joints[m].keys);
				}
			}
		}
		{
			int mIndex;
			int mNumLevels;

			mNumLevels = model.getNumLodLevels();
			for(mIndex = 0; mIndex < mNumLevels; mIndex++) {
				Array<Mesh> meshes;

				meshes = model.getMeshes(mIndex);
				for(Mesh mesh: meshes) {
					Optimizer.normalizeMeshKeys(mesh);
				}
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.normalizeKeys(child);
		}
	}

	private static void normalizeMeshKeys(Mesh mesh) {
		KeyFrame<Transform> keys;

		keys = mesh.getTransforms();
		if(keys != null) {
			Optimizer.normalizeKeyFrame(keys);
		}
		for(Mesh child: mesh.getChilds()) {
			Optimizer.normalizeMeshKeys(child);
		}
	}

	/**
	 * Drops a key's scale when it is within 0.01 of one. For example, a scale of (1.004, 1, 0.998)
	 * is about 0.0045 away from one and is dropped, while (1.02, 1, 1) is kept. Every key that had
	 * scale is written back.
	 */
	private static void normalizeKeyFrame(KeyFrame<Transform> transforms) {
		Vec3 scale;

		scale = new Vec3();
		for(int i = 0; i < transforms.size(); i++) {
			Transform data;

			data = transforms.getValueAt(i);
			if(data.hasScale()) {
				data.getScale(scale);
				if(scale.distance(Vec3.ONE) < 0.01f) {
					data.setScale(null);
				}
				transforms.setValueAt(i, data);
			}
		}
	}

	/**
	 * Only models with a skeleton are processed, but children are visited either way.
	 */
	private static void optimizeSingleJointVertices(Model model) {
		final Skeleton skeleton = model.skeleton;
		if(model.skeleton != null) {
			for(int mIndex = 0, mNumLevels = model.getNumLodLevels(); mIndex < mNumLevels; mIndex++) {
				for(Mesh mesh: model.getMeshes(mIndex)) {
					Optimizer.assignSingleJointMeshes(skeleton, mesh);
				}
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.optimizeSingleJointVertices(child);
		}
	}

	/**
	 * Children are handled first, so the child meshes created here are not examined again. Joints
	 * are collected from influences with positive weight. A mesh whose geometries use at most one
	 * joint in total loses its skin and links to that joint. Otherwise, geometries that each use
	 * at most one joint move into new child meshes, one per joint, with their skin removed. For
	 * example, A and B on {3} and C on {1, 5} send A and B to "jointlink-3" and leave C skinned.
	 */
	private static void assignSingleJointMeshes(Skeleton skeleton, Mesh mesh) {
		for(Mesh child: mesh.getChilds()) {
			Optimizer.assignSingleJointMeshes(skeleton, child);
		}
		final HashSet<Integer> allJointIds = new HashSet<Integer>();
		final HashMap<Integer, Array<GeometryData>> jointIdToGeometries = new HashMap<Integer, Array<GeometryData>>();
		for(GeometryData geometry: mesh.getGeometries()) {
			final VertexData vertices = geometry.getVertices();
			if(vertices.hasSkinning()) {
				final HashSet<Integer> jointIds = new HashSet<Integer>();
				for(int vId = 0; vId < vertices.skin.skinVertices.length; vId++) {
					for(int i = 0; i < 4; i++) {
						if(vertices.skin.skinVertices.getWeight(vId, i) > 0f) {
							jointIds.add(vertices.skin.skinVertices.getMatrixID(vId, i));
						}
					}
				}
				allJointIds.addAll(jointIds);
				final int numJoints = jointIds.size();
				if(numJoints == 0 || numJoints == 1) {
					// -1 groups skinned geometries whose weights are all zero; their mesh gets no
					// joint link.
					final int jointId = numJoints == 0 ? -1 : jointIds.iterator().next();
					Array<GeometryData> geometryArray = jointIdToGeometries.get(jointId);
					if(geometryArray == null) {
						geometryArray = new Array<GeometryData>();
						jointIdToGeometries.put(jointId, geometryArray);
					}
					geometryArray.add(geometry);
				}
			}
		}
		final int numJoints = allJointIds.size();
		if(numJoints == 0 || numJoints == 1) {
			// Every geometry loses its skin here, including any that had none.
			for(GeometryData geometry: mesh.getGeometries()) {
				geometry.getVertices().skin = null;
				geometry.onVerticesChanged(true);
			}
			if(numJoints == 1) {
				final int jointId = allJointIds.iterator().next();
				final Joint joint = skeleton.getBindPose().joints[jointId];
				mesh.setLinkToJoint(joint.getName());
			}
		} else {
			if(jointIdToGeometries.size() > 0) {
				for(Map.Entry<Integer, Array<GeometryData>> entry: jointIdToGeometries.entrySet()) {
					final int jointId = entry.getKey();
					final Mesh linkedMesh = new Mesh();
					linkedMesh.name = "jointlink-" + jointId;
					for(GeometryData geometry: entry.getValue()) {
						mesh.removeGeometry(geometry);
						linkedMesh.addGeometry(geometry);
						geometry.getVertices().skin = null;
						geometry.onVerticesChanged(true);
					}
					mesh.addChild(linkedMesh);
					// The group for -1 becomes an unlinked child mesh.
					if(jointId >= 0) {
						final Joint joint = skeleton.getBindPose().joints[jointId];
						linkedMesh.setLinkToJoint(joint.getName());
					}
				}
			}
		}
	}

	/**
	 * A model with meshes keeps its skeleton only while some mesh links to a joint or some vertex
	 * data is skinned; otherwise the skeleton and skin matrices are cleared. A model with no
	 * meshes keeps its skeleton, and children are checked on their own.
	 */
	private static final void removeUnusedSkeleton(Model model) {
		HashSet<Mesh> allMeshes;
		if(!(allMeshes = Utils.listMeshes(model, -1, false)).isEmpty()) {
			boolean isUsingSkeleton;
			isUsingSkeleton = false;
			for(Mesh mesh: allMeshes) {
				if(mesh.isLinkedToJoint()) {
					isUsingSkeleton = true;
					break;
				}
			}
			if(!isUsingSkeleton) {
				HashSet<GeometryData> allGeometries;
				HashSet<VertexData> allVertexData;
				allGeometries = Utils.listGeometryDatas(allMeshes);
				allVertexData = Utils.listVertexDatas(allGeometries);
				for(VertexData vertices: allVertexData) {
					if(vertices.hasSkinning()) {
						isUsingSkeleton = true;
						break;
					}
				}
			}
			if(!isUsingSkeleton) {
				model.skeleton = null;
				model.skinMatrices = null;
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.removeUnusedSkeleton(child);
		}
	}

	/**
	 * Clears the animation list of any model with nothing to animate: no skeleton, no model or
	 * mesh track with more than one key, and no morphing or morph targets. An `md3` model returns
	 * at once, so its subtree is not checked.
	 */
	private static final void removeUnusedAnimations(Model model) {
		if(model.md3) return;
		KeyFrame animTransforms;
		boolean isAnimated;

		animTransforms = model.getTransforms();
		isAnimated = false;
		if(model.skeleton != null || (animTransforms != null && animTransforms.size() > 1)) {
			isAnimated = true;
		} else {
			HashSet<Mesh> allMeshes;
			HashSet<GeometryData> allGeometries;
			HashSet<VertexData> allVertexData;

			allMeshes = Utils.listMeshes(model, -1, false);
			for(Mesh mesh: allMeshes) {
				animTransforms = mesh.getTransforms();
				if(animTransforms != null && animTransforms.size() > 1) {
					isAnimated = true;
					break;
				}
			}
			if(!isAnimated) {
				allGeometries = Utils.listGeometryDatas(allMeshes);
				allVertexData = Utils.listVertexDatas(allGeometries);
				for(VertexData vertices: allVertexData) {
					if(vertices.hasMorphing() || vertices.hasMorphTargets()) {
						isAnimated = true;
						break;
					}
				}
			}
			if(!isAnimated) {
				model.getAnimationContext().setAnimation(null);
				while(model.getNumAnimations() > 0) {
					model.removeAnimation(0);
				}
			}
		}
		for(Model child: model.getChilds()) {
			Optimizer.removeUnusedAnimations(child);
		}
	}

	/**
	 * Detaches all children and flattens each one first, so the merge works bottom-up. A non-`md3`
	 * child without keys hands its meshes, LOD by LOD, and its own children up to this model and
	 * then disappears. Other children are reattached. In `optimize` this runs after the transform
	 * bake, so fully baked children no longer carry tracks.
	 */
	private static Model flattenModelHierarchy(Model model) {
		KeyFrame animTransforms;

		// The loop runs over the detached children; the model starts this loop with none.
		for(Model child: model.setChilds(null)) {
			child = Optimizer.flattenModelHierarchy(child);
			animTransforms = child.getTransforms();
			if((!child.md3 && (animTransforms == null || animTransforms.isEmpty()))) {
				for(int i = 0; i < child.getNumLodLevels(); i++) {
					for(Mesh mesh: child.getMeshes(i)) {
						model.addMesh(i, mesh);
					}
				}
				for(Model grandChild: child.setChilds(null)) {
					model.addChild(grandChild);
				}
			} else {
				model.addChild(child);
			}
		}
		return model;
	}

	/**
	 * Rebuilds each LOD list from the flattened meshes, then repeats this for every child model.
	 */
	private static final Model flattenMeshHierarchy(Model model) {
		{
			int mIndex;
			int mNumLevels;

			mNumLevels = model.getNumLodLevels();
			for(mIndex = 0; mIndex < mNumLevels; mIndex++) {
				Array<Mesh> meshes;
				Array<Mesh> newMeshes;

				meshes = model.getMeshes(mIndex);
				newMeshes = new Array<Mesh>(meshes.size());
				for(Mesh mesh: meshes) {
					Optimizer.flattenMesh(newMeshes, mesh);
				}
				model.setMeshes(mIndex, newMeshes);
			}
		}
		{
			for(Model child: model.getChilds()) {
				Optimizer.flattenMeshHierarchy(child);
			}
		}
		return model;
	}

	/**
	 * First flattens each child into this mesh's emptied child list, so untracked grandchildren
	 * rise one level. If this mesh then has children and no keys, those children are appended to
	 * the caller's list ahead of it, with empty ones skipped. Finally the mesh itself is appended
	 * unless its whole subtree is empty. Meshes with keys keep their children.
	 */
	private static final void flattenMesh(Array<Mesh> newMeshes, Mesh mesh) {
		boolean isTransformed;
		{
			for(Mesh child: mesh.setChilds(null)) {
				Optimizer.flattenMesh(mesh.getChilds(), child);
			}
		}
		isTransformed = mesh.getNumChilds() > 0;
		if(isTransformed) {
			KeyFrame<Transform> animTransform;

			animTransform = mesh.getTransforms();
			isTransformed = animTransform == null || animTransform.isEmpty();
		}
		if(isTransformed) {
			for(Mesh child: mesh.setChilds(null)) {
				if(Optimizer.isEmptyMesh(child)) continue;
				newMeshes.add(child);
			}
		}
		if(!Optimizer.isEmptyMesh(mesh)) {
			newMeshes.add(mesh);
		}
	}

	/**
	 * True only if no geometry exists anywhere in the subtree.
	 */
	private static final boolean isEmptyMesh(Mesh mesh) {
		if(mesh.getNumGeometries() != 0) return false;
		for(Mesh child: mesh.getChilds()) {
			if(!Optimizer.isEmptyMesh(child)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges the meshes of every LOD list and of every child model.
	 */
	private static void mergeMeshesPerMaterialInModel(Model model) {
		{
			for(int lod = 0; lod < model.getNumLodLevels(); lod++) {
				Array<Mesh> localMeshes;

				localMeshes = model.getMeshes(lod);
				Optimizer.mergeMeshesPerMaterial(localMeshes);
			}
		}
		{
			for(Model child: model.getChilds()) {
				Optimizer.mergeMeshesPerMaterialInModel(child);
			}
		}
	}

	/**
	 * Moves every geometry without morph animation or morph targets out of each mesh without keys,
	 * then groups the moved geometries by material, attribute layout, tangent orientation and
	 * joint link. Each group becomes one new mesh appended to the list. The emptied source meshes
	 * stay in place for the empty-object pass. Numbering follows the hash map's iteration order,
	 * and restarts at 0 for each list.
	 */
	private static void mergeMeshesPerMaterial(Array<Mesh> localMeshes) {
		if(!localMeshes.isEmpty()) {
			MeshGroups meshGroups;
			{
				meshGroups = new MeshGroups();
				for(Mesh mesh: localMeshes) {
					KeyFrame keyFrame;
					boolean mergeMesh;

					keyFrame = mesh.getTransforms();
					mergeMesh = keyFrame == null || keyFrame.isEmpty();
					if(mergeMesh) {
						boolean isSingleMesh;

						isSingleMesh = mesh.getNumGeometries() == 1;
						// Backwards, because each qualifying geometry is removed from the mesh
						// during the loop.
						for(int s = mesh.getGeometries().size() - 1; s >= 0; s--) {
							GeometryData geometryData;

							geometryData = mesh.getGeometries().get(s);
							mergeMesh = geometryData.getFaceData().getVertices().hasMorphing() || geometryData.getFaceData().getVertices().hasMorphTargets() ? false : true;
							if(mergeMesh) {
								// A source name is carried only from a mesh that held a single
								// geometry.
								final String name = isSingleMesh ? mesh.name : null;
								meshGroups.add(name, mesh.getLinkToJoint(), geometryData);
								mesh.removeGeometry(geometryData);
							}
						}
					}
				}
			}
			{
				for(Map.Entry<GeometryKey, Array<NamedGeometry>> entry: meshGroups.groups.entrySet()) {
					GeometryKey key;
					Array<NamedGeometry> geometries;
					NamedGeometry geom;
					Mesh newMesh;
					GeometryData newGeometry;
					int count;

					key = entry.getKey();
					geometries = entry.getValue();
					geom = geometries.get(0);
					newMesh = new Mesh();
					newGeometry = null;
					newMesh.name = "merged-" + meshGroups.nextMeshId++;
					newMesh.setLinkToJoint(key.linkToJoint);
					count = geometries.size() == 1 ? 1 : 0;
					// A group of one reuses its geometry unchanged and keeps its source name when
					// there is one.
					if(count != 0) {
						if(geom.name != null) {
							newMesh.name = geom.name;
						}
						newGeometry = geom.geometry;
					} else {
						newGeometry = MeshGroups.mergeGeometries(geometries, key);
					}
					newMesh.addGeometry(newGeometry);
					localMeshes.add(newMesh);
				}
			}
		}
		{
			// Also visits the new merged meshes, which have no children.
			for(Mesh child: localMeshes) {
				Optimizer.mergeMeshesPerMaterial(child.getChilds());
			}
		}
	}

	/**
	 * Trims unreferenced vertices from every LOD mesh list and child model.
	 */
	private static void trimUnusedVertices(Model model) {
		{
			for(int lod = 0; lod < model.getNumLodLevels(); lod++) {
				for(Mesh mesh: model.getMeshes(lod)) {
					trimUnusedVerticesInMesh(mesh);
				}
			}
		}
		{
			for(Model child: model.getChilds()) {
				trimUnusedVertices(child);
			}
		}
	}

	/**
	 * For each geometry, marks the vertices referenced by the three indices of any face. If some
	 * vertex is unreferenced, it compacts the vertex data, renumbers the faces and replaces the
	 * geometry, carrying over the tangent orientation.
	 */
	private static void trimUnusedVerticesInMesh(Mesh mesh) {
		Array<GeometryData> geometries;
		int s;
		int geoCount;

		geometries = mesh.getGeometries();
		for(s = 0, geoCount = geometries.size(); s < geoCount; s++) {
			GeometryData geometryOrig;
			GeometryData geometry;

			geometryOrig = geometries.get(s);
			geometry = geometryOrig;
			{
				GeometryData newGeom;
				FaceData faceDatas;
				Faces faces;
				VertexData vertices;
				boolean referencedVertices[];
				int usedVertexCount;
				int maxFaceCount;
				int i;
				int j;
				int v;
				int id;

				{
					newGeom = geometry;
				}
				faceDatas = newGeom.getFaceData();
				faces = faceDatas.faces;
				vertices = faceDatas.getVertices();
				maxFaceCount = faces.getNumFaces();
				{
					referencedVertices = new boolean[vertices.getNumVertices()];
					usedVertexCount = 0;
				}
				{
					int[] iVertices = new int[3];

					for(i = 0; i < maxFaceCount; i++) {
						faces.get(i, iVertices);
						for(j = 0; j < 3; j++) {
							v = iVertices[j];
							if(!referencedVertices[v]) {
								referencedVertices[v] = true;
								usedVertexCount++;
							}
						}
					}
				}
				// A table maps kept vertices to consecutive new indices and dropped ones to -1.
				// For example, five vertices of which only index 1 is unused map to 0, -1, 1, 2,
				// 3, and four vertices are kept. Faces only reference marked vertices, so -1 never
				// reaches a face.
				if(usedVertexCount < vertices.getNumVertices()) {
					int[] verticesTranslationTable;
					Faces newFaces;
					VertexData newVertices;

					verticesTranslationTable = new int[vertices.getNumVertices()];
					id = 0;
					for(i = 0; i < verticesTranslationTable.length; i++) {
						if(referencedVertices[i]) {
							verticesTranslationTable[i] = id++;
						} else {
							verticesTranslationTable[i] = -1;
						}
					}
					{
						newFaces = new Faces(maxFaceCount);
						{
							int[] iVertices = new int[3];

							for(i = 0; i < maxFaceCount; i++) {
								faces.get(i, iVertices);
								for(j = 0; j < 3; j++) {
									iVertices[j] = verticesTranslationTable[iVertices[j]];
								}
								newFaces.set(i, iVertices);
							}
						}
					}
					newVertices = vertices.trim(referencedVertices, usedVertexCount);
					{
						FaceData newFaceDatas;

						newFaceDatas = new FaceData(newFaces, newVertices);
						newFaceDatas.tangentOrientation = faceDatas.tangentOrientation;
						newGeom = geometry.with(newFaceDatas);
					}
				}
				geometry = newGeom;
			}
			// Only slots whose geometry was rebuilt are written back.
			if(geometryOrig != geometry) {
				geometries.set(s, geometry);
			}
		}
		for(Mesh child: mesh.getChilds()) {
			trimUnusedVerticesInMesh(child);
		}
	}

	/**
	 * Geometries with equal keys share a material key, the presence of texture coordinates, second
	 * texture coordinates, normals and skinning, a tangent orientation and a joint link, so their
	 * data can be concatenated.
	 */
	static final class GeometryKey {
		private final int tangentOrientation;
		private final String linkToJoint;
		private final int hash;
		private final Object material;
		private final boolean hasTexCoords;
		private final boolean hasTexCoords2;
		private final boolean hasNormals;
		private final boolean hasSkinning;

		public GeometryKey(Object material, boolean hasTexCoords, boolean hasTexCoords2, boolean hasNormals, boolean hasSkinning, int tangentOrientation, String linkToJoint) {
			this.material = material;
			this.hasTexCoords = hasTexCoords;
			this.hasTexCoords2 = hasTexCoords2;
			this.hasNormals = hasNormals;
			this.hasSkinning = hasSkinning;
			this.tangentOrientation = tangentOrientation;
			this.linkToJoint = linkToJoint;
			{
				long value;

				// Each step computes value = 32 * value + the field's hash, wrapping in a long.
				// The result is folded to an int by XOR with its upper half. A null joint link
				// adds no step, and `equals` treats two null links as equal.
				value = 1L;
				value += 31L * value + (this.material == null ? 0 : this.material.hashCode());
				value += 31L * value + (this.hasTexCoords ? 1 : 0);
				value += 31L * value + (this.hasTexCoords2 ? 1 : 0);
				value += 31L * value + (this.hasNormals ? 1 : 0);
				value += 31L * value + (this.hasSkinning ? 1 : 0);
				value += 31L * value + this.tangentOrientation;
				if(linkToJoint != null) {
					value += 31L * value + (this.linkToJoint.hashCode());
				}
				this.hash = (int) (value ^ value >> 32);
			}
		}

		@Override
		public final int hashCode() {
			return hash;
		}

		@Override
		public final boolean equals(Object object) {
			GeometryKey other;

			if(this == object) return true;
			if(object == null ||
					getClass() != object.getClass()) return false;
			other = (GeometryKey) object;
			if(!Objects.equals(material, other.material)) return false;
			if(hasTexCoords != other.hasTexCoords) return false;
			if(hasTexCoords2 != other.hasTexCoords2) return false;
			if(hasNormals != other.hasNormals) return false;
			if(hasSkinning != other.hasSkinning) return false;
			if(tangentOrientation != other.tangentOrientation) return false;
			if(!Objects.equals(linkToJoint, other.linkToJoint)) return false;
			return true;
		}
	}

	/**
	 * Pairs a geometry with the name of its source mesh, or null when that mesh held several
	 * geometries.
	 */
	static final class NamedGeometry {
		final String name;
		final GeometryData geometry;

		public NamedGeometry(String name, GeometryData geometry) {
			this.name = name;
			this.geometry = geometry;
		}
	}

	/**
	 * Collects geometries into groups by `GeometryKey`; `nextMeshId` numbers the meshes built from
	 * one list.
	 */
	static final class MeshGroups {
		final HashMap<GeometryKey, Array<NamedGeometry>> groups;
		int nextMeshId = 0;

		public MeshGroups() {
			groups = new HashMap<GeometryKey, Array<NamedGeometry>>();
		}

		/**
		 * The key is built from what the vertex data currently holds, so it has to be read before
		 * the geometry's data changes.
		 */
		public final void add(String name, String linkToJoint, GeometryData geometry) {
			final Object materialKey = geometry.getMaterialKey();
			final VertexData vData = geometry.getVertices();
			final boolean hasTex = vData.hasTexCoords();
			final boolean hasTex2 = vData.hasTexCoords2();
			final boolean hasNormals = vData.hasNormals();
			final boolean hasSkinning = vData.hasSkinning();
			final GeometryKey key = new GeometryKey(materialKey, hasTex, hasTex2, hasNormals, hasSkinning, geometry.getFaceData().tangentOrientation, linkToJoint);
			Array<NamedGeometry> geometries = groups.get(key);
			if(geometries == null) {
				geometries = new Array<NamedGeometry>();
				groups.put(key, geometries);
			}
			geometries.add(new NamedGeometry(name, geometry));
		}

		/**
		 * Concatenates a group's positions, both texture coordinate sets, normals and skin into
		 * one vertex data; only these attributes are carried over. Face indices are shifted by
		 * each geometry's position offset. The result copies the first geometry's other properties
		 * through `with`, then is made visible, not culled, and without a drawn bounding volume.
		 */
		static GeometryData mergeGeometries(Array<NamedGeometry> geometries, GeometryKey key) {
			final Faces newFaces;
			final VertexData newVDatas;
			final int[] iFaceIn;
			final int[] iFace;
			final VertexDataOffsets vDataOffset;
			final FaceData newFaceData;
			GeometryData newGeometry;

			int numFaces = 0;
			final int numGeoms = geometries.size();
			final NamedGeometry firstGeom = geometries.get(0);
			final Array<VertexData> vData = new Array<VertexData>(numGeoms);
			for(NamedGeometry namedGeometry: geometries) {
				final GeometryData geometry = namedGeometry.geometry;
				numFaces+= geometry.getFaceData().faces.getNumFaces();
				vData.add(geometry.getVertices());
			}
			vDataOffset = new VertexDataOffsets(vData);
			{
				int nPos = 0;
				int nTex = 0;
				int nTex2 = 0;
				int nNor = 0;
				int nSkin = 0;
				int num = vDataOffset.vertexDatas.size();
				for(int i = 0; i < num; i++) {
					VertexData vDatas = vDataOffset.vertexDatas.get(i);
					if(vDatas != null) {
						if(vDatas.positions != null) nPos+= vDatas.positions.length;
						if(vDatas.texCoords != null) nTex+= vDatas.texCoords.length;
						if(vDatas.texCoords2 != null) nTex2+= vDatas.texCoords2.length;
						if(vDatas.normals != null) nNor+= vDatas.normals.length;
						if(vDatas.skin != null) nSkin+= vDatas.skin.skinVertices.length;
					}
				}
				newVDatas = new VertexData();
				// An array is allocated only if some geometry has the attribute; all members of a
				// group share the same presence flags, so each filled array covers every geometry.
				if(nPos > 0) newVDatas.positions = new Vec3Array(nPos);
				if(nTex > 0) newVDatas.texCoords = new Vec2Array(nTex);
				if(nTex2 > 0) newVDatas.texCoords2 = new Vec2Array(nTex2);
				if(nNor > 0) newVDatas.normals = new Vec3Array(nNor);
				if(nSkin > 0) newVDatas.skin = new SkinData(nSkin);
			}
			{
				int pos = 0;
				int nPos = 0;
				int posTex = 0;
				int nTex = 0;
				int pos2Tex = 0;
				int nTex2 = 0;
				int posNor = 0;
				int nNor = 0;
				int posSkin = 0;
				int nSkin = 0;
				int num = vDataOffset.vertexDatas.size();
				for(int i = 0; i < num; i++) {
					VertexData vDatas = vDataOffset.vertexDatas.get(i);
					if(vDatas != null) {
						if(vDatas.positions != null) {
							// The offset grows by the previous geometry's length before each copy.
							// For example, with position lengths 4 and 6, the copies land at 0 and
							// 4, filling 10 slots.
							newVDatas.positions.setElements(vDatas.positions, 0, pos += nPos);
							nPos = vDatas.positions.length;
						}
						if(vDatas.texCoords != null) {
							newVDatas.texCoords.setElements(vDatas.texCoords, 0, posTex += nTex);
							nTex = vDatas.texCoords.length;
						}
						if(vDatas.texCoords2 != null) {
							newVDatas.texCoords2.setElements(vDatas.texCoords2, 0, pos2Tex += nTex2);
							nTex2 = vDatas.texCoords2.length;
						}
						if(vDatas.normals != null) {
							newVDatas.normals.setElements(vDatas.normals, 0, posNor += nNor);
							nNor = vDatas.normals.length;
						}
						if(vDatas.skin != null) {
							newVDatas.skin.skinVertices.setElements(vDatas.skin.skinVertices, 0, posSkin += nSkin);
							nSkin = vDatas.skin.skinVertices.length;
						}
					}
				}
			}
			{
				newFaces = new Faces(numFaces);
				iFaceIn = new int[3];
				iFace = new int[3];
				numFaces = 0;
				for(int g = 0; g < numGeoms; g++) {
					final GeometryData geom = geometries.get(g).geometry;
					final Faces faces = geom.getFaceData().faces;
					final int numFace = faces.getNumFaces();
					for(int i = 0; i < numFace; i++) {
						int v;

						faces.get(i, iFaceIn);
						for(int k = 0; k < 3; k++) {
							// For example, index 2 of a geometry whose offset is 4 becomes 6 in
							// the merged faces.
							v = iFaceIn[k] + vDataOffset.offsets[g];
							iFace[k] = v;
						}
						newFaces.set(numFaces++, iFace);
					}
				}
			}
			// The tangent orientation comes from the key, which every member of the group shares.
			newFaceData = new FaceData(newFaces, newVDatas); newFaceData.tangentOrientation = key.tangentOrientation;
			newGeometry = firstGeom.geometry.with(newFaceData);
			newGeometry.setVisible(true);
			newGeometry.setCulled(false);
			newGeometry.setDrawBoundingVolume(false);
			return newGeometry;
		}
	}

	/**
	 * Holds, for each vertex data, the index its vertices start at once all of them are
	 * concatenated.
	 */
	static final class VertexDataOffsets {
		final Array<VertexData> vertexDatas;
		final int[] offsets;

		public VertexDataOffsets(Array<VertexData> vertexDatas) {
			this.vertexDatas = vertexDatas;
			{
				int num = vertexDatas.size();

				this.offsets = new int[num];
				{
					int o = 0;

					// The offsets are running sums of position counts. For example, lengths 4, 6
					// and 3 give offsets 0, 4 and 10, and a null entry adds nothing.
					for(int i = 0; i < num; i++) {
						final VertexData vData = vertexDatas.get(i);
						this.offsets[i] = o;
						if(vData != null) {
							o+= vData.positions.length;
						}
					}
				}
			}
		}
	}
}
