import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled bouncing particles and falling sprites driven by
 * {@link GameCanvas2}.
 * <ul>
 *   <li>Bouncing particles (state {@code 1 -> 2})
 *   <li>Falling sprites moved down by {@link #updateFalling}
 *   <li>Loading of length-prefixed data blocks from {@code /s30.hex}
 * </ul>
 * State machine (field {@code state}):
 * <ul>
 *   <li>{@code 0} &mdash; inactive
 *   <li>{@code 1} &mdash; spawned, position follows the scroll bar
 *   <li>{@code 2} &mdash; running physics (see {@link #step})
 * </ul>
 *
 * Positions and velocities are integer fixed-point 16.16; the constant
 * {@code 72089} is 72089/65536 &asymp; 1.1, applied {@link #stepCount} times
 * to the initial velocity.
 */
public final class Sprite2 {

    /**
     * Physics time step; elapsed time is processed in slices of at most this
     * length.
     */
    private static final int STEP_MS = 0x28F;

    /**
     * Right bound for horizontal bouncing, fixed-point 16.16
     * ({@code (screenWidth << 16) - 0x40000}); the left bound is
     * {@code 0x40000}.
     */
    private static int BOUNCE_MAX_X_FIXED = (GameCanvas2.screenWidth << 16) - 262144;

    /**
     * Kind tag; set to {@code 0} by the public constructor.
     */
    public int kind;

    /**
     * Frame index passed to {@code blockSprites.draw} in {@link #render}.
     */
    public int frame;

    /** Owning canvas. */
    private GameCanvas2 owner;

    /**
     * Head of the allocated-particle linked list. Linked by
     * {@link #nextInPool}; walking from the head reaches every live particle.
     */
    public static Sprite2 poolHead;

    /**
     * Lifecycle state:
     * <ul>
     *   <li>{@code 0} inactive
     *   <li>{@code 1} spawned, position follows the scroll bar
     *   <li>{@code 2} running physics
     * </ul>
     */
    public int state;

    /**
     * Horizontal velocity, fixed-point 16.16. Initialized from
     * {@link #velocityTable} shifted left by 15, negative when the particle
     * is left of the scroll centre, then scaled by {@code 72089 >> 16}
     * {@link #stepCount} times.
     */
    private int velocityX;

    /** Vertical velocity, fixed-point 16.16. Initialized similarly to {@link #velocityX}. */
    private int velocityY;

    /**
     * Lifetime countdown, set to {@code 10 << 16} by {@link #spawn}.
     * Decremented by {@code dt} in {@link #tick}; when it goes below zero the
     * particle writes {@code 7} into the cell at its tile position via
     * {@code owner.placeCell} and returns to the free pool.
     */
    private int timer;

    /**
     * Particle X position in pixel-16.16 fixed-point.
     */
    private int posX;

    /**
     * Particle Y position in pixel-16.16 fixed-point. {@link #step} reflects
     * it at {@code 10&nbsp;px} and reports the particle lost once it reaches
     * {@code screenHeight + 10}.
     */
    private int posY;

    /** Next particle in the linked list. {@code null} at the tail. */
    private Sprite2 nextInPool;

    private static int activeCount;

    /**
     * Number of times the header count was subtracted from the id in
     * {@link #loadResource}; {@link #computeVelocity} scales the initial
     * velocity by {@code 72089 >> 16} this many times.
     */
    private static int stepCount;

    /** Intrusive free-list head. */
    private static Sprite2 freePool;

    /**
     * Flips after each deflection so blocks alternately nudge the particle
     * horizontally or vertically by {@code 2&nbsp;px}.
     */
    private static boolean bounceToggle;

    /**
     * Velocity magnitude lookup with 64 entries. Indexed by
     * {@link #computeVelocity()} for both horizontal
     * (via {@code [63 - abs]}) and vertical (via {@code [abs]}) components.
     */
    private static byte[] velocityTable = {
            120, 119, 119, 119, 119, 119, 118, 118, 117, 117,
            116, 115, 114, 113, 112, 111, 110, 109, 108, 107,
            105, 104, 102, 101, 99, 98, 96, 94, 92, 90,
            88, 86, 84, 82, 80, 78, 76, 73, 71, 69,
            66, 64, 61, 59, 56, 53, 51, 48, 45, 43,
            40, 37, 34, 32, 29, 26, 23, 20, 17, 14,
            11, 8, 5, 2
    };

    /**
     * Create an inactive particle bound to {@code parent}.
     */
    public Sprite2(GameCanvas2 parent) {
        owner = parent;
        kind = 0;
        frame = 0;
        // tileX starts at -100, off screen, until clampPosition or step sets it.
        tileX = -100;
        state = 0;
    }

    private Sprite2() {
        nextInPool = freePool;
        freePool = this;
    }

    /** Mark this particle as spawned and increment the active count. */
    public final void activate() {
        state = 1;
        activeCount++;
    }

    /** @return {@code true} if {@code state} is not 0 */
    public final boolean isActive() {
        return state != 0;
    }

    /** Mark this particle as inactive and decrement the active count. */
    public final void deactivate() {
        state = 0;
        activeCount--;
    }

    // posX/posY are fixed-point pixel coords (16.16). Put the particle 2px
    // above the scroll bar and keep posX between scrollX - 2px and the bar's
    // right end + 1px.
    private void clampPosition() {
        // scrollOffset is the bar's Y in whole pixels, shifted here into 16.16; 131072 is 2 px.
        posY = (owner.scrollOffset << 16) - 131072;
        if ((owner.scrollX - 131072) > posX) {
            posX = owner.scrollX - 131072;
        }
        if (((owner.scrollX + (owner.scrollWidth << 16)) + 65536) < posX) {
            posX = (owner.scrollX + (owner.scrollWidth << 16)) + 65536;
        }
        tileX = posX >> 16;
        tileY = posY >> 16;
    }

    /**
     * Entry point per frame. Three modes based on {@code state}:
     * <ul>
     *   <li>{@code 0} &mdash; return false (inactive)
     *   <li>{@code 1} &mdash; {@code launchRequested=true} transitions to
     *       state 2 and computes the velocity; otherwise the position is
     *       clamped to the scroll bar
     *   <li>{@code 2} &mdash; chunk the elapsed time into {@value #STEP_MS}
     *       slices and call {@link #step} once per slice
     * </ul>
     *
     * @return {@code true} if a step reported the particle lost and it was
     *     the only active one (its state is reset to 1)
     */
    public final boolean update(Graphics g, long dt, boolean launchRequested) {
        switch (state) {
        case 0:
            return false;
        case 1:
            if (launchRequested) {
                state = 2;
                computeVelocity();
            } else {
                clampPosition();
            }
            return false;
        case 2:
            long remaining = dt;
            boolean lost = false;
            // Slicing keeps each step at most STEP_MS long so a long frame cannot carry a particle
            // through a block or the bar in one jump; a remainder of zero skips the final step.
            while (remaining > STEP_MS) {
                if (step(STEP_MS)) {
                    lost = true;
                    break;
                }
                remaining -= STEP_MS;
            }
            if (!lost && (remaining <= 0L || !step(remaining))) {
                return false;
            }
            // A lost particle is dropped while others remain; the last one goes back to state 1
            // and true is returned so the caller can react to losing every particle.
            if (activeCount > 1) {
                deactivate();
                return false;
            }
            state = 1;
            return true;
        default:
            return false;
        }
    }

    /**
     * Clear the live counter.
     */
    public static final void resetActiveCount() {
        activeCount = 0;
    }

    /**
     * Reserve a particle from the free pool, or allocate one if empty.
     * Uses the intrusive free-list (see {@link #nextInPool}).
     *
     * <p>The reserved particle is configured with the supplied tile
     * coordinates and a lifetime of {@code 10 << 16}, then appended to the
     * tail of the allocated linked list.
     *
     * @param parent owning canvas
     * @param tx source tile X
     * @param ty source tile Y
     */
    public static final void spawn(GameCanvas2 parent, int tx, int ty) {
        // A private constructor pushes itself onto freePool, so the pool is never empty after this
        // check.
        if (freePool == null) {
            new Sprite2();
        }
        if (poolHead != null) {
            Sprite2 cursor = poolHead;
            while (cursor.nextInPool != null) {
                cursor = cursor.nextInPool;
            }
            // The new particle is appended by walking to the tail, so spawning costs time
            // proportional to the live list length.
            cursor.nextInPool = freePool;
        } else {
            poolHead = freePool;
        }
        freePool.owner = parent;
        freePool.tileX = tx;
        freePool.tileY = ty;
        freePool.timer = 655360;
        Sprite2 claimed = freePool;
        // freePool is advanced before claimed.nextInPool is cleared; the other order would lose
        // the rest of the free list.
        freePool = freePool.nextInPool;
        claimed.nextInPool = null;
    }

    /**
     * Put the particle into state 2 at the given position, jittered by
     * {@code BitmapTextMidlet.randomInt(3)} on each axis.
     */
    public final void launch(int tx, int ty) {
        state = 2;
        tileX = tx + BitmapTextMidlet.randomInt(3);
        // Precedence makes this (ty + jitter) << 16, so posY becomes 16.16 while tileX stays in
        // whole pixels.
        posY = ty + BitmapTextMidlet.randomInt(3) << 16;
    }

    // One physics step. vx/vy are fixed-point (16.16); pos accumulates them
    // over dt. Under 4px -> mirror across the left edge, under 10px -> mirror
    // across the top, past the right bound -> mirror back. At screenHeight+10
    // the particle is lost: return true. Above 103px, bounce off non-empty
    // cells; the two nibble signs of the cell tell which way it deflects us.
    // Otherwise a downward-moving particle hitting the scroll bar bounces.
    private boolean step(long dt) {
        // velocityX * dt is evaluated in long because dt is long, so the 16.16 velocity times
        // the 16.16 time cannot overflow before the >> 16; only the per-step delta is narrowed back
        // to int.
        posX += (int) ((velocityX * dt) >> 16);
        posY += (int) ((velocityY * dt) >> 16);
        // Reflection mirrors the overshoot back inside the bound rather than clamping, so a
        // particle 1 px past the left edge at 4 px ends at 5 px with its X velocity negated.
        if (posX < 262144) {
            posX = 262144 + (262144 - posX);
            velocityX = 0 - velocityX;
        }
        if (posY < 655360) {
            posY = 655360 + (655360 - posY);
            velocityY = 0 - velocityY;
        }
        if (posX > BOUNCE_MAX_X_FIXED) {
            posX = BOUNCE_MAX_X_FIXED - (posX - BOUNCE_MAX_X_FIXED);
            velocityX = 0 - velocityX;
        }
        tileX = posX >> 16;
        tileY = posY >> 16;
        // The lost check comes after the reflections and tile update so tileX/tileY stay valid for
        // the caller even on the step that reports loss.
        if (posY >= (GameCanvas2.screenHeight + 10) * 65536) {
            return true;
        }
        // The occupancy lookup is guarded by posY < 103 px, so tileY indexes the grid only in that
        // band; tileX is already held within the left and right bounds above.
        if (posY < 103<<16 && owner.occupancy[tileX][tileY] != 0) {
            byte cell = owner.occupancy[tileX][tileY];
            int highNibble = GameCanvas2.highNibble(cell);
            int lowNibble = GameCanvas2.lowNibble(cell);
            // blocks are 9x5 px, the grid starts at (-12, -9)
            int bx = (tileX + 12) / 9 - 1;
            int by = (tileY + 9) / 5 - 1;
            for (int ox = 0; ox < 3; ++ox) {
                for (int oy = 0; oy < 3; ++oy) {
                    int blockMinX = -12 + bx * 9 + ox * 9 - 2;
                    int blockMinY = -9 + by * 5 + oy * 5 - 2;
                    // A block is only deflected from when it is non-empty, the particle lies
                    // within its 2 px margin, hitCell accepts it, and a one-in-three random roll
                    // passes.
                    if (owner.cells[bx + ox][by + oy] <= 0 || tileX < blockMinX || tileX > blockMinX + 9 + 2 || tileY < blockMinY || tileY > blockMinY + 5 + 2
                            || !owner.hitCell(this, bx + ox, by + oy, blockMinX + 2, blockMinY + 2) || BitmapTextMidlet.randomInt(3) != 0)
                        continue;
                    if (bounceToggle) {
                        if (highNibble > 0) {
                            tileX += 2;
                            posX += 131072;
                        } else {
                            tileX -= 2;
                            posX -= 131072;
                        }
                    } else if (lowNibble > 0) {
                        tileY += 2;
                        posY += 131072;
                    } else {
                        tileY -= 2;
                        posY -= 131072;
                    }
                    bounceToggle = !bounceToggle;
                }
            }
            // Velocity signs are forced from the cell nibbles after the nudges; a zero nibble
            // leaves that component unchanged.
            if (highNibble > 0) {
                velocityX = Math.abs(velocityX);
            }
            if (highNibble < 0) {
                velocityX = -Math.abs(velocityX);
            }
            if (lowNibble > 0) {
                velocityY = Math.abs(velocityY);
            }
            if (lowNibble < 0) {
                velocityY = -Math.abs(velocityY);
            }
            return false;
        }
        // scrollX holds the bar's left X in 16.16 while scrollWidth is its width in whole pixels,
        // so both are brought to tile units here with a 2 px margin on each side.
        int tileMinX = (owner.scrollX >> 16) - 2;
        int tileMaxX = tileMinX + owner.scrollWidth + 2;
        // Only a downward-moving particle within 2 px of the bar row bounces, so one already
        // heading up after a bounce is not caught again on the next step.
        if (velocityY > 0 && tileX >= tileMinX && tileX <= tileMaxX
                && tileY >= owner.scrollOffset - 2 && tileY < owner.scrollOffset + 2) {
            computeVelocity();
            owner.resetScroll();
        }
        return false;
    }

    /**
     * Activate the particle on the scroll bar and launch it straight away
     * via {@code update(null, 0, true)}.
     *
     * @param placed when {@code true}, the particle starts a quarter of the
     *     bar's width from its left end (then moved 1 px left); otherwise
     *     three quarters
     */
    public final void reset(boolean placed) {
        activate();
        if (placed) {
            // scrollWidth << 14 is a quarter of the width in 16.16; example: width 40 gives 10 px
            // past the left end.
            posX = owner.scrollX + (owner.scrollWidth << 14);
        } else {
            posX = owner.scrollX + (owner.scrollWidth * 3 << 14);
        }
        clampPosition();
        // update with launchRequested true moves straight to state 2 and takes the velocity from
        // the position just clamped, so the 1 px shift for placed happens only after the velocity
        // is fixed.
        update(null, 0L, true);
        if (placed) {
            posX -= 65536;
        }
    }

    /** Draw this particle's block sprite at its current tile position. */
    public final void render(Graphics g) {
        if (state == 0) {
            return;
        }
        owner.blockSprites.draw(g, frame, tileX - 2, tileY - 2);
    }

    /**
     * Count down the lifetime {@code timer}. When it goes negative the cell
     * at the particle's position is set to {@code 7} via
     * {@code owner.placeCell}, the list head is advanced and this particle
     * returns to the free pool.
     *
     * <p>Always recurses via {@link #nextInPool} so a single call drains the
     * whole allocated list.
     */
    public final void tick(long dt) {
        // next is saved first because returning this particle to the free pool overwrites
        // nextInPool.
        Sprite2 next = nextInPool;
        timer = (int) (timer - dt);
        if (timer < 0) {
            owner.placeCell(tileX, tileY, (byte) 7);
            // Advancing poolHead unlinks this particle correctly only when it is the current head.
            // Particles reach this point in list order only if they expire in the order they were
            // spawned.
            poolHead = poolHead.nextInPool;
            nextInPool = freePool;
            freePool = this;
        }
        if (next != null) {
            next.tick(dt);
        }
    }

    /**
     * Falling sprite. Advances {@code posY} by {@code 30 * dt} and draws
     * frame 0 of {@code bonusSprite} at the new position.
     *
     * <p>On overlap with the scroll bar, deactivates and calls
     * {@link GameCanvas2#updatePieces()}; once below the screen it is
     * deactivated as well.
     */
    public final void updateFalling(Graphics g, long dt) {
        if (state != 2) {
            return;
        }
        // dt is in 16.16 seconds and posY in 16.16 pixels, so the sprite falls 30 px per second.
        posY = (int) (posY + 30L * dt);
        tileY = posY >> 16;
        owner.bonusSprite.draw(g, 0, tileX, tileY);
        int scrollTileX = owner.scrollX >> 16;
        int scrollTileEndX = scrollTileX + owner.scrollWidth;
        int scrollTileY = owner.scrollOffset;
        int scrollTileEndY = scrollTileY + owner.scrollHeight;
        // The falling sprite is treated as a 7x7 box and the bar as scrollWidth by scrollHeight;
        // any overlap catches it.
        if (scrollTileEndX > tileX && scrollTileX < tileX + 7
                && scrollTileY < tileY + 7 && scrollTileEndY > tileY) {
            state = 0;
            owner.updatePieces();
        }
        if ((posY >> 16) > GameCanvas2.screenHeight) {
            state = 0;
        }
    }

    /**
     * Loads {@code /s30.hex}: the first byte is a block count; {@code id} is
     * reduced by it while larger, counting the reductions in
     * {@link #stepCount} (read by {@link #computeVelocity}). Then reads
     * {@code id} blocks of {@code [16-bit little-endian len][len bytes]}.
     *
     * @param id block number
     * @return the last block read, or {@code null} if none was read
     */
    public static final byte[] loadResource(int id) {
        byte[] buffer = null;
        try {
            InputStream is = BitmapTextMidlet.midlet.getClass().getResourceAsStream("/s30.hex");
            int blockCount = is.read() & 0xFF;
            stepCount = 0;
            int remaining = id;
            // A block count of 0 from the header would never end this loop for a positive id, so
            // the count must be non-zero.
            while (remaining > blockCount) {
                remaining -= blockCount;
                ++stepCount;
            }
            while (remaining > 0) {
                // Example: bytes 0x10, 0x01 give a length of 0x110 = 272. End of stream reads -1,
                // which makes a negative length; the resulting exception is swallowed and the last
                // block read before it is returned.
                int blockLen = (is.read() & 0xFF) | (is.read() << 8);
                buffer = new byte[blockLen];
                Sprite.readFully(is, buffer);
                --remaining;
            }
            is.close();
        } catch (Exception exception) {
        }
        return buffer;
    }

    /**
     * Drop every pooled particle: the free pool and the allocated-list head
     * are cleared.
     */
    public static final void clearPool() {
        poolHead = null;
        freePool = null;
    }

    // The offset from the scroll bar's centre, scaled to 0..32 over half the
    // bar, picks the horizontal speed from velocityTable[63 - abs] and the
    // vertical one from velocityTable[abs]. Particles left of the centre move
    // left, the others right; vertical speed is always upward. Both are
    // shifted into fixed-point with << 15, then scaled stepCount times.
    private void computeVelocity() {
        int paddleX = owner.scrollX >> 16;
        int scrollMid = paddleX + (owner.scrollWidth >> 1);
        int dx = scrollMid - tileX;
        // Example: bar width 40 and dx 10 give (10 << 5) / 20 = 16. At dx = 0 the horizontal speed
        // uses entry 63, the smallest, and the vertical speed entry 0, the largest. An offset of
        // two half-widths or more yields an index of 64 or more and throws.
        int abs = Math.abs((dx << 5) / (owner.scrollWidth >> 1));
        int vAbs = velocityTable[63 - abs] & 0xFF;
        int vAbsV = velocityTable[abs] & 0xFF;
        int count = stepCount;
        // vAbs is at most 120, so the shift pair leaves it unchanged.
        int newVx = vAbs << 16 >> 16;
        int newVy = vAbsV << 16 >> 16;
        if (dx > 0) {
            velocityX = 0 - (newVx << 15);
        } else {
            velocityX = newVx << 15;
        }
        velocityY = 0 - (newVy << 15);
        while (count > 0) {
            --count;
            // Each pass multiplies by 72089/65536, about 1.1; example: 120 << 15 = 3932160 becomes
            // about 4325376 after one pass.
            velocityX = (int) ((velocityX * 72089L) >> 16);
            velocityY = (int) ((velocityY * 72089L) >> 16);
        }
    }

    private int tileX;
    private int tileY;
}
