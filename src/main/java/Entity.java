/**
 * A node of the screen's scene graph: position, size, visibility and the channel holding it.
 */
public class Entity {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean shown = true;
    /**
     * Null when detached. Change it only through addChild or linkEntity.
     */
    public Channel container;
}
