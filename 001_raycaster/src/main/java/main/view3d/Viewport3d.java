package main.view3d;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;

import gui.MyToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Light;
import javax.media.j3d.LinearFog;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.Viewport;
import main.YaDiV;
import main.seggen.SegGen;
import main.tools.ToolSegGen;

import misc.FPSCounter;
import misc.Voxel;
import misc.messages.YObservable;

import renderer.BBoxRenderer3d;
import renderer.Renderer3d;
import renderer.SegRenderer3d;
import renderer.Tex2Renderer3d;
import renderer.Tex3Renderer3d;

import settings.Settings;
import settings.SettingsOwner;

public final class Viewport3d extends Viewport implements SettingsOwner
{
    /** the fog shown in the v3d */
    public static final String OPT_FOG_SHOW
        = Settings.register_bool_opt( Viewport3d.class, "Fog Enabled",
                            "Adds an optional fog (sometimes usefull for adding depths" +
                            " to point cloud rendering)", false );

    public static final String OPT_FOGGINESS
        = Settings.register_double_opt( Viewport3d.class, "Fog Level", "Fog Level", 0.8 );

    /** show fps in 3dview */
    public static final String OPT_SHOW_FPS
        = Settings.register_bool_opt( Viewport3d.class, "Show FPS",
                            "Enables or disables FPS measurement." +
                            " Warning: Measuring FPS causes the gfx card to render the picture" +
                            "constantly, even if the scene does not change.", false );

    public static final String OPT_BG_COLOR
            = Settings.register_color_opt( Viewport3d.class, "Background Color",
                            "Background Color for the Viewport3d", new Color( 0, 0, 0 ) ); // black

    public static final String OPT_STEREO
            = Settings.register_bool_opt( Viewport3d.class, "Stereo Mode",
                            "Use Stereo Display (if available)", true );

    public static final String OPT_STEREO_EYE_DIST
            = Settings.register_double_opt( Viewport3d.class, "Stereo Eye Dist",
                            "Distance between left and right eye, negative values switch eye position.",
                            0.01 );

    /** rotation of the scene has been changed */
    public final static int M_ROTATION_CHANGED = Message.register_message("3D rotation changed");

    /**
     * Scene ids for renderers. SCENE_1 content sits below the mouse rotation and is scaled per
     * axis by voxel spacing. SCENE_2 content sits directly below zoom/translate with a uniform
     * scale, so it does not rotate with the mouse through the graph.
     */
    public static final int SCENE_1 = 1;
    public static final int SCENE_2 = 2;

    /** maps renderers to their respective Java 3D group. */
    private final Hashtable<Renderer3d, BranchGroup> _renderer_map = new Hashtable<Renderer3d, BranchGroup>();

    /** this maps segments to a matching SegRenderer3d. */
    private final Hashtable<Segment, SegRenderer3d> _seg_renderers = new Hashtable<Segment, SegRenderer3d>();

    /**
     * Overriding setChanged lets the mouse rotate behavior inside Panel3d mark the notifier as
     * changed right before notifyObservers.
     */
    static class ObservableV3D extends YObservable // this class only exists to publish some methods of the parent class
    {
        @Override
        protected void setChanged()
        {
            super.setChanged();
        }
    }
    /** notifies Viewport3d when transform of scene (mainly) has changed */
    public final ObservableV3D _transform_notifier = new ObservableV3D();

    /** panel containing JAVA3D subsystem */
    private final Panel3d _panel3d;

    /** points displaying the selected seeds */
    private Shape3D _shp_selvoxel;

    private final View3dToolBar _view3d_toolbar;

    /** this field displays the name of this view. */
    private final JLabel _v3d_label;

    private final class View3dToolBar extends MyToolbar
    {
        public JToggleButton _jtb_fullscreen; // this is used by the parent Viewport3d instance

        public View3dToolBar()
        {
            AbstractAction act_fullscreen = new AbstractAction("Show Fullscreen", new ImageIcon("gfx/view_fullscreen3d.png"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    MasterControl.get_window().build_layout(_jtb_fullscreen.isSelected());
                }
            };
            _jtb_fullscreen = add_toggle_button(act_fullscreen, "Show Fullscreen", false);

            addSeparator();
            add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_PLANE,
                    new ImageIcon("gfx/view_slice.png"));
            add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_ORTHO,
                    new ImageIcon("gfx/view_ortho.png"));

            addSeparator();
            add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_BG,
                    new ImageIcon("gfx/view_tex2d_bg.png"));
            add_bool_option_toggle_button(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG,
                    new ImageIcon("gfx/view_tex3d_bg.png"));

            ImageStack is = MasterControl.get_is();
            Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);
            // This lookup only finds a renderer because the Viewport3d constructor puts the tmp
            // segment renderer into _seg_renderers before building the toolbar. Built any earlier,
            // tmp_renderer would be null here.
            SegRenderer3d tmp_renderer = _seg_renderers.get(tmp_seg);
            add_bool_option_toggle_button(tmp_renderer, SegRenderer3d.OPT_VISIBLE,
                    new ImageIcon("gfx/view_tmp_seg.png"));

            // The toolbar stays disabled until the image stack finishes loading (M_LOADING_END).
            setEnabled(false);
        }
    }

    /**
     * setSelected on a toggle button fires no ActionEvent, so this syncs the button without
     * calling build_layout again.
     */
    public void set_full_screen(boolean full_screen)
    {
       _view3d_toolbar._jtb_fullscreen.setSelected(full_screen);
    }


    // sensible name shortcuts
    private final Viewport3d _v3d_instance;

    /**
     * this field maps strings (light names) to their assotiated BranchGroup in the map.
     */
    private final Map<String, BranchGroup> _lights_map = new HashMap<String, BranchGroup>();

    /** drawn representatnios of light models */
    private final Map<String, LightMarker> _light_marker_map = new HashMap<String, LightMarker>();

    // renderers, accessible via get methods
    private final Tex2Renderer3d _tex2d_renderer;
    private final Tex3Renderer3d _tex3d_renderer;
    private final BBoxRenderer3d _bbox_renderer;
    private final BBoxRenderer3d _seg_bbox_renderer; // used to display the seg generator bounding box

    /**
     * constructor
     */
    public Viewport3d()
    {
        Settings.register_owner( this );

        this._v3d_instance = this;

        this._panel3d = new Panel3d();
        _panel3d.setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));

        // create a renderer for the tmp segment
        Segment tmp_seg = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
        // The tmp segment renderer shows points and not the MC output. It is created here, before
        // any segment messages arrive, because the toolbar needs it.
        SegRenderer3d tmp_renderer = new SegRenderer3d(this, Viewport3d.SCENE_1, tmp_seg);
        Settings.set_bool_option( tmp_renderer, SegRenderer3d.OPT_SHOW_POINTS, true );
        Settings.set_bool_option( tmp_renderer, SegRenderer3d.OPT_SHOW_MC, false );
        this._seg_renderers.put(tmp_seg, tmp_renderer);

        // this must be AFTER the tmp segment renderer creation!
        this._view3d_toolbar = new View3dToolBar();
        this._v3d_label = new JLabel("  View 3d");

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(_v3d_label, BorderLayout.WEST);
        panel.add(_view3d_toolbar, BorderLayout.EAST);

        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.NORTH);
        this.add(_panel3d, BorderLayout.CENTER);

        // listen to the lightsettings. We need to know when lights are added, removed etc
        MasterControl.get_lights().addObserver(this, "main.view3d.Viewport3d added itself in it's constructor");

        // create a bbox renderer for the entire dataset
        this._bbox_renderer = new BBoxRenderer3d(this, Viewport3d.SCENE_1, MasterControl.get_is().get_bb(),
                                                "Bounding Box");
        this._seg_bbox_renderer = new BBoxRenderer3d(this, Viewport3d.SCENE_1, SegGen.get_seg_gen_bb(),
                                                "Seg Generator Bounding Box");
        // The seg generator box starts hidden. Auto color is turned off so the fixed color set
        // below is the one used.
        Settings.set_bool_option( _seg_bbox_renderer, BBoxRenderer3d.OPT_VISIBLE, false );
        Settings.set_bool_option( _seg_bbox_renderer, BBoxRenderer3d.OPT_AUTO_COLOR, false );
        Settings.set_color_option( _seg_bbox_renderer, BBoxRenderer3d.OPT_COLOR, new Color( 255, 128, 128 ) );

        this.add_renderer(_bbox_renderer);
        this.add_renderer(this._seg_bbox_renderer);

        // 2d renderer
        this._tex2d_renderer = new Tex2Renderer3d( this, Viewport3d.SCENE_1 );
        // 3d renderer
        this._tex3d_renderer = new Tex3Renderer3d( this, Viewport3d.SCENE_2, _panel3d._tg_mouse_rotate);
        this.add_renderer( _tex2d_renderer );

        // at last, we must listen for new imagestackes. they contain all the information.
        MasterControl.get_is().addObserver(this, "Viewport3d()");

        // The viewport listens to its own notifier, so rotation messages from the mouse behavior
        // reach update() and tracing lights follow the rotation.
        this._transform_notifier.addObserver( this, "Viewport3d()" );
   }

    /**
     * returns the Canvas3d used by this viewport
     * @return the canvas on which the scenes will be rendered
     */
    public Canvas3D get_canvas3d()
    {
        return this._panel3d._canvas3d;
    }

    /**
     * Gets the SegRenderer3d for a given segment in this viewport.
     * @param seg segment for which a renderer is required
     * @return SegRenderer for the desired segment. Might be null wenn a segment
     * has just been created, loading data etc.
     */
    public SegRenderer3d get_seg_renderer(Segment seg)
    {
        if (seg == null)
            return null;
        return this._seg_renderers.get( seg );
    }

    /**
     * Gets 2d texture renderer.
     * @return 2d texture renderer.
     */
    public Tex2Renderer3d get_tex2_renderer()
    {
        return this._tex2d_renderer;
    }

    /**
     * Gets 3d texture renderer.
     * @return 3d texture renderer.
     */
    public Tex3Renderer3d get_tex3_renderer()
    {
        return this._tex3d_renderer;
    }

    /**
     * Gets bounding box rendering instance for image data.
     * @return image bounding box renderer.
     */
    public BBoxRenderer3d get_bbox_renderer()
    {
        return this._bbox_renderer;
    }

    /**
     * Gets bounding box rendering instance for the segmentation generator.
     * @return seggen bounding box renderer.
     */
    public BBoxRenderer3d get_seg_bbox_renderer()
    {
        return this._seg_bbox_renderer;
    }

    /** sets a new title string for this v3d */
    public final void set_title_string( String str )
    {
        // The string is appended directly after "View 3d", so callers supply any separator.
        _v3d_label.setText( "  View 3d" + str );
    }

    /** export data for a segment.
     * @seg the segment the user wishes to have exported
     * @file_name where to store the segment data
     * @apply_trans apply the data scale and move transform?
     * @export_normals export normals as well?
     */
    public final void export_renderer_data( Segment seg, String file_name, boolean apply_trans, boolean export_normals )
    {
        // With apply_trans, the mesh is exported in the scaled and centered frame of scene 1.
        // Otherwise no transform is passed.
        if( apply_trans )
        {
            Transform3D scale_and_move = new Transform3D();
            _panel3d._tg_scale_and_move1.getTransform(scale_and_move);
            this.get_seg_renderer( seg ).export_mc( file_name, scale_and_move, export_normals );
        }
        else
            this.get_seg_renderer( seg ).export_mc( file_name, null, export_normals );
    }
    
    // --- get/set methods for scene transforms ---
    public void reset_view()
    {
        // Restores the rotation stored by init(). Zoom and translation are left unchanged.
        _panel3d._tg_mouse_rotate.setTransform(_panel3d._tf_mouse_rotate_orig);
        this._tex3d_renderer.update_rotation();
        _transform_notifier.setChanged();
        _transform_notifier.notifyObservers( new Message(M_ROTATION_CHANGED, null));
    }
    public void get_view_transform(Transform3D view_transform)
    {
        TransformGroup view_tg = _panel3d._simple_u.getViewingPlatform().getViewPlatformTransform();
        view_tg.getTransform(view_transform);
    }
    public void get_world_transform(Transform3D world_transform)
    {
        this.get_tex2_renderer().get_group().getLocalToVworld(world_transform);
    }

    public Transform3D get_focus_transform( Transform3D t )
    {
        if ( t == null ) t = new Transform3D();
        // Lights are created while the panel is built, before any rotation: identity then.
        if ( _panel3d != null ) _panel3d._tg_mouse_rotate.getTransform( t );
        return t;
    }

    /** returns a transform that transforms from data space to the light marker rotation center space,
     * or the world representation consisting of focus and scenery */
    public Transform3D get_data_to_light_transform( Transform3D t )
    {
        if ( t == null ) t = new Transform3D();
        Transform3D t1 = new Transform3D();
        Transform3D t2 = new Transform3D();
        _panel3d._tg_mouse_rotate.getTransform( t1 );
        _panel3d._tg_scale_and_move1.getTransform( t2 );
        // t = rotate * scale_and_move1, the same order as the nesting in the scene graph: a data
        // point is first scaled and centered, then rotated. The zoom/translate group is left out
        // because the light group also hangs below it.
        t.mul( t1, t2 );
        return t;
    }

    public Transform3D get_data_transform( Transform3D t )
    {
        if ( t == null ) t = new Transform3D();
        _panel3d._tg_scale_and_move1.getTransform( t );
        return t;
    }

    // TODO implement for all methods
    public void set_view_transform(Transform3D t){}
    /**
     * Splits t across the two mouse groups so that zoom_trans * rotate * scale_and_move1 gives t
     * again. The fixed data scale is divided out first. The rotation part goes to _tg_mouse_rotate
     * and the remainder goes to _tg_mouse_zoom_trans. The caller's t is modified in place.
     */
    public void set_world_transform(Transform3D t)
    {
        Transform3D sam1 = new Transform3D();
        _panel3d._tg_scale_and_move1.getTransform( sam1 );
        t.mulInverse( sam1 );
        Matrix3d rot_matrix = new Matrix3d();
        // Transform3D.get(Matrix3d) returns the rotation with scale factored out, so any zoom
        // scale stays in t after line 397 and lands in the zoom/translate group.
        t.get( rot_matrix );
        Transform3D rot = new Transform3D( rot_matrix, new Vector3d(), 1.0 );
        t.mulInverse( rot );
        _panel3d._tg_mouse_rotate.setTransform( rot );
        _panel3d._tg_mouse_zoom_trans.setTransform( t );
        this._tex3d_renderer.update_rotation();
    }

    /**
     * returns a Shader chain built from all lights
     * @return the current shader
     */
    public Shader get_shader_chain()
    {
        // Each light wraps the shader built so far, so the chain follows the iteration order of
        // the light settings. With no lights the result is null.
        Shader r = null;
        Transform3D rot = new Transform3D();
        _panel3d._tg_mouse_rotate.getTransform( rot );
        for ( LightModel m : MasterControl.get_lights().values() )
            r = m.create_shader( r, get_light_focus_transform( m ), rot );
        return r;
    }

    private Transform3D get_light_focus_transform( LightModel m )
    {
        // null means the light is not attached to the scene rotation. Tracing lights get a fresh
        // copy of the current mouse rotation.
        if ( ! m.is_tracing() ) return null;
        return get_focus_transform( null );
    }

    /**
     * gets a reference to the TransformGroup which contains the rotation values of
     * the v3d.
     */
    public TransformGroup get_mouse_rotate()
    {
        return _panel3d._tg_mouse_rotate;
    }

    /**
     * adds a renderer to the viewport, cares for creating the proper java3d stuff.
     */
    public void add_renderer( Renderer3d renderer )
    {
        // Adding a renderer twice is ignored. A scene id other than SCENE_1 or SCENE_2 is silently
        // ignored and not recorded, so a later rem_renderer does nothing for it.
        if ( this._renderer_map.containsKey( renderer ) )
            return;
        
        switch( renderer.get_scene_id() )
        {
            case SCENE_1:
                this._panel3d._bg_scene1.addChild( renderer.get_group() );
                this._renderer_map.put(renderer, _panel3d._bg_scene1);
            break;
            case SCENE_2:
                this._panel3d._bg_scene2.addChild( renderer.get_group() );
                this._renderer_map.put(renderer, _panel3d._bg_scene2);
            break;
            default:
        }
    }

    /**
     * removes a renderer, cares for the proper removal of everything
     */
    public void rem_renderer( Renderer3d renderer )
    {
        // Only renderers recorded by add_renderer are detached. Others return without change.
        if ( !this._renderer_map.containsKey(renderer))
            return;
        BranchGroup bg = this._renderer_map.get( renderer );
        bg.removeChild( renderer.get_group() );
        this._renderer_map.remove( renderer );
    }

    /** this class contains the open gl canvas and builds the java3d scene graph.
     *
     */
    private final class Panel3d extends JPanel
    {
        private int _xmax, _ymax, _zmax;

        private final Canvas3D _canvas3d;

        /** scene tree container */
        private SimpleUniverse _simple_u;

        // -- scene components --
        /** this is the root node of the scene-graph. all other nodes are childs
         * of this node.
         */
        private BranchGroup _root;

        /** scene 1
         * this node is a child of _tg_scale_and_move1
         */
        private BranchGroup _bg_scene1;
        /** scene 2
         * this node is a child of _tg_scale_and_move2
         */
        private BranchGroup _bg_scene2;

        /** a group which contains the lights and light markers.
         * this node is a child of _tg_mouse_zoom_trans
         */
         private BranchGroup _light_group;

        /**
         * transformation due to mouse zoom and translate actions
         * this node is a child of _root
         */
        private TransformGroup _tg_mouse_zoom_trans;
        /**
         * transformation due to mouse rotation in viewport
         * this node is a child of _tg_mouse_zoom_trans
         */
        private TransformGroup _tg_mouse_rotate;
        /** scale the data and center it at the origin.
         * _tg_scale_and_move1 is a child of _tg_mouse_rotate,
         * _tg_scale_and_move2 is a child of _tg_mouse_zoom_trans
         */
        private TransformGroup _tg_scale_and_move1, _tg_scale_and_move2;

        private FPSCounter _fps_counter;

        private BranchGroup _fog_group;
        private LinearFog _fog;

        private Transform3D _tf_mouse_rotate_orig;

        private BranchGroup _bgcolor;
        private Background _bgNode;

        private BoundingSphere _bounds;

        public Panel3d()
        {
            this.setMinimumSize(new Dimension(DEF_WIDTH / 4, DEF_HEIGHT / 4));
            this.setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
            this.setBackground(Color.BLUE); // This could lead to multiple background colors

            // try to get stereo enabled GFX hardware
            GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
            // PREFERRED falls back to a mono configuration when no stereo visual exists.
            template.setStereo( GraphicsConfigTemplate3D.PREFERRED );
            GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().
                                    getDefaultScreenDevice().getBestConfiguration(template);

            this._canvas3d = new Canvas3D(config);
            this._canvas3d.setMinimumSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
            this._canvas3d.setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
            this._canvas3d.setBackground(Color.black);

            this._canvas3d.setStereoEnable( Settings.get_bool_option( Viewport3d.class, Viewport3d.OPT_STEREO ) );

            this.setLayout(new BorderLayout());
            this.add(this._canvas3d, BorderLayout.CENTER);

            create_universe();

            // set transparency mode of 3d renderer
            this._canvas3d.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

            // Now lets have popup menus and tooltips displayed studpidly ontop of anything else
            ToolTipManager ttm = ToolTipManager.sharedInstance();
            // Heavyweight popups are needed so that Swing tooltips and menus show above the
            // heavyweight Canvas3D.
            ttm.setLightWeightPopupEnabled( false );

            // "static"
            JPopupMenu.setDefaultLightWeightPopupEnabled( false );
        }

        // called whenever the structure of an imgstack changes, like data in
        // 3rd dimension, in/decrease of resolution etc.
        private final void init()
        {
            ImageStack is = MasterControl.get_is();
            _xmax = is.get_dim_x();
            _ymax = is.get_dim_y();
            _zmax = is.get_dim_z();

            double x_spacing = is.get_x_spacing();
            double y_spacing = is.get_y_spacing();
            double z_spacing = is.get_z_spacing();

            // initial scale factor, the largest data extent becomes 1.5
            double xmax_scaled = _xmax * x_spacing;
            double ymax_scaled = _ymax * y_spacing;
            double zmax_scaled = _zmax * z_spacing;
            double max_scaled1 = java.lang.Math.max(java.lang.Math.max(xmax_scaled, ymax_scaled), zmax_scaled);
            double s1 = 1.5 / max_scaled1;
            double mat_scale1[] = {
                s1 * x_spacing, 0.0, 0.0, 0.0,
                0.0, s1 * y_spacing, 0.0, 0.0,
                0.0, 0.0, s1 * z_spacing, 0.0,
                0.0,0.0,0.0,1.0
            };

            // create a translation matrix (the default object placement is in
            // space quadrant, not in origin).
            Transform3D tf_scale_and_move1 = new Transform3D(mat_scale1);
            tf_scale_and_move1.setTranslation(new Vector3d(-s1 * xmax_scaled / 2,
                -s1 * ymax_scaled / 2,
                -s1 * zmax_scaled / 2));
            _tg_scale_and_move1.setTransform(tf_scale_and_move1);

            // initial scale factor for 3dtex rendering
            double dl = java.lang.Math.max(java.lang.Math.max(xmax_scaled, ymax_scaled), zmax_scaled);
            double s2 = 1.5 / dl;
            double mat_scale2[] = {
                s2, 0.0, 0.0, 0.0,
                0.0, s2, 0.0, 0.0,
                0.0, 0.0, s2, 0.0,
                0.0,0.0,0.0,1.0
            };

            // create a translation matrix (the default object placement is in
            // space quadrant, not in origin).
            Transform3D tf_scale_and_move2 = new Transform3D(mat_scale2);
            // Unlike scene 1, this uses a uniform scale and centers on the length of the extent
            // diagonal, applied equally on every axis. With the extents above, dl2 = sqrt(256² +
            // 256² + 200²) = 413.6, s2 = 0.00586, and each translation component is -1.212.
            double dl2 = java.lang.Math.sqrt(xmax_scaled * xmax_scaled + ymax_scaled * ymax_scaled + zmax_scaled * zmax_scaled);
            tf_scale_and_move2.setTranslation(new Vector3d(-s2 * dl2 / 2,
                -s2 * dl2 / 2,
                -s2 * dl2 / 2));
            _tg_scale_and_move2.setTransform(tf_scale_and_move2);

            // this is used to get a "default rotation" of the scene
            Transform3D tf_rot_init = new Transform3D();
            // A half turn about x flips y and z. It is kept in _tf_mouse_rotate_orig so reset_view
            // returns to this pose, not to identity.
            tf_rot_init.rotX(java.lang.Math.PI);
            _tg_mouse_rotate.setTransform(tf_rot_init);
            _tf_mouse_rotate_orig = new Transform3D(tf_rot_init);
        }

        /** creates basic stuff like camera, points to mouse behaviour functions
         * in the scene graph etc. but no further loader, segment renderer etc.
         * must be created later either by listening for new segments or by
         * accessing already created data objects (if the project was new an thus
         * had elements initialized upon startup, like selected points etc.)
         */
        private final void create_universe()
        {
            // create the universe
            this._simple_u = new SimpleUniverse(this._canvas3d);

            // -- setup viewer --
            Viewer viewer = this._simple_u.getViewer();
            View view = viewer.getView();

            this._simple_u.getViewingPlatform().setNominalViewingTransform();

            // The very small front clip distance lets the camera zoom close to the data without
            // cutting it.
            view.setFrontClipDistance(0.001);

            // Eye positions are set only when stereo is requested, available and enabled. A
            // setting of 0.01 places the eyes at x = −0.005 and +0.005, and a negative setting
            // swaps them. Otherwise the cyclopean eye is used.
            if ( Settings.get_bool_option( Viewport3d.class, Viewport3d.OPT_STEREO )
                 && _canvas3d.getStereoAvailable()
                 && _canvas3d.getStereoEnable() )
            {
                double eye_dist = Settings.get_double_option( Viewport3d.class, Viewport3d.OPT_STEREO_EYE_DIST );
                viewer.getPhysicalBody().setLeftEyePosition( new Point3d( -eye_dist / 2, 0.0, 0.0 ) );
                viewer.getPhysicalBody().setRightEyePosition( new Point3d( eye_dist / 2, 0.0, 0.0 ) );
            }
            else
            {
                this._canvas3d.setMonoscopicViewPolicy(View.CYCLOPEAN_EYE_VIEW);
            }

            // create the selected voxel point
            // no geometry before the first seed
            Viewport3d.this._shp_selvoxel = new Shape3D();
            Appearance ap = new Appearance();
            ColoringAttributes ca = new ColoringAttributes();
            ca.setColor(new Color3f(1.0f, 0.0f, 1.0f));
            ap.setColoringAttributes(ca);
            PointAttributes pa = new PointAttributes();
            pa.setPointSize(6);
            pa.setPointAntialiasingEnable(true);
            ap.setPointAttributes(pa);
            Viewport3d.this._shp_selvoxel.setAppearance(ap);
            Viewport3d.this._shp_selvoxel.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

            // create the scene graph

            // rootgroup contains all nodes
            this._root = new BranchGroup();
            // to have the fog shown or removed
            this._root.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
            this._root.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );

            // used to influence backgrounds, lights, behaviour of the scenery
            this._bounds = new BoundingSphere(new Point3d(0, 0, 0), Double.MAX_VALUE);

            // create a background
            this._bgcolor = new BranchGroup();
            this._bgcolor.setCapability(BranchGroup.ALLOW_DETACH);
            this._bgcolor.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            this._bgcolor.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            Color3f bgColor = new Color3f( Settings.get_color_option( Viewport3d.class, OPT_BG_COLOR ) );
            this._bgNode = new Background( bgColor );
            // Color write access lets settings_changed recolor the live background.
            this._bgNode.setCapability(Background.ALLOW_COLOR_WRITE);
            this._bgNode.setCapability(Background.ALLOW_COLOR_READ);
            this._bgNode.setApplicationBounds(this._bounds);

            this._bgcolor.addChild(this._bgNode);
            this._root.addChild(this._bgcolor);

            // -- fps counter --
            this._fps_counter = new FPSCounter();
            this._fps_counter.set_reporting( Settings.get_bool_option( Viewport3d.class, OPT_SHOW_FPS ) );
            this._fps_counter.setSchedulingBounds(_bounds);
            this._root.addChild(this._fps_counter);

            // -- transforms - mouse controlled transform groups, added later
            // as children to the chain of groups used in scene-setup --
            this._tg_mouse_rotate = new TransformGroup();
            this._tg_mouse_rotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            this._tg_mouse_rotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

            this._tg_mouse_zoom_trans = new TransformGroup();
            this._tg_mouse_zoom_trans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            this._tg_mouse_zoom_trans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

            this._tg_scale_and_move1 = new TransformGroup();
            this._tg_scale_and_move1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            this._tg_scale_and_move1.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            this._tg_scale_and_move1.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            this._tg_scale_and_move1.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            this._tg_scale_and_move2 = new TransformGroup();
            this._tg_scale_and_move2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            this._tg_scale_and_move2.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            this._tg_scale_and_move2.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            // create branchgroupm to contain orthoslices
            this._bg_scene1 = new BranchGroup();
            this._bg_scene1.setCapability( BranchGroup.ALLOW_DETACH );
            this._bg_scene1.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
            this._bg_scene1.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );

            // create a branchgroup to contain the fog
            this._fog_group = new BranchGroup();
            this._fog_group.setCapability( BranchGroup.ALLOW_DETACH );
            this._fog_group.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
            this._fog_group.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );

            // create a branchgroup to contain the light groups
            this._light_group = new BranchGroup();
            this._light_group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            this._light_group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            this._light_group.setCapability(BranchGroup.ALLOW_DETACH);

            // --create fog --
            this._fog = new LinearFog( 0f, 0f, 0f );
            // Distance write access is needed because update_fog runs again after the graph is
            // live.
            this._fog.setCapability( LinearFog.ALLOW_DISTANCE_WRITE );
            this._fog.setInfluencingBounds( this._bounds );

            // register the light sources
            create_lights();

            // initialize fog
            update_fog();

            // add fog to scene
            this._fog_group.addChild( this._fog );
            // The fog group is attached only when the option is on. settings_changed attaches or
            // removes it later.
            if ( Settings.get_bool_option( _v3d_instance, OPT_FOG_SHOW ) )
                this._root.addChild( this._fog_group );

            // scene2
            this._bg_scene2 = new BranchGroup();
            this._bg_scene2.setCapability(BranchGroup.ALLOW_DETACH);
            this._bg_scene2.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            this._bg_scene2.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            // cretate mouse rotation behavior
            MouseRotate _mouse_rotate_behavior = new MouseRotate( this._tg_mouse_rotate )
            {
                @Override
                public void transformChanged(Transform3D transform)
                {
                    // Each mouse rotation step publishes M_ROTATION_CHANGED. The viewport itself
                    // observes _transform_notifier (see the constructor) and turns this into
                    // update_light_directions.
                    _transform_notifier.setChanged();
                    _transform_notifier.notifyObservers( new Message(M_ROTATION_CHANGED, null));
                }
            };
            _mouse_rotate_behavior.setSchedulingBounds(this._bounds );

            MouseTranslate mt = new MouseTranslate(this._tg_mouse_zoom_trans);
            mt.setSchedulingBounds(this._bounds);

            MouseWheelZoom mwz = new MouseWheelZoom( this._tg_mouse_zoom_trans )
            {
                @Override
                public void transformChanged( Transform3D transform )
                {
                    // Zooming moves the scene along z, so the fog distances are recomputed from
                    // the new zoom transform. MouseTranslate gets no such hook.
                    Viewport3d.Panel3d.this.update_fog();
                }
            };
            // A negative factor reverses the wheel's zoom direction.
            mwz.setFactor(-0.1);
            mwz.setSchedulingBounds(this._bounds);

            this._root.addChild(this._tg_mouse_zoom_trans);
            this._root.addChild(_mouse_rotate_behavior);
            this._root.addChild(mt);
            this._root.addChild(mwz);

            this._tg_mouse_zoom_trans.addChild(_tg_mouse_rotate);
            this._tg_mouse_zoom_trans.addChild(_light_group); // lights follow zoom and translation
            this._tg_mouse_zoom_trans.addChild(_tg_scale_and_move2);

            this._tg_mouse_rotate.addChild(_tg_scale_and_move1);

            this._tg_scale_and_move1.addChild(this._bg_scene1);
            this._tg_scale_and_move2.addChild(_bg_scene2);
            this._bg_scene1.addChild(Viewport3d.this._shp_selvoxel);

            // The tree goes live only once it is fully built. After this, any change needs the
            // capabilities set above, e.g. fog toggling, background color, seed geometry and light
            // replacement.
            this._simple_u.addBranchGraph(this._root);
        }

        /** updates direction and marker of all lights which trace the focus,
         * so they follow the rotation of the scene. */
        void update_light_directions()
        {
            Transform3D t = get_focus_transform( null );
            Vector3f d = new Vector3f();
            Point3f focus = new Point3f();
            for ( Map.Entry<String, BranchGroup> e : _lights_map.entrySet() )
            {
                LightModel m = MasterControl.get_lights().get(e.getKey());
                if ( ! m.is_tracing() ) continue;
                // Relies on update_light putting the Light as the only first child of its
                // BranchGroup.
                Light l = (Light)e.getValue().getChild( 0 );
                LightMarker mark = _light_marker_map.get( m.get_name() );
                // Only directional and spot lights have a direction to follow. Point and ambient
                // lights of tracing models are skipped here.
                if ( l instanceof DirectionalLight )
                {
                    m.get_direction_transformed( d, t );
                    m.get_focus_transformed( focus, t );
                    if ( mark != null )
                        mark.set_light_marker_state( m, d, focus );
                    ((DirectionalLight)l).setDirection( d );
                }
                else if (l instanceof SpotLight)
                {
                    m.get_direction_transformed( d, t );
                    m.get_focus_transformed( focus, t );
                    if ( mark != null )
                        mark.set_light_marker_state( m, d, focus );
                    ((SpotLight)l).setDirection( d );
                }
            }
        }

        /**
        * (re)creates the java3d light and the marker for a light model.
        * a new light model gets this viewport as observer.
        */
        void update_light( LightModel m )
        {
            String name = m.get_name();
            // does branchgroup already exist? then delete it.
            BranchGroup l = Viewport3d.this._lights_map.get(name);
            if (l != null)
            {
                // remove old branchgroup
                this._light_group.removeChild(l);
                Viewport3d.this._lights_map.remove(name);
            }
            else
            {
                // new light: watch for changes of the light model
                m.addObserver( Viewport3d.this, "added in Viewport3d.Panel3d::update_light" );
            }

            Transform3D rotation = Viewport3d.this.get_light_focus_transform( m );
            Light light = m.fiat_lux( rotation );
            LightModel.make_mutable( light );
            light.setInfluencingBounds( this._bounds );

            // create an extra branchgroup, so the light can be detached again
            BranchGroup lg = new BranchGroup();
            lg.addChild( light );
            lg.setCapability( BranchGroup.ALLOW_DETACH );
            lg.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
            this._light_group.addChild( lg );

            Viewport3d.this._lights_map.put(m.get_name(), lg);

            update_light_marker( m );
        }

        /** creates, replaces or removes the marker of a light */
        private void update_light_marker( LightModel m )
        {
            String name = m.get_name();
            LightMarker marker = _light_marker_map.get( name );
            if ( !m.is_marker_visible() )
            {
                if ( marker != null )
                {
                    marker.get_root().detach();
                    _light_marker_map.remove( name );
                }
                return;
            }

            // An existing marker is always rebuilt rather than updated, since the light type, and
            // with it the marker class, may have changed.
            if ( marker != null )
            {
                marker.get_root().detach();
                marker = null;
            }

            // Tracing lights draw their marker in the rotated frame. Non-tracing lights pass null
            // and stay fixed in scene space.
            Transform3D t = ( m.is_tracing() ) ? get_focus_transform( null ) : null;
            Vector3f d = new Vector3f();
            Point3f focus = new Point3f();
            m.get_direction_transformed( d, t );
            m.get_focus_transformed( focus, t );
            switch( m.get_type() )
            {
                case point:
                    marker = new PointMarker();
                    break;
                case spot:
                    marker = new SpotMarker();
                    break;
                case directional:
                    marker = new DirectionalMarker();
                    break;
                case ambient:
                    marker = new AmbientMarker();
                    break;
                default:
                    assert( false );
                    return;
            }
            marker.set_light_marker_state( m, d, focus );
            marker.get_root().setCapability( BranchGroup.ALLOW_DETACH );
            this._light_group.addChild( marker.get_root() );
            _light_marker_map.put( m.get_name(), marker );
        }

        /** initially creates all lights. they are kept up to date by viewport3d.
         */
        private void create_lights()
        {
            for ( LightModel m : MasterControl.get_lights().values() )
                update_light( m );
        }

        /** computes fog settings, called on creation, mousezoom and fog level changes */
        private void update_fog()
        {
            Transform3D zt = new Transform3D();
            this._tg_mouse_zoom_trans.getTransform( zt );
            Vector3d trans = new Vector3d();
            zt.get( trans );
            // center_dist is the distance along z from the view platform to the rotation center:
            // view platform z minus zoom/translate z.
            double center_dist = -trans.z;

            this._simple_u.getViewingPlatform().getViewPlatformTransform().getTransform( zt );
            zt.get( trans );
            center_dist += trans.z;

            double fgroot2 = Settings.get_double_option( _v3d_instance, Viewport3d.OPT_FOGGINESS );

            // Fog level is clamped to [1e-8, 1]. This avoids dividing by zero below and keeps the
            // fog range from ever being shorter than 2·√2.
            fgroot2 = (fgroot2 <= 0.00000001 ) ? 0.00000001 : ( ( fgroot2 > 1 ) ? 1 : fgroot2 );

            double front_dist, back_dist;

            // Fog starts √2 in front of the rotation center and spans 2·√2 / level. Example: view
            // platform at z = 2.4, no zoom translation, level 0.8. Then front = 2.4 − 1.414 =
            // 0.986 and back = 0.986 + 2.828 / 0.8 = 4.52.
            front_dist = center_dist - java.lang.Math.sqrt( 2 );
            back_dist = front_dist + 2.0 * java.lang.Math.sqrt( 2.0 ) / fgroot2;

            this._fog.setFrontDistance( front_dist );
            this._fog.setBackDistance( back_dist );
        }

        /**
         * recreates the 3d scenes of all shown segments
         */
        public final void render_scene()
        {
            for ( Segment seg  : Viewport3d.this._shown_seg_vec )
                Viewport3d.this._seg_renderers.get( seg ).create_scene();
        }

        /** called from update, processed LightSettings.M_LIGHT_REMOVED */
        public void remove_light( LightModel lightModel )
        {
            BranchGroup l = Viewport3d.this._lights_map.get( lightModel.get_name() );
            if ( l != null )
            {
                LightMarker marker = Viewport3d.this._light_marker_map.get( lightModel.get_name() );
                if ( marker != null )
                {
                    this._light_group.removeChild( marker.get_root() );
                    Viewport3d.this._light_marker_map.remove( lightModel.get_name() );
                }
                this._light_group.removeChild( l );
                Viewport3d.this._lights_map.remove( lightModel.get_name() );
                lightModel.deleteObserver( Viewport3d.this );
            }
        }
    }

    /**
     * Handles messages from the image stack, the lights and the transform notifier.
     */
    @Override
    public final void update( YObservable o, Message message )
    {
        ImageStack is = MasterControl.get_is();

        // imagestack is about to be reloaded, all renderers must be freed and rebuild.
        if (message._type == ImageStack.M_LOADING_START)
        {
           // Renderer bookkeeping is dropped before the stack reloads. The other segments were
           // deleted before; the selection keeps its renderer. The toolbar stays disabled until
           // M_LOADING_END.
           this._renderer_map.clear();

           // disable the toolbar
           this._view3d_toolbar.setEnabled(false);

           // disable 3d texture renderer raycasting
           Settings.set_class_bool_option( Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG, false );
        }
        // loading has finished
        else if (message._type == ImageStack.M_LOADING_END)
        {
           // initialize panel
           this._panel3d.init();
           // notify 2d renderer to update
           this._tex2d_renderer.resize();

           // enable the toolbar
           this._view3d_toolbar.setEnabled(true);
        }
        else if (message._type == ImageStack.M_RESIZE_END)
        {
           // After a resize the scale matrices change, so init() runs first. The segment scenes
           // are then rebuilt in the new frame.
           this._panel3d.init();
           // dont show old renderings
           this._tex2d_renderer.resize();
           this._panel3d.render_scene();
        }
        else if (message._type == ImageStack.M_NEW_ACTIVE_IMAGE)
        {
           boolean render_plane = Settings.get_bool_option( _tex2d_renderer, Tex2Renderer3d.OPT_RENDER_PLANE );
           boolean render_ortho = Settings.get_bool_option( _tex2d_renderer, Tex2Renderer3d.OPT_RENDER_ORTHO );

           if ( render_plane || render_ortho )
                _tex2d_renderer.show_planes();
        }
        else if (message._type == ImageStack.M_SELECTXYZ)
        {
           // create new pointarray, setGeometry
           PointArray points = null;

           // Minimum array size is one, so without seeds there is no geometry.
           LinkedList<Voxel> seeds = is.get_seeds();
           if (seeds.size() != 0)
           {
              points = new PointArray(is.get_seeds().size(), PointArray.COORDINATES);

              int i = 0;

              for (Iterator<Voxel> vi = is.get_seeds().iterator(); vi.hasNext(); i++)
              {
                 Voxel v = vi.next();
                 // Coordinates are voxel indices. Because _shp_selvoxel sits in scene 1 below
                 // _tg_scale_and_move1, they get the spacing scale and centering. With the example
                 // in init(), voxel (10, 20, 5) lands at (-0.691, -0.633, -0.527).
                 points.setCoordinate(i, new Point3f(v._x, v._y, v._z));
              }
           }

           // A null geometry, used when there are no seeds, removes every seed marker. This works
           // on the live graph only because of ALLOW_GEOMETRY_WRITE set in create_universe.
           this._shp_selvoxel.setGeometry(points);
        }
        else if (message._type == ImageStack.M_NEW_SEGMENT)
        {
           // create a renderer for the new segment
           Segment seg = (Segment) message._obj;
           SegRenderer3d renderer = new SegRenderer3d(this, Viewport3d.SCENE_1, seg);
           this._seg_renderers.put(seg, renderer);
        }
        else if (message._type == ImageStack.M_DEL_SEGMENT)
        {
           Segment seg = (Segment) message._obj;
           // Detaches the segment's group from its scene before the map entry is dropped.
           this.rem_renderer( this._seg_renderers.get( seg ) );
           this._seg_renderers.remove( seg );
           this._shown_seg_vec.remove( seg );
        }
        else if (message._type == LightModel.M_TYPE_CHANGED)
        {
           this._panel3d.update_light( (LightModel)o );
        }
        else if ( message._type == LightModel.M_TRACING_CHANGED )
        {
           // convert the focus between scene and data space when tracing is toggled
           LightModel model = (LightModel)o;
           // The focus is converted only when the model says it is no longer valid for the new
           // tracing state. Enabling tracing maps the scene-space focus through the inverse
           // rotation. Disabling it maps the focus back through the rotation.
           boolean need_transform = !model.is_focus_valid();

           if ( need_transform )
           {
               Transform3D t = new Transform3D();
               this._panel3d._tg_mouse_rotate.getTransform( t );
               Point3f focus = model.get_focus( new Point3f() );
               // if enabling trace mode
               if ( model.is_tracing() )
                   t.invert();
               t.transform(focus);
               model.set_focus(focus);
           }
        }
        else if (message._type == LightModel.M_MARKER_VISIBILITY)
        {
            this._panel3d.update_light_marker( (LightModel)o );
        }
        else if ( o instanceof LightModel )
        {
            LightModel mod = (LightModel)o;
           BranchGroup container = this._lights_map.get( mod.get_name() );
           if ( container == null )
           {
               // A model whose name has no light group is only reported and otherwise ignored.
               YaDiV.report( YaDiV.ReportType.REPORT_DEBUG, "V3d doesnt know light " + mod.get_name() );
               return;
           }
           ((LightModel)o).set_light_state( (Light)container.getChild( 0 ),
                   get_light_focus_transform( (LightModel)o ) );

           LightMarker mark = this._light_marker_map.get( mod.get_name() );
           if ( mark != null )
           {
                Transform3D t = ( mod.is_tracing() ) ? get_focus_transform( null ) : null;
                Vector3f d = new Vector3f();
                Point3f focus = new Point3f();
                mod.get_direction_transformed( d, t );
                mod.get_focus_transformed( focus, t );
                mark.set_light_marker_state( mod, d, focus );
           }
        }
        else if ( message._type == LightSettings.M_LIGHT_REMOVED )
        {
            this._panel3d.remove_light( (LightModel)message._obj );
        }
        else if ( message._type == LightSettings.M_LIGHTS_CLEARED )
        {
            // clear groups, dont bother with deleting the observers
            this._lights_map.clear();
            this._light_marker_map.clear();
            // All light groups and markers are detached in one step.
            this._panel3d._light_group.removeAllChildren();
        }
        else if ( message._type == LightSettings.M_LIGHT_ADDED )
        {
            // if we had a light with same name, remove old!
            this._panel3d.update_light( (LightModel)message._obj );
        }
        // when rotation of the view changes, light directions should be updated
        else if ( message._type == M_ROTATION_CHANGED )
        {
            this._panel3d.update_light_directions();
        }
    }

    @Override
    public final String get_name() { return "Viewport 3d"; }

    @Override
    public final void settings_changed( Object obj, String opt_name, Object opt )
    {
        if ( ( obj.getClass() == LightModel.class )
             && ( opt_name == LightModel.OPT_POS_X
             || opt_name == LightModel.OPT_POS_Y )
           )
        {
        }

        if ( obj.getClass() == Viewport3d.class )
        {
            // Options are matched by reference (==), so opt_name must be the very String instance
            // held in these constants. An equal but distinct string falls through every branch.
            if ( opt_name == OPT_SHOW_FPS )
                this._panel3d._fps_counter.set_reporting(
                                Settings.get_bool_option(this, OPT_SHOW_FPS));
            else if ( opt_name == OPT_FOGGINESS )
                this._panel3d.update_fog();
            else if ( opt_name == OPT_FOG_SHOW )
            {
                // Attaching and detaching the live fog group depends on _root's child capabilities
                // and the group's ALLOW_DETACH.
                if ( Settings.get_bool_option( _v3d_instance, OPT_FOG_SHOW ) )
                    this._panel3d._root.addChild( _panel3d._fog_group );
                else
                    this._panel3d._root.removeChild( _panel3d._fog_group );
            }
            else if ( opt_name == OPT_BG_COLOR )
            {
                Color bg = Settings.get_color_option( this, OPT_BG_COLOR );
                this._panel3d._bgNode.setColor( new Color3f( bg ) );
            }
            // TODO update camera view
            else if ( opt_name == OPT_STEREO )
            {
                this._panel3d._canvas3d.setStereoEnable( Settings.get_bool_option( Viewport3d.class, OPT_STEREO ) );
            }
            else if ( opt_name == OPT_STEREO_EYE_DIST )
            {
                double eye_dist = Settings.get_double_option( this, OPT_STEREO_EYE_DIST );
                this._panel3d._canvas3d.getView().getPhysicalBody().setLeftEyePosition( new Point3d( -eye_dist / 2, 0.0, 0.0 ) );
                this._panel3d._canvas3d.getView().getPhysicalBody().setRightEyePosition( new Point3d( eye_dist / 2, 0.0, 0.0 ) );
            }
        }
    }
}
