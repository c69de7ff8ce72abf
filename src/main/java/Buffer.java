/**
 * A fighter's input record: a ring of 40 entries, counts per move type, and the oldest and newest
 * entries still waiting to start (-1 when none).
 */
public class Buffer {
    public Entry[] entries = new Entry[40];
    public int[] counts = new int[10];
    public int cursor;
    /**
     * Counts empty ring slots. startMove lowers it, consumeHead raises it, and zero means full.
     */
    public int free = 40;
    public int head = -1;
    public int tail = -1;

    public Buffer() {
        for (int i = 0; i < 40; i++) {
            entries[i] = new Entry();
        }
    }
}
