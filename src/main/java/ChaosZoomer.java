/*
 * Builds a feedback zoom. zoom() copies 16-pixel blocks of an offscreen image onto themselves, and
 * each block's shift changes linearly across the block grid. The image stacks two buffers, and
 * each frame copies from one half into the other. Call mask() before a masked blit(), because it
 * creates the scratch image that blit() composites into.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class ChaosZoomer {
  Applet app;
  public Image chaosImg, tempImg, mask;
  public Graphics chaosG;
  public int frameCount;
  public int chaosW, chaosH, escX, escY;
  Image maskImg;
  int zoommode, bufOffset, margin = 16;

  /**
   * Each row holds the dx step per block row, the dx step per block column, the dy step per block
   * row and the dy step per block column; escY and escX times these give the first block's shift.
   */
  int[][] zoomparam = {
      {0, -1, -1, 0},
      {1, -1, -1, -1},
      {0, 1, 1, 0},
      {1, 1, 1, -1},
      {1, 0, 0, -1},
      {-1, 0, 0, 1},
      {0, 1, 1, -1},
      {2, 0, 0, -1}};

  public ChaosZoomer(Applet inst, int zoommode) {
    app = inst;
    if (zoommode >= 0 && zoommode < zoomparam.length)
      this.zoommode = zoommode;
    else
      this.zoommode = 0;      // Invalid mode
    margin = 32;
    Rectangle R = app.bounds();
    chaosW = (R.width & ~15) + margin * 2;
    chaosH = (R.height & ~15) + margin * 2;
// Generate offscreen image with double height for screen wipe effect:
    chaosImg = app.createImage(chaosW, chaosH * 2);
    chaosG = chaosImg.getGraphics();
    maskImg = tempImg = null;
    // Centres the shift field. A 320-pixel-wide applet gives chaosW 384 and escX -12+2+1 = -9, so
    // in mode 0 column i reads from 9-i pixels to its right and column 9 is unshifted.
    escX = -(chaosW / 32) + margin / 16 + 1;
    escY = -(chaosH / 32) + margin / 16 + 1;
    init();
  }

  public void mask(Image m) {
    if (m != null) {
      tempImg = app.createImage(chaosW, chaosH);
      maskImg = m;
    } else
      maskImg = null;
  }

  public void init(Color bgcol) {
    chaosG.setColor(bgcol);
    chaosG.fillRect(0, 0, chaosW, chaosH * 2);
    init();
  }

  public void init() {
    frameCount = 0;
  }

  public void zoom() {
    int k = frameCount & 15;
// Order the blocks in order to obtain the wipe effect.
// This is 'bit reversal' of the low four bits of the frame counter.
    k = ((k & 1) << 3) |
            ((k & 2) << 1) |
            ((k & 4) >> 1) |
            ((k & 8) >> 3);
    int odd = frameCount & 1;
    // Even frames read the top half and write the bottom (dChaosH = chaosH). Odd frames read the
    // bottom and write the top (dChaosH = -chaosH). bufOffset makes blit() show the half just
    // read.
    int yD = odd * chaosH;
    int dChaosH = chaosH - yD * 2;
    bufOffset = -yD;
    int zm[] = zoomparam[zoommode];
    int ddx = escY * zm[0] + escX * zm[1];
    int ddy = escY * zm[2] + escX * zm[3];
    for (int x = k; x < chaosW - 16; x += 16) {
      int dx = ddx, dy = ddy;
      for (int y = k; y < chaosH - 16; y += 16) {
        chaosG.copyArea(x + dx, y + dy + yD, 16, 16, -dx, -dy + dChaosH);
        dx += zm[0];
        dy += zm[2];
      }
      ddx += zm[1];
      ddy += zm[3];
    }
    frameCount++;
  }

  public void blit(Graphics g) {
    if (maskImg == null)
      g.drawImage(chaosImg, -margin, bufOffset - margin, null);
    else {
      Graphics tG = tempImg.getGraphics();
      tG.drawImage(chaosImg, -margin, bufOffset - margin, null);
      tG.drawImage(maskImg, 0, 0, null);
      g.drawImage(tempImg, 0, 0, null);
      tG.dispose();
    }
  }
}
