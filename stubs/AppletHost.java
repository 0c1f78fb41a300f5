/*
 * AppletHost: a stand-in for a browser's applet host, which Java 17 no longer has.
 * It reads a page's <applet> tag and params, puts the applet in a Frame with a
 * status bar under it and calls init() and start(): the host's part and no more.
 * showDocument prints the document on standard output, in the browser's place.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"removal", "deprecation"})
public class AppletHost
        extends Frame
        implements AppletStub, AppletContext {

    URL page;
    Applet applet;
    Label status = new Label();
    boolean active;
    HashMap<String, String> params = new HashMap<>();
    HashMap<String, InputStream> streams = new HashMap<>();

    /**
     * Starts the page named by a file path or a URL with a scheme
     */
    public static void main(String args[]) throws Exception {
        URL page;
        try {
            page = new URL(args[0]);
        } catch (MalformedURLException e) {
            page = new File(args[0]).toURI().toURL();
        }
        show(page);
    }

    static AppletHost show(URL page) throws Exception {
        AppletHost host = new AppletHost();
        host.page = page;
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes());
        }
        Matcher tag = Pattern.compile("(?is)<applet\\s[^>]*>").matcher(html);
        tag.find();
        Matcher param = Pattern.compile("(?is)<param\\s[^>]*>").matcher(html);
        while (param.find()) {
            host.params.put(attribute(param.group(), "name"), attribute(param.group(), "value"));
        }
        String code = attribute(tag.group(), "code").replaceFirst("\\.class$", "");
        host.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        host.add("Center", host.applet);
        host.add("South", host.status);
        host.appletResize(Integer.parseInt(attribute(tag.group(), "width")), Integer.parseInt(attribute(tag.group(), "height")));
        host.show();
        host.applet.init();
        host.applet.start();
        // Set only after start() returns, unlike browser hosts, which mark the applet active just
        // before start(); an init() that never returns leaves it false.
        host.active = true;
        return host;
    }

    // the quoted value of an attribute in a tag, or null
    static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("(?is)\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.WINDOW_DESTROY) {
            applet.stop();
            applet.destroy();
            System.exit(0);
        }
        return super.handleEvent(evt);
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            // Always the page's folder; the applet tag's codebase attribute, which real hosts
            // honour, is ignored.
            return new URL(page, ".");
        } catch (MalformedURLException e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // Gives the one applet whatever the name, where a browser context gives null for a name
        // with no such applet.
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        // Prints the URL instead of showing the document, so tests can read it from standard
        // output.
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String text) {
        status.setText(text);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
