/**
 * Sound cues queued for playing, in order.
 */
public class CueQueue {
    /**
     * Holds at most 64 cues, and playCue drops any more once full.
     */
    public byte[] ids = new byte[64];
    public int count;
}
