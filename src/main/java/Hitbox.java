/**
 * A timer that runs, while enabled, until elapsed reaches duration. Prompts and bindings follow it.
 */
public class Hitbox implements Collider {
    public int elapsed;
    public int duration;
    public boolean enabled = true;
    public boolean running;

    /**
     * Stops once elapsed reaches duration, so a zero duration stops on the first advance.
     */
    public void advance(int elapsed) {
        if (running && enabled) {
            this.elapsed += elapsed;
            if (this.elapsed >= duration) {
                running = false;
            }
        }
    }
}
