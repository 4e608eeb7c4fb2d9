/*
 * A test child applet that repaints itself about every 200 ms, switching between yellow and
 * orange, and shows the latest text posted to it with event id 31337.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class TestApplet1 extends Applet{
	Image img;
	
	int paintCount;
	
	public void init(){
		System.out.println(getCodeBase());
		System.out.println(getDocumentBase());
		
		img = getImage(getCodeBase(), "images/hoax.gif");
	}
	
	String muhu="";
	
	public void update(Graphics g){
		// Calls paint directly, so the area is not cleared before each frame.
		paint(g);
	}
	
	public void paint(Graphics g){
		g.setColor(Color.orange);
		if(paintCount % 2 == 0)
			g.setColor(Color.yellow);
		g.fillRect(0, 0, 500, 500);
		g.setColor(Color.black);
		g.drawString("muhu: "+muhu,10,20);
		g.drawImage(img, 30, 30, this);
		
		paintCount++;
		// Scheduling a repaint from inside paint keeps the cycle going, and each pass flips
		// paintCount's parity, which flips the color.
		repaint(200);
	}
	
	public boolean handleEvent(Event e){
		System.out.println(e);
		
		// The id posted by WelratoPage.msg. arg holds the message text.
		if(e.id==31337){
			//message sent by WelratoPage
			muhu = (String) e.arg;
			repaint();
			return true;
		} else return false;
	}
	
}
