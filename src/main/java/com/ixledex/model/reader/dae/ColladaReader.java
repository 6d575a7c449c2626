/*
 * Reads a COLLADA document by streaming its XML through ColladaParser, then turns the parsed scene
 * into meshes, skeleton, animation, materials and per-mesh transforms on the destination model.
 * The stream is closed before any scene building starts. buildSceneNodes reports the animation
 * length, whether a skeleton exists and the mesh transforms through out parameters, and these
 * drive the later steps. Material, joint-sort and transform work runs only when at least one mesh
 * was produced, and postProcess ends every read that does not throw.
 */
package com.ixledex.model.reader.dae;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.render.ColladaParser;

public final class ColladaReader implements IModelReader {
	
	public ColladaReader() {
	}
	
	@Override
	public final void read(Model dest, ModelReaderSettings settings) throws IOException {
		// The interface entry point keeps element names as parsed, without prettifying.
		read(dest, settings, false);
	}

	public final void read(Model dest, ModelReaderSettings settings, boolean prettifyElementNames) throws IOException {
		Stream stream = settings.stream;
		dest.name = settings.getId();
		settings.registerPath(dest.assets, stream.getLocation());

		ColladaParser collada = new ColladaParser(settings, dest.assets, prettifyElementNames);
		InputStream in = stream.open();
		settings.fireStreamAccess_(stream);
		try {
			XmlTagParser.parse(collada, in);
		} finally {
			stream.close();
		}

		// One-element arrays act as out parameters that buildSceneNodes fills in.
		float[] animationEnd = new float[1];
		boolean[] hasSkeleton = new boolean[1];
		HashMap meshTransforms = new HashMap<>();
		collada.buildSceneNodes(dest.getMeshes(), null, collada.rootNodes, animationEnd, hasSkeleton, meshTransforms);
		HashMap jointOrder;
		if (hasSkeleton[0]) {
			jointOrder = collada.attachSkeleton(dest);
		} else {
			jointOrder = null;
		}
		// Without a skeleton, a scene that still has keyed time gets one clip named "anim"
		// spanning 0 to the reported end, for example 0 to 2.5.
		if (dest.skeleton == null && animationEnd[0] > 0.0F) {
			Animation animation = new Animation();
			animation.name = "anim";
			animation.start = 0.0F;
			animation.end = animationEnd[0];
			dest.addAnimation(animation);
		}
		int numAnimations = dest.getNumAnimations();
		if (numAnimations > 0) {
			// Picks index min(n - 1, 1): a single animation selects index 0, while two or more
			// select the second one, index 1.
			dest.getAnimationContext().setAnimation(dest.getAnimation(MathFunc.min(numAnimations - 1, 1)));
		}
		if (!dest.getMeshes().isEmpty()) {
			if (collada.materials != null) {
				dest.setMaterials(collada.materials);
				ColladaParser.fixTransparency(dest);
			}
			if (jointOrder != null) {
				// jointOrder is non-null only when buildSceneNodes reported a skeleton and
				// attachSkeleton returned an order.
				dest.skeleton.applySort(dest, jointOrder);
			}
			if (!meshTransforms.isEmpty()) {
				// Vertex data shared between meshes is gathered across every mesh first, so each
				// applyTransform call receives the complete set.
				HashSet vertexDatas = new HashSet<>();
				for (Mesh mesh : dest.getMeshes()) {
					ColladaParser.collectSharedVertices(mesh, vertexDatas, new HashSet<VertexData>());
				}
				for (Map.Entry entry : (Set<Map.Entry>) meshTransforms.entrySet()) {
					ColladaParser.applyTransform((Mesh) entry.getKey(), (Mat4x4) entry.getValue(), vertexDatas);
				}
			}
		}
		settings.postProcess(dest);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "dae".equalsIgnoreCase(settings.getFormatExtension());
	}
}
