/*
 * A mutable three-component double vector with in-place arithmetic, axis rotations, angle
 * extraction and ray intersection with the coordinate planes. Most operations overwrite this
 * vector's own components and return nothing, so callers copy it first (copy constructor or clone)
 * when the old value is still needed. The intersect methods treat this vector as a ray direction
 * and write the hit point into a caller-supplied vector.
 */
package welrato.mods;

public final class Vector3 implements Cloneable
{
	/**
	 * These unit axis vectors have public mutable fields, so calling set or add on them changes
	 * them for every user.
	 */
	static final Vector3 X0 = new Vector3(1,0,0);
	static final Vector3 Y0 = new Vector3(0,1,0);
	static final Vector3 Z0 = new Vector3(0,0,1);

	public double x;
	public double y;
	public double z;

	public Object clone() { return new Vector3(x, y, z); }

	public Vector3()
	{
	}
	public Vector3(Vector3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}
	public Vector3(double x, double y, double z)
	{
		this.x = x; this.y = y; this.z = z;
	}

	public final void set(Vector3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}
	public final void set(double x, double y, double z)
	{
		this.x = x;this.y = y;this.z = z;
	}
	public final void setNeg(Vector3 v)
	{
		x = -v.x;
		y = -v.y;
		z = -v.z;
	}
	public final void setNeg(double x, double y, double z)
	{
		this.x = -x;
		this.y = -y;
		this.z = -z;
	}
	public final void negate()
	{
		x = -x;
		y = -y;
		z = -z;
	}
	public final void add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}
	public final void sub(Vector3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}
	public final void mul(double d)
	{
		x *= d;
		y *= d;
		z *= d;
	}
	public final void div(double d)
	{
		x /= d;
		y /= d;
		z /= d;
	}
	public final double dot(Vector3 v)
	{
		return x * v.x + y * v.y + z * v.z;
	}
	public final void inner(Vector3 v)
	{
		x *= v.x;
		y *= v.y;
		z *= v.z;
	}
	public final void cross(Vector3 v)
	{
		// Results go into temporaries first because each formula reads components that would
		// otherwise already be overwritten.
		double cx = y * v.z - z * v.y;
		double cy = z * v.x - x * v.z;
		double cz = x * v.y - y * v.x;
		x = cx;
		y = cy;
		z = cz;
	}
	public final double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}
	public final double length2()
	{
		return x * x + y * y + z * z;
	}
	public final void normalize()
	{
		// A zero-length vector divides by zero here and ends with NaN components.
		double len = Math.sqrt(x * x + y * y + z * z);
		x /= len; y /= len; z /= len;
	}
	public final String toString()
	{
		return "{" + x + "; " + y + "; " + z + "} ";
	}
	public final void rx(double phi)
	{
		// Rotates by phi radians about the x axis: (0,1,0) with phi = pi/2 becomes (0,0,1).
		double ny = y * Math.cos(phi) - Math.sin(phi) * z;
		double nz = z * Math.cos(phi) + Math.sin(phi) * y;
		y = ny;
		z = nz;
	}
	public final void ry(double phi)
	{
		// (0,0,1) with phi = pi/2 becomes (1,0,0).
		double nx = x * Math.cos(phi) + Math.sin(phi) * z;
		double nz = z * Math.cos(phi) - Math.sin(phi) * x;
		x = nx;
		z = nz;
	}
	public final void rz(double phi)
	{
		double nx = x * Math.cos(phi) - Math.sin(phi) * y;
		double ny = y * Math.cos(phi) + Math.sin(phi) * x;
		x = nx;
		y = ny;
	}
	public final void rzxy(Vector3 v)
	{
		rzxy(v.x, v.y, v.z);
	}
	public final void rzxy(double az, double ax, double ay)
	{
		// The order z, x, y matters because rotations do not commute.
		rz(az);
		rx(ax);
		ry(ay);
	}

	public final double ax()
	{
		// The angle in the yz plane from +y toward +z, the same sense rx rotates; (0,0,1) gives
		// pi/2.
		return Math.atan2(z, y);
	}
	public final double ay()
	{
		return Math.atan2(x, z);
	}
	public final double az()
	{
		return Math.atan2(y, x);
	}


	// Intersects the ray starting at v along this direction with the plane x = 0,
	// stores the hit point in d and returns the ray parameter.
	public final double intersectPlaneX(Vector3 v, Vector3 d)
	{
		// A zero x component makes k infinite or NaN. Example: start (2,0,0), direction (-1,1,0)
		// gives k = 2 and hit (0,2,0).
		double k = -v.x / x;
		d.set(0, k * y + v.y, k * z + v.z);
		return k;
	}
	public final double intersectPlaneY(Vector3 v, Vector3 d)
	{
		double k = -v.y / y;
		d.set(k * x + v.x, 0, k * z + v.z);
		return k;
	}
	// Like intersectPlaneY, but a hit behind the start has its parameter scaled by a
	// and the returned value negated.
	public final double intersectPlaneY2(Vector3 v, Vector3 d, double a)
	{
		double k = -v.y / y;
		// k of exactly zero takes the else branch. Example: start y = 1, direction y = 1 gives k =
		// -1; with a = 2 the hit is start minus twice the direction, and 2 is returned.
		if (k > 0) {
			d.set(k * x + v.x, 0, k * z + v.z);
			return k;
		}
		else{
			k *= a;
			d.set(k * x + v.x, 0, k * z + v.z);
			return -k;
		}
	}
	public final double intersectPlaneZ(Vector3 v, Vector3 d)
	{
		double k = -v.z / z;
		d.set(k * x + v.x, k * y + v.y, 0);
		return k;
	}
	// Like intersectPlaneZ, but a hit behind the start has its parameter scaled by a
	// and the returned value negated.
	public final double intersectPlaneZ2(Vector3 v, Vector3 d, double a)
	{
		double k = -v.z / z;
		if (k > 0) {
			d.set(k * x + v.x, k * y + v.y,0);
			return k;
		}
		else{
			k *= a;
			d.set(k * x + v.x, k * y + v.y, 0);
			return -k;
		}
	}
}
