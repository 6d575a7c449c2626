/*
 * Replacement of outside code: the third-party polar decomposition that Transform.setMatrix calls
 * is not available, so this is own code written from that caller.
 */
package thirdparty;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Splits an affine matrix into T * F * R * U * K * transpose(U): translation T, sign F (-I for a
 * negative determinant, else I), rotation R, scale rotation U and per-axis scale K. R is the
 * rotation nearest to the 3x3 (the polar factor); U and K are the eigenvectors and eigenvalues of
 * its symmetric stretch, found by Jacobi sweeps on transpose(M)*M.
 */
public final class PolarDecomposition {
	private PolarDecomposition() {
	}
	
	/**
	 * Fills position, rotation, scale rotation, scale and axis inversion of t through its setters,
	 * so t.getMatrix gives m back for any affine m with a non-zero 3x3 determinant. The bottom row
	 * of m is ignored.
	 */
	public static void decomp_affine(final Mat4x4 m, final Transform t) {
		final double[][] a = new double[3][3];
		final boolean flip = m.determinant3x3() < 0;
		for(int r = 0; r < 3; ++r) {
			for(int c = 0; c < 3; ++c) {
				a[r][c] = flip ? -m.m[c * 4 + r] : m.m[c * 4 + r];
			}
		}
		// s = transpose(M) * M = V * K^2 * transpose(V)
		final double[][] s = new double[3][3];
		for(int r = 0; r < 3; ++r) {
			for(int c = 0; c < 3; ++c) {
				s[r][c] = a[0][r]*a[0][c] + a[1][r]*a[1][c] + a[2][r]*a[2][c];
			}
		}
		final double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		jacobi(s, v);
		final double[] k = new double[3];
		double kmax = 0;
		for(int i = 0; i < 3; ++i) {
			k[i] = Math.sqrt(Math.max(s[i][i], 0));
			kmax = Math.max(kmax, k[i]);
		}
		// Columns u_i = M * v_i / k_i of U, with R = U * transpose(V). Columns whose scale is
		// (nearly) zero are rebuilt as a right-handed completion of the others.
		final double[][] u = new double[3][3];
		int good = 0;
		int last = -1;
		for(int i = 0; i < 3; ++i) {
			if(k[i] > kmax * 1e-6) {
				for(int r = 0; r < 3; ++r) {
					u[r][i] = (a[r][0]*v[0][i] + a[r][1]*v[1][i] + a[r][2]*v[2][i]) / k[i];
				}
				++good;
				last = i;
			}
		}
		if(good == 0) {
			for(int r = 0; r < 3; ++r) {
				u[r] = v[r].clone();
			}
		} else if(good == 1) {
			// any unit vector perpendicular to the one known column, then their cross product
			final int j = (last + 1) % 3;
			final double x = u[0][last], y = u[1][last], z = u[2][last];
			final double px, py, pz;
			if(Math.abs(x) <= Math.abs(y) && Math.abs(x) <= Math.abs(z)) {
				px = 0; py = z; pz = -y;
			} else {
				px = y; py = -x; pz = 0;
			}
			final double len = Math.sqrt(px*px + py*py + pz*pz);
			u[0][j] = px / len;
			u[1][j] = py / len;
			u[2][j] = pz / len;
			crossColumn(u, (last + 2) % 3);
		} else if(good == 2) {
			for(int i = 0; i < 3; ++i) {
				if(!(k[i] > kmax * 1e-6)) {
					crossColumn(u, i);
				}
			}
		}
		final Mat4x4 rot = Mat4x4.identity();
		final Mat4x4 srot = Mat4x4.identity();
		for(int r = 0; r < 3; ++r) {
			for(int c = 0; c < 3; ++c) {
				rot.m[c * 4 + r] = (float)(u[r][0]*v[c][0] + u[r][1]*v[c][1] + u[r][2]*v[c][2]);
				srot.m[c * 4 + r] = (float)v[r][c];
			}
		}
		t.setPosition(new Vec3(m.m[12], m.m[13], m.m[14]));
		t.setRotation(new Quat().setRotationMatrix(rot));
		t.setScaleRotate(new Quat().setRotationMatrix(srot));
		t.setScale(new Vec3((float)k[0], (float)k[1], (float)k[2]));
		t.setInverseAxis(flip);
	}
	
	/**
	 * Column i of u becomes the cross product of the next two columns (cyclic), which keeps the
	 * basis right-handed.
	 */
	private static void crossColumn(final double[][] u, final int i) {
		final int j = (i + 1) % 3;
		final int l = (i + 2) % 3;
		u[0][i] = u[1][j]*u[2][l] - u[2][j]*u[1][l];
		u[1][i] = u[2][j]*u[0][l] - u[0][j]*u[2][l];
		u[2][i] = u[0][j]*u[1][l] - u[1][j]*u[0][l];
	}
	
	/**
	 * Cyclic Jacobi rotations diagonalize the symmetric s in place; v collects them, so its columns
	 * become the eigenvectors, and as a product of rotations it stays a proper rotation.
	 */
	private static void jacobi(final double[][] s, final double[][] v) {
		for(int sweep = 0; sweep < 50; ++sweep) {
			final double off = s[0][1]*s[0][1] + s[0][2]*s[0][2] + s[1][2]*s[1][2];
			final double diag = s[0][0]*s[0][0] + s[1][1]*s[1][1] + s[2][2]*s[2][2];
			if(off <= diag * 1e-30) {
				return;
			}
			for(int p = 0; p < 2; ++p) {
				for(int q = p + 1; q < 3; ++q) {
					if(s[p][q] == 0) {
						continue;
					}
					final double theta = (s[q][q] - s[p][p]) / (2 * s[p][q]);
					final double tan = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta*theta + 1));
					final double cos = 1 / Math.sqrt(tan*tan + 1);
					final double sin = tan * cos;
					for(int i = 0; i < 3; ++i) {
						final double ip = s[i][p], iq = s[i][q];
						s[i][p] = cos*ip - sin*iq;
						s[i][q] = sin*ip + cos*iq;
					}
					for(int i = 0; i < 3; ++i) {
						final double pi = s[p][i], qi = s[q][i];
						s[p][i] = cos*pi - sin*qi;
						s[q][i] = sin*pi + cos*qi;
					}
					for(int i = 0; i < 3; ++i) {
						final double ip = v[i][p], iq = v[i][q];
						v[i][p] = cos*ip - sin*iq;
						v[i][q] = sin*ip + cos*iq;
					}
				}
			}
		}
	}
}
