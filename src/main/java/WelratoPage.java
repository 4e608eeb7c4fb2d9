import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

/**
 * The child applets of one HTML page plus its background, shown and hidden together.
 */
class WelratoPage {
	WelratoBox box;
	
	Applet[] applets;
	Image backImg;
	Color backColor;
	
	WelratoPage(WelratoBox box, Applet[] applets, Image backImg, Color backColor){	
		this.box = box;
		this.applets = applets;
		this.backImg = backImg;
		this.backColor = backColor;
	}
	//initialize the applets
	public void init(){		
		// Each child is added hidden, so it only appears on show().
		for(int i=0;i<applets.length;i++){
			applets[i].hide();
			box.add(applets[i]);			
			applets[i].init();
			box.validate();
			applets[i].setBackground(Color.black);
		}
	}
	public void start(){
		for(int i=0;i<applets.length;i++)
		{
			applets[i].start();
		}
	}
	//show the applets
	public void show(){
		for(int i=0;i<applets.length;i++){
			applets[i].show();
		}		
		box.validate();
		// The background is handed to the box before it is painted.
		box.backImg = backImg;
		box.backColor = backColor;
		Graphics g = box.getGraphics();
		box.paint(g);
		g.dispose();
	}
	//stop the applets
	public void stop(){
		for(int i=0;i<applets.length;i++)
			applets[i].stop();
	}
	//hide the applets
	public void hide(){
		for(int i=0;i<applets.length;i++)
		{
			applets[i].hide();
		}
	}
	//move the applets by a delta
	public void moveDelta(int dx, int dy){
		for(int i=0;i<applets.length;i++){
			Point loc = applets[i].location();
			applets[i].move(loc.x+dx, loc.y+dy);
		}
	}
	
	//hide an applet and remove it from the box
	public void killApplet(Applet ap){
		ap.hide();
		box.remove(ap);
	}
	
	//send a message to the applet whose index matches the given name
	public void msg(String appletName, String msg){
		// The name is compared with the decimal index, so "0" targets the first applet. Other
		// names match nothing.
		for(int i=0;i<applets.length;i++){
			String param = String.valueOf(i);
			if(param != null)
				if(param.equals(appletName))
					msg(i, msg);
		}
	}
	
	public void msg(int appletIndex, String msg){
		if(appletIndex < 0) return;
		if(appletIndex >= applets.length) return;

		// Id 31337 is what children test in handleEvent, e.g. TestApplet1.
		Event e = new Event(applets[appletIndex], 31337, msg);
		applets[appletIndex].postEvent(e);
	}
	
	//erase this muhu page
	public void destroy(){
		// Each child is removed from the box before it is stopped and destroyed. Nulled entries
		// mean the page cannot be shown again.
		for(int i=0;i<applets.length;i++){
			killApplet(applets[i]);
			applets[i].stop();
			applets[i].destroy();
			applets[i]=null;
		}
		backImg = null;		
		backColor = null;		
	}
}
