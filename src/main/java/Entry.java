/**
 * One recorded move and the fighter's clock when it was keyed.
 */
public class Entry {
    public int move;
    /**
     * Copied from the fighter's score, its clock in milliseconds.
     */
    public int time;
}
