/*
 * Scrolls lines of text upward over a background image. init reads the layout, speed and text
 * parameters, builds an offscreen buffer and waits for the background to load. start launches a
 * thread whose run loop draws the background and the visible text rows into the buffer, then
 * copies the buffer to the screen through paint. The loop ends when a row index passes the last
 * text or when stop clears m_Uppol.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.StringTokenizer;

public class Uppol extends Applet implements Runnable{
	
	private Thread m_Uppol;
	private Thread stoppedThread;
	
	public String getAppletInfo(){
		return "Name: Uppol\r\n" +
		"Author: Orbit\r\n" +
		"Created with Microsoft Visual J++ Version 1.1";
	}
	
	public void init()
	{		
		String color = getParameter("textcolor");
		if(color != null)
		{			
			// The value is hex RGB, so "ff0000" gives red.
			fontColor = new Color(Integer.parseInt(color, 16));
		}
		
		String linence = getParameter("lineheight");
		if(linence != null) textH = Integer.parseInt(linence);
		
		String lefty = getParameter("leftborder");
		if(lefty != null) leftX = Integer.parseInt(lefty);
		
		String righty = getParameter("rightborder");
		// rightborder is a margin measured from the right edge: a width of 300 and a rightborder
		// of 20 give rightX 280.
		if(righty != null) rightX = bounds().width - Integer.parseInt(righty);
		else rightX = bounds().width;
		
		String sourcx = getParameter("sourcex");
		if(sourcx != null) sourceX = Integer.parseInt(sourcx);
		
		String sourcy = getParameter("sourcey");
		if(sourcy != null) sourceY = Integer.parseInt(sourcy);
		
		String paramSpeed = getParameter("speed");
		if(paramSpeed != null)
			scrollSpeed = new Double(paramSpeed).doubleValue();
		
		String paramtext = getParameter("texts");
		if(paramtext != null)
		{
			// Because delimiters come back as tokens, "a\b" yields "a", "\" and "b", and
			// scrollText shows the lone delimiter as a blank row.
			StringTokenizer st = new StringTokenizer(paramtext, textDelim, true);
			int count = st.countTokens();
			texts = new String[count];
			for(int i=0;i<count;i++)
			{				
				texts[i] = st.nextToken();
			}
		}
		String back = getParameter("backimg");
		
		if(back == null)
		{
			back = "images/ruutu1b.jpg";
		}
				
		bufImg = createImage(350, bounds().height);
		bufG = bufImg.getGraphics();
			
		backImg = getImage(getDocumentBase(),back);

		MediaTracker m = new MediaTracker(this);
		m.addImage(backImg, 1);
		try {
			m.waitForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	String textDelim="\\";
	
	Image bufImg;
	Graphics bufG;
	
	Image backImg;
	
	public void destroy()
	{
	}
	
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(bufImg, 0, 0, this);
	}
	
	public void start()
	{
		if(m_Uppol == null)
		{
			BaseApplet.join(stoppedThread);
			m_Uppol = new Thread(this);
			m_Uppol.start();
		}
	}
	
	public void stop()
	{
		if(m_Uppol != null)
		{
			// Keeping the old thread lets the next start pass it to BaseApplet.join before it
			// launches a new one. Clearing m_Uppol ends the run loop at its next check.
			stoppedThread = m_Uppol;
			m_Uppol = null;
		}
	}
	
	Font font = new Font("Helvetica", Font.BOLD, 15);
	Color fontColor = new Color(255, 255, 255);
	
	double scrollSpeed=0.01;
	/**
	 * Nothing ever clears this flag once it is set, so a thread started later exits its loop at
	 * once.
	 */
	boolean STOPPED = false;
	
	String[] texts =
	{
		"mute",
		"by",
		"orbit",
		"",
		"hoax",
		"nigga",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};
	
	int textMode;
	
	/**
	 * Besides returning the row text, this sets textMode, which run reads right after the call: 0
	 * for centered, 1 after an "l_" prefix, 2 after an "r_" prefix. A negative index gives a blank
	 * row, and an index past the end sets STOPPED.
	 */
	String scrollText(int i)
	{
		textMode = 0;
		if(i<0) return "";
		if(i>texts.length-1){
			STOPPED = true;
			return "";
		}
		String t = texts[i];
		if(t.indexOf("l_") == 0){
			t = t.substring(2, t.length());
			textMode = 1;
		}
		if(t.indexOf("r_") == 0){
			t = t.substring(2, t.length());
			textMode = 2; 
		}
		if(t.equals(textDelim))
			return "";
		else
			return t;
	}
	int leftX;
	/**
	 * init always overwrites this value.
	 */
	int rightX = bounds().width;
	int textH = 22;
	int sourceX;
	int sourceY;
	
	int frame;
	public void run()
	{		
		WelratoTimer timer = new WelratoTimer(30);		
		long lastTime = timer.time();
		long currentTime = timer.time();
		
		//scroll offset in pixels
		double textY=0;
		
		Graphics rg = getGraphics(); //the applet's own graphics
		int centerX = (leftX + rightX) / 2;
		while(m_Uppol == Thread.currentThread() && !STOPPED)
		{
			bufG.drawImage(backImg, -sourceX, -sourceY, this);
			bufG.setFont(font);
			bufG.setColor(fontColor);
			
			// Pushes the text 400 px down. With textH 22 and textY 0, textY2 is -400, ii is -18
			// and szy is 26, so every row before index 0 on the 19th row is blank. Index 0 reaches
			// the top baseline when textY reaches 400.
			int textY2=(int) textY-400;
			// The two extra rows cover the partly visible rows at the top and the bottom.
			int loopCount = bounds().height / textH + 2;
			
			int szy = textH-textY2%textH;
			
			
			int ii=textY2/textH;						
			
			for(int i=0;i<loopCount;i++)
			{
				String str = scrollText(i+ii);
				FontMetrics fm = getFontMetrics(font);
				int strWi = fm.stringWidth(str);
				switch(textMode)
				{
					case 0:
						// strWi>>1 halves the width, so the string is centered on centerX.
						bufG.drawString(str, centerX-(strWi>>1), szy - 5);
						break;
					case 1:
						bufG.drawString(str, leftX, szy - 5);
						break;
					case 2:
						bufG.drawString(str, rightX - strWi, szy - 5);
				}				
				szy+=textH;
			}
			paint(rg);
			
			frame++;

			//scroll by the time passed since the start
			timer.tick();
			currentTime = timer.time();
			// The offset comes from the total smoothed time elapsed, not from a sum of per-frame
			// steps, so uneven frame times do not build up. With a speed of 0.01, 2000 ms gives 20
			// px.
			textY = (currentTime - lastTime) * scrollSpeed;
			
			// An interrupt calls stop, which clears m_Uppol and so ends the loop.
			try{Thread.sleep(23);}catch(InterruptedException e){stop();}			
		}
	}
}
