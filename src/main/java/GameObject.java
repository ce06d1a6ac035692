/**
 * Base class for the objects of the 3D scene; the static fields hold state shared by all of them.
 */
public abstract class GameObject extends Vector3
{

	static SceneGraph scene;

	static CameraController clipBounds;

	static float scaleN;

	static float scaleO;

	static float scaleP;

	static float scaleQ;

	static float scaleR;

	static float scaleS;

	static float scaleT;

	static float scaleU;

	static float scaleV;

	static float scaleW;

	public abstract void update();

	public abstract void setup();
}
