/*
 * Drives a ChaosZoomer. Each frame draws randomly placed images and a set of worm images moving on
 * cosine and sine paths into the zoomer's chaosImg, repeating each worm chaosH lower, and then
 * calls zoom() and paints through blit. init reads the parameters and loads every image, and run
 * creates the zoomer, carrying over the previous zoomer's picture and frame count when one exists.
 * Text commands arrive as event 31337 and change the zoom mode or the random count, toggle a worm
 * image, or drop the zoomer.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class rot extends BaseApplet {

    Image welrato,temp,blob,mask;
    Image[] ball,rand;
    int[] ballframes;
    boolean[] balldisable;
    ChaosZoomer zoom;
    int random;
    /**
     * Worm i reads velo[2i] for x and velo[2i+1] for y, so the cap of 64 worms stays inside the
     * 256 entries.
     */
    double[] velo=new double[256];
    public int frameCount;
    int worms=4;
    double timer;
    int zoomMode,backColor;

    public rot() {
        for(int i=0;i<velo.length;i++) velo[i]=Math.random()*0.073+0.0215;
    }
    void doframe() {
	// Read once, so an "init" message that drops the zoomer meanwhile cannot pull it away mid-frame.
	ChaosZoomer zoom=this.zoom;
	if(zoom==null) return;
        int margin=zoom.margin+8;
	zoom.zoommode=zoomMode;
	int w=zoom.chaosW-margin*2,
	    h=zoom.chaosH-margin*2;
	double time=frameCount;
	Graphics g=zoom.chaosImg.getGraphics();
	// piirtele randompalloja
	if(random>0 && rand.length>0) {
	    for(int i=0;i<random;i++) {
	      // Shifts by one image per frame, so the images keep rotating.
	      int idx=(i+frameCount)%rand.length;
	      int iw=rand[idx].getWidth(null);
	      int ih=rand[idx].getHeight(null);
	      int xr=(w-iw); // xrange
	      int yr=(h-ih);
	      int x=(int)(Math.random()*xr);
	      int y=(int)(Math.random()*yr);
	      g.drawImage(rand[idx],x+margin,y+margin,null);
	    }
	}
	// piirtele rengasmatoja
	int[] x1=new int[worms], y1=new int[worms];
	if(ball.length>0) {
	    for(int i=0;i<worms;i++) {
	      int idx=i%ball.length;
              if(!balldisable[idx]) {
  	        Image img=ball[idx];
	        int iw=img.getWidth(null);
	        // Each worm image is a vertical strip of ballframes frames; a 120-pixel-high image
	        // with bof=4 gives ih=30, and frameCount 6 selects frame 6%4=2, drawn 60 pixels up and
	        // clipped to rows y..y+29.
	        int ih=img.getHeight(null)/ballframes[idx];
	        int xr=(w-iw); // xrange
	        int yr=(h-ih);
	        int frame=ih*(frameCount%ballframes[idx]);
	        // (1+cos)/2 runs from 0 to 1, so x sweeps from margin to margin+xr.
	        int x=(int)((1+Math.cos(i+time*velo[i*2]))*xr*0.5+margin);
  	        int y=(int)((1+Math.sin(i+time*velo[i*2+1]))*yr*0.5+margin);
	        x1[i]=x; y1[i]=y;
                if(ballframes[idx]==1)
  	          g.drawImage(img,x,y,null);
                else {
		  Graphics g1=zoom.chaosImg.getGraphics();
                  g1.clipRect(margin,y,w,ih);
  	          g1.drawImage(img,x,y-frame,null);
		  g1.dispose();
		}
                if(ballframes[idx]==1) {
  	          g.drawImage(img,x,y+zoom.chaosH,null);
		}
		else {
		  Graphics g2=zoom.chaosImg.getGraphics();
                  g2.clipRect(margin,y+zoom.chaosH,w,ih);
  	          g2.drawImage(img,x,y+zoom.chaosH-frame,null);
		  g2.dispose();
		}
              }
	    }
	}
	g.dispose();
	// The frame's drawing is finished and its Graphics released before the zoomer processes the
	// image.
	zoom.zoom();
	frameCount++;
    }
    public void init() {
        int idx=0;
        // These two parameters are parsed without a null check, so a missing one throws; color is
        // hex, and "ff8000" gives 0xff8000.
        zoomMode=Integer.parseInt(getParameter("mode"));
        backColor=Integer.parseInt(getParameter("color"),16);
	int bobs=getParameterInt("bobs");
	worms=getParameterInt("worms");
	random=getParameterInt("random");
	int randbobs=getParameterInt("randbobs");

	if(worms<1) worms=1;
	if(worms>64) worms=64;
	ball=new Image[bobs];
	ballframes=new int[bobs];
	balldisable=new boolean[bobs];
	rand =new Image[randbobs];
	for(idx=0;idx<ball.length;idx++) {
	    int frames=getParameterInt("bof"+idx);
	    if(frames<1) frames=1;
	    ballframes[idx]=frames;
	    ball[idx]=getImg("bob"+idx);
	    // Any value for bod<n> disables that image.
	    balldisable[idx]=getParameter("bod"+idx)!=null;
	}
	for(idx=0;idx<rand.length;idx++) {
	    rand[idx]=getImg("randbob"+idx);
	}
	for(idx=0;idx<ball.length;idx++) wait(ball[idx]);
	for(idx=0;idx<rand.length;idx++) wait(rand[idx]);
	mask=getImg("mask"); wait(mask);
	if(!waitForAll()) return;
	timer=System.currentTimeMillis();
	frameCount=0;
    }
    public void paint(Graphics g) {
	ChaosZoomer zoom=this.zoom;
	if(zoom!=null) zoom.blit(g);
	else {
	    if(mask!=null) g.drawImage(mask,0,0,null);
	}
    }
    public void run() {
	Graphics g;
	int fc=0;
	boolean noMask=false;
	Image chaosimg;
	// A zoomer left from an earlier run passes its picture and frame count into the new one.
	if(zoom!=null) {
	    noMask=true;
	    chaosimg=createImage(zoom.chaosW,zoom.chaosH*2);
	    chaosimg.getGraphics().drawImage(zoom.chaosImg,0,0,null);
	    fc=zoom.frameCount;
	} else chaosimg=null;
        zoom=new ChaosZoomer(this,zoomMode);
	zoom.init(new Color(backColor));
	zoom.mask(mask);
	if(noMask) {
	    zoom.chaosImg.getGraphics().drawImage(chaosimg,0,0,null);
	    zoom.frameCount=fc;
	    chaosimg=null; fc=0;
	}
	g=getGraphics();
	while(mthread == Thread.currentThread()) {
	    doframe();
	    paint(g);
	    try{
   	      Thread.sleep(3);
	    }
	    catch(InterruptedException e) { stop();}
	}
    }
    public boolean handleEvent(Event e) {
	if(e.id==Event.MOUSE_DOWN) {
	    // A click posts the command "random 10" to this same handler.
	    postEvent(new Event(this,31337,"random 10"));
	    return true;
	}
	// Commands are "name number": "random 10" gives random and 10, a text with no space gives the
	// whole text and 0, and a number that fails to parse gives 0.
	if(e.id==31337) {
	    String s=(String)e.arg;
	    int i=s.indexOf(' ');
	    int par=0;
	    String nam="";
	    if(i>0) {
	    	try {
	            nam=s.substring(0,i);
		    par=Integer.parseInt(s.substring(i+1));
	    	} catch(NumberFormatException e3) { par=0; }
	    } else nam=s;
	    System.out.println("event "+nam+":"+par);
	    // With zoom null, doframe returns early and paint shows the mask until the next run builds
	    // a new zoomer.
	    if(nam.equals("init")) zoom=null;
	    if(nam.equals("zoom")) zoomMode=par;
	    if(nam.equals("random")) random=par;
	    // par must be a valid image index below bobs.
	    if(nam.equals("bod")) { balldisable[par]=!balldisable[par]; }
	    System.out.println("zoomMode="+zoomMode);
	    return true;
	}
	else return false;
    }
}
