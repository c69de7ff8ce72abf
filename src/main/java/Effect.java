/**
 * A text label: shows its projectile's frames with the given alignment.
 */
public class Effect extends Channel {
    public int align;
    /**
     * A null projectile shows as an empty label in Main.labels.
     */
    public Projectile projectile;
}
