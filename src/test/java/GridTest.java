/*
 * Tests Grid's block renderer on paletted pictures. One test loads a striped raw picture through
 * vemp and checks that every rendered pixel is one of that picture's shades. grid() builds a Grid
 * over a single bitmap in which only one texel is set, and points every GridEntry at it. Rendered
 * colours are then compared with palettes[bitmap][shade][index].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welrato.mods.MBitmap;

public class GridTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void vempDrawsItsPictureThroughTheShades() throws Exception {
    // red and blue stripes, 16 texels wide
    byte[] pixels = new byte[256 * 256];
    // i >> 4 & 1 switches between palette indices 1 (200,0,0) and 2 (0,0,200) every 16 bytes.
    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (1 + (i >> 4 & 1));
    AppletHost.raw(tmp.getRoot(), "images/stripes.raw", 256, 256,
        new byte[] {0, 0, 0, (byte) 200, 0, 0, 0, 0, (byte) 200}, pixels);
    vemp v = new AppletHost(tmp.getRoot(), "picture", "images/stripes.raw")
        .host(new vemp(), 64, 48);
    v.init();
    v.hoax(v.grid);
    v.grid.render_blocks(8, 8);

    Map<Integer, Integer> colourOf = new HashMap<Integer, Integer>();
    for (int[] shade : v.grid.palettes[0])
      for (int c = 1; c <= 2; c++) colourOf.put(shade[c], c);
    Set<Integer> seen = new HashSet<Integer>();
    for (int c : v.grid.gridBuf24) {
      if (!colourOf.containsKey(c)) fail("not a shade of the picture: " + Integer.toHexString(c));
      seen.add(colourOf.get(c));
    }
    // Both stripes appear in the rendered blocks.
    assertEquals(2, seen.size());
  }

  /**
   * u and v are 16.16 fixed-point: u >> 16 is the texel column, wrapped with w - 1, so w and h
   * must be powers of two.
   */
  static Grid grid(int w, int h, int u, int v) {
    byte[] bits = new byte[w * h];
    byte[] pal = new byte[256];
    // Only index 5 gets 255 in the first colour table, so it stands apart from index 0, which all
    // other texels use.
    pal[5] = (byte) 255;
    bits[(v >> 16 & (h - 1)) * w + (u >> 16 & (w - 1))] = 5;
    Grid g = new Grid(new Canvas(), 16, 16, true);
    g.setBitmaps(new MBitmap[] {new MBitmap(bits, pal, new byte[256], new byte[256], w, h)});
    for (GridEntry e : g.grid) {
      e.setVeraI(u, v);
      e.p = 0xfc000000; // the last shade, nearest the picture's own colour
    }
    return g;
  }

  @Test
  public void a1024x512PictureIsDrawnFromItsOwnTexels() {
    // every corner maps to texel (700, 300)
    Grid g = grid(1024, 512, 700 << 16 | 0x8000, 300 << 16 | 0x8000);
    int[][] pal = g.palettes[0];
    // Because these two differ, a pixel equal to pal[63][5] can only come from the set texel.
    assertNotEquals(pal[63][0], pal[63][5]);
    g.render_blocks(8, 8);
    for (int c : g.gridBuf24) assertEquals(pal[63][5], c);

    // a shade falling along the row is looked up per pixel
    for (int i = 0; i < g.grid.length; i++) if (i % 3 > 0) g.grid[i].p = 0;
    g.render_blocks(8, 8);
    assertEquals(pal[63][5], g.gridBuf24[0]);
    assertEquals(pal[7][5], g.gridBuf24[7]);
    assertNotEquals(pal[7][0], pal[7][5]);
  }

  @Test
  public void aPictureSizeGridDoesNotKnowDrawsNothing() {
    Grid g = grid(128, 128, 0, 0);
    g.render_blocks(8, 8);
    // Every pixel stays 0; the length check below shows the zeros are not from an empty buffer.
    for (int c : g.gridBuf24) assertEquals(0, c);
    assertTrue(g.gridBuf24.length > 0);
  }
}
