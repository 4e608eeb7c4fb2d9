/*
 * Keeps a viewer as a position, a target point, an up vector and a roll. updatePyramid derives
 * from these an orthonormal forward/right/up basis, with up scaled by aspect, rotated by -roll.
 * From that basis it builds the four corner rays of the view pyramid and the camera matrix camM33.
 * see uses that matrix to express a world point in camera axes, so updatePyramid must run before
 * see and again after any change to pos, target, up, roll or aspect.
 */
package welrato.mods;

public final class Camera implements Cloneable {
    public Vector3 pos = new Vector3();
    public Vector3 target = new Vector3();
    public double fov; // in radians
    public double aspect = 1.0;
    double roll; // in radians
    public Vector3 up = new Vector3(0,0,1);
    public Vector3 pyraUL = new Vector3();
    public Vector3 pyraUR = new Vector3();
    public Vector3 pyraDL = new Vector3();
    public Vector3 pyraDR = new Vector3();
    public Vector3 pyraO  = new Vector3();
    Matrix33 camM33;

    public Camera()
    {
        pos = new Vector3();
        target = new Vector3();
        fov = 1.3;
    }

    /**
     * Stores the given vectors themselves, so later changes the caller makes to them move this
     * camera.
     */
    public Camera(Vector3 pos, Vector3 target, double fov)
    {
        this.pos = pos;
        this.target = target;
        this.fov = fov;
    }

    /**
     * The matrix's z row becomes the view direction from pos, and its y row becomes up; any roll
     * set earlier is cleared.
     */
    public final void setRotation(Matrix33 m33)
    {
        m33.getz(target);
        target.add(pos);
        m33.gety(up);
        roll = 0;
    }

    public final void setRoll(double roll) { this.roll = roll; }

    public final void updatePyramid()
    {

        Vector3 fwd = new Vector3();
        Vector3 rgt = new Vector3();
        Vector3 uup = new Vector3();
        fwd.set(target);
        fwd.sub(pos);
        fwd.normalize();
        rgt.set(up);
        // rgt is up × fwd and uup is rgt × fwd, so up need not be exactly perpendicular to the
        // view direction; it only has to be non-parallel to it, or the normalize calls divide a
        // zero vector.
        rgt.cross(fwd);
        rgt.normalize();
        uup.set(rgt);
        uup.cross(fwd);
        uup.normalize();
        uup.mul(aspect);
        Matrix33 sysM33 = new Matrix33();
        sysM33.putx(rgt);
        sysM33.puty(uup);
        sysM33.putz(fwd);
        Matrix33 localm33 = new Matrix33();
        localm33.rz(-roll);
        localm33.mul(sysM33);
        localm33.getx(rgt);
        localm33.gety(uup);
        localm33.getz(fwd);

        // pyraO is the unit view ray. Each corner adds or subtracts rgt and uup: "L" adds rgt, "U"
        // adds uup.
        this.pyraO.set(fwd);

        pyraUL.set(fwd);
        pyraUL.add(rgt);
        pyraUL.add(uup);

        pyraUR.set(fwd);
        pyraUR.sub(rgt);
        pyraUR.add(uup);

        pyraDL.set(fwd);
        pyraDL.add(rgt);
        pyraDL.sub(uup);

        pyraDR.set(fwd);
        pyraDR.sub(rgt);
        pyraDR.sub(uup);

        camM33 = localm33;
    }

    /**
     * Transposing makes mul dot v with each row (right, up, forward). The second trans restores
     * camM33 for later calls. v ends up relative to pos in camera axes.
     */
    public void see(Vector3 v) {
        camM33.trans();
        v.sub(pos); // relative to camera position
        camM33.mul(v);
        camM33.trans();
    }

}
