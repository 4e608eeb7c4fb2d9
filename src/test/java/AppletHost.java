import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import welrato.mods.MUtil;

/**
 * Plays the host for an applet in the tests: document and code base, parameters, and a context
 * whose getImage loads the picture. It also writes the small pictures that the tests read.
 */
class AppletHost implements AppletStub {
  final URL base;
  final Map<String, String> params = new HashMap<String, String>();

  AppletHost(File dir, String... namesAndValues) throws IOException {
    base = dir.toURI().toURL();
    for (int i = 0; i < namesAndValues.length; i += 2)
      params.put(namesAndValues[i], namesAndValues[i + 1]);
  }

  /** Sizes the applet inside a frame that has its peer but is not shown, as a page would. */
  <T extends Applet> T host(T applet, int w, int h) {
    applet.setStub(this);
    Frame frame = new Frame();
    frame.setLayout(null);
    frame.add(applet);
    applet.setBounds(0, 0, w, h);
    frame.addNotify();
    return applet;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return params.get(name); }
  public void appletResize(int w, int h) { }

  public AppletContext getAppletContext() {
    return (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
        new Class<?>[] {AppletContext.class},
        (proxy, method, args) -> method.getName().equals("getImage")
            ? Toolkit.getDefaultToolkit().createImage((URL) args[0]) : null);
  }

  static BufferedImage image(int w, int h, int rgb) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        img.setRGB(x, y, rgb);
    return img;
  }

  /** Writes a PNG; AWT finds the format from the data, so the name may say .jpg or .gif. */
  static void write(File dir, String path, BufferedImage img) throws IOException {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }

  /** A raw picture as MUtil.readRaw reads it; a null palette makes it 24-bit. */
  static File raw(File dir, String path, int w, int h, byte[] palette, byte[] data)
      throws IOException {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
    out.write(MUtil.rawheader);
    out.writeShort(w);
    out.writeShort(h);
    out.writeShort(palette == null ? 0 : palette.length / 3);
    out.write(new byte[18]);
    if (palette != null) out.write(palette);
    out.write(data);
    out.close();
    return f;
  }

  static BufferedImage painted(Component c, int w, int h) {
    BufferedImage img = image(w, h, 0);
    c.paint(img.getGraphics());
    return img;
  }

  static int rgb(java.awt.Image offscreen, int x, int y) {
    return ((BufferedImage) offscreen).getRGB(x, y) & 0xffffff;
  }
}
