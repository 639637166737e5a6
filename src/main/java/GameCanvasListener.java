/**
 * Hands out the archive a layer's images come from; AnimationPlayer draws its parts through it.
 */
public interface GameCanvasListener {
	Archive getLayer(int type, int index);
}
