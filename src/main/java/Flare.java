/*
 * Draws one frame of an animated sprite into an ARGB pixel array, scaled to a square of the given
 * size centred on (X, Y) and added to the pixels beneath. The frames lie side by side in the
 * texture, and each blit() advances to the next frame, wrapping after the last.
 */
import java.awt.Point;

import welrato.mods.MBitmap;

class Flare {

  MBitmap tex;
  int fw, fh, frames, frame, pal2[];
  Point frameLocations[];

  Flare(MBitmap b, int ffw, int ffh, int nframes) {
    tex = b;
    fw = ffw;
    fh = ffh;
    frames = nframes;
    frameLocations = new Point[frames];
    for (int i = 0; i < frames; i++) {
      frameLocations[i] = new Point(fw * i, 0);
    }
    frame = 0;
  }

  void blit(int[] gfx, int gfxW, int gfxH, double X, double Y, double size) {
    double displayW = size, displayH = size;
    X -= displayW / 2;
    Y -= displayH / 2;
    int displayWi = (int) displayW, displayHi = (int) displayH;
    Point p = frameLocations[frame];
    frame = (frame + 1) % frames;
    int screenCoord = (int) X + (int) Y * gfxW;
    // Texture positions are 16.16 fixed point. Each screen pixel steps fw/size texels across and
    // fh/size texels down, and the start adds the complement of the fractional screen position.
    int textureCoord = p.x << 16, textureXI = (int) (X * 65536.0);
    int textureYI = (int) (Y * 65536.0);
    int textureDX = (int) (fw / displayW * 65536.0);
    int textureDY = (int) (fh / displayH * 65536.0);
    textureCoord += (~textureXI & 65535);
    int tyc = (p.y << 16) + (~textureYI & 65535);
    int[] pix = tex.bits24;

    if ((int) X + displayWi > gfxW) {
      displayWi = gfxW - (int) X;
      if (displayWi < 0)
        return;
    }
    if ((int) Y + displayHi > gfxH) {
      displayHi = gfxH - (int) Y;
      if (displayHi < 0)
        return;
    }
    int llim = 0;
    // Left clipping drops the columns past the edge and moves the texture start forward by as many
    // steps.
    if ((int) X < 0) {
      displayWi = displayWi + (int) X;
      screenCoord -= (int) X;
      textureCoord = (p.x << 16) - (int) (X * textureDX);
      if (displayWi < 0)
        return;
    }

    int p2, col, co, red, blue;

    for (int y = 0; y < displayHi; y++) {
      int xcc = textureCoord;
      int ycc = (tyc >> 16) * tex.w;
      // The texel index, row times tex.w plus column, is carried in the upper 16 bits and read
      // back unsigned with >>>16.
      xcc += (ycc << 16);
      // Rows above the top edge give a negative screenCoord and are skipped whole, while tyc still
      // advances.
      if (screenCoord >= 0) {
        for (int x = llim; x < displayWi; x++) {
          co = pix[xcc >>> 16];
          // Opaque black texels are transparent; others are added with saturation
          if (co != ~0xffffff) {
            p2 = gfx[screenCoord];
            // Each channel adds with a cap, so red 0x80 plus 0x90 gives 0x110, clamped to 0xff.
            red = (co & 0xff0000) + (p2 & 0xff0000);
            if (red > 0xff0000)
              red = 0xff0000;
            col = (co & 0x00ff00) + (p2 & 0x00ff00);
            if (col > 0x00ff00)
              col = 0x00ff00;
            blue = (co & 0x0000ff) + (p2 & 0x0000ff);
            if (blue > 0x0000ff)
              blue = 0x0000ff;
            gfx[screenCoord++] = 0xff000000 | red | col | blue;
          } else
            screenCoord++;
          xcc += textureDX;
        }
        screenCoord += gfxW - (displayWi - llim);
      } else
        screenCoord += gfxW;
      tyc += textureDY;
    }
  }

}
