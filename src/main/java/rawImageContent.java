/*
 * Parses a raw image stream into an MBitmap: 8 skipped bytes, big-endian 16-bit width, height and
 * colour count, 18 more skipped bytes, then either 24-bit RGB rows when the count is 0, or an RGB
 * palette followed by one index byte per pixel. Returns null on any error or when the declared
 * content is too short.
 */
import java.io.DataInputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

import welrato.mods.MBitmap;

class rawImageContent extends ContentHandler {
    public Object getContent(URLConnection c) {
	// The stream is closed on every path out of the try.
	try (DataInputStream in=new DataInputStream(c.getInputStream())) {
        in.readFully(new byte[8]); // vitun turha ID.
        // Two reads combine big-endian; the bytes 0x01 and 0x40 give 320.
        int w=in.read(); w=(w<<8)+in.read();
        int h=in.read(); h=(h<<8)+in.read();
        int col=in.read(); col=(col<<8)+in.read();
        System.out.println("w="+w+" h="+h+" c="+col);
        long pixels=(long)w*h;
        // 32 header bytes plus the payload; for 320x200 with col 0, that is 32+192000 = 192032. A
        // length of -1 means unknown, and then the check is skipped.
        long need=32+((col==0) ? pixels*3 : (long)col*3+pixels);
        int len=c.getContentLength();
        if(pixels>Integer.MAX_VALUE || (len>=0 && need>len)) return(null);
        in.readFully(new byte[18]);
        if(col==0) {			// 24 bittinen
	    byte[] line=new byte[w*3];
            int[] pix=new int[w*h];
            for(int i=0,k=0;i<h;i++) {
                in.readFully(line);
  	        for(int j=0,n=0;j<w;j++) {
	    	    // Java bytes are signed, so each masked shift removes sign extension; byte 0x80
	    	    // gives 0x800000 in red, not a negative value.
	    	    pix[k++]=0xff000000|((line[n++]<<16)&0xff0000)|((line[n++]<<8)&0x00ff00)|(line[n++]&0x0000ff);
		}
	    }
	    return(new MBitmap(pix,w,h));
	} else {
	    byte[] cmap=new byte[col*3];
            byte[] il=new byte[w*h];
	    in.readFully(cmap);
	    in.readFully(il);
	    byte[] rr=new byte[col];
	    byte[] gg=new byte[col];
	    byte[] bb=new byte[col];
	    for(int i=0;i<col;i++) {
		rr[i]=cmap[i*3];
		gg[i]=cmap[i*3+1];
		bb[i]=cmap[i*3+2];
	    }
            return(new MBitmap(il,rr,gg,bb,w,h));
	}
	} catch(Exception e) { e.printStackTrace(); }
	return(null);
    }
}
