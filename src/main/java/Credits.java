/*
 * Animates a picture by redrawing alternate rows of its visible left strip, each from a randomly
 * chosen strip to its right. The run() thread repeats frame, paint and sleep until stop() clears
 * mthread.
 */
import java.awt.Graphics;
import java.awt.Image;

public class Credits extends BaseApplet {

  Image suhnu, suhnu0;
  int frameCount, slices = 4;
  long appstart;
  int delay;

  void doframe() {
    int w = bounds().width;
    double f, c;
    // x falls in [f, f+c), and both bounds grow with elapsed time. After 8 seconds f is 1.5 and c
    // is 2.5, so rows come from strips 1 to 3; any x of slices or more uses strip slices-1.
    f = (System.currentTimeMillis() - appstart) * 0.0001;
    c = 1.0 + f * (15d / 8d);
    f = 1.0 + f * (5d / 8d);
    Graphics g = suhnu.getGraphics();
    for (int y = frameCount & 1; y < suhnu.getHeight(null); y += 2) {
      double x = Math.random() * c + f;
      if (x >= slices) {
        x = slices - 1;
      }
      g.copyArea((int) x * w, y, w, 1, (int) -x * w, 0);
    }
    g.dispose();
    frameCount++;
  }


  public void init() {
    // Missing parameters keep the field values: 4 slices and no delay.
    String s = getParameter("slices");
    if (s != null) slices = Integer.parseInt(s);
    if (slices < 1) {
      slices = 1;
    }
    s = getParameter("delay");
    if (s != null) delay = Integer.parseInt(s);
    suhnu0 = getImg("picture");
    wait(suhnu0);
    if (!waitForAll()) {
      return;
    }
    suhnu = createImage(suhnu0.getWidth(null), suhnu0.getHeight(null));
    // suhnu holds the picture moved left by one applet width, so its strip j starts out as picture
    // strip j+1.
    suhnu.getGraphics().drawImage(suhnu0, -bounds().width, 0, null);
  }

  public void update(Graphics g) {
    paint(g);
  }


  public void paint(Graphics g) {
    g.drawImage(suhnu, 0, 0, null);
  }

  public void run() {
    frameCount = 0;
    Graphics g = getGraphics();
    appstart = System.currentTimeMillis();
    while (mthread == Thread.currentThread()) {
      doframe();
      paint(g);
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        stop();
      }
    }
  }
}
