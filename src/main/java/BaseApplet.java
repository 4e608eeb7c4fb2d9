import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;

/**
 * Subclasses supply run(), which loops while mthread is its own thread; start() and stop() keep at
 * most one animation thread, held in mthread: start() waits for the thread that stop() let go.
 */
abstract class BaseApplet extends Applet implements Runnable {
  Thread mthread;
  Thread stoppedThread;
  MediaTracker tracker;
  int frameCount;

  public BaseApplet() {
    tracker = new MediaTracker(this);
  }

  public String getAppletInfo() {
    return "demo/crew 1997\n" + "coder@mail.example\n";
  }

  // update() paints without clearing the background first
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
  }

  public void start() {
    // The null check stops a repeated start() from launching a second thread.
    if (mthread == null) {
      join(stoppedThread);
      mthread = new Thread(this);
      mthread.start();
    }
  }

  public void stop() {
    if (mthread != null) {
      stoppedThread = mthread;
      mthread = null;
    }
  }

  public abstract void run();

  /**
   * Waits until t, if any, has returned, so that two threads of one applet never draw at once.
   */
  static void join(Thread t) {
    try {
      if (t != null) t.join();
    } catch (InterruptedException e) {
    }
  }

  public Image getImg(String p_name) {
    String w;
    w = getParameter(p_name);
    if (w != null)
      return getImage(getDocumentBase(), w);
    else
      return null;
  }

  public Image getImg(String name, String default_) {
    String w;
    w = getParameter(name);
    if (w != null)
      return getImage(getDocumentBase(), w);
    else
      return getImage(getDocumentBase(), default_);
  }

  /**
   * Queues the image on the tracker under ID 0 without blocking; a null image is skipped.
   */
  public void wait(Image im) {
    if (im != null)
      tracker.addImage(im, 0);
  }

  /**
   * Returns false if any queued image failed to load or the wait was interrupted.
   */
  public boolean waitForAll() {
    try {
      tracker.waitForAll();
      if (tracker.isErrorAny()) {
        showStatus("Error while loading images.");
        return false;
      }
    } catch (InterruptedException e) {
      return false;
    }
    return true;
  }

  /**
   * Call only after the image has loaded, since AWT reports its size as -1 before then. The pixel
   * at (x, y) is data[y * w + x].
   */
  int[] grabPixels(Image im) {
    int w = im.getWidth(null);
    int h = im.getHeight(null);
    int[] data = new int[w * h];
    PixelGrabber grabber = new PixelGrabber(im, 0, 0, w, h, data, 0, w);
    try {
      grabber.grabPixels();
    } catch (Exception e) {
      return null;
    }
    return data;
  }

  /**
   * A missing or non-numeric parameter gives 0.
   */
  public int getParameterInt(String name) {
    int val;
    try {
      val = Integer.parseInt(getParameter(name));
    } catch (NumberFormatException e) {
      val = 0;
    }
    return val;
  }

  /**
   * A missing or malformed parameter gives 0.
   */
  public double getParameterDouble(String name) {
    double val;
    try {
      val = (new Double(getParameter(name))).doubleValue();
    } catch (Exception e) {
      val = 0;
    }
    return val;
  }

}
