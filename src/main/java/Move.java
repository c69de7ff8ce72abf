/**
 * A slot of the match: the fighter in it, its side of the stage and the events its last steps
 * raised for the screen.
 */
public class Move {
    public Fighter fighter;
    public Fighter game;
    public int side;
    public boolean mirrored;
    public int lockState;
    /**
     * Indexed by event number. The highest index stepping sets is 16.
     */
    public boolean[] events = new boolean[18];

    public Move(Fighter game, Fighter fighter, int side) {
        this.game = game;
        this.fighter = fighter;
        this.side = side;
    }
}
