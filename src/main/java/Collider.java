/**
 * Something the engine advances by the elapsed time of each frame.
 */
public interface Collider {
    /**
     * Fighter.register adds each collider once, so the engine's list holds no duplicates.
     */
    void advance(int elapsed);
}
