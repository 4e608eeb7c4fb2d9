/*
 * Exercises the effect applets and their helpers through AppletHost. Each test writes small
 * pictures into a temporary folder, hosts an applet in a frame that is never shown, and then
 * either runs init and start or calls the frame methods by hand. It then reads pixels back from
 * offscreen images or painted copies. An applet's own thread is stopped and joined before frames
 * are driven from the test, so the two never draw at once. Text commands reach applets as posted
 * events with id 31337 and the text as argument. whileFrames runs frames on one thread while
 * events arrive on another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EffectsTest {
  /**
   * Each test gets a fresh root folder, which holds its pictures and serves as both document base
   * and code base.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These are plain RGB values with no alpha; AppletHost.rgb and the "& 0xffffff" masks strip
   * alpha so that pixels compare equal to them.
   */
  static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;

  File dir() {
    return tmp.getRoot();
  }

  /**
   * The event's argument carries the text, such as "zoom 3" or "init", to the component's event
   * handling.
   */
  static void message(java.awt.Component c, String msg) {
    c.postEvent(new Event(c, 31337, msg));
  }

  /**
   * Counts the pixels in rows y0 up to but not including y1, across the full width, whose masked
   * RGB equals rgb. The image must really be a BufferedImage, because AppletHost.rgb casts it.
   */
  static int count(Image offscreen, int y0, int y1, int rgb) {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = 0; x < offscreen.getWidth(null); x++)
        if (AppletHost.rgb(offscreen, x, y) == rgb) n++;
    return n;
  }

  static void waitFor(java.util.function.BooleanSupplier ready) throws InterruptedException {
    // Polls up to 1000 times, 10 ms apart, so the wait lasts about ten seconds at most.
    for (int i = 0; i < 1000 && !ready.getAsBoolean(); i++) Thread.sleep(10);
    // A condition that never becomes true fails here rather than letting the test go on with a
    // half-set-up applet.
    assertTrue(ready.getAsBoolean());
  }

  /** stop() only clears the thread field; wait until the applet's thread has returned, so it draws no more. */
  static void stop(java.applet.Applet a, Thread t) throws InterruptedException {
    a.stop();
    // The join has no timeout, so a thread that keeps running hangs the test at this point.
    t.join();
  }

  @Test
  public void rotDrawsBobsIntoTheZoomerAndTakesMessages() throws Exception {
    // The bob is white and the random bob is red, so the colour of a pixel in the zoomer shows
    // which picture was drawn there.
    AppletHost.write(dir(), "bob.png", AppletHost.image(8, 8, WHITE));
    AppletHost.write(dir(), "rand.png", AppletHost.image(8, 8, RED));
    rot r = new AppletHost(dir(), "mode", "0", "color", "000000", "bobs", "1", "bob0", "bob.png",
        "worms", "1", "randbobs", "1", "randbob0", "rand.png").host(new rot(), 64, 64);
    r.init();
    r.start();
    // One frame from the applet's own thread shows that init and start have finished; that thread
    // is then joined before the test draws frames itself.
    waitFor(() -> r.frameCount > 0);
    stop(r, r.mthread);
    ChaosZoomer z = r.zoom;
    // chaosImg holds two halves of h rows each, stacked, so rows 0 to 2*h cover the whole image.
    int h = z.chaosH;
    // This frame is drawn by hand with no other thread running, so only white may appear.
    r.doframe();
    assertTrue(count(z.chaosImg, 0, 2 * h, WHITE) > 0);
    assertEquals(0, count(z.chaosImg, 0, 2 * h, RED));

    // After "zoom 3", "bod 0" and a click, the zoomer is cleared to black. The next frame must
    // then show only the red picture and report zoommode 3.
    message(r, "zoom 3");
    message(r, "bod 0");
    r.handleEvent(new Event(r, Event.MOUSE_DOWN, null));
    z.init(Color.black);
    r.doframe();
    assertEquals(3, z.zoommode);
    assertEquals(0, count(z.chaosImg, 0, 2 * h, WHITE));
    assertTrue(count(z.chaosImg, 0, 2 * h, RED) > 0);

    // "init" arriving while frames are drawn, as run() draws them
    assertNull(whileFrames(r::doframe, () -> {
      // Puts the saved zoomer back before each "init" message. The check is that no frame throws
      // while these messages keep arriving.
      r.zoom = z;
      message(r, "init");
    }));
  }

  /** Runs frame on a thread of its own, back to back, while event runs here; returns what frame threw. */
  static Throwable whileFrames(Runnable frame, Runnable event) throws InterruptedException {
    // A one-element array lets the lambda store what was thrown, since a local variable it
    // captures cannot be reassigned.
    Throwable[] failed = new Throwable[1];
    // Frames run back to back until the interrupt; the first throwable ends the loop and is kept.
    Thread frames = new Thread(() -> {
      try {
        while (!Thread.interrupted()) frame.run();
      } catch (Throwable e) {
        failed[0] = e;
      }
    });
    frames.start();
    // Events are sent for 300 ms, or until the frame thread dies from an exception, whichever
    // comes first.
    long end = System.currentTimeMillis() + 300;
    while (System.currentTimeMillis() < end && frames.isAlive()) event.run();
    frames.interrupt();
    // Joining makes the thread's write to failed[0] visible here before it is read.
    frames.join();
    // The result is null when no frame threw.
    return failed[0];
  }

  @Test
  public void aPageHiddenAndShownAgainAtOnceRunsOneThreadAndKillsNone() throws Exception {
    // Red 64x48 pictures go under every path used by the applets below, so that each init finds
    // its pictures.
    for (String p : new String[] {"pic.png", "images/hiiri.jpg", "images/tausta.jpg",
        "images/pallo.jpg", "images/maa.gif", "images/ruutu1b.jpg"})
      AppletHost.write(dir(), p, AppletHost.image(64, 48, RED));
    // The palette is 3 bytes, which is one entry (length / 3), followed by 256*256 index bytes.
    AppletHost.raw(dir(), "images/psy3.raw", 256, 256, new byte[3], new byte[256 * 256]);
    // Writes Tunnel's texture and flare into the same folder.
    new TunnelTest().pictures(dir());
    // This one host serves every applet except vemp, so they all see the same parameters.
    AppletHost host = new AppletHost(dir(), "picture", "pic.png", "slices", "2", "delay", "5",
        "mode", "0", "color", "000000", "frames", "3");
    java.applet.Applet[] applets = {new Credits(), new kohina(), new rot(), new Lines(),
        new PicAnim(), new vemp(), new blobs(), new keijo(), new Uppol(), new Tunnel()};
    // fields[i] names the field that holds the running thread of applets[i]; both arrays must keep
    // the same order and length.
    String[] fields = {"mthread", "mthread", "mthread", "mthread", "mthread", "mthread",
        "m_blobs", "m_keijo", "m_Uppol", "runner"};
    // The handler runs on the applet threads while the test thread reads the list, hence a
    // concurrent list.
    java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Catches an exception that ends any applet thread; the finally block puts the previous
    // handler back so later tests are not affected.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    try {
      for (int i = 0; i < applets.length; i++) {
        // vemp's picture is raw
        java.applet.Applet a = (applets[i] instanceof vemp ? new AppletHost(dir()) : host)
            .host(applets[i], 64, 48);
        // getDeclaredField sees only fields declared on the class itself, so for BaseApplet
        // subclasses it must be looked up on BaseApplet.
        Class<?> owner = a instanceof BaseApplet ? BaseApplet.class : a.getClass();
        java.lang.reflect.Field field = owner.getDeclaredField(fields[i]);
        field.setAccessible(true);
        a.init();
        a.start();
        // This is the thread started by the first start().
        Thread old = (Thread) field.get(a);
        Thread.sleep(100);
        // the script's "show" of the page that is showing: stop() and start() at once
        a.stop();
        a.start();
        Thread now = (Thread) field.get(a);
        // Right after stop() and start() return, the first thread must already have ended.
        assertFalse(a.getClass() + " old thread runs beside the new one", old.isAlive());
        Thread.sleep(100);
        // 100 ms later the new thread must still be alive and still be the one in the field, so
        // the earlier stop did not end it.
        assertTrue(a.getClass() + " new thread ended", now.isAlive() && field.get(a) == now);
        // Stopping and joining here means no thread from this applet runs while the next applet is
        // tested.
        stop(a, now);
      }
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    // Any exception from any applet thread fails the test, but only after every applet has been
    // tried.
    assertEquals(java.util.Collections.emptyList(), uncaught);
  }

  @Test
  public void chaosZoomerCopiesBlocksBetweenItsHalves() throws Exception {
    rot r = new AppletHost(dir()).host(new rot(), 64, 64);
    // The zoomer is built directly in mode 0 on the hosted rot, with no applet thread running.
    ChaosZoomer z = new ChaosZoomer(r, 0);
    int w = z.chaosW, h = z.chaosH;
    // init clears to black, then the top half is made white before the first zoom.
    z.init(Color.black);
    z.chaosG.setColor(Color.white);
    z.chaosG.fillRect(0, 0, w, h);
    z.zoom();
    // After the first zoom bufOffset is 0, and after the second it is -h.
    assertEquals(0, z.bufOffset);
    // mode 0 on a 64x64 applet moves block (0,0) in from (1,1) of the top half
    assertEquals(WHITE, AppletHost.rgb(z.chaosImg, 0, h));
    assertEquals(0, AppletHost.rgb(z.chaosImg, w - 1, 2 * h - 1));
    z.chaosG.setColor(Color.black);
    z.chaosG.fillRect(0, 0, w, h);
    z.zoom();
    assertEquals(-h, z.bufOffset);
    // Pixel (8, 8) lies in the top half, which was just painted black. White there shows that the
    // second zoom copied the white lower half upward.
    assertEquals(WHITE, AppletHost.rgb(z.chaosImg, 8, 8));
  }

  @Test
  public void linesTakesItsMessagesAndClicks() throws Exception {
    AppletHost.write(dir(), "pic.png", AppletHost.image(8, 8, 0));
    Lines l = new AppletHost(dir(), "picture", "pic.png", "colr", "0", "colg", "1", "colb", "0")
        .host(new Lines(), 64, 64);
    l.init();
    // With colr 0, colg 1 and colb 0, table entry 255 is green. After "colr 1" it is yellow, so a
    // channel message rebuilds the table.
    assertEquals(Color.green, l.colTable[255]);
    message(l, "val2 0.75");
    assertEquals(0.75, l.welrato[2], 0);
    message(l, "colr 1");
    assertEquals(Color.yellow, l.colTable[255]);
    l.handleEvent(new Event(l, Event.MOUSE_DOWN, null));
    // A click brings welrato[0] below 100.
    assertTrue(l.welrato[0] < 100);
  }

  @Test
  public void numberParametersGiveZeroWhenMissingOrNotNumbers() throws Exception {
    // The three parameters are an integer, a decimal and a non-number.
    Lines l = new AppletHost(dir(), "n", "12", "d", "2.5", "bad", "x").host(new Lines(), 8, 8);
    assertEquals(12, l.getParameterInt("n"));
    // Both a text that is not a number and a missing name give 0 rather than throwing.
    assertEquals(0, l.getParameterInt("bad"));
    assertEquals(0, l.getParameterInt("none"));
    assertEquals(2.5, l.getParameterDouble("d"), 0);
    assertEquals(0, l.getParameterDouble("bad"), 0);
    assertEquals(0, l.getParameterDouble("none"), 0);
  }

  /** A picture of three 16-pixel slices: the first is cut off, the second shows, the third is red. */
  void slices() throws Exception {
    BufferedImage pic = AppletHost.image(48, 4, 0);
    Graphics g = pic.getGraphics();
    g.setColor(Color.red);
    // Columns 32 to 47 are red: with 16-pixel slices, that is slice 2.
    g.fillRect(32, 0, 16, 4);
    AppletHost.write(dir(), "pic.png", pic);
  }

  @Test
  public void creditsMovesRowsFromTheRightSliceIntoView() throws Exception {
    slices();
    // The applet is 16 pixels wide, so exactly one slice fits in view.
    Credits c = new AppletHost(dir(), "picture", "pic.png", "slices", "2", "delay", "50")
        .host(new Credits(), 16, 4);
    c.init();
    assertEquals(50, c.delay);
    // Before any frame, suhnu still shows black at its top-left.
    assertEquals(0, AppletHost.rgb(c.suhnu, 0, 0));
    c.appstart = System.currentTimeMillis();
    c.doframe();
    // The first frame brings in row 0 from the red slice while row 1 stays black; the second frame
    // makes row 1 red as far as column 15.
    assertEquals(RED, AppletHost.rgb(c.suhnu, 0, 0));
    assertEquals(0, AppletHost.rgb(c.suhnu, 0, 1));
    c.doframe();
    assertEquals(RED, AppletHost.rgb(c.suhnu, 15, 1));

    // without slices and delay, the picture is still set up, in 4 slices
    c = new AppletHost(dir(), "picture", "pic.png").host(new Credits(), 16, 4);
    c.init();
    // With no slices parameter the count is 4, and init still sets up suhnu.
    assertEquals(4, c.slices);
    assertEquals(0, AppletHost.rgb(c.suhnu, 0, 0));
  }

  @Test
  public void kohinaMovesRowsFromTheRightSliceIntoView() throws Exception {
    slices();
    kohina k = new AppletHost(dir(), "picture", "pic.png", "slices", "2", "delay", "7")
        .host(new kohina(), 16, 4);
    k.init();
    assertEquals(7, k.delay);
    BufferedImage screen = AppletHost.image(16, 4, 0);
    // frameCount is stepped by hand from 0 to 59, drawing each frame onto the same screen image.
    for (k.frameCount = 0; k.frameCount < 60; k.frameCount++) k.doframe(screen.getGraphics());
    // After 60 frames, every one of the 4 rows in column 0 shows red.
    for (int y = 0; y < 4; y++) assertEquals(RED, screen.getRGB(0, y) & 0xffffff);
  }

  @Test
  public void blobsAddsOrOrsTheBlobOverTheBackground() throws Exception {
    AppletHost.write(dir(), "back.png", AppletHost.image(40, 30, 0xc02020));
    AppletHost.write(dir(), "blob.png", AppletHost.image(6, 6, 0x603030));
    blobs b = new AppletHost(dir(), "backpic", "back.png", "blob", "blob.png")
        .host(new blobs(), 40, 30);
    b.init();
    b.blobbe(40, 30, 10, 10);
    // blobbe adds per channel and caps at ff: c0+60 gives ff, and 20+30 gives 50 twice, which
    // makes 0xff5050. The third argument is the row and the fourth the column, as the indices
    // show.
    assertEquals(0xff5050, b.workbuf[10 * 40 + 10] & 0xffffff);
    assertEquals(0xff5050, b.workbuf[12 * 40 + 12] & 0xffffff);
    // Pixels outside the 6x6 blob at (10, 10), such as (25, 25) and row 0 column 12, keep the
    // background.
    assertEquals(0xc02020, b.workbuf[25 * 40 + 25] & 0xffffff);
    assertEquals(0xc02020, b.workbuf[12] & 0xffffff);
    // empty holds the background, as the assertions above show, so copying it back undoes the
    // first blob.
    System.arraycopy(b.empty, 0, b.workbuf, 0, b.workbuf.length);
    b.blobbe2(40, 30, 10, 10);
    // blobbe2 ORs the channels: c0|60 is e0 and 20|30 is 30, which makes 0xe03030.
    assertEquals(0xe03030, b.workbuf[10 * 40 + 10] & 0xffffff);
    assertEquals(0xe03030, b.workbuf[12 * 40 + 12] & 0xffffff);
    assertEquals(0xc02020, b.workbuf[12] & 0xffffff);

    // in an applet taller than about 500 rows, the paths rise above the top row
    AppletHost.write(dir(), "tall.png", AppletHost.image(40, 600, 0xc02020));
    AppletHost.write(dir(), "blob.png", AppletHost.image(20, 20, 0x603030));
    b = new AppletHost(dir(), "backpic", "tall.png", "blob", "blob.png").host(new blobs(), 40, 600);
    b.init();
    // top is computed the same way the paths are placed; with 600 rows it comes out negative.
    int top = b.addyer - b.maddy + 50;
    assertTrue(top < 0);
    b.blobbe(40, 600, top, 10);
    // The part of the blob below row 0 still draws: workbuf[10] is row 0, column 10.
    assertEquals(0xff5050, b.workbuf[10] & 0xffffff);
    b.blobbe2(40, 600, top, 20);
    // With the blob at column 20 and 20 pixels wide, column 30 of row 0 lies inside it.
    assertEquals(0xe03030, b.workbuf[30] & 0xffffff);
  }

  @Test
  public void keijoStampsTheBallIntoBothPages() throws Exception {
    AppletHost.write(dir(), "images/maa.gif", AppletHost.image(16, 16, WHITE));
    keijo k = new AppletHost(dir()).host(new keijo(), 64, 64);
    k.init();
    k.start();
    waitFor(() -> k.frameCount > 0);
    // The thread field is not reachable by name here, so it is read by reflection in order to join
    // it.
    java.lang.reflect.Field thread = keijo.class.getDeclaredField("m_keijo");
    thread.setAccessible(true);
    stop(k, (Thread) thread.get(k));
    MediaTracker mt = new MediaTracker(k);
    mt.addImage(k.ball[0], 0);
    // Waits until the ball has loaded, so the hand-driven frame has a picture to stamp.
    mt.waitForAll();
    k.chaosG.setColor(Color.black);
    // Clears both pages, each cw wide and ch high, stacked into 2*ch rows.
    k.chaosG.fillRect(0, 0, k.cw, 2 * k.ch);
    k.doframe(AppletHost.image(64, 64, 0).getGraphics());
    assertTrue(count(k.chaosimg, 0, k.ch, WHITE) > 0);
    // White must appear in both the top ch rows and the lower ch rows.
    assertTrue(count(k.chaosimg, k.ch, 2 * k.ch, WHITE) > 0);
  }

  @Test
  public void uppolSplitsAlignsAndEndsPastTheLastLine() throws Exception {
    AppletHost.write(dir(), "back.png", AppletHost.image(8, 8, 0));
    Uppol u = new AppletHost(dir(), "texts", "a\\l_b\\r_c", "backimg", "back.png", "speed", "5")
        .host(new Uppol(), 200, 40);
    u.init();
    // The texts parameter splits into 5 entries, and entry 1 is empty.
    assertEquals(5, u.texts.length);
    assertEquals("", u.scrollText(1));
    assertEquals("b", u.scrollText(2));
    // textMode follows the entry just fetched: 1 after entry 2, 2 after entry 4, and 0 after entry
    // 0.
    assertEquals(1, u.textMode);
    assertEquals("c", u.scrollText(4));
    assertEquals(2, u.textMode);
    assertEquals("a", u.scrollText(0));
    assertEquals(0, u.textMode);
    // leftX and rightX centre on 100, which is half of the 200-pixel width.
    assertEquals(100, (u.leftX + u.rightX) / 2);
    assertFalse(u.STOPPED);
    u.start();
    // Once started, the applet sets STOPPED by itself after scrolling past its last entry.
    waitFor(() -> u.STOPPED);
    u.stop();
  }

  @Test
  public void picAnimDrawsFrameKFromKHeightsUp() throws Exception {
    BufferedImage frames = AppletHost.image(4, 12, RED);
    Graphics g = frames.getGraphics();
    g.setColor(Color.green);
    g.fillRect(0, 4, 4, 4);
    g.setColor(Color.blue);
    // The strip is 4x12: rows 0 to 3 are red, 4 to 7 green and 8 to 11 blue, which gives three
    // 4-pixel frames.
    g.fillRect(0, 8, 4, 4);
    AppletHost.write(dir(), "images/hiiri.jpg", frames);
    PicAnim p = new AppletHost(dir(), "frames", "3", "delay", "5").host(new PicAnim(), 4, 4);
    p.init();
    p.start();
    waitFor(() -> p.frameCount > 0);
    stop(p, p.mthread);
    // frameCount 3 wraps round to frame 0, so it shows red again.
    int[] expected = {RED, GREEN, BLUE, RED};
    for (int k = 0; k < 4; k++) {
      p.frameCount = k;
      assertEquals(expected[k], AppletHost.painted(p, 4, 4).getRGB(1, 1) & 0xffffff);
    }
  }

  @Test
  public void mediaTestShowsItsFourPicturesInTurn() throws Exception {
    int[] colours = {RED, GREEN, BLUE, WHITE};
    for (int i = 0; i < 4; i++)
      AppletHost.write(dir(), "mute/images/ruutu" + (i + 1) + ".jpg", AppletHost.image(8, 8, colours[i]));
    // The base is the mute folder, so images/ruutuN.jpg is found inside it.
    MediaTest m = new AppletHost(new File(dir(), "mute")).host(new MediaTest(), 8, 8);
    m.init();
    m.start();
    // paint asks for the next paint at once; without a window nothing else paints it
    ((java.awt.Window) m.getParent()).dispose();
    for (int i = 0; i < 8; i++)
      assertEquals(colours[i % 4], AppletHost.painted(m, 8, 8).getRGB(4, 4) & 0xffffff);
    // a page shown again starts it again
    m.stop();
    // After stop and start, painting begins again from the first picture.
    m.start();
    for (int i = 0; i < 4; i++)
      assertEquals(colours[i % 4], AppletHost.painted(m, 8, 8).getRGB(4, 4) & 0xffffff);
  }

  @Test
  public void welratoTimerTrailsTheClockByHalfItsWindow() {
    WelratoTimer t = new WelratoTimer(30);
    // The upper bound of 420 allows for scheduling delays around the 361 ms mean.
    long lag = System.currentTimeMillis() - t.time();
    // 26 readings 30 ms apart and a fresh one: the mean is 361 ms behind
    assertTrue("lag " + lag, lag >= 361 && lag < 420);
  }

  @Test
  public void imageComponentDrawsItsImage() {
    ImageComponent c = new ImageComponent(AppletHost.image(20, 20, BLUE));
    BufferedImage shown = AppletHost.painted(c, 50, 50);
    assertEquals(BLUE, shown.getRGB(15, 15) & 0xffffff);
    // painted starts from black, so the red at (30, 30), outside the 20x20 image, is drawn by the
    // component itself; blue at (15, 15) is the image.
    assertEquals(RED, shown.getRGB(30, 30) & 0xffffff);
  }
}
