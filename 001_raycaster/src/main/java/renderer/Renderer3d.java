package renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;

import main.view3d.Viewport3d;

/**
 * A part of the 3D scene. Its content hangs below one BranchGroup, kept for the renderer's whole
 * life, that the viewport attaches to the scene with the id given (Viewport3d.SCENE_1 or
 * SCENE_2). Renderers change their content below that group.
 */
public abstract class Renderer3d {

	protected final Viewport3d _v3d;
	private final int _scene_id;
	private final BranchGroup _group = new BranchGroup();

	protected Renderer3d(Viewport3d v3d, int scene_id) {
		_v3d = v3d;
		_scene_id = scene_id;
		_group.setCapability(BranchGroup.ALLOW_DETACH);
		_group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		_group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		_group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		_group.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
	}

	public int get_scene_id() {
		return _scene_id;
	}

	public BranchGroup get_group() {
		return _group;
	}
}
