/*
 * Unit tests for the welrato.mods math and picture helpers: the quadratic solver and line-circle
 * crossing, raw pictures read through MUtil.readRaw and through the rawImageContent handler, RGB
 * interpolation, Vector3 and Matrix33 rotations and products, and Camera's view pyramid. Pictures
 * are written with AppletHost.raw, and doubles are compared within E.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welrato.mods.Camera;
import welrato.mods.MBitmap;
import welrato.mods.MUtil;
import welrato.mods.Matrix33;
import welrato.mods.Vector3;

public class ModsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final double E = 1e-9;
  /**
   * As a palette these six bytes are two entries, (10,20,30) and (255,0,128); as 24-bit data they
   * are the two pixels 0x0a141e and 0xff0080.
   */
  static final byte[] PALETTE = {10, 20, 30, (byte) 255, 0, (byte) 128};

  static void assertVector(double x, double y, double z, Vector3 v) {
    assertArrayEquals(new double[] {x, y, z}, new double[] {v.x, v.y, v.z}, E);
  }

  @Test
  public void solve2ndCountsAndOrdersTheRoots() {
    double[] s = new double[2];
    // x*x - 3x + 2 has the roots 1 and 2, stored in ascending order.
    assertEquals(2, MUtil.solve2nd(1, -3, 2, s));
    assertArrayEquals(new double[] {1, 2}, s, E);
    // A double root counts once.
    assertEquals(1, MUtil.solve2nd(1, -2, 1, s));
    assertEquals(1, s[0], E);
    assertEquals(0, MUtil.solve2nd(1, 0, 1, s));
    // With a = 0 the equation is linear: 2x - 4 gives 2.
    assertEquals(1, MUtil.solve2nd(0, 2, -4, s));
    assertEquals(2, s[0], E);
    assertEquals(0, MUtil.solve2nd(0, 0, 1, s));
    // All coefficients zero gives -1, unlike the 0 returned for no root.
    assertEquals(-1, MUtil.solve2nd(0, 0, 0, s));
  }

  @Test
  public void lineXcircleFindsWhereALineCrossesTheCircle() {
    // y = x + 1 meets x*x + y*y = 25 at (-4, -3) and (3, 4).
    double[] s = new double[2];
    assertEquals(2, MUtil.lineXcircle(1, 1, 1, 1, 5, s));
    assertArrayEquals(new double[] {-4, 3}, s, E);
    assertEquals(0, MUtil.lineXcircle(0, 6, 1, 1, 5, s));
  }

  @Test
  public void readRawReadsPalettedAnd24BitPictures() throws Exception {
    File f = AppletHost.raw(tmp.getRoot(), "p.raw", 3, 2, PALETTE, new byte[] {0, 1, 1, 0, 0, 1});
    MBitmap b = MUtil.readRaw(new FileInputStream(f));
    assertEquals(3, b.w);
    assertEquals(2, b.h);
    // readRaw reports 256 colours for a paletted file even though only 2 were written; entries
    // past the palette read as 0, as pr[2] shows.
    assertEquals(256, b.colors);
    assertArrayEquals(new byte[] {0, 1, 1, 0, 0, 1}, b.bits8);
    assertEquals((byte) 255, b.pr[1]);
    assertEquals((byte) 128, b.pb[1]);
    assertEquals(0, b.pr[2]);

    f = AppletHost.raw(tmp.getRoot(), "t.raw", 2, 1, null, PALETTE);
    b = MUtil.readRaw(new FileInputStream(f));
    assertEquals(0, b.colors);
    // In a 24-bit file each byte triple becomes one pixel with alpha ff, and colors is 0.
    assertArrayEquals(new int[] {0xff0a141e, 0xffff0080}, b.bits24);

    byte[] whole = java.nio.file.Files.readAllBytes(f.toPath());
    // A stream one byte short gives null.
    assertNull(MUtil.readRaw(new ByteArrayInputStream(whole, 0, whole.length - 1)));
  }

  @Test
  public void rgbInterpolationWeightsTheFirstColourAndReadsBytesUnsigned() {
    // 0.25 weights the first colour: 0.25*200 + 0.75*100 is 125 for red, and 0.25*0 + 0.75*200 is
    // 150 for blue.
    assertEquals(125 << 16 | 150, MUtil.RGBinterpolate256f(200, 0, 0, 100, 0, 200, 0.25f));
    // A weight of 1 returns the first colour; bytes read unsigned, so (byte) 255 stays ff.
    assertEquals(0xff0080, MUtil.RGBinterpolate256b((byte) 255, (byte) 0, (byte) 128,
        (byte) 0, (byte) 255, (byte) 0, 1f));
    // Half of 255 and 0 gives 0x7f, 127.5 cut down.
    assertEquals(0x7f7f7f, MUtil.RGBinterpolate256b((byte) 255, (byte) 255, (byte) 255,
        (byte) 0, (byte) 0, (byte) 0, 0.5f));
  }

  @Test
  public void vectorRotationsAndProducts() {
    Vector3 v = new Vector3(1, 0, 0);
    // Quarter turns about z, x and y carry the vector from x to y, then to z, then back to x.
    v.rz(Math.PI / 2);
    assertVector(0, 1, 0, v);
    v.rx(Math.PI / 2);
    assertVector(0, 0, 1, v);
    v.ry(Math.PI / 2);
    assertVector(1, 0, 0, v);
    // cross stores the result in v: x cross y gives z.
    v.cross(new Vector3(0, 1, 0));
    assertVector(0, 0, 1, v);
    // The dot product is 1*3 + 2*4 + 3*0, which is 11.
    assertEquals(11, new Vector3(1, 2, 3).dot(new Vector3(3, 4, 0)), E);
  }

  @Test
  public void matrixRotationsProductsAndTranspose() {
    Matrix33 m = new Matrix33();
    m.rz(Math.PI / 2);
    assertVector(0, 1, 0, m.getxN());
    assertVector(-1, 0, 0, m.getyN());
    m.reset();
    m.ry(Math.PI / 2);
    assertVector(0, 0, -1, m.getxN());
    m.reset();
    m.rx(Math.PI / 2);
    assertVector(0, 0, 1, m.getyN());

    Matrix33 a = new Matrix33(new Vector3(1, 2, 0), new Vector3(0, 1, 0), new Vector3(0, 0, 3));
    Matrix33 b = new Matrix33(new Vector3(0, 1, 0), new Vector3(1, 0, 0), new Vector3(0, 0, 1));
    Matrix33 p = a.mulN(b);
    // Row 1 of a, (1,2,0), times b is 1*(0,1,0) + 2*(1,0,0), which gives (2,1,0).
    assertVector(2, 1, 0, p.getxN());
    assertVector(1, 0, 0, p.getyN());
    assertVector(0, 0, 3, p.getzN());
    // a vector is a row: x*row1 + y*row2 + z*row3
    assertVector(1, 3, 3, a.mulN(new Vector3(1, 1, 1)));

    Matrix33 t = a.transN();
    assertVector(1, 0, 0, t.getxN());
    assertVector(2, 1, 0, t.getyN());
    // transN returns a new matrix and leaves a unchanged; trans below transposes a in place.
    assertVector(1, 2, 0, a.getxN());
    a.trans();
    assertVector(2, 1, 0, a.getyN());
  }

  @Test
  public void cameraSeesItsTargetStraightAhead() {
    Camera cam = new Camera();
    cam.pos.set(1, 2, 3);
    cam.target.set(1, 2, 13);
    cam.up.set(0, 1, 0);
    cam.aspect = 0.5;
    // From (1,2,3) looking at (1,2,13) with aspect 0.5, the forward axis is z and the corners span
    // x from -1 to 1 and y from -0.5 to 0.5.
    cam.updatePyramid();
    assertVector(0, 0, 1, cam.pyraO);
    assertVector(1, -0.5, 1, cam.pyraUL);
    assertVector(-1, 0.5, 1, cam.pyraDR);

    Vector3 v = new Vector3(cam.target);
    cam.see(v);
    // The target lies 10 ahead on the view axis; a point 2 to its side in x keeps x = 2.
    assertVector(0, 0, 10, v);
    v.set(3, 2, 13);
    cam.see(v);
    assertVector(2, 0, 10, v);
  }

  @Test
  public void rawImageContentDecodesAConnectionOrGivesNullWhenShort() throws Exception {
    File p = AppletHost.raw(tmp.getRoot(), "p.raw", 3, 2, PALETTE, new byte[] {0, 1, 1, 0, 0, 1});
    MBitmap b = (MBitmap) new rawImageContent().getContent(p.toURI().toURL().openConnection());
    // Through the content handler, colors is 2, the palette length, whereas readRaw reports 256.
    assertEquals(2, b.colors);
    assertArrayEquals(new byte[] {0, 1, 1, 0, 0, 1}, b.bits8);
    assertEquals((byte) 255, b.pr[1]);

    File t = AppletHost.raw(tmp.getRoot(), "t.raw", 2, 1, null, PALETTE);
    b = (MBitmap) new rawImageContent().getContent(t.toURI().toURL().openConnection());
    assertArrayEquals(new int[] {0xff0a141e, 0xffff0080}, b.bits24);

    RandomAccessFile cut = new RandomAccessFile(t, "rw");
    cut.setLength(cut.length() - 1);
    cut.close();
    // A file cut by one byte gives null here too.
    assertNull(new rawImageContent().getContent(t.toURI().toURL().openConnection()));
  }
}
