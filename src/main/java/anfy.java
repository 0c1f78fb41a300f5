import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Image producer for the Life field: sends the cell array, which life2d
 * rewrites every generation, to the one image that draws it.
 */
public class anfy
        implements ImageProducer {

    int width;
    int height;
    ColorModel model;
    byte[] pixels; // the cell array itself, never a copy
    int offset;
    int scansize;
    ImageConsumer consumer; // the one image that draws the field

    /**
     * Constructor, with MemoryImageSource's arguments
     */
    public anfy(int w, int h, ColorModel cm, byte[] pix, int off, int scan) {
        width = w;
        height = h;
        model = cm;
        pixels = pix;
        offset = off;
        scansize = scan;
    }

    public ImageConsumer getConsumer() {
        return consumer;
    }

    public void addConsumer(ImageConsumer ic) {
        consumer = ic;
    }

    public boolean isConsumer(ImageConsumer ic) {
        return ic == consumer;
    }

    public void removeConsumer(ImageConsumer ic) {
        if (ic == consumer) {
            consumer = null;
        }
    }

    /**
     * Sends the current pixels, leaving the image open for the next generation.
     */
    public void startProduction(ImageConsumer ic) {
        // no image has registered yet
        if (ic == null) {
            return;
        }
        consumer = ic;
        ic.setDimensions(width, height);
        ic.setColorModel(model);
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
        ic.setPixels(0, 0, width, height, model, pixels, offset, scansize);
        ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        // the pixels always go out top down, left to right
    }
}
