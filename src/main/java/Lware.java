import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

/**
 * Nag window, shown by life2d where the page's host holds no licence.
 */
public class Lware
        extends Frame {

    /**
     * Constructor
     */
    public Lware(AppletContext context, Label label) {
        add(label);
        pack();
    }

    public boolean handleEvent(Event evt) {
        // closing only hides the window, the next click shows it again
        if (evt.id == Event.WINDOW_DESTROY) {
            hide();
            return true;
        }
        return super.handleEvent(evt);
    }
}
