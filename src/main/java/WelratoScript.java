import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Runs script commands one line at a time. wait, waitpos and waitfor block this thread.
 */
public class WelratoScript extends Thread {
	
	DataInputStream input;
	WelratoBox box;
	static Thread waitThread;
	
	//time the script clock was started
	long startTime;	
	//end time of the last wait
	long time;
	
	WelratoScript(WelratoBox box, DataInputStream input){
		this.box = box;
		this.input = input;
	}	
	
	public void run(){
		// One below Thread.MAX_PRIORITY (10).
		setPriority(9);
		
		try {
			while(true){
				String cmd = input.readLine();
				// End of file and read errors both end the loop through the same catch.
				if(cmd == null) throw new IOException("EOF");
				parseCMD(cmd);				
			}
		} catch(IOException ie){
			System.out.println("end of muhmuscript ::: Orbit Crew :::");
		}
	}
	
	//WELRATO - SCRIPT - COMMANDS//
	// 
	// To load a page
	// > load <htmlfilename>.html <nickname>
	// To show the loaded page
	// > show <nickname>
	// 
	// To wait for pop sound from aupop tag (in muhmubox)
	// or for the skip signal
	// > waitfor <timeout>
	//
	// To wait sometime
	// (From last commands end)
	// > wait 2000
	// - For 2000ms
	// 
	// To wait to a fixed time
	// (From the start time)
	// > waitpos 1000
	//
	// To move a page by a delta
	// > move <nickname> 500 500
	//
	// To send a message to certain applet (by index)
	// > msg <pagename> <appletindex> <message>
	//
	
	//takes a valid muhu cmd and parses it
	//
	synchronized void parseCMD(String cmd){
		// Blank lines are ignored. A missing argument throws NoSuchElementException, which is not
		// caught here and ends the thread.
		cmd = cmd.trim();
		if(cmd.length() == 0) return;
		
		StringTokenizer st = new StringTokenizer(cmd, " ");
		String tok = st.nextToken();
		
		if(tok.equals("load")){			
			String htmlPage = st.nextToken();
			WelratoPage pg = box.loadApplet(htmlPage);
			//store the page under its nickname
			box.welratoPages.put(st.nextToken(), pg);
		} else if(tok.equals("wait")){
			//timeEnd = last end time + delay
			long delay = time + Integer.parseInt(st.nextToken());
			long waited = (delay-System.currentTimeMillis());
			if(waited>0)
			{
				try{
					Thread.sleep(waited);
				}
				catch(Exception e){}
			}
			time = delay;
			
		} else if(tok.equals("show")){			
            // The current page is stopped and hidden first. An unknown nickname leaves
            // currentWelrato null.
            if(box.currentWelrato != null){
				box.currentWelrato.stop(); //to save from cpu cycles
				box.currentWelrato.hide();
			}
			String nick = st.nextToken();
			WelratoPage pg = (WelratoPage) box.welratoPages.get(nick);
			if(pg != null){
				pg.show();
				pg.start();
			}
			else{
				System.out.println("WelratoScript error: no such page "+nick);
			}
			box.currentWelrato = pg;
		} else if(tok.equals("waitfor")){
			//if we have the aupop sound
			//then the timeout is not necessary
			if(box.aupopKO){
				// With the clip, there is no wait and the timeout token is never read. The clock
				// starts 200 ms ahead.
				box.aupop.play();
				initStartTime(200);
			} else //wait for the skip signal or the timeout
			{
				waitingFor = true;
				box.ready=1;
				try{
					// parseCMD is synchronized, so wait releases the monitor and skipDelay can
					// notify. A timeout of 0 waits until notified.
					wait(Integer.parseInt(st.nextToken()));
				}catch(Exception e){}
				// On a timeout the clock restarts here; skipDelay has already restarted it, with its
				// offset.
				if(waitingFor) initStartTime(0);
				waitingFor=false;
			}
		} else if(tok.equals("waitpos")){
			// Measured from startTime. Setting time makes a following "wait" count from here.
			long delay = startTime + Integer.parseInt(st.nextToken());			
			long waited = (delay - System.currentTimeMillis());
			if(waited>0)
			{
				try{
					Thread.sleep(waited);
				}catch(Exception e){}
			}
			time = delay;
		} else if(tok.equals("msg")){
			String pageName = st.nextToken();
			WelratoPage page = (WelratoPage) box.welratoPages.get(pageName);			
			if(page != null){
				//send the page a message							
				String appletName = st.nextToken();				
				//build the message
				String msg = st.nextToken();
				while(st.hasMoreTokens())
					msg = msg + " " + st.nextToken();
				page.msg(appletName, msg);
			}
		} else if(tok.equals("move")){
			String pageName = st.nextToken();
			WelratoPage page = (WelratoPage) box.welratoPages.get(pageName);			
			if(page != null)
				page.moveDelta(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
	}
	//
	//restart the script clock, offset by i ms
	//
	void initStartTime(int i){
		// i is in ms. A positive value puts the start in the future.
		startTime = System.currentTimeMillis() + i;
		time = startTime;
	}
	
	boolean waitingFor=false;
	//
	//wake the script if it is waiting in waitfor
	//
	public synchronized boolean skipDelay(int i){
		// Acts only during waitfor and returns false otherwise.
		if(waitingFor){
			System.out.println("starting");
			initStartTime(i);
			waitingFor=false;
			notify();
			return true;
		}
		return false;
	}
}
