/*
 * Tests WelratoBox, which runs a script file named by the msr parameter and loads HTML pages of
 * applets to show, move and message. PAGE holds two applet tags, each with its own parameter and
 * muux/muuy offsets; Probe keeps the target of each event it handles. Each test writes the page
 * and script into a temporary folder and runs the script thread to its end. It then checks
 * placement, messages, background, waitfor timing and tag parsing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntroTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String PAGE = "<html><body bgcolor=\"#400000\">\n"
      + "<applet code=\"TestApplet1.class\" width=100 height=50 muux=10 muuy=20>\n"
      + "<param name=\"first\" value=\"one\">\n</applet>\n"
      + "<applet code=IntroTest$Probe width=\"60\" height=\"40\" muux=200 muuy=30>\n"
      + "<param name=second value=two>\n</applet>\n</body></html>\n";

  /** TestApplet1 that also keeps the target of the messages it is sent. */
  public static class Probe extends TestApplet1 {
    Object target;

    public boolean handleEvent(Event e) {
      target = e.target;
      return super.handleEvent(e);
    }
  }

  void write(String name, String text) throws IOException {
    FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
    w.write(text);
    w.close();
  }

  WelratoBox box(String script) throws Exception {
    // The page and script are rewritten on every call, so a test can build a second box with a new
    // script.
    write("page.html", PAGE);
    write("test.msr", script);
    WelratoBox box = new AppletHost(tmp.getRoot(), "msr", "test.msr").host(new WelratoBox(), 630, 390);
    box.init();
    return box;
  }

  /** start() hands the script to a thread of its own, which starts the script's thread. */
  static void run(WelratoBox box) throws InterruptedException {
    box.start();
    while (box.welratoScript.getState() == Thread.State.NEW) Thread.sleep(5);
    box.welratoScript.join(10000);
  }

  @Test
  public void theScriptPlacesMovesAndMessagesThePageChildren() throws Exception {
    WelratoBox box = box("waitfor 10\nload page.html p\nshow p\nmsg p 1 hello there\nmove p 5 7\n");
    run(box);

    WelratoPage page = (WelratoPage) box.welratoPages.get("p");
    assertEquals(page, box.currentWelrato);
    TestApplet1 first = (TestApplet1) page.applets[0];
    Probe second = (Probe) page.applets[1];
    // Position is the muux/muuy offset plus "move p 5 7": (10+5, 20+7) gives (15, 27), and (200+5,
    // 30+7) gives (205, 37).
    assertEquals(new Point(15, 27), first.location());
    assertEquals(new Point(205, 37), second.location());
    assertEquals(60, second.getWidth());
    assertTrue(second.isVisible());
    assertEquals("", first.muhu);
    // "msg p 1" reaches only the applet at index 1, and its target is that applet itself.
    assertEquals("hello there", second.muhu);
    assertEquals(second, second.target);
    // what TestApplet1 draws changes with the message it shows
    first.paintCount = second.paintCount = 0;
    assertFalse(Arrays.equals(AppletHost.painted(first, 100, 30).getRGB(0, 0, 100, 30, null, 0, 100),
        AppletHost.painted(second, 100, 30).getRGB(0, 0, 100, 30, null, 0, 100)));

    assertEquals(new Color(0x400000), box.backColor);
    // The page's bgcolor #400000 becomes the box's background and is what it paints.
    assertEquals(0x400000, AppletHost.painted(box, 10, 10).getRGB(5, 5) & 0xffffff);
    box.stop();
  }

  @Test
  public void waitforEndsAtItsTimeoutOrAtOnceOnARightClick() throws Exception {
    WelratoBox box = box("waitfor 300\n");
    long t0 = System.currentTimeMillis();
    run(box);
    // waitfor 300 does not end before 300 ms have passed.
    assertTrue(System.currentTimeMillis() - t0 >= 300);

    box = box("waitfor 60000\n");
    // Before the script waits, skipDelay(0) reports false.
    assertFalse(box.skipDelay(0));
    box.start();
    // ready is set inside the synchronized parseCMD just before wait(), so the click's
    // synchronized skipDelay gets in only once the script waits
    while (box.ready != 1) Thread.sleep(10);
    t0 = System.currentTimeMillis();
    // The instance initializer of an anonymous Event subclass sets META_MASK, which marks a right
    // click.
    box.mouseDown(new Event(box, Event.MOUSE_DOWN, null) {{ modifiers = META_MASK; }}, 5, 5);
    box.welratoScript.join(5000);
    assertFalse(box.welratoScript.isAlive());
    // The wait ends far before its 60 s timeout.
    assertTrue(System.currentTimeMillis() - t0 < 2000);
  }

  @Test
  public void tagValuesAndEachChildsOwnParams() throws Exception {
    WelratoBox box = box("");
    String tag = "<applet code=\"A.class\" width=120>";
    // getTagValue reads both quoted and unquoted values, and gives null for a missing attribute or
    // a start of -1.
    assertEquals("A.class", box.getTagValue(tag, "code", 0));
    assertEquals("120", box.getTagValue(tag, "width", 0));
    assertNull(box.getTagValue(tag, "height", 0));
    assertNull(box.getTagValue(tag, "code", -1));

    WelratoPage page = box.loadApplet("page.html");
    // Each child sees only the params inside its own tag.
    assertEquals("one", page.applets[0].getParameter("first"));
    assertNull(page.applets[0].getParameter("second"));
    assertEquals("two", page.applets[1].getParameter("second"));
    assertNull(page.applets[1].getParameter("first"));
    assertEquals(new Color(0x400000), page.backColor);

    // a class that cannot be found leaves a blank in its place, and the page loads
    write("page.html", PAGE.replace("TestApplet1.class", "Nope.class"));
    page = box.loadApplet("page.html");
    // A class that cannot be found is replaced by a plain Applet, and the second child still gets
    // its parameter.
    assertEquals(java.applet.Applet.class, page.applets[0].getClass());
    assertEquals("two", page.applets[1].getParameter("second"));
  }
}
