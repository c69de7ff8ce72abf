/**
 * A sprite template, cached by id in the session.
 */
public class Template {
    /**
     * Cache key in the session; stays 0 until assigned.
     */
    public int id;
}
