/**
 * The frames (text) an effect shows.
 */
public class Projectile {
    /**
     * Text shown as is by the label that holds it.
     */
    public String frames;

    public Projectile() {
        this("");
    }

    public Projectile(String frames) {
        this.frames = frames;
    }

    /**
     * Decimal text, so 42 shows as "42" and -5 as "-5".
     */
    public Projectile(int value) {
        this(String.valueOf(value));
    }

    public Projectile(Projectile p) {
        this(p.frames);
    }
}
