package welrato.mods;

import java.io.DataInputStream;
import java.io.InputStream;

public final class MUtil {

    // solve square equation problems
    // solutions are put to sols
    // returns number of real solutions
    public static final int solve2nd(double a, double b, double c,
                                     double sols[]) {
        // With a=0 this falls back to the linear root. It returns -1 when every x solves the
        // equation.
        if (a==0) {
            if (b==0) {
                if (c==0) {
                    return -1; // a=b=c==0 !
                } else {
                    return 0; // the equation is ridiculous
                }
            } else {
                sols[0] = -c/b;
                return 1;
            }
        }
        double D = b*b-4*a*c; // discriminant;
        if (D<0) return 0; // if no real roots
        // This is an exact comparison, so a tiny negative D from rounding counts as no root.
        if (D==0) {
            sols[0] = -b/(2*a);
            return 1;
        }
        // 2 roots !
        double sD=Math.sqrt(D);
        // sols needs room for two values. Example: a=1, b=-3, c=2 gives D=1 and the roots 1 and 2.
        // With a<0 the larger root comes first.
        sols[0] = (-b-sD)/(2*a);
        sols[1] = (-b+sD)/(2*a);
        return 2;
    }

    // line and circle intersection solver
    public static final int lineXcircle(double slope,double intercept,
                                        double x0,
                                        double RDz,double r,
                                        double sols[]) {
        // RDz divides two coefficients, so it must not be zero. The return value follows
        // solve2nd's counts.
        return solve2nd(slope*slope+x0/RDz,
                        2*slope*intercept,
                        intercept*intercept - (r*r)/RDz,
                        sols);
    }


    // raw: 8 bytes header
    // width   2 bytes
    // height  2 bytes
    // colors  2 bytes
    // 18 bytes skipped
    // data
    // if colors is 0: rows of r g b bytes per pixel
    // otherwise: colormap written as r g b, then one byte per pixel
    public final static MBitmap readRaw(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            // read header
            // skip may stop short on a network stream; readFully takes all eight bytes.
            dis.readFully(new byte[8]);
            // Width, height and colors are big-endian 16-bit values, so bytes 0x01 0x40 give 320.
            int wh = dis.read();
            int wl = dis.read();
            int hh = dis.read();
            int hl = dis.read();
            int ch = dis.read();
            int cl = dis.read();
            int w = (wh<<8) + wl;
            int h = (hh<<8) + hl;
            int colors = (ch<<8) + cl;
            System.out.println("w="+w+" h="+h+" c="+colors);
            // Any read error, including a short stream, is caught below and yields null.
            dis.readFully(new byte[18]); // padding
            if (colors==0) {
                byte pic_bytes[] = new byte[w*3];
                int pic[] = new int[w*h];
                int ptr = 0;
                for (int yy=0;yy<h;yy++) {
                    dis.readFully(pic_bytes);
                    int ph = 0;
                    for (int xx=0;xx<w;xx++) {
                        // The masks undo sign extension: byte 0xff reads as -1, and the mask keeps
                        // just 0xff in its channel.
                        int or = (pic_bytes[ph++]<<16)&0x00ff0000;
                        int og = (pic_bytes[ph++]<< 8)&0x0000ff00;
                        int ob = (pic_bytes[ph++]    )&0x000000ff;
                        int color = 0xff000000|or|og|ob; // alpha hard to 0xff
                        pic[ptr++]=color;
                    }
                }
                return new MBitmap(pic,w,h);
            } else {
                // 8 bit mode
                byte pic[] = new byte[colors*3]; // colors
                byte bepic[] = new byte[w*h]; // picture
                dis.readFully(pic);
                dis.readFully(bepic);
                // The palette is copied into 256 entries so any index byte has a colour. Unused
                // entries stay 0, and the MBitmap reports 256 colors. More than 256 colors throws,
                // which returns null.
                byte pr[] = new byte[256];
                byte pg[] = new byte[256];
                byte pb[] = new byte[256];
                for (int c=0;c<colors;c++) {
                    pr[c] = pic[c*3+0];
                    pg[c] = pic[c*3+1];
                    pb[c] = pic[c*3+2];
                }
                return new MBitmap(bepic,pr,pg,pb,w,h);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is read to its end here, so it is closed here too.
            try { is.close(); } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Eight bytes, the same length as the header readRaw skips.
     */
    final public static byte rawheader[] = {
        'm','h','w','a','n','h',0,4
    };

    public final static int RGBinterpolate256b(byte r0, byte g0, byte b0,
                                               byte r1, byte g1, byte b1,
                                               float t)
    {
        // Masking reads the bytes as 0..255, so byte -1 becomes 255.
        int r_0 = r0&0xff;
        int g_0 = g0&0xff;
        int b_0 = b0&0xff;

        int r_1 = r1&0xff;
        int g_1 = g1&0xff;
        int b_1 = b1&0xff;

        return RGBinterpolate256f( r_0,g_0,b_0,
                                   r_1,g_1,b_1,t);
    }

    public final static int RGBinterpolate256f(float r0, float g0, float b0,
                                               float r1, float g1, float b1,
                                               float fadein)
    {
        // fadein weights the first colour: r0=200, r1=100, fadein=0.25 gives 125. Channels are
        // truncated and wrapped to 8 bits, and the result has no alpha byte.
        float fadeout = 1.0f-fadein;

        int r_0 = (int)(fadein*r0+fadeout*r1)&0xff;
        int g_0 = (int)(fadein*g0+fadeout*g1)&0xff;
        int b_0 = (int)(fadein*b0+fadeout*b1)&0xff;

        return (r_0<<16)|(g_0<<8)|b_0;
    }

}
