/*
 * Runs Conway's Game of Life as an applet background, with an optional logo and a text message
 * drawn over it. init reads and clamps the parameters, seeds a random grid into cellsB, wraps both
 * cell arrays in image producers and sizes an offscreen buffer with room below for the wave band.
 * run then loops: generationPhase picks which array is computed from the other, the matching
 * producer pushes the new pixels, and the grid image is drawn (scaled when a cell is wider than
 * one pixel). The logo and message are drawn on top, and the frame is copied to the screen and
 * throttled. A click opens the link URL, or shows a window when init's host check did not pass.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class life2d
        extends Applet
        implements Runnable, ImageObserver {

    // scroll text
    String scrollText;
    Font font;
    Color textColor;
    Color shadowColor;
    /**
     * Set by readParameters from the message type parameter: 0 scrolling line, 1 rolling lines, 2
     * growing word, 3 shrinking word; drawMessage treats any value other than 0 and 1 as a word
     * mode.
     */
    int scrollMode; // scroll_text, rolling_text, flash_word, spin_word
    int scrollSpeed;
    /**
     * Left edge of the scrolling text; drawScrollText lowers it by scrollSpeed each frame and puts
     * it back to viewWidth once the whole text has passed the left edge.
     */
    int textX;
    int textY;
    /**
     * Clamped in readParameters so that the ascent and descent stay inside the view height.
     */
    int textBaseY; // baseline
    /**
     * Zero turns the bounce off; otherwise drawScrollText lifts the text by up to this many pixels
     * above textBaseY.
     */
    private int bounceAmplitude; // distance each way
    int angleStep; // angle increment
    /**
     * Accumulated by angleStep; the lift uses sin(scrollAngle / 90 * PI), so a full bounce takes
     * 90 units of angle.
     */
    int scrollAngle;
    boolean shadowEnabled; // text shadow
    /**
     * Set by readParameters only when the message file loaded; run calls drawMessage only while it
     * is true.
     */
    boolean hasContent; // no message drawn when nothing was loaded
    // scroll_text variables (scrollMode == 0)
    int textWidth;
    int fontHeight;
    int descent;
    int viewWidth;  // view width
    int viewHeight; // view height
    int waveOffset;   // offset in wave arrays
    int waveDepth;    // 0==off, else amplitude
    int waveFrequency;
    /**
     * Zero unless waveDepth is non-zero, in which case the offscreen image gets this many extra
     * rows below the canvas.
     */
    int bandHeight;  // fontHeight + descent + 1
    int bandCopyHeight; // bandHeight - 1
    int waveSpeed;    // wave array steps to advance per frame
    /**
     * Per-column top row of the text band on the wave; the length is viewWidth + 360 so that
     * waveOffset (0..360) + x stays in bounds.
     */
    int[] waveTopRows;
    /**
     * Each entry is waveTopRows minus canvasHeight: the copyArea dy that moves a column from the
     * spare band back up to its wave row.
     */
    int[] waveBottomRows;
    // rolling_text variables (scrollMode == 1)
    String lines[]; // string array
    int lineXOffsets[]; // center each line
    int lineIndex; // loop index
    /**
     * Pixels the block has rolled up; line i's baseline is at viewHeight - scrollOffset + i *
     * lineHeight.
     */
    int scrollOffset;
    int lineHeight; // font height plus vertical space
    // flash_word, spin_word variables (scrollMode >= 2)
    float centerX;
    float centerY;
    Font fonts[]; // array of increasing sized fonts
    int fontSizeMin; // font_size_min
    int fontSizeMax; // font_size_max
    /**
     * Number of entries in fonts, so fontIndex stays between 0 and fontSteps - 1.
     */
    int fontSteps; // font_size_max - font_size_min;
    /**
     * Index into fonts for the word now shown; it rises (mode 2) or falls (mode 3) by scrollSpeed
     * each frame.
     */
    int fontIndex;
    //
    int currentLine;
    /**
     * True when the MemoryImageSource animation calls worked; it selects sourceA/sourceB over
     * producerA/producerB in produceFrameA and produceFrameB.
     */
    boolean animated = false;
    /**
     * run keeps looping while this is non-null; stop sets it to null to end the loop.
     */
    Thread animationThread;
    int extraSetting;
    int extraSpeed;
    String hoverText;
    /**
     * Set in init by the host check; while false, a mouse click shows nagWindow instead of opening
     * linkUrl.
     */
    boolean hostVerified;
    final String caption;
    URL linkUrl;
    boolean openInTarget; // open url in a named window
    String cellSizeParam;
    String refreshParam;
    String priorityParam;
    String red0Param;
    String green0Param;
    String blue0Param;
    String red1Param;
    String green1Param;
    String frameDelayParam;
    String blue1Param;
    String densityParam;
    /**
     * Pixels per cell, clamped to 1..8 in init; a value of 1 lets run draw the grid image without
     * scaling.
     */
    int cellSizeValue;
    /**
     * Frames between explicit garbage collections, clamped to zero or more; frameCounter is
     * incremented before the compare, so 0 is not matched after the first increment.
     */
    int refreshInterval;
    int priority;
    /**
     * Extra milliseconds that throttleFrame sleeps after every frame.
     */
    int frameDelay;
    /**
     * Applet size divided by cellSizeValue, rounded down.
     */
    int columnCount, rowCount;
    /**
     * Grid size times cell size, so it can be smaller than the applet; for example, a width of 203
     * with 4-pixel cells gives 50 columns and a canvas 200 pixels wide.
     */
    int canvasWidth, canvasHeight;
    /**
     * One byte per cell in row-major order, 0 dead and 1 live; each frame one array is read and
     * the other is written, and generationPhase decides which.
     */
    byte[] cellsA, cellsB;
    int rowOffsets[]; // avoid using a 2dimension array
    /**
     * Two-entry color tables built in init: index 0 holds the dead-cell color, index 1 the
     * live-cell color.
     */
    byte[] redLut, greenLut, blueLut;
    IndexColorModel palette;
    /**
     * Image sources built directly over cellsA and cellsB, so newPixels shows whatever the step
     * methods last wrote.
     */
    MemoryImageSource sourceA, sourceB;
    private Image bufferImageA, bufferImageB;
    /**
     * Positive means the next frame computes cellsA from cellsB and shows A; run negates it after
     * every frame.
     */
    int generationPhase = 1; // determines which buffer updates
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    /**
     * Set by imageUpdate when the logo reports all of its bits; waitForImageLoad returns it and
     * drawLogo waits for it and then clears it.
     */
    boolean frameReady;
    private Image logoImage;
    int logoX, logoY; // logo coordinates on canvas
    /**
     * Seeding multiplier in 1.1..1.9: a cell starts live when random() * thresholdValue truncates
     * to 1. With 1.5, that means random() >= 2/3, so about one cell in three starts live.
     */
    double thresholdValue = 1.1;
    int red0Component, green0Component, blue0Component;
    int red1Component, green1Component, blue1Component;
    /**
     * Producers used instead of sourceA and sourceB when animated is false; they are built over
     * the same cell arrays.
     */
    anfy producerA, producerB;
    Toolkit toolkit;
    /**
     * Time the previous frame finished, read by throttleFrame to pace the loop.
     */
    long lastTime;
    int frameCounter; // counts frames before collecting garbage
    boolean imageLoaded; // handle slow image downloads
    /**
     * Window that init builds hidden when the host check fails; mouseDown brings it to the front.
     */
    Lware nagWindow;
    Frame frame; // cursors and frame access

    /**
     * Loops without end, showing a decoded status message every 500 ms; it never returns, so the
     * calling thread stays here.
     */
    private final void pulseStatus() {
        while (true) {
            showStatus(decodeString(""));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Starts loading the logo with this applet as observer. When animated is true it wakes any
     * waiters and sleeps three times for 100 ms, then returns whether imageUpdate has already seen
     * the whole logo; otherwise it returns false. run stores the result in imageLoaded, which
     * controls whether drawLogo waits.
     */
    public synchronized boolean waitForImageLoad() {
        prepareImage(logoImage, this);
        if (animated) {
            for (int i = 0; i < 3; i++) {
                notifyAll();
                Thread.yield();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
            return frameReady;
        }
        return false;
    }

    /**
     * Frees the logo and the offscreen image and graphics; the cell arrays and the grid images are
     * left as they are.
     */
    public void destroy() {
        if (logoImage != null) {
            logoImage.flush();
        }
        logoImage = null;
        if (offscreenImage != null) {
            offscreenImage.flush();
        }
        offscreenImage = null;
        if (offscreenGraphics != null) {
            offscreenGraphics.dispose();
        }
        offscreenGraphics = null;
        System.gc();
    }

    /**
     * Calls loadImageFromUrl again once if the first call raises NoSuchMethodError; an error on
     * the second call propagates to the caller.
     */
    Image loadImage(String imagename) {
        try {
            return loadImageFromUrl(imagename);
        } catch (NoSuchMethodError e) {
            return loadImageFromUrl(imagename);
        }
    }

    /**
     * Tries two ways to get the image. First it reads it as a class-path resource into memory; if
     * that gives nothing, it makes up to five fetches from the document-relative URL, each checked
     * with a MediaTracker. On failure it shows a status message for about 6.25 s (25 × 250 ms) and
     * returns null. On success it blocks until the width is known. The method is synchronized,
     * which the notifyAll calls inside need.
     */
    synchronized Image loadImageFromUrl(String imagename) {
        URL url = null;
        byte imagearray[] = null;
        Image image = null;
        try {
            // On a malformed name url stays null and only the getImage fallback would use it.
            url = new URL(getDocumentBase(), imagename);
        } catch (MalformedURLException e) {
        }
        try {
            // first try to read the image as a class path resource
            try {
                InputStream netstream = getClass().getResourceAsStream(imagename);
                if (netstream != null) {
                    // Copies the stream in 512-byte chunks into a growing buffer until read
                    // returns -1.
                    ByteArrayOutputStream byteoutArrayStream = new ByteArrayOutputStream(1024);
                    byte buffer[] = new byte[512];
                    boolean endoffile = false;
                    int bytes;
                    try {
                        while (!endoffile) {
                            bytes = netstream.read(buffer, 0, 512);
                            if (bytes != -1) {
                                byteoutArrayStream.write(buffer, 0, bytes);
                                byteoutArrayStream.flush();
                            } else {
                                endoffile = true;
                            }
                        }
                        imagearray = byteoutArrayStream.toByteArray();
                        byteoutArrayStream.close();
                        netstream.close();
                    } catch (IOException ie) {
                        // A read error drops the partial data, so the getImage fallback below is
                        // used.
                        imagearray = null;
                        try {
                            netstream.close();
                        } catch (IOException ce) {
                        }
                    }
                    System.gc();
                    // use the image array
                    if (imagearray != null) {
                        // Decodes the bytes through the toolkit and starts preparing the image so
                        // its size becomes known.
                        image = getToolkit().createImage(imagearray);
                        prepareImage(image, this);
                    }
                }
            } catch (NoSuchMethodError ne) {
            }
        } catch (SecurityException es) {
        }
        // try the getImage retrievals if the resource could not be read
        if (image == null) {
            int i = 0;
            while (i < 5) {
                try {
                    // Even attempts go through the default toolkit and odd attempts through
                    // Applet.getImage; i counts attempts only after a getImage call returns.
                    if (i % 2 == 0) {
                        image = Toolkit.getDefaultToolkit().getImage(url);
                    } else {
                        image = getImage(url);
                    }
                    i++;
                    MediaTracker tracker = new MediaTracker(this);
                    notifyAll();
                    Thread.yield();
                    try {
                        tracker.addImage(image, 0);
                        // Blocks until the tracker reports the image loaded or failed; an
                        // interrupt also discards the image.
                        tracker.waitForID(0);
                    } catch (InterruptedException e) {
                        image = null;
                    }
                    // on error try again
                    if (tracker.isErrorID(0)) {
                        image = null;
                        continue;
                    } else {
                        break;
                    }
                } catch (NullPointerException npe) {
                    System.gc();
                }
            }
        }
        // check for errors, inform status briefly
        if (image == null) {
            // warn user on main status line
            for (int i = 0; i < 25; i++) {
                // Builds the warning from a decoded prefix, the image name and a decoded suffix.
                showStatus(new StringBuffer(decodeString("")).append(imagename).append(decodeString("")).toString());
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                }
            }
        } else {
            // wait until the image width is known
            while (image.getWidth(this) < 0) {
                notifyAll();
                Thread.yield();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
        return image;
    }

    /**
     * Computes the next generation from cellsA into cellsB.
     */
    public final void stepCellsAToB() {
        // Applies the B3/S23 rule: a cell with exactly 3 live neighbours is live, with exactly 2
        // it keeps its state, otherwise it is dead. Because cells are 0 or 1, the switch value is
        // the neighbour count, 0 to 8. Every read is from cellsA and every write is to cellsB, and
        // the grid is treated as a torus.
        int above, self, below, end;
        int above_row, this_row, below_row;
        int cell = 0;
        // every row, wrapping at all edges
        for (int row = 0; row < rowCount; row++) {
            // Modulo wraps the rows: with 40 rows of 50 columns, row 0 takes row 39 (offset 1950)
            // as the row above and row 1 (offset 50) as the row below.
            below_row = rowOffsets[(row + 1) % rowCount];
            above_row = rowOffsets[(row + rowCount - 1) % rowCount];
            this_row = rowOffsets[row];
            // The column index wraps the same way, so for x = 0 the left neighbours are in column
            // columnCount - 1.
            for (int x = 0; x < columnCount; x++) {
                // count the neighbors of each cell
                switch (cellsA[((x + columnCount - 1) % columnCount) + above_row] + cellsA[((x + columnCount - 1) % columnCount) + this_row] + cellsA[((x + columnCount - 1) % columnCount) + below_row] + cellsA[x + above_row] + cellsA[x + below_row] + cellsA[((x + 1) % columnCount) + above_row] + cellsA[((x + 1) % columnCount) + this_row] + cellsA[((x + 1) % columnCount) + below_row]) {
                    case 2:
                        cellsB[cell] = cellsA[cell];
                        break; // cell lives 
                    case 3:
                        cellsB[cell] = 1;
                        break; // cell born 
                    default:
                        cellsB[cell] = 0; // cell dies 
                        break;
                }
                cell++;
            }
        }
        // last two rows, wrapping at all edges
        cell = (rowCount - 2) * columnCount;
        for (int row = rowCount - 2; row < rowCount; row++) {
            below_row = rowOffsets[(row + 1) % rowCount];
            above_row = rowOffsets[(row + rowCount - 1) % rowCount];
            this_row = rowOffsets[row];
            for (int x = 0; x < columnCount; x++) {
                // count the neighbors of each cell
                switch (cellsA[((x + columnCount - 1) % columnCount) + above_row] + cellsA[((x + columnCount - 1) % columnCount) + this_row] + cellsA[((x + columnCount - 1) % columnCount) + below_row] + cellsA[x + above_row] + cellsA[x + below_row] + cellsA[((x + 1) % columnCount) + above_row] + cellsA[((x + 1) % columnCount) + this_row] + cellsA[((x + 1) % columnCount) + below_row]) {
                    case 2:
                        cellsB[cell] = cellsA[cell];
                        break; // cell lives 
                    case 3:
                        cellsB[cell] = 1;
                        break; // cell born 
                    default:
                        cellsB[cell] = 0; // cell dies 
                        break;
                }
                cell++;
            }
        }
        // middle rows, neighbors read straight from the flat array
        self = columnCount * 2;
        below = self + columnCount;
        above = self - columnCount;
        end = (rowCount - 2) * columnCount;
        for (int x = self; x < end; x++) {
            // count the neighbors of each cell
            switch (cellsA[above - 1] + cellsA[self - 1] + cellsA[below - 1]
                    + cellsA[above] + cellsA[below]
                    + cellsA[above + 1] + cellsA[self + 1] + cellsA[below + 1])
            {
                case 2:
                    cellsB[self] = cellsA[self];
                    break; // cell lives 
                case 3:
                    cellsB[self] = 1;
                    break; // cell born 
                default:
                    cellsB[self] = 0; // cell dies 
                    break;
            }
            self++;
            below++;
            above++;
        }
    }

    /**
     * Computes the next generation from cellsB into cellsA.
     */
    public final void stepCellsBToA() {
        // Same rule and the same three passes as stepCellsAToB, but it reads cellsB and writes
        // cellsA; run calls it when generationPhase is positive, so the first frame computes from
        // the seed that init put in cellsB.
        int above, self, below, end;
        int above_row, this_row, below_row;
        int cell = 0;
        // every row, wrapping at all edges
        for (int row = 0; row < rowCount; row++) {
            below_row = rowOffsets[(row + 1) % rowCount];
            above_row = rowOffsets[(row + rowCount - 1) % rowCount];
            this_row = rowOffsets[row];
            for (int x = 0; x < columnCount; x++) {
                // count the neighbors of each cell
                switch (cellsB[((x + columnCount - 1) % columnCount) + above_row] + cellsB[((x + columnCount - 1) % columnCount) + this_row] + cellsB[((x + columnCount - 1) % columnCount) + below_row] + cellsB[x + above_row] + cellsB[x + below_row] + cellsB[((x + 1) % columnCount) + above_row] + cellsB[((x + 1) % columnCount) + this_row] + cellsB[((x + 1) % columnCount) + below_row]) {
                    case 2:
                        cellsA[cell] = cellsB[cell];
                        break; // cell lives 
                    case 3:
                        cellsA[cell] = 1;
                        break; // cell born 
                    default:
                        cellsA[cell] = 0; // cell dies 
                        break;
                }
                cell++;
            }
        }
        // last two rows, wrapping at all edges
        cell = (rowCount - 2) * columnCount;
        for (int row = rowCount - 2; row < rowCount; row++) {
            below_row = rowOffsets[(row + 1) % rowCount];
            above_row = rowOffsets[(row + rowCount - 1) % rowCount];
            this_row = rowOffsets[row];
            for (int x = 0; x < columnCount; x++) {
                // count the neighbors of each cell
                switch (cellsB[((x + columnCount - 1) % columnCount) + above_row] + cellsB[((x + columnCount - 1) % columnCount) + this_row] + cellsB[((x + columnCount - 1) % columnCount) + below_row] + cellsB[x + above_row] + cellsB[x + below_row] + cellsB[((x + 1) % columnCount) + above_row] + cellsB[((x + 1) % columnCount) + this_row] + cellsB[((x + 1) % columnCount) + below_row]) {
                    case 2:
                        cellsA[cell] = cellsB[cell];
                        break; // cell lives 
                    case 3:
                        cellsA[cell] = 1;
                        break; // cell born 
                    default:
                        cellsA[cell] = 0; // cell dies 
                        break;
                }
                cell++;
            }
        }
        // middle rows, neighbors read straight from the flat array
        self = columnCount * 2;
        below = self + columnCount;
        above = self - columnCount;
        end = (rowCount - 2) * columnCount;
        for (int x = self; x < end; x++) {
            // count the neighbors of each cell
            switch (cellsB[above - 1] + cellsB[self - 1] + cellsB[below - 1]
                    + cellsB[above] + cellsB[below]
                    + cellsB[above + 1] + cellsB[self + 1] + cellsB[below + 1])
            {
                case 2:
                    cellsA[self] = cellsB[self];
                    break; // cell lives 
                case 3:
                    cellsA[self] = 1;
                    break; // cell born 
                default:
                    cellsA[self] = 0; // cell dies 
                    break;
            }
            self++;
            below++;
            above++;
        }
    }

    /**
     * Calls fetchText again once if the first call raises NoSuchMethodError.
     */
    public void loadText(String filename, int readflag) {
        try {
            fetchText(filename, readflag);
        } catch (NoSuchMethodError nthe) {
            fetchText(filename, readflag);
        }
    }

    /**
     * Reads the whole file at a URL relative to the document base into memory. With readflag 0 it
     * fills scrollText as one line; otherwise it splits the file into lines. Read and URL errors
     * return without touching scrollText or lines, which readParameters then sees as no content.
     */
    public void fetchText(String filename, int readflag) {
        char returnchar = '\r';
        char linechar = '\n';
        try {
            URL url = new URL(getDocumentBase(), filename);
            // grab filename into buffer
            try {
                DataInputStream netstream = new DataInputStream(url.openStream());
                if (netstream != null) {
                    ByteArrayOutputStream byteoutArrayStream = new ByteArrayOutputStream(1024);
                    byte buf[] = new byte[512];
                    boolean endoffile = false;
                    int filelength = 0;
                    int bytes;
                    try {
                        while (!endoffile) {
                            bytes = netstream.read(buf, 0, 512);
                            if (bytes != -1) {
                                byteoutArrayStream.write(buf, 0, bytes);
                                byteoutArrayStream.flush();
                                filelength += bytes;
                            } else {
                                endoffile = true;
                            }
                        }
                        // filelength equals this buffer's length, because it adds up the same
                        // chunks that were written.
                        byte buffer[] = byteoutArrayStream.toByteArray();
                        byteoutArrayStream.close();
                        netstream.close();
                        System.gc();
                        if (readflag == 0) {
                            // convert cr and lf to spaces
                            for (int i = 0; i < filelength; i++) {
                                if (buffer[i] == returnchar || buffer[i] == linechar) {
                                    buffer[i] = (byte) 32;
                                }
                            }
                            try {
                                scrollText = new String(buffer);
                            } catch (NoSuchMethodError nse2) {
                                // Falls back to the older constructor whose high byte is 0, so
                                // each byte maps directly to one char.
                                scrollText = new String(buffer, 0);
                            }
                        } else {
                            // count number of lines in file
                            int numlines = 1;
                            for (int i = 0; i < filelength; i++) {
                                if (buffer[i] == linechar) {
                                    numlines++;
                                }
                            }
                            if (filelength > 0 && buffer[filelength - 1] != linechar) {
                                numlines++;
                            }
                            // allocate containers
                            lines = new String[numlines - 1];
                            // Sized numlines + 1 so that the slot after the last LF and the tail
                            // length always fit.
                            int charstart[] = new int[numlines + 1];
                            int numchars[] = new int[numlines + 1];
                            // start array with first character position of first string
                            charstart[0] = 0;
                            // find line feeds, dropping a preceding carriage return
                            int linecount = 0;
                            byte previous_byte = 0;
                            for (int i = 0; i < filelength; i++) {
                                if (buffer[i] == linechar) {
                                    charstart[linecount + 1] = i + 1;
                                    if (previous_byte == returnchar) {
                                        numchars[linecount] = i - charstart[linecount] - 1;
                                    } else {
                                        numchars[linecount] = i - charstart[linecount];
                                    }
                                    linecount++;
                                }
                                previous_byte = buffer[i];
                            }
                            // The text after the last LF; when the file ends in LF this has length
                            // 0 and falls outside the copied range.
                            numchars[linecount] = filelength - charstart[linecount];
                            try {
                                for (int i = 0; i < numlines - 1; i++) {
                                    try {
                                        lines[i] = new String(buffer, charstart[i], numchars[i]);
                                    } catch (NoSuchMethodError ne) {
                                        lines[i] = new String(buffer, 0, charstart[i], numchars[i]);
                                    }
                                }
                            } catch (StringIndexOutOfBoundsException sioobe) {
                                // Bad offsets discard every line, so readParameters treats the
                                // message as missing.
                                lines = null;
                            }
                        }
                    } catch (IOException ie) {
                        netstream.close();
                        return;
                    }
                }
            } catch (IOException e) {
                return;
            }
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Draws one frame of the horizontal message and moves it left by scrollSpeed.
     */
    public void drawScrollText(Graphics offGraphics) {
        offGraphics.setFont(font);
        if (bounceAmplitude == 0) {
            textY = textBaseY;
        } else {
            scrollAngle += angleStep;
            // Lifts the baseline by |amplitude × sin(angle / 90 × PI)|. With amplitude 10 and
            // angle 45, the sine is 1, so the text is 10 pixels above textBaseY.
            textY = textBaseY - (int) Math.abs(bounceAmplitude * Math.sin(((double) scrollAngle / 90) * Math.PI));
        }
        // Wave mode uses the spare band below the canvas. It first copies each column's background
        // strip from its wave row into the band, then draws the text in the band with its baseline
        // at canvasHeight + fontHeight. Last, it copies each column back up to its own wave row,
        // so each column of text sits at a different height.
        if (waveDepth != 0) {
            // move each column of the band below the canvas
            for (int x = 0; x < viewWidth; x++) {
                // each column copied individually
                int dest = waveTopRows[waveOffset + x];
                // Moves a one-pixel-wide column of bandHeight rows from row dest down to row
                // canvasHeight.
                offGraphics.copyArea(x, dest, 1, bandHeight, 0, canvasHeight - dest);
            }
            if (shadowEnabled) {
                offGraphics.setColor(shadowColor);
                offGraphics.drawString(scrollText, textX + 1, canvasHeight + fontHeight + 1);
            }
            offGraphics.setColor(textColor);
            offGraphics.drawString(scrollText, textX, canvasHeight + fontHeight);
            // copy each column back up along the wave
            for (int x = 0; x < viewWidth; x++) {
                // bandCopyHeight is one row less than bandHeight; waveBottomRows gives the upward
                // dy back to this column's wave row.
                offGraphics.copyArea(x, canvasHeight, 1, bandCopyHeight, 0, waveBottomRows[waveOffset + x]);
            }
            // Moves the wave phase by waveSpeed entries per frame and adds 360 when it drops below
            // 0, so waveOffset + x never passes the end of the table.
            waveOffset -= waveSpeed;
            if (waveOffset < 0) {
                waveOffset += 360;
            }
        } else {
            if (shadowEnabled) {
                offGraphics.setColor(shadowColor);
                offGraphics.drawString(scrollText, textX + 1, textY + 1);
            }
            offGraphics.setColor(textColor);
            offGraphics.drawString(scrollText, textX, textY);
        }
        textX -= scrollSpeed;
        // Once the right end of the text is past the left edge, it starts again at the right edge
        // of the view.
        if (textX < -textWidth) {
            textX = viewWidth;
        }
    }

    public boolean imageUpdate(Image image, int flag, int x, int y, int w, int h) {
        // Only updates for the logo count; returning true keeps notifications coming for every
        // image.
        if (image != logoImage) {
            return true;
        } else {
            // Compares the flags for equality, so frameReady is set only when ALLBITS arrives with
            // no other flag bits.
            if (flag == ALLBITS) {
                frameReady = true;
            }
        }
        return true;
    }

    /**
     * Initialization Function
     */
    public void init() {
        // Kept for throttleFrame's sync call.
        toolkit = getToolkit();
        // The parameter whose value mouseEnter shows in the status bar.
        hoverText = getParameter(decodeString(""));
        // If this parameter is missing or lacks the expected prefix, pulseStatus is called; it
        // never returns, so the rest of init does not run.
        String visible_user_id = getParameter(decodeString(""));
        if (visible_user_id != null) {
            if (!visible_user_id.startsWith(decodeString(""))) {
                pulseStatus();
            }
        } else {
            pulseStatus();
        }
        // check code prefixed to match host
        String protocol;
        // A SecurityException falls back to a decoded default protocol; the host falls back to "",
        // which skips the check below.
        try {
            protocol = getDocumentBase().getProtocol();
        } catch (SecurityException e) {
            protocol = decodeString("");
        }
        String hostCheck;
        try {
            hostCheck = getDocumentBase().getHost();
        } catch (SecurityException e) {
            hostCheck = "";
        }
        final String http = decodeString("");
        // The key check runs only when the protocol differs from the decoded one and the host is
        // non-empty and differs from two decoded names; in every other case hostVerified is set
        // true at once.
        if (!protocol.equalsIgnoreCase(http) && hostCheck.length() != 0 && !hostCheck.equalsIgnoreCase(decodeString("")) && !hostCheck.equals(decodeString(""))) {
            if (hostCheck.startsWith(decodeString(""))) {
                // Drops a 4-character decoded prefix from the host so it compares with keys that
                // were stored without it.
                hostCheck = hostCheck.substring(4);
            }
            String unique_id_string = getParameter(decodeString(""));
            // Keys are read only when the parameter is longer than 10 characters; otherwise
            // hostVerified stays false.
            if (unique_id_string != null && !unique_id_string.equals("") && unique_id_string.length() > 10) {
                // keys are separated by '+'
                int cnt = 1;
                try {
                    for (int i = 0; i < unique_id_string.length(); i++) {
                        if (unique_id_string.charAt(i) == '+') {
                            cnt++;
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                }
                // kinks holds the end index of each key, and the last is the string length. For a
                // 25-character value with '+' at index 12, kinks is {12, 25}, so the keys are
                // characters 0..11 and 13..24.
                int kinks[] = new int[cnt];
                if (cnt == 1) {
                    kinks[0] = unique_id_string.length();
                } else {
                    // get + delimiters
                    int y = 0;
                    try {
                        for (int i = 0; i < unique_id_string.length(); i++) {
                            if (unique_id_string.charAt(i) == '+') {
                                kinks[y++] = i;
                            }
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                    }
                    kinks[y] = unique_id_string.length();
                }
                String template[] = new String[cnt];
                int start = 0;
                for (int x = 0; x < cnt; x++) {
                    try {
                        template[x] = unique_id_string.substring(start, kinks[x]);
                    } catch (StringIndexOutOfBoundsException e) {
                    }
                    start = kinks[x] + 1;
                }
                for (int u = 0; u < cnt; u++) {
                    // each key is an encoded host name followed by an 8 digit check
                    int cipher_length = template[u].length() - 8;
                    byte cipher_key[] = new byte[cipher_length];
                    byte license_check[] = new byte[8];
                    // This deprecated getBytes keeps the low byte of each char.
                    template[u].getBytes(0, cipher_length, cipher_key, 0);
                    template[u].getBytes(cipher_length, cipher_length + 8, license_check, 0);
                    final int quantum_dots = 7;
                    final int quark_dots = 3;
                    // The shift starts at cipher_length % 7 and grows by cipher_length % 3 after
                    // each character, resetting to 1 once it passes 7. For length 10 the shifts
                    // are 3,4,5,6,7,1,2,3,4,5. Characters that are not digits, letters, '-' or '.'
                    // are kept as they are, but still advance the shift.
                    int interval_dots = cipher_length % quantum_dots;
                    int gap = cipher_length % quark_dots;
                    for (int t = 0; t < cipher_length; t++) {
                        int incoming_byte = cipher_key[t];
                        if (incoming_byte >= 48 && incoming_byte <= 57) {
                            // 0-9
                            cipher_key[t] = shiftWithinRange(incoming_byte, interval_dots, 48, 57);
                        } else if (incoming_byte >= 65 && incoming_byte <= 90) {
                            // A-Z
                            cipher_key[t] = shiftWithinRange(incoming_byte, interval_dots, 65, 90);
                        } else if (incoming_byte >= 97 && incoming_byte <= 122) {
                            // a-z
                            cipher_key[t] = shiftWithinRange(incoming_byte, interval_dots, 97, 122);
                        } else if (incoming_byte == 45) {
                            // - to dot
                            cipher_key[t] = (byte) 46;
                        } else if (incoming_byte == 46) {
                            // dot to -
                            cipher_key[t] = (byte) 45;
                        }
                        interval_dots += gap;
                        if (interval_dots > quantum_dots) {
                            interval_dots = 1;
                        }
                    }
                    // Lowers the first four check bytes by 52 and the last four by 55, then sums
                    // the decoded bytes at even and at odd positions.
                    int sum_of_even = 0;
                    int sum_of_odd = 0;
                    for (int t = 0; t < 4; t++) {
                        byte woops;
                        woops = license_check[t];
                        woops -= 52;
                        license_check[t] = woops;
                    }
                    for (int t = 4; t < 8; t++) {
                        byte woops;
                        woops = license_check[t];
                        woops -= 55;
                        license_check[t] = woops;
                    }
                    for (int t = 0; t < cipher_length; t += 2) {
                        sum_of_even += (int) cipher_key[t];
                    }
                    for (int t = 1; t < cipher_length; t += 2) {
                        sum_of_odd += (int) cipher_key[t];
                    }
                    String half_a_key = String.valueOf(sum_of_even);
                    String other_half = String.valueOf(sum_of_odd);
                    while (half_a_key.length() < 4) {
                        half_a_key = new StringBuffer("").append(half_a_key).toString();
                    }
                    while (other_half.length() < 4) {
                        other_half = new StringBuffer("").append(other_half).toString();
                    }
                    // The first four digits of each sum, even sum first, make the 8-character
                    // value that must equal the adjusted check.
                    byte key_out[] = new byte[8];
                    half_a_key.getBytes(0, 4, key_out, 0);
                    other_half.getBytes(0, 4, key_out, 4);
                    String computed = new String(key_out, 0);
                    String expected = new String(license_check, 0);
                    // On a match, the decoded name, less its 4-character prefix if present, must
                    // equal the host ignoring case; any one key matching sets hostVerified, and
                    // later keys cannot clear it.
                    if (computed.equals(expected)) {
                        String license_key = new String(cipher_key, 0);
                        if (license_key.startsWith(decodeString(""))) {
                            license_key = license_key.substring(4);
                        }
                        if (hostCheck.equalsIgnoreCase(license_key)) {
                            hostVerified = true;
                        }
                    }
                }
            }
        } else {
            hostVerified = true;
        }
        // The link URL is resolved against the document base; a malformed value leaves linkUrl
        // null, so a verified click does nothing.
        String url_string = getParameter(decodeString(""));
        if (url_string != null && !url_string.equalsIgnoreCase("")) {
            try {
                linkUrl = new URL(getDocumentBase(), url_string);
            } catch (MalformedURLException e) {
                linkUrl = null;
            }
        }
        // get window target param
        String linked_html_window = getParameter(decodeString(""));
        // openInTarget is set only when this parameter equals the decoded value ignoring case;
        // mouseDown then passes the window name parameter to showDocument.
        if (linked_html_window != null && linked_html_window.equalsIgnoreCase(decodeString(""))) {
            openInTarget = true;
        }
        // find the enclosing frame
        Container c;
        // Walks up the parents to the enclosing Frame; this needs a Frame ancestor, because
        // without one the walk reaches null and throws.
        for (c = getParent(); !(c instanceof Frame); c = c.getParent()) {
        }
        frame = (Frame) c;
        // The wait cursor stays until run swaps it for a hand or default cursor.
        frame.setCursor(Frame.WAIT_CURSOR);
        // logo image
        String logo_name = getParameter(decodeString(""));
        if (logo_name != null && !logo_name.equalsIgnoreCase("")) {
            // The logo position is read only when the image loaded. A missing coordinate becomes
            // "", which Integer.valueOf rejects with a NumberFormatException, and that aborts
            // init.
            logoImage = loadImage(logo_name);
            if (logoImage != null) {
                String logo_x = getParameter(decodeString(""));
                if (logo_x == null) {
                    logo_x = "";
                }
                logoX = Integer.valueOf(logo_x).intValue();
                String logo_y = getParameter(decodeString(""));
                if (logo_y == null) {
                    logo_y = "";
                }
                logoY = Integer.valueOf(logo_y).intValue();
            }
        }
        frameDelayParam = getParameter(decodeString(""));
        if (frameDelayParam == null) {
            frameDelayParam = "";
        }
        // Parsed without bounds; throttleFrame passes it to Thread.sleep.
        frameDelay = Integer.valueOf(frameDelayParam).intValue();
        cellSizeParam = getParameter(decodeString(""));
        if (cellSizeParam == null) {
            cellSizeParam = "";
        }
        red0Param = getParameter(decodeString(""));
        if (red0Param == null) {
            red0Param = "";
        }
        green0Param = getParameter(decodeString(""));
        if (green0Param == null) {
            green0Param = "";
        }
        blue0Param = getParameter(decodeString(""));
        if (blue0Param == null) {
            blue0Param = decodeString("");
        }
        red1Param = getParameter(decodeString(""));
        if (red1Param == null) {
            red1Param = decodeString("");
        }
        green1Param = getParameter(decodeString(""));
        if (green1Param == null) {
            green1Param = decodeString("");
        }
        blue1Param = getParameter(decodeString(""));
        if (blue1Param == null) {
            blue1Param = "";
        }
        densityParam = getParameter(decodeString(""));
        if (densityParam == null) {
            densityParam = "";
        }
        refreshParam = getParameter(decodeString(""));
        priorityParam = getParameter(decodeString(""));
        // These two parameters have no null default, so a missing one makes Integer.valueOf throw.
        refreshInterval = Integer.valueOf(refreshParam).intValue();
        priority = Integer.valueOf(priorityParam).intValue();
        // set bounds
        if (refreshInterval < 0) {
            refreshInterval = 0;
        }
        // Clamps to the range Thread.setPriority accepts, since run applies it to the animation
        // thread.
        if (priority > Thread.MAX_PRIORITY) {
            priority = Thread.MAX_PRIORITY;
        } else if (priority < Thread.MIN_PRIORITY) {
            priority = Thread.MIN_PRIORITY;
        }
        cellSizeValue = Integer.valueOf(cellSizeParam).intValue();
        red0Component = Integer.valueOf(red0Param).intValue();
        green0Component = Integer.valueOf(green0Param).intValue();
        blue0Component = Integer.valueOf(blue0Param).intValue();
        red1Component = Integer.valueOf(red1Param).intValue();
        green1Component = Integer.valueOf(green1Param).intValue();
        blue1Component = Integer.valueOf(blue1Param).intValue();
        // convert 0->10 to 1->2
        thresholdValue = Double.valueOf(densityParam).doubleValue() / 10 + 1;
        if (thresholdValue > 1.9) {
            thresholdValue = 1.9;
        } else if (thresholdValue < 1.1) {
            thresholdValue = 1.1;
        }
        // Clamps the cell size to 1..8 pixels, so the divisions below never divide by zero.
        if (cellSizeValue > 8) {
            cellSizeValue = 8;
        } else if (cellSizeValue < 1) {
            cellSizeValue = 1;
        }
        // Color components are clamped to 0..255 before the (byte) casts into the tables.
        if (red0Component > 255) {
            red0Component = 255;
        } else if (red0Component < 0) {
            red0Component = 0;
        }
        if (green0Component > 255) {
            green0Component = 255;
        } else if (green0Component < 0) {
            green0Component = 0;
        }
        if (blue0Component > 255) {
            blue0Component = 255;
        } else if (blue0Component < 0) {
            blue0Component = 0;
        }
        if (red1Component > 255) {
            red1Component = 255;
        } else if (red1Component < 0) {
            red1Component = 0;
        }
        if (green1Component > 255) {
            green1Component = 255;
        } else if (green1Component < 0) {
            green1Component = 0;
        }
        if (blue1Component > 255) {
            blue1Component = 255;
        } else if (blue1Component < 0) {
            blue1Component = 0;
        }
        // get size of applet and set array sizes
        Dimension dimension = size();
        columnCount = dimension.width / cellSizeValue;
        rowCount = dimension.height / cellSizeValue;
        canvasWidth = columnCount * cellSizeValue;
        canvasHeight = rowCount * cellSizeValue;
        // two-entry color model: dead and live cells
        redLut = new byte[2];
        greenLut = new byte[2];
        blueLut = new byte[2];
        redLut[0] = (byte) red0Component;
        greenLut[0] = (byte) green0Component;
        blueLut[0] = (byte) blue0Component;
        redLut[1] = (byte) red1Component;
        greenLut[1] = (byte) green1Component;
        blueLut[1] = (byte) blue1Component;
        // A 1-bit model with 2 entries, so a cell byte of 0 or 1 selects the dead or live color
        // directly.
        palette = new IndexColorModel(1, 2, redLut, greenLut, blueLut);
        // one byte per cell
        cellsA = new byte[columnCount * rowCount];
        cellsB = new byte[columnCount * rowCount];
        // offsets of each row in the flat cell arrays
        rowOffsets = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            rowOffsets[row] = row * columnCount;
        }
        // random start pattern
        for (int x = 0, y; x < columnCount; x++) {
            for (y = 0; y < rowCount; y++) {
                cellsB[rowOffsets[y] + x] = (byte) ((int) Math.abs(Math.random() * thresholdValue) & 0x1);
            }
        }
        try {
            // Called again once if the first call raises NoSuchMethodError.
            createImageSources();
        } catch (NoSuchMethodError nsme) {
            createImageSources();
        }
        // read message parameters
        readParameters();
        // double buffer, with room below for the wave band
        offscreenImage = createImage(canvasWidth, canvasHeight + bandHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        if (!hostVerified) {
            // Built hidden with a decoded label and title; mouseDown shows it on each click while
            // unverified.
            final Label label_l = new Label(decodeString(""));
            nagWindow = new Lware(getAppletContext(), label_l);
            nagWindow.setTitle(decodeString(""));
            nagWindow.hide();
        }
    }

    void createImageSources() {
        // Both sources use scan width columnCount and offset 0, so each byte of the cell array is
        // one pixel.
        sourceA = new MemoryImageSource(columnCount, rowCount, palette, cellsA, 0, columnCount);
        sourceB = new MemoryImageSource(columnCount, rowCount, palette, cellsB, 0, columnCount);
        String java_vendor = null;
        try {
            // A SecurityException or IllegalArgumentException falls back to a decoded default
            // vendor string.
            java_vendor = System.getProperty(decodeString(""));
        } catch (SecurityException | IllegalArgumentException e) {
            java_vendor = decodeString("");
        }
        // Vendors whose name starts with the decoded prefix skip the animated path and get the
        // anfy producers.
        if (!java_vendor.startsWith(decodeString(""))) {
            try {
                // animated memory image sources
                sourceA.setAnimated(true);
                sourceA.setFullBufferUpdates(true);
                bufferImageA = createImage(sourceA);
                // make initial image
                sourceA.newPixels();
                sourceB.setAnimated(true);
                sourceB.setFullBufferUpdates(true);
                bufferImageB = createImage(sourceB);
                // make initial image
                sourceB.newPixels();
                animated = true;
            } catch (NoSuchMethodError nsme) {
                animated = false;
            }
        }
        // animated is false here either because of the vendor test or because the animation calls
        // were missing. The sources are dropped so that only the producers feed the two images.
        if (animated == false) {
            sourceA = null;
            sourceB = null;
            producerA = new anfy(columnCount, rowCount, palette, cellsA, 0, columnCount);
            producerB = new anfy(columnCount, rowCount, palette, cellsB, 0, columnCount);
            bufferImageA = createImage(producerA);
            bufferImageB = createImage(producerB);
        }
    }

    /**
     * Constructor
     */
    public life2d() {
        // Starts every flag false, so the logo is not treated as ready and the host is not treated
        // as verified until init and imageUpdate say so.
        frameReady = false;
        imageLoaded = false;
        caption = decodeString("");
        hostVerified = false;
        openInTarget = false;
    }

    public final boolean mouseDown(Event evt, int x, int y) {
        // An unverified click brings the window forward; a verified click opens linkUrl, in the
        // named window when openInTarget is set. Returning true marks the event as handled.
        if (!hostVerified) {
            nagWindow.show();
            nagWindow.toFront();
            nagWindow.requestFocus();
        } else if (linkUrl != null) {
            if (openInTarget) {
                getAppletContext().showDocument(linkUrl, getParameter(decodeString("")));
            } else {
                getAppletContext().showDocument(linkUrl);
            }
        }
        return true;
    }

    public final boolean mouseEnter(Event e, int x, int y) {
        // Shows the hover parameter while the pointer is over the applet; mouseExit clears the
        // status bar.
        showStatus(hoverText);
        return true;
    }

    public final boolean mouseExit(Event e, int x, int y) {
        showStatus("");
        return true;
    }

    /**
     * Left empty because run draws every frame itself through getGraphics.
     */
    public final void paint(Graphics g) {
    }

    public synchronized void drawLogo() {
        // Once imageLoaded is set, each call wakes waiters and polls every 8 ms until imageUpdate
        // sets frameReady again, then clears it so the next call waits for the next full update.
        if (imageLoaded) {
            notifyAll();
            while (!frameReady) {
                Thread.yield();
                try {
                    Thread.sleep(8);
                } catch (InterruptedException e) {
                }
            }
            frameReady = false;
        }
        offscreenGraphics.drawImage(logoImage, logoX, logoY, this);
    }

    public synchronized void prepareFrameA() {
        // Asks for the image at canvas size, then spins until checkImage reports FRAMEBITS,
        // ALLBITS, ERROR or ABORT (the 0xf0 mask), so the scaled draw that follows uses a finished
        // version.
        int flags = 0;
        prepareImage(bufferImageA, canvasWidth, canvasHeight, this);
        notifyAll();
        while ((flags & 0xf0) == 0) {
            Thread.yield();
            flags = checkImage(bufferImageA, canvasWidth, canvasHeight, this);
        }
    }

    public synchronized void prepareFrameB() {
        // Same as prepareFrameA, but for the image over cellsB.
        int flags = 0;
        prepareImage(bufferImageB, canvasWidth, canvasHeight, this);
        notifyAll();
        while ((flags & 0xf0) == 0) {
            Thread.yield();
            flags = checkImage(bufferImageB, canvasWidth, canvasHeight, this);
        }
    }

    public final void produceFrameA() {
        // push the new pixels to the image
        try {
            // newPixels tells the consumers that cellsA changed; without animation, producerA is
            // asked to start production again for its own consumer.
            if (animated) {
                sourceA.newPixels();
            } else {
                producerA.startProduction(producerA.getConsumer());
            }
        } catch (NoSuchMethodError nsme) {
        }
    }

    public final void produceFrameB() {
        // push the new pixels to the image
        try {
            // Same as produceFrameA, but for cellsB.
            if (animated) {
                sourceB.newPixels();
            } else {
                producerB.startProduction(producerB.getConsumer());
            }
        } catch (NoSuchMethodError nsme) {
        }
    }

    /**
     * Main Function
     */
    public void run() {
        Graphics appletGraphics;
        // Uses the priority that init clamped to the valid range; the status bar is cleared and
        // lastTime is set before the first frame.
        animationThread.setPriority(priority);
        showStatus("");
        System.gc();
        // get timestamp.
        lastTime = System.currentTimeMillis();
        appletGraphics = getGraphics();
        // Waits for the logo only once, and only when a logo was loaded in init.
        if (logoImage != null && imageLoaded == false) {
            imageLoaded = waitForImageLoad();
        }
        // Replaces the wait cursor that init set; a hand is shown only when there is a link to
        // open.
        if (linkUrl != null) {
            frame.setCursor(Frame.HAND_CURSOR);
        } else {
            frame.setCursor(Frame.DEFAULT_CURSOR);
        }
        while (animationThread != null) {
            // A positive phase computes A from B and shows A; a negative phase does the reverse.
            // The image that is drawn is always the array that was just written.
            if (generationPhase > 0) {
                stepCellsBToA();
                frameCounter++;
                // With refreshInterval 3, the garbage collector runs on frames 3, 6, 9 and so on.
                if (frameCounter == refreshInterval) {
                    System.gc();
                    frameCounter = 0;
                }
                try {
                    produceFrameA();
                } catch (NoSuchMethodError nsme) {
                }
            } else {
                stepCellsAToB();
                frameCounter++;
                if (frameCounter == refreshInterval) {
                    System.gc();
                    frameCounter = 0;
                }
                try {
                    produceFrameB();
                } catch (NoSuchMethodError nsme) {
                }
            }
            // At one pixel per cell the image is drawn as it is; larger cells are scaled to the
            // canvas after prepareFrameA or prepareFrameB has finished the scaled version.
            if (cellSizeValue == 1) {
                // one pixel per cell, no scaling
                if (generationPhase > 0) {
                    offscreenGraphics.drawImage(bufferImageA, 0, 0, this);
                } else {
                    offscreenGraphics.drawImage(bufferImageB, 0, 0, this);
                }
            } else {
                // scale the cells up to the canvas
                if (generationPhase > 0) {
                    prepareFrameA();
                    offscreenGraphics.drawImage(bufferImageA, 0, 0, canvasWidth, canvasHeight, this);
                } else {
                    prepareFrameB();
                    offscreenGraphics.drawImage(bufferImageB, 0, 0, canvasWidth, canvasHeight, this);
                }
            }
            // Draws the layers back to front (grid, logo, message) on the offscreen image, then
            // copies that image to the screen in one call to avoid flicker.
            if (logoImage != null) {
                drawLogo();
            }
            if (hasContent) {
                drawMessage(offscreenGraphics);
            }
            appletGraphics.drawImage(offscreenImage, 0, 0, this);
            throttleFrame();
            // toggle internal computation buffers
            generationPhase = -generationPhase;
        }
    }

    /**
     * Subtracts the shift and, if the result falls below rangemin, wraps from the top of the
     * range. For '0' (48) with shift 3, 45 becomes 57 - (48 - 45 - 1) = 55, which is '7'. Only one
     * wrap is made, so the shift must not exceed the range size; init passes shifts of at most 7.
     */
    byte shiftWithinRange(int byteval, int shiftval, int rangemin, int rangemax) {
        // shift down, wrapping around to the top of the range
        byteval -= shiftval;
        if (!(byteval < rangemin)) {
            return (byte) byteval;
        }
        return (byte) (rangemax - (rangemin - byteval - 1));
    }

    /**
     * Reads the message parameters and prepares the chosen display mode.
     */
    public void readParameters() {
        // Starts as no content, so a missing path, a failed load or an empty result leaves the
        // message off.
        hasContent = false;
        String message_path = getParameter(decodeString(""));
        if (message_path != null && !message_path.equalsIgnoreCase("")) {
            // A missing type falls back to a decoded default; a type that matches none of the four
            // leaves scrollMode unchanged.
            String message_type = getParameter(decodeString(""));
            if (message_type == null) {
                message_type = decodeString("");
            }
            if (message_type.equals(decodeString(""))) {
                scrollMode = 0;
            } else if (message_type.equals(decodeString(""))) {
                scrollMode = 1;
            } else if (message_type.equals(decodeString(""))) {
                scrollMode = 2;
            } else if (message_type.equals(decodeString(""))) {
                scrollMode = 3;
            }
            // Mode 0 loads the file as one long line; the other modes load it as an array of
            // lines.
            if (scrollMode == 0) {
                // scrollText
                loadText(message_path, 0);
                if (scrollText != null) {
                    hasContent = true;
                }
            } else {
                // scroll lines
                loadText(message_path, 1);
                if (lines != null) {
                    hasContent = true;
                }
            }
        }
        if (hasContent == true) {
            String scroll_speed = getParameter(decodeString(""));
            if (scroll_speed == null) {
                scroll_speed = "";
            }
            scrollSpeed = Integer.valueOf(scroll_speed).intValue();
            String family_name = getParameter(decodeString(""));
            if (family_name == null) {
                family_name = decodeString("");
            }
            // Bold and italic are added to Font.PLAIN, giving BOLD|ITALIC when both are set.
            int font_style_int = Font.PLAIN;
            String bold = getParameter(decodeString(""));
            if (bold != null && bold.equalsIgnoreCase(decodeString(""))) {
                font_style_int += Font.BOLD;
            }
            String italic = getParameter(decodeString(""));
            if (italic == null) {
                italic = "";
            }
            if (italic.equalsIgnoreCase(decodeString(""))) {
                font_style_int += Font.ITALIC;
            }
            String font_size_param = getParameter(decodeString(""));
            if (font_size_param == null) {
                font_size_param = "";
            }
            int font_size = Integer.valueOf(font_size_param).intValue();
            font = new Font(family_name, font_style_int, font_size);
            String shadow = getParameter(decodeString(""));
            if (shadow != null && shadow.equalsIgnoreCase(decodeString(""))) {
                shadowEnabled = true;
            } else {
                shadowEnabled = false;
            }
            // Each color component comes from its own parameter, and a missing one makes
            // Integer.valueOf throw.
            textColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
            shadowColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
            viewWidth = size().width;
            viewHeight = size().height;
            if (scrollMode == 0) {
                // scroll_text
                String textoffset = getParameter(decodeString(""));
                if (textoffset == null) {
                    textoffset = "";
                }
                textBaseY = Integer.valueOf(textoffset).intValue();
                if (textBaseY < 0) {
                    textBaseY = 0;
                }
                // bounce settings
                String motion_param = getParameter(decodeString(""));
                if (motion_param == null) {
                    motion_param = "";
                }
                bounceAmplitude = Integer.valueOf(motion_param).intValue();
                motion_param = getParameter(decodeString(""));
                if (motion_param == null) {
                    motion_param = "";
                }
                angleStep = Integer.valueOf(motion_param).intValue();
                // wave settings
                motion_param = getParameter(decodeString(""));
                if (motion_param == null) {
                    motion_param = "";
                }
                waveDepth = Integer.valueOf(motion_param).intValue();
                motion_param = getParameter(decodeString(""));
                if (motion_param == null) {
                    motion_param = "";
                }
                waveSpeed = Integer.valueOf(motion_param).intValue();
                motion_param = getParameter(decodeString(""));
                if (motion_param == null) {
                    motion_param = "";
                }
                waveFrequency = Integer.valueOf(motion_param).intValue();
                // measure the message
                FontMetrics fm = getGraphics().getFontMetrics(font);
                textWidth = fm.stringWidth(scrollText);
                fontHeight = fm.getHeight();
                descent = fm.getMaxDescent();
                // The text starts just past the right edge of the view and scrolls in.
                textX = viewWidth;
                // keep the baseline on screen
                if (textBaseY < fontHeight - descent) {
                    textBaseY = fontHeight - descent;
                } else if (textBaseY > viewHeight - descent) {
                    textBaseY = viewHeight - descent;
                }
                if (waveDepth != 0) {
                    // column offsets along the wave
                    waveTopRows = new int[viewWidth + 360];
                    waveBottomRows = new int[viewWidth + 360];
                    for (int i = 0; i < viewWidth + 360; i++) {
                        // Band top = depth × sin(frequency × i degrees) - fontHeight - descent +
                        // textBaseY. With depth 10, frequency 2, i = 45 and a baseline of 50, the
                        // sine is 1 and the top is 10 - 20 - 5 + 50 = 35.
                        waveTopRows[i] = (int) (waveDepth * Math.sin(((double) waveFrequency * i * Math.PI) / 180)) - fontHeight - descent + textBaseY;
                        waveBottomRows[i] = waveTopRows[i] - canvasHeight;
                    }
                    // Starts at the top of the valid range; drawScrollText lowers it and wraps it
                    // by 360.
                    waveOffset = 360;
                    bandHeight = fontHeight + descent + 1;
                    bandCopyHeight = bandHeight - 1;
                }
            } else if (scrollMode == 1) {
                // rolling_text
                String aft_space = getParameter(decodeString(""));
                if (aft_space == null) {
                    aft_space = "";
                }
                int verticalSpace = Integer.valueOf(aft_space).intValue();
                FontMetrics fm = getGraphics().getFontMetrics(font);
                // Lines are spaced by the font height plus the extra vertical gap parameter.
                lineHeight = fm.getHeight() + verticalSpace;
                lineXOffsets = new int[lines.length];
                for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    // Centers each line: a 120-pixel line in a 300-pixel view starts at x = 90.
                    lineXOffsets[lineIndex] = (viewWidth - fm.stringWidth(lines[lineIndex])) / 2;
                }
                // start with the first line just below the view
                scrollOffset = 0 - lineHeight;
            } else if (scrollMode >= 2) {
                // flash and spin
                String font_size_bound = getParameter(decodeString(""));
                if (font_size_bound == null) {
                    font_size_bound = "";
                }
                // Builds one font per size from fontSizeMin to fontSizeMax - 1. For 10 and 40 that
                // is 30 fonts, sizes 10 to 39; the maximum must be larger than the minimum.
                fontSizeMin = Integer.valueOf(font_size_bound).intValue();
                font_size_bound = getParameter(decodeString(""));
                if (font_size_bound == null) {
                    font_size_bound = "";
                }
                fontSizeMax = Integer.valueOf(font_size_bound).intValue();
                fontSteps = fontSizeMax - fontSizeMin;
                font = null;
                fonts = new Font[fontSteps];
                int size = fontSizeMin;
                for (lineIndex = 0; lineIndex < fontSteps; lineIndex++) {
                    fonts[lineIndex] = new Font(family_name, font_style_int, size++);
                }
                // set center of applet
                centerX = (float) viewWidth / 2;
                centerY = (float) viewHeight / 2;
                if (scrollMode == 3) {
                    // spin_word starts large
                    fontIndex = fontSteps - 1;
                } else {
                    // flash_word starts small
                    fontIndex = 0;
                }
            }
        }
    }

    public void drawMessage(Graphics g) {
        // Called by run on the offscreen graphics each frame, but only when hasContent is true.
        switch (scrollMode) {
            case 0:
                drawScrollText(g);
                break;
            case 1:
                drawRollingLines(g);
                break;
            default:
                drawFlashingWords(g);
                break;
        }
    }

    public void start() {
        // Only one animation thread is created; a second start while one runs does nothing.
        if (animationThread == null) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    public void stop() {
        // Thread.stop ends the loop at once; the field is cleared either way, so a later start
        // makes a new thread.
        if (animationThread != null && animationThread.isAlive()) {
            animationThread.stop();
        }
        animationThread = null;
    }

    /**
     * Left empty so AWT's default update does not clear the applet before painting; run does all
     * the drawing.
     */
    public final void update(Graphics g) {
    }

    public void drawRollingLines(Graphics g) {
        g.setFont(font);
        scrollOffset += scrollSpeed;
        // Starts again below the view once the offset passes viewHeight plus the height of the
        // whole block, which is when the last line has gone above the top.
        if (scrollOffset > viewHeight + (lines.length * lineHeight)) {
            // restart once the last line has left the top
            scrollOffset = 0 - lineHeight;
        }
        // The shadow is drawn one pixel down and right before each line, so the text lands on top
        // of it.
        if (shadowEnabled) {
            for (int i = 0; i < lines.length; i++) {
                String s = lines[i];
                int x = lineXOffsets[i];
                int y = (viewHeight - scrollOffset) + (i * lineHeight);
                g.setColor(shadowColor);
                g.drawString(s, x + 1, y + 1);
                g.setColor(textColor);
                g.drawString(s, x, y);
            }
        } else {
            g.setColor(textColor);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], lineXOffsets[i], viewHeight - scrollOffset + (i * lineHeight));
            }
        }
    }

    public synchronized void throttleFrame() {
        // Toolkit.sync pushes the queued drawing out before the timing is measured.
        Thread.yield();
        toolkit.sync();
        // aim for at least 10ms per frame
        long game_delay = 10 - (System.currentTimeMillis() - lastTime);
        if (game_delay > 0) {
            try {
                Thread.sleep(game_delay);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        lastTime = System.currentTimeMillis();
        try {
            Thread.sleep(frameDelay);
        } catch (InterruptedException e) {
        }
    }

    public void drawFlashingWords(Graphics g) {
        // draw the current word centered
        String word = lines[currentLine];
        g.setFont(fonts[fontIndex]);
        FontMetrics fm = g.getFontMetrics(fonts[fontIndex]);
        // x is half the word width left of the center; adding a quarter of the font height to the
        // baseline puts the word roughly in the middle vertically.
        int x = (int) (centerX - (fm.stringWidth(word) / 2f));
        int y = (int) (centerY + (fm.getHeight() / 4f));
        if (shadowEnabled) {
            g.setColor(shadowColor);
            g.drawString(word, x + 1, y + 1);
        }
        g.setColor(textColor);
        g.drawString(word, x, y);
        if (scrollMode == 3) {
            // spin action, shrinking
            fontIndex -= scrollSpeed;
            if (fontIndex <= 1) {
                fontIndex = fontSteps - 1;
                currentLine++;
                if (currentLine >= lines.length) {
                    currentLine = 0;
                }
            }
        } else {
            // flash action, growing
            fontIndex += scrollSpeed;
            if (fontIndex >= fontSteps) {
                fontIndex = 0;
                currentLine++;
                if (currentLine >= lines.length) {
                    currentLine = 0;
                }
            }
        }
    }

    private static String decodeString(String s) {
        // XORs each char with a key that cycles through five values; applying it twice gives back
        // the input. An empty string is returned as it is.
        char chars[] = s.toCharArray();
        int length = chars.length;
        if (length == 0) {
            return s;
        }
        int keyIndex = 0;
        // xor each character with a repeating five-value key
        do {
            int pos = 0;
            int key = 74;
            do {
                chars[pos] = (char) (chars[pos] ^ key);
                // The inner loop ends the method after the last char, so the outer loop never
                // repeats.
                if (length == ++pos) {
                    return new String(chars);
                }
                switch (++keyIndex) {
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 35;
                        break;
                    case 4:
                        key = 83;
                        break;
                    // After the fifth key it falls through with the cycle reset, so the sixth char
                    // uses the first key again.
                    case 5:
                        keyIndex = 0;
                        key = 74;
                    default:
                        break;
                }
            } while (true);
        } while (true);
    }
}
