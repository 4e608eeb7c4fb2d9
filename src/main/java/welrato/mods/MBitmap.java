/*
 * Wraps one picture as an AWT Image built from memory, either from packed 32-bit pixels (colors
 * stays 0) or from one-byte palette indices with separate red, green and blue tables. Both
 * constructors keep the arrays they are given and use w as the scan-line length, so each array
 * must hold at least w*h pixels.
 */
package welrato.mods;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

public final class MBitmap {

    public Image img;
    public int colors;
    public int w;
    public int h;
    public byte[] bits8;
    public byte[] pr, pg, pb;
    IndexColorModel icm;
    public int bits24[];

    public MBitmap(int[] bits24, int w, int h) {
        this.bits24 = bits24;
        this.w = w;
        this.h = h;
        this.colors = 0;
        img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(w,h,bits24,0,w));
    }

    public MBitmap(byte[] bits8,
                   byte[] pr,
                   byte[] pg,
                   byte[] pb,
                   int w,int h) {
        this.bits8 = bits8;
        this.w = w;
        this.h = h;
        this.pr = pr;
        this.pg = pg;
        this.pb = pb;
        // The palette size is taken from pr, and pg and pb are read with that same length.
        this.colors = pr.length;
        this.icm = new IndexColorModel(8,colors,pr,pg,pb);
        img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(w,h,icm,bits8,0,w));
    }


}
