/*
 * Models every object on a level and every bare animation holder. The record constructor builds a
 * level actor, and GameCanvas then restores its saved fields before initFromData finishes it; that
 * order matters because initFromData reads stateA, facingFlag and savedHealth. Each frame,
 * preUpdate grades distance from the camera, update runs the logic for the record type, and
 * prepare/paint step and draw the sprite animation. The player and guards share move for walking,
 * gravity and tile collision, and fight through hitGuards/takeHit and hurtPlayer. Shared statics
 * carry camera and HUD focus, the player's energy in statValues[1] and checkpoint data.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A thing on the level: the player, a guard, a coin, a checkpoint, a captive assassin, a trigger
 * zone or a script puppet; a blank Actor is also the animation holder of the HUD, the loading
 * panels and the dialogue portrait. Positions are world pixels of the bottom-centre (HUD actors:
 * screen pixels of the origin). Tiles are 20 px; collision value 20 is solid.
 *
 * Level record: props[0] type, [1] x, [2] y, [3] id, then per type: 1 guard [4] health in hits;
 * 4 captive [4] assassin index; 5 zone [4] script id, [5] width, [6] height.
 */
final class Actor {

    /** Target of paint and draw; set by GameCanvas every paint. */
    static Graphics graphics;
    /** The level's player (the type-0 record). */
    static Actor player;
    /** Result of the last spawn. */
    static Actor spawnedActor;
    /** The camera centres between the player and focusTarget while they are close. */
    static Actor focusTarget, secondFocus;
    /** The guard the player is fighting; detached by GameCanvas when it leaves the screen. */
    static Actor focusActor;
    static int focusCounter, focusState;
    /** The last actor that hit the player. */
    static Actor attacker;
    // Read or reset by GameCanvas (input, camera, HUD, level start and script hooks); the level's
    // actors leave them at their defaults.
    static Actor interactTarget;
    static int actionState;
    static boolean actionLocked, inputBlocked, noFollow, useAltPauseScreen, optionToggled;
    static int zoneX, zoneY;
    static boolean showWarning, showIndicator, showMarker, bossWarning, hintEnabled, hintAlways;
    static int markerX, markerY, bossHealth;
    static boolean hudFlag;
    static int selectedIndex = -1;
    static boolean skipUpdate, isVisible, isActive, defaultActive, isDead, hasTarget, isFrozen,
            isBlocked, isLocked, isHidden;
    static int spawnTime, lastTarget;
    static boolean restartPending, restarted, loadPending;
    /** Set by GameCanvas: statLevel is reset per level, statBonus adds to every hit on a guard. */
    static int statLevel, statBonus, abilityFlags;
    /** Guards' alertness (each step adds 20 px of sight); alertnessByStage[currentStage], 3 on level 6. */
    static int guardAlertness;
    /** Saved at a checkpoint: the player's energy and hit bonus there. */
    static int checkpointEnergy, checkpointHitBonus;

    /** [1] = the player's energy, 0..difficulty (the HUD bar). */
    static int[] statValues = new int[2];
    /** A guard's full health (and its HUD bar's scale), by currentStage. */
    static int[] guardFullHealth = {100, 110, 120};
    static int[] alertnessByStage = {0, 1, 2};
    /** Record type -> sprite set in archive /3 (-1 = none). */
    static int[] slotByType = {0, 1, 2, 4, 5, -1};

    /**
     * Record types index KINDS, BODY_W/BODY_H and slotByType; a blank actor keeps recordType -1.
     */
    private static final int PLAYER = 0, GUARD = 1, COIN = 2, CHECKPOINT = 3, CAPTIVE = 4, ZONE = 5;
    /** Record type -> kind (guards turn from kind 1 to kind 9 when they fight). */
    private static final int[] KINDS = {0, 1, 3, 5, 6, 22};
    /**
     * Body sizes exist only for record types 0..4: a zone reads its size from its record, and any
     * other type keeps the 24x40 default.
     */
    private static final int[] BODY_W = {16, 16, 12, 20, 24};
    private static final int[] BODY_H = {36, 36, 12, 40, 40};

    /** Guard phases (stateA). */
    private static final int IDLE = 0, ALERT = 1, FIGHT = 2, DOWN = 3;
    /** Timed actions. */
    private static final int NONE = 0, ATTACK = 1, HURT = 2, DEAD = 3;

    /**
     * Each mask ORs several key bits, so any one of the mapped keys counts when
     * GameCanvas.isKeyDown or wasKeyPressed tests it.
     */
    private static final int KEY_LEFT = 4096 | 16 | 2 | 128;
    private static final int KEY_RIGHT = 8192 | 64 | 8 | 512;
    private static final int KEY_UP = 16384 | 4 | 2 | 8;
    private static final int KEY_FIRE = 65536 | 32;

    /** A jump lifts the feet 24 + 21 + ... + 3 = 108 px: onto a platform four cells (80 px) up. */
    private static final int WALK = 7, JUMP = 27, GRAVITY = 3, MAX_FALL = 18;
    /**
     * Energy taken from the player by each guard blow.
     */
    private static final int GUARD_DAMAGE = 10;

    int kind, animation, frame, posX, posY, offsetY, depth, activityLevel, stateFlags;
    int mode, phase, speed, health, centerX, rank, progress, progressMax;
    /**
     * Saved per level actor by GameCanvas: stateA = state (guard phase, checkpoint reached, captive
     * freed, zone fired), facingFlag = 1 when facing left, savedHealth = a guard's health, timer = frames
     * left of the current action.
     */
    int slotIndex, stateA, facingFlag, savedHealth, timer, spriteId, spawnKey;
    /**
     * A frozen actor still animates and draws; only update is skipped.
     */
    boolean facingLeft, frozen;
    Sprite sheet;
    /** World rect {left, top, right, bottom}; box is the same rect (the camera keeps it inside). */
    int[] bounds = new int[4], box = bounds, limits;
    Actor linkedActor, owner, overlayActor;

    /**
     * With -1, update matches no case and the bounds use the default body, so spawned and HUD
     * actors only animate.
     */
    private int recordType = -1;
    private int bodyW = 24, bodyH = 40;
    /**
     * ticks counts how long the current frame has been shown; drawX/drawY keep the last offset so
     * getBounds matches what was drawn.
     */
    private int ticks, drawX, drawY;
    private int[] screenRect = new int[4];
    /**
     * Pixels per frame; a negative vy moves up.
     */
    private int vx, vy;
    /**
     * Set only when a downward step lands on a solid tile. It is false until the first move finds
     * the floor, so the player cannot walk, jump or attack before then.
     */
    private boolean onGround;
    /**
     * action is NONE, ATTACK, HURT or DEAD and ends when timer runs down. cooldown counts frames
     * before the next attack or turn, and for the player it is also the immunity after a hurt.
     */
    private int action, cooldown;
    private int alertX, hitSize, assassin, scriptId;

    Actor() {
    }

    /** A level actor from its record; the fields GameCanvas saves start from the record. */
    Actor(short[] props) {
        recordType = props[0];
        // Types past the KINDS table get kind 23.
        kind = recordType < KINDS.length ? KINDS[recordType] : 23;
        posX = props[1];
        posY = props[2];
        spriteId = props[3];
        if (recordType == GUARD) {
            // Full health for the stage; GameCanvas may overwrite savedHealth with the saved value
            // before initFromData copies it into health.
            savedHealth = guardFullHealth[GameCanvas.currentStage];
        }
        // A zone has no sprite set, so paint draws nothing for it and isAnimationFinished is
        // always true.
        if (recordType < slotByType.length && slotByType[recordType] >= 0) {
            sheet = GameCanvas.sprites[slotByType[recordType]];
        }
    }

    /** Finishes a level actor once GameCanvas has restored stateA, facingFlag, posX, posY, savedHealth, timer. */
    void initFromData(short[] props) {
        if (recordType < BODY_W.length) {
            bodyW = BODY_W[recordType];
            bodyH = BODY_H[recordType];
        }
        facingLeft = facingFlag == 1;
        phase = stateA;
        switch (recordType) {
            case PLAYER:
                player = this;
                depth = 40;
                break;
            case GUARD:
                // Full health divided by the hit count, rounded up, so props[4] blows always fell
                // the guard: 110 health and 3 hits gives (110 + 2) / 3 = 37, and 3 * 37 = 111.
                // props[4] must be positive.
                hitSize = (guardFullHealth[GameCanvas.currentStage] + props[4] - 1) / props[4];
                health = savedHealth;
                // A guard restored in FIGHT or DOWN gets kind 9 and mode, matching what setPhase
                // gives during play.
                kind = stateA >= FIGHT ? 9 : 1;
                mode = stateA == FIGHT ? 1 : 0;
                depth = 30;
                break;
            case COIN:
            case CHECKPOINT:
                depth = 10;
                break;
            case CAPTIVE:
                assassin = props[4];
                depth = 20;
                break;
            case ZONE:
                scriptId = props[4];
                bodyW = props[5];
                bodyH = props[6];
                break;
        }
        if (recordType == GUARD) {
            // The restored phase picks the pose: 4 down, 5 fighting stance, 0 idle. Checkpoints
            // and captives show animation 1 once reached or freed.
            setAnimation(stateA == DOWN ? 4 : stateA == FIGHT ? 5 : 0);
        } else {
            setAnimation(recordType == CHECKPOINT || recordType == CAPTIVE ? stateA : 0);
        }
        // Bounds must be set before the first preUpdate or touch test reads them.
        refreshBounds();
    }

    // ---------------------------------------------------------------- animation and drawing

    /** Starts animation anim; the same animation keeps running. */
    void setAnimation(int anim) {
        // Only a change restarts at frame 0, so the update methods can call this every frame
        // without holding the animation on its first frame.
        if (anim != animation) {
            animation = anim;
            frame = 0;
            ticks = 0;
        }
    }

    /** True while the last step of the animation has been shown for all its ticks. */
    boolean isAnimationFinished() {
        if (sheet == null) {
            return true;
        }
        int frameCount = sheet.getFrameCount(animation);
        // This is true only on the last frame after its full time. The next prepare wraps to frame
        // 0, so the result holds until then.
        return frame >= frameCount - 1 && ticks >= sheet.getFrameTicks(animation, frame);
    }

    /** Sets the draw offset (subtracted from the position) and moves the animation one tick on. */
    void prepare(int ox, int oy) {
        drawX = ox;
        drawY = oy;
        if (sheet == null) {
            return;
        }
        // A frame advances after it has been shown getFrameTicks times, and the index wraps to 0,
        // so every animation loops.
        if (ticks >= sheet.getFrameTicks(animation, frame)) {
            ticks = 0;
            if (++frame >= sheet.getFrameCount(animation)) {
                frame = 0;
            }
        }
        ticks++;
    }

    /** Draws the current frame on Actor.graphics, mirrored when facing left. */
    void paint() {
        if (sheet != null) {
            // The draw offset (the camera for level actors) is subtracted from the world position;
            // flag 1 mirrors the frame.
            sheet.drawAnimFrame(graphics, animation, frame, posX - drawX, posY - drawY + offsetY,
                    facingLeft ? 1 : 0, 0, 0);
        }
    }

    /** prepare and paint in one (the dialogue portrait). */
    void render(int ox, int oy) {
        prepare(ox, oy);
        paint();
    }

    /** Draws a level actor relative to the camera. */
    void draw() {
        render(GameCanvas.cameraX, GameCanvas.cameraY);
    }

    /** Screen rect {left, top, right, bottom} of the current frame at the last draw offset. */
    int[] getBounds() {
        // Facing left mirrors the frame's x offset. x = 2 and w = 10 gives [pos+2, pos+12] facing
        // right and [pos-12, pos-2] facing left. With no sheet or frame, the rect is empty at the
        // draw point.
        int sheetFrame = sheet == null ? -1 : sheet.getAnimationFrame(animation, frame);
        int w = sheetFrame < 0 ? 0 : sheet.getFrameWidth(sheetFrame);
        int x = sheetFrame < 0 ? 0 : sheet.getFrameX(sheetFrame);
        screenRect[0] = posX - drawX + (facingLeft ? -x - w : x);
        screenRect[1] = posY - drawY + offsetY + (sheetFrame < 0 ? 0 : sheet.getFrameY(sheetFrame));
        screenRect[2] = screenRect[0] + w;
        screenRect[3] = screenRect[1] + (sheetFrame < 0 ? 0 : sheet.getFrameHeight(sheetFrame));
        return screenRect;
    }

    /** True when the actor's rect overlaps the camera view. */
    boolean isVisible() {
        // Uses the world body rect, not the frame rect from getBounds.
        return intersects(bounds, GameCanvas.cameraBounds);
    }

    /** Recomputes bounds (and the bar centre) from the position. */
    void refreshBounds() {
        // The body stands on posY: a 16x36 body at (100, 200) covers x 92..108 and y 164..200.
        bounds[0] = posX - bodyW / 2;
        bounds[1] = posY - bodyH;
        bounds[2] = posX + bodyW / 2;
        bounds[3] = posY;
        centerX = posX;
    }

    /** Rect overlap of {l, t, r, b} arrays (extra entries are ignored). */
    static boolean intersects(int[] a, int[] b) {
        // Strict comparisons: rects that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // ---------------------------------------------------------------- scripts

    /** Script command 100: puts the actor at (x, y). */
    void moveTo(short x, short y) {
        posX = x;
        posY = y;
        // Clears the fall speed so the actor does not keep falling fast from its new place.
        vy = 0;
        refreshBounds();
    }

    /** Makes an actor (kind, sprite set, animation, depth) at this actor's place into spawnedActor. */
    void spawn(int kind, int set, int anim, int depth) {
        // The new actor has recordType -1 and is not registered anywhere here; the caller must
        // pick it up from spawnedActor.
        Actor a = new Actor();
        a.kind = kind;
        a.sheet = GameCanvas.getSprite(set);
        a.setAnimation(anim);
        a.depth = depth;
        a.posX = posX;
        a.posY = posY;
        a.refreshBounds();
        spawnedActor = a;
    }

    /** Event 10: a guard shouted at (x, y); an unengaged guard within earshot goes to look. */
    void receiveEvent(int event, int x, int y, Actor from) {
        // Only idle or alerted guards react, within 240 px across and 100 px up or down. cooldown
        // 90 lets the guard search for 90 frames before it returns to idle.
        if (event == 10 && recordType == GUARD && stateA <= ALERT && Math.abs(x - posX) < 240
                && Math.abs(y - posY) < 100) {
            setPhase(ALERT);
            alertX = x;
            cooldown = 90;
        }
    }

    // ---------------------------------------------------------------- per frame

    /** Sets activityLevel: 0 on screen, 1 within 200 px of it, 2 farther (not updated). */
    void preUpdate() {
        // Actors outside the view plus a 200 px margin on every side get level 2.
        int[] view = GameCanvas.cameraBounds;
        if (isVisible()) {
            activityLevel = 0;
        } else if (bounds[2] > view[0] - 200 && bounds[0] < view[2] + 200 && bounds[3] > view[1] - 200
                && bounds[1] < view[3] + 200) {
            activityLevel = 1;
        } else {
            activityLevel = 2;
        }
    }

    /** One frame of the actor's own logic (nothing while frozen by a script). */
    void update() {
        if (frozen) {
            return;
        }
        switch (recordType) {
            case PLAYER:
                // Only the actor registered in player runs player logic. initFromData registers
                // the last type-0 record, so any other one stands still.
                if (this == player) {
                    updatePlayer();
                }
                break;
            case GUARD:
                updateGuard();
                break;
            case COIN:
                if (touchesPlayer()) {
                    GameCanvas.collectCoin();
                    GameCanvas.removeSprite(this);
                }
                break;
            case CHECKPOINT:
                // stateA goes 0 to 1 once and is saved, so a checkpoint, captive or zone fires
                // once and stays spent after a restore.
                if (stateA == 0 && touchesPlayer()) {
                    stateA = 1;
                    setAnimation(1);
                    saveCheckpoint();
                }
                break;
            case CAPTIVE:
                if (stateA == 0 && touchesPlayer()) {
                    stateA = 1;
                    setAnimation(1);
                    GameCanvas.unlockAssassin(assassin, 0, GameCanvas.levelIndex);
                }
                break;
            case ZONE:
                if (stateA == 0 && touchesPlayer()) {
                    stateA = 1;
                    // If the script id is unknown, the zone still counts as fired but runs
                    // nothing.
                    int script = GameCanvas.indexOfScriptId(scriptId);
                    if (script >= 0) {
                        GameCanvas.startScript(script);
                    }
                }
                break;
        }
    }

    /** The guard the player fights stopped being visible: it gives up. */
    void detach() {
        if (stateA == FIGHT) {
            setPhase(IDLE);
        }
    }

    /** Drops the actor's sheet and any focus on it. */
    void destroy() {
        // Clearing the pointers stops the camera and HUD from following a removed actor.
        sheet = null;
        if (focusTarget == this) {
            focusTarget = null;
        }
        if (focusActor == this) {
            focusActor = null;
        }
    }

    /** Clears the per-level statics (before a level loads, at unload and on a camera reset). */
    static void resetState() {
        spawnedActor = null;
        focusTarget = null;
        secondFocus = null;
        focusActor = null;
        focusCounter = 0;
        focusState = 0;
        attacker = null;
        interactTarget = null;
    }

    /** Level setup (GameCanvas.applyLevelState): adds ability bits. */
    static void grantAbility(int bits) {
        abilityFlags |= bits;
    }

    /** Level setup: each upgrade adds to the energy every player blow takes off a guard. */
    static void applyUpgrade(int bonus) {
        statBonus += bonus;
    }

    // ---------------------------------------------------------------- player

    /**
     * Held left/right walk (keys 4/6, pad cells; diagonals 1/7 and 3/9 too), a press of up (2, the
     * pad's top row, the jump button's 1/3) jumps keeping the walk speed, a press of fire (5)
     * attacks; only on the ground. Hurt and dead are timed; after the fall comes screen 12.
     */
    private void updatePlayer() {
        // A saved checkpoint (save offset 17) lets a restart choose it (pause screen 33).
        useAltPauseScreen = GameCanvas.readShort(GameCanvas.saveData, 17) != 0;
        if (cooldown > 0) {
            cooldown--;
        }
        // timer runs down only during an action. When the fall (24 frames) ends, screen 12 is
        // shown and movement is skipped.
        if (action != NONE && --timer <= 0) {
            if (action == DEAD) {
                GameCanvas.setScreen(12);
                return;
            }
            action = NONE;
        }
        // Input is read only on the ground with no action, so a jump keeps the walk speed it had
        // at takeoff.
        if (action == NONE && onGround) {
            boolean left = GameCanvas.isKeyDown(KEY_LEFT);
            boolean right = GameCanvas.isKeyDown(KEY_RIGHT);
            // Reset each grounded frame, so holding both directions stands still.
            vx = 0;
            if (left != right) {
                facingLeft = left;
                vx = left ? -WALK : WALK;
            }
            // Fire wins over up in the same frame, and an attack stops the walk.
            if (GameCanvas.wasKeyPressed(KEY_FIRE)) {
                action = ATTACK;
                timer = 5;
                vx = 0;
            } else if (GameCanvas.wasKeyPressed(KEY_UP)) {
                vy = -JUMP;
            }
        } else if (action == ATTACK && timer == 3) {
            hitGuards();
        }
        move();
        speed = Math.abs(vx);
        // Priority: fall, hurt, attack, in the air, walking, standing.
        setAnimation(action == DEAD ? 14 : action == HURT ? 12 : action == ATTACK ? 20
                : !onGround ? 7 : vx != 0 ? 6 : 0);
    }

    /** The attack reaches guards up to 36 px in front of the player. */
    private void hitGuards() {
        for (int i = 0; i < GameCanvas.actorTotal; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && a.recordType == GUARD && a.stateA != DOWN) {
                // dx is the distance in the facing direction. Every guard from 8 px behind to 36
                // px in front, within 24 px of height, is hit, so one blow can strike several
                // guards.
                int dx = facingLeft ? posX - a.posX : a.posX - posX;
                if (dx >= -8 && dx <= 36 && Math.abs(a.posY - posY) < 24) {
                    a.takeHit(this);
                }
            }
        }
    }

    /** A guard's blow: energy goes down; at 0 the player falls and GameCanvas shows screen 12. */
    private void hurtPlayer(Actor from) {
        // The 20-frame cooldown set after a hurt makes the player immune to blows in that time.
        if (action == DEAD || cooldown > 0) {
            return;
        }
        attacker = from;
        // Turns toward the attacker and is pushed 4 px a frame away from it.
        facingLeft = from.posX < posX;
        statValues[1] -= GUARD_DAMAGE;
        // Energy 25 takes blows to 15, then 5, then -5, which clamps to 0 and starts the 24-frame
        // fall.
        if (statValues[1] <= 0) {
            statValues[1] = 0;
            isDead = true;
            action = DEAD;
            timer = 24;
            vx = 0;
        } else {
            action = HURT;
            timer = 6;
            cooldown = 20;
            vx = facingLeft ? 4 : -4;
        }
    }

    /** Stores the checkpoint record that GameCanvas.startLevel(true) reads back, and the actors' states. */
    private void saveCheckpoint() {
        byte[] save = GameCanvas.saveData;
        checkpointEnergy = statValues[1];
        checkpointHitBonus = statBonus;
        // The flag at offset 17 is what updatePlayer reads to set useAltPauseScreen.
        GameCanvas.writeShort(save, 17, (short) 1);
        GameCanvas.writeShort(save, 18, (short) posX);
        GameCanvas.writeShort(save, 20, (short) posY);
        GameCanvas.writeShort(save, 22, (short) (player.facingLeft ? 1 : 0));
        GameCanvas.writeShort(save, 24, (short) checkpointEnergy);
        GameCanvas.writeShort(save, 26, (short) checkpointHitBonus);
        GameCanvas.writeShort(save, 28, GameCanvas.difficulty);
        GameCanvas.writeShort(save, 30, GameCanvas.healthStep);
        GameCanvas.writeShort(save, 32, (short) GameCanvas.coins);
        GameCanvas.writeShort(save, 34, (short) GameCanvas.counters[0]);
        GameCanvas.writeShort(save, 36, (short) GameCanvas.counters[3]);
        // This counter is stored in thousands.
        GameCanvas.writeShort(save, 38, (short) (GameCanvas.counters[2] / 1000));
        // Writes the updated save bytes out before the actors' states are stored.
        GameCanvas.accessRecordStore(true);
        useAltPauseScreen = true;
        GameCanvas.savedCoins = GameCanvas.bonusCoins;
        // Every level actor with a save slot stores its current fields, so guards, coins and zones
        // come back as they are now.
        for (int i = 0; i < GameCanvas.actorTotal; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && a.slotIndex >= 0) {
                GameCanvas.saveSprite(a, a.slotIndex);
            }
        }
        for (int i = 0; i < GameCanvas.actorCapacity; i++) {
            // Slots flagged -99 get -99 at the start of their 14-value dataBuffer record.
            if (GameCanvas.spriteSaveFlags[i] == -99) {
                GameCanvas.dataBuffer[i * 14] = -99;
            }
        }
    }

    // ---------------------------------------------------------------- guard

    private void updateGuard() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (action != NONE && --timer <= 0) {
            action = NONE;
        }
        // Guards read the player's position, so player must be set before any guard updates.
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        if (action == ATTACK) {
            vx = 0;
            // The blow starts at timer 8 and lands once, at 4, if the player is within 30 px
            // across and 24 px of height.
            if (timer == 4 && Math.abs(dx) <= 30 && Math.abs(dy) < 24) {
                player.hurtPlayer(this);
            }
        } else if (action == NONE) {
            vx = 0;
            if (stateA == IDLE) {
                if (sees(dx, dy, false)) {
                    engage();
                } else if (cooldown == 0) {
                    // stands watch, turning round now and then
                    facingLeft = !facingLeft;
                    cooldown = 50;
                }
            } else if (stateA == ALERT) {
                // An alerted guard walks at 3 px a frame to alertX, stops within 4 px, and returns
                // to idle when the cooldown from receiveEvent runs out.
                if (sees(dx, dy, true)) {
                    engage();
                } else if (cooldown == 0) {
                    setPhase(IDLE);
                } else if (Math.abs(alertX - posX) > 4) {
                    facingLeft = alertX < posX;
                    vx = facingLeft ? -3 : 3;
                }
            } else if (stateA == FIGHT) {
                // The guard gives up when the player is dead or more than 300 px across or 120 px
                // up or down.
                if (isDead || Math.abs(dx) > 300 || Math.abs(dy) > 120) {
                    setPhase(IDLE);
                } else {
                    facingLeft = dx < 0;
                    // The guard closes in at 4 px a frame until within 26 px across, then strikes
                    // with 20 frames between blows. The 30 px reach covers a player who stands
                    // still.
                    if (Math.abs(dx) > 26 || Math.abs(dy) >= 24) {
                        vx = facingLeft ? -4 : 4;
                    } else if (cooldown == 0) {
                        action = ATTACK;
                        timer = 8;
                        cooldown = 20;
                    }
                }
            }
        }
        // Kept in step with facingLeft because GameCanvas saves facingFlag.
        facingFlag = facingLeft ? 1 : 0;
        if (move() && onGround && stateA == FIGHT) {
            // climbs over what stands between it and the player (onGround as move left it, so a
            // guard still blocked on its first frame up does not jump again)
            vy = -JUMP;
        }
        speed = Math.abs(vx);
        setAnimation(stateA == DOWN ? 4 : action == HURT ? 3 : action == ATTACK ? 2
                : vx != 0 ? 1 : stateA == FIGHT ? 5 : 0);
    }

    /** In front within sight (alerted guards look both ways), or right next to the guard. */
    private boolean sees(int dx, int dy, boolean anyDirection) {
        if (isDead || Math.abs(dy) > 40) {
            return false;
        }
        // With alertness 2, sight is 160 px. A player within 30 px across is seen whichever way
        // the guard faces; farther away, the player must be on the side the guard faces unless
        // anyDirection.
        int sight = 120 + 20 * guardAlertness;
        return Math.abs(dx) < 30 || Math.abs(dx) < sight && (anyDirection || dx < 0 == facingLeft);
    }

    /**
     * Fights the player: kind 9 with its HUD bar, the camera frames both, nearby guards hear it, and
     * the results count the player as spotted (counters[3]).
     */
    private void engage() {
        setPhase(FIGHT);
        // Counted on every call, so a guard that gives up and is re-engaged counts again.
        GameCanvas.incrementCounter(3);
        focusTarget = this;
        focusActor = this;
        GameCanvas.notifyNearbySprites(this);
    }

    private void setPhase(int newPhase) {
        stateA = newPhase;
        phase = newPhase;
        // DOWN is above FIGHT, so a fallen guard keeps kind 9. Any phase but FIGHT releases the
        // camera and HUD focus.
        kind = newPhase >= FIGHT ? 9 : 1;
        mode = newPhase == FIGHT ? 1 : 0;
        if (newPhase != FIGHT) {
            if (focusTarget == this) {
                focusTarget = null;
            }
            if (focusActor == this) {
                focusActor = null;
            }
        }
    }

    /** The player's blow: one of the guard's hits (plus statBonus) comes off; at 0 it falls (counters[0]). */
    private void takeHit(Actor from) {
        // A blow on an idle or alerted guard starts the fight first; hitGuards never strikes a
        // DOWN guard.
        if (stateA != FIGHT) {
            engage();
        }
        // Health 100 with 4 hits gives hitSize 25; with statBonus 10, each blow takes 35, and the
        // guard falls on the third (100 - 105).
        health -= hitSize + statBonus;
        if (health <= 0) {
            health = 0;
            setPhase(DOWN);
            GameCanvas.incrementCounter(0);
            action = NONE;
            vx = 0;
        } else {
            action = HURT;
            timer = 4;
            // Knocked back 5 px a frame away from the striker.
            vx = from.posX < posX ? 5 : -5;
        }
        // Mirrored so that a checkpoint saves the current health.
        savedHealth = health;
    }

    // ---------------------------------------------------------------- shared

    private boolean touchesPlayer() {
        // isDead is the static player flag, so a fallen player no longer triggers coins,
        // checkpoints, captives or zones.
        return player != null && !isDead && intersects(bounds, player.bounds);
    }

    /**
     * Moves by vx, falls with gravity and stops at solid tiles; then refreshes bounds. A wall stops
     * the step but keeps vx, so a jump that starts beside a ledge goes on over it once clear.
     * Returns true when a wall stopped the actor.
     */
    private boolean move() {
        int half = bodyW / 2;
        boolean blocked = false;
        if (vx != 0) {
            int nx = posX + vx;
            // Tests the column of the body's leading edge after the step. With half 8, posX 88 and
            // vx 7, the right pixel 102 is in column 5; if that is solid, nx = 100 - 8 = 92, flush
            // with the wall.
            int col = tile(vx > 0 ? nx + half - 1 : nx - half);
            if (solid(col, col, tile(posY - bodyH), tile(posY - 1))) {
                nx = vx > 0 ? col * 20 - half : col * 20 + 20 + half;
                blocked = true;
            }
            posX = nx;
        }
        // Gravity is added before the vertical step, so a standing body gets vy 3 each frame and
        // lands again, which keeps onGround true.
        if ((vy += GRAVITY) > MAX_FALL) {
            vy = MAX_FALL;
        }
        int ny = posY + vy;
        int c0 = tile(posX - half), c1 = tile(posX + half - 1);
        onGround = false;
        if (vy > 0) {
            // Falling checks the row under the new feet. posY 95 with vy 9 gives ny 104 and row
            // tile(103) = 5; if solid, the feet are set to 100.
            int row = tile(ny - 1);
            if (solid(c0, c1, row, row)) {
                ny = row * 20;
                vy = 0;
                onGround = true;
            }
        } else {
            // Rising or level checks the head's row and puts the head just below a solid tile.
            int row = tile(ny - bodyH);
            if (solid(c0, c1, row, row)) {
                ny = row * 20 + 20 + bodyH;
                vy = 0;
            }
        }
        posY = ny;
        refreshBounds();
        return blocked;
    }

    private static int tile(int pixel) {
        // Negative pixels map to -1 rather than 0, since integer division would put -1..-19 into
        // column 0; getCollisionTile decides what -1 holds.
        return pixel < 0 ? -1 : pixel / 20;
    }

    private static boolean solid(int c0, int c1, int r0, int r1) {
        // Both ranges are inclusive, and the search stops at the first tile of value 20.
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (GameCanvas.getCollisionTile(c, r) == 20) {
                    return true;
                }
            }
        }
        return false;
    }
}
