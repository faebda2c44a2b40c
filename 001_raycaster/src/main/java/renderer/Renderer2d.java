package renderer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Generic Renderer2d
 */
abstract public class Renderer2d extends YObservable implements YObserver {
    // MessageTypes
    final static public int M_REQUEST_REDRAW = Message.register_message("Renderer2d RequestRedraw");

    // Size definitions
    static protected int _w[] = new int[3];
    /**
     * Sizes are static and shared by all renderers; each allocate() overwrites them for every
     * instance.
     */
    static protected int _h[] = new int[3];

    // Is visible flag
    protected boolean _visible = true;
       
    // BufferedImage and pixels
    protected BufferedImage _bimg[] = new BufferedImage[3];
    protected int _pixels[][] = new int[3][];


    // (Super-Override) Constructor
    public Renderer2d() {
        super();
        MasterControl.get_is().addObserver(this, "Renderer2d()");
    }

    /**
     * Allocates buffers
     */
    public void allocate() {
        ImageStack is = MasterControl.get_is();

        // Allocate new Bitmap
        if (is.get_state() == ImageStack.STATE_PRE_LOAD) {
            // With nothing loaded, 5x5 buffers are made so rendering has images to return.
            _w[0] = 5;
            _w[1] = 5;
            _w[2] = 5;
            _h[0] = 5;
            _h[1] = 5;
            _h[2] = 5;
        }
        else {
            // Mode 0 is x by y, mode 1 is y by z, mode 2 is x by z.
            _w[0] = is.get_dim_x(); 
            _w[1] = is.get_dim_y(); 
            _w[2] = is.get_dim_x(); 
            _h[0] = is.get_dim_y(); 
            _h[1] = is.get_dim_z(); 
            _h[2] = is.get_dim_z(); 
        }

        for (int i=0; i<3; i++) {
            _bimg[i] = new BufferedImage(_w[i], _h[i], BufferedImage.TYPE_INT_ARGB);
            // _pixels aliases the raster, so writes to it show up in _bimg without a copy.
            _pixels[i] = ((DataBufferInt)_bimg[i].getRaster().getDataBuffer()).getData();
        }
    }

    public boolean is_visible() {
        return _visible;
    };

    public void set_visible(boolean visible) {
        _visible = visible;
    }

    /**
     * Renders the image for the given view
     * @param viewmode ViewMode to render
     * @param idx Z-Index to render
     * @return Reference to the rendered image
    */
    public abstract Image render_image(int viewmode, int idx);

    /**
     * (Super-Override) <code>YObserver.update(Message)</code>.
     * Reallocates the BufferedImages when a new voxel cube is being loaded
     * @param o Observable (ImageStack)
     * @param m Message to update about
     */
    @Override
    public void update(YObservable o, Message m) {
        // A new voxel cube may have other dimensions, so buffers are reallocated.
        if (m._type == ImageStack.M_LOADING_VC_INIT)
            allocate();
    }
}
