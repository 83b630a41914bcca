/*
 * Turns a rotation vector given in degrees, whose direction is the axis and whose length is the
 * angle, into separate x, y and z angles in degrees. calcRotDeg converts the vector to radians and
 * builds a Rodrigues rotation matrix in RMat. It then rotates the camera's up and x unit vectors,
 * projects them onto coordinate planes and reads each angle with atan2.
 */
package jp.co.dradania.exilimconnectnext.util;

public class AxisUtil {
	public static class Rotate {
		public double x_;
		public double y_;
		public double z_;
		Rotate(double x, double y, double z) {
			x_ = x; y_ = y; z_ = z;
		}
		Rotate ToRad() {
			return
				new Rotate(
					degToRad(x_),
					degToRad(y_),
					degToRad(z_) );
		}
		double GetNorm() {
			return Math.sqrt(x_*x_ + y_*y_ + z_*z_);
		}
		Rotate Normalize() {
			double n = GetNorm();
			// A near-zero vector has no direction, so a zero vector is returned instead of
			// dividing by almost nothing.
			if ( Math.abs(n) < MIN_VAL ) { return new Rotate(0.0, 0.0, 0.0); }
			return new Rotate(x_/n, y_/n, z_/n);
		}
		/**
		 * Maps (x, y, z) to (x, z, -y), and ToMTFrame maps it back, so applying one after the
		 * other returns the input.
		 */
		Rotate ToGLFrame() {
			return new Rotate(x_, z_, -y_);
		}
		Rotate ToMTFrame() {
			return new Rotate(x_, -z_, y_);
		}
	}
	public static Rotate getRotate(double x, double y, double z) {
		return new Rotate(x,y,z);
	}
	public static Rotate calcRotDeg( Rotate rot ) {
		// もろもろ変換
		Rotate rot_rad = rot.ToRad();
		RMat mat = new RMat(rot_rad);

		// カメラの上方向ベクトル(0,1,0)を変換
		Rotate cam_up = new Rotate(0.0, 1.0, 0.0);
		Rotate cam_x = new Rotate(1.0, 0.0, 0.0);
		Rotate cam_up_r = mat.rotate( cam_up );
		Rotate cam_x_r  = mat.rotate( cam_x  );

		// 各平面に投影
		Rotate result = new Rotate(0.0, 0.0, 0.0);
		Rotate cam_up_r_x = new Rotate(cam_up_r.y_, cam_up_r.z_, 0.0);
		Rotate cam_up_r_z = new Rotate(cam_up_r.y_, cam_up_r.x_, 0.0);
		Rotate cam_x_r_y  = new Rotate(cam_x_r .x_,-cam_x_r .z_, 0.0);

		// If any projection nearly vanishes, all three angles come back 0. For example, (90, 0, 0)
		// turns the up vector to (0, 0, 1), whose (y, x) projection is (0, 0).
		if ( cam_up_r_x.GetNorm() < MIN_VAL ||
			 cam_up_r_z.GetNorm() < MIN_VAL ||
			 cam_x_r_y.GetNorm()  < MIN_VAL ) {
			return result;
		}

		// yz平面への投影結果から、x軸周りの角度を算出
		cam_up_r_x = cam_up_r_x.Normalize();
		result.x_ = radToDeg( Math.atan2(cam_up_r_x.y_, cam_up_r_x.x_) );

		// xy平面への投影結果から、z軸周りの角度を算出
		cam_up_r_z = cam_up_r_z.Normalize();
		// Example: (0, 0, 30) rotates the up vector to about (-0.5, 0.866, 0). The normalized
		// projection (0.866, -0.5) gives an atan2 of -30 degrees, negated to z = 30, while x and y
		// stay 0.
		result.z_ = -radToDeg( Math.atan2(cam_up_r_z.y_, cam_up_r_z.x_) );

		// xz平面への投影結果から、y軸周りの角度を算出
		cam_x_r_y = cam_x_r_y.Normalize();
		result.y_ = radToDeg( Math.atan2(cam_x_r_y.y_, cam_x_r_y.x_) );

		return result;
	}


	static class RMat {
		public double[][] m_ = new double[3][3];
		RMat(Rotate rot) {
			Rotate n = rot.Normalize();
			double theta = rot.GetNorm();

			// A zero angle would leave the axis undefined, so the identity matrix is used.
			if ( theta < MIN_VAL ) {
				// identity
				m_[0][0] = 1.0; m_[0][1] = 0.0; m_[0][2] = 0.0;
				m_[1][0] = 0.0; m_[1][1] = 1.0; m_[1][2] = 0.0;
				m_[2][0] = 0.0; m_[2][1] = 0.0; m_[2][2] = 1.0;
			} else {
				m_[0][0] = (n.x_*n.x_)*(1.0 - Math.cos(theta)) + Math.cos(theta);
				m_[0][1] = (n.x_*n.y_)*(1.0 - Math.cos(theta)) -n.z_ *Math.sin(theta);
				m_[0][2] = (n.x_*n.z_)*(1.0 - Math.cos(theta)) +n.y_ *Math.sin(theta);
				m_[1][0] = (n.y_*n.x_)*(1.0 - Math.cos(theta)) +n.z_ *Math.sin(theta);
				m_[1][1] = (n.y_*n.y_)*(1.0 - Math.cos(theta)) + Math.cos(theta);
				m_[1][2] = (n.y_*n.z_)*(1.0 - Math.cos(theta)) -n.x_ *Math.sin(theta);
				m_[2][0] = (n.z_*n.x_)*(1.0 - Math.cos(theta)) -n.y_ *Math.sin(theta);
				m_[2][1] = (n.z_*n.y_)*(1.0 - Math.cos(theta)) +n.x_ *Math.sin(theta);
				m_[2][2] = (n.z_*n.z_)*(1.0 - Math.cos(theta)) + Math.cos(theta);
			}
		}
		Rotate rotate(Rotate v) {
			Rotate result = new Rotate(0.0, 0.0, 0.0);
			result.x_ = v.x_*m_[0][0] + v.y_*m_[0][1] + v.z_*m_[0][2];
			result.y_ = v.x_*m_[1][0] + v.y_*m_[1][1] + v.z_*m_[1][2];
			result.z_ = v.x_*m_[2][0] + v.y_*m_[2][1] + v.z_*m_[2][2];
			return result;
		}
	}
	static double  degToRad(double deg) {
		return (deg/180.0)*Math.PI;
	}
	static double  radToDeg(double rad) {
		return (rad*180.0)/Math.PI;
	}

	static double MIN_VAL = 1.0e-7;
}
