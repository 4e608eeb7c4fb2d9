/*
 * Tests Tunnel. pictures() writes its default texture and flare, and tunnel() hosts and
 * initializes a 64x48 instance with given parameters. A child JVM runs Tunnel.main through Probe
 * and prints one line describing the window, which the parent checks. The other tests cover the
 * view keys 1 to 4, a rendered frame in both modes, recording and replaying a track, and a track
 * key pressed while frames are drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TunnelTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Tunnel's default pictures: a green 256x256 paletted texture and an 80x80 flare. */
  void pictures(File dir) throws Exception {
    // A one-entry green palette with all indices 0 makes the whole texture green.
    AppletHost.raw(dir, "images/PSY3.RAW", 256, 256, new byte[] {0, (byte) 255, 0},
        new byte[256 * 256]);
    AppletHost.raw(dir, "images/flare.bin", 80, 80, null, new byte[80 * 80 * 3]);
  }

  Tunnel tunnel(String... params) throws Exception {
    pictures(tmp.getRoot());
    Tunnel t = new AppletHost(tmp.getRoot(), params).host(new Tunnel(), 64, 48);
    t.init();
    return t;
  }

  /** Runs Tunnel.main in a child program, reports its window, then closes it. */
  public static class Probe {
    public static void main(String[] args) throws Exception {
      Tunnel.main(args);
      // Takes the first frame and its first component, which main is expected to have created.
      Frame f = Frame.getFrames()[0];
      Tunnel t = (Tunnel) f.getComponent(0);
      System.out.println("probe " + f.getTitle() + " " + f.isShowing() + " " + t.getWidth() + "x"
          + t.getHeight() + " " + t.getDocumentBase() + " " + t.tunnelBitmap.w + " " + t.flare.fw);
      // Posting WINDOW_DESTROY closes the window; the parent then expects exit code 0.
      f.postEvent(new Event(f, Event.WINDOW_DESTROY, null));
    }
  }

  @Test
  public void mainOpensTheWindowOnTheWorkingFolderAndClosingEndsIt() throws Exception {
    File dir = tmp.newFolder("work");
    pictures(dir);
    // Same java and class path; the working folder is dir, so main's document base is dir and the
    // pictures are found there.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "TunnelTest$Probe").directory(dir)
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line, probe = null;
    while ((line = out.readLine()) != null)
      if (line.startsWith("probe ")) probe = line;
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    // The window is 320x200; the texture reports w 256, and the flare fw 79 for its 80-pixel
    // width.
    assertEquals("probe Tunnel true 320x200 " + dir.toURI() + " 256 79", probe);
  }

  @Test
  public void keysOneToFourSwitchModesAndViews() throws Exception {
    Tunnel t = tunnel();
    t.keyDown(null, '2');
    assertEquals(Tunnel.PLANEMODE, t.mode);
    // Keys 2 and 3 both select plane mode, at heights -1200 and -20; keys 4 and 1 select tunnel
    // mode.
    assertEquals(-1200, t.viewPos.y, 0);
    assertEquals(-1.2, t.viewB, 1e-9);
    t.keyDown(null, '4');
    assertEquals(Tunnel.TUNNELMODE, t.mode);
    assertEquals(-1000, t.viewPos.z, 0);
    t.keyDown(null, '3');
    assertEquals(Tunnel.PLANEMODE, t.mode);
    assertEquals(-20, t.viewPos.y, 0);
    assertEquals(0, t.viewB, 0);
    t.keyDown(null, '1');
    assertEquals(Tunnel.TUNNELMODE, t.mode);
    // Key 1 puts the viewpoint back at the origin.
    assertEquals(0, t.viewPos.length(), 0);
  }

  @Test
  public void aFrameFillsTheBufferInTunnelAndPlaneMode() throws Exception {
    // The fog is red, so a pixel greener than it is red comes from the green texture.
    Tunnel t = tunnel("tunnelfog", "ff0000");
    for (char mode : new char[] {'1', '2'}) {
      t.keyDown(null, mode);
      java.util.Arrays.fill(t.grid.gridBuf24, 0);
      t.runBuffer();
      int textured = 0;
      for (int c : t.grid.gridBuf24) {
        // Every pixel of the buffer has alpha ff.
        assertEquals(0xff000000, c & 0xff000000);
        if ((c >> 8 & 0xff) > (c >> 16 & 0xff)) textured++;
      }
      assertTrue("texture seen in mode " + mode, textured > 0);
    }
    // a repaint draws the last frame
    assertEquals(t.grid.gridBuf24[0] & 0xffffff, AppletHost.painted(t, 64, 48).getRGB(0, 0) & 0xffffff);
  }

  @Test
  public void aRecordedTrackLoadsAndPlaysBetweenItsRecords() throws Exception {
    Tunnel t = tunnel();
    t.smoothTime = 1000;
    t.viewDir.set(1, -1, 1);
    t.startRecording(new File(tmp.getRoot(), "t1").getPath());
    for (int i = 0; i < 4; i++) {
      t.viewPos.set(0, 0, 100 * i);
      t.recordStep();
      t.smoothTime += 400;
    }
    t.stopRecording();
    // A 2-slot header plus one RECLEN record for each of the 4 steps.
    assertEquals(2 + 4 * Tunnel.RECLEN, t.data1.length);
    assertEquals(200, t.data1[2 + 2 * Tunnel.RECLEN + 2], 0);
    // The last slot of record 2 holds 800: its step came at 1800, which is 800 ms after recording
    // began at 1000.
    assertEquals(800, t.data1[2 + 3 * Tunnel.RECLEN - 1], 0);

    t.smoothTime = 5000;
    t.player_load(t.data1);
    t.smoothTime = 5600;
    t.player_play();
    // At 600 ms into playback the view lies between the records at 400 (z 100) and 800 (z 200),
    // halfway, so z is 150.
    assertEquals(150, t.viewPos.z, 1e-9);
    t.smoothTime = 7000;
    t.player_play();
    // At 2000 ms the last record at 1200 has passed, so playback ends.
    assertFalse(t.playing);
    // free flight goes on facing the track's last look-at point
    t.freeFlight();
    // viewDir (1,-1,1) normalized has components of 1/sqrt(3).
    double third = Math.sqrt(1 / 3.0);
    assertEquals(third, t.viewDir.x, 1e-9);
    assertEquals(-third, t.viewDir.y, 1e-9);
    assertEquals(third, t.viewDir.z, 1e-9);

    // the message starts track 1 half a second in, on the running applet
    t.track = null;
    t.start();
    long before = System.currentTimeMillis();
    t.handleEvent(new Event(t, 31337, "seq1:500"));
    while (t.track == null || t.loadThis != null) Thread.sleep(5);
    long in = System.currentTimeMillis() - t.play_startTime;
    t.stop();
    assertSame(t.data1, t.track);
    // play_startTime lies 500 ms before the start of play, and the bound allows for the time the
    // wait took.
    assertTrue("started " + in + " ms in", in >= 500 && in < 500 + 1000 + (System.currentTimeMillis() - before));
  }

  @Test
  public void aTrackKeyWaitsForTheFrameThatIsPlayingATrack() throws Exception {
    Tunnel t = tunnel();
    t.data1 = new double[2 + 3 * Tunnel.RECLEN];
    // The last slot of records 1 and 2 holds 1e9 and 2e9 ms, so the track keeps playing throughout
    // the test.
    for (int r = 1; r < 3; r++) t.data1[1 + (r + 1) * Tunnel.RECLEN] = r * 1e9;
    t.keyDown(null, 'z');
    // frames back to back, as run() draws them, while the keys come in on this thread
    assertEquals(null, EffectsTest.whileFrames(t::runBuffer, () -> t.keyDown(null, 'z')));
  }
}
