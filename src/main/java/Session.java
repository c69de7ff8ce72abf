import java.util.Vector;

/**
 * What a screen shares with the engine: the game, slot tables, pooled hitboxes, queued cues,
 * focus, cached templates and the running banner.
 */
public class Session {
    public Fighter game;
    public Object[] layers = new Object[29];
    public short[] slotMap = new short[29];
    public int slotCount;
    public Vector hitboxPool = new Vector();
    public CueQueue cues = new CueQueue();
    /**
     * Starts at 1, and Main's focus command overwrites it.
     */
    public int focusState = 1;
    /**
     * Indexed by template id, so an id outside 0 to 31 throws.
     */
    public Template[] templates = new Template[32];
    public byte kind;
    public Projectile banner;
    public int bannerPos;
    public int bannerLoops;

    public Session(Fighter game) {
        this.game = game;
    }
}
