/**
 * Ties a sprite to a hitbox. Mode 103 shows the sprite while the source hitbox runs.
 */
public class Binding {
    public Sprite sprite;
    public int mode;
    public int offsetX;
    public int offsetY;
    public Hitbox source;
}
