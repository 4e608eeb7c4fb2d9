/*
 * A 3x3 double matrix stored by rows, where row x, y and z are set with putx/puty/putz and read
 * with getx/gety/getz. Operations ending in N work on a fresh copy and leave this matrix
 * unchanged; the others change it in place. Vector products treat the vector as a row vector:
 * mul(v) returns x*rowX + y*rowY + z*rowZ, while after trans the same call gives the dot products
 * of v with each row.
 */
package welrato.mods;

public final class Matrix33 implements Cloneable {
    /**
     * Each field is named m<row><column>.
     */
    public double m11,m12,m13,
                  m21,m22,m23,
                  m31,m32,m33;

    public Matrix33()
    {
        reset();
    }

    public Matrix33(Vector3 m1, Vector3 m2, Vector3 m3)
    {
        set(m1,m2,m3);
    }

    public Matrix33(Vector3 m1)
    {
        setA(m1);
    }

    public Matrix33(Matrix33 m1)
    {
        putM33(m1);
    }

    public final void reset()
    {
        m11 = 1; m12 = 0; m13 = 0;
        m21 = 0; m22 = 1; m23 = 0;
        m31 = 0; m32 = 0; m33 = 1;
    }

    public final void set(Vector3 m1, Vector3 m2, Vector3 m3)
    {
        putx(m1);
        puty(m2);
        putz(m3);
    }

    public final void setA(Vector3 m1)
    {
        setA(m1.x,m1.y,m1.z);
    }

    /**
     * Each row becomes the matching unit axis turned by Vector3.rzxy with the same three angles.
     */
    public final void setA(double ax,double ay, double az)
    {
        Vector3 v = new Vector3();
        v.set(Vector3.X0);
        v.rzxy(ax,ay,az);
        putx(v);
        v.set(Vector3.Y0);
        v.rzxy(ax,ay,az);
        puty(v);
        v.set(Vector3.Z0);
        v.rzxy(ax,ay,az);
        putz(v);
    }

    public final void putx(Vector3 m1)
    {
        putx(m1.x,m1.y,m1.z);
    }

    public final void putx(double a, double b, double c)
    {
        m11 = a;
        m12 = b;
        m13 = c;
    }

    public final void puty(Vector3 m1)
    {
        puty(m1.x,m1.y,m1.z);
    }

    public final void puty(double a, double b, double c)
    {
        m21 = a;
        m22 = b;
        m23 = c;
    }

    public final void putz(Vector3 m1)
    {
        putz(m1.x,m1.y,m1.z);
    }

    public final void putz(double a, double b, double c)
    {
        m31 = a;
        m32 = b;
        m33 = c;
    }

    public final void putM33(Matrix33 m)
    {
        m11 = m.m11; m12 = m.m12; m13 = m.m13;
        m21 = m.m21; m22 = m.m22; m23 = m.m23;
        m31 = m.m31; m32 = m.m32; m33 = m.m33;
    }

    public final void getx(Vector3 v)
    {
        v.set(m11,m12,m13);
    }

    public final void gety(Vector3 v)
    {
        v.set(m21,m22,m23);
    }

    public final void getz(Vector3 v)
    {
        v.set(m31,m32,m33);
    }

    public final Vector3 getxN()
    {
        Vector3 v = new Vector3();
        getx(v);
        return v;
    }

    public final Vector3 getyN()
    {
        Vector3 v = new Vector3();
        gety(v);
        return v;
    }


    public final Vector3 getzN()
    {
        Vector3 v = new Vector3();
        getz(v);
        return v;
    }

    public final void mul(double d)
    {
        m11*=d; m12*=d; m13*=d;
        m21*=d; m22*=d; m23*=d;
        m31*=d; m32*=d; m33*=d;
    }

    public final Matrix33 mulN(double d)
    {
        Matrix33 m = new Matrix33(this);
        m.mul(d);
        return m;
    }

    /**
     * Reads x, y and z into locals first, because v.x is overwritten before v.y and v.z are
     * computed. For example, with rows (0,1,0), (1,0,0), (0,0,1), the vector (2,3,4) becomes
     * (3,2,4).
     */
    public final void mul(Vector3 v)
    {
        double x = v.x;
        double y = v.y;
        double z = v.z;
        v.x = m11*x + m21*y + m31*z;
        v.y = m12*x + m22*y + m32*z;
        v.z = m13*x + m23*y + m33*z;
    }

    public final Vector3 mulN(Vector3 v)
    {
        Vector3 x = new Vector3(v);
        mul(x);
        return x;
    }

    /**
     * Standard row-by-column product this = this × m. All nine results go into locals before any
     * field is written, since each sum still needs the old values; this must not be the same
     * object as m.
     */
    public final void mul(Matrix33 m)
    {
        double p11 = m11*m.m11+m12*m.m21+m13*m.m31;
        double p12 = m11*m.m12+m12*m.m22+m13*m.m32;
        double p13 = m11*m.m13+m12*m.m23+m13*m.m33;
        double p21 = m21*m.m11+m22*m.m21+m23*m.m31;
        double p22 = m21*m.m12+m22*m.m22+m23*m.m32;
        double p23 = m21*m.m13+m22*m.m23+m23*m.m33;
        double p31 = m31*m.m11+m32*m.m21+m33*m.m31;
        double p32 = m31*m.m12+m32*m.m22+m33*m.m32;
        double p33 = m31*m.m13+m32*m.m23+m33*m.m33;
        m11=p11; m12=p12; m13=p13;
        m21=p21; m22=p22; m23=p23;
        m31=p31; m32=p32; m33=p33;
    }

    public final Matrix33 mulN(Matrix33 m)
    {
        Matrix33 x = new Matrix33(this);
        x.mul(m);
        return x;
    }

    /**
     * Swaps the six off-diagonal entries through locals that shadow the fields; the diagonal stays
     * as it is.
     */
    public final void trans()
    {
        double m21 = this.m21, m31 = this.m31, m12 = this.m12,
            m32=this.m32, m13=this.m13, m23=this.m23;
        this.m12 = m21;
        this.m13 = m31;
        this.m21 = m12;
        this.m23 = m32;
        this.m31 = m13;
        this.m32 = m23;
    }

    public final Matrix33 transN()
    {
        Matrix33 m = new Matrix33();
        m.m11 = m11;
        m.m12 = m21;
        m.m13 = m31;
        m.m21 = m12;
        m.m22 = m22;
        m.m23 = m32;
        m.m31 = m13;
        m.m32 = m23;
        m.m33 = m33;
        return m;
    }

    /**
     * Turns each row about the y axis by mixing its first and third entries. t holds the new first
     * entry because the old one is still needed for the third. At phi = π/2 the row (1,0,0)
     * becomes (0,0,-1).
     */
    public final void ry(double phi)
    {
        double t;
        t = m11*Math.cos(phi) + Math.sin(phi)*m13;
        m13 = m13*Math.cos(phi) - Math.sin(phi)*m11;
        m11 = t;
        t = m21*Math.cos(phi) + Math.sin(phi)*m23;
        m23 = m23*Math.cos(phi) - Math.sin(phi)*m21;
        m21 = t;
        t = m31*Math.cos(phi) + Math.sin(phi)*m33;
        m33 = m33*Math.cos(phi) - Math.sin(phi)*m31;
        m31 = t;
    }

    /**
     * Turns each row about the x axis by mixing its second and third entries. At phi = π/2 the row
     * (0,1,0) becomes (0,0,1).
     */
    public final void rx(double phi)
    {
        double t;
        t = m12*Math.cos(phi) - Math.sin(phi)*m13;
        m13 = m13*Math.cos(phi) + Math.sin(phi)*m12;
        m12 = t;
        t = m22*Math.cos(phi) - Math.sin(phi)*m23;
        m23 = m23*Math.cos(phi) + Math.sin(phi)*m22;
        m22 = t;
        t = m32*Math.cos(phi) - Math.sin(phi)*m33;
        m33 = m33*Math.cos(phi) + Math.sin(phi)*m32;
        m32 = t;
    }

    /**
     * Turns each row about the z axis by mixing its first and second entries. At phi = π/2 the row
     * (1,0,0) becomes (0,1,0).
     */
    public final void rz(double phi)
    {
        double t;
        t = m11*Math.cos(phi) - Math.sin(phi)*m12;
        m12 = m12*Math.cos(phi) + Math.sin(phi)*m11;
        m11 = t;
        t = m21*Math.cos(phi) - Math.sin(phi)*m22;
        m22 = m22*Math.cos(phi) + Math.sin(phi)*m21;
        m21 = t;
        t = m31*Math.cos(phi) - Math.sin(phi)*m32;
        m32 = m32*Math.cos(phi) + Math.sin(phi)*m31;
        m31 = t;
    }

    /**
     * Scales each row to unit length independently. A zero row gives 0/0, which makes its entries
     * NaN.
     */
    public void normalize() {
        double d;
        d = Math.sqrt(m11*m11+m12*m12+m13*m13);
        m11 /= d;
        m12 /= d;
        m13 /= d;
        d = Math.sqrt(m21*m21+m22*m22+m23*m23);
        m21 /= d;
        m22 /= d;
        m23 /= d;
        d = Math.sqrt(m31*m31+m32*m32+m33*m33);
        m31 /= d;
        m32 /= d;
        m33 /= d;
    }

    /**
     * Each entry is cut toward zero to four decimals, so 0.123456 prints as 0.1234 and -0.99999 as
     * -0.9999, one tab-separated row per line.
     */
    public String toString() {
        double p = 10000;
        String s = "";
        s+=(int)(m11*p)/p+"\t";
        s+=(int)(m12*p)/p+"\t";
        s+=(int)(m13*p)/p+"\t \\ X\n";
        s+=(int)(m21*p)/p+"\t";
        s+=(int)(m22*p)/p+"\t";
        s+=(int)(m23*p)/p+"\t \\ Y\n";
        s+=(int)(m31*p)/p+"\t";
        s+=(int)(m32*p)/p+"\t";
        s+=(int)(m33*p)/p+"\t \\ Z\n";
        return s;
    }

}
