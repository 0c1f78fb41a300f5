/*
 * Tests the life2d applet by running it as a page would. Each test writes a page into a fresh temp
 * folder, and showing() starts AppletHost on a daemon thread and waits for its frame. running()
 * then waits for init() to return and for lastTime to be set. The test then steps cells, sends
 * mouse events or reads fields by reflection. The starting thread and dir are shared per test.
 * stopHeld() parks the animation thread on the applet's monitor before calling stop(), and close()
 * does this for every host before disposing all frames.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of life2d, each started from a page through AppletHost as a user would.
 */
public class life2dTest {

    /**
     * A new folder for each test: the page, the logo and the text files sit here, so a relative
     * name such as "4" resolves next to the page.
     */
    @TempDir
    Path dir;
    Thread starting; // the thread that calls init(), which may never return

    // a page in the test's folder; params holds its param tags
    URL page(String params) throws Exception {
        Path html = dir.resolve("life2d.html");
        // AppletHost takes the width and height of this tag as the applet's preferred size, and it
        // reads every param tag in the page.
        Files.writeString(html, "<applet code=\"life2d.class\" width=\"320\" height=\"200\">" + params + "</applet>");
        return html.toUri().toURL();
    }

    // the page with the unnamed parameter V = 4, and a red logo named V beside it
    URL pageWithLogo() throws Exception {
        BufferedImage logo = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = logo.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 8, 8);
        // The file is named "4", with no extension, the same as the parameter value, so the host
        // resolves that value to this PNG.
        ImageIO.write(logo, "png", dir.resolve("4").toFile());
        return page("<param name=\"\" value=\"4\">");
    }

    // starts the page on a daemon thread and gives its host once the frame shows
    AppletHost showing(URL page) throws Exception {
        // init() runs on this thread inside show(), so an init() that never returns blocks only
        // this thread; the Runnable can't throw checked exceptions, so they are wrapped.
        starting = new Thread(() -> {
            try {
                AppletHost.show(page);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, a thread stuck in init() does not keep the JVM alive after the tests.
        starting.setDaemon(true);
        starting.start();
        // A one-element array lets the lambda store the frame it finds.
        AppletHost host[] = new AppletHost[1];
        // eventually() polls for about 10 s (200 tries, 50 ms apart), so the test fails if no host
        // frame shows by then.
        assertTrue(eventually(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AppletHost && f.isShowing()) {
                    host[0] = (AppletHost) f;
                }
            }
            return host[0] != null;
        }));
        return host[0];
    }

    // the host's applet, once init() has returned and the animation runs
    life2d running(AppletHost host) throws Exception {
        // join() does not fail on timeout; the lastTime check below is what asserts.
        starting.join(20000);
        life2d applet = (life2d) host.applet;
        assertTrue(eventually(() -> applet.lastTime != 0));
        return applet;
    }

    // stop() kills the animation thread where it stands: a kill inside AWT leaves
    // AWT locked or its classes spoiled, so the thread is first held at the applet's lock
    static void stopHeld(life2d applet) throws Exception {
        Thread animation = applet.animationThread;
        synchronized (applet) {
            // While this thread holds the monitor, the animation thread blocks as soon as it
            // enters synchronized code whose top frame is in life2d. The result of eventually() is
            // ignored, so after about 10 s stop() runs anyway, as it also does when the thread
            // never started or has already ended.
            eventually(() -> animation == null || !animation.isAlive() || animation.getState() == Thread.State.BLOCKED
                    && animation.getStackTrace()[0].getClassName().equals("life2d"));
            applet.stop();
        }
        if (animation != null) {
            // Wait for the killed thread to end, so it can't touch cells or AWT during the next
            // assertion or test.
            animation.join(2000);
        }
    }

    @AfterEach
    void close() throws Exception {
        // All frames are disposed, including nag windows, but only AppletHost frames have an
        // applet whose animation must be stopped first.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof AppletHost) {
                stopHeld((life2d) ((AppletHost) f).applet);
            }
            f.dispose();
        }
    }

    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // A condition that is true at once returns with no sleep; otherwise the loop checks at
        // most 200 times, and one more check gives the result.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    static Object field(life2d applet, String name) throws Exception {
        // getDeclaredField finds only fields declared in life2d itself, and setAccessible lets the
        // test read them whatever their access.
        Field f = life2d.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(applet);
    }

    // a click on the applet; gives what the host printed
    static String click(life2d applet) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // dispatchEvent handles the event on this thread, so anything showDocument prints lands in
        // this buffer before finally restores System.out, even if dispatch throws.
        System.setOut(new PrintStream(printed, true));
        try {
            applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    // three cells in a column (vertical) or a row, around (x, y), wrapping at the edges
    static byte[] blinker(life2d applet, int x, int y, boolean vertical) {
        int w = applet.columnCount;
        int h = applet.rowCount;
        byte cells[] = new byte[w * h];
        for (int d = -1; d <= 1; d++) {
            // Adding h or w before % keeps the index non-negative at edge 0. For example, with w =
            // h = 5 and a vertical blinker at (2, 0), d = -1 gives row 4, so the cells set are 22,
            // 2 and 7.
            cells[vertical ? ((y + d + h) % h) * w + x : y * w + (x + d + w) % w] = 1;
        }
        return cells;
    }

    @Test
    void lifeTurnsABlinkerAndBack() throws Exception {
        life2d applet = running(showing(new File("example/life2d.html").toURI().toURL()));
        // The animation is stopped so it can't rewrite cellsA or cellsB while the test steps them
        // by hand.
        stopHeld(applet);
        // in the middle rows, then across the top and bottom edge
        for (int y : new int[] {applet.rowCount / 2, 0}) {
            int x = applet.columnCount / 2;
            System.arraycopy(blinker(applet, x, y, true), 0, applet.cellsB, 0, applet.cellsB.length);
            applet.stepCellsBToA();
            // One step turns the vertical blinker into a horizontal one on the same centre cell,
            // and the next step turns it back.
            assertArrayEquals(blinker(applet, x, y, false), applet.cellsA);
            applet.stepCellsAToB();
            assertArrayEquals(blinker(applet, x, y, true), applet.cellsB);
        }
    }

    @Test
    void withoutCreditInitNeverReturns() throws Exception {
        AppletHost host = showing(page(""));
        // A fixed wait rather than eventually(), since the test asserts that init() has not
        // returned.
        Thread.sleep(1500);
        assertTrue(starting.isAlive());
        assertTrue(Arrays.stream(starting.getStackTrace()).anyMatch(e -> e.getMethodName().equals("pulseStatus")));
        // init() never got as far as starting the animation.
        assertNull(((life2d) host.applet).animationThread);
    }

    @Test
    void drawnImageFollowsTheCells() throws Exception {
        // Built without a host: the test sets a 5 by 5 grid by hand, with each row's offset being
        // row × 5.
        life2d applet = new life2d();
        applet.columnCount = 5;
        applet.rowCount = 5;
        applet.rowOffsets = new int[] {0, 5, 10, 15, 20};
        applet.cellsB = new byte[25];
        applet.cellsA = blinker(applet, 2, 2, true);
        // dead cells blue, live cells red
        applet.palette = new IndexColorModel(1, 2, new byte[] {0, (byte) 255}, new byte[] {0, 0}, new byte[] {(byte) 255, 0});
        applet.createImageSources();
        applet.produceFrameA(); // before any image has asked, as run() does
        assertDrawn(applet);
        // Copying A into B and stepping back to A makes cellsA a horizontal blinker, so the second
        // check shows the image follows a new generation.
        System.arraycopy(applet.cellsA, 0, applet.cellsB, 0, 25);
        applet.stepCellsBToA();
        applet.produceFrameA();
        assertDrawn(applet);
    }

    static void assertDrawn(life2d applet) throws Exception {
        BufferedImage drawn = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
        drawn.getGraphics().drawImage((Image) field(applet, "bufferImageA"), 0, 0, null);
        for (int i = 0; i < 25; i++) {
            // Cell i is drawn at (i % 5, i / 5); for example, cell 7 is at (2, 1).
            assertEquals(applet.cellsA[i] == 1 ? Color.red.getRGB() : Color.blue.getRGB(), drawn.getRGB(i % 5, i / 5), "cell " + i);
        }
    }

    @Test
    void logoIsDrawnAtItsPlace() throws Exception {
        life2d applet = running(showing(pageWithLogo()));
        BufferedImage offscreen = (BufferedImage) field(applet, "offscreenImage");
        // The logo's top-left corner is expected at (4, 4): red there, but not one pixel to the
        // left or above.
        assertTrue(eventually(() -> offscreen.getRGB(4, 4) == Color.red.getRGB()));
        assertNotEquals(Color.red.getRGB(), offscreen.getRGB(3, 4));
        assertNotEquals(Color.red.getRGB(), offscreen.getRGB(4, 3));
    }

    @Test
    void messageScrollsWhereNoLogoLoads() throws Exception {
        // The same name "4" now holds text, not an image, with one CRLF and one LF line end.
        Files.writeString(dir.resolve("4"), "life\r\n2d\n");
        AppletHost host = showing(page("<param name=\"\" value=\"4\">"));
        // the same file is no image: the status names it while init() tries
        assertTrue(eventually(() -> host.status.getText().equals("4")));
        life2d applet = running(host);
        assertNull(field(applet, "logoImage"));
        // Each CR and each LF became one space: "life\r\n" gives "life  " and "2d\n" gives "2d ".
        assertEquals("life  2d ", applet.scrollText);
        assertTrue(eventually(() -> applet.textX < applet.viewWidth));
        // The text starts at viewWidth and moves left in steps of 4 pixels.
        assertEquals(0, (applet.viewWidth - applet.textX) % 4);
        // read as lines, a last line without a line end is kept
        Files.writeString(dir.resolve("lines"), "life\r\n2d");
        applet.fetchText("lines", 1);
        assertArrayEquals(new String[] {"life", "2d"}, applet.lines);
    }

    @Test
    void clickShowsTheLink() throws Exception {
        URL page = pageWithLogo();
        life2d applet = running(showing(page));
        // The link opened is the parameter value resolved against the page URL.
        assertEquals("showDocument " + new URL(page, "4"), click(applet));
    }

    @Test
    void pointerShowsTheStatusText() throws Exception {
        AppletHost host = showing(pageWithLogo());
        life2d applet = running(host);
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false));
        assertEquals("4", host.status.getText());
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_EXITED, 0, 0, 400, 10, 0, false));
        assertEquals("", host.status.getText());
    }

    @Test
    void unlicensedHostGetsTheNagWindow() throws Exception {
        URL file = pageWithLogo();
        // Port 0 lets the system choose a free port, and the handler serves files from dir by
        // request path without its leading slash. Over HTTP from localhost, the same page that
        // opens the link under a file URL prints nothing on a click and shows the nag window
        // instead.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte body[] = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            life2d applet = running(showing(new URL("http://localhost:" + server.getAddress().getPort() + "/life2d.html")));
            assertEquals("", click(applet));
            assertTrue(applet.nagWindow.isShowing());
            // A closing event only hides the nag window; it stays available to be shown again.
            applet.nagWindow.dispatchEvent(new WindowEvent(applet.nagWindow, WindowEvent.WINDOW_CLOSING));
            assertFalse(applet.nagWindow.isShowing());
        } finally {
            // A delay of 0 stops the server at once, even if an assertion failed.
            server.stop(0);
        }
    }

    @Test
    void stopEndsTheAnimation() throws Exception {
        life2d applet = running(showing(pageWithLogo()));
        Thread animation = applet.animationThread;
        stopHeld(applet);
        // stopHeld has already joined the thread for up to 2 s.
        assertFalse(animation.isAlive());
    }
}
