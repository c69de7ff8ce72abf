/**
 * A fighter's life.
 */
public class Gauge {
    /**
     * Starts at startValue. At zero or below, the round ends by KO.
     */
    public int value;
}
