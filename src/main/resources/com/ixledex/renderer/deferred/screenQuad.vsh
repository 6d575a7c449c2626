// Full-screen quad: the batch's positions span -1..1 in x and y; vUv maps them to 0..1.
attribute vec3 vertex;
varying vec2 vUv;

void main() {
	vUv = vertex.xy * 0.5 + 0.5;
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
