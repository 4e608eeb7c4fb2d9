import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Host applet. It reads a script named by the "msr" parameter, builds pages of child applets from
 * HTML files, and runs the script on its own thread.
 */
public class WelratoBox extends Applet implements Runnable{
	
	private Thread m_AppletScript;
	//set to 1 when the script waits for the start signal
	public int ready;
	
	WelratoScript welratoScript;
	
	public String getAppletInfo()
	{
		return "Name: WelratoBox\r\n" +
			   "Author: Orbit Crew\r\n";
	}
	
	public void init()
	{
		resize(630, 390);
		setLayout(null);
		setBackground(Color.black);
		//load the muhmuscript
		
		String welratoScriptName = getParameter("msr");
		// Without an "msr" parameter, "mute.msr" is read relative to the document base.
		if(welratoScriptName == null) welratoScriptName = "mute.msr";
		
		// If the script cannot be opened, the trace is printed and welratoScript stays null.
		try {
			URL u = new URL(getDocumentBase(), welratoScriptName);
			InputStream is = u.openConnection().getInputStream();
			DataInputStream dis = new DataInputStream(is);
			welratoScript = new WelratoScript(this, dis);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		welratoPages = new Hashtable();
		
		String auPopName = getParameter("aupop");
		if(auPopName != null){ //load and play the aupop
			System.out.println("loading au");
			aupop = getAudioClip(getCodeBase(), auPopName);
			// aupopKO marks a usable clip. The waitfor command replays it, and stop() silences it.
			if(aupop != null){
				aupopKO = true;
				aupop.play();
				aupop.stop();
			}
		}
	}
	
	boolean aupopKO=false;
	AudioClip aupop;
	
	WelratoPage currentWelrato;
	Hashtable welratoPages; //loaded pages
	
	//current background image of the shown page
	Image backImg;
	Color backColor;
	
	/**
	 * The class needs a public no-argument constructor. Any failure prints the trace and returns
	 * null.
	 */
	public Applet loadAppletClass(String appletClassName){
		try {
			return (Applet) Class.forName(appletClassName).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null only when the file cannot be opened. A file shorter than 5000 bytes makes
	 * readFully throw, but html is already allocated, so the partly filled, zero-padded buffer is
	 * still parsed. Bytes past 5000 are never read.
	 */
	public WelratoPage loadApplet(String htmlPageName){
		byte[] html = null;
		
		try { 
			URL u = new URL(getDocumentBase(), htmlPageName);
			InputStream is = u.openConnection().getInputStream();
			DataInputStream dis = new DataInputStream(is);
			html = new byte[5000];
			try { dis.readFully(html); } finally { dis.close(); }
		} catch (Exception e) {
		}
		
		if(html == null){
			System.out.println("error loading html page "+htmlPageName);
			return null;
		}
		
		if(html != null)
		{
			// This String constructor takes each byte as one char with a zero high byte.
			String htmlText = new String(html, 0);
			System.out.println("loading "+htmlPageName);
			
			int ai =0;
			int apCount = 0;
			
			// Counts "<applet" occurrences, case sensitive. Stepping one past each match keeps the
			// same one from being found again.
			while(true){
				ai = htmlText.indexOf("<applet", ai);
				if(ai == -1) break;
				apCount++;
				ai++;
			}
			
			
			// Without a "<body" tag bodyi is -1, and getTagValue then returns null for both
			// attributes.
			int bodyi = htmlText.indexOf("<body");
			
			String bgStr = getTagValue(htmlText, "background", bodyi);
			String bgcStr = getTagValue(htmlText, "bgcolor", bodyi);
			
			Applet ap[] = new Applet[apCount];
			
			int pi = 0;
			int pi2 = 0;
			
			// Each search starts at the previous "</applet>", so tags are taken in page order and
			// ap[i] is the i-th applet.
			for(int api=0;api<apCount;api++){
				pi = htmlText.indexOf("<applet", pi2);
				int pi3 = htmlText.indexOf("</applet>", pi);
				String appletIdentifier = getTagValue(htmlText, "code", pi);
				if(appletIdentifier != null) appletIdentifier = appletIdentifier.trim();
				if(appletIdentifier != null)
					if(appletIdentifier.indexOf(".class") != -1)
						appletIdentifier = appletIdentifier.substring(0, appletIdentifier.length() - 6);
				
				// Width and height default to 100 and the position to 0,0. muux and muuy place the
				// child inside the box.
				int apW=100, apH=100;
				int apX=0, apY=0;
				
				// The attribute search has no end bound, so a missing attribute can be taken from
				// a later tag.
				String apWstr = getTagValue(htmlText, "width", pi);
				if(apWstr != null) apW = Integer.parseInt(apWstr);
				
				String apHstr = getTagValue(htmlText, "height", pi);
				if(apHstr != null) apH = Integer.parseInt(apHstr);
				
				String apXstr = getTagValue(htmlText, "muux", pi);
				if(apXstr != null) apX = Integer.parseInt(apXstr);
				
				String apYstr = getTagValue(htmlText, "muuy", pi);
				if(apYstr != null) apY = Integer.parseInt(apYstr);
				
				String apNamestr = getTagValue(htmlText, "name", pi);
				
				int ppi = pi;
				//retrieve the params in a hashtable
				Hashtable params = new Hashtable();
				// Collects name/value pairs of every "<param" that starts before this applet's
				// "</applet>".
				while(ppi<pi3)
				{
					ppi = htmlText.indexOf("<param", ppi);
					if(ppi<0) break;
					// Moves past "<param" so the name search starts inside this tag.
					ppi+=6;
					if(ppi>pi3) break;
					String paramName = getTagValue(htmlText, "name", ppi);
					String paramValue = getTagValue(htmlText, "value", ppi);
					ppi = htmlText.indexOf(">", ppi);
					if(ppi<0) break;
					ppi++;
					params.put(paramName, paramValue);
				}
				
				pi2 = pi3; //set the start for next iteration
				
				Applet child = null;
				
				if(appletIdentifier != null){
					child = loadAppletClass(appletIdentifier);
					// A class that cannot be made leaves a blank applet in its place, so the rest of the
					// page still loads and keeps its indexes.
					if(child == null) child = new Applet();
					child.setStub(new WelratoStub(this, params));
					child.reshape(apX, apY, apW, apH);
					ap[api] = child;
				} else ap[api] = new Applet();
			}
			
			Image backImg = null;
			Color backColor = null;
			// bgcolor is hex RGB, with or without a leading '#'.
			if(bgcStr != null)
				backColor = new Color(Integer.parseInt(bgcStr.startsWith("#") ? bgcStr.substring(1) : bgcStr, 16));
			
			// The background is resolved against the code base, while the page file is resolved
			// against the document base. Loading blocks until the image is complete.
			backImg = getImage(getCodeBase(), bgStr);
			if(backImg != null){
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(backImg, 1);
				try {
					mt.waitForAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.runFinalization();
				System.gc();
			}
			
			//construct the muhu page
			WelratoPage muhuPage = new WelratoPage(this, ap, backImg, backColor);
			// Adds the children to the box hidden, so nothing appears until show().
			muhuPage.init();
			
			return muhuPage;
		}
		
		return null;
	}
	//return the value of a tag
	//takes the tagname and the position
	//position points to the beginning of the tagName
	//ie. position : (<applet height=...)
	//position of h ^
	//get the tagvalue with "height"
	String getTagValue(String src, String tag, int position)
	{
		int ti, si;
		if(position<0) return null;
		ti = src.indexOf(tag, position); //position of the tag
		if(ti<0) return null;
		//check the first character after tag, if its a quote, the
		//" is our next delimiter, else use " " , ">", \n
		if(src.charAt(ti+1+tag.length())=='"')
		{
			// Quoted value, e.g. height="60": the quote is expected right after one '=' at
			// ti+1+length. si ends one past the closing quote.
			si = src.indexOf("\"", ti+2+tag.length());
			si++;
		}
		else
		{
			// Unquoted value: it ends at the nearest space, '>' or newline. 10000000 stands for
			// "not found".
			int asi=src.indexOf(" ", ti);
			int bsi=src.indexOf(">", ti);
			int csi=src.indexOf("\n", ti);
			if(asi==-1) asi=10000000;
			if(bsi==-1) bsi=10000000;
			if(csi==-1) csi=10000000;
			si = Math.min(asi, Math.min(bsi, csi));
		}
		if(si==10000000) return null; //just in case no more params matched
		if(si<0) return null;
		// For width=120> this gives "=120". Dropping the first char gives "120". A quoted value
		// keeps its quotes, which are stripped below.
		String val = src.substring(ti+tag.length(), si);
		val.trim();
		val = val.substring(1, val.length());
		val.trim();
		//remove the surrounding quotes if they're there
		if(val.charAt(0)=='"')
			val = val.substring(1, val.length()-1);
		return val;
	}
	
	/**
	 * Paints without the default clear.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		// A background image covers the box. Otherwise the page's bgcolor fills it, or without one
		// the area is cleared.
		if(backImg != null){
			g.drawImage(backImg, 0, 0, this);
			return;
		}
		
		if(backColor != null){
			g.setColor(backColor);
			g.fillRect(0, 0, bounds().width, bounds().height);
			return;
		}
		g.clearRect(0, 0, bounds().width, bounds().height);
	}
	
	/**
	 * Only one script thread is started while one exists.
	 */
	public void start()
	{
		if(m_AppletScript == null)
		{
			m_AppletScript = new Thread(this);
			m_AppletScript.start();
		}
	}
	
	/**
	 * Stops and destroys every loaded page.
	 */
	public void stop()
	{
		if(aupopKO) aupop.stop();
		Enumeration x = welratoPages.elements();
		
		if(x != null){
			//go through all the pages
			while(x.hasMoreElements()){
				WelratoPage page = (WelratoPage) x.nextElement();
				page.stop();
				page.destroy(); //free the intro ram
				page = null;
			}
		}
		
		System.gc();
		
		if(m_AppletScript != null)
		{
			m_AppletScript.stop();
			m_AppletScript = null;
		}
	}
	
	public void run()
	{
		if(welratoScript != null) welratoScript.start();
	}
	//returns true if the script was waiting
	//for the signal
	public boolean skipDelay(int delayEnd){
		return welratoScript != null && welratoScript.skipDelay(delayEnd);
	}
	
	/**
	 * A meta-click, the right button in AWT, on the box itself wakes a pending waitfor at once.
	 */
	public boolean mouseDown (Event e, int x, int y)
	{
		if (e.target == this)
			if (e.metaDown() && welratoScript != null){
				System.out.println("interrupting...");
				welratoScript.skipDelay(0);
			}
		return true;
	}
}
