/*
 * Renders a texture-mapped view into an image by interpolating over a coarse grid of points.
 * traceGrid casts a view ray through each point and stores its texture position as 32-bit fixed
 * point, setBitmaps builds 64 shade levels of each texture palette, and render_blocks fills each
 * 8x8 pixel block by stepping bilinearly between its four corners. resize must run before
 * traceGrid, setBitmaps before render_blocks, and flush before paint shows the result.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import welrato.mods.MBitmap;
import welrato.mods.MUtil;
import welrato.mods.Matrix33;
import welrato.mods.Vector3;

final class Grid {                // texture grid
  final static int blocksize = 8;
  /**
   * Bits in blocksize, so >>blockror divides by 8; the unrolled 256x256 loop writes exactly eight
   * pixels a row, so blocksize must stay 1<<blockror = 8.
   */
  final static int blockror = 3;  // bitsin block koko

  int gridw, gridh;
  GridEntry[] grid;

  boolean trueColor;

  // 24bit puskuri
  int[] gridBuf24;
  int bufw, bufh;
  /**
   * No alpha mask, so the 0xff000000 set in every palette entry is not read.
   */
  ColorModel colorModel24 = new DirectColorModel(24,
                                                 0xff0000,
                                                 0x00ff00,
                                                 0x0000ff);
  // 8bit puskuri
  byte[] gridBuf8;
  final static int colorAm = 256;
  byte[] colR=new byte[colorAm];
  byte[] colG=new byte[colorAm];
  byte[] colB=new byte[colorAm];
  ColorModel colorModel8=new IndexColorModel(8,colorAm,colR,colG,colB);

  Image gridImg;
  Component component;

  /**
   * Indexed [bitmap][shade level 0..63][palette index 0..255], each an opaque RGB int.
   */
  int[][][] palettes;
  static final int PALSHADES=64;
  static final int PALCOLORS=256;
  /**
   * The top 6 bits of a 32-bit shade value pick one of 64 levels; 0x80000000 gives level 32.
   */
  static final int SHADEROR=32-6;
  static final int SHADEMUL=1<<SHADEROR;
  MBitmap[] bitmaps;
  int srcResolution;

  final static int R256x256=1;
  final static int R1024x512=2;

  /**
   * component and trueColor are set first because grid_resize reads both, and move_reset needs the
   * grid that resize allocates.
   */
  Grid(Component c,int w,int h,boolean truecolor) {
    component = c;
    trueColor = truecolor;
    resize(w,h);                 // grid size
    move_reset();
  }

  void setBitmaps(MBitmap[] bitmaps) {
    int[] tints=new int[bitmaps.length];
    for(int i=0;i<bitmaps.length;i++)
      tints[i]=0xffffff;
    setBitmaps(bitmaps,tints);
  }
  void setBitmaps(MBitmap[] bitmaps,int[] tints) {

    this.bitmaps=bitmaps;
    // Only the first bitmap's size is checked and every bitmap is read in that layout; any other
    // size gives -1, and render_blocks then draws nothing.
    srcResolution=getDimensionIndex(bitmaps[0].w,bitmaps[0].h);

    palettes=new int[bitmaps.length][PALSHADES][PALCOLORS];
    for(int i=0;i<bitmaps.length;i++) {
      int[] sh=new int[PALSHADES];

      int r=((tints[i]>>16)&0xff);
      int g=((tints[i]>> 8)&0xff);
      int b=((tints[i])&0xff);
      // Shade colours move from the tint toward white by j/64, so from 0 up to 63/64.
      for(int j=0;j<PALSHADES;j++)
        sh[j]=0xff000000|(
                          MUtil.RGBinterpolate256f(
                                                   r,g,b, // left
                                                   255.0f,255.0f,255.0f, // right
                                                   j/(float)PALSHADES));
      // pre compute currents
      preGradient(i,sh,null);
    }
  }

  /**
   * Level i holds each palette colour blended toward shadecolors[i] by weight i/63, 0 at level 0
   * and 1 at level 63, or by blendingtable[i] when one is given. Both arrays need PALSHADES
   * entries, and setBitmaps must already have set bitmaps and palettes.
   */
  public void preGradient(int bitmapindex, int[] shadecolors, float[] blendingtable) {
    int[][] ret = palettes[bitmapindex];

    byte[] pr,pg,pb;
    pr = bitmaps[bitmapindex].pr;
    pg = bitmaps[bitmapindex].pg;
    pb = bitmaps[bitmapindex].pb;

    for(int i=0;i<PALSHADES;i++) {
      ret[i] = new int[PALCOLORS];
      int[] col=ret[i];
      // blending table
      float p;
      if (blendingtable==null)
        p=(float) (i/(float)(PALSHADES-1));
      else
        p=blendingtable[i];

      // shade color of this level
      byte rs,gs,bs;
      // The byte casts keep the low 8 bits, so red comes from bits 16-23.
      rs=(byte) (shadecolors[i]>>16);
      gs=(byte) (shadecolors[i]>> 8);
      bs=(byte) (shadecolors[i]);
      for(int c=0;c<PALCOLORS;c++) {

        if (c>=pr.length) {
          // entries missing from the bitmap palette are black
          col[c]=0xff000000;
        } else {
          col[c]=0xff000000|(
            MUtil.RGBinterpolate256b(
            pr[c],pg[c],pb[c], // from palette
            rs,gs,bs,             // to shade
            p));
        }
      }
    }
  }

  // 3 grid implementation functions

  private void grid_resize(int w,int h,boolean truecolor) {
    trueColor = truecolor;
    gridw = w;
    gridh = h;

    grid = new GridEntry[gridw*gridh];
    for(int i=0;i<gridw*gridh;i++) grid[i] = new GridEntry();

    bufw=(gridw-1)*blocksize;
    bufh=(gridh-1)*blocksize;

    // gfx rendering buffers
    if (truecolor) {
      gridBuf24 = new int[bufw*bufh];
      gridBuf8 = null;

      // The image is produced from the array, so pixels written later show up after flush.
      gridImg = component.createImage(
          new MemoryImageSource(bufw,bufh,
                                colorModel24,
                                gridBuf24,0,bufw));
    } else {
      gridBuf24 = null;
      gridBuf8 = new byte[bufw*bufh];

      gridImg = component.createImage(
          new MemoryImageSource(bufw,bufh,
                                colorModel8,
                                gridBuf8,0,bufw));
    }
  }

  private void grid_resize(int w,int h) {
    grid_resize(w,h,trueColor);
  }

  // grid size in pixel coordinates
  public void resize(int w,int h) {
    // Rounds up to whole blocks and adds the closing points: w=100 gives 13 blocks, 14 points and
    // a 104-pixel buffer; w=640 gives 81 points and exactly 640 pixels.
    grid_resize((w+blocksize-1)/blocksize+1,
                (h+blocksize-1)/blocksize+1);
  }

  // reset grid points to an even spread over 0..1 in both directions
  public void move_reset() {
    // compute 1 grid increment's size in map coordinates
    float stepw=1.0f/gridw, steph=1.0f/gridh;
    int index=0;     // index to map (dot index)

    float y = 0.0f; // firstly 0,0
    for(int ys=0;ys<gridh;ys++) {
      float x = 0.0f;
      for(int xs=0;xs<gridw;xs++) {
        grid[index++].set(x,y);
        // Steps of 1/gridw leave the last column at (gridw-1)/gridw, e.g. 80/81 with 81 points,
        // not at 1.
        x += stepw;     // step to next x tile point
      }
      y += steph;   // step to next y row
    }
  }

  static final int getDimensionIndex(int w,int h) {
    if (w==256 && h==256)
      return R256x256;
    if (w==1024 && h==512)
      return R1024x512;
    return -1;
  }



  //---------------------------DRAWING ROUTINES--------------------------------

  public void render_blocks(int sx,int sy) {
    render_blocks(sx,sy,true);
  }

  int flat;
  int nflat;

  /**
   * Interpolates texture position and shade bilinearly across each block from its four corners in
   * integer steps; alloweverything false leaves the image unflushed.
   */
  public void render_blocks(int sx,int sy,boolean alloweverything) {
    flat=0;
    nflat=0;

    // shift pairs (<<n>>n) keep only the low bits of the steps, sign extended
    int s=blocksize-sx+blockror;
    int r=blocksize-sy+blockror;

    // sx=0 gives s=11, so <<11>>11 keeps the low 21 bits of a step as a signed value; ss and rr
    // keep 3 bits fewer for the per-row changes.
    int ss = s+blockror;
    int rr = r+blockror;

    int index=0;
    for(int i=0;i<(gridh-1);i++) {
      int renderind=i*blocksize*bufw;
      GridEntry topL=grid[index];
      GridEntry bottomL=grid[gridw+index];
      for(int j=0;j<(gridw-1);j++) {
        GridEntry topR=grid[index+1];
        GridEntry bottomR=grid[gridw+index+1];

        int x=topL.vx;
        int y=topL.vy;
        int p=topL.p;

        // steps per pixel to the right, per row down, and the change of the
        // right step per row
        int dxi=(topR.vx-x)>>blockror;
        int dxd=(bottomL.vx-x)>>blockror;
        // Change of the horizontal step per row, so that row 8 would reach the bottom edge's step:
        // a top step of 0x100 and a bottom step of 0x180 give 0x10.
        int ddxi=(((bottomR.vx-bottomL.vx)>>blockror)-dxi)>>blockror;
        int dyi=(topR.vy-y)>>blockror;
        int dyd=(bottomL.vy-y)>>blockror;
        int ddyi=(((bottomR.vy-bottomL.vy)>>blockror)-dyi)>>blockror;
        dxi=dxi<<s>>s;
        dxd=dxd<<s>>s;
        ddxi=ddxi<<ss>>ss;
        dyi=dyi<<r>>r;
        dyd=dyd<<r>>r;
        ddyi=ddyi<<rr>>rr;

        // Unsigned shifts because p is an unsigned 32-bit value with the shade in its top 6 bits;
        // the 29-bit results subtract without overflow.
        int dpi=(topR.p>>>blockror)-(p>>>blockror);
        int dpd=(bottomL.p>>>blockror)-(p>>>blockror);
        int ddpi=((bottomR.p>>>blockror)-(bottomL.p>>>blockror)-dpi)>>blockror;

        // Texture and palette for the whole block come from its top-left corner.
        byte[] bmp = bitmaps[topL.textureIndex].bits8;
        int[][] pal = palettes[topL.textureIndex];

        topL=topR;
        bottomL=bottomR;
        index++;

        switch (srcResolution) {
          case R256x256:
            for(int row=0;row<blocksize;row++) {
              int u=x, du=dxi;
              int v=y, dv=dyi;
              int pp=p, dp=dpi;
              // Compares the shade at the row start with the shade 8 steps on: p=0x10000000 with
              // dp=0x00100000 stays at level 4 (0x10800000), so the single-shade branch runs.
              if ((p>>>SHADEROR)!=((p+(dp<<blockror))>>>SHADEROR)) {
                // shade changes inside the row: look it up per pixel
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
                gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv; pp+=dp;
              } else {
                // whole row in one shade
                int[] shade=pal[pp>>>SHADEROR];
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
                gridBuf24[renderind++]=shade[bmp[(u<<8>>>24)|((v<<8>>>24)<<8)]&0xff];
                u+=du; v+=dv;
              }
              renderind+=(bufw-blocksize);
              // The left edge moves one row down and the horizontal steps move toward the bottom
              // edge's.
              x+=dxd;
              dxi+=ddxi;
              y+=dyd;
              dyi+=ddyi;
              p+=dpd;
              dpi+=ddpi;
            }
            // After 8 rows renderind is 8*bufw ahead; this returns it to the top row, 8 pixels to
            // the right.
            renderind+=-blocksize*bufw+blocksize;
            break;
          case R1024x512:
            // Same stepping as above; the texel is column (u>>16)&1023, row (v>>16)&511.
            for(int row=0;row<blocksize;row++) {
              int u=x, du=dxi;
              int v=y, dv=dyi;
              int pp=p, dp=dpi;
              if ((p>>>SHADEROR)!=((p+(dp<<blockror))>>>SHADEROR)) {
                // shade changes inside the row: look it up per pixel
                for(int col=0;col<blocksize;col++) {
                  gridBuf24[renderind++]=pal[pp>>>SHADEROR][bmp[(u<<6>>>22)|((v<<7>>>23)<<10)]&0xff];
                  u+=du; v+=dv; pp+=dp;
                }
              } else {
                // whole row in one shade
                int[] shade=pal[pp>>>SHADEROR];
                for(int col=0;col<blocksize;col++) {
                  gridBuf24[renderind++]=shade[bmp[(u<<6>>>22)|((v<<7>>>23)<<10)]&0xff];
                  u+=du; v+=dv;
                }
              }
              renderind+=(bufw-blocksize);
              x+=dxd;
              dxi+=ddxi;
              y+=dyd;
              dyi+=ddyi;
              p+=dpd;
              dpi+=ddpi;
            }
            renderind+=-blocksize*bufw+blocksize;
            break;
          default:
            break;
        }
      }
      index++; // next line, jump over end of line
    }

    if (alloweverything)
      flush();
  }

  /**
   * Image.flush drops the reconstructed image, so the next draw reproduces it from the array with
   * the newest pixels.
   */
  public void flush() { gridImg.flush(); }

  public void paint(Graphics g) {
    g.drawImage(gridImg,0,0,null);
  }

  // draws a dot at every grid point
  public void paintDots(Graphics g,int w,int h) {
    int index=0; // dot index
    for(int iy=0;iy<gridh;iy++)
      for(int j=0;j<gridw;j++) {
        GridEntry t=grid[index++];
        // The fractions are scaled to w and h; a zero-length line plots one pixel.
        int x = (int) (t.x * w);
        int y = (int) (t.y * h);
        g.drawLine(x,y,x,y);
      }
  }

  // maps every grid point to texture coordinates of the view ray through it,
  // rotated by the given matrix
  void traceGrid(Matrix33 mtrans, float fov) {

    Matrix33 mat = new Matrix33(mtrans);

    float pi = (float) Math.PI;
    float tpi = pi + pi;

    int gridw = this.gridw, gridh=this.gridh;
    GridEntry[] grid = this.grid;

    float pixel_yw = 1.00000f;
    float pixel_xw = 1.00000f * pixel_yw;

    // gridw=81 gives fr=39, and gridh=61 gives fl=29, so ystep is 1/30.
    float fr = (gridw-1)/2.0f-pixel_xw;
    float fl = (gridh-1)/2.0f-pixel_yw;

    float ystep = 1.0f/(fl+1.0f)*pixel_yw;
    float focal = 1.0f/(float)Math.tan(fov/2);

    Vector3 vz = new Vector3();

    mat.getz(vz);

    // ryt is passed negated to mat.ry and added back to every yaw through yangsofar.
    float ryt = (float)vz.ay();
    mat.ry(-ryt);

    Vector3 xd = new Vector3(),
            dd = new Vector3();

    float yangsofar=ryt-tpi;

    int index=0; // dot index

    mat.getzN();

    float div = -1.0f/tpi, div2 = -1.0f/pi;

    // traverse through all grid points
    for(float y=0.0f;y<gridh;y++) {
      // set line start
      dd.set(1.0,(y-fl)*ystep,focal);
      // ray difference for one grid point to the right
      xd.set(-1.0f/fr,0.0,0.0);

      dd.y = -dd.y;

      // transform by total scene rotation
      dd=mat.mulN(dd);
      // Rotation is linear, so adding the rotated xd to the rotated ray equals rotating each
      // stepped ray; two multiplies serve a whole row.
      xd=mat.mulN(xd);

      for(int x=0;x<gridw;x++) {
        float yaw=(float)Math.atan2(dd.x,dd.z);
        float pitch=(float)Math.atan((float)(Math.cos(yaw)*(dd.y/dd.z)));
        // One full turn of yaw changes u by 1, which becomes 2^32 below; v = -pitch/π lies in
        // -0.5..0.5.
        float u=(yaw+yangsofar)*div;
        float v=pitch*div2;
        int iu=d2i(u*4294967296.0f);
        int iv=d2i(v*4294967296.0f);
        // The top two bits of iu plus an eighth turn (2^29) give 0..3, with 4 added when iv is
        // negative: iu=2^30 gives 1.
        byte quad=(byte)(((iu+536870912)>>>30)+((iv>>>31)<<2));
        int vy;
        // Wrapping arithmetic folds v about zero: iv=2^30 and iv=-2^30 both give vy=2^30, and iv=0
        // gives Integer.MIN_VALUE.
        if (iv<0)
          vy=iv+Integer.MIN_VALUE;
        else
          vy=Integer.MIN_VALUE-iv;
        grid[index++].setVeraI(iu,vy,quad);
        dd.x+=xd.x;
        dd.y+=xd.y;
        dd.z+=xd.z;
      }
    }
  }

  public void finalize() {
    grid = null;
  }

  /**
   * Casting through long keeps the low 32 bits, so out-of-range values wrap instead of clamping as
   * (int) alone would: 5368709120 (1.25 turns) becomes 1073741824.
   */
  static final int d2i(double d) {
    return (int)(long)d;
  }

}
