/*
 * Holds both the match context and each player, with static helpers that run a match. Keys record
 * moves in a player's ring buffer and set a pending animation. stepLocal or stepSynced then
 * advances each player's clocks and animation, and a strike resolves on its second frame. Outcomes
 * are reported as flags in the slot's Move.events array, and endRound settles the round when life
 * or time runs out. The scene-graph and refresher helpers write values into Effect labels and set
 * engine.redraw, so the static engine must be assigned before any of them, or register, runs.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Both the match context (built by Fighter(mode): the mode, the two slots, the round count and
 * the match score) and each player in it (built by Fighter(game, offset)). The static members are
 * the game's rules and the helpers the match screen calls.
 */
public class Fighter {
    /**
     * Offset change of one step move; startPending clamps the offset to 0..STAGE.
     */
    static final int STEP = 10;
    static final int STAGE = 200;
    /**
     * Largest offset gap at which a strike lands and at which player 1 starts its automatic
     * strike.
     */
    static final int REACH = 40;
    static final int DAMAGE = 10;
    /**
     * Milliseconds after a hit before stepFighter resets comboCount to 0.
     */
    static final int COMBO_WINDOW = 600;
    static final int STUN = 500;
    /**
     * A jump sets velocity to this, and stepFighter lowers it by the elapsed milliseconds, so it
     * lasts 400 ms; low strikes miss while it is above 0.
     */
    static final int JUMP = 400;
    static final int SYNC_STEP = 50;

    /**
     * Must be set before register, refresh, setVisible, releaseHitbox or playBanner is called,
     * since they read it without a check.
     */
    public static Engine engine;

    // Match context
    public int mode;
    public int introState;
    public int syncMode;
    public boolean previewEnabled;
    public int targetScore;
    public Move[] moves;

    // Both: startValue, turn (round count / rank), lastIndex (last round / last hit type), score
    // (match score / fighter clock in ms), timer (sync remainder / combo window)
    public int startValue;
    public int turn;
    public int lastIndex;
    public int score;
    public int timer;

    // Player: status 0 not in play, 2 standing, 3 stance held, 4 waiting; mode is the round
    // result: 1 won by KO, 2 won on time, 3 draw, 5 lost.
    public int status;
    public Gauge[] gauges;
    public Buffer inputBuffer;
    public Animation[] effects;
    public Animation[] trails;
    public Animation[] effectTarget;
    public Animation animation;
    public Animation pendingAnimation;
    public Animation storedAnimation;
    public int points;
    public int comboCount;
    public int chain;
    public int misses;
    public int level;
    public int energy;
    public int offset;
    public int velocity;
    public boolean stunned;
    public int delay;
    public boolean locked;
    public boolean defeated;
    public boolean swapReady;
    public int swapCooldown;
    public int timeLeft;
    public int frame;

    public Fighter(int mode) {
        this.mode = mode;
        // Set before the slots are built because each player's constructor copies it into its
        // gauge.
        startValue = 100;
        targetScore = 60000;
        lastIndex = 2;
        // Player 0 starts at offset 60 on side 1 and player 1 at offset 140 on side 2, 80 apart,
        // which is outside REACH.
        moves = new Move[] {new Move(this, new Fighter(this, 60), 1), new Move(this, new Fighter(this, 140), 2)};
        if (mode == 4) {
            // Player 1 waits for its turn.
            moves[1].fighter.status = 4;
        }
    }

    /**
     * game must be the match context so that its startValue has been set.
     */
    public Fighter(Fighter game, int offset) {
        startValue = game.startValue;
        gauges = new Gauge[] {new Gauge()};
        gauges[0].value = startValue;
        inputBuffer = new Buffer();
        effects = new Animation[7];
        trails = new Animation[7];
        // Aliases effects, so spawnEffect on effectTarget fills the same array that stepFighter
        // ages and clears.
        effectTarget = effects;
        level = 1;
        energy = 10;
        // Fighter clock budget in ms; stepLocal ends the round when player 0's reaches 0.
        timeLeft = 130000;
        swapReady = true;
        lastIndex = -1;
        this.offset = offset;
    }

    // ---- Modes

    public static int playerCount(Fighter g) {
        // Modes 3 and 4 have two players; every other mode, including unknown ones, has one.
        return g.mode == 3 || g.mode == 4 ? 2 : 1;
    }

    public static int laneCount(PlayerStateMachine m) {
        return playerCount(m.gameContext);
    }

    public static boolean isTimed(Fighter g) {
        return g.mode == 2 || g.mode == 3;
    }

    public static boolean hasBonusPanel(Fighter g) {
        return g.mode == 0 || g.mode == 2 || g.mode == 3;
    }

    public static boolean hasOpponentPanel(Fighter g) {
        return g.mode == 3 || g.mode == 4;
    }

    /** True while player p is in the match but not yet in play: the start prompt. */
    public static boolean hasPlayerPanel(byte p, Fighter g) {
        // The p < playerCount test keeps player 1 out in one-player modes, where its status stays
        // 0 because it is never stepped.
        return p < playerCount(g) && g.moves[p].fighter.status == 0;
    }

    public static boolean isTagMode(Fighter g) {
        return g.mode == 4 || g.mode == 5;
    }

    /** Swaps the left and right keys (3 and 4, 11 and 13). */
    public static int mirrorKey(int c) {
        // Applying it twice gives back the key, and any other code passes unchanged.
        switch (c) {
            case 3:
                return 4;
            case 4:
                return 3;
            case 11:
                return 13;
            case 13:
                return 11;
            default:
                return c;
        }
    }

    // ---- Input

    /** Records move k in the fighter's buffer and makes it the pending move. */
    public static void startMove(int k, Fighter f) {
        // The ring uses cursor as the next write slot, head as the oldest waiting entry and tail
        // as the newest. Example from empty: recording move 2 at cursor 0 sets head 0, tail 0,
        // cursor 1, free 39.
        Buffer b = f.inputBuffer;
        // Only one move waits at a time, so a second key before the first starts drops the first
        // from the waiting range.
        if (f.pendingAnimation != null) {
            // The replaced move no longer waits.
            releaseAnimation(f.pendingAnimation);
            consumeHead(b);
        }
        Entry e = b.entries[b.cursor];
        e.move = k;
        e.time = f.score;
        // k indexes the ten counts, so it must be 0..9; a replaced move stays counted.
        b.counts[k]++;
        if (b.head == -1) {
            b.head = b.cursor;
        }
        b.tail = b.cursor;
        // Wraps modulo 40, so the 41st recording reuses entry 0.
        b.cursor = (b.cursor + 1) % b.entries.length;
        b.free--;
        f.pendingAnimation = new Animation(k, k, false);
    }

    /** A step starts at once, cancelling the move playing. */
    public static void beginStep(Move m) {
        startPending(m);
    }

    /** A strike starts at once when idle, else it waits until the current move ends. */
    public static void beginStrike(Move m) {
        // When not idle, only the flag is raised; stepFighter starts the pending strike when the
        // current move reaches frame 3.
        if (isIdle(m.fighter)) {
            startPending(m);
        }
        m.events[2] = true;
    }

    public static void jump(Fighter f) {
        // Only a grounded fighter can jump, so pressing again mid-air does not extend the jump.
        if (f.velocity == 0) {
            f.velocity = JUMP;
        }
    }

    public static void setStanceHeld(boolean held, Fighter f) {
        // Status 0 and 4 are left alone, so holding stance cannot bring a fighter into play;
        // status 3 is what blocks high strikes in resolveStrike.
        if (f.status == 2 || f.status == 3) {
            f.status = held ? 3 : 2;
        }
    }

    public static Animation createAnimation(Fighter f) {
        // The looping stance that isIdle counts as idle.
        return new Animation(4, 19, true);
    }

    public static Animation previewAnimation(Move m) {
        return m.fighter.pendingAnimation;
    }

    public static void releaseAnimation(Animation a) {
        // Only marks it; the object stays referenced where it was, for example in trails.
        a.finished = true;
    }

    /** Puts a new effect animation in the first empty slot of target. */
    public static void spawnEffect(int kind, int time, Animation[] target) {
        // When all seven slots are full, the effect is dropped.
        for (int i = 0; i < target.length; i++) {
            if (target[i] == null) {
                target[i] = new Animation(kind, time, false);
                return;
            }
        }
    }

    public static void setReady(boolean ready, Fighter f) {
        // Status 0 is turned back into 2, with a fresh stance, by the fighter's next step.
        f.status = ready ? 2 : 0;
    }

    public static void resetFighter(Fighter f) {
        f.defeated = false;
        f.turn = 0;
        // Only head and tail are cleared, so cursor, free and counts keep their values.
        f.inputBuffer.head = -1;
        f.inputBuffer.tail = -1;
        f.animation = createAnimation(f);
    }

    public static void applyScore(int s, Fighter f) {
        f.points = s;
    }

    /** Strikes thrown by player 0. */
    public static int pickCount(Fighter g) {
        int[] counts = g.moves[0].fighter.inputBuffer.counts;
        // Counts are taken when a key is recorded, so strikes that were replaced before starting
        // are included.
        return counts[2] + counts[3];
    }

    public static void resetEntry(Entry e) {
        e.move = 0;
        e.time = 0;
    }

    private static boolean isIdle(Fighter f) {
        // A null animation counts as idle too, as before the first step.
        return f.animation == null || f.animation.type == 4;
    }

    /** The oldest waiting entry stops waiting. */
    private static void consumeHead(Buffer b) {
        // With a single waiting entry (head equals tail), the range becomes empty as -1 and -1.
        b.free++;
        if (b.head == b.tail) {
            b.head = -1;
            b.tail = -1;
        } else {
            b.head = (b.head + 1) % b.entries.length;
        }
    }

    /** The pending move replaces the one playing; a step moves the fighter within the stage. */
    private static void startPending(Move m) {
        // Expects pendingAnimation to be non-null, since its type is read after the swap;
        // stepFighter checks this before calling. Example: at offset 5 a left step gives max(0,
        // -5) = 0, and at 195 a right step gives 200.
        Fighter f = m.fighter;
        if (f.animation != null) {
            releaseAnimation(f.animation);
        }
        f.animation = f.pendingAnimation;
        f.pendingAnimation = null;
        consumeHead(f.inputBuffer);
        if (f.animation.type == 0) {
            f.offset = Math.max(0, f.offset - STEP);
        } else if (f.animation.type == 1) {
            f.offset = Math.min(STAGE, f.offset + STEP);
        }
        m.events[1] = true;
        m.events[2] = true;
    }

    // ---- Stepping

    /**
     * Steps each player in play against the other slot's fighter, then ends the round when player
     * 0's time is up. In one-player modes moves[1] only stands.
     */
    public static void stepLocal(int elapsed, Fighter g) {
        Fighter p0 = g.moves[0].fighter;
        // The mode test stops stepping once the round has a result, including mid-loop: a KO by
        // player 0 means player 1 is not stepped in that frame.
        for (int i = 0; i < playerCount(g) && p0.mode == 0; i++) {
            stepFighter(elapsed, g.moves[i], g.moves[1 - i]);
        }
        // Because endRound gives player 0 a nonzero mode, this check fires once. Example: life 70
        // against 80 gives lead -10, so player 1 wins on time.
        if (p0.mode == 0 && p0.timeLeft <= 0) {
            Fighter p1 = g.moves[1].fighter;
            int lead = p0.gauges[0].value - p1.gauges[0].value;
            endRound(g, lead > 0 ? p0 : p1, lead > 0 ? p1 : p0, lead == 0, false);
        }
    }

    /** Steps in whole 50 ms steps, as a networked peer would, keeping the rest in g.timer. */
    public static void stepSynced(int elapsed, Fighter g) {
        // Example: a remainder of 30 plus 75 ms is 105, which runs two 50 ms steps and keeps 5.
        // Frames under 50 ms only accumulate.
        g.timer += elapsed;
        while (g.timer >= SYNC_STEP) {
            g.timer -= SYNC_STEP;
            stepLocal(SYNC_STEP, g);
        }
    }

    private static void stepFighter(int elapsed, Move m, Move om) {
        Fighter f = m.fighter;
        Fighter o = om.fighter;
        boolean[] events = m.events;
        // score serves as the fighter's clock in ms, used for entry times, the goal flag and the
        // timer label.
        f.score += elapsed;
        f.timeLeft -= elapsed;
        if (f.status == 0) {
            f.status = 2;
            f.animation = createAnimation(f);
            events[1] = true;
        }
        if (f.stunned) {
            f.delay -= elapsed;
            if (f.delay <= 0) {
                f.stunned = false;
                f.delay = 0;
                events[6] = true;
            }
        }
        // lockState 1 while stunned keeps player 1's automatic strike from starting.
        m.lockState = f.stunned ? 1 : 0;
        f.velocity = Math.max(0, f.velocity - elapsed);
        // A block locks the fighter for a single step: the flag is cleared, and event 8 raised, on
        // its next step.
        if (f.locked) {
            f.locked = false;
            events[8] = true;
        }
        if (f.swapCooldown > 0) {
            f.swapCooldown -= elapsed;
            if (f.swapCooldown <= 0) {
                f.swapCooldown = 0;
                events[4] = true;
            }
        }
        // timer is the combo window that resolveStrike sets; when it runs out without a new hit,
        // the combo count drops to 0.
        if (f.timer > 0) {
            f.timer -= elapsed;
            if (f.timer <= 0) {
                f.timer = 0;
                f.comboCount = 0;
                events[9] = true;
            }
        }
        int goal = m.game.targetScore;
        // Fires only on the step that crosses the goal. Example: 59980 plus 50 gives 60030, so the
        // flag is raised once.
        if (f.score >= goal && f.score - elapsed < goal) {
            events[10] = true;
        }
        for (int i = 0; i < f.effects.length; i++) {
            // Each effect is released and cleared on its third step.
            if (f.effects[i] != null && ++f.effects[i].frameIndex >= 3) {
                releaseAnimation(f.effects[i]);
                f.effects[i] = null;
            }
        }
        Animation a = f.animation;
        if (a != null) {
            // A move plays frames 1, 2 and 3 on three steps: a strike resolves at 2 and the move
            // ends at 3. At 50 ms per step, a move lasts 150 ms.
            a.frameIndex++;
            if (a.looping) {
                // The stance cycles through frames 0 to 3 indefinitely.
                a.frameIndex %= 4;
            } else {
                if (a.frameIndex == 2 && (a.type == 2 || a.type == 3)) {
                    resolveStrike(m, om, a.type);
                }
                if (a.frameIndex >= 3) {
                    releaseAnimation(a);
                    // Shifts the seven trail slots up by one, dropping the oldest, so trails[0] is
                    // always the move just finished.
                    System.arraycopy(f.trails, 0, f.trails, 1, f.trails.length - 1);
                    f.trails[0] = a;
                    if (f.pendingAnimation != null) {
                        startPending(m);
                    } else {
                        f.animation = createAnimation(f);
                        events[1] = true;
                    }
                }
            }
        }
        // Side 1 when the fighter is left of or level with the opponent, else 2.
        m.side = f.offset <= o.offset ? 1 : 2;
        // No key drives player 1: standing idle within reach, it strikes high.
        if (m == m.game.moves[1] && f.status == 2 && m.lockState == 0 && isIdle(f)
                && Math.abs(f.offset - o.offset) <= REACH) {
            startMove(2, f);
            beginStrike(m);
        }
    }

    /**
     * Runs once per strike, at frame 2 of the attacker's animation.
     */
    private static void resolveStrike(Move m, Move om, int type) {
        Fighter f = m.fighter;
        Fighter o = om.fighter;
        boolean inReach = Math.abs(f.offset - o.offset) <= REACH;
        boolean blocked = inReach && type == 2 && o.status == 3;
        // A strike misses when out of reach, when a high strike meets a held stance, or when a low
        // strike meets a jump.
        if (!inReach || blocked || type == 3 && o.velocity > 0) {
            f.misses++;
            f.comboCount = 0;
            m.events[9] = true;
            if (blocked) {
                o.locked = true;
                om.events[7] = true;
            }
            return;
        }
        o.gauges[0].value -= DAMAGE;
        om.events[0] = true;
        f.comboCount++;
        // Every hit restarts the 600 ms window, so hits closer together than that keep the combo
        // growing.
        f.timer = COMBO_WINDOW;
        f.chain = Math.max(f.chain, f.comboCount);
        // Points grow with the combo: three straight hits give 10 + 20 + 30 = 60.
        f.points += 10 * f.comboCount;
        f.lastIndex = type;
        m.events[14] = true;
        m.events[9] = true;
        // Stun happens only at exactly 3; later hits in the same combo do not stun again.
        if (f.comboCount == 3) {
            m.events[12] = true;
            o.stunned = true;
            o.delay = STUN;
            om.events[5] = true;
        }
        // energy counts hits down from 10, so every tenth landed hit raises the level and refills
        // energy.
        if (--f.energy == 0) {
            f.level++;
            f.energy = 10;
            m.events[11] = true;
        }
        // With startValue 100 and DAMAGE 10, the tenth hit knocks out.
        if (o.gauges[0].value <= 0) {
            endRound(m.game, f, o, false, true);
        }
    }

    /** Sets the results and ranks, raises the round-end events and, in mode 5, readies the next round. */
    private static void endRound(Fighter g, Fighter winner, Fighter loser, boolean draw, boolean ko) {
        // In a draw, winner and loser are just the two fighters and both get result 3.
        if (draw) {
            winner.mode = 3;
            loser.mode = 3;
        } else {
            winner.mode = ko ? 1 : 2;
            // turn holds the rank: 1 for the winner and 2 for the loser.
            winner.turn = 1;
            loser.mode = 5;
            loser.turn = 2;
            // defeated is set only by a KO, so a loss on time does not lead to a replacement
            // below.
            loser.defeated = ko;
        }
        g.moves[0].events[3] = true;
        g.moves[1].events[3] = true;
        g.moves[0].events[16] = true;
        // The match score copies player 0's points, whoever won.
        g.score = g.moves[0].fighter.points;
        if (g.mode == 5) {
            g.turn++;
            if (g.moves[1].fighter.defeated) {
                // In mode 5 a knocked-out player 1 is replaced by a fresh fighter at offset 140
                // with a full gauge.
                g.moves[1].fighter = new Fighter(g, 140);
            }
        }
    }

    // ---- Scene graph

    public static Object findElement(int id, Object[] layout) {
        // id is the index into the layout array itself.
        return layout[id];
    }

    public static Hitbox findHitbox(Object[] layout, int id) {
        Hitbox h = (Hitbox) layout[id];
        // Registering makes the engine advance the hitbox every frame.
        register(h);
        return h;
    }

    public static void register(Collider c) {
        // The contains check keeps a collider from being listed twice and advanced twice per
        // frame.
        if (!engine.colliders.contains(c)) {
            engine.colliders.addElement(c);
        }
    }

    /**
     * Stops the hitbox, stops the engine advancing it, and returns it to the pool.
     */
    public static void releaseHitbox(Hitbox h, Vector pool) {
        h.running = false;
        engine.colliders.removeElement(h);
        pool.addElement(h);
    }

    public static boolean isRunning(Hitbox h) {
        return h.running;
    }

    public static void setVisible(boolean b, Entity e) {
        // Only an actual change requests a redraw.
        if (e.shown != b) {
            e.shown = b;
            refresh(e);
        }
    }

    public static void refresh(Entity e) {
        engine.redraw = true;
    }

    /** Moves child under parent; a null parent just takes it out of its container. */
    public static void addChild(Channel parent, Entity child) {
        // Leaving the old container first keeps each entity in one children vector. Re-adding a
        // child to its own parent moves it to the end, so it is drawn last.
        if (child.container != null) {
            child.container.children.removeElement(child);
        }
        child.container = parent;
        if (parent != null) {
            parent.children.addElement(child);
        }
    }

    public static Entity childAt(int i, Channel c) {
        return (Entity) c.children.elementAt(i);
    }

    public static Entity childOf(int i, Sprite s) {
        return childAt(i, s);
    }

    /** Puts b in a's place in a's container. */
    public static void linkEntity(Entity a, Entity b) {
        // a must be in a container, since c is dereferenced below.
        Channel c = a.container;
        // b is removed first, so indexOf(a) is read after any shift. If both share a container and
        // b came before a, a's index has already dropped by one.
        addChild(null, b);
        c.children.setElementAt(b, c.children.indexOf(a));
        b.container = c;
        a.container = null;
    }

    public static void attachTo(Sprite s, Entity e) {
        addChild(s, e);
    }

    public static void setSize(int w, int h, Entity e) {
        e.width = w;
        e.height = h;
    }

    public static void moveTo(int x, int y, Entity e) {
        e.posX = x;
        e.posY = y;
    }

    public static void placeSprite(int x, int y, Entity e) {
        moveTo(x, y, e);
    }

    public static void placeEffect(int align, int x, Effect e) {
        e.align = align;
        e.posX = x;
    }

    public static int positionOf(Entity e) {
        return e.posX;
    }

    /**
     * Without restart, the new animation continues from the sprite's current tick.
     */
    public static void setAnimation(Animation a, boolean restart, Sprite s) {
        s.animation = a;
        if (restart) {
            s.tick = 0;
        }
    }

    public static void updateSprite(Sprite s) {
        s.tick++;
    }

    public static void resetSprite(Sprite s) {
        s.tick = 0;
        // busy while its buffer has a waiting entry, and blocked when all 40 entries are in use
        // (free 0).
        s.busy = s.buffer.head != -1;
        s.blocked = s.buffer.free == 0;
    }

    public static void clearSprite(Sprite s) {
        s.tick = 0;
    }

    public static void destroySprite(Sprite s) {
        s.animation = null;
        s.buffer = null;
        s.template = null;
        s.children.removeAllElements();
    }

    public static void setProjectile(Projectile p, Effect e) {
        e.projectile = p;
        refresh(e);
    }

    public static void appendFrames(String s, Projectile p) {
        // Requests no redraw, so the caller must call refresh for the change to show.
        p.frames += s;
    }

    // ---- Session and resources

    public static void prepareSession(byte kind, Session s) {
        s.kind = kind;
        // Queued sound cues are dropped when a session is prepared.
        s.cues.count = 0;
    }

    /**
     * Clears from inclusive to exclusive, so from == to clears nothing.
     */
    public static void clearSlots(Object[] a, int from, int to) {
        for (int i = from; i < to; i++) {
            a[i] = null;
        }
    }

    public static void playCue(byte id, CueQueue q) {
        // At most 64 cues are held; later ones are dropped until count is reset.
        if (q.count < q.ids.length) {
            q.ids[q.count++] = id;
        }
    }

    public static Template loadTemplate(byte id, boolean cache, Session s) {
        // id indexes the 32-entry table, so it must be 0..31. Without cache, each call returns a
        // new template unless one was cached earlier.
        Template t = s.templates[id];
        if (t == null) {
            t = new Template();
            t.id = id;
            if (cache) {
                s.templates[id] = t;
            }
        }
        return t;
    }

    /** Line id (counted from 1) of the resource frames.txt. */
    public static String loadFrames(byte id) {
        // An id of 0 or less returns null, since no line is read, and so does an id past the last
        // line. An I/O failure becomes an unchecked exception.
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    Fighter.class.getResourceAsStream("/frames.txt"), "UTF-8"));
            String line = null;
            for (int i = 0; i < id; i++) {
                line = in.readLine();
            }
            in.close();
            return line;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void holdFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ---- The screen's refreshers

    /** A new panel copied from element id, added under panel channel 38 + i. */
    public static Effect createPanel(int i, int id, PlayerStateMachine m) {
        // The panel shares the source's Projectile object rather than copying its text.
        Effect source = (Effect) findElement(id, m.layout);
        Effect panel = new Effect();
        panel.align = source.align;
        setSize(source.width, source.height, panel);
        panel.projectile = source.projectile;
        addChild((Channel) findElement(38 + i, m.layout), panel);
        refresh(panel);
        return panel;
    }

    private static Fighter player(int i, PlayerStateMachine m) {
        return m.gameContext.moves[i].fighter;
    }

    private static void setText(int value, Effect e) {
        // A null label is skipped, so a screen without that label still refreshes. Each call sets
        // a new Projectile and requests a redraw.
        if (e != null) {
            setProjectile(new Projectile(value), e);
        }
    }

    public static void refreshScore(PlayerStateMachine m) {
        setText(player(0, m).points, m.pointsEffect);
    }

    public static void refreshTimer(PlayerStateMachine m) {
        // Milliseconds shown as whole seconds: 61500 shows 61.
        setText(player(0, m).score / 1000, m.timerEffect);
    }

    public static void refreshStatus(PlayerStateMachine m) {
        setText(player(0, m).level, m.levelEffect);
    }

    public static void updateHud(PlayerStateMachine m) {
        setText(player(0, m).chain, m.chainEffect);
        setText(player(0, m).energy, m.energyEffect);
    }

    public static void refreshMode(PlayerStateMachine m) {
        // turn counts rounds from 0, so the label shows 1 in the first round.
        setText(m.gameContext.turn + 1, m.roundEffect);
    }

    public static void refreshLane(byte i, PlayerStateMachine m) {
        // Player 0's life goes to gaugeEffect and player 1's to statusEffect.
        setText(player(i, m).gauges[0].value, i == 0 ? m.gaugeEffect : m.statusEffect);
    }

    /** The combo marker of player i is shown while a combo runs. */
    public static void refreshLaneInfo(byte i, PlayerStateMachine m) {
        Channel c = i == 0 ? m.comboMarker : m.opponentComboMarker;
        if (c != null) {
            // Shown from the second consecutive hit, since comboCount must exceed 1.
            setVisible(player(i, m).comboCount > 1, c);
        }
    }

    /** Lane i's sprites show player i's last finished moves. */
    public static void refreshSlot(byte i, PlayerStateMachine m) {
        for (int j = 0; j < 4; j++) {
            if (m.trailSprites[i][j] != null) {
                // Sprite j gets trail j, newest first; an empty trail slot gives the sprite a null
                // animation.
                m.trailSprites[i][j].animation = player(i, m).trails[j];
            }
        }
    }

    public static void updateLane(byte i, int elapsed, boolean action, PlayerStateMachine m) {
        // The sprites advance only on steps where action is true.
        for (int j = 0; j < 4 && action; j++) {
            if (m.trailSprites[i][j] != null) {
                updateSprite(m.trailSprites[i][j]);
            }
        }
    }

    public static void setLaneActive(byte i, boolean b, PlayerStateMachine m) {
        for (int j = 0; j < 4; j++) {
            if (m.frameSprites[i][j] != null) {
                setVisible(b, m.frameSprites[i][j]);
            }
        }
    }

    public static void setOverlayActive(boolean b, PlayerStateMachine m) {
        setVisible(b, m.overlayChannel);
    }

    /** Prompt 1 result, 2 and 4 player 0, 3 and 5 player 1, 6 throw, 7 hit marker. */
    private static Hitbox promptHitbox(int n, PlayerStateMachine m) {
        // Any other n, including 0, gives the hint hitbox.
        switch (n) {
            case 1:
                return m.resultHitbox;
            case 2:
            case 4:
                return m.promptHitboxes[0];
            case 3:
            case 5:
                return m.promptHitboxes[1];
            case 6:
                return m.throwHitbox;
            default:
                return m.hintHitbox;
        }
    }

    public static void showPrompt(byte n, PlayerStateMachine m) {
        Hitbox h = promptHitbox(n, m);
        // Showing restarts the hitbox from 0, even if it is already running.
        h.elapsed = 0;
        h.running = true;
        register(h);
        if (n >= 2 && n <= 5) {
            // Only the player prompts 2 to 5 are recorded as the current prompt.
            m.prompt = n;
        }
    }

    public static void closePrompt(byte n, PlayerStateMachine m) {
        promptHitbox(n, m).running = false;
        // m.prompt is cleared only when the prompt closed is the one recorded.
        if (m.prompt == n) {
            m.prompt = 0;
        }
    }

    public static void setMarker(int i, PlayerStateMachine m) {
        // Rows are 44 units apart: i = 2 puts the marker at 88, keeping its x.
        moveTo(m.hintMarker.posX, 44 * i, m.hintMarker);
        setVisible(false, m.hintMarker);
        m.hitConfirmed = true;
        showPrompt((byte) 7, m);
    }

    public static void showHint(boolean b, PlayerStateMachine m) {
        setVisible(b, m.hintMarker);
    }

    /**
     * With p, the banner shows a copy of p for loops passes; without, the running banner advances
     * one letter and ends after its passes.
     */
    public static void playBanner(int k, Projectile p, int loops, PlayerStateMachine m) {
        Session s = engine.session;
        if (p != null) {
            // The banner keeps its own Projectile, so later changes to p's frames field do not
            // reach it.
            s.banner = new Projectile(p);
            s.bannerPos = 0;
            s.bannerLoops = loops;
        } else if (s.banner == null) {
            return;
        } else if (++s.bannerPos >= s.banner.frames.length()) {
            s.bannerPos = 0;
            if (--s.bannerLoops <= 0) {
                s.banner = null;
            }
        }
        engine.redraw = true;
    }

    public static void clearInput(PlayerStateMachine m) {
        m.heldDirection = 0;
        m.directionHeld[0] = false;
        m.directionHeld[1] = false;
    }
}
