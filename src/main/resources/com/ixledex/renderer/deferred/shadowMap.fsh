// One partition of a shadow map applied to the g-buffer: writes how much each pixel is in shadow
// (0 lit, 1 shadowed) into all channels; the partitions add up. Only pixels of this partition's
// depth range, inside the light's frustum and not background get a shadow.
uniform sampler2D shadowMapTex;
uniform sampler2D depthTex;
uniform sampler2D derivativeTex;
uniform mat4 eyeToLightCS;
uniform vec2 plane;
uniform vec2 partitionRange;
uniform vec2 gbufferStep;
uniform vec3 lightDir;
varying vec2 vUv;
varying vec3 vView;

// eye z (negative) of a window depth, from the projection's linearize terms
float eyeZ(float d) {
#ifdef CAM_ORTHO
	return plane.x + d * plane.y;
#else
	return plane.y / (d + plane.x);
#endif
}

vec3 eyePos(vec3 view, float z) {
#ifdef CAM_ORTHO
	return vec3(view.xy, z);
#else
	return view * -z;
#endif
}

// share of light passing a filtered map of mean m.x and square mean m.y at depth t
float chebyshev(vec2 m, float t, float minVariance) {
	float variance = max(m.y - m.x * m.x, minVariance);
	float d = t - m.x;
	float p = t <= m.x ? 1.0 : variance / (variance + d * d);
	return clamp((p - LIGHT_BLEED) / (1.0 - LIGHT_BLEED), 0.0, 1.0);
}

void main() {
	float depth = texture2D(depthTex, vUv).r;
	float z = eyeZ(depth);
	vec3 pos = eyePos(vView, z);
	vec4 c = eyeToLightCS * vec4(pos, 1.0);
	c.xyz /= c.w;

#ifdef SM_DERIVATIVE
#ifdef SM_DERIVATIVE_ACCURATE
	// the neighbour g-buffer pixels: the ray one g-buffer pixel on, at the stored depth slopes
	vec2 dz = texture2D(derivativeTex, vUv).xy;
	vec3 posDx = eyePos(vView + dFdx(vView) * gbufferStep.x / dFdx(vUv.x), z + dz.x) - pos;
	vec3 posDy = eyePos(vView + dFdy(vView) * gbufferStep.y / dFdy(vUv.y), z + dz.y) - pos;
#else
	vec3 posDx = dFdx(pos), posDy = dFdy(pos);
#endif
	vec4 cx = eyeToLightCS * vec4(pos + posDx, 1.0), cy = eyeToLightCS * vec4(pos + posDy, 1.0);
	vec2 gradX = cx.xy / cx.w - c.xy, gradY = cy.xy / cy.w - c.xy;
#define SAMPLE(uv) textureGrad(shadowMapTex, uv, gradX, gradY)
#else
#define SAMPLE(uv) texture2D(shadowMapTex, uv)
#endif

	float r = c.z;
#if defined(SM_DEPTHSCALE) && defined(SM_SCALE)
	r *= SM_SCALE;
#endif
#ifdef SM_BIAS
	r -= SM_BIAS;
#endif

	float shadow = 0.0;
#if defined(SM_SSM)
	shadow = r > SAMPLE(c.xy).r ? 1.0 : 0.0;
#elif defined(SM_PCF)
	// PCF_SAMPLES x PCF_SAMPLES compares, PCF_RADIUS texels to each side
	for (int i = 0; i < PCF_SAMPLES; i++) {
		for (int j = 0; j < PCF_SAMPLES; j++) {
			vec2 o = (vec2(float(i), float(j)) / float(PCF_SAMPLES - 1) * 2.0 - 1.0) * PCF_RADIUS / float(SM_SIZE);
			shadow += r > SAMPLE(c.xy + o).r ? 1.0 : 0.0;
		}
	}
	shadow /= float(PCF_SAMPLES * PCF_SAMPLES);
#elif defined(SM_VSM)
	shadow = 1.0 - chebyshev(SAMPLE(c.xy).xy, r, VSM_MIN_VARIANCE);
#elif defined(SM_ESM)
	shadow = 1.0 - clamp(SAMPLE(c.xy).r * exp(-ESM_EXPONENT * (r * 2.0 - 1.0)), 0.0, 1.0);
#else
	// moments of exp(EVSM_EXPONENTS_POS d), for evsm also of -exp(EVSM_EXPONENTS_NEG d), d in -1..1;
	// the least variance grows with the warped depth
	vec4 m = SAMPLE(c.xy);
	float t = exp(EVSM_EXPONENTS_POS * (r * 2.0 - 1.0));
#ifdef SM_EVSM
	float lit = chebyshev(m.xz, t, EVSM_DERIVATION * t * t);
	t = -exp(EVSM_EXPONENTS_NEG * (r * 2.0 - 1.0));
	lit = min(lit, chebyshev(m.yw, t, EVSM_DERIVATION * t * t));
#else
	float lit = chebyshev(m.xy, t, EVSM_DERIVATION * t * t);
#endif
	shadow = 1.0 - lit;
#endif

#ifdef SM_PARALLELTEST
	// a surface turned away from the light is in its own shadow
	if (dot(cross(dFdx(pos), dFdy(pos)), lightDir) <= 0.0) shadow = 1.0;
#endif

	bool inside = true;
#ifdef SM_BACKGROUNDTEST
	inside = inside && depth < 1.0;
#endif
#ifdef SM_PARTITIONTEST
	inside = inside && -z >= partitionRange.x && -z <= partitionRange.y;
#endif
#ifdef SM_FRUSTUMTEST
	inside = inside && all(greaterThanEqual(c.xyz, vec3(0.0))) && all(lessThanEqual(c.xyz, vec3(1.0)));
#endif
	gl_FragColor = vec4(inside ? shadow : 0.0);
}
