/*
 * Serves as the stub that WelratoBox gives each child applet. The bases and the context come from
 * the host applet, and the parameters come from the table built from that child's param tags.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Hashtable;

class WelratoStub implements AppletStub{
	Applet applet;
	Hashtable parameters;
	
	WelratoStub(Applet applet, Hashtable parameters){
		this.applet = applet;
		this.parameters = parameters;
	}
	
	/**
	 * Resize requests are ignored, so the bounds that WelratoBox sets stay in place.
	 */
	public void appletResize(int w, int h){
		
	}
	
	public AppletContext getAppletContext(){
		return applet.getAppletContext();
	}
	
	public URL getCodeBase(){
		return applet.getCodeBase();
	}
	
	public URL getDocumentBase(){
		return applet.getDocumentBase();
	}
	
	/**
	 * A name that is not in the table yields null.
	 */
	public String getParameter(String name){
		return (String) parameters.get(name);
	}
	
	public boolean isActive(){
		return true;
	}
	
}
