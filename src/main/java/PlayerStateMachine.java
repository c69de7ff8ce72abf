/**
 * Runs one match screen for a fighting game. The constructor sets default timers and flags, and
 * setUp then finds layout elements and builds sprites, panels and hitboxes according to
 * gameContext.mode. While phase is 3, dispatchKey sends keys to handlePress and handleRelease,
 * which start moves on the first move slot and track which step direction is held. Each tick,
 * updateFrame closes expired prompts, counts down phaseTimer to move between phases, steps the
 * game, and reacts to the per-move event flags before clearing them. tearDown undoes setUp, so
 * setUp must run before updateFrame or tearDown can use the sprites it creates.
 */
public final class PlayerStateMachine extends StateMachine {
    public Hitbox hintHitbox;
    public int lives;
    public Sprite pendingSprite;
    public Effect statusEffect;
    /**
     * Index 0 is built in setUp from player 0's input buffer. Index 1 is a separate sprite, the
     * same object as index 0 in mode 4, or null.
     */
    public Sprite[] bufferSprites = new Sprite[2];
    public Sprite[] flashSprites;
    public Fighter gameContext;
    /**
     * Filled only in mode 4, with five layout entities for each player. Hidden at round end except
     * the last one.
     */
    public Entity[][] frameSprites;
    public Effect timerEffect;
    /**
     * Counted down by the tick amount in updateFrame. Phase transitions run only on ticks where it
     * is zero or below.
     */
    public int phaseTimer;
    public Channel firstLaneChannel;
    /**
     * Milliseconds left before a held step direction repeats. Reset to 300 by each step press and
     * refilled by 30 after each repeat.
     */
    public int repeatDelay;
    /**
     * Phase 1 waits until this is 0 before play resumes.
     */
    public byte pendingAction;
    public Sprite previewSprite;
    public Hitbox guardHitbox;
    public Hitbox throwHitbox;
    public Sprite storedSprite;
    public boolean firstPlayerTurn;
    public Entity hintMarker;
    public boolean goalReached;
    public Effect roundEffect;
    /**
     * Score at which the timer panel was last refreshed, moved forward in steps of 1000.
     */
    public int lastTimerRefresh;
    /**
     * When set, the hint is shown again once the hint hitbox closes, and the flag is then cleared.
     */
    public boolean hitConfirmed;
    /**
     * Countdown before the HUD is updated after a launch. Starts at 250 and is refilled by 250
     * after each update.
     */
    public int hudDelay;
    /**
     * Index 0 tracks keys 3 and 11, index 1 tracks keys 4 and 13. Pressing a key sets its entry
     * and releasing it clears the entry.
     */
    public boolean[] directionHeld;
    public Effect pointsEffect;
    public boolean[] playerFlags;
    public Effect levelEffect;
    /**
     * Set by event 12 when a bonus panel exists, and cleared by the HUD countdown in updateFrame.
     */
    public boolean launched;
    public Channel comboMarker;
    public int strikeCount;
    public Projectile[] projectiles;
    public Effect secondChainEffect;
    public Effect wallEffect;
    public Hitbox finisherHitbox;
    public Effect chainEffect;
    /**
     * Key code of the step direction to repeat, or 0 for none. A press stores the raw code, while
     * a release that falls back to the other side stores 3 or 4.
     */
    public int heldDirection;
    /**
     * Four trail sprites per lane. Only the lanes counted by laneCount are filled.
     */
    public Sprite[][] trailSprites = new Sprite[2][4];
    /**
     * Index 0 times player 0's prompts (2 and 4) and index 1 times player 1's prompts (3 and 5).
     */
    public Hitbox[] promptHitboxes;
    public Sprite moveSprite;
    public Channel opponentComboMarker;
    public Effect gaugeEffect;
    public Effect dustEffect;
    /**
     * Set by event 11. While set, the next event 14 skips its combo cue and clears the flag.
     */
    public boolean rearmed;
    public Effect energyEffect;
    public Hitbox shadowHitbox;
    public Channel overlayChannel;
    public Effect announceEffect;
    /**
     * Phases used here: 0 start, 1 wait for pendingAction, 3 play, 4 round reset, 6 exit after
     * result, 7 wait for the announcement to be dismissed.
     */
    public byte phase;
    public Channel[] slotMarkers;
    /**
     * Id of the prompt currently open, or 0. updateFrame uses it to choose which prompt hitbox
     * decides when it closes.
     */
    public byte prompt;
    public Hitbox resultHitbox;

    public PlayerStateMachine(byte p, Fighter tower) {
        // Sets defaults only. No layout element is looked up until setUp.
        super(p, 7);
        projectiles = new Projectile[8];
        promptHitboxes = new Hitbox[2];
        flashSprites = new Sprite[2];
        slotMarkers = new Channel[2];
        frameSprites = new Entity[2][5];
        playerFlags = new boolean[2];
        directionHeld = new boolean[2];
        gameContext = tower;
        // Same value that the HUD countdown is refilled to in updateFrame.
        hudDelay = 250;
        prompt = 0;
        lives = 5;
        repeatDelay = 300;
        // Starting at -1000 means the first timer refresh in updateFrame comes as soon as the
        // score exceeds 0, since score minus -1000 must exceed 1000.
        lastTimerRefresh = -1000;
        heldDirection = 0;
        firstPlayerTurn = true;
        pendingAction = 0;
        phase = 0;
        for (int i = 0; i < 2; ++i) {
            playerFlags[i] = false;
        }
        // Only mode 5 keeps its intro state across construction. Every other mode starts with
        // intro state 0.
        boolean keepIntro = gameContext.mode == 5;
        if (!keepIntro) {
            gameContext.introState = 0;
        }
        for (int i = 0; i < 2; ++i) {
            directionHeld[i] = false;
        }
    }

    /**
     * Returns true when the release was consumed here. Otherwise it forwards to the base
     * dispatcher with released set to true.
     */
    private boolean handleRelease(int code) {
        // Releasing the key that is the current held direction drops it. The code below may set it
        // again from the other held direction.
        if (code == heldDirection) {
            heldDirection = 0;
        }
        // Keys 3/11 and 4/13 are the two step directions
        if (code == 3 || code == 11 || code == 4 || code == 13) {
            // The surrounding test guarantees the switch sets side to 0 or 1. The starting 2 is
            // only a placeholder before the switch.
            int side = 2;
            switch (code) {
                case 3:
                case 11:
                    side = 0;
                    break;
                case 4:
                case 13:
                    side = 1;
                    break;
                default:
                    break;
            }
            directionHeld[side] = false;
            int other = side == 1 ? 0 : 1;
            // The other direction is still held, so it becomes the held direction
            if (directionHeld[other]) {
                // The fallback is stored as 3 or 4, never 11 or 13, so repeats in updateFrame use
                // those two codes.
                heldDirection = other == 1 ? 4 : 3;
            }
            // side was just cleared, so this holds exactly when the other side is also up, and no
            // direction remains held.
            if (!directionHeld[other] && !directionHeld[side]) {
                heldDirection = 0;
            }
        }

        // Only the first move slot is driven by keys. Releases act only while its lockState is 0.
        Move slot = gameContext.moves[0];
        boolean handled = false;
        if (slot.lockState == 0) {
            // The mirrored flag was set by the last press in handlePress, so a release is mapped
            // the same way as the press before it.
            int mappedCode = slot.mirrored ? Fighter.mirrorKey(code) : code;
            switch (mappedCode) {
                case 2:
                case 15:
                    Fighter.setStanceHeld(false, slot.fighter);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (handled) {
            return true;
        }
        return super.dispatchKey(code, true);
    }

    /**
     * Tracks held step directions first, then maps the key onto the first move slot. Keys that
     * start no move go to the base dispatcher.
     */
    private boolean handlePress(int code) {
        // Keys 3/11 and 4/13 are the two step directions
        if (code == 3 || code == 11 || code == 4 || code == 13) {
            // Pressing a step direction restarts the 300 countdown after which updateFrame starts
            // repeating it.
            heldDirection = code;
            repeatDelay = 300;
            int side = 2;
            switch (code) {
                case 3:
                case 11:
                    side = 0;
                    break;
                case 4:
                case 13:
                    side = 1;
                    break;
                default:
                    break;
            }
            directionHeld[side] = true;
            int other = side == 1 ? 0 : 1;
            // Both directions held at once cancel each other
            if (directionHeld[other]) {
                // Consumes the press without starting a step, so pressing the opposite direction
                // while one is held only stops movement.
                heldDirection = 0;
                return true;
            }
        }

        Move slot = gameContext.moves[0];
        boolean handled = false;
        // Moves start only when the slot is unlocked and the fighter's status is 2 or 3. The
        // held-direction repeat in updateFrame checks the same two conditions.
        if (slot.lockState == 0 && (slot.fighter.status == 2 || slot.fighter.status == 3)) {
            // Mirroring is recomputed on every press from side 2, and handleRelease and the repeat
            // reuse this stored value.
            slot.mirrored = slot.side == 2;

            int mappedCode = slot.mirrored ? Fighter.mirrorKey(code) : code;
            switch (mappedCode) {
                case 1:
                case 9:
                    Fighter.jump(slot.fighter);
                    handled = true;
                    break;
                case 2:
                case 15:
                    Fighter.setStanceHeld(true, slot.fighter);
                    handled = true;
                    break;
                case 3:
                case 11:
                    Fighter.startMove(0, slot.fighter);
                    Fighter.beginStep(slot);
                    handled = true;
                    break;
                case 4:
                case 13:
                    Fighter.startMove(1, slot.fighter);
                    Fighter.beginStep(slot);
                    handled = true;
                    break;
                case 7:
                    // The swap is skipped for side 3 and in mode 4, but key 7 is still reported as
                    // consumed.
                    if (slot.side != 3) {
                        if (slot.game.mode != 4) {
                            Fighter atk = slot.fighter;
                            // Swap the current and the stored animation
                            if (atk.swapReady) {
                                // The first swap creates a fresh animation and stores the current
                                // one. Later swaps exchange the two.
                                if (atk.storedAnimation == null) {
                                    atk.storedAnimation = atk.animation;
                                    atk.animation = Fighter.createAnimation(atk);
                                } else {
                                    Animation tmp = atk.storedAnimation;
                                    atk.storedAnimation = atk.animation;
                                    atk.animation = tmp;
                                }
                                // Whatever lands in storage is reset to type 4, frame 19, not
                                // looping, not finished and at frame 0.
                                atk.storedAnimation.type = 4;
                                atk.storedAnimation.frameId = 19;
                                atk.storedAnimation.looping = false;
                                atk.storedAnimation.finished = false;
                                atk.storedAnimation.frameIndex = 0;
                                Fighter.spawnEffect(5, atk.score, atk.effectTarget);
                                Fighter.spawnEffect(2, atk.score, atk.effectTarget);
                                // Clearing swapReady blocks further swaps. Within this class only
                                // the phase 4 round reset sets it true again.
                                atk.swapCooldown = 500;
                                atk.swapReady = false;
                            }
                        }
                    }
                    handled = true;
                    break;
                case 8:
                case 16:
                case 17:
                    // Codes 8, 16 and 17 start move 3, and codes 10, 12, 14, 18 and 20 start move
                    // 2. Both mark event 13.
                    Fighter.startMove(3, slot.fighter);
                    Fighter.beginStrike(slot);
                    // updateFrame reads this flag and then clears the move and preview sprites.
                    slot.events[13] = true;
                    handled = true;
                    break;
                case 10:
                case 12:
                case 14:
                case 18:
                case 20:
                    Fighter.startMove(2, slot.fighter);
                    Fighter.beginStrike(slot);
                    slot.events[13] = true;
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (handled) {
            return true;
        }
        // Keys not consumed here reach the base dispatcher as presses.
        return super.dispatchKey(code, false);
    }

    @Override
    public final void setUp() {
        Session session = Fighter.engine.session;
        // The session is prepared before the base setUp runs.
        Fighter.prepareSession((byte) 4, session);
        super.setUp();

        // Slots 0 to 28 are cleared, and each slotMap entry that is 0 is mapped to its own index.
        // tearDown undoes this by zeroing entries equal to their index. For example, slotMap[5] of
        // 0 becomes 5 here and goes back to 0 in tearDown.
        Fighter.clearSlots(session.layers, 0, 29);
        session.slotCount = 0;
        for (short s = 0; s < 29; s++) {
            if (session.slotMap[s] == 0) {
                session.slotMap[s] = s;
            }
        }
        Fighter.clearInput(this);
        // In mode 5, intro state 1 advances to 2. State 2 then makes phase 0 go straight to the
        // phase 4 round reset, and it skips the preview and slot refreshes below.
        if (gameContext.mode == 5) {
            if (gameContext.introState == 1) {
                gameContext.introState = 2;
            }
        }
        Channel mainChannel = (Channel) Fighter.findElement(1, layout);
        Channel sideChannel = (Channel) Fighter.findElement(6, layout);
        comboMarker = (Channel) Fighter.findElement(76, layout);
        if (gameContext.mode != 3) {
            Fighter.setVisible(false, (Entity) Fighter.findElement(5, layout));
        }
        pointsEffect = (Effect) Fighter.findElement(37, layout);
        announceEffect = (Effect) Fighter.findElement(72, layout);
        throwHitbox = Fighter.findHitbox(layout, 73);
        Fighter.setVisible(false, announceEffect);
        levelEffect = (Effect) Fighter.findElement(44, layout);
        // Elements 11 to 18 fill projectiles. updateFrame uses index 0 for the result announcement
        // and index 1 plus the turn for the round banner.
        for (int i = 0; i < 8; ++i) {
            projectiles[i] = (Projectile) Fighter.findElement(11 + i, layout);
        }
        hintHitbox = Fighter.findHitbox(layout, 97);
        // Counts the panels created, which decides how many layout channels starting at 38 are
        // shown below.
        int panelCount = 0;
        // Mode 4 has two chain panels. The first and its neighbour are aligned 2, the second and
        // its neighbour 0, and each is refreshed only when its alignment changes.
        if (gameContext.mode == 4) {
            chainEffect = Fighter.createPanel(0, 49, this);
            if (chainEffect.align != 2) {
                chainEffect.align = 2;
                Fighter.refresh(chainEffect);
            }
            Effect leftPanel = (Effect) Fighter.findElement(41, layout);
            if (leftPanel.align != 2) {
                leftPanel.align = 2;
                Fighter.refresh(leftPanel);
            }
            secondChainEffect = Fighter.createPanel(1, 49, this);
            if (secondChainEffect.align != 0) {
                secondChainEffect.align = 0;
                Fighter.refresh(secondChainEffect);
            }
            Effect rightPanel = (Effect) Fighter.findElement(43, layout);
            if (rightPanel.align != 0) {
                rightPanel.align = 0;
                Fighter.refresh(rightPanel);
            }
            panelCount = 2;
            Effect bannerEffect = (Effect) Fighter.findElement(65, layout);
            Fighter.setProjectile(new Projectile((Projectile) Fighter.findElement(51, layout)), bannerEffect);
            wallEffect = (Effect) Fighter.findElement(57, layout);
            dustEffect = (Effect) Fighter.findElement(55, layout);
            // The loop runs once per player from playerCount, while the array holds two rows.
            for (int i = 0; i < Fighter.playerCount(gameContext); ++i) {
                for (int j = 0; j < 5; ++j) {
                    // Player 0 uses elements 58 to 62 and player 1 uses 63 to 67.
                    frameSprites[i][j] = (Entity) Fighter.findElement(58 + i * 5 + j, layout);
                }
            }
            // Elements 112 to 116 are shown in mode 4.
            for (int i = 0; i < 5; ++i) {
                Fighter.setVisible(true, (Entity) Fighter.findElement(112 + i, layout));
            }
        } else {
            // Outside mode 4, panels are added in order: bonus, timer, level, energy. For example,
            // a timed mode 0 game with a bonus panel gets chain 0, timer 1, level 2 and energy 3,
            // so panelCount is 4 and channels 38 to 41 are shown.
            if (Fighter.hasBonusPanel(gameContext)) {
                if (gameContext.mode == 3) {
                    // Mode 3 reuses layout element 54 for the chain panel and does not count it as
                    // a created panel.
                    chainEffect = (Effect) Fighter.findElement(54, layout);
                } else {
                    chainEffect = Fighter.createPanel(0, 49, this);
                    panelCount = 1;
                }
            }
            if (Fighter.isTimed(gameContext)) {
                timerEffect = Fighter.createPanel(panelCount, 50, this);
                Fighter.refreshTimer(this);
                ++panelCount;
            }
            if (gameContext.mode == 5) {
                levelEffect = Fighter.createPanel(panelCount, 48, this);
                ++panelCount;
            }
            if (gameContext.mode == 2 || gameContext.mode == 0) {
                levelEffect = Fighter.createPanel(panelCount, 47, this);
                ++panelCount;
                if (gameContext.mode == 0) {
                    energyEffect = Fighter.createPanel(panelCount, 52, this);
                    ++panelCount;
                }
            }
        }
        // In modes 4 and 3, each shown panel channel is moved to y 291. The first channel is
        // shifted 179 to the right and has its first child hidden and its second shown.
        for (int i = 0; i < panelCount; ++i) {
            Channel panelChannel = (Channel) Fighter.findElement(38 + i, layout);
            Fighter.setVisible(true, panelChannel);
            if (gameContext.mode != 4 && gameContext.mode != 3) continue;
            Fighter.moveTo(panelChannel.posX + (i == 0 ? 179 : 0), 291, panelChannel);
            if (i != 0) continue;
            Fighter.setVisible(false, Fighter.childAt(0, panelChannel));
            Fighter.setVisible(true, Fighter.childAt(1, panelChannel));
        }
        statusEffect = (Effect) Fighter.findElement(10, layout);
        if (Fighter.hasOpponentPanel(gameContext)) {
            Fighter.setVisible(true, statusEffect);
            if (gameContext.mode == 4) {
                // In mode 4 the status effect is placed and then hidden together with element 56,
                // so the opponent panel is not left visible.
                Fighter.placeEffect(3, Fighter.positionOf(statusEffect), statusEffect);
                Fighter.setVisible(false, (Effect) Fighter.findElement(56, layout));
                Fighter.setVisible(false, statusEffect);
            }
        } else {
            Fighter.setVisible(false, statusEffect);
        }
        shadowHitbox = Fighter.findHitbox(layout, 30);
        // The shadow hitbox stays in the layout in mode 3 but is disabled.
        if (gameContext.mode == 3) {
            shadowHitbox.enabled = false;
        }
        hintMarker = (Entity) Fighter.findElement(34, layout);
        Fighter.setVisible(false, hintMarker);
        overlayChannel = (Channel) Fighter.findElement(33, layout);
        // For each of the two players, a sprite is sized to layout channel 35 plus the index and
        // linked to it. The binding at 31 plus the index is then pointed at that sprite with mode
        // 103 and zero offsets. tearDown relinks and drops these sprites.
        for (int i = 0; i < 2; ++i) {
            Entity entity = (Channel) Fighter.findElement(35 + i, layout);
            flashSprites[i] = new Sprite(1);
            Fighter.setSize(entity.width, entity.height, flashSprites[i]);
            Fighter.linkEntity(entity, flashSprites[i]);
            Fighter.attachTo(flashSprites[i], entity);
            Fighter.setVisible(false, flashSprites[i]);
            promptHitboxes[i] = Fighter.findHitbox(layout, 28 + i);
            Binding binding = (Binding) Fighter.findElement(31 + i, layout);
            binding.sprite = flashSprites[i];
            binding.mode = 103;
            binding.offsetX = 0;
            binding.offsetY = 0;
        }
        // If player 0 has a panel, prompt 2 opens. Otherwise player 1's panel opens prompt 3.
        boolean firstPlayerPanel = Fighter.hasPlayerPanel((byte) 0, gameContext);
        if (firstPlayerPanel || Fighter.hasPlayerPanel((byte) 1, gameContext)) {
            byte state;
            Fighter.setOverlayActive(true, this);
            if (firstPlayerPanel) {
                state = 2;
            } else {
                state = 3;
            }
            Fighter.showPrompt(state, this);
            // Player 0's prompt follows promptHitboxes[0] and player 1's follows [1]. Setting
            // elapsed to 200 meets the threshold updateFrame checks, so the prompt can close as
            // soon as that hitbox stops running.
            promptHitboxes[firstPlayerPanel ? 0 : 1].elapsed = 200;
        }
        // Template 31 is used only for the first buffer sprite. Template 29, loaded below, is
        // shared by the pending, preview, move, stored and trail sprites.
        Template template = Fighter.loadTemplate((byte) 31, true, session);
        bufferSprites[0] = new Sprite(gameContext.moves[0].fighter.inputBuffer, template, true, 2);
        Fighter.addChild(mainChannel, bufferSprites[0]);
        resultHitbox = (Hitbox) Fighter.findElement(24, layout);
        Template template2 = Fighter.loadTemplate((byte) 29, true, session);
        // The guard hitbox exists only in mode 3 and the finisher only in mode 4. tearDown
        // releases each only when it is not null.
        if (gameContext.mode == 3) {
            guardHitbox = (Hitbox) Fighter.findElement(111, layout);
            Fighter.register(guardHitbox);
        }
        if (gameContext.mode == 4) {
            finisherHitbox = (Hitbox) Fighter.findElement(68, layout);
            Fighter.register(finisherHitbox);
            Effect scoreEffect = (Effect) Fighter.findElement(69, layout);
            Fighter.setProjectile(new Projectile(gameContext.startValue), scoreEffect);
        }
        if (Fighter.hasOpponentPanel(gameContext)) {
            // Mode 5 has no second buffer sprite and mode 4 shares the first. Other modes build a
            // second one from player 1's input buffer.
            if (gameContext.mode != 5) {
                if (gameContext.mode == 4) {
                    bufferSprites[1] = bufferSprites[0];
                } else {
                    Template template3 = Fighter.loadTemplate((byte) 30, true, session);
                    bufferSprites[1] = new Sprite(gameContext.moves[1].fighter.inputBuffer, template3, 2);
                    Fighter.addChild(sideChannel, bufferSprites[1]);
                }
            }
        }
        pendingSprite = new Sprite(template2, 3, 0);
        Fighter.addChild(mainChannel, pendingSprite);
        // The pending sprite is shown only in mode 4, while player 1's fighter has status 4.
        if (gameContext.mode == 4 && gameContext.moves[1].fighter.status == 4) {
            Fighter.setAnimation(gameContext.moves[1].fighter.pendingAnimation, true, pendingSprite);
            Fighter.updateSprite(pendingSprite);
        } else {
            Fighter.setVisible(false, pendingSprite);
        }
        previewSprite = new Sprite(template2, 3, 0);
        Fighter.addChild(mainChannel, previewSprite);
        moveSprite = new Sprite(template2, 0, 0);
        Fighter.addChild(mainChannel, moveSprite);
        // The move sprite gets the current animation only when one exists and has not finished.
        // The preview also requires previewEnabled and an intro state other than 2.
        Animation anim = gameContext.moves[0].fighter.animation;
        boolean hasAnimation = anim != null && !anim.finished;
        if (hasAnimation) {
            Fighter.setAnimation(anim, false, moveSprite);
            Fighter.updateSprite(moveSprite);
        }
        if (gameContext.previewEnabled) {
            if (gameContext.introState != 2 && hasAnimation) {
                Fighter.setAnimation(Fighter.previewAnimation(gameContext.moves[0]), true, previewSprite);
                Fighter.updateSprite(previewSprite);
            } else {
                Fighter.setVisible(false, previewSprite);
            }
        } else {
            Fighter.setVisible(false, previewSprite);
        }
        Channel storedChannel = (Channel) Fighter.findElement(9, layout);
        storedSprite = new Sprite(template2, 0);
        Fighter.addChild(storedChannel, storedSprite);
        // The stored sprite stays hidden until a stored animation exists. Event 4 in updateFrame
        // sets it later.
        anim = gameContext.moves[0].fighter.storedAnimation;
        if (anim == null) {
            Fighter.setVisible(false, storedSprite);
        } else {
            Fighter.setAnimation(anim, false, storedSprite);
        }

        // Trail sprites are placed at y offsets from j: 0 and 1 give 0 and 55, then each further
        // step adds 44, so 2 gives 99 and 3 gives 143.
        int laneCount = Fighter.laneCount(this);
        for (int i = 0; i < 2; ++i) {
            slotMarkers[i] = (Channel) Fighter.findElement(26 + i, layout);
        }
        for (int i = 0; i < laneCount; ++i) {
            Channel laneChannel = (Channel) Fighter.findElement(7 + i, layout);
            for (int j = 0; j < 4; ++j) {
                trailSprites[i][j] = new Sprite(template2, 0);
                Fighter.addChild(laneChannel, trailSprites[i][j]);
                int step = j <= 1 ? j * 55 : 55 + (j - 1) * 44;
                Fighter.placeSprite(0, step, trailSprites[i][j]);
            }
            if (gameContext.introState != 2) {
                Fighter.refreshSlot((byte) i, this);
            }
        }
        // Slot marker 0 follows whether the first trail sprite got an animation. Marker 1 follows
        // the stored sprite, and is always shown in mode 4.
        boolean hasTrail = trailSprites[0][0].animation != null;
        Fighter.setVisible(hasTrail, slotMarkers[0]);
        boolean hasStored = storedSprite.animation != null || gameContext.mode == 4;
        Fighter.setVisible(hasStored, slotMarkers[1]);

        firstLaneChannel = (Channel) Fighter.findElement(7, layout);
        gaugeEffect = (Effect) Fighter.findElement(78, layout);
        opponentComboMarker = (Channel) Fighter.findElement(77, layout);
        roundEffect = (Effect) Fighter.findElement(70, layout);
        if (gameContext.mode == 3) {
            Fighter.refreshLaneInfo((byte) 0, this);
            Fighter.refreshLaneInfo((byte) 1, this);
        }
        // In mode 4, strikeCount is 0 while player 0's score is 0 and comes from pickCount
        // otherwise. The lane of the player whose turn it is gets activated.
        if (gameContext.mode == 4) {
            strikeCount = gameContext.moves[0].fighter.score == 0 ? 0 : Fighter.pickCount(gameContext);
            firstPlayerTurn = gameContext.turn == 0;
            Fighter.setLaneActive((byte) gameContext.turn, true, this);
        }
        if (gameContext.mode == 5) {
            Fighter.refreshMode(this);
        }

        Fighter.refreshScore(this);
        Fighter.refreshStatus(this);
        // Mode 4 refreshes lanes elsewhere, mode 3 refreshes both lanes, and the other modes
        // refresh lane 0 only.
        if (gameContext.mode != 4) {
            Fighter.refreshLane((byte) 0, this);
        }
        if (gameContext.mode == 3) {
            Fighter.refreshLane((byte) 1, this);
        }
    }

    @Override
    public final void tearDown() {
        Session session = Fighter.engine.session;
        Fighter.clearSlots(session.layers, 0, 29);
        session.slotCount = 0;
        // Reverses the identity mapping that setUp wrote for slots 0 to 28.
        for (short s = 0; s < 29; ++s) {
            if (session.slotMap[s] != s) continue;
            session.slotMap[s] = 0;
        }
        // The guard keys on the first buffer sprite, which is nulled below. A second tearDown, or
        // one without a prior setUp, therefore releases nothing.
        if (bufferSprites[0] != null) {
            Fighter.releaseHitbox(resultHitbox, Fighter.engine.session.hitboxPool);
            for (int i = 0; i < 2; ++i) {
                Fighter.linkEntity(flashSprites[i], Fighter.childOf(0, flashSprites[i]));
                flashSprites[i] = null;
                Fighter.releaseHitbox(promptHitboxes[i], Fighter.engine.session.hitboxPool);
            }
            Fighter.releaseHitbox(shadowHitbox, Fighter.engine.session.hitboxPool);
            Fighter.addChild(null, bufferSprites[0]);
            Fighter.destroySprite(bufferSprites[0]);
            bufferSprites[0] = null;
            // Only mode 3 detaches and destroys the second buffer sprite here. The reference is
            // cleared just after in every mode, including mode 4, where it was the first sprite.
            if (gameContext.mode == 3) {
                Fighter.addChild(null, bufferSprites[1]);
                Fighter.destroySprite(bufferSprites[1]);
                bufferSprites[1] = null;
            }
            bufferSprites[1] = null;
            Fighter.addChild(null, moveSprite);
            moveSprite = null;
            Fighter.addChild(null, storedSprite);
            storedSprite = null;
            Fighter.addChild(null, previewSprite);
            previewSprite = null;
            Fighter.addChild(null, pendingSprite);
            pendingSprite = null;
            // The lane count is recomputed and must match the one used in setUp for every created
            // trail sprite to be detached.
            int laneCount = Fighter.laneCount(this);
            for (int i = 0; i < laneCount; ++i) {
                for (int j = 0; j < 4; ++j) {
                    Fighter.addChild(null, trailSprites[i][j]);
                    trailSprites[i][j] = null;
                }
            }
            Fighter.releaseHitbox(throwHitbox, Fighter.engine.session.hitboxPool);
            if (guardHitbox != null) {
                Fighter.releaseHitbox(guardHitbox, Fighter.engine.session.hitboxPool);
            }
            if (finisherHitbox != null) {
                Fighter.releaseHitbox(finisherHitbox, Fighter.engine.session.hitboxPool);
            }
            Fighter.releaseHitbox(hintHitbox, Fighter.engine.session.hitboxPool);
        }
        // The base tearDown runs last, after this class has released its own sprites and hitboxes.
        super.tearDown();
    }

    /**
     * Routes a key event. While playing, presses and releases are handled
     * here first; returns true when the key was consumed.
     */
    @Override
    public final boolean dispatchKey(int code, boolean released) {
        // Phase 3 is play. In every other phase, input is cleared and all keys go to the base
        // dispatcher, so no move starts and directionHeld is not changed.
        if (phase == 3) {
            return released ? handleRelease(code) : handlePress(code);
        }
        Fighter.clearInput(this);
        return super.dispatchKey(code, released);
    }

    @Override
    public final void onEnterFrame() {
        // Each entry into the frame replays banner 0 with no projectile. In mode 3, goalReached is
        // recomputed from player 0's score against the target, and only a reached goal refreshes
        // the timer and both lanes.
        super.onEnterFrame();
        Fighter.playBanner(0, null, 0, this);
        // This reads the mode through the engine session's game, not through gameContext.
        if (Fighter.engine.session.game.mode == 3) {
            goalReached = gameContext.moves[0].fighter.score >= gameContext.targetScore;
            if (goalReached) {
                Fighter.refreshTimer(this);
            }
            if (goalReached) {
                Fighter.refreshLane((byte) 0, this);
                Fighter.refreshLane((byte) 1, this);
            }
        }
    }

    /**
     * Handles the dismiss command and command 24 here and passes everything else to the base
     * class.
     */
    @Override
    public final boolean handleCommand(int cmd) {
        boolean handled = true;
        switch (cmd) {
            case 2: {
                // Dismissing the announcement in phase 7 finishes the round reset. It unblocks the
                // buffer sprite, clears the intro state, refreshes slot 0 and returns to play.
                // Command 2 is reported as handled even when nothing happens.
                if (phase == 7 && announceEffect.shown) {
                    Fighter.setVisible(false, announceEffect);
                    Fighter.setVisible(true, trailSprites[0][0].container);
                    Sprite bufferSprite = bufferSprites[0];
                    bufferSprite.busy = false;
                    bufferSprite.blocked = false;
                    gameContext.introState = 0;
                    Fighter.refreshSlot((byte) 0, this);
                    phase = 3;
                    Fighter.playBanner(0, null, 0, this);
                }
                break;
            }
            // In phase 6, command 24 is turned into 40, the same command the phase 6 countdown
            // sends when it expires.
            case 24: {
                if (phase == 6) {
                    cmd = 40;
                }
                handled = super.handleCommand(cmd);
                break;
            }
            default: {
                handled = super.handleCommand(cmd);
                break;
            }
        }
        return handled;
    }

    @Override
    public final void onIdle() {
        // With focusState 0, command 24 is sent instead of running the base idle logic.
        if (Fighter.engine.session.focusState == 0) {
            handleCommand(24);
            return;
        }
        super.onIdle();
    }

    @Override
    public final void updateFrame(int pending, int cmd) {
        // The screen runs its logic only while lifecycle is 3, 4 or 5. Outside that range only the
        // base updateFrame runs.
        if (lifecycle >= 3 && lifecycle < 6) {
            // Prompt closing is skipped in phase 0. Each prompt closes only when its hitbox has
            // stopped and has been shown at least its minimum time.
            if (phase != 0) {
                // Close a prompt once its hitbox has finished and was shown long enough
                if (prompt != 2 && prompt != 4) {
                    // Prompts 3 and 5 belong to player 1 and follow promptHitboxes[1]; prompts 2
                    // and 4 follow promptHitboxes[0].
                    if ((prompt == 3 || prompt == 5) && !Fighter.isRunning(promptHitboxes[1]) && promptHitboxes[1].elapsed >= 200) {
                        Fighter.closePrompt(prompt, this);
                    }
                } else if (!Fighter.isRunning(promptHitboxes[0]) && promptHitboxes[0].elapsed >= 200) {
                    Fighter.closePrompt(prompt, this);
                }
                // The hint closes after 1000, and a pending hitConfirmed shows the hint again.
                if (!Fighter.isRunning(hintHitbox) && hintHitbox.elapsed >= 1000) {
                    Fighter.closePrompt((byte) 7, this);

                    if (hitConfirmed) {
                        Fighter.showHint(true, this);
                        hitConfirmed = false;
                    }
                }
                // The result prompt 1 closes once its hitbox stops after at least 3000.
                if (!Fighter.isRunning(resultHitbox) && resultHitbox.elapsed >= 3000) {
                    Fighter.closePrompt((byte) 1, this);
                }
            }
            // The timer is only decremented while it is not negative, so it never goes below minus
            // one tick. For example, 5 with cmd 10 becomes -5 and then stays there.
            if (phaseTimer >= 0) {
                phaseTimer -= cmd;
            }
            boolean action = false;

            if (phaseTimer <= 0) {
                // 0: play, 1: wait, 2: leave the frame
                int followUp = 1;
                switch (phase) {
                    // In mode 5 with intro state 2, play is skipped and the round reset runs on
                    // the next expired tick. Otherwise play starts on this tick.
                    case 0:
                        if (gameContext.mode == 5 && gameContext.introState == 2) {
                            phase = 4;
                            break;
                        }
                        phase = 3;
                        followUp = 0;
                        break;
                    case 1:
                        if (pendingAction == 0) {
                            phase = 3;
                            followUp = 0;
                        }
                        break;
                    case 3:
                        followUp = 0;
                        break;
                    // Builds the round announcement from the current turn's banner frames, the
                    // frames loaded for id 13 and element 75, then resets player 0's fighter.
                    case 4: {
                        Fighter.setAnimation(null, false, storedSprite);
                        Fighter.setVisible(false, trailSprites[0][0].container);
                        Fighter.setVisible(false, slotMarkers[0]);
                        Fighter.playBanner(0, (Projectile) Fighter.findElement(74, layout), 2, this);
                        Projectile castProj = new Projectile();
                        Projectile explodeProj = new Projectile(Fighter.loadFrames((byte) 13));
                        Projectile endingProj = (Projectile) Fighter.findElement(75, layout);
                        Fighter.appendFrames(projectiles[1 + gameContext.turn].frames, castProj);
                        Fighter.appendFrames(explodeProj.frames, castProj);
                        Fighter.appendFrames(endingProj.frames, castProj);
                        Fighter.setProjectile(castProj, announceEffect);
                        Fighter.setVisible(true, announceEffect);

                        // The timer is cleared so phase 7 is checked on the next tick. Phase 7 has
                        // no case, so play stays paused until handleCommand(2).
                        phaseTimer = 0;
                        // Reset the player's fighter for the next round
                        Fighter target = gameContext.moves[0].fighter;
                        // The match score is read before the fighter is cleared, and applyScore
                        // restores it after resetFighter.
                        int matchScore = gameContext.score;
                        target.gauges[0].value = target.startValue;
                        target.level = 1;
                        target.energy = 10;
                        target.points = 0;
                        target.chain = 0;
                        target.misses = 0;
                        target.comboCount = 0;
                        target.previewEnabled = false;
                        target.score = 0;
                        target.stunned = false;
                        target.swapReady = true;
                        target.status = 0;
                        target.mode = 0;

                        if (target.animation != null) {
                            Fighter.releaseAnimation(target.animation);
                            target.animation = null;
                        }
                        if (target.storedAnimation != null) {
                            Fighter.releaseAnimation(target.storedAnimation);
                            target.storedAnimation = null;
                        }
                        if (target.pendingAnimation != null) {
                            Fighter.releaseAnimation(target.pendingAnimation);
                            target.pendingAnimation = null;
                        }

                        target.velocity = 0;
                        target.delay = 0;
                        target.offset = 0;
                        target.swapCooldown = 0;
                        target.timer = 0;
                        target.frame = 0;
                        target.lastIndex = -1;
                        target.locked = false;
                        // The per-round time budget restarts at 130000.
                        target.timeLeft = 130000;

                        // Both the effect and the trail arrays hold 7 animations. Each one present
                        // is released and cleared.
                        for (int i = 0; i < 7; i++) {
                            if (target.effects[i] != null) {
                                Fighter.releaseAnimation(target.effects[i]);
                                target.effects[i] = null;
                            }
                        }

                        for (int i = 0; i < 7; i++) {
                            if (target.trails[i] != null) {
                                Fighter.releaseAnimation(target.trails[i]);
                                target.trails[i] = null;
                            }
                        }

                        // All 40 buffer entries are reset and marked free, the 10 counters are
                        // zeroed and the cursor returns to 0.
                        Buffer buffer = target.inputBuffer;
                        for (int i = 0; i < 40; i++) {
                            Fighter.resetEntry(buffer.entries[i]);
                        }
                        buffer.free = 40;
                        for (int i = 0; i < 10; i++) {
                            buffer.counts[i] = 0;
                        }
                        buffer.cursor = 0;

                        Fighter.resetFighter(target);
                        Fighter.applyScore(matchScore, target);
                        Fighter.refreshLane((byte) 0, this);
                        bufferSprites[0].tick = 0;
                        Fighter.resetSprite(bufferSprites[0]);
                        Fighter.updateHud(this);
                        Fighter.refreshMode(this);
                        Fighter.refreshStatus(this);

                        if (Fighter.isTagMode(gameContext)) {
                            Fighter.setReady(true, gameContext.moves[0].fighter);
                            Fighter.resetSprite(bufferSprites[0]);
                        }

                        phase = 7;
                        break;
                    }
                    case 6: {
                        // Phase 6 marks the screen as exiting, sends command 40 and returns before
                        // the lane update and the base updateFrame run for this tick.
                        exiting = true;
                        followUp = 2;
                        handleCommand(40);
                        break;
                    }
                    default:
                        break;
                }
                if (followUp == 2) {
                    return;
                }
                // Phases 0, 1 and 3 play on this tick. Phase 7, a waiting phase 1 and mode 5's
                // jump to phase 4 do not.
                action = (followUp == 0);
            }
            if (action) {
                // A non-zero syncMode steps the game through the synced path, and 0 steps it
                // locally.
                if (gameContext.syncMode != 0) {
                    Fighter.stepSynced(cmd, gameContext);
                } else {
                    Fighter.stepLocal(cmd, gameContext);
                }
            }

            // Mode 4 updates only the lane of the player whose turn it is, and mode 3 also updates
            // lane 1. Lanes are updated on every active tick, even when no step happened.
            byte lane = 0;
            if (gameContext.mode == 4) {
                lane = (byte) gameContext.turn;
            }
            Fighter.updateLane(lane, cmd, action, this);
            if (gameContext.mode == 3) {
                Fighter.updateLane((byte) 1, cmd, action, this);
            }
            // Event flags are read and cleared only on ticks that stepped the game. Flags raised
            // on other ticks stay set until the next step.
            if (action) {
                Move activeMove = gameContext.moves[0];
                Fighter attacker = activeMove.fighter;

                // Event 0 resets the buffer sprite in tag mode and refreshes both slots in mode 4.
                if (activeMove.events[0]) {
                    if (Fighter.isTagMode(gameContext)) {
                        Fighter.resetSprite(bufferSprites[0]);
                    }
                    if (gameContext.mode == 4) {
                        Fighter.refreshSlot((byte) 0, this);
                        Fighter.refreshSlot((byte) 1, this);
                    }
                }

                // Event 1 shows the fighter's current animation on the move sprite. The preview is
                // updated but kept hidden until the visibility check later in the tick.
                if (activeMove.events[1]) {
                    Fighter.setAnimation(attacker.animation, false, moveSprite);
                    Fighter.updateSprite(moveSprite);
                    if (gameContext.previewEnabled) {
                        Fighter.setAnimation(Fighter.previewAnimation(activeMove), true, previewSprite);
                        Fighter.setVisible(false, previewSprite);
                    }
                    if (gameContext.mode == 5) {
                        Fighter.refreshMode(this);
                    }
                }

                if (activeMove.events[12] && Fighter.hasBonusPanel(gameContext)) {
                    launched = true;
                }

                // Event 13 is set by strike keys in handlePress and clears the move and preview
                // sprites.
                if (activeMove.events[13]) {
                    Fighter.clearSprite(moveSprite);
                    Fighter.clearSprite(previewSprite);
                }

                // Event 3 empties both sprites and plays cue 1 if the attacker is defeated,
                // otherwise cue 0.
                if (activeMove.events[3]) {
                    Fighter.setAnimation(null, false, moveSprite);
                    Fighter.setAnimation(null, false, previewSprite);
                    if (!attacker.defeated) {
                        Fighter.playCue((byte) 0, Fighter.engine.session.cues);
                    } else {
                        Fighter.playCue((byte) 1, Fighter.engine.session.cues);
                    }
                }

                // Event 14 moves the marker to the attacker's last index and then picks a combo
                // cue unless rearmed is set.
                if (activeMove.events[14]) {
                    Fighter.setMarker(attacker.lastIndex, this);
                    if (rearmed) {
                        rearmed = false;
                    } else {
                        int comboCount = attacker.comboCount;
                        if (comboCount > 0) {
                            if (gameContext.mode == 3 && comboCount > 1) {
                                Fighter.playCue((byte) 13, Fighter.engine.session.cues);
                            } else {
                                CueQueue cues = Fighter.engine.session.cues;
                                Buffer buffer = attacker.inputBuffer;
                                // The buffer counts as active when either its head or its tail is
                                // not -1.
                                boolean bufferActive = buffer.head != -1 || buffer.tail != -1;

                                // Cue choice by combo count: 1 gives 7 if the buffer is active,
                                // else 3; 2 gives 8, else 4; 3 gives 5; 4 gives 6; 5 or more keep
                                // 17. In mode 3, counts above 1 play cue 13 instead.
                                int comboCueId = 17;
                                switch (comboCount) {
                                    case 1:
                                        comboCueId = bufferActive ? 7 : 3;
                                        break;
                                    case 2:
                                        comboCueId = bufferActive ? 8 : 4;
                                        break;
                                    case 3:
                                        comboCueId = 5;
                                        break;
                                    case 4:
                                        comboCueId = 6;
                                        break;
                                    default:
                                        break;
                                }
                                Fighter.playCue((byte) comboCueId, cues);
                            }
                        }
                    }
                }

                // Event 10 sets goalReached, moves the marker to 7 and refreshes both lanes.
                if (activeMove.events[10]) {
                    goalReached = true;
                    Fighter.setMarker(7, this);
                    Fighter.refreshLane((byte) 0, this);
                    Fighter.refreshLane((byte) 1, this);
                }

                // Event 4 shows the stored animation and shows slot marker 1 only if one is
                // present.
                if (activeMove.events[4]) {
                    Fighter.setAnimation(attacker.storedAnimation, false, storedSprite);
                    Fighter.setVisible(storedSprite.animation != null, slotMarkers[1]);
                    Fighter.playCue((byte) 2, Fighter.engine.session.cues);
                }

                if (activeMove.events[11]) {
                    Fighter.playCue((byte) 12, Fighter.engine.session.cues);
                    rearmed = true;
                    Fighter.refreshStatus(this);
                }

                // Per-player events are handled for each player from playerCount, so player 0's
                // events are also handled here after the single-slot checks above.
                for (int i = 0; i < Fighter.playerCount(gameContext); i++) {
                    Move playerMove = gameContext.moves[i];
                    Fighter player = playerMove.fighter;

                    // Event 2 shows this player's pending animation on the shared pending sprite.
                    if (playerMove.events[2]) {
                        Fighter.setAnimation(player.pendingAnimation, true, pendingSprite);
                    }

                    if (playerMove.events[1]) {
                        if (gameContext.mode == 4) {
                            Fighter.setLaneActive((byte) i, false, this);
                        } else if (i == 0) {
                            Fighter.refreshSlot((byte) i, this);
                        }
                    }

                    // In mode 4, event 3 empties the pending sprite.
                    if (gameContext.mode == 4 && playerMove.events[3]) {
                        Fighter.setAnimation(null, false, pendingSprite);
                    }

                    // End of round: either start the next round or show the result
                    if (playerMove.events[16]) {
                        roundEnd: {
                            // In mode 5, any turn before lastIndex starts another round: phase 4
                            // runs after 1000. The cue and the 750 hold are skipped when the
                            // fighter's mode is 5.
                            if (gameContext.mode == 5) {
                                if (gameContext.turn < gameContext.lastIndex) {
                                    phaseTimer = 1000;
                                    if (playerMove.fighter.mode != 5) {
                                        Fighter.playCue((byte) 10, Fighter.engine.session.cues);
                                        Fighter.holdFor(750);
                                    }
                                    phase = 4;
                                    break roundEnd;
                                }
                            }
                            // In mode 3, the result belongs to player 1 when player 0's fighter
                            // turn is 2. Otherwise it belongs to player 0.
                            int resultPlayer;
                            if (gameContext.mode == 3) {
                                resultPlayer = gameContext.moves[0].fighter.turn == 2 ? 1 : 0;
                            } else {
                                resultPlayer = 0;
                            }
                            int resultMode = gameContext.moves[resultPlayer].fighter.mode;

                            phase = 6;

                            Fighter.setProjectile(new Projectile(projectiles[0]), announceEffect);

                            // Only result modes 1 to 3 open result prompt 1 and play cue 10 for
                            // player 0 or 11 for player 1. Only player 0's result adds the 750
                            // hold.
                            if (resultMode == 1 || resultMode == 2 || resultMode == 3) {
                                Fighter.showPrompt((byte) 1, this);

                                Fighter.playCue((byte) (resultPlayer != 0 ? 11 : 10), Fighter.engine.session.cues);
                                Fighter.playCue((byte) (resultPlayer != 0 ? 11 : 10), Fighter.engine.session.cues);

                                if (resultPlayer == 0) {
                                    Fighter.holdFor(750);
                                }
                            }

                            // Phase 6 exits once this 3000 runs out. With ticks of 10, that takes
                            // 300 ticks.
                            phaseTimer = 3000;
                            Fighter.setVisible(true, announceEffect);
                            Fighter.closePrompt((byte) 6, this);
                        }

                        // Runs after both branches, so the preview and pending sprites are hidden
                        // whether a new round starts or the result shows.
                        Fighter.setVisible(false, previewSprite);
                        Fighter.setVisible(false, pendingSprite);

                        // Mode 4 hides both players' trail and frame sprites, then shows only the
                        // fifth frame sprite of each player.
                        if (gameContext.mode == 4) {
                            for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
                                for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
                                    Fighter.setVisible(false, trailSprites[playerIndex][slotIndex]);
                                }
                                for (int frameIndex = 0; frameIndex < 5; frameIndex++) {
                                    Fighter.setVisible(false, frameSprites[playerIndex][frameIndex]);
                                }
                                Fighter.setVisible(true, frameSprites[playerIndex][4]);
                            }
                        }
                    }

                    // Event 5 opens the overlay and replaces any open prompt with 2 for player 0
                    // or 3 for player 1. Cue 14 plays only for player 1 and only when the overlay
                    // channel is shown.
                    if (playerMove.events[5]) {
                        Fighter.setOverlayActive(true, this);
                        if (prompt != 0) {
                            Fighter.closePrompt(prompt, this);
                        }
                        Fighter.showPrompt((byte) (i == 0 ? 2 : 3), this);

                        if (i == 1 && overlayChannel.shown) {
                            Fighter.playCue((byte) 14, Fighter.engine.session.cues);
                        }
                    }

                    // Events 6 and 8 both close the overlay, while event 7 opens it with prompt 4
                    // or 5.
                    if (playerMove.events[6]) {
                        Fighter.setOverlayActive(false, this);
                    }

                    if (playerMove.events[7]) {
                        Fighter.setOverlayActive(true, this);
                        if (prompt != 0) {
                            Fighter.closePrompt(prompt, this);
                        }
                        Fighter.showPrompt((byte) (i == 0 ? 4 : 5), this);
                    }

                    if (playerMove.events[8]) {
                        Fighter.setOverlayActive(false, this);
                    }

                    // Event 9 refreshes this player's lane info. Event 14 refreshes the score and,
                    // outside mode 4, this player's lane.
                    if (playerMove.events[9]) {
                        Fighter.refreshLaneInfo((byte) i, this);
                    }

                    if (playerMove.events[14]) {
                        Fighter.refreshScore(this);
                        if (gameContext.mode != 4) {
                            Fighter.refreshLane((byte) i, this);
                        }
                    }

                    // Clear step event flags of this player
                    for (int k = 0; k < 18; k++) {
                        playerMove.events[k] = false;
                    }
                }

                // Repeat a held direction once the repeat delay has run out
                if (repeatDelay > 0) {
                    repeatDelay -= cmd;
                } else {
                    // Example with cmd 10: after a press, the 300 runs out in 30 ticks. The next
                    // tick repeats the step and adds 30, which runs out in 3 ticks, so the step
                    // repeats every 4 ticks. With no direction held, heldDirection is 0 and nothing
                    // starts.
                    repeatDelay += 30;

                    // The same unlock and status 2 or 3 checks as a press. Mirroring uses the
                    // value stored by the last press.
                    Move currentMoveSlot = gameContext.moves[0];
                    if (currentMoveSlot.lockState == 0) {
                        if (currentMoveSlot.fighter.status == 2 || currentMoveSlot.fighter.status == 3) {
                            switch (currentMoveSlot.mirrored ? Fighter.mirrorKey(heldDirection) : heldDirection) {
                                case 3:
                                case 11:
                                    Fighter.startMove(0, currentMoveSlot.fighter);
                                    Fighter.beginStep(currentMoveSlot);
                                    break;
                                case 4:
                                case 13:
                                    Fighter.startMove(1, currentMoveSlot.fighter);
                                    Fighter.beginStep(currentMoveSlot);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // The preview becomes visible only while the fighter's status is 2 or 3 and it
                // holds an animation. Both sprites advance only in those statuses.
                int status = gameContext.moves[0].fighter.status;
                if (status == 2 || status == 3) {
                    if (previewSprite.animation != null) {
                        Sprite bufferSprite = bufferSprites[0];
                        // The preview stays hidden while the buffer sprite is busy or blocked.
                        boolean isBlocked = bufferSprite.busy || bufferSprite.blocked;
                        if (!isBlocked) {
                            Fighter.setVisible(true, previewSprite);
                        }
                    }
                    Fighter.updateSprite(previewSprite);
                    Fighter.updateSprite(moveSprite);
                }

                // The pending sprite advances only in mode 4, while player 1's fighter has status
                // 4, which matches when setUp shows it.
                if (gameContext.mode == 4 && gameContext.moves[1].fighter.status == 4) {
                    Fighter.updateSprite(pendingSprite);
                }

                if (Fighter.isTimed(gameContext) && gameContext.moves[0].fighter.score - lastTimerRefresh > 1000) {
                    // Advances by at most 1000 per tick. Example: a score of 2500 with
                    // lastTimerRefresh at -1000 refreshes on three ticks, leaving it at 2000.
                    lastTimerRefresh += 1000;
                    Fighter.refreshTimer(this);
                }

                // Any leftover below zero is kept, so the HUD stays on schedule. With ticks of 30,
                // 9 ticks take it to -20 and it refills to 230.
                if (launched) {
                    hudDelay -= cmd;
                    if (hudDelay <= 0) {
                        hudDelay += 250;
                        launched = false;
                        Fighter.updateHud(this);
                    }
                }
            }
        }
        // Called on every tick except the phase 6 exit tick, which returns early.
        super.updateFrame(pending, cmd);
    }

}
