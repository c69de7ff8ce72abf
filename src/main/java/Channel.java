import java.util.Vector;

/**
 * An entity that holds child entities, in drawing order.
 */
public class Channel extends Entity {
    /**
     * Change through Fighter.addChild so each child's container field stays in step.
     */
    public Vector children = new Vector();
}
