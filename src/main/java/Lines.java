/*
 * Animates a chain of dots joined by coloured lines over a crop of a background image. init reads
 * offsets, radius, dot count and colour and builds a colour ramp, and run draws a frame and then
 * sleeps 25 ms, advancing frameCount each time. paint draws into the offscreen buf before copying
 * it out. A click, or an event with id 31337 carrying "name value", rewrites the shape
 * coefficients or the colour.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class Lines extends BaseApplet {
    Image background;

    /**
     * Set by val0..val7 events: 0 and 1 are angle and radius frequencies, 2 and 3 their phase
     * speeds, 4 and 5 their drift over time, and 6 the colour frequency.
     */
    double[] welrato=new double[8];
    public Lines() {
        welrato[0]=141.0;
        welrato[1]=2.3;
        welrato[2]=0.34;
        welrato[3]=0.11;
        welrato[4]=0.03;
        welrato[5]=0.01;
        welrato[6]=15.1;
        welrato[7]=0.1;
    }

    Image buf;
    int bgx,bgy;

    int radius;
    int dots=80;
    double colr,colg,colb;

    public void init() {
        bgx=getParameterInt("sourcex");
        bgy=getParameterInt("sourcey");
        radius=getParameterInt("radius");
        dots=getParameterInt("dots");
        if (radius==0) radius=120;
        if (dots==0) dots=64;

        colr=getParameterDouble("colr");
        colg=getParameterDouble("colg");
        colb=getParameterDouble("colb");

        background = getImg("picture");
        wait(background);
        if (!waitForAll()) return;

        initColTable((float) colr,(float) colg,(float) colb);
    }

    Color[] colTable=new Color[256];
    int frameCount;
    /**
     * Entry i is the colour scaled by i/255; Color(float,float,float) rejects components outside
     * 0..1, so r, g and b must lie there.
     */
    void initColTable(float r,float g,float b) {

      for(int i=0;i<256;i++) {
        float aa=i/255.0f;
        colTable[i]=new Color(r*aa,g*aa,b*aa);
      }
    }

    // Synchronized, so the thread's frames and the window's repaints don't draw into buf at once.
    public synchronized void paint(Graphics gg) {
        if (buf==null) return;

        Graphics b=buf.getGraphics();
        int w = buf.getWidth(null);
        int h = buf.getHeight(null);
        // The negative offset puts pixel (bgx,bgy) of the picture at the top-left corner.
        b.drawImage(background,-bgx,-bgy,null);

        float ww=w*0.5f,hh=h*0.5f;
        int[] xx = new int[dots];
        int[] yy = new int[dots];

        float corr=(float) (1.0f/dots*Math.PI);
        float uf=frameCount*0.1f;
        for(int i=0;i<xx.length;i++) {
          // With t = frameCount*0.1, point i sits at angle i*(welrato[0]+t*welrato[4])*π/dots +
          // t*welrato[2].
          float a=(float) (i*(welrato[0]+uf*welrato[4])*corr+uf*(welrato[2]));
          float d=(float) Math.sin(i*(welrato[1]+uf*welrato[5])*corr+uf*(welrato[3]))*radius;
          xx[i]=(int)(ww+Math.cos(a)*d);
          yy[i]=(int)(hh+Math.sin(a)*d);
        }
        for(int i=0;i<xx.length-1;i++) {
          // sin*0x60+0xa0 runs from 64 to 256; &255 keeps the index inside the table.
          int col=(int) (Math.sin(i*welrato[6]+uf)*0x60+0xa0);

          b.setColor(colTable[col&255]);
          int n = i+1;
          if (n>=dots) n=0;
          b.drawLine(xx[i],yy[i],xx[n],yy[n]);
          b.drawLine(xx[i]+1,yy[i],xx[n]+1,yy[n]);
        }

        b.setColor(Color.white);
        for(int i=0;i<xx.length;i++) {
          b.fillOval(xx[i]-4,yy[i]-4,8,8);
        }
        b.dispose();

        gg.drawImage(buf,0,0,null);
    }

    public void run() {
        Rectangle d=bounds();
        buf=createImage(d.width,d.height);
        Graphics gg=getGraphics();
        // Loops until mthread is no longer this thread; an interrupt calls stop().
        while(mthread==Thread.currentThread()) {
            try {
                paint(gg);
                frameCount++;
                Thread.sleep(25);
            } catch (InterruptedException ie) {
                stop();
            }
        }
    }

    public boolean handleEvent(Event e) {
        if (e.id==Event.MOUSE_DOWN) {
          postEvent(new Event(this,31337,"val0 "+(Math.random()*100.0)));
          return true;
        } else
        if (e.id==31337) {
            String aa=(String) e.arg;

            System.out.println("event "+aa);
            int place=aa.indexOf(' ');
            double val=0.0;
            String fun="";
            // A failed parse gives a random value in 0..256; with no space, or a space at index 0,
            // the whole string is the name and the value stays 0.
            if (place>0) { // "name value"
              try {
                fun=aa.substring(0,place);
                val = new Double(aa.substring(place+1)).doubleValue();
              } catch (Exception nfe) {
                val=Math.random()*256.0;
              }

            } else fun=aa;

            for(int i=0;i<8;i++)
            if (fun.equals("val"+i)) {
              welrato[i]=val;
            }
            if (fun.equals("colr")) colr=val;
            if (fun.equals("colg")) colg=val;
            if (fun.equals("colb")) colb=val;
            // For example, "colg 0.5" sets green to 0.5 and rebuilds the ramp.
            if (fun.startsWith("col")) initColTable((float) colr,(float) colg,(float) colb);

            return(true);
        }
        super.handleEvent(e);
        return false;
    }
}
