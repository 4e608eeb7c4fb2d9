/*
 * Frame whose window-close event disposes it and exits the JVM; every other event goes to Frame.
 */
import java.awt.Event;
import java.awt.Frame;

// desktop appjes

class modsFrame extends Frame {

  public modsFrame(String title) {
    super(title);
  }

  // !!! NONGENERIC HANDLER
  public boolean handleEvent(Event e) {
    switch(e.id) {
      case Event.WINDOW_DESTROY:
        dispose();
        System.exit(0);
        return true;
      default: return super.handleEvent(e);
    }
  }
}
