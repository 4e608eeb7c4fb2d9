/*
 * Loads four JPEG images from a folder next to the code base and waits for all of them in init.
 * start copies each into its own 630x390 offscreen image and drops the loaded ones. paint then
 * shows one copy per call and asks for another repaint, so the four images cycle continuously.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class MediaTest extends Applet {
  Image img1,img2, img3, img4;
  Image ci1,ci2,ci3,ci4;

  public void init() {

    System.out.println(getCodeBase());
    System.out.println(getDocumentBase());
    System.gc();
    System.out.println("starting image loading");
    img1 = getImage(getCodeBase(),"../mute/images/ruutu1.jpg");
    img2 = getImage(getCodeBase(),"../mute/images/ruutu2.jpg");
    img3 = getImage(getCodeBase(),"../mute/images/ruutu3.jpg");
    img4 = getImage(getCodeBase(),"../mute/images/ruutu4.jpg");

    // The tracker IDs differ, but waitForAll waits on every ID; an exception is printed and init
    // goes on.
    MediaTracker mt=new MediaTracker(this);
    mt.addImage(img1,1);
    mt.addImage(img2,2);
    mt.addImage(img3,3);
    mt.addImage(img4,4);
    try {
      mt.waitForAll();
    } catch (Exception ex) { ex.printStackTrace(); }
    System.out.println("images loaded");
    System.gc();
  }
  String muhu="";
  /**
   * Paints without clearing, so each frame replaces the last directly.
   */
  public void update(Graphics gg) {
    paint(gg);
  }
  public void paint(Graphics gg) {
    // paintCount picks the image; repaint() at the end schedules the next paint, so the images
    // keep cycling.
    switch (paintCount %4) {
      case 0: if (ci1!=null) gg.drawImage(ci1,0,0,this); break;
      case 1: if (ci2!=null) gg.drawImage(ci2,0,0,this); break;
      case 2: if (ci3!=null) gg.drawImage(ci3,0,0,this); break;
      case 3: if (ci4!=null) gg.drawImage(ci4,0,0,this); break;
    }
    System.out.println("poo"+paintCount);
    paintCount++;
    repaint();
  }
  int paintCount;
  public void start() {
    // A restart keeps the copies; the loaded images they came from are dropped below.
    if (ci1 != null) return;
    try {
      ci1 = createImage(630,390);
      ci2 = createImage(630,390);
      ci3 = createImage(630,390);
      ci4 = createImage(630,390);

      // init has already waited on these through the tracker, so they are drawn with no observer.
      ci1.getGraphics().drawImage(img1,0,0,null);
      ci2.getGraphics().drawImage(img2,0,0,null);
      ci3.getGraphics().drawImage(img3,0,0,null);
      ci4.getGraphics().drawImage(img4,0,0,null);

      System.out.println("moved stuff to created images");
      System.gc();
      img1=null;
      img2=null;
      img3=null;
      img4=null;

      System.out.println("deleted urlimages");
      System.gc();
    } catch (Exception e) { e.printStackTrace(); }
  }

}
