/*
 * Renders slices of the loaded voxel cube as ARGB images for three view modes. Each voxel value is
 * mapped through a VoxelColorTable, which is built for a window that the window center and width
 * settings give. Seeds on the slice are marked in a fixed color. A load reaches allocate through
 * Renderer2d.update, and allocate rebuilds the table. init_roi_func copies the image stack's grey
 * window into the settings. update_roi_func rescales that window and sends a redraw request. The
 * alpha_bg methods copy a slice into a caller's image, either directly or scaled with nearest
 * neighbor, using a color table or, after set_color_table_map, a per-voxel color map.
 */
package renderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.Voxel;
import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * The ImageRenderer2d for the background image
 */
public final class BGImageRenderer2d extends Renderer2d implements SettingsOwner {
    // Settings
    public static final String OPT_W_CENTER = Settings.register_int_opt(BGImageRenderer2d.class, "window center", "Window center for the ROI function (see DICOM standard to find out more)", 0);
    public static final String OPT_W_WIDTH = Settings.register_int_opt(BGImageRenderer2d.class, "window width", "Window width for the ROI function (see DICOM standard to find out more)", 0);
    public static final String OPT_COLOR_MODE = Settings.register_enum_opt(BGImageRenderer2d.class, "color mode", "Chosses between grey, pseudo color or custom rendering", VoxelColorTable.VoxelColorMode.GREY);
    /**
     * When this option is false, render_image returns its buffer untouched, and settings_changed
     * has already filled every buffer with 0, which is fully transparent in ARGB.
     */
    public static final String OPT_VISIBLE = Settings.register_bool_opt(BGImageRenderer2d.class, "visible", "If set to false, the BG image is always rendered black", true);

    // Region of interest values
    private int _window_min;
    /**
     * These hold the window in raw voxel units after slope and intercept are applied; only
     * update_roi_func sets them.
     */
    private int _window_max;
    private int _window_width;
    private int _window_center;

    private final String _name;
    private VoxelColorTable _vct;
    private SegmentColorTableMap _color_table_map;
    private final int _displacement;
    /**
     * This value is kept already shifted into the top byte of an ARGB int, so it can be ORed onto
     * a 24-bit RGB color; for example, alpha 128 is stored as 0x80000000.
     */
    private int _alpha;

    /**
     * This flag turns true only in set_color_table_map and is cleared again whenever build_vct or
     * update_roi_func installs a windowed table.
     */
    public boolean _use_tf_hack = false;

    /**
     * Creates a new BGImageRenderer2d with no alpha (255) and zero displacement
     * @param name Human readable name
     */
    public BGImageRenderer2d(String name) {
        // An alpha of 255 shifted by 24 gives 0xFF000000, which is fully opaque.
        this(name, 0, 255);
    }

    /**
     * Creates a new BGImageRenderer2d with the given displacement and alpha
     * @param name Human readable name
     * @param displacement Displacement from 0 to start loading at
     * @param alpha Alpha value to use (0..255)
     */
    public BGImageRenderer2d(String name, int displacement, int alpha) {
        super();
        _name = name;
        _vct = null;
        _displacement = displacement;
        _alpha = alpha << 24;

        // Registering the renderer makes the settings framework deliver option changes to
        // settings_changed.
        Settings.register_owner(this);
    }

    /**
     * The same encoding as the constructor is used, so def is expected to be in 0..255; a larger
     * value would spill past the top byte.
     */
    public void set_default_alpha(int def) {
        _alpha = def << 24;
    }

    public VoxelColorTable get_voxel_color_table() {
        return _vct;
    }

    /**
     * The image stack's default grey window is written into the class-wide settings before the
     * table is rebuilt from it.
     */
    public void init_roi_func() {
        ImageStack is = MasterControl.get_is();
        Settings.set_class_int_option(BGImageRenderer2d.class, OPT_W_CENTER, is.get_grey_window_center());
        Settings.set_class_int_option(BGImageRenderer2d.class, OPT_W_WIDTH, is.get_grey_window_width());
        update_roi_func();
    }

    @Override
    public void allocate() {
        super.allocate();
        // A fresh table sized to the new voxel value range replaces the old one and turns the
        // map-based coloring off.
        build_vct();
        // the new table takes the window in force; a load sets its own through init_roi_func
        if (MasterControl.get_is().get_state() == ImageStack.STATE_LOADED)
            update_roi_func();
    }

    private final void update_roi_func() {
        ImageStack is = MasterControl.get_is();

        // The slope and intercept are ints and the divisions below are integer divisions; a slope
        // of 0 makes them throw ArithmeticException.
        int slope= is.get_slope(); 
        int intercept = is.get_intercept();

        // Scale users window settings into relative ones
        _window_center = (Settings.get_int_option(this, OPT_W_CENTER) - intercept) / slope;
        _window_width = Settings.get_int_option(this, OPT_W_WIDTH) / slope;

        _window_min = _window_center - _window_width / 2;
        _window_max = _window_center + _window_width / 2;
        // If update_roi_func runs before allocate has built a table, one is created here so that
        // _vct is not null.
        if (_vct == null)
            build_vct();
        _vct.init_roi_func(_window_min, _window_max, (VoxelColorTable.VoxelColorMode)Settings.get_enum_option(this, OPT_COLOR_MODE));

        // Applying a window switches rendering back from the color map to the windowed table.
        _use_tf_hack = false;

        setChanged();
        notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
    }

    /**
     * Returns the number of slices along the axis that a view mode cuts: mode 0 steps through z,
     * mode 1 through x and mode 2 through y. This matches how render_image uses idx; any other
     * mode throws.
     */
    public int get_dim(int viewmode) {
        ImageStack is = MasterControl.get_is();

        RegularGrid3i vc = is.get_voxel_cube();
        switch (viewmode) {
            case 0:
                return vc.get_dim_z();
            case 1:
                return vc.get_dim_x();
            case 2:
                return vc.get_dim_y();
            default :
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final Image render_image(int mode, int idx) {
        ImageStack is = MasterControl.get_is();
        // Nothing loaded yet
        if (is.get_state() == ImageStack.STATE_PRE_LOAD) {
            return _bimg[mode];
        }

        if (!Settings.get_bool_option(this, OPT_VISIBLE)) {
            return _bimg[mode];
        }

        // The displacement shifts the requested slice. A slice that falls outside the cube is
        // cleared to transparent instead of being read out of bounds.
        idx += _displacement;
        RegularGrid3i vc = is.get_voxel_cube();
        // Index out of range
        if (idx < 0 || idx >= get_dim(mode)) {
            renderTransparent(mode);
            return _bimg[mode];
        }

        LinkedList<Voxel> seeds = is.get_seeds();
        int pixel_counter = 0;
        // Magenta RGB carrying the renderer's own alpha, so seeds blend like the rest of the
        // image.
        int seed_color = 0xFF00FF | _alpha;

        if (mode == 0) {
            // In mode 0 the buffer is dim_x wide and dim_y high, following Renderer2d.allocate;
            // pixel (x,y) sits at y*w+x.
            for (int y = 0; y < _h[mode]; y++) {
                pixel_counter = y * _w[mode];
                for (int x = 0; x < _w[mode]; x++) {
                    int value = vc.get(x, y, idx);
                    // Because & binds tighter than |, the table's own alpha byte is dropped and
                    // replaced by _alpha. The voxel value is used directly as the table index.
                    _pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF | _alpha;
                }
            }

            // Mark seeds
            Iterator<Voxel> vi = seeds.iterator();
            // Only seeds lying on the current slice are drawn, each overwriting its pixel after
            // the slice has been filled.
            while (vi.hasNext()) {
                Voxel seed = vi.next();
                if (idx == seed._z)
                    _pixels[mode][seed._y * _w[mode] + seed._x] = seed_color;
            }
        }

        else if (mode == 1) {
            // In mode 1 the buffer is dim_y wide and dim_z high, so rows run over z and columns
            // over y.
            for (int z = 0; z < _h[mode]; z++) {
                pixel_counter = z * _w[mode];
                for (int y = 0; y < _w[mode]; y++) {
                    int value = vc.get(idx, y, z);
                    _pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF | _alpha;
                }
            }

            // Mark seeds
            Iterator<Voxel> vi = seeds.iterator();
            while (vi.hasNext()) {
                Voxel seed = vi.next();
                if (idx == seed._x)
                    _pixels[mode][seed._z * _w[mode] + seed._y] = seed_color;
            }
        }

        else {
            // In mode 2 the buffer is dim_x wide and dim_z high, so rows run over z and columns
            // over x.
            for (int z = 0; z < _h[mode]; z++) {
                pixel_counter = z * _w[mode];
                for (int x = 0; x < _w[mode]; x++) {
                    int value = vc.get(x, idx, z);
                    _pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF | _alpha;
                }
            }

            // Mark seeds
            Iterator<Voxel> vi = seeds.iterator();
            while (vi.hasNext()) {
                Voxel seed = vi.next();
                if (idx == seed._y)
                    _pixels[mode][seed._z * _w[mode] + seed._x] = seed_color;
            }
        }

        return _bimg[mode];
    }

    private void renderTransparent(int mode) {
        // An ARGB value of 0 has alpha 0, so the whole slice shows through.
        Arrays.fill(_pixels[mode], 0); // pixel is transparent
    }

    /**
     * Renders the background image (and segments) into the internal image and scales it into the image handed to the function
     * @param bimg_alpha Background image that copes with alpha
     * @param mode View mode
     * @param idx Slice index
     * @param seg_renders List of seg_renders to draw
     * @param custom_colors Custom color table
     */
    public final void render_scaled_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx, LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {
        // A custom table takes precedence over the renderer's table. Its colors are copied
        // unmasked, so the table's own alpha applies here, not _alpha.
        int[] color_table = custom_colors != null ? custom_colors._colors : _vct._colors;

        ImageStack is = MasterControl.get_is();
        RegularGrid3i vc = is.get_voxel_cube();
        int pixelcounter = 0;

        // The loop bounds come from the cube dimensions and match the buffer sizes set in
        // allocate, so pixelcounter fills the buffer row by row.
        if (mode == 0) {
            final int y_size = vc.get_dim_y();
            final int x_size = vc.get_dim_x();

            for (int y = 0; y < y_size; y++) {
                for (int x = 0; x < x_size; x++) {
                    int value = vc.get(x, y, idx);
                    _pixels[mode][pixelcounter++] = color_table[value];
                }
            }
        }

        else if (mode == 1) {
            final int z_size = vc.get_dim_z();
            final int y_size = vc.get_dim_y();

            for (int z = 0; z < z_size; z++) {
                for (int y = 0; y < y_size; y++) {
                    int value = vc.get(idx, y, z);
                    _pixels[mode][pixelcounter++] = color_table[value];
                }
            }
        }

        else {
            final int z_size = vc.get_dim_z();
            final int x_size = vc.get_dim_x();

            for (int z = 0; z < z_size; z++) {
                for (int x = 0; x < x_size; x++) {
                    int value = vc.get(x, idx, z);
                    _pixels[mode][pixelcounter++] = color_table[value];
                }
            }
        }

        // Draw Segments to bimg as well
        if (seg_renders != null && seg_renders.size() != 0) {
            // Segments are drawn onto the renderer's own buffer, which shares memory with _pixels,
            // so they end up in the scaled copy below. Each segment image is stretched to the
            // slice size.
            Graphics2D g2 = (Graphics2D)_bimg[mode].getGraphics();
            Iterator<SegRenderer2d> seg_it = seg_renders.iterator();
            while (seg_it.hasNext()) {
                final SegRenderer2d sr = seg_it.next();
                Image seg_img = sr.render_image(mode, idx);
                g2.drawImage(seg_img,
                             0, 0,
                             _bimg[mode].getWidth(), _bimg[mode].getHeight(),
                             null);
            }
        }

        // Render alpha image
        int bimg_alpha_pixels[] = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
        for (int i=0; i<bimg_alpha_pixels.length; i++)
            bimg_alpha_pixels[i] = 0;
        Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
        // Nearest-neighbor interpolation keeps each voxel a sharp block when the slice is
        // enlarged.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(_bimg[mode],
                     0, 0,
                     bimg_alpha.getWidth(), bimg_alpha.getHeight(),
                     null);
        g2.dispose();
    }

    /**
     * Renders the background image from the tf set color hack.
     * @param bimg_alpha Background image to render into
     * @param mode ViewMode
     * @param idx Index
     */
    public final void render_scaled_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {
        // Colors come from _color_table_map, so set_color_table_map must have been called first;
        // otherwise the lookup throws NullPointerException. No segments are drawn here.
        ImageStack is = MasterControl.get_is();
        RegularGrid3i vc = is.get_voxel_cube();
        int pixelcounter = 0;

        if (mode == 0) {
            final int y_size = vc.get_dim_y();
            final int x_size = vc.get_dim_x();

            for (int y = 0; y < y_size; y++) {
                for (int x = 0; x < x_size; x++) {
                    _pixels[mode][pixelcounter++] = _color_table_map.color_at(x, y, idx);
                }
            }
        }

        else if (mode == 1) {
            final int z_size = vc.get_dim_z();
            final int y_size = vc.get_dim_y();

            for (int z = 0; z < z_size; z++) {
                for (int y = 0; y < y_size; y++) {
                    _pixels[mode][pixelcounter++] = _color_table_map.color_at(idx, y, z);
                }
            }
        }

        else {
            final int z_size = vc.get_dim_z();
            final int x_size = vc.get_dim_x();

            for (int z = 0; z < z_size; z++) {
                for (int x = 0; x < x_size; x++) {
                    _pixels[mode][pixelcounter++] = _color_table_map.color_at(x, idx, z);
                }
            }
        }

        // Render alpha image
        int bimg_alpha_pixels[] = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
        for (int i=0; i<bimg_alpha_pixels.length; i++)
            bimg_alpha_pixels[i] = 0;
        Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(_bimg[mode],
                     0, 0,
                     bimg_alpha.getWidth(), bimg_alpha.getHeight(),
                     null);
        g2.dispose();
    }

    /**
     * Renders the background image into the bimg given
     * @param bimg_alpha Background image that copes with alpha
     * @param mode View mode
     * @param idx Slice index
     * @param seg_renders List of seg_renders to draw
     * @param custom_colors Custom color table
     */
    public final void render_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx, LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {
        // Pixels are written sequentially into the caller's buffer, so bimg_alpha must be backed
        // by a DataBufferInt, have the slice's width, and hold at least the slice's pixel count.
        ImageStack is = MasterControl.get_is();
        RegularGrid3i vc = is.get_voxel_cube();
        int color_table[] = custom_colors != null ? custom_colors._colors : _vct._colors;
        int pixelcounter = 0;
        int pixels[] = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();

        if (mode == 0) {
            final int y_size = vc.get_dim_y();
            final int x_size = vc.get_dim_x();

            for (int y = 0; y < y_size; y++) {
                for (int x = 0; x < x_size; x++) {
                    int value = vc.get(x, y, idx);
                    pixels[pixelcounter++] = color_table[value];
                }
            }
        }

        else if (mode == 1) {
            final int z_size = vc.get_dim_z();
            final int y_size = vc.get_dim_y();

            for (int z = 0; z < z_size; z++) {
                for (int y = 0; y < y_size; y++) {
                    int value = vc.get(idx, y, z);
                    pixels[pixelcounter++] = color_table[value];
                }
            }
        }

        else {
            final int z_size = vc.get_dim_z();
            final int x_size = vc.get_dim_x();

            for (int z = 0; z < z_size; z++) {
                for (int x = 0; x < x_size; x++) {
                    int value = vc.get(x, idx, z);
                    pixels[pixelcounter++] = color_table[value];
                }
            }
        }

        // Draw Segments to bimg as well
        if (seg_renders != null && seg_renders.size() != 0) {
            // Segments are drawn straight onto the caller's image, over the slice pixels written
            // above.
            Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
            Iterator<SegRenderer2d> seg_it = seg_renders.iterator();
            while (seg_it.hasNext()) {
                final SegRenderer2d sr = seg_it.next();
                Image seg_img = sr.render_image(mode, idx);
                g2.drawImage(seg_img,
                             0, 0,
                             bimg_alpha.getWidth(), bimg_alpha.getHeight(),
                             null);
            }
        }
    }

    /**
     * Renders the background image from the tf set color hack.
     * @param bimg_alpha Background image to render into
     * @param mode ViewMode
     * @param idx Index
     */
    public final void render_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {
        // This is the unscaled counterpart of render_scaled_alpha_bg_image_from_tf_set and carries
        // the same buffer and map preconditions as render_alpha_bg_image.
        ImageStack is = MasterControl.get_is();
        RegularGrid3i vc = is.get_voxel_cube();
        int pixelcounter = 0;
        int pixels[] = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();

        if (mode == 0) {
            final int y_size = vc.get_dim_y();
            final int x_size = vc.get_dim_x();

            for (int y = 0; y < y_size; y++) {
                for (int x = 0; x < x_size; x++) {
                    pixels[pixelcounter++] = _color_table_map.color_at(x, y, idx);
                }
            }
        }

        else if (mode == 1) {
            final int z_size = vc.get_dim_z();
            final int y_size = vc.get_dim_y();

            for (int z = 0; z < z_size; z++) {
                for (int y = 0; y < y_size; y++) {
                    pixels[pixelcounter++] = _color_table_map.color_at(idx, y, z);
                }
            }
        }

        else {
            final int z_size = vc.get_dim_z();
            final int x_size = vc.get_dim_x();

            for (int z = 0; z < z_size; z++) {
                for (int x = 0; x < x_size; x++) {
                    pixels[pixelcounter++] = _color_table_map.color_at(x, idx, z);
                }
            }
        }
    }

    public void set_color_table_map(SegmentColorTableMap color_table_map) {
        _color_table_map = color_table_map;
        // The flag tells callers to use the map-based render methods. It stays set until the table
        // is rebuilt or the window changes.
        _use_tf_hack = true;
        setChanged();
        notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
    }

    private void build_vct() {
        _vct = new VoxelColorTable(MasterControl.get_is().get_voxel_value_range());
        _use_tf_hack = false;
        setChanged();
        notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
    }

    @Override
    public final void update(YObservable o, Message m) {
        super.update(o, m);

        // Filter steps change voxel values in place, so the slice must be redrawn; the superclass
        // call handles reallocation when a load starts.
        if (m._type == ImageStack.M_FILTER3D_STEP || m._type == ImageStack.M_FILTER3D_END) {
            setChanged();
            notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
        }
    }

    @Override
    public final String get_name() {
        return _name;
    }

    @Override
    public final void settings_changed(Object obj, String opt_name, Object opt) {
        // Option names are compared by reference, so only the exact String objects stored in the
        // OPT_ constants match.
        if (opt_name == OPT_W_CENTER || opt_name == OPT_W_WIDTH)
            update_roi_func();
        if (opt_name == OPT_COLOR_MODE)
            update_roi_func();
        if (opt_name == OPT_VISIBLE) {
            // Hiding the image clears all three buffers to transparent. Showing it again only
            // requests a redraw, and render_image then refills the slice.
            if (!(Boolean)opt) {
                for (int m=0; m<3; m++) {
                    for (int i=0; i<_pixels[m].length; i++) {
                        _pixels[m][i] = 0;
                    }
                }
            }
            setChanged();
            notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
        }
    }
}
