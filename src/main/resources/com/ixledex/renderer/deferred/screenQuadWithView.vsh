// Full-screen quad with the camera's view ray of each corner: a perspective ray is scaled to eye
// z -1, so the eye position at depth z is vView * -z; an orthographic one keeps the eye x and y.
attribute vec3 vertex;
uniform mat4 projInv;
varying vec2 vUv;
varying vec3 vView;

void main() {
	vUv = vertex.xy * 0.5 + 0.5;
	vec4 p = projInv * vec4(vertex.xy, 1.0, 1.0);
#ifdef CAM_ORTHO
	vView = vec3(p.xy / p.w, -1.0);
#else
	vView = p.xyz / -p.z;
#endif
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
