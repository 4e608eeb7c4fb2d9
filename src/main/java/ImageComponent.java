/*
 * Canvas that paints a red 30-pixel square at (10,10), then its image, if set, over it at the
 * origin.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

class ImageComponent extends Canvas {
  Image img;
  ImageComponent(Image createdImage) {
    img=createdImage;
  }
  public void update(Graphics g) { paint(g); }
  public void paint(Graphics g) {
    g.setColor(Color.red);
    g.fillRect(10,10,30,30);
    if (img!=null)
      g.drawImage(img,0,0,null);
  }
}
