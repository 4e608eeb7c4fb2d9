/*
 * Each frame shifts every other row of an offscreen copy of the picture left by a whole panel of
 * applet width, choosing the panel at random from slices panels, and then draws the copy. run
 * repeats this every delay ms while mthread is the current thread.
 */
import java.awt.Graphics;
import java.awt.Image;

public class kohina extends BaseApplet{
    Image jalat;
    int frameCount,slices=4,delay;

    void doframe(Graphics g) {
	int h=jalat.getHeight(null);
	int w=bounds().width;
	Graphics gi=jalat.getGraphics();
        // Even rows change on even frames and odd rows on odd frames.
        int start=frameCount&1;
	for(int y=start;y<h;y+=2) {
	    double xd=Math.random()*slices;
	    int x;
	    if(xd>=slices) x=w*(slices-1);
	    else x=((int)xd)*w;
	    gi.copyArea(x,y,w,1,-x,0);
	}
	gi.dispose();
	g.drawImage(jalat,0,0,null);
    }
    public void init() {
	try {
	    // A missing parameter makes parseInt throw NumberFormatException, so slices stays 4.
	    slices=Integer.parseInt(getParameter("slices"));
	} catch (NumberFormatException e) {}
        Image img=getImg("picture");
        wait(img);
        if(!waitForAll()) return;
        jalat=createImage(img.getWidth(null),img.getHeight(null));
        // Drawing at -width makes pixel x of jalat hold pixel x+width of the source.
        jalat.getGraphics().drawImage(img,-bounds().width,0,null);
        String s=getParameter("delay");
        if(s!=null) delay=Integer.parseInt(s);
    }
    public void run() {
	frameCount=0;
	Graphics g=getGraphics();
	while (mthread == Thread.currentThread()) {
            try{
		doframe(g);
            	Thread.sleep(delay);
	    	frameCount++;
            }
            catch(Exception e) { stop(); }
        }
    }
}
