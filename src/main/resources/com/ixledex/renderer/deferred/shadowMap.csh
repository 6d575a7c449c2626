#version 430
// The passes that fit shadow map partitions to the depth buffer on the GPU, one per PASS_ define,
// all writing the buffer that ShadowMap reads back. The depth range and the box corners are kept
// as the bits of floats in 0..1, whose order as uints is their order as floats, so that
// atomicMin/atomicMax apply.
layout(std430, binding = 0) buffer Partitions {
	uint depthRange[2]; // least and greatest window depth of the scene's pixels
	float depths[5];    // partition bounds, eye distances
	float pad;
	uint boxes[24];     // per partition the least corner (3 p), then the greatest (12 + 3 p)
};

#if defined(PASS_PARTITIONING) || defined(PASS_TIGHT_BOX)
uniform vec2 plane;

// eye distance (positive) of a window depth, from the projection's linearize terms
float eyeDistance(float d) {
#ifdef CAM_ORTHO
	return -(plane.x + d * plane.y);
#else
	return -plane.y / (d + plane.x);
#endif
}
#endif

#ifdef PASS_CLEAR
layout(local_size_x = 1) in;

void main() {
	depthRange[0] = floatBitsToUint(1.0);
	depthRange[1] = floatBitsToUint(0.0);
	for (int i = 0; i < 12; i++) {
		boxes[i] = floatBitsToUint(1.0);
		boxes[i + 12] = floatBitsToUint(0.0);
	}
}
#endif

#if defined(PASS_REDUCTION) || defined(PASS_TIGHT_BOX)
// a group covers 64 x 64 texels of the depth buffer, each invocation 8 x 8 of them
layout(local_size_x = 8, local_size_y = 8) in;
uniform sampler2D reduceTex;
uniform vec2 reduceTexSize; // the last texel: width - 1, height - 1
#endif

#ifdef PASS_REDUCTION
void main() {
	ivec2 base = ivec2(gl_WorkGroupID.xy) * 64 + ivec2(gl_LocalInvocationID.xy) * 8;
	float least = 1.0, greatest = 0.0;
	for (int y = 0; y < 8; y++) {
		for (int x = 0; x < 8; x++) {
			ivec2 p = base + ivec2(x, y);
			if (any(greaterThan(p, ivec2(reduceTexSize)))) continue;
			float d = texelFetch(reduceTex, p, 0).r;
			// depth 1 is background
			if (d < 1.0) {
				least = min(least, d);
				greatest = max(greatest, d);
			}
		}
	}
	atomicMin(depthRange[0], floatBitsToUint(least));
	atomicMax(depthRange[1], floatBitsToUint(greatest));
}
#endif

#ifdef PASS_PARTITIONING
layout(local_size_x = 1) in;

// group i of n + 1 writes bound i: near * (far / near)^(i / n)
void main() {
	float near = eyeDistance(uintBitsToFloat(depthRange[0]));
	float far = eyeDistance(uintBitsToFloat(depthRange[1]));
	uint i = gl_WorkGroupID.x;
	depths[i] = near * pow(far / near, float(i) / float(gl_NumWorkGroups.x - 1u));
}
#endif

#ifdef PASS_TIGHT_BOX
uniform mat4 projInv;
#ifdef VIEW_ORTHO
uniform mat4 viewInv[4]; // eye to each partition's light view
#else
uniform mat4 viewInv;    // eye to world
#endif

// each pixel grows the box of the last partition whose near bound its distance reaches; corners
// are kept as (v / FLOAT_QUANTIZE_MAX + 1) / 2
void main() {
	ivec2 base = ivec2(gl_WorkGroupID.xy) * 64 + ivec2(gl_LocalInvocationID.xy) * 8;
	for (int y = 0; y < 8; y++) {
		for (int x = 0; x < 8; x++) {
			ivec2 p = base + ivec2(x, y);
			if (any(greaterThan(p, ivec2(reduceTexSize)))) continue;
			float d = texelFetch(reduceTex, p, 0).r;
			if (d == 1.0) continue;
			float distance = eyeDistance(d);
			int part = 0;
			for (int i = NUM_PARTITIONS - 1; i > 0; i--) {
				if (distance >= depths[i]) {
					part = i;
					break;
				}
			}
			vec4 eye = projInv * vec4(vec2(p) / reduceTexSize * 2.0 - 1.0, 0.0, 1.0);
#ifdef CAM_ORTHO
			eye = vec4(eye.xy / eye.w, -distance, 1.0);
#else
			eye = vec4(eye.xyz * (-distance / eye.z), 1.0);
#endif
#ifdef VIEW_ORTHO
			vec3 v = (viewInv[part] * eye).xyz;
#else
			vec3 v = (viewInv * eye).xyz;
#endif
			v = clamp((v / float(FLOAT_QUANTIZE_MAX) + 1.0) * 0.5, 0.0, 1.0);
			for (int k = 0; k < 3; k++) {
				atomicMin(boxes[3 * part + k], floatBitsToUint(v[k]));
				atomicMax(boxes[12 + 3 * part + k], floatBitsToUint(v[k]));
			}
		}
	}
}
#endif
