/*
 * Animates a vertical strip image one frame at a time. init reads the frame count and the delay,
 * run loads the strip and repaints it on a timer, and paint shifts the strip up so that one
 * applet-height slice shows.
 */
import java.awt.Graphics;
import java.awt.Image;

public class PicAnim extends BaseApplet{
	
	Image jalat;
	Image pic;
	int frameCount;
	int frames=1;
	int delay;
	
	public void paint(Graphics g){
		if(pic != null && frames > 0){
			int frame = frameCount % frames;
			// With frames=4, a height of 50 and frameCount 6, frame is 2 and the strip is drawn at
			// y -100, which shows its rows 100 to 149.
			int y = frame * bounds().height;
			g.drawImage(pic, 0, -y, null);
		}
	}
	
	public void init(){
		frames = Integer.parseInt(getParameter("frames"));
		delay = Integer.parseInt(getParameter("delay"));
		if(frames < 1) frames = 1;
		if(delay < 5) delay = 5;
	}
	
	public void run(){
		pic = getImage(getDocumentBase(), "images/hiiri.jpg");
		wait(pic);
		if(!waitForAll()) return;
		
		frameCount = 0;
		
		Graphics g = getGraphics();
		while(mthread == Thread.currentThread()){
			System.out.println("x:"+pic);
			paint(g);
			frameCount++;
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
				stop();
			}
		}
	}
}
