/*
 * Loads a background image and a blob image, then animates several copies of the blob moving along
 * sine and cosine paths over the background. Each frame, run resets workbuf from the background
 * copy in empty, composites every blob into it, copies it into mybuf and flushes img_cur, which is
 * built on mybuf, before drawing it. In mode 0 blobbe adds the colours with a cap at 255, and in
 * any other mode blobbe2 ORs them. init must finish before the thread runs, since it sizes every
 * buffer and sets the path parameters.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class blobs extends Applet implements Runnable {

  /**
   * run keeps looping only while this field holds the running thread, so stop ends the loop by
   * clearing it.
   */
  Thread m_blobs;
  /**
   * The thread last cleared by stop, passed to BaseApplet.join by start before a new thread is
   * created.
   */
  Thread stoppedThread;

  MediaTracker tracker;

  /**
   * workbuf, mybuf and empty are all hx*hy pixels, row-major with a stride of hx.
   */
  int[] workbuf;
  int[] mybuf;
  int[] empty;
  Image img_cur;
  Image pallo,backpic;       // lähdekuvat
  int ptex[];    // blobin pikselit    
  int tx=70,ty=70,backTex[];             // blobin korkeus+leveys
  static int bgcol=0xff000000;
  /**
   * mode 0 picks the additive blobbe, and any other value picks blobbe2; bloblkm is the blob
   * count.
   */
  int mode,bloblkm=2;
  int hx,hy;  // ruudun hx,hy
  String tausta,blobi; // kuvafilujen nimet

  int patex1[],patex2[],patex3[];


  /**
   * Blob i uses addr[i] as its y speed and addr[i+1] as its x speed, so addr needs bloblkm+1
   * entries.
   */
  int addxer,addyer,maddx,maddy;
  double addr[];

  public void stop() {
   if (m_blobs != null) {
    stoppedThread = m_blobs;
    m_blobs = null;
   }
  }
  /**
   * img_cur reads its pixels from mybuf, so a frame becomes visible only after this copy and the
   * flush in run.
   */
  void render_screen() {
   System.arraycopy(workbuf,0,mybuf,0,mybuf.length);
  }
  /**
   * The width and height are -1 until the image has loaded, which is why init waits on the tracker
   * before grabbing; returns null if the grab throws.
   */
  int[] grabPixels(Image img) {
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    int pixels[] = new int[w * h];
    PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
    try {
      pg.grabPixels();
    } catch (Exception e) { return null; }
    return pixels;
  }

  public void paint(Graphics g)
  {
   render_screen();
  }
  /**
   * Only registers the image with tracker id 0; nothing blocks until waitForAll.
   */
  public void wait(Image i) {
  if(i!=null) tracker.addImage(i, 0);
 }

 /**
  * Adds each channel of ptex to workbuf at (xi, yi) and caps it at 255; for example, reds 200+100
  * give 255 and greens 10+20 give 30. The loop's update step recomputes bufy and bufy2 after my++,
  * so a row skipped by continue still advances both offsets.
  */
 void blobbe(int hx,int hy, int yi,int xi) {

    int bufy = yi*hx+xi,bufy2 = 0,mcol =0,scol=0;       
    // Rows above the screen are skipped, and the right and bottom edges are clipped; xi must not
    // be negative, which the paths never make it.
    for(int my=0; my<ty-1 && my+yi<hy; my++,bufy = (my+yi)*hx+xi,bufy2 = my*tx) {
     if(my+yi<0) continue;
     for(int mx=0;mx<tx && mx+xi<hx;mx++) {
      mcol = workbuf[bufy+mx]; scol = ptex[bufy2+mx];
      int colr = ((scol>>16)&0xff)+((mcol>>16)&0xff);
      int colg = ((scol>>8)&0xff)+((mcol>>8)&0xff);
      int colb = (scol&0xff)+(mcol&0xff);
      if(colr >255) colr = 255;
      if(colg >255) colg = 255;
      if(colb >255) colb = 255;
      workbuf[bufy+mx] = (colr<<16)+(colg<<8)+colb|0xff000000;                   
     }
    }
 } // blobbe

 public void destroy() {
 }
 /**
  * Blocks until every tracked image finishes; returns false on a load error or an interrupt, and
  * init then stops early.
  */
 public boolean waitForAll() {
  try {
    tracker.waitForAll();
    if (tracker.isErrorAny()) {
      showStatus("Error while loading images.");
      return false;
    }
    return true;
  } catch (InterruptedException e) { return false; }
 }

 public void update(Graphics g) {  paint(g); }
 public void start() {
  if (m_blobs == null) {
   BaseApplet.join(stoppedThread);
   m_blobs = new Thread(this);
   m_blobs.start();
  }
 }
 public String getAppletInfo()  { return "Blobs\r\n"
                             + "anis/complex\r\n"; }


 /**
  * frame starts at 1 here, while init's prepass uses 0; the thread sleeps 13 ms between frames.
  */
 public void run() {
   Graphics m_Graphics = getGraphics();
   int frame = 1,i,yi,xi;
   while (m_blobs == Thread.currentThread()) {
    System.arraycopy(empty,0,workbuf,0,hx*hy);
    for(i=0;i<bloblkm;i++) {
     // With hy=300, addyer=100 and maddy=130, so yi runs from about 20 to 280; with hx=400,
     // xi=222+cos*200 stays between 22 and 422, and the part beyond hx is clipped.
     yi=addyer+(int)(Math.sin(frame*addr[i])*(maddy))+50;
     xi=addxer+(int)(Math.cos(frame*addr[i+1])*(maddx));

     if(mode==0) blobbe(hx,hy,yi,xi);
     else blobbe2(hx,hy,yi,xi);
    }

    render_screen();
    img_cur.flush();
    m_Graphics.drawImage(img_cur,0,0,this);
    frame++;
    try {
     Thread.sleep(13);
    } catch(InterruptedException e) {
       // stop clears m_blobs, so the while test fails and the thread ends.
       stop();
    }
   }
 } // run
 public void init()
  {    String p;
       p = getParameter("mode");  if(p!=null) mode = Integer.parseInt(p);
       p = getParameter("bloblkm");  if(p!=null) bloblkm = Integer.parseInt(p);
       tausta = getParameter("backpic");
       if(tausta==null) tausta="images/tausta.jpg";
       blobi = getParameter("blob");
       if(blobi==null) blobi="images/pallo.jpg";

       tracker = new MediaTracker(this);
       backpic = getImage(getDocumentBase(), tausta);
       wait(backpic);
       if(!waitForAll()) return;
       // empty copies backTex index for index, so the background must hold at least hx*hy pixels
       // and be hx wide for rows to line up.
       backTex = grabPixels(backpic);
       Rectangle r = bounds();
       hx = r.width; hy = r.height;

       empty = new int[hx*hy];
       mybuf = new int[hx*hy];
       workbuf = new int[hx*hy];
       for(int index=0;index<mybuf.length;index++) {
        mybuf[index] = bgcol;
        empty[index] = backTex[index]|0xff000000;
       }
       img_cur = createImage(new MemoryImageSource(hx,hy,mybuf,0,hx));

       pallo = getImage(getDocumentBase(), blobi);
       wait(pallo);
       if(!waitForAll()) return;
       // tx and ty take the blob's real size so that ptex row offsets my*tx match the grabbed
       // array.
       tx = pallo.getWidth(null); ty = pallo.getHeight(null);
       ptex = grabPixels(pallo);

       addxer=(int)(hx/1.8);
       addyer=(int)(hy/3.0);
       maddx=(int)(hx/2.0);maddy=(int)(hy/2.3);

       addr= new double[bloblkm+1];
       int i=1; double a,b;
       while(i<bloblkm+2) {
        // For i=1: 2932%31 = 18, and 18/56/2.3 ≈ 0.1398.
        a = (i*2932)%31; b = a/56/2.3; 
        addr[i-1] = b;
        i++;
       }
       // Composes frame 0 into workbuf, which paint copies into mybuf before the thread's first
       // frame.
       System.arraycopy(empty,0,workbuf,0,hx*hy);
       int frame=0,i2,yi,xi;
       for(i2=0;i2<bloblkm;i2++) {
        yi=addyer+(int)(Math.sin(frame*addr[i2])*(maddy))+50;
        xi=addxer+(int)(Math.cos(frame*addr[i2+1])*(maddx));
        if(mode==0) blobbe(hx,hy,yi,xi);
        else blobbe2(hx,hy,yi,xi);
       }
  }
 /**
  * Builds three tinted copies of a tx*ty texture, each halving one channel; for example, 200
  * becomes 100. Zero channels are raised to 1 first.
  */
 void doColorP(int tex[]) {
  int i,r,g,b;
  patex1 = new int[tx*ty]; patex2 = new int[tx*ty]; patex3 = new int[tx*ty];
  System.out.println("kllklk");
  for(i=0;i<tx*ty;i++) {
   b = tex[i]>>16&255;
   g= tex[i]>>8&255;
   r = tex[i]&255;
   if(b==0) b=1;
   if(g==0) g=1;
   if(r==0) r=1;
   patex1[i]=((b/2)<<16)+(g<<8)+r|0xff000000;
   patex2[i]=(b<<16)+((g/2)<<8)+r|0xff000000;
   patex3[i]=(b<<16)+(g<<8)+(r/2)|0xff000000;
  }
 }
 /**
  * ORs the blob bits into workbuf; 0x40|0x30 gives 0x70, and no byte can pass 0xff, so no cap is
  * needed.
  */
 void blobbe2(int hx,int hy, int yi,int xi) {

    int bufy = yi*hx+xi,bufy2 = 0,mcol =0,scol=0;       
    for(int my=0; my<ty-1 && my+yi<hy; my++,bufy = (my+yi)*hx+xi,bufy2 = my*tx) {
     if(my+yi<0) continue;
     for(int mx=0;mx<tx && mx+xi<hx;mx++) workbuf[bufy+mx] = workbuf[bufy+mx]|ptex[bufy2+mx];
    }
 } // blobbe2
}
