/*
 * Renders a textured fly-through, either inside a tube (tunnel mode) or above a floor plane under
 * a sky (plane mode), as an applet that main can also run in a desktop window. init loads three
 * raw bitmaps and fog colours, hands them to a Grid together with one depth gradient per texture,
 * and loads eight optional tracks. Each pass of run calls runBuffer, which steers the camera from
 * the mouse (freeFlight) or from a playing track (player_play). It then fills every grid entry
 * with texture coordinates, texture index and shade via tunnelCalculus or planeCalculus, renders,
 * blits the flare and paints. Tracks are single lines of space-separated numbers that recordStep
 * writes every ACCUR frames and player_play interpolates against smoothTime. runBuffer and
 * player_load are synchronized because keys on the event thread and frames on the runner thread
 * share viewPos, playDir, flarePos, mode and playing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import welrato.mods.Camera;
import welrato.mods.MBitmap;
import welrato.mods.MUtil;
import welrato.mods.Matrix33;
import welrato.mods.Vector3;

public final class Tunnel extends Applet implements Runnable {

    /**
     * Desktop start: the working folder is the document and code base, and there are no
     * parameters, so the defaults under images/ are read from there and tracks are saved there.
     */
    public static final void main(String args[]) throws Exception {
        // new File("") resolves to the current working folder, and its URL serves as both bases.
        final URL base = new File("").getAbsoluteFile().toURI().toURL();
        modsFrame frame = new modsFrame("Tunnel");
        Tunnel tunnel = new Tunnel();
        // A minimal stub, so getDocumentBase works outside a browser and every getParameter
        // returns null, which makes init fall back to its defaults.
        tunnel.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        // pack runs before init, so bounds() already holds the laid-out size that the Grid is
        // built from.
        tunnel.setPreferredSize(new Dimension(320, 200));
        frame.add(tunnel);
        frame.pack();
        frame.show();
        // Nothing else drives the applet lifecycle here, so init and start are called by hand in
        // that order.
        tunnel.init();
        tunnel.start();
    }

    /**
     * mode picks which calculus runBuffer runs each frame; a track's first value restores it.
     */
    static final int TUNNELMODE = 0;
    static final int PLANEMODE = 1;
    int mode;

    Grid grid;

    MBitmap tunnelBitmap;
    MBitmap floorBitmap;
    MBitmap skyBitmap;
    MBitmap flareBitmap;
    Flare flare;
    MBitmap textureMaps[];

    public void init() {
        // Built from the current component size, so init must run after the component has been
        // laid out.
        grid = new Grid(this, bounds().width, bounds().height, true);
        // The camera receives grid rows over columns, not pixel height over width.
        double aspectRatio = grid.gridh / (double) grid.gridw;
        cam0.aspect = aspectRatio;

        String tunnelImg = this.getParameter("tunnelimg");
        String floorImg = this.getParameter("floorimg");
        String skyImg = this.getParameter("skyimg");

        if (tunnelImg == null) tunnelImg = "images/PSY3.RAW";
        if (floorImg == null) floorImg = "images/PSY3.RAW";
        if (skyImg == null) skyImg = "images/PSY3.RAW";

        // All three loads share one try, so a failure skips the remaining loads and leaves those
        // bitmaps null while init carries on.
        try {
            URL url;
            URLConnection urlConn;
            url = new URL(getDocumentBase(), tunnelImg);
            urlConn = url.openConnection();
            tunnelBitmap = MUtil.readRaw(urlConn.getInputStream());
            System.out.println(urlConn);
            // Dropping the connection and requesting collection between loads lets the previous
            // connection be reclaimed before the next bitmap is read.
            urlConn = null;
            System.gc();
            System.runFinalization();

            url = new URL(getDocumentBase(), floorImg);
            urlConn = url.openConnection();
            floorBitmap = MUtil.readRaw(urlConn.getInputStream());
            System.out.println(urlConn);
            urlConn = null;
            System.gc();
            System.runFinalization();

            url = new URL(getDocumentBase(), skyImg);
            urlConn = url.openConnection();
            skyBitmap = MUtil.readRaw(urlConn.getInputStream());
            System.out.println(urlConn);
            urlConn = null;
            System.gc();
            System.runFinalization();
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // Fog colours default to white; a parameter is parsed as hex RGB such as "ff8000", and
        // text that is not hex throws NumberFormatException outside any try, ending init.
        int floorFogColor = 0xffffff;
        int skyFogColor = 0xffffff;
        int tunnelFogColor = 0xffffff;
        String flofog, tunfog, skyfog;

        if ((flofog = getParameter("floorfog")) != null)
            floorFogColor = Integer.parseInt(flofog, 16);

        if ((skyfog = getParameter("skyfog")) != null)
            skyFogColor = Integer.parseInt(skyfog, 16);

        if ((tunfog = getParameter("tunnelfog")) != null)
            tunnelFogColor = Integer.parseInt(tunfog, 16);

        // Index order is the textureIndex used by the calculus methods: 0 tunnel, 1 floor, 2 sky.
        // fogColors and preGradient follow it.
        textureMaps = new MBitmap[3];
        textureMaps[0] = tunnelBitmap;
        textureMaps[1] = floorBitmap;
        textureMaps[2] = skyBitmap;

        int fogColors[] = new int[3];
        fogColors[0] = tunnelFogColor;
        fogColors[1] = floorFogColor;
        fogColors[2] = skyFogColor;

        grid.setBitmaps(textureMaps, fogColors);

        initMode0();
        loadTraks();

        // Splits each fog colour into 8-bit red, green and blue for the gradient interpolation
        // below.
        int tun1 = (tunnelFogColor >> 16) & 0xff;
        int tun2 = (tunnelFogColor >> 8) & 0xff;
        int tun3 = (tunnelFogColor) & 0xff;

        int flo1 = (floorFogColor >> 16) & 0xff;
        int flo2 = (floorFogColor >> 8) & 0xff;
        int flo3 = (floorFogColor) & 0xff;

        int sky1 = (skyFogColor >> 16) & 0xff;
        int sky2 = (skyFogColor >> 8) & 0xff;
        int sky3 = (skyFogColor) & 0xff;

        // One gradient per texture with PALSHADES entries: v = (z/gradlen - 0.5)*2, clamped to
        // 0..1, stays 0 over the first half and then rises linearly; for a length of 256, z=128
        // gives 0 and z=192 gives 0.5.
        int gradlen = Grid.PALSHADES;
        int gradi[] = new int[gradlen];
        int gradf[] = new int[gradlen];
        int gradv[] = new int[gradlen];
        float depth[] = new float[gradlen];

        double v;
        for (int z = 0; z < gradlen; z++) {
            v = (z / (double) gradlen - 0.5) * 2;
            v = Math.max(0, Math.min(1, v));
            depth[z] = (float) v;
            // Each entry passes the fog colour, a fixed end colour and v to
            // MUtil.RGBinterpolate256f, then sets the alpha byte to 255.
            gradi[z] = 255 << 24 | MUtil.RGBinterpolate256f(tun1, tun2, tun3, 255, 255, 160, (float) v);
            gradf[z] = 255 << 24 | MUtil.RGBinterpolate256f(flo1, flo2, flo3, 200, 240, 255, (float) v);
            gradv[z] = 255 << 24 | MUtil.RGBinterpolate256f(sky1, sky2, sky3, 200, 240, 255, (float) v);
        }
        // The first argument is the same textureIndex the calculus methods write into each
        // GridEntry.
        grid.preGradient(0, gradi, depth);
        grid.preGradient(1, gradf, depth);
        grid.preGradient(2, gradv, depth);

        try {
            // A failure here leaves flare null, and renderFlare checks for that before blitting.
            flareBitmap = MUtil.readRaw(new URL(getDocumentBase(), "images/flare.bin").openStream());
            flare = new Flare(flareBitmap, 79, 79, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set last, so paint shows the placeholder screen until init has got this far.
        gfxInited = true;
    }


    boolean fpsMeter = false;
    /**
     * Calls paint straight away without the default clear, so there is no flicker between frames.
     */
    public void update(Graphics g) {
        paint(g);
    }
    public void paint(Graphics g) {
        if (gfxInited) {
            grid.paint(g);
            if (fpsMeter)
                g.drawString(String.valueOf((int) (fps * 10) / 10.0F), 0, 12);
        } else {
            g.setColor(new Color(0, 17, 204));
            g.fillRect(0, 0, bounds().width, bounds().height);
            g.setColor(Color.white);
            g.drawString("PRESS PLAY ON TAPE", 60, 128);
        }
    }


    /**
     * Keys 1-4 stop playback before a mode reset, so runBuffer goes back to free flight. The
     * lowercase row z..',' plays tracks 1-8, and uppercase Q..I toggles recording into tracks 1-8.
     * Every key returns true.
     */
    public boolean keyDown(Event e, int k) {
        if (k == 'f') {
            fpsMeter = !fpsMeter;
        }

        if (k == '1') {
            player_stop();
            initMode0();
        }
        if (k == '2') {
            player_stop();
            initMode1();
        }
        if (k == '3') {
            player_stop();
            initMode2();
        }
        if (k == '4') {
            player_stop();
            initMode3();
        }
        if (k == 'z') {
            // A missing track file leaves data1 null, and player_load then just stops playback.
            player_load(data1);
            trakName = "t1";
        }
        if (k == 'x') {
            player_load(data2);
            trakName = "t2";
        }
        if (k == 'c') {
            player_load(data3);
            trakName = "t3";
        }
        if (k == 'v') {
            player_load(data4);
            trakName = "t4";
        }
        if (k == 'b') {
            player_load(data5);
            trakName = "t5";
        }
        if (k == 'n') {
            player_load(data6);
            trakName = "t6";
        }
        if (k == 'm') {
            player_load(data7);
            trakName = "t7";
        }
        if (k == ',') {
            player_load(data8);
            trakName = "t8";
        }
        if (k == 'Q') {
            player_stop();
            toggleRecording("t1");
        }
        if (k == 'W') {
            player_stop();
            toggleRecording("t2");
        }
        if (k == 'E') {
            player_stop();
            toggleRecording("t3");
        }
        if (k == 'R') {
            player_stop();
            toggleRecording("t4");
        }
        if (k == 'T') {
            player_stop();
            toggleRecording("t5");
        }
        if (k == 'Y') {
            player_stop();
            toggleRecording("t6");
        }
        if (k == 'U') {
            player_stop();
            toggleRecording("t7");
        }
        if (k == 'I') {
            player_stop();
            toggleRecording("t8");
        }
        if (k == 'g') {
            flareView = !flareView;
        }
        if (k == 'h') {
            flareOn = !flareOn;
        }
        if (k == 's') {
            stopRecording();
        }
        if (k == 'a') {
            // Puts the flare back at its start size and stops the growth that 'j' begins.
            flarePos.set(0, -20.0, 0);
            flareSize = 16000;
            flareSizeDelta = 0;
        }
        if (k == 'j') {
            // runBuffer adds this to flareSize each frame and then raises it to the power 1.05, so
            // growth speeds up.
            flareSizeDelta = 4000;
        }
        return true;
    }

    /**
     * Stopping playback first means the recorded path comes from free flight, not from replayed
     * data.
     */
    void toggleRecording(String name) {
        trakName = name;
        player_stop();
        if (recording) {
            stopRecording();
        } else {
            startRecording(name);
        }
    }

    String trakName = "t1";
    /**
     * One parsed track per slot t1..t8, or null when that file is missing or unreadable.
     */
    double data1[], data2[], data3[], data4[], data5[], data6[], data7[], data8[];
    boolean recording = false;
    DataOutputStream recordOS;
    int recordCount;
    long record_startTime;

    /**
     * A track and start offset set by externalPlay and consumed once at the top of run.
     */
    double loadThis[];
    int loadThisPos;

    void startRecording(String name) {
        if (recording) stopRecording();
        try {
            // The name is relative, so the file lands in the process working folder; loadTrak
            // reads from the document base, and main makes these the same folder.
            recordOS = new DataOutputStream(new FileOutputStream(name + ".trak"));
            recordCount = 0;
            // Records are timed against smoothTime, the same clock that player_load and
            // player_play use.
            record_startTime = smoothTime;
            recording = true;
            System.out.println("recording trak: " + name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void stopRecording() {
        if (recording) {
            try {
                System.out.println("stopping recording");
                recordOS.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reloading after close makes the fresh recording playable on its key straight away.
            loadTraks();
            recording = false;
        }
    }

    /**
     * writeBytes never emits a line break, so the whole track stays on the one line that loadTrak
     * reads with readLine.
     */
    void recordStep() {
        if (recording) {
            try {
                if (recordCount == 0) {
                    // The header goes only before the first record, so a track is mode, flare
                    // flag, then records in the order player_play reads them.
                    recordOS.writeBytes(mode + " ");
                    if (flareOn) recordOS.writeBytes("1 ");
                    else recordOS.writeBytes("0 ");
                }
                recordOS.writeBytes(viewPos.x + " " + viewPos.y + " " + viewPos.z + " ");
                // Stores the look-at point, position plus direction, which playback feeds to the
                // camera as its target via playDir.
                recordOS.writeBytes((viewDir.x + viewPos.x) + " " + (viewDir.y + viewPos.y) + " " + (viewDir.z + viewPos.z) + " ");
                recordOS.writeBytes(flarePos.x + " " + flarePos.y + " " + flarePos.z + " ");
                recordOS.writeBytes(viewC + " ");
                if (flareView) recordOS.writeBytes("1 ");
                else recordOS.writeBytes("0 ");


                // The first record is stamped 0 and later ones with ms since startRecording, so
                // playback can offset from the track start.
                if (recordCount == 0)
                    recordOS.writeBytes("0 ");
                else {
                    long rectime = smoothTime - record_startTime;
                    recordOS.writeBytes(rectime + " ");
                    System.out.println("rectime=" + rectime);
                }

                recordCount++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from init and after each recording stops; each missing file yields null in its slot.
     */
    void loadTraks() {
        data1 = loadTrak("t1");
        data2 = loadTrak("t2");
        data3 = loadTrak("t3");
        data4 = loadTrak("t4");
        data5 = loadTrak("t5");
        data6 = loadTrak("t6");
        data7 = loadTrak("t7");
        data8 = loadTrak("t8");
    }

    double[] loadTrak(String name) {
        String trackname = name + ".trak";
        try {

            // Resolved against the document base, so in a browser this reads from the server and
            // not the local disk.
            URL url = new URL(getDocumentBase(), trackname);
            URLConnection urlConn;
            urlConn = url.openConnection();
            System.out.println("initializing " + trackname);
            DataInputStream dis = new DataInputStream(urlConn.getInputStream());

            // Only the first line is read; a missing line, missing file or bad number lands in the
            // catch and gives null.
            StringTokenizer tok = new StringTokenizer(dis.readLine(), " ");
            dis.close();
            dis = null;
            urlConn = null;
            url = null;
            System.gc();
            System.runFinalization();

            double darr[] = new double[tok.countTokens()];
            for (int z = 0; z < darr.length; z++) {
                darr[z] = Double.valueOf(tok.nextToken()).doubleValue();
            }
            tok = null;
            return darr;
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean handleEvent(Event e) {
        // Events whose id equals 31337 carry a string such as "seq3:2500", whose prefix picks the
        // track and whose text from index 5 gives the start offset in ms.
        if (e.id == 31337) {
            String arg = (String) e.arg;
            if (arg.indexOf("seq1") == 0) externalPlay(data1, arg);
            if (arg.indexOf("seq2") == 0) externalPlay(data2, arg);
            if (arg.indexOf("seq3") == 0) externalPlay(data3, arg);
            if (arg.indexOf("seq4") == 0) externalPlay(data4, arg);
            if (arg.indexOf("seq5") == 0) externalPlay(data5, arg);
            if (arg.indexOf("seq6") == 0) externalPlay(data6, arg);
            if (arg.indexOf("seq7") == 0) externalPlay(data7, arg);
            if (arg.indexOf("seq8") == 0) externalPlay(data8, arg);
            return true;
        } else {
            // Every other event goes to the superclass, but false is returned regardless of its
            // result.
            super.handleEvent(e);
            return false;
        }
    }

    void externalPlay(double arr[], String argument) {
        loadThis = arr;
        loadThisPos = 0;
        // Index 4 is skipped as a separator, e.g. "seq2 1500" starts 1500 ms in; text after it
        // that is not an integer throws NumberFormatException.
        if (argument.length() > 5) {
            String numb = argument.substring(5, argument.length());
            loadThisPos = Integer.parseInt(numb);
        }
        // Restarting the thread makes run pick up loadThis; with no thread running, the track
        // waits for the next start.
        if (runner != null) {
            stop();
            start();
        }
    }

    void player_load(double[] track) {
        player_load(track, 0);
    }

    /**
     * Scratch copies of the source and destination records, reused each frame to avoid allocation.
     */
    double[] sdat = new double[RECLEN];
    double[] ddat = new double[RECLEN];
    long play_startTime;
    long play_currentTime;

    double[] track;
    /**
     * Values per record: 3 position, 3 look-at, 3 flare position, roll, flareView flag and time.
     */
    static final int RECLEN = 12;

    /**
     * Synchronized with runBuffer, so a key on the event thread never loads a track while a frame
     * is playing one.
     */
    synchronized void player_load(double[] track, int record_rollOff) {

        this.track = track;
        // A null track (an absent file) only stops playback.
        if (track == null) {
            player_stop();
            return;
        }
        playing = true;
        playpos = 0;
        mode = (int) track[playpos++];
        // The mode reset moves the view to that mode's start, but each frame's position is
        // overwritten by interpolation anyway.
        if (mode == TUNNELMODE) initMode0();
        if (mode == PLANEMODE) initMode1();
        int flareFlag = (int) track[playpos++];
        if (flareFlag == 1)
            flareOn = true;
        else
            flareOn = false;

        // Back-dating the start by the roll-off makes the first player_play see that many ms
        // elapsed, e.g. 2500 begins 2.5 s into the track.
        play_startTime = smoothTime - record_rollOff;
        player_play();
    }
    /**
     * Frames averaged by tickFrameTime.
     */
    static final int frameTimeCount = 5;
    int playpos;
    /**
     * recordStep runs every 4th frame while recording.
     */
    int ACCUR = 4;

    void player_play() {
        // ms elapsed on the smoothed clock since the track started.
        long currentTime = smoothTime - play_startTime;
        // Track layout after the two header values (mode, flare flag): 12-value records of view
        // position, look-at point, flare position, roll, flareView flag and time in ms. playpos
        // indexes the first value of a record, so playpos - 1 + RECLEN is that record's time. The
        // loop advances until that time lies ahead of the clock, which leaves the source record
        // just before playpos and the destination record at playpos.
        while (currentTime >= (play_currentTime = (long) track[playpos - 1 + RECLEN])) {
            playpos += RECLEN;
            // With three records (38 values) playpos runs 2, 14, 26, and at 26 the test 26 >=
            // 38-12 ends playback.
            if (playpos >= track.length - RECLEN) {
                System.out.println("end of recording");
                // On finishing, speed drops to 0 and yaw and pitch are rebuilt from the last
                // look-at point, so freeFlight keeps facing the same way.
                viewSpeed = 0;
                viewDir.set(playDir);
                viewDir.sub(viewPos);
                viewA = viewDir.ay();
                viewB = Math.atan2(-viewDir.y, Math.sqrt(viewDir.x * viewDir.x + viewDir.z * viewDir.z));

                player_stop();
                return;
            }
        }
        for (int z = 0; z < RECLEN; z++) {
            sdat[z] = track[playpos - RECLEN + z];
            ddat[z] = track[playpos + z];
        }
        long s = (long) sdat[RECLEN - 1];
        long d = (long) ddat[RECLEN - 1];
        // The fraction between the source and destination times, e.g. s=1000, d=1200 and
        // currentTime=1050 give 0.25.
        double t = (double) (currentTime - s) / (double) (d - s);
        viewPos.x = playinter(sdat[0], ddat[0], t);
        viewPos.y = playinter(sdat[1], ddat[1], t);
        viewPos.z = playinter(sdat[2], ddat[2], t);
        playDir.x = playinter(sdat[3], ddat[3], t);
        playDir.y = playinter(sdat[4], ddat[4], t);
        playDir.z = playinter(sdat[5], ddat[5], t);
        flarePos.x = playinter(sdat[6], ddat[6], t);
        flarePos.y = playinter(sdat[7], ddat[7], t);
        flarePos.z = playinter(sdat[8], ddat[8], t);
        viewC = playinter(sdat[9], ddat[9], t);
        // The flag is a 0/1 value, so it comes from the source record rather than being
        // interpolated.
        flareView = false;
        if (sdat[10] == 1) flareView = true;
    }

    /**
     * Linear blend: t=0 gives s, t=1 gives d and t=0.25 gives a quarter of the way.
     */
    double playinter(double s, double d, double t) {
        return s + t * (d - s);
    }

    void player_stop() {
        // Only the flag is cleared; track and playpos stay until the next player_load.
        playing = false;
    }


    long frameTimes[] = new long[frameTimeCount];
    /**
     * Smoothed ms clock that recording and playback use instead of raw currentTimeMillis, damping
     * frame jitter.
     */
    long smoothTime;

    /**
     * smoothTime is the mean of the last frameTimeCount frame timestamps, e.g. 1000, 1020, 1040,
     * 1060 and 1080 give 1040, so it trails the newest frame by about half the window.
     */
    void tickFrameTime() {
        for (int z = 0; z < frameTimeCount - 1; z++) {
            frameTimes[z] = frameTimes[z + 1];
        }
        frameTimes[frameTimeCount - 1] = System.currentTimeMillis();
        long time = 0;
        for (int z = 0; z < frameTimes.length; z++) {
            time += frameTimes[z];
        }
        time /= frameTimeCount;
        smoothTime = time;
    }

    /**
     * Seeds the window backwards from now in steps of delay (now, now-100, ... now-400 for 100),
     * so the first average is near real time rather than near zero.
     */
    void initFrameTimes(long delay) {
        long ctime = System.currentTimeMillis();
        for (int z = 0; z < frameTimeCount; z++) {
            frameTimes[frameTimeCount - 1 - z] = ctime;
            ctime -= delay;
        }
    }

    static final int tubeRadius = 80;

    /**
     * Walks every grid cell across the camera's view pyramid, from the UL corner by dx per column
     * and dy per row. It intersects each ray's XY projection with a circle of radius tubeRadius to
     * find the wall, then writes the angle around the axis as vx, depth as vy and a distance shade
     * as p, with texture 0. Cells with no hit ahead of the camera get -(1<<16) coordinates and
     * shade 0.
     */
    void tunnelCalculus(Camera cam, Grid grid) {
        int gw = grid.gridw;
        int gh = grid.gridh;
        GridEntry block[] = grid.grid;
        cam.updatePyramid();

        Vector3 dx = new Vector3(cam.pyraUR);
        Vector3 dy = new Vector3(cam.pyraDL);
        dx.sub(cam.pyraUL);
        dy.sub(cam.pyraUL);
        dx.div(gw);
        dy.div(gh);

        Vector3 cpos = new Vector3(cam.pos);
        Vector3 t = new Vector3(cpos);
        t.add(cam.pyraO);
        t.add(cam.pyraUL);

        double[] hits = new double[2];
        double sektw = 1;
        double secs = 7;
        double secd = tubeRadius;

        int bstep = 0;
        int u, v;
        Vector3 tt = new Vector3(t);
        for (u = 0; u < gh; u++) {
            t.set(tt);
            for (v = 0; v < gw; v++) {
                // The ray projected onto the XY plane as the line y = as*x + bs through the camera
                // and the cell's point.
                double as = (t.y - cpos.y) / (t.x - cpos.x);
                double bs = t.y - as * t.x;

                GridEntry ge = block[bstep];
                ge.textureIndex = 0;
                int spots = MUtil.lineXcircle(as, bs, sektw, secs, secd, hits);
                if (spots == 2) {
                    double hitx = 0;
                    // Keeps the intersection that lies on the ray's side of the camera in x,
                    // trying hits[0] then hits[1]; if both are behind, spots drops to 0 and the
                    // block below overwrites the entry.
                    if (t.x - cpos.x > 0) {
                        hitx = hits[0];
                        if (hitx < cpos.x) hitx = hits[1];
                        if (hitx < cpos.x) spots = 0;
                    } else {
                        hitx = hits[1];
                        if (hitx > cpos.x) hitx = hits[0];
                        if (hitx > cpos.x) spots = 0;
                    }
                    double hity = bs + as * hitx;
                    // Similar triangles give z, e.g. camera at the origin, t.x=1, t.z=2 and
                    // hitx=40 give hitz=80.
                    double hitz = (t.z - cpos.z) * ((hitx - cpos.x) / (t.x - cpos.x)) + cpos.z;
                    // Angle around the tube axis in -pi..pi, which becomes the wrapping horizontal
                    // texture coordinate.
                    double rr = Math.atan2(hity, hitx);

                    // Shade by distance along the tube: full at 20 or less, none at 1150 or more.
                    // Past wallZ both limits shrink, so the far end darkens sooner. E.g. dist=585
                    // gives ratio 0.5 and fade about 0.38.
                    double dist = Math.abs(hitz - cpos.z);
                    double near = 20;
                    double far = 1150;
                    if (hitz > wallZ) {
                        near -= (hitz - wallZ);
                        far -= (hitz - wallZ);
                    }
                    int shade = shadeFunc(dist, near, far, 0.7);

                    // pi maps to 2^23, so a full turn spans 2^24, and pi/2 gives 4194304; depth
                    // goes in 16.16 fixed point.
                    ge.vx = Grid.d2i((rr / Math.PI) * ((1 << 23)));
                    ge.vy = Grid.d2i(hitz * (1 << 16));
                    ge.p = shade;

                    ge.x = hitx;
                    ge.y = hity;
                    ge.z = hitz;
                }
                if (spots == 0) {
                    ge.vx = -(1 << 16);
                    ge.vy = -(1 << 16);
                    ge.p = 0;
                    ge.x = 0;
                    ge.y = 0;
                    ge.z = 0;
                }
                bstep++;
                t.add(dx);
            }
            tt.add(dy);
        }
    }

    /**
     * Maps distance to a shade: ratio is 1 at near and 0 at far, then curved by the gamma
     * power. E.g. 130..3500 with dist=1815 gives ratio 0.5 and about 0.34 at gamma 0.6.
     */
    static final int shadeFunc(double dist, double near, double far, double gamma) {
        double ratio = 1 - (dist - near) / (far - near);
        if (ratio < 0)
            ratio = 0;
        if (ratio >= 1)
            ratio = 1;
        double fade = 1 - ratio;
        fade = 1 - Math.pow(fade, gamma);
        // fade 0..1 is scaled by 0xffffffffL before Grid.d2i, so full brightness uses the whole
        // 32-bit range.
        int shade = Grid.d2i(fade * 0xffffffffl);
        return shade;
    }

    /**
     * Same pyramid walk as tunnelCalculus, but each ray goes to intersectPlaneY2. A positive
     * distance marks floor (texture 1, coordinates at 2^16, shade 130..3500), and anything else
     * marks sky (texture 2, coordinates at 2^10, shade 2900..35400).
     */
    void planeCalculus(Camera cam, Grid grid) {
        int gw = grid.gridw;
        int gh = grid.gridh;
        GridEntry block[] = grid.grid;
        cam.updatePyramid();

        Vector3 dx = new Vector3(cam.pyraUR);
        Vector3 dy = new Vector3(cam.pyraDL);
        dx.sub(cam.pyraUL);
        dy.sub(cam.pyraUL);
        dx.div(gw);
        dy.div(gh);

        Vector3 cpos = new Vector3(cam.pos);
        Vector3 t = new Vector3(cpos);
        t.add(cam.pyraO);
        t.add(cam.pyraUL);

        int bstep = 0;
        Vector3 hit = new Vector3();
        double planeY = 1200;
        // E.g. cpos.y=-20 gives (1200-20)/-20 = -59, and cpos.y=-1200 gives 0.
        double distFactor = (planeY + cpos.y) / cpos.y;
        Vector3 tt = new Vector3(t);
        for (int v, u = 0; u < gh; u++) {
            t.set(tt);
            for (v = 0; v < gw; v++) {
                GridEntry ge = block[bstep];
                hit.set(t);
                hit.sub(cpos);
                double dist = hit.intersectPlaneY2(cpos, hit, distFactor);
                double x = hit.x;
                double y = hit.y;
                double z = hit.z;

                if (dist > 0) {
                    // Removing the camera position again leaves an offset whose length is the
                    // floor distance for shading.
                    hit.sub(cpos);
                    double hitDist = Math.abs(hit.length());
                    int shade = shadeFunc(hitDist, 130, 3500, 0.6);
                    ge.vx = Grid.d2i((x) * (1 << 16));
                    ge.vy = Grid.d2i((z) * (1 << 16));
                    ge.p = shade;
                    ge.textureIndex = 1;

                    ge.x = x;
                    ge.y = y;
                    ge.z = z;
                } else {
                    double hitDist = Math.abs(dist);
                    int shade = shadeFunc(hitDist, 2900, 35400, 0.6);
                    ge.vx = Grid.d2i((x) * (1 << 10));
                    ge.vy = Grid.d2i((z) * (1 << 10));
                    ge.p = shade;
                    ge.textureIndex = 2;

                    ge.x = x;
                    ge.y = y;
                    ge.z = z;
                }
                bstep++;
                t.add(dx);
            }
            tt.add(dy);

        }
    }

    int mousex, mousey;

    public boolean mouseMove(Event e, int x, int y) {
        mousex = x;
        mousey = y;
        return true;
    }

    public boolean mouseDown(Event e, int x, int y) {
        return mouseMove(e, x, y);
    }

    /**
     * Releasing the button zeroes the turn rates, so the view stops rotating.
     */
    public boolean mouseUp(Event e, int x, int y) {
        viewDA = 0;
        viewDB = 0;
        return mouseMove(e, x, y);
    }

    public boolean mouseDrag(Event e, int x, int y) {
        int xd = x - mousex;
        int yd = y - mousey;
        // A meta drag changes speed: each 10 pixels upward adds 1, clamped between maxBackward -25
        // and maxForward 30.
        if (e.metaDown()) {
            viewSpeed -= yd / 10f;
            if (viewSpeed > maxForward) viewSpeed = maxForward;
            if (viewSpeed < maxBackward) viewSpeed = maxBackward;
            mousex = x;
            mousey = y;
            return true;
        }
        // The press point is not updated here, so the turn rate grows with total drag distance,
        // e.g. 120 pixels gives 0.1 rad per frame.
        double ddax = xd / 1200.0;
        double dby = yd / 1200.0;
        viewDA = -ddax;
        viewDB = -dby;
        return true;
    }

    /**
     * Direction is (0,0,1) pitched by viewB about x and then yawed by viewA about y, and the
     * position advances viewSpeed units along it each frame.
     */
    void freeFlight() {
        viewDir.set(0, 0, 1);
        viewDir.rx(viewB);
        viewDir.ry(viewA);
        Vector3 move = new Vector3(viewDir);
        move.mul(viewSpeed);
        viewPos.add(move);

        if (!flareView) {
            cam0.target.set(viewDir);
            cam0.target.add(viewPos);
            cam0.setRoll(viewC);
        } else {
            cam0.target.set(flarePos);
            cam0.setRoll(0);
        }
        cam0.pos.set(viewPos);

    }

    /**
     * Tunnel start at the origin; wallZ 1400 is the depth past which tunnelCalculus shrinks the
     * shade limits.
     */
    void initMode0() {
        mode = TUNNELMODE;
        viewPos.set(0, 0, 0);
        viewC = 0;
        viewB = 0;
        viewA = 0;
        wallZ = 1400;
        viewSpeed = 4;
        flarePos.set(0, 0, 0);
    }

    /**
     * The same tunnel start, 1000 units further back, with the flare alongside.
     */
    void initMode3() {
        mode = TUNNELMODE;
        viewPos.set(0, 0, -1000);
        viewC = 0;
        viewB = 0;
        viewA = 0;
        wallZ = 1400;
        viewSpeed = 4;
        flarePos.set(0, 0, -1000);
    }

    /**
     * High above the floor at y=-1200, pitched -1.2 rad and moving at 14; flarePos and wallZ keep
     * their previous values.
     */
    void initMode1() {
        viewC = 0;
        viewB = 0;
        viewA = 0;
        mode = PLANEMODE;
        viewPos.set(0, -1200, 0);
        viewB = -1.2;
        viewSpeed = 14;
    }

    /**
     * Low over the floor at y=-20, level and moving at 5.
     */
    void initMode2() {
        viewC = 0;
        viewB = 0;
        viewA = 0;
        mode = PLANEMODE;
        viewPos.set(0, -20, 0);
        viewSpeed = 5;
    }

    /**
     * 600 until a tunnel mode sets 1400.
     */
    double wallZ = 600;
    Vector3 viewDir = new Vector3();
    double maxForward = 30;
    double maxBackward = -25;

    double viewSpeed = 4;
    /**
     * viewA, viewB and viewC are yaw, pitch and roll as freeFlight applies them; viewDA and viewDB
     * are per-frame yaw and pitch rates set by dragging.
     */
    double viewA = 0, viewB = 0, viewC = 0;
    double viewDA = 0, viewDB = 0;

    Vector3 viewPos = new Vector3(0, -20, 0);
    Vector3 viewTarget = new Vector3(0, 0, 1);

    boolean playing;
    /**
     * A look-at point, not a direction; the camera target during playback.
     */
    Vector3 playDir = new Vector3(0, 0, 0);

    Matrix33 viewMatrix = new Matrix33();
    Camera cam0 = new Camera();
    int frame;
    float fps;

    /**
     * Per frame: steer the camera, fill the grid for the current mode, render, blit the flare into
     * the buffer before flush so it lands over the scene, then move the flare 10 units along z.
     */
    synchronized void runBuffer() {
        cam0.pos.set(viewPos);
        cam0.setRotation(viewMatrix);
        if (!playing) {
            freeFlight();
            viewA += viewDA;
            viewB += viewDB;
            // Roll follows the turn rate, e.g. viewDA=0.05 banks 0.55.
            viewC = viewDA * 11;
        } else {
            player_play();

            if (!flareView) {
                cam0.pos.set(viewPos);
                cam0.target.set(playDir);
                cam0.setRoll(viewC);
            } else {
                cam0.pos.set(viewPos);
                cam0.target.set(flarePos);
                cam0.setRoll(0);
            }
        }
        if (mode == PLANEMODE) {
            planeCalculus(cam0, grid);
            grid.render_blocks(8, 8, false);
            if (flareOn) {
                renderFlare(flarePos);
                flarePos.add(flareSpeed);
            }
            grid.flush();
        }
        if (mode == TUNNELMODE) {
            tunnelCalculus(cam0, grid);
            grid.render_blocks(0, 8, false);
            if (flareOn) {
                renderFlare(flarePos);
                flarePos.add(flareSpeed);
            }
            grid.flush();
        }

        flareSize += flareSizeDelta;
        // E.g. 4000 becomes about 6055 on the next frame, while 0 stays 0, and the size is capped
        // at 5,000,000.
        flareSizeDelta = Math.pow(flareSizeDelta, 1.05);
        if (flareSize > 5000000) flareSize = 5000000;
    }

    Vector3 flarePos = new Vector3(0, -30, 0);
    Vector3 flareSpeed = new Vector3(0, 0, 10);
    boolean flareView = false;
    boolean flareOn = true;
    double flareSize = 16000;
    double flareSizeDelta;

    void renderFlare(Vector3 v) {
        int w = bounds().width;
        int h = bounds().height;
        Vector3 v1 = new Vector3(v);
        // see works on a copy, so flarePos keeps its world coordinates.
        cam0.see(v1);
        // Only points more than one unit in front of the camera are drawn, and only once the flare
        // picture has loaded. Screen axes are flipped about the centre. E.g. w=256, flareSize=16000
        // and z=100 give size 160.
        if (v1.z > 1 && flare != null) {
            v1.x /= v1.z;
            v1.y /= v1.z;
            v1.x = -v1.x * w + (w >> 1);
            v1.y = -v1.y * h + (h >> 1);
            double baseSize = flareSize * w / 256.0;
            double size = baseSize / v1.z;
            flare.blit(grid.gridBuf24, grid.bufw, grid.bufh, v1.x, v1.y, size);
        }
    }

    void flareShade(Vector3 v) {
        double x = v.x;
        double y = v.y;
        double z = v.z;
        int gridPos = 0;
        for (int u = 0; u < grid.gridh; u++) {
            for (int v2 = 0; v2 < grid.gridw; v2++) {
                GridEntry ge = grid.grid[gridPos++];
                double dx = ge.x - x;
                double dy = ge.y - y;
                double dz = ge.z - z;
                double dist = dx * dx + dy * dy + dz * dz;
                double blindRadius = 30000;
                if (dist < blindRadius) {
                    int blindness = (int) ((1 - (dist / blindRadius)) * 20479);
                    int shade = ge.p >>> 16;
                    shade = Math.max(0, (shade - ((shade * (shade * blindness >> 16)) >> 16))) << 16;
                    ge.p = shade;
                }
            }
        }
    }

    boolean gfxInited = false;

    /**
     * The loop runs while runner is the current thread; stop nulls it, which ends the loop after
     * the current frame.
     */
    Thread runner;
    /**
     * The last thread stop released, which start hands to BaseApplet.join before creating another.
     */
    Thread stoppedThread;

    /**
     * The first tickFrameTime replaces the oldest seed with now, so smoothTime is valid before any
     * track starts.
     */
    public void run() {
        initFrameTimes(100);
        tickFrameTime();
        // A track queued by externalPlay starts here, with its offset as the roll-off.
        if (loadThis != null) {
            player_load(loadThis, loadThisPos);
            loadThis = null;
            loadThisPos = 0;
        }
        long time = System.currentTimeMillis();
        int fpsdelay = 50;
        while (runner == Thread.currentThread()) {
            long dt;
            runBuffer();
            tickFrameTime();
            // Sampling every ACCUR frames keeps tracks short, and player_play interpolates the
            // gaps.
            if (recording) {
                if (frame % ACCUR == 0)
                    recordStep();
            }
            // Draws directly rather than through repaint, so each frame is shown before the next
            // is computed.
            Graphics g = getGraphics();
            paint(g);
            g.dispose();

            frame++;
            // Averages over 50 frames, e.g. 2000 ms gives dt 40 and 25 fps; dt 0 gives Infinity
            // from float division, not an exception.
            if (frame % fpsdelay == 0) {
                long newTime = System.currentTimeMillis();
                dt = (newTime - time) / fpsdelay;
                time = newTime;
                fps = 1000.0f / dt;
            }
            try {
                // A 5 ms pause each frame leaves time for the event thread.
                Thread.sleep(5);
            } catch (Exception e) {
            }
        }
    }

    public void start() {
        if (runner == null) {
            BaseApplet.join(stoppedThread);
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop() {
        if (runner != null) {
            stoppedThread = runner;
            runner = null;
            // Closes any open track file so a stopped applet leaves no recording half written.
            stopRecording();
        }
    }
}
