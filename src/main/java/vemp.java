/*
 * Runs an animated applet. init loads a picture named by the "picture" parameter through
 * MUtil.readRaw and gives it to a Grid as its only bitmap. run then loops while mthread is the
 * current thread: hoax writes a new position and shade into every grid entry, the grid renders in
 * 8 by 8 blocks, paint draws the result, and the thread sleeps 50 ms. frame counts the passes and
 * drives both the animation phase in hoax and the fps meter. gfxInited keeps paint on a
 * placeholder screen until init has handed the bitmap to the grid.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.net.URL;
import java.net.URLConnection;

import welrato.mods.MBitmap;
import welrato.mods.MUtil;
import welrato.mods.Vector3;

public class vemp extends BaseApplet  {

    Grid grid;
    int[] testPix;

    byte[] testPixB = new byte[256*256];
    MBitmap tex1Bitmap;

    /**
     * Toggled by keyDown; while set, paint prints fps in the top-left corner.
     */
    boolean fpsMeter;
    int frame;
    float fps;
    boolean gfxInited;


    /**
     * Maps shadef linearly from s1 (giving 1) to s2 (giving 0), clamps it to 0..1, and bends the
     * curve by gamma before scaling it to the 32-bit range. For example, s1=0, s2=2, gamma=2 and
     * shadef=1 give 0.5, then 0.5, then 0.25 after the power, and 0.75 of 0xffffffff.
     */
    final static int shadeFunc(double shadef, double s1,double s2,double gamma) {
        shadef -= s1;
        shadef = 1.0 - shadef/(s2-s1);
        if (shadef < 0.0) shadef = 0.0;
        if (shadef >= 1.0) shadef = 1.0;
        shadef = 1.0 - shadef;
        shadef = Math.pow(shadef, gamma);
        shadef = 1.0 - shadef;
        return Grid.d2i(shadef*0xffffffffL);
    }


    public void paint(Graphics g)
    {
        // Until init has set gfxInited, only a filled placeholder with a fixed message is drawn,
        // because grid may not have its bitmap yet.
        if (!gfxInited) {
            g.setColor(new Color(0,0x11,0xcc));
            g.fillRect(0,0,bounds().width,bounds().height);
            g.setColor(Color.white);

            g.drawString("PRESS PLAY ON TAPE",60,128);
            return;
        }
        grid.paint(g);
        // Truncates to one decimal place, so an fps of 19.23 becomes 192 and then 19.2.
        if (fpsMeter)
            g.drawString(""+((int)(fps*10))/10f,0,12);
    }

    public void init()
    {
        grid = new Grid(this,bounds().width,bounds().height,true);
        String pic = getParameter("picture");
        if (pic==null) pic = "images/psy3.raw";
        // A failed load is only printed, so tex1Bitmap stays null and is still handed to the grid
        // below.
        try {
            URL url = new URL(getDocumentBase(), pic);
            URLConnection uc = url.openConnection();
            tex1Bitmap = MUtil.readRaw(uc.getInputStream());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        MBitmap tex[] = new MBitmap[1];
        tex[0] = tex1Bitmap;
        grid.setBitmaps(tex);
        gfxInited = true;
    }




    public void run()
    {
        Graphics g = getGraphics();
        long time0 = System.currentTimeMillis();
        while (mthread == Thread.currentThread()) {
            hoax(grid);
            grid.render_blocks(8,8);
            paint(g);

            frame++;
            // Every 50 frames the elapsed time is averaged with long division before the
            // conversion to float. For example, 2600 ms gives ms=52 and fps about 19.23.
            int fpsMeasure = 50;
            if ((frame%fpsMeasure)==0) {
                long timenow = System.currentTimeMillis();
                float ms = (timenow-time0)/fpsMeasure;
                System.out.println("ms="+ms);
                fps = 1000f/ms;
                time0 = timenow;
            }


            try {
                Thread.sleep(50);
            } catch (Exception e) {
                stop();
            }
        }
    }


    /**
     * Fills ges in row-major order, one entry per grid point, so ges must hold at least
     * gridw*gridh entries.
     */
    void hoax(Grid grid) {
        int gridw = grid.gridw;
        int gridh = grid.gridh;
        GridEntry[] ges = grid.grid;
        System.out.println("X:"+gridw+" Y:"+gridh);
        int gindex = 0;
        Vector3 vrow = new Vector3(-1,-1,1);
        Vector3 v  = new Vector3();
        // The steps spread v evenly from -1 to 1 on both axes; with gridw=5, x runs through -1,
        // -0.5, 0, 0.5 and 1.
        Vector3 dx = new Vector3(2/(float)(gridw-1),0,0);
        Vector3 dy = new Vector3(0,2/(float)(gridh-1),0);
        double fr = frame * 0.3;
        for (int gy=0;gy<gridh;gy++) {
            v.set(vrow);
            for (int gx=0;gx<gridw;gx++) {
                double d = Math.sqrt(v.x*v.x+v.y*v.y);
                // d is the distance from the grid centre, capped at 1 so the corners act like the
                // edge and (1-d) never goes negative.
                if (d>1) d = 1;

                double pha = (0-fr)+d*(13+frame*0.3)+Math.sin(fr+d*16)*0.1;
                double dd = 0.5+Math.cos(pha)*0.45*(1-d);
                double sp = Math.cos(pha+1.9);
                if (sp<0) sp=0;
                if (sp>1) sp=1;
                // After the clamp, sp is 1 at the edge (d=1) and falls toward 1-cos(pha+1.9) near
                // the centre.
                sp = 1-sp*(1-d);

                // With c fixed at 0, cc is dd*0x1000000 and sc is 0, so there is no rotation and
                // v.x = -1..1 maps to 0x800000 ± dd*0x1000000.
                double c = 0;
                double cc = Math.cos(c)*0x1000000*dd;
                double sc = Math.sin(c)*0x1000000*dd;
                ges[gindex].vx = Grid.d2i(v.x*cc-v.y*sc + 0x800000);
                ges[gindex].vy = Grid.d2i(v.x*sc+v.y*cc + 0x800000);
                ges[gindex].p  = Grid.d2i(sp*0xffffffffL);
                gindex++;

                v.add(dx);
            }
            vrow.add(dy);
        }
    }

    public boolean keyDown(Event e, int key)
    {
        if (key==102) fpsMeter = !fpsMeter;
        return false;
    }
}
