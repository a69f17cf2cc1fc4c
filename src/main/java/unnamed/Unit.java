package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite either read from a scene record by load or built at runtime by create. Behaviour is
 * chosen by kind and by the bits in flags; tick skips the kind logic of a unit with FLAG_DORMANT
 * set.
 */
final public class Unit extends FrameSequence {

    public static int FLAG_MIRROR = 1;
    public static int FLAG_REVERSE = 1 << 1;
    public static int FLAG_SLOW = 1 << 2;
    public static int FLAG_DORMANT = 1 << 3;
    public short[] hitBox;
    public int homeX;
    public int homeY;
    public int homeDrawY;
    public short[] offsets;
    public short[] cornerFlags;
    public short[] boundsBox;
    public int accel;
    public Unit owner;
    public int modeFlags;
    public Unit child;
    public int moveY;
    public int moveX;
    public int jumpSpeed;
    public int priority = 1;
    public int index;
    public int kind;
    public int flags = 0;
    public short[] slots;
    public int respawnDelay = 500;
    public static Unit leader;
    public Unit target;
    public int pushX;
    public int pushY;
    public int targetIndex = -1;
    public UnitStats stats;
    public int keyIndex = 0;

    public Unit() {
        hitBox = new short[4];
        offsets = new short[4];
        cornerFlags = new short[4];
        boundsBox = new short[4];
    }

    /**
     * Record layout from actorRecordOffsets[index]: kind at +2, sequence at +3, flags in 4 bytes at
     * +4, slot byte count at +9, x at +10, y at +12, slots from +22.
     */
    final public void load(int index) {
        this.index = index;

        byte[] b = GameCanvas.sceneBytes;
        int base = GameCanvas.actorRecordOffsets[index];

        base += 2;
        kind = b[base];
        base += 1;
        frameTable = GameCanvas.animations[kind];
        frames = new Image[frameTable.atlasIds.length];
        for (int i = 0; i < frameTable.atlasIds.length; i++) {
            frames[i] = GameCanvas.animImages[frameTable.atlasIds[i]];
        }
        int sequenceID = b[base];
        base += 1;

        this.flags = GameCanvas.readInt(b, base, 4);
        base += 4;

        base += 1;

        // The byte is halved to get the slot count, so a value of 8 gives 4 slots of two bytes
        // each.
        int slotCount = b[base] >> 1;
        base += 1;

        posX = GameCanvas.readInt(b, base, 2);
        homeX = posX;
        base += 2;
        // The same record value starts both groundY, which boxes and tile checks use as the
        // ground line, and posY, the drawn height that jumpSpeed moves.
        groundY = GameCanvas.readInt(b, base, 2);
        homeY = groundY;
        posY = groundY;
        homeDrawY = posY;
        base += 2;

        // skip 8 bytes
        base += 8;

        slots = new short[slotCount];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (short) GameCanvas.readInt(b, base, 2);
            base += 2;
        }
        // Four box offsets per unit, so index 3 copies actorBoxOffsets entries 12 to 15.
        System.arraycopy(GameCanvas.actorBoxOffsets, index << 2, offsets, 0, 4);
        targetIndex = -1;
        super.setSequence(sequenceID, true, true);

        // cornerFlags are only written when bit 2 of the table flags is set; otherwise they keep
        // their previous values.
        if ((frameTable.flags & 2) != 0) {
            cornerFlags[0] = 0;
            cornerFlags[1] = 0;
            cornerFlags[2] = 1;
            cornerFlags[3] = 1;
        }
    }

    /**
     * Runtime counterpart of load. Every slot is -1, so getSlotUnit returns null for all of them.
     * Returns this so the call can be chained.
     */
    final public Unit create(int index, int kind, int sequenceID) {

        this.index = index;
        this.kind = kind;


        frameTable = GameCanvas.animations[kind];
        frames = new Image[frameTable.atlasIds.length];
        for (int i = 0; i < frameTable.atlasIds.length; i++) {
            frames[i] = GameCanvas.animImages[frameTable.atlasIds[i]];
        }
        slots = new short[]{-1, -1, -1, -1};
        offsets = new short[]{-1, -1, -1, -1};
        targetIndex = -1;

        super.setSequence(sequenceID, true, true);

        if ((frameTable.flags & 2) != 0) {
            cornerFlags[0] = 0;
            cornerFlags[1] = 0;
            cornerFlags[2] = 1;
            cornerFlags[3] = 1;
        }

        return this;
    }

    /**
     * Returns the unit to a blank state for reuse. slots becomes null and targetIndex becomes 0,
     * so load or create must run before any slot lookup or trigger logic.
     */
    final public void clear() {
        target = null;
        child = null;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 0;
            boundsBox[i] = 0;
            cornerFlags[i] = 0;
            hitBox[i] = 0;
        }
        index = 0;
        kind = 0;

        pushX = 0;
        accel = 0;
        pushY = 0;
        keyIndex = 0;
        modeFlags = 0;
        flags = 0;
        owner = null;
        priority = 1;
        homeX = 0;
        homeY = 0;
        homeDrawY = 0;
        slots = null;
        targetIndex = 0;

        finished = false;
        reset();
        frameTable = null;
        frames = null;

        looping = true;
        locked = false;
        posX = 0;
        groundY = 0;
        posY = 0;
        moveX = 0;
        moveY = 0;
        jumpSpeed = 0;
    }

    /**
     * True if any bit of the mask is set, so hasFlag(16 | 64) matches either bit.
     */
    final public boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    final public void setFlag(int flag, boolean on) {
        // Set or clear the flag.
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        // If this is a scene actor, also store the flags in GameCanvas.savedActorFlags.
        if (index < GameCanvas.sceneActorCount && GameCanvas.getMain().currentState != 28) {
            GameCanvas.savedActorFlags[index] = flags;
        }

        // If flag 16 (0x10) or 64 (0x40) was affected:
        if ((flag & (16 | 64)) != 0) {
            // If there's a child, update it.
            if (child != null) {
                // The child always gets these bits set, even when this unit is clearing them.
                child.setFlag(flag, true);
                // If flag 64 was affected, forget the child.
                if ((flag & 64) != 0) {
                    child = null;
                }
            }

            // draw and tick skip units with bit 16 or 64, so the visible list must be rebuilt
            // whenever either changes.
            GameCanvas.updateVisibleActors();
        }
    }

    /**
     * Bit 4 on the leader suspends this logic. leader must already be assigned.
     */
    private void startTrigger() {
        if (leader.hasFlag(4)) {
            return;
        }
        updateTrigger();
    }

    /**
     * Trigger logic chosen by the current sequence. Slot 0 is the unit watched and slot 1 the unit
     * started. targetIndex of -1 means armed; any other value blocks another trigger until bit 32
     * re-arms it.
     */
    private void updateTrigger() {

        Unit watched;

        Unit started;
        switch (getSequence()) {
            case 3:
                if ((watched = getSlotUnit(0)) != null) {
                    if (targetIndex != getSequence()) {
                        // Fires when the watched unit has the bit numbered by slots[3], for
                        // example slots[3] = 5 tests mask 32.
                        if ((watched.flags & (1 << slots[3])) != 0) {
                            if ((started = getSlotUnit(1)) != null) {
                                // started's drawn height is set to this unit's groundY, not to its
                                // own.
                                if (started.posY != started.groundY) {
                                    started.posY = groundY;
                                    started.moveX = 0;
                                }
                                started.act();
                                // Storing the sequence number means this fires only once while it
                                // stays 3.
                                targetIndex = getSequence();
                            }
                        }
                    } else if (hasFlag(32)) {
                        targetIndex = -1;
                    }
                }
                break;
            case 0:
                if ((watched = getSlotUnit(0)) == null) {
                    watched = leader;
                }

                if (targetIndex == -1) {
                    if (overlaps(computeBox(), watched.computeBox())) {
                        // Slot 1 must be set here, because the result is not null-checked.
                        // A started unit with FLAG_DORMANT is free to start.
                        if ((started = getSlotUnit(1)).hasFlag(FLAG_DORMANT) && targetIndex == -1) {
                            if (started.posY != started.groundY) {
                                started.posY = groundY;
                                started.moveX = 0;
                            }
                            started.act();
                            targetIndex = started.index;
                            return;
                        }
                    }
                } else if (hasFlag(32) && !overlaps(computeBox(), watched.computeBox())) {
                    targetIndex = -1;
                    return;
                }
                break;
            case 1:
                if ((watched = getSlotUnit(0)) == null) {
                    watched = leader;
                }

                if (overlaps(computeBox(), watched.computeBox())) {
                    if (GameCanvas.isKeyPressed(144)) {
                        if ((started = getSlotUnit(1)).hasFlag(FLAG_DORMANT) && targetIndex == -1) {
                            started.act();
                            if (started.posY != started.groundY) {
                                started.posY = groundY;
                                started.moveX = 0;
                            }
                            targetIndex = started.index;
                            // Consumes the press so it does not trigger anything else.
                            GameCanvas.clearKeys();
                            return;
                        } else if (hasFlag(32)) {
                            targetIndex = -1;
                            return;
                        }
                    }
                }
                break;
            case 2:
                // Fires once on entering sequence 2, then marks itself dormant. Slot 1 must be
                // set.
                if (targetIndex != getSequence()) {
                    Unit s;
                    setFlag(FLAG_DORMANT, true);
                    (s = getSlotUnit(1)).act();
                    targetIndex = -1;
                }
                break;

        }
    }

    /**
     * Kind 0: starts a keyframed scene. cutscenePlaying stops every other kind in tick.
     * cutsceneIndex picks the layer that lists this unit; if no layer lists it, cutsceneIndex keeps
     * its previous value.
     */
    private void startCutscene() {
        setFlag(FLAG_DORMANT, false);
        GameCanvas.cutscenePlaying = true;
        GameCanvas.cutscenePaused = false;
        GameCanvas.cutsceneSkip = false;
        GameCanvas.cutsceneFrame = 0;
        for (int layer = 0; layer < GameCanvas.cutsceneCount; layer++) {
            for (int j = 0; j < GameCanvas.cutsceneActorCounts[layer]; j++) {
                if (GameCanvas.cutsceneActorIds[layer][j] == index) {
                    if (GameCanvas.cutsceneIndex != layer) {
                        GameCanvas.cutsceneIndex = layer;
                    }
                }
                accel = 0;
                jumpSpeed = 0;
                moveY = 0;
                moveX = 0;
                Unit s;
                s = GameCanvas.getActor(GameCanvas.cutsceneActorIds[layer][j]);
                // Each listed sprite restarts at its first keyframe and stops moving. getActor
                // must resolve every listed id.
                s.keyIndex = 0;
                s.accel = 0;
                s.jumpSpeed = 0;
                s.moveY = 0;
                s.moveX = 0;
            }
        }
        Unit focus;
        if ((focus = getSlotUnit(0)) != null) {
            GameCanvas.setCameraTarget(focus, true);
        }
    }

    /**
     * Plays one scene frame per call. cutscenePaused pauses it; cutsceneSkip skips to the end in a
     * single call.
     */
    private void updateCutscene() {
        if (GameCanvas.cutscenePaused) {
            return;
        }
        if (GameCanvas.cutsceneSkip) {
            while (GameCanvas.cutsceneFrame < GameCanvas.cutsceneLengths[GameCanvas.cutsceneIndex]) {
                applyKeyframe(GameCanvas.cutsceneFrame);
                GameCanvas.cutsceneFrame++;
            }
            GameCanvas.setCameraTarget(this, true);
        } else {
            applyKeyframe(GameCanvas.cutsceneFrame);
            GameCanvas.cutsceneFrame++;
        }
        // The scene ends when the frame counter reaches cutsceneLengths for the layer. The unit
        // then goes dormant and the unit in slot 1 starts.
        if (GameCanvas.cutsceneFrame >= GameCanvas.cutsceneLengths[GameCanvas.cutsceneIndex]) {
            Unit s;
            setFlag(FLAG_DORMANT, true);

            GameCanvas.cutscenePlaying = false;
            GameCanvas.cutsceneSkip = false;
            moveY = 0;
            moveX = 0;
            if ((s = getSlotUnit(1)) != null) {
                s.act();
                setFlag(FLAG_DORMANT, true);
            }
        }
        // The skip request is checked after the end test, so it takes effect on the next call.
        if (GameCanvas.isKeyPressed(64)) {
            GameCanvas.cutsceneSkip = true;
        }
    }

    /**
     * Moves every sprite of the current layer to frame currentFrame. keyIndex only moves forward,
     * so frames must arrive in increasing order from the first key's time, as startCutscene and
     * updateCutscene ensure. Key times must be strictly increasing, or the duration below is zero.
     */
    private void applyKeyframe(int currentFrame) {
        Unit s;
        for (int e = 0; e < GameCanvas.cutsceneActorCounts[GameCanvas.cutsceneIndex]; e++) {
            if ((s = GameCanvas.getActor(GameCanvas.cutsceneActorIds[GameCanvas.cutsceneIndex][e])) != null) {
                // The animation advances once per applied frame, so a skipped scene advances it
                // many times in one call.
                s.update();
                // 10-byte keyframe records: time at 0, sequence at 2, x at 5, y at 7, flags at 9
                byte[] data = GameCanvas.cutsceneKeyframes[GameCanvas.cutsceneIndex][e];
                int keys = data.length / 10;
                while (true) {
                    int base = s.keyIndex * 10;
                    if (currentFrame == GameCanvas.readShort(data, base + 0)) {
                        int keyFlags = GameCanvas.readByte(data, base + 9);
                        // Bit 0 of the key flags sets mirroring, and bit 1 sets hiding through
                        // flag 16.
                        s.setFlag(FLAG_MIRROR, (keyFlags & 1) != 0);
                        s.setFlag(16, (keyFlags & (1 << 1)) != 0);
                        s.setSequence(GameCanvas.readShort(data, base + 2), true, true);
                        s.posX = GameCanvas.readShort(data, base + 5);
                        s.posY = GameCanvas.readShort(data, base + 7);
                        s.groundY = s.posY;
                    } else if (currentFrame <= GameCanvas.readShort(data, data.length - 10 + 0) && (currentFrame <= GameCanvas.readShort(data, base + 0) || currentFrame >= GameCanvas.readShort(data, base + 0 + 10))) {
                        // Steps past keys whose segment has already ended, then re-tests against
                        // the new key.
                        if (currentFrame >= GameCanvas.readShort(data, base + 0 + 10)) {
                            s.keyIndex++;
                        }
                        continue;
                    }
                    // An exact key match also falls through here, so the first step toward the
                    // next key is taken in the same call.
                    if (s.keyIndex < keys - 1) {

                        int dx = GameCanvas.readShort(data, base + 5 + 10) - GameCanvas.readShort(data, base + 5);
                        int dy = GameCanvas.readShort(data, base + 7 + 10) - GameCanvas.readShort(data, base + 7);
                        int duration = GameCanvas.readShort(data, base + 0 + 10) - GameCanvas.readShort(data, base + 0);

                        // Integer division truncates. dx = 25 over 10 frames moves 2 per frame and
                        // reaches 20, and the next key then snaps it to the exact value.
                        int stepX = dx / duration;
                        int stepY = dy / duration;
                        s.posX += stepX;
                        s.posY += stepY;
                        // The ground line stays at the segment's starting y while posY is stepped.
                        s.groundY = GameCanvas.readShort(data, base + 7);
                        if (s == this) {
                            moveX = stepX;
                            moveY = stepY;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Kind 1: starts the script whose scriptActorIds entry equals this index. scriptRunning blocks
     * re-entry while a script runs. When nothing matches, scriptIndex keeps whatever value it held.
     */
    private void beginScript() {
        if (GameCanvas.scriptRunning) {
            return;
        }
        setFlag(FLAG_DORMANT, false);
        GameCanvas.scriptRunning = true;
        GameCanvas.commandIndex = 0;
        for (int i = 0; i < GameCanvas.scriptActorIds.length; i++) {
            if (GameCanvas.scriptActorIds[i] == index) {
                GameCanvas.scriptIndex = i;
                break;
            }
        }
        if (GameCanvas.scriptIndex >= 0) {
            GameCanvas.startScript(GameCanvas.scriptIndex);
        }
    }

    /**
     * Runs the script each frame. Once scriptRunning clears, the slot 0 unit starts unless it is
     * the leader, and this unit re-arms and goes dormant.
     */
    private void updateScript() {
        Unit next;
        GameCanvas.runScript();
        if (!GameCanvas.scriptRunning) {
            if ((next = getSlotUnit(0)) == null) {
                next = leader;
            }
            if (next != leader) {
                next.act();
            }
            targetIndex = -1;
            setFlag(FLAG_DORMANT, true);
        }
    }

    /**
     * Like beginScript, but without the scriptRunning guard, and it starts the target unit first.
     * getActor(index) must return a unit. The parameter hides the field of the same name.
     */
    final public void chainTo(int actorIndex) {
        setFlag(FLAG_DORMANT, true);
        Unit chained;
        for (int i = 0; i < GameCanvas.scriptActorIds.length; i++) {
            if (GameCanvas.scriptActorIds[i] == actorIndex) {
                GameCanvas.scriptIndex = i;
                break;
            }
        }
        chained = (GameCanvas.getActor(actorIndex));

        chained.act();

        GameCanvas.scriptRunning = true;
        GameCanvas.commandIndex = 0;
        targetIndex = chained.index;
        if (GameCanvas.scriptIndex >= 0) {
            GameCanvas.startScript(GameCanvas.scriptIndex);
        }
    }

    /**
     * Writes into the shared boundsBox, so each call overwrites the last result. Offsets
     * {-8,-16,8,0} at (100,50) give (92,34,108,50). Values are cut to short.
     */
    private short[] computeBox() {
        boundsBox[0] = (short) (offsets[0] + posX);
        boundsBox[1] = (short) (offsets[1] + groundY);
        boundsBox[2] = (short) (offsets[2] + posX);
        boundsBox[3] = (short) (offsets[3] + groundY);

        return boundsBox;
    }

    /**
     * Uses the current frame's offsets. With FLAG_MIRROR, offsets 3 and 2 trade places in slots 2
     * and 3. Also reuses a single array.
     */
    private short[] computeHitBox() {
        hitBox[0] = (short) (frameTable.getOffset(getFrame(), 0, false) + posX);
        hitBox[1] = (short) (frameTable.getOffset(getFrame(), 1, false) + groundY);
        if (hasFlag(FLAG_MIRROR)) {
            hitBox[2] = (short) (frameTable.getOffset(getFrame(), 3, false) + posX);
            hitBox[3] = (short) (frameTable.getOffset(getFrame(), 2, false) + groundY);

        } else {
            hitBox[2] = (short) (frameTable.getOffset(getFrame(), 2, false) + posX);
            hitBox[3] = (short) (frameTable.getOffset(getFrame(), 3, false) + groundY);


        }

        return hitBox;
    }

    private boolean overlaps(short[] a, short[] b) {
        return checkHit(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * Inclusive box test on ground positions: rangeX limits the horizontal gap and rangeY the
     * vertical one. With 20, 20 a gap of (20, 15) counts as near.
     */
    private boolean isNear(FrameSequence other, int rangeX, int rangeY) {
        int dx = Math.abs(other.posX - posX);

        return (Math.abs(other.groundY - groundY) <= rangeY && dx <= rangeX);

    }

    /**
     * Tile id in layer 3. move treats anything other than -1 as blocked.
     */
    private static int collisionAt(int x, int y) {
        if (GameCanvas.hasSpecialLayer) {

            return GameCanvas.getTile(x, y, 3, true, false);
        }
        return GameCanvas.getTile(x, y, 3, false, false);
    }

    /**
     * All callers here pass sync true, so frame data is reapplied on every call. With the special
     * layer, FLAG_REVERSE in modeFlags forces an odd sequence, so 4 becomes 5.
     */
    final public void setAnim(int sequenceID, boolean sync) {
        if (GameCanvas.hasSpecialLayer) {
            if ((modeFlags & FLAG_REVERSE) != 0) {
                sequenceID |= 1;
            }
            super.setSequence(sequenceID, sync, true);


            if (sync || getSequence() != sequenceID) {
                if (modeFlags != 0) {
                    // Mirroring must be set before applyFrameData, which negates moveX for
                    // mirrored units.
                    setFlag(FLAG_MIRROR, (modeFlags & FLAG_DORMANT) != 0);
                }
                applyFrameData();
            }
        } else {
            super.setSequence(sequenceID, sync, true);


            if (sync || getSequence() != sequenceID) {
                setFlag(FLAG_MIRROR, (modeFlags & FLAG_SLOW) != 0);
                applyFrameData();
            }
        }
    }

    /**
     * Five signed bytes per sequence: a mask, then moveX, moveY, jumpSpeed and accel. Sequence 3
     * reads bytes 15 to 19. Bits 0 to 3 of the mask pick which values are replaced; the others
     * keep their current values.
     */
    private void applyFrameData() {
        byte[] data = frameTable.seqParams;
        int base = (getSequence() * 5);
        int mask;
        if (((mask = data[0 + base]) & 1) != 0) {
            moveX = data[1 + base];
            if (hasFlag(FLAG_MIRROR)) {
                moveX = -moveX;
            }
        }

        if ((mask & (1 << 1)) != 0) {
            moveY = data[2 + base];
        }
        if ((mask & (1 << 2)) != 0) {
            jumpSpeed = data[3 + base];
        }
        if ((mask & (1 << 3)) != 0) {
            accel = data[4 + base];
        }
        if (!GameCanvas.hasSpecialLayer) {
            if ((modeFlags & FLAG_MIRROR) != 0) {
                if ((mask & (1 << 1)) != 0) {
                    moveY = -moveY;
                }
                if ((mask & (1 << 3)) != 0) {
                    accel = -accel;
                }
            }
        }
    }

    /**
     * A negative slot means empty. slots must be non-null.
     */
    private Unit getSlotUnit(int slotIndex) {
        short slot;

        if ((slot = slots[slotIndex]) >= 0) {
            return GameCanvas.actors[slot];
        }
        return null;
    }

    /**
     * The target is position plus velocity plus push. Units whose table has flags bit 2 first
     * probe that target against other units, and then every unit checks the tile there.
     */
    private void move() {
        int oldX = posX;
        int oldY = groundY;
        int oldVelocityX = moveX;
        int oldJumpSpeed = jumpSpeed;
        int oldVelocityY = moveY;
        int oldPushX = pushX;
        int oldPushY = pushY;
        int oldAccel = accel;
        int targetX = posX + oldVelocityX + oldPushX;
        int targetY = groundY + oldVelocityY + oldPushY;
        int g;
        if ((frameTable.flags & 2) != 0) {
            // probe the target position against other sprites
            posX = targetX;
            groundY = targetY;
            for (int e = 0; e < GameCanvas.visibleCount; e++) {


                Unit other;
                if ((other = GameCanvas.visibleActors[e]) != this) {
                    if (other.index > -1) {
                        if (owner != other) {
                            // A dormant unit does not probe. Two units that both have flags bit 4
                            // never block each other.
                            if (!hasFlag(FLAG_DORMANT) && ((frameTable.flags & 4) == 0 || (other.frameTable.flags & 4) == 0)) {
                                if (overlaps(computeHitBox(), other.computeHitBox())) {
                                    // Units with flag 16 or 4 keep their motion despite
                                    // overlapping.
                                    if (!hasFlag(16) && !hasFlag(4)) {
                                        oldPushY = 0;
                                        oldVelocityY = 0;
                                        oldPushX = 0;
                                        oldVelocityX = 0;
                                    }
                                }
                            }
                        }
                    }
                }

            }


            posX = oldX;
            groundY = oldY;
        }
        // The tile test uses the original target even if the probe already stopped the motion.
        if ((g = collisionAt(targetX, targetY)) != -1) {
            if (oldVelocityX != 0 || oldPushX != 0) {
                oldPushX = 0;
                oldVelocityX = 0;
            }
            if (oldVelocityY != 0 || oldPushY != 0) {
                oldVelocityY = 0;
            }
        }
        // Push feeds into next frame's velocity, not into this frame's position.
        moveX += oldPushX;
        posX += oldVelocityX;
        // jumpSpeed is changed by accel before it is applied. Starting from jumpSpeed -6 with accel
        // 2, the height offsets run -4, -6, -6, -4, 0.
        jumpSpeed += oldAccel;
        posY += jumpSpeed;
        posY += oldVelocityY;
        groundY += oldVelocityY;

        // Snaps to the ground only when falling at the start of the step. jumpSpeed is not zeroed
        // on landing.
        if (posY >= groundY) {
            if (oldJumpSpeed > 0) {
                posY = groundY;
            }
        }

    }

    /**
     * The first kind 7 unit becomes leader. leader is static, and neither this method nor clear
     * clears it.
     */
    final public void assignLeader() {

        switch (kind) {
            case 7:
                if (leader == null) {
                    leader = this;
                }
                break;
        }
    }

    private void act() {
        // 92 is 64 | 16 | 8 | 4, so this unhides the unit and clears FLAG_DORMANT, letting tick
        // run it again.
        setFlag(92, false);
        switch (kind) {
            case 0:
                startCutscene();
                return;
            case 1:
                beginScript();
                return;
            case 2:
                startTrigger();
                return;

        }
    }

    /**
     * Gates run in order: global pauses, scene playback where only kind 0 runs, hidden or removed
     * units, bit 128 to skip the animation update, and dormant units.
     */
    final public void tick() {
        if (GameCanvas.getMain().unitsFrozen) {
            return;
        }
        if (GameCanvas.inMenuMode) {
            return;
        }
        if (GameCanvas.cutscenePlaying) {
            if (kind != 0) {
                return;
            }
        }
        if (hasFlag(16)) {

            if (kind == 63) {
                // The counter is compared before it is incremented, so a hidden kind 63 unit
                // returns home on its 502nd frame.
                if (GameCanvas.respawnTimers[index]++ > respawnDelay) {
                    posX = homeX;
                    groundY = homeDrawY;
                    posY = homeY;
                    GameCanvas.respawnTimers[index] = 0;
                    setFlag(16, false);
                }
            }
        }
        if (hasFlag(16 | 64)) {
            return;
        }
        if (!hasFlag(128)) {
            update();
        }
        if (hasFlag(FLAG_DORMANT)) {
            return;
        }

        switch (kind) {
            case 1:
                updateScript();
                return;
            case 2:
                updateTrigger();
                return;
            case 0:
                updateCutscene();
                return;
            case 19:
            case 20:
                approach();
                return;
            case 63:
                if (GameCanvas.messageOpen) {
                    return;
                }
                chase();

                break;
            case 67:
                checkTalk();
                return;
            case 7:
                steer();
                return;
        }
    }

    private void checkTalk() {
        Unit s;
        // Slot 0 must be set.
        if (overlaps(computeBox(), leader.computeBox())) {
            if (GameCanvas.isKeyPressed(144)) {
                if ((s = getSlotUnit(0)).hasFlag(FLAG_DORMANT) && targetIndex == -1) {
                    s.act();
                    if (s.posY != s.groundY) {
                        s.posY = groundY;
                        s.moveX = 0;
                    }
                    targetIndex = s.index;
                    GameCanvas.clearKeys();
                    return;
                } else if (hasFlag(32)) {
                    targetIndex = -1;
                }
            }
        }
    }

    /**
     * Sequences 4 to 7 are the moving versions of idle sequences 0 to 3. The first held mask in
     * the order tested wins. move runs every frame.
     */
    private void steer() {
        switch (getSequence()) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (GameCanvas.isKeyHeld(260)) {
                    setAnim(4, true);
                } else if (GameCanvas.isKeyHeld(2056)) {
                    setAnim(5, true);
                } else if (GameCanvas.isKeyHeld(513)) {
                    setAnim(6, true);
                } else if (GameCanvas.isKeyHeld(1026)) {
                    setAnim(7, true);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if ((GameCanvas.isKeyHeld(260)) || (GameCanvas.isKeyHeld(2056)) || (GameCanvas.isKeyHeld(513)) || (GameCanvas.isKeyHeld(1026))) {
                    if (GameCanvas.isKeyReleased(260)) {
                        setAnim(0, true);
                    } else if (GameCanvas.isKeyReleased(2056)) {
                        setAnim(1, true);
                    } else if (GameCanvas.isKeyReleased(513)) {
                        setAnim(2, true);
                    } else if (GameCanvas.isKeyReleased(1026)) {
                        setAnim(3, true);
                    }
                    break;
                }
                // With no mask held, it returns to the idle sequence of the same direction.
                setAnim(getSequence() - 4, true);
                break;
        }
        move();
    }

    private void approach() {
        switch (getSequence()) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Within 20 on both axes it engages, otherwise it may wander. A moving unit
                // returns to idle once its animation finishes.
                if (isNear(leader, 20, 20)) {
                    engage();
                } else {
                    wander();
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (finished) {
                    setAnim(getSequence() - 4, true);
                }
                break;
        }
        move();
    }

    private void chase() {
        switch (getSequence()) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Beyond 90 it wanders, within 90 it heads for the leader, and within 20 it
                // engages.
                if (isNear(leader, 90, 90)) {
                    if (isNear(leader, 20, 20)) {
                        engage();
                    } else {
                        chooseDirection();
                    }
                } else {
                    wander();
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (isNear(leader, 20, 20)) {
                    engage();
                } else if (finished) {
                    setAnim(getSequence() - 4, true);
                }
                break;
        }
        move();
    }

    /**
     * slots[1] picks the trigger: 0 fires on overlap with the leader, 1 fires on a key press. Slot
     * 0 must be set.
     */
    private void engage() {
        Unit scriptUnit = getSlotUnit(0);
        switch (slots[1]) {
            case 0:
                if (overlaps(computeBox(), leader.computeBox())) {
                    if (scriptUnit.hasFlag(FLAG_DORMANT)) {
                        scriptUnit.act();
                        leader.target = this;
                        targetIndex = scriptUnit.index;
                        GameCanvas.clearKeys();
                        return;
                    }
                }
                return;
            case 1:
                if (GameCanvas.isKeyPressed(144)) {
                    if (scriptUnit.hasFlag(FLAG_DORMANT) && targetIndex == -1) {
                        scriptUnit.act();
                        leader.target = this;
                        targetIndex = scriptUnit.index;
                        GameCanvas.clearKeys();
                        return;
                    }
                    if (hasFlag(32)) {
                        targetIndex = -1;
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Acts only when the first roll is under 50. It then turns if the second roll is over 50,
     * otherwise it starts moving in its current direction.
     */
    private void wander() {
        int roll = GameCanvas.randomInRange(0, 0, 100);
        if (roll < 50) {
            if (GameCanvas.randomInRange(0, 0, 100) > 50) {
                turnRandom();
            } else {
                setAnim(getSequence() + 4, true);
            }
        }
    }

    private void turnRandom() {
        // The roll divided by 100 picks an idle sequence, so 250 gives 2.
        setAnim(0 + (GameCanvas.randomInRange(0, 0, 300) / 100), true);
    }

    /**
     * Compares drawn heights. Horizontal wins ties, and an equal position leaves the animation
     * unchanged.
     */
    private void chooseDirection() {
        int dx = Math.abs(posX - leader.posX);
        int dy = Math.abs(posY - leader.posY);
        if (dx >= dy) {
            if (dx > 0) {
                if (posX > leader.posX) {
                    setAnim(6, true);
                } else {
                    setAnim(7, true);
                }
            }
        } else if (dy > 0) {
            if (posY > leader.posY) {
                setAnim(4, true);
            } else {
                setAnim(5, true);
            }
        }
    }

    /**
     * Screen position is world position minus camera. Uses posY, so jumps are visible, and units
     * with bit 16 or 64 are not drawn.
     */
    final public void draw(Graphics g) {
        if (!hasFlag(16 | 64)) {
            draw(g, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, hasFlag(FLAG_MIRROR), hasFlag(FLAG_REVERSE));
        }
    }
}
