/**
 * A move or stance being played. Type 0 step left, 1 step right, 2 high strike, 3 low strike,
 * 4 stance.
 */
public class Animation {
    public int type;
    public int frameId;
    public boolean looping;
    /**
     * Counts steps played: non-looping moves end at 3, and looping ones wrap at 4.
     */
    public int frameIndex;
    public boolean finished;

    public Animation(int type, int frameId, boolean looping) {
        this.type = type;
        this.frameId = frameId;
        this.looping = looping;
    }
}
