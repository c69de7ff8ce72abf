import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Base of a screen. setUp loads the layout resource layout<layoutId>.txt into layout, indexed by
 * element id; lifecycle is 3 while running, 2 while paused, 6 when leaving and 0 once torn down.
 */
public class StateMachine {
    public byte id;
    public int layoutId;
    public Object[] layout;
    public int lifecycle;
    public boolean exiting;

    public StateMachine(byte id, int layoutId) {
        this.id = id;
        this.layoutId = layoutId;
    }

    /**
     * Reads the layout. A line is "ID TYPE PARENT X Y W H [EXTRA]", ordered by id; EXTRA is a
     * Projectile's frames, a Hitbox's duration or a Binding's source id.
     */
    public void setUp() {
        Vector lines = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    StateMachine.class.getResourceAsStream("/layout" + layoutId + ".txt"), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.addElement(line.trim().split(" +"));
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The array is sized from the last line's id, so lines must be ordered by id with the
        // largest last; an empty file throws NoSuchElementException here.
        String[] last = (String[]) lines.lastElement();
        layout = new Object[Integer.parseInt(last[0]) + 1];
        Vector pool = Fighter.engine.session.hitboxPool;
        for (int i = 0; i < lines.size(); i++) {
            String[] p = (String[]) lines.elementAt(i);
            String type = p[1];
            String extra = p.length > 7 ? p[7] : null;
            Object element;
            if (type.equals("Projectile")) {
                element = new Projectile(extra);
            } else if (type.equals("Hitbox")) {
                // Reuses the pool's last hitbox when there is one, so every field below is reset
                // to drop state left from its previous use.
                Hitbox h = pool.isEmpty() ? new Hitbox() : (Hitbox) pool.remove(pool.size() - 1);
                h.duration = extra == null ? 0 : Integer.parseInt(extra);
                h.elapsed = 0;
                h.running = false;
                h.enabled = true;
                element = h;
            } else if (type.equals("Binding")) {
                Binding b = new Binding();
                // The source is looked up in the array being filled, so it must have a smaller id
                // than the binding; otherwise it is null.
                b.source = (Hitbox) layout[Integer.parseInt(extra)];
                element = b;
            } else {
                // Any type other than Entity or Channel becomes an Effect.
                Entity e = type.equals("Entity") ? new Entity() : type.equals("Channel") ? new Channel() : new Effect();
                Fighter.moveTo(Integer.parseInt(p[3]), Integer.parseInt(p[4]), e);
                Fighter.setSize(Integer.parseInt(p[5]), Integer.parseInt(p[6]), e);
                int parent = Integer.parseInt(p[2]);
                // A negative parent makes the element top-level; a parent must appear on an
                // earlier line, since its slot is read while still being filled.
                if (parent >= 0) {
                    Fighter.addChild((Channel) layout[parent], e);
                }
                element = e;
            }
            layout[Integer.parseInt(p[0])] = element;
        }
        lifecycle = 3;
    }

    public void tearDown() {
        layout = null;
        lifecycle = 0;
    }

    public boolean dispatchKey(int code, boolean released) {
        return false;
    }

    /**
     * Applies the bindings: mode 103 shows the sprite while its source hitbox runs.
     */
    public void onEnterFrame() {
        // Needs setUp first: after tearDown layout is null.
        for (int i = 0; i < layout.length; i++) {
            if (layout[i] instanceof Binding) {
                Binding b = (Binding) layout[i];
                if (b.mode == 103 && b.sprite != null) {
                    Fighter.setVisible(Fighter.isRunning(b.source), b.sprite);
                }
            }
        }
    }

    /**
     * Command 24 pauses or resumes, 40 leaves. Returns true for those.
     */
    public boolean handleCommand(int cmd) {
        if (cmd == 24) {
            // Only toggles between running and paused; in any other state the command is still
            // consumed but lifecycle stays unchanged.
            if (lifecycle == 3) {
                lifecycle = 2;
            } else if (lifecycle == 2) {
                lifecycle = 3;
            }
            return true;
        }
        if (cmd == 40) {
            lifecycle = 6;
            return true;
        }
        return false;
    }

    public void onIdle() {
    }

    public void updateFrame(int pending, int elapsed) {
        // Every collider advances by the full elapsed time; pending is not used here.
        Vector colliders = Fighter.engine.colliders;
        for (int i = 0; i < colliders.size(); i++) {
            ((Collider) colliders.elementAt(i)).advance(elapsed);
        }
    }
}
