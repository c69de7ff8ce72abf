import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The start, and the stand-in for the phone: standard input is its keypad and clock, and standard
 * output its screen and sound, one status line a line read (with the queued sound cues) and a line
 * of the shown labels when the screen was redrawn.
 *
 * Usage: java -jar target/program.jar MODE [SYNC]
 */
public final class Main {
    public static void main(String[] args) throws IOException {
        Fighter game = new Fighter(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        game.syncMode = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Fighter.engine = new Engine();
        Fighter.engine.session = new Session(game);
        PlayerStateMachine screen = new PlayerStateMachine((byte) 0, game);
        screen.setUp();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // Stops at the end of input or when lifecycle reaches 6, and tearDown runs either way.
        while (screen.lifecycle != 6 && (line = in.readLine()) != null) {
            // Trimming and splitting on runs of spaces tolerate extra blanks.
            if (!run(screen, line.trim().split(" +"))) {
                System.out.println("error: cannot read \"" + line + "\"");
                // An unreadable line prints no status, and queued cues wait for the next line.
                continue;
            }
            System.out.println(status(screen));
            if (Fighter.engine.redraw) {
                Fighter.engine.redraw = false;
                System.out.println(labels(screen));
            }
        }
        screen.tearDown();
    }

    /** Runs one input line: press N, release N, tick MS, command N or focus N. */
    static boolean run(PlayerStateMachine screen, String[] words) {
        // Exactly two words, the second 1 to 9 digits, which keeps parseInt within int range.
        if (words.length != 2 || !words[1].matches("\\d{1,9}")) {
            return false;
        }
        int n = Integer.parseInt(words[1]);
        if (words[0].equals("press") || words[0].equals("release")) {
            screen.dispatchKey(n, words[0].equals("release"));
        } else if (words[0].equals("tick")) {
            screen.onEnterFrame();
            screen.updateFrame(0, n);
        } else if (words[0].equals("command")) {
            screen.handleCommand(n);
        } else if (words[0].equals("focus")) {
            Fighter.engine.session.focusState = n;
            screen.onIdle();
        } else {
            return false;
        }
        return true;
    }

    static String status(PlayerStateMachine screen) {
        Fighter p0 = screen.gameContext.moves[0].fighter;
        Fighter p1 = screen.gameContext.moves[1].fighter;
        StringBuffer out = new StringBuffer("phase " + screen.phase + " life " + p0.gauges[0].value + "/"
                + p1.gauges[0].value + " points " + p0.points + " combo " + p0.comboCount + " level "
                + p0.level + " time " + p0.score / 1000 + " prompt " + screen.prompt + " cues");
        CueQueue cues = Fighter.engine.session.cues;
        for (int i = 0; i < cues.count; i++) {
            out.append(' ').append(cues.ids[i]);
        }
        // Printing empties the queue, so each cue appears once.
        cues.count = 0;
        return out.toString();
    }

    /** Every shown label of the layout, the created panels under their channel's id, and the banner. */
    static String labels(PlayerStateMachine screen) {
        StringBuffer out = new StringBuffer();
        Object[] layout = screen.layout;
        for (int id = 0; id < layout.length; id++) {
            if (layout[id] instanceof Effect && ((Effect) layout[id]).shown) {
                label(out, String.valueOf(id), (Effect) layout[id]);
            }
        }
        // Panel channels 38 to 40, where createPanel adds children under 38 + i.
        for (int id = 38; id <= 40; id++) {
            // Child 0 is the layout's own; the ones after it were created by createPanel.
            Vector children = ((Channel) layout[id]).children;
            for (int j = 1; j < children.size(); j++) {
                label(out, String.valueOf(id), (Effect) children.elementAt(j));
            }
        }
        Session session = Fighter.engine.session;
        if (session.banner != null) {
            // Prints from the current letter, so the banner scrolls as bannerPos advances.
            out.append("banner=\"").append(session.banner.frames.substring(session.bannerPos)).append('"');
        }
        return out.toString().trim();
    }

    private static void label(StringBuffer out, String id, Effect e) {
        out.append(id).append("=\"").append(e.projectile == null ? "" : e.projectile.frames).append("\" ");
    }
}
