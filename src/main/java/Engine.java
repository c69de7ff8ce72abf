import java.util.Vector;

/**
 * The running engine: the current session, the colliders advanced each frame, and whether the
 * screen needs drawing again.
 */
public class Engine {
    public Session session;
    public Vector colliders = new Vector();
    /**
     * Set by refresh and playBanner. Main clears it after printing the labels.
     */
    public boolean redraw;
}
