/*
 * Draws random copies of an image into both halves of a two-page offscreen buffer, then moves
 * 16x16 tiles from the current page to the other page by an offset that depends on each tile's
 * position. Each frame swaps pages and shows the page just read. The buffer is 64 pixels larger
 * than the applet, and it is drawn at -32 so that the edges stay hidden.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

public class keijo extends Applet implements Runnable {

    private Thread m_keijo;
    private Thread stoppedThread;
	private boolean m_fStandAlone = false;

    Image chaosimg,tempimg,blob,mask;
    Image[] ball;
    Graphics chaosG;
    int frameCount;
    int cw=576,ch=448;    
    int[] pix;
    ColorModel cm24;
    public keijo() {
        // Field initialisers run before this body, so velo already exists here even though it is
        // declared below.
        for(int i=0;i<velo.length;i++) velo[i] = Math.random() * 0.082 + 0.00005;
    }
    double[] velo = new double[256];
    public void init() {
        cw=bounds().width+64;
        ch=bounds().height+64;
    }
    public void doframe(Graphics g) {
        for(int i=0;i<4;i++) {
	    // Steps to the next image every 8 frames; with ball holding one entry, idx is always 0.
	    int idx=(frameCount/8 + i)%ball.length; // frame indeksi
            int bx=(int)(cw*Math.random()),
                by=(int)(ch*Math.random());
            chaosG.drawImage(ball[idx],bx,by,null);
            // The same image goes into both pages, the second one ch pixels lower.
            chaosG.drawImage(ball[idx],bx,by+ch,null);
        }
	int p=frameCount&1;   // animaatio-page 0/1
        int q=frameCount&15;
        // Reverses the low 4 bits of frameCount: q=1 gives 8, q=2 gives 4 and q=3 gives 12, so the
        // tile grid origin jumps around over 16 frames.
        int m=((q&1)<<3)|((q&2)<<1)|((q&4)>>1)|((q&8)>>3);
        int pageoff=p*ch;
        // Carries a tile to the other page: +ch when p=0 and -ch when p=1.
        int destpageoff=((1-p)*ch)-pageoff;
        for(int mx=-(cw/32)+1,x=m;x<cw-16;x+=16,mx++) {
            for(int my=-(ch/32)+1,y=m;y<ch-16;y+=16,my++) {
		// Tiles farther from the centre (mx=my=0) are fetched from farther away, which skews and
		// spins the picture.
		int nx=mx-my,ny=-my-mx;
		chaosG.copyArea(x+nx,y+ny+pageoff,16,16,-nx,-ny+destpageoff);
            }
        }
	g.drawImage(chaosimg,-32,-pageoff-32,null);
    }
    public void paint(Graphics g) {
        Rectangle r=g.getClipRect();
        g.setColor(Color.black);
        g.fillRect(r.x,r.y,r.width,r.height);  
        g.setColor(Color.white);
        g.drawString("Complex 1997",10,20);
    }

    public void start() {
	if (m_keijo == null) {
	    BaseApplet.join(stoppedThread);
	    m_keijo = new Thread(this);
	    m_keijo.start();
	}
    }

    public void stop() {
	if (m_keijo != null) {
	    stoppedThread = m_keijo;
	    m_keijo = null;
	}
    }

    public void run() {
      chaosimg = createImage(cw,2*ch);
      tempimg = createImage(cw,ch);

      chaosG=chaosimg.getGraphics();
      chaosG.setColor(Color.black);
      chaosG.fillRect(0,0,cw,ch*2);

      ball=new Image[1];
      ball[0]=getImage(getDocumentBase(),"images/maa.gif");
      Graphics g=getGraphics();
      // Any exception is printed and stops the loop.
      while(m_keijo == Thread.currentThread())
	try {
	    doframe(g);
            Thread.sleep(5);
	    frameCount++;
        } catch(Exception e) { e.printStackTrace(); stop(); }

    }
}
