/*
 * Interprets a compiled byte script read through ScriptReader, keeps integer, string, image and
 * sprite tables, and forwards numbered commands to a ScriptBase. Each statement starts with a type
 * byte, and a block is a 4-byte count followed by that many statements. Branch and loop statements
 * jump by absolute positions stored in their headers. setRunning either starts a thread that runs
 * the top block in one pass, or pushes a start frame so that each resume() runs statements until a
 * break yields and leaves a frame marking where the next resume picks up. Four flags set by
 * control commands (breaking, returning, restarting and stopped) are read by the block, branch,
 * loop and frame routines to unwind, yield, switch to a newly loaded script or halt.
 */
package com.obvilio.script;

import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameConfig;

import java.util.Stack;

import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that setRunning(true) can run the whole top block on its own thread;
 * stepped execution goes through resume() instead.
 */
public class ScriptRunner implements Runnable {

    /**
     * Reader for the current script. Control command 4 replaces it with a newly loaded one, and
     * every later read and seek goes through whatever reader it holds at that moment.
     */
    private ScriptReader stream;
    /**
     * Receives every command the script issues and supplies the values that getter commands store
     * into the tables.
     */
    private ScriptBase bridge;
    /**
     * Resume points for stepped mode. Each entry is a SmallIntArray: slot 0 holds a stream
     * position, slot 2 a statement count and slot 3 the index of the next statement to run.
     */
    private Stack frames;
    /**
     * True when the script runs on its own thread; runWhile reads it to choose between repeating a
     * branch group and passing a break outward.
     */
    private boolean running;
    /**
     * The four variable tables are created by declare statements and addressed by 2-byte indexes
     * in the stream. reset leaves them alone, so their contents survive when the same runner
     * starts the script over.
     */
    private int[] intVars;
    private String[] strVars;
    private Image[] images;
    private EffectSprite[] sprites;
    /**
     * Set by declare statements of type 2: an operand byte of 0 sets it true, 1 sets it false, and
     * any other value leaves it unchanged.
     */
    private boolean flag;
    /**
     * Set by control command 5. Blocks and branch groups stop when they see it, runWhile either
     * repeats or passes it outward, and runFrame turns it into a yield.
     */
    private boolean breaking;
    /**
     * Set by control command 2 and read only by runFrame, which then restarts stepped execution
     * from the beginning of the script.
     */
    private boolean returning;
    /**
     * Set when control command 4 loads a new script. The innermost runBlock or runFrame loop
     * clears it and starts again at statement 0 of the new stream.
     */
    private boolean restarting;
    /**
     * Set by control command 3. Block, branch, loop and frame loops check it and unwind without
     * running further statements.
     */
    private boolean stopped;

    /**
     * Accepts only format version 1. For any other version the constructor returns early, and
     * stream, bridge and frames stay null.
     */
    public ScriptRunner(ScriptReader input, ScriptBase resources) {
        if (input.getVersion() != 1) {
            return;
        }
        stream = input;
        bridge = resources;
        frames = new Stack();
        // setSize pads the stack with ten null entries. reset removes them, so setRunning must be
        // called before the first resume().
        frames.setSize(10);
    }

    /**
     * Swaps the command target without touching the stream position or the tables, so the script
     * carries on against the new ScriptBase.
     */
    public void setBridge(ScriptBase resources) {
        bridge = resources;
    }

    /**
     * Drops every reference. Any later call that reaches the stream, the tables or the frame stack
     * then fails with a NullPointerException, so the runner cannot be started again.
     */
    public void release() {
        stream = null;
        bridge = null;
        intVars = null;
        strVars = null;
        images = null;
        sprites = null;
        frames = null;
    }

    /**
     * Rewinds the reader and clears the frame stack and flags first, so every call starts the
     * script over. With true, the top block runs on a new thread through run(). With false, only
     * the start frame is pushed and nothing executes until resume().
     */
    public void setRunning(boolean running) {
        reset();
        this.running = running;
        if (this.running == true) {
            new Thread(this).start();
        } else {
            pushStartFrame();
        }
    }

    /**
     * stopped covers control command 3; otherwise completion depends only on the reader position,
     * so a script that has yielded before its end is not finished.
     */
    public boolean isFinished() {
        return (stopped || stream.isAtEnd());
    }

    public boolean getRunning() {
        return running;
    }

    /**
     * Reads the top-level statement count, the same 4-byte header that runBlock reads in threaded
     * mode. It records the position just past that header as statement 0, with 0 as the next
     * index.
     */
    private void pushStartFrame() {
        int size = stream.readInt(4);

        SmallIntArray frame = newFrame(0);

        frame.setSlot(0, stream.getPosition());
        frame.setSlot(2, size);
        frame.setSlot(3, 0);

        pushFrame(frame);
    }

    /**
     * Leaves running and flag untouched; setRunning assigns running straight after this call.
     */
    private void reset() {
        stream.reset();
        frames.removeAllElements();
        breaking = false;
        stopped = false;
        restarting = false;
        returning = false;
    }

    private void requestReturn() {
        returning = true;
    }

    /**
     * Runs a block made of a 4-byte count and that many statements. It stops early on breaking or
     * stopped and leaves both flags set for the caller; it never clears breaking itself.
     */
    private void runBlock() {
        int count = stream.readInt(4);

        for (int i = 0; i < count; i++) {
            runStatement();
            if (breaking || stopped) {
                break;
            }
            // A newly loaded script has replaced the stream. Setting i to -1 makes the loop
            // increment bring it to 0, and the count is read from the new reader's header.
            // Example: with 7 statements here and a new script of 3, the loop goes on to run
            // statements 0 to 2 of the new script.
            if (restarting) {
                restarting = false;
                i = -1;
                count = stream.readInt(4);
            }
        }
    }

    /**
     * Executes one stepped pass from the frame on top of the stack. Before each statement it
     * pushes a child frame holding that statement's start position and index, and it pops that
     * frame once the statement completes. Only a statement that yields or stops therefore leaves
     * its frame behind as the next resume point.
     */
    private void runFrame() {
        // With no frame left, resume() does nothing. This is the state after a pass runs to the
        // end of its count, because the popped frame is never pushed back.
        if (hasNoFrames()) {
            return;
        }
        SmallIntArray frame = popFrame();
        int start = frame.getSlot(0);
        int size = frame.getSlot(2);
        int offset = frame.getSlot(3);

        // Seeks to the frame's recorded position. For a child frame this is the start of the
        // statement that yielded, so that statement runs again from its beginning, with i starting
        // at its index.
        stream.setPosition(start);

        for (int i = offset; i < size; i++) {
            SmallIntArray child = newFrame(1);
            child.setSlot(0, stream.getPosition());
            child.setSlot(2, size);
            child.setSlot(3, i);
            pushFrame(child);

            runStatement();

            // A yield that keeps the child frame for statement i on the stack. Example: a break
            // during statement 4 of 10 leaves a frame with index 4, so the next resume runs
            // statement 4 again and continues to 9. The rewind to start here does not matter,
            // because the next pass seeks from the child frame.
            if (breaking) {
                breaking = false;
                stream.setPosition(start);
                break;
            }

            if (stopped) {
                break;
            }

            // After a script load, the loop restarts from 0 over the new script's count and
            // discards the child frame, whose position belongs to the old stream.
            if (restarting) {
                restarting = false;
                i = -1;
                size = stream.readInt(4);
                popFrame();
            } else if (returning) {
                returning = false;
                setRunning(false);
                return;
            } else {
                popFrame();
            }
        }
    }

    /**
     * Dispatches on a 1-byte statement type. An unknown type consumes only that byte, and the
     * caller's loop reads the next byte as the following statement.
     */
    private void runStatement() {
        int type = stream.readInt(1);

        switch (type) {
            case 0:
                runDeclare();
                break;

            case 1:
                runExpr();
                break;

            case 2:
                runWhile();
                break;

            case 3:
                runLoop();
                break;

            case 4:
                runCall();
                break;
        }
    }

    /**
     * Type 0 allocates a table, type 1 reads nothing further, and type 2 sets flag.
     */
    private void runDeclare() {
        int type = stream.readInt(1);

        switch (type) {
            case 0:
                allocTables();
                break;

            case 1:
                runNothing();
                break;

            case 2:
                readFlag();
                break;
        }
    }

    /**
     * The value is discarded; expression statements run only for their assignments.
     */
    private void runExpr() {
        evalExpr();
    }

    // Repeats the branch block from its start while it requests a repeat and the runner is threaded.
    private void runWhile() {
        // The branch count is one byte. start marks the branch header, so a repeat reads the
        // offsets and conditions again.
        int branches = stream.readInt(1);
        int start = stream.getPosition();
        // Saved so that a pass ending without a break restores the breaking state that held before
        // this statement.
        boolean wasBreaking = breaking;

        do {
            // Cleared before every pass, so only a break raised inside this pass is seen below.
            breaking = false;
            runBranch(branches);
            if (stopped) {
                break;
            }
            if (breaking) {
                // In stepped mode the break passes outward with breaking still set, so enclosing
                // blocks stop and runFrame yields. On the next resume, the top-level statement
                // containing this group runs again from its start.
                if (!getRunning()) {
                    break;
                }
                stream.setPosition(start);
            }
        } while (breaking);

        if (!breaking) {
            breaking = wasBreaking;
        }
    }

    /**
     * Runs the first branch whose condition holds, like an if / else-if / else chain. The header
     * holds one pair of 4-byte values per branch, offset and length, whose sum is the position
     * just past that branch. Each branch then starts with a mode byte and an expression count
     * byte, followed by its condition expressions and its block.
     */
    private void runBranch(int branches) {
        int[] offsets = new int[branches];
        int[] lengths = new int[branches];
        for (int i = 0; i < branches; i++) {
            offsets[i] = stream.readInt(4);
            lengths[i] = stream.readInt(4);
        }

        boolean done = false;
        for (int i = 0; i < branches; i++) {
            // len is used only by modes 1 and 2, as the number of condition expressions; mode 0
            // evaluates exactly one.
            int mode = stream.readInt(1);
            int len = stream.readInt(1);

            switch (mode) {
                case 0:
                    if (evalExpr() > 0) {
                        runBlock();
                        done = true;
                    }
                    break;

                // Mode 1 runs the block when the sum of len expressions is positive; with
                // comparison results of 0 or 1, at least one condition must hold. Example: len 3
                // with results 0, 1, 0 sums to 1, and the block runs.
                case 1:
                    int sum = 0;
                    for (int j = 0; j < len; j++) {
                        sum += evalExpr();
                    }

                    if (sum > 0) {
                        runBlock();
                        done = true;
                    }
                    break;

                // Mode 2 runs the block only when the sum equals len; with results of 0 or 1,
                // every condition must hold. Example: len 3 with results 1, 1, 0 sums to 2, and
                // the branch is skipped.
                case 2:
                    int sum2 = 0;
                    for (int j = 0; j < len; j++) {
                        sum2 += evalExpr();
                    }

                    if (sum2 == len) {
                        runBlock();
                        done = true;
                    }
                    break;

                // Mode -1 is an unconditional branch that counts only in the last position;
                // anywhere else it falls through to the skip below.
                case -1:
                    if (i == branches - 1) {
                        runBlock();
                        done = true;
                    }
                    break;
            }
            // On a break or stop, the stream stays wherever execution halted and does not seek
            // past the group; the caller stops reading there.
            if (breaking || stopped) {
                break;
            }

            // After a branch runs, the remaining branches are skipped by seeking to the end of the
            // last one. Example: offsets 100 and 140 with lengths 40 and 30 end at 170.
            if (done) {
                int end = offsets[branches - 1] + lengths[branches - 1];

                stream.setPosition(end);
                break;
            }
            // A branch that did not run is skipped to its end, which is where the next branch's
            // mode byte starts. In the example above, a failing branch 0 seeks to 140.
            int pos = offsets[i] + lengths[i];

            stream.setPosition(pos);
        }
    }

    /**
     * Runs a while loop. The header holds the absolute position of the condition (4 bytes), the
     * length from there to the loop's end (4 bytes), a mode byte and an expression count byte.
     * Each iteration seeks back to the condition, evaluates it with modes 0 to 2 as in runBranch,
     * and runs the block when it holds.
     */
    private void runLoop() {
        int start = 0;
        int offset = stream.readInt(4);
        int len = stream.readInt(4);
        int mode = stream.readInt(1);
        int cond = stream.readInt(1);
        boolean done;

        // Repeats only while the block ran and the script is not stopped, so a condition that
        // fails on the first check runs the body zero times.
        do {
            done = false;
            int sum = 0;
            stream.setPosition(offset);
            switch (mode) {
                case 0:
                    if (evalExpr() > 0) {
                        runBlock();
                        done = true;
                    }
                    break;

                case 1:
                    for (int i = start; i < cond; i++) {
                        sum += evalExpr();
                    }

                    if (sum > 0) {
                        runBlock();
                        done = true;
                    }
                    break;

                case 2:
                    for (int i = start; i < cond; i++) {
                        sum += evalExpr();
                    }

                    if (sum == cond) {
                        runBlock();
                        done = true;
                    }
                    break;
            }
        } while (done && (!stopped));
        // Leaves the stream just past the loop, whether it ended on a false condition or on a
        // stop.
        stream.setPosition(offset + len);
    }

    private void runCall() {
        runCommand();
    }

    /**
     * Reads a table kind byte and a 2-byte length. A table is allocated only while it is null, so
     * a second declare of the same kind keeps the existing table with its size and contents. Kinds
     * above 3 are read and ignored.
     */
    private void allocTables() {
        int type = stream.readInt(1);
        int length = stream.readInt(2);

        switch (type) {
            case 0:
                if (intVars == null) {
                    intVars = new int[length];
                }
                break;

            case 1:
                if (strVars == null) {
                    strVars = new String[length];
                }
                break;

            case 2:
                if (images == null) {
                    images = new Image[length];
                }
                break;

            case 3:
                if (sprites == null) {
                    sprites = new EffectSprite[length];
                }
                break;

        }
    }

    /**
     * Declare type 1 has no operands beyond its type byte.
     */
    private void runNothing() {
    }

    /**
     * Reads a command: a 2-byte id, an argument count byte, then each argument tagged with a kind
     * byte. Numeric arguments fill pairs in order, string literals fill strArgs, and kinds keeps
     * each argument's tag so the resolve methods can walk them by position. All arguments are read
     * before dispatch, so the stream stays aligned even when the id matches no handler.
     */
    private void runCommand() {
        int id = stream.readInt(2);
        int args = stream.readInt(1);
        // Two ints per argument cover the worst case, where every argument is a variable
        // reference.
        int[] pairs = new int[args * 2];
        String[] strArgs = new String[args];
        int[] kinds = new int[args];
        int strIndex = 0;
        int pairIndex = 0;
        int kindIndex = 0;

        for (int i = 0; i < args; i++) {
            int kind = stream.readInt(1);
            kinds[kindIndex++] = kind;

            switch (kind) {
                // Variable reference: one byte is skipped, then the table kind byte and a 2-byte
                // index are stored together as a pair, so the resolvers can check which table it
                // names.
                case 0:
                    stream.readInt(1);
                    pairs[pairIndex++] = stream.readInt(1);
                    pairs[pairIndex++] = stream.readInt(2);
                    break;

                case 1:
                    strArgs[strIndex++] = readString();
                    break;

                // Kind 2 is a single value from readValue and kind 3 is an evaluated expression;
                // each takes one entry of pairs.
                case 2:
                    pairs[pairIndex++] = readValue();
                    break;

                case 3:
                    pairs[pairIndex++] = evalExpr();
                    break;
            }
        }

        dispatchCall(id, pairs, strArgs, kinds);
    }

    /**
     * Splits the id into a hundreds bucket and an operation within it. Example: id 427 gives
     * bucket 400 and op 27, which goes to runTimerCalls; that handler has no op 27 and does
     * nothing. Buckets 300 and 500 reach empty handlers, and ids from 800 up match no case.
     */
    private void dispatchCall(int id, int[] pairs, String[] strArgs, int[] kinds) {
        int bucket = (id / 100) * 100;
        int op = id % 100;

        switch (bucket) {
            case 0:
                runCoreCalls(op, pairs, strArgs, kinds);
                break;

            case 100:
                runSpriteCalls(op, pairs, strArgs, kinds);
                break;

            case 200:
                runStateCalls(op, pairs, strArgs, kinds);
                break;

            case 300:
                runIgnoredA(op, pairs, strArgs, kinds);
                break;

            case 400:
                runTimerCalls(op, pairs, strArgs, kinds);
                break;

            case 500:
                runIgnoredB(op, pairs, strArgs, kinds);
                break;

            case 600:
                runPlayCalls(op, pairs, strArgs, kinds);
                break;

            case 700:
                runControlCalls(op, pairs, strArgs, kinds);
                break;
        }
    }

    /**
     * Destination slots are read with resolveLiteral, which returns the index a variable argument
     * names rather than its value; value arguments use resolveInt.
     */
    private void runCoreCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        int entry = 0;
        int strIndex = 0;
        int pairIndex = 0;

        switch (op) {
            case 0:
                // Loads a string through the bridge into the string slot named by argument 2, so
                // strVars must already be allocated.
                String name = resolveString(0, pairs, strArgs, kinds);
                entry = resolveInt(1, pairs, kinds);
                strVars[resolveLiteral(2, pairs, kinds)] = bridge.loadString(name,
                        entry);
                break;

            case 1:
                String imageName = resolveString(0, pairs, strArgs, kinds);
                entry = resolveInt(1, pairs, kinds);
                int index = resolveLiteral(2, pairs, kinds);
                images[index] = bridge.loadImage(imageName, entry);
                break;

            // The results of getEntity and getSprite are discarded.
            case 2:
                int animationId = resolveInt(0, pairs, kinds);
                bridge.getEntity(animationId);
                break;

            case 3:
                int spriteId = resolveInt(0, pairs, kinds);
                bridge.getSprite(spriteId);
                break;

            case 4:
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                bridge.onPointer(x, y);
                break;

            // Stores 1 or 0 into the integer slot named by argument 0; op 40 of the 100 bucket
            // does the same.
            case 40:
                int slot = resolveLiteral(0, pairs, kinds);
                intVars[slot] = bridge.isRunning() ? 1 : 0;
                break;

            default:
                break;
        }
    }

    /**
     * Commands in the 100 bucket. Most forward resolved integers to the bridge. Getters write
     * their result into intVars at the slot named by their last argument, with booleans stored as
     * 1 or 0; op 0 writes into the sprite table instead.
     */
    private void runSpriteCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        switch (op) {
            case 0: {
                int id = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                // Stores the EffectSprite returned by the bridge in the sprite table, at the slot
                // named by argument 1.
                sprites[slot] = bridge.getUnit(id);
                break;
            }

            case 3: {
                int unit = resolveInt(0, pairs, kinds);
                int value = resolveInt(1, pairs, kinds);
                bridge.actUnit(unit, value);
                break;
            }

            case 4: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.placeUnit(first, second, third);
                break;
            }

            case 7: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.onProgress(first, second, third);
                break;
            }

            case 8: {
                int unit = resolveInt(0, pairs, kinds);
                bridge.onUnitReset(unit);
                break;
            }

            // Types are fixed by position: argument 1 is resolved as a string and arguments 0, 2
            // and 3 as integers, so the script must supply them in that order.
            case 9: {
                int unit = resolveInt(0, pairs, kinds);
                String text = resolveString(1, pairs, strArgs, kinds);
                int x = resolveInt(2, pairs, kinds);
                int y = resolveInt(3, pairs, kinds);
                bridge.onMessage(unit, text, x, y);
                break;
            }

            case 12: {
                int unit = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                intVars[slot] = bridge.getUnitX(unit);
                break;
            }

            case 13: {
                int unit = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                intVars[slot] = bridge.getUnitY(unit);
                break;
            }

            case 15: {
                int unit = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                intVars[slot] = bridge.getUnitRank(unit);
                break;
            }

            case 20: {
                int unit = resolveInt(0, pairs, kinds);
                bridge.selectUnit(unit);
                break;
            }

            case 21: {
                int unit = resolveInt(0, pairs, kinds);
                bridge.activateUnit(unit);
                break;
            }

            case 22: {
                int unit = resolveInt(0, pairs, kinds);
                bridge.deactivateUnit(unit);
                break;
            }

            case 23: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int slot = resolveLiteral(2, pairs, kinds);
                intVars[slot] = bridge.canAttack(first, second) ? 1 : 0;
                break;
            }

            case 24: {
                int slot = resolveLiteral(0, pairs, kinds);
                intVars[slot] = bridge.isSkipping() ? 1 : 0;
                break;
            }

            case 25: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.setUnitTarget(first, second, third);
                break;
            }

            case 26: {
                int unit = resolveInt(0, pairs, kinds);
                int value = resolveInt(1, pairs, kinds);
                bridge.setUnitVisible(unit, value);
                break;
            }

            case 27: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.moveUnit(first, second, third);
                break;
            }

            case 28: {
                int unit = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                intVars[slot] = bridge.isReady(unit) ? 1 : 0;
                break;
            }

            case 29: {
                int unit = resolveInt(0, pairs, kinds);
                int value = resolveInt(1, pairs, kinds);
                bridge.onLink(unit, value);
                break;
            }

            case 30: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.onMove(first, second, third);
                break;
            }

            case 31: {
                int unit = resolveInt(0, pairs, kinds);
                int value = resolveInt(1, pairs, kinds);
                bridge.onTouch(unit, value);
                break;
            }

            case 32: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                int fifth = resolveInt(4, pairs, kinds);
                bridge.onSpawn(first, second, third, fourth, fifth);
                break;
            }

            case 33: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                int fifth = resolveInt(4, pairs, kinds);
                bridge.onEffect(first, second, third, fourth, fifth);
                break;
            }

            case 34: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                bridge.onRegion(first, second, third, fourth);
                break;
            }

            case 35: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                bridge.onRegionEnd(first, second, third, fourth);
                break;
            }

            case 37: {
                int unit = resolveInt(0, pairs, kinds);
                int slot = resolveLiteral(1, pairs, kinds);
                intVars[slot] = bridge.canOpen(unit) ? 1 : 0;
                break;
            }

            case 38: {
                int slot = resolveLiteral(0, pairs, kinds);
                intVars[slot] = bridge.canUndo() ? 1 : 0;
                break;
            }

            case 39: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                int fifth = resolveInt(4, pairs, kinds);
                bridge.onLocate(first, second, third, fourth, fifth);
                break;
            }

            case 40: {
                int slot = resolveLiteral(0, pairs, kinds);
                intVars[slot] = bridge.isRunning() ? 1 : 0;
                break;
            }

            case 41: {
                int slot = resolveLiteral(0, pairs, kinds);
                intVars[slot] = bridge.canEndTurn() ? 1 : 0;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Commands in the 200 bucket. Argument positions, not kinds, decide how each argument is read,
     * so a string passed where an integer is expected resolves to an earlier argument's value, or
     * 0.
     */
    private void runStateCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        switch (op) {
            case 4: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.onCondition(first, second, third);
                break;
            }

            // Getter ops write straight into the integer slot named by argument 0.
            case 8:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getCameraX();
                break;

            case 9:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getCameraY();
                break;

            case 10:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getCursorX();
                break;

            case 11:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getCursorY();
                break;

            case 12: {
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                bridge.onPoint(x, y);
                break;
            }

            case 13:
                bridge.onClear();
                break;

            case 14:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.isEnabled() ? 1 : 0;
                break;

            case 15:
                bridge.onEnter();
                break;

            case 16:
                bridge.onExit();
                break;

            case 17:
                bridge.onWait(resolveInt(0, pairs, kinds));
                break;

            case 18: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                bridge.onMark(first, second);
                break;
            }

            case 19: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                int fifth = resolveInt(4, pairs, kinds);
                bridge.onCommandEx(first, second, third, fourth, fifth);
                break;
            }

            case 20: {
                String first = resolveString(0, pairs, strArgs, kinds);
                String second = resolveString(1, pairs, strArgs, kinds);
                String third = resolveString(2, pairs, strArgs, kinds);
                bridge.onTalk(first, second, third);
                break;
            }

            case 21:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getCount();
                break;

            case 22: {
                int cursor = resolveInt(0, pairs, kinds);
                bridge.onCursor(cursor);
                break;
            }

            case 23: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                bridge.setHeroInParty(first, second);
                break;
            }

            case 24:
                bridge.onBegin();
                break;

            case 25:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.isLocked() ? 1 : 0;
                break;

            case 26:
                bridge.onEnd();
                break;

            case 27:
                bridge.onPause();
                break;

            case 28: {
                String notice = resolveString(0, pairs, strArgs, kinds);
                bridge.onNotice(notice);
                break;
            }

            case 29: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.onSlot(first, second, third);
                break;
            }

            case 30: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                bridge.onSetValue(first, second, third);
                break;
            }

            case 31:
                bridge.onSay(resolveString(0, pairs, strArgs, kinds));
                break;

            case 32:
                bridge.onReset();
                break;

            case 33: {
                int level = resolveInt(0, pairs, kinds);
                bridge.onLevel(level);
                break;
            }

            case 34:
                bridge.onFinish();
                break;

            case 35: {
                int first = resolveInt(0, pairs, kinds);
                String text = resolveString(1, pairs, strArgs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                bridge.onAnnounce(first, text, third, fourth);
                break;
            }

            // Makes the same bridge call as op 30, but fixes the first argument at 0 and passes
            // the script's two arguments as second and third.
            case 37: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                bridge.onSetValue(0, first, second);
                break;
            }

            case 38: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                bridge.onPair(first, second);
                break;
            }

            case 39:
                bridge.onPrepare();
                break;

            case 40:
                bridge.onTick();
                break;

            case 41:
                bridge.onStart();
                break;

            // Only argument 1 is passed on; resolveInt walks past argument 0, but its value is not
            // used.
            case 42: {
                int branch = resolveInt(1, pairs, kinds);
                bridge.onBranch(branch);
                break;
            }

            case 45: {
                int first = resolveInt(0, pairs, kinds);
                int second = resolveInt(1, pairs, kinds);
                int third = resolveInt(2, pairs, kinds);
                int fourth = resolveInt(3, pairs, kinds);
                bridge.onFrame(first, second, third, fourth);
                break;
            }

            default:
                break;
        }
    }

    /**
     * The 300 bucket has no operations; runCommand has already consumed the arguments.
     */
    private void runIgnoredA(int op, int[] pairs, String[] strArgs, int[] kinds) {
    }

    /**
     * Commands in the 400 bucket. Op 0 stores the bridge's mapped state into an integer slot, and
     * the others forward to the bridge.
     */
    private void runTimerCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        switch (op) {
            case 0:
                intVars[resolveLiteral(0, pairs, kinds)] = bridge.getMappedState();
                break;

            case 1:
                bridge.onResult(resolveInt(0, pairs, kinds));
                break;

            case 3:
                bridge.onShow();
                break;

            case 4:
                bridge.onHide();
                break;

            case 2:
                bridge.refresh();
                break;
        }
    }

    /**
     * The 500 bucket has no operations; runCommand has already consumed the arguments.
     */
    private void runIgnoredB(int op, int[] pairs, String[] strArgs, int[] kinds) {
    }

    /**
     * Drawing commands in the 600 bucket, each forwarding resolved integers, or a string, to the
     * bridge's drawing methods.
     */
    private void runPlayCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        switch (op) {
            case 0: {
                int red = resolveInt(0, pairs, kinds);
                int green = resolveInt(1, pairs, kinds);
                int blue = resolveInt(2, pairs, kinds);
                bridge.setColor(red, green, blue);
                break;
            }

            case 1: {
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                int width = resolveInt(2, pairs, kinds);
                int height = resolveInt(3, pairs, kinds);
                bridge.setClip(x, y, width, height);
                break;
            }

            case 2: {
                int x1 = resolveInt(0, pairs, kinds);
                int y1 = resolveInt(1, pairs, kinds);
                int x2 = resolveInt(2, pairs, kinds);
                int y2 = resolveInt(3, pairs, kinds);
                bridge.drawLine(x1, y1, x2, y2);
                break;
            }

            case 3: {
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                int width = resolveInt(2, pairs, kinds);
                int height = resolveInt(3, pairs, kinds);
                bridge.drawRect(x, y, width, height);
                break;
            }

            case 4: {
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                int width = resolveInt(2, pairs, kinds);
                int height = resolveInt(3, pairs, kinds);
                bridge.fillRect(x, y, width, height);
                break;
            }

            case 5: {
                int x = resolveInt(0, pairs, kinds);
                int y = resolveInt(1, pairs, kinds);
                int width = resolveInt(2, pairs, kinds);
                int height = resolveInt(3, pairs, kinds);
                int arcWidth = resolveInt(4, pairs, kinds);
                int arcHeight = resolveInt(5, pairs, kinds);
                bridge.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
                break;
            }

            // The image comes from the images table at the slot named by argument 0, such as one
            // filled by core op 1; an empty slot passes null.
            case 6: {
                int slot = resolveLiteral(0, pairs, kinds);
                int x = resolveInt(1, pairs, kinds);
                int y = resolveInt(2, pairs, kinds);
                int anchor = resolveInt(3, pairs, kinds);
                bridge.drawImage(images[slot], x, y, anchor);
                break;
            }

            case 7: {
                String text = resolveString(0, pairs, strArgs, kinds);
                int x = resolveInt(1, pairs, kinds);
                int y = resolveInt(2, pairs, kinds);
                int anchor = resolveInt(3, pairs, kinds);
                bridge.drawString(text, x, y, anchor);
                break;
            }
        }
    }

    /**
     * Control commands in the 700 bucket only set flags or swap the reader; the interpreter loops
     * act on those flags after the current statement returns.
     */
    private void runControlCalls(int op, int[] pairs, String[] strArgs, int[] kinds) {
        switch (op) {
            case 2:
                requestReturn();
                break;

            case 3:
                stopped = true;
                break;

            // Loads another script from GameConfig.scriptData into a new reader. The old reader is
            // discarded before loading, so every later read uses the new one; restarting is set
            // only when load returns true.
            case 4:
                int script = resolveInt(0, pairs, kinds);

                stream = null;
                stream = new ScriptReader();

                int image = script / 10;
                int part = script % 10;

                try {
                    if (stream.load(GameConfig.scriptData, script) == true) {
                        restarting = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // A break: in stepped mode it yields back to the caller of resume(), and in threaded
            // mode an enclosing runWhile repeats its branch group.
            case 5:
                breaking = true;
                break;

            case 6:
                int sound = resolveInt(0, pairs, kinds);
                bridge.playSound(sound);
                break;
        }
    }

    /**
     * Walks the arguments from 0 up to index and keeps a position in pairs: variable references
     * take two entries, other numeric kinds take one and string literals take none. A variable
     * reference yields a value only when it names the integer table. Example: for kinds {1, 0, 2}
     * with pairs {0, 5, 42}, index 1 gives intVars[5] and index 2 gives 42.
     */
    private int resolveInt(int index, int[] pairs, int[] kinds) {
        int pairIndex = 0;
        int value = 0;

        // value keeps the last value assigned. An argument at index that assigns nothing, such as
        // a string or a reference to a non-integer table, returns an earlier argument's value, or
        // 0 if there is none.
        for (int i = 0; i <= index; i++) {
            switch (kinds[i]) {
                case 0:
                    if (pairs[pairIndex] == 0) {
                        value = intVars[pairs[pairIndex + 1]];
                    }
                    pairIndex += 2;
                    break;

                case 2:
                    value = pairs[pairIndex++];
                    break;

                case 3:
                    value = pairs[pairIndex++];
                    break;
            }
        }

        return value;
    }

    /**
     * Walks the arguments like resolveInt, but a variable reference yields the index it names
     * instead of the stored value; destination slots are read this way. For kinds {1, 0, 2} and
     * pairs {0, 5, 42}, index 1 gives 5.
     */
    private int resolveLiteral(int index, int[] pairs, int[] kinds) {
        int pairIndex = 0;
        int value = 0;

        for (int i = 0; i <= index; i++) {
            switch (kinds[i]) {
                case 0:
                    int kind = pairs[pairIndex];
                    value = pairs[pairIndex + 1];
                    pairIndex += 2;
                    break;

                case 2:
                    value = pairs[pairIndex++];
                    break;

                case 3:
                    value = pairs[pairIndex++];
                    break;
            }
        }

        return value;
    }

    /**
     * Walks the arguments the same way and advances strIndex for each literal, so the nth string
     * literal maps to strArgs[n]. A reference yields a value from strVars only when its table kind
     * is 1, and numeric arguments just advance the pairs position. Returns null when nothing up to
     * index supplied a string.
     */
    private String resolveString(int index, int[] pairs, String[] strArgs, int[] kinds) {
        int pairIndex = 0;
        int strIndex = 0;
        String value = null;

        for (int i = 0; i <= index; i++) {
            switch (kinds[i]) {
                case 0:
                    if (pairs[pairIndex] == 1) {
                        value = strVars[pairs[pairIndex + 1]];
                    }
                    pairIndex += 2;
                    break;

                case 1:
                    value = strArgs[strIndex++];
                    break;

                case 2:
                case 3:
                    pairIndex++;
                    break;
            }
        }

        return value;
    }

    /**
     * A string operand is a type byte followed, for type 1, by the reader's string encoding; any
     * other type consumes only that byte and gives null.
     */
    private String readString() {
        String value = null;
        int type = stream.readInt(1);

        switch (type) {
            case 1:
                value = stream.readString();
                break;
        }

        return value;
    }

    /**
     * Type 0 is a 4-byte literal. Type 2 is a reference: kind 0 reads the integer table at a
     * 2-byte index, while kinds 1 to 3 return the 2-byte index itself, which lets a value name a
     * string, image or sprite slot. Any other type returns -1 after consuming only its type byte.
     */
    private int readValue() {
        int value = 0;
        int type = stream.readInt(1);

        switch (type) {
            case 0:
                return stream.readInt(4);

            case 2:
                int kind = stream.readInt(1);
                // An unrecognised kind returns 0 without reading an index.
                switch (kind) {
                    case 0:
                        int index = stream.readInt(2);
                        value = intVars[index];
                        break;

                    case 3:
                    case 2:
                    case 1:
                        value = stream.readInt(2);
                        break;
                }
                return value;

            default:
                return -1;
        }
    }

    private void readFlag() {
        int type = stream.readInt(1);

        switch (type) {
            case 1:
                flag = false;
                break;

            case 0:
                flag = true;
                break;
        }
    }

    /**
     * Evaluates one expression by its type byte and returns an int that the branch and loop code
     * treats as a truth value. Type 1 is an arithmetic chain and type 3 a comparison giving 1 or
     * 0. Types 2 and 0 are assignments that return 0, and -1 is the constant 1. Unknown types
     * return 0 after consuming only the type byte.
     */
    private int evalExpr() {
        int type = stream.readInt(1);

        switch (type) {
            case 1:
                // count must be at least 1. The chain holds count values and count - 1 operator
                // bytes, and a count of 0 would give a negative array size.
                int count = stream.readInt(1);
                int[] values = new int[count];
                int[] ops = new int[count - 1];

                for (int i = 0; i < count; i++) {
                    values[i] = readValue();
                }

                for (int i = 0; i < count - 1; i++) {
                    ops[i] = stream.readInt(1);
                }

                return calculate(values, ops);

            case 3:
                // Both sides are read with readValue, so each may be a literal or an integer
                // variable.
                int left = readValue();
                int op = stream.readInt(1);
                int right = readValue();
                switch (op) {
                    case 0:
                        return left > right ? 1 : 0;

                    case 1:
                        return left < right ? 1 : 0;

                    case 2:
                        return left >= right ? 1 : 0;

                    case 3:
                        return left <= right ? 1 : 0;

                    case 4:
                        return left == right ? 1 : 0;

                    case 5:
                        return left != right ? 1 : 0;

                    default:
                        return 0;
                }

            case 2:
                int store = stream.readInt(1);
                runStore(store);
                break;

            case 0:
                // The slot comes from readValue, so a reference of kind 1 supplies the string slot
                // index directly.
                int slot = readValue();
                String value = readString();
                strVars[slot] = value;
                break;

            case -1:
                return 1;

        }
        return 0;
    }

    /**
     * Applies operators strictly left to right, with no precedence. Example: values {2, 3, 4} with
     * ops {10, 12} give (2 + 3) * 4 = 20, not 14. An unknown operator code consumes no value, so
     * the next operator uses the value it skipped. Division and remainder by 0 throw
     * ArithmeticException.
     */
    private int calculate(int[] values, int[] ops) {
        int valueIndex = 0;
        int opIndex = 0;
        int length = ops.length;
        int result = values[valueIndex++];

        for (int i = 0; i < length; i++) {
            switch (ops[opIndex]) {
                case 10:
                    result += values[valueIndex++];
                    break;

                case 11:
                    result -= values[valueIndex++];
                    break;

                case 12:
                    result *= values[valueIndex++];
                    break;

                case 13:
                    result /= values[valueIndex++];
                    break;

                case 14:
                    result %= values[valueIndex++];
                    break;
            }
            opIndex++;
        }

        return result;
    }

    /**
     * Assignment type 2 can write any table through storeVar, and type 1 writes the string table
     * through storeString; other types read nothing more.
     */
    private void runStore(int type) {
        switch (type) {
            case 2:
                storeVar();
                break;

            case 1:
                storeString();
                break;
        }
    }

    /**
     * Layout: a 2-byte destination index, one skipped byte, then a source type byte. Source 0
     * carries a 4-byte value, and only a value of 0 clears the slot. Source 2 with sub-kind 1
     * copies the reference held in another string slot. Any other combination leaves the slot
     * unchanged.
     */
    private void storeString() {
        int index = stream.readInt(2);
        stream.readInt(1);

        int type = stream.readInt(1);
        switch (type) {
            case 0:
                int op = stream.readInt(4);
                if (op == 0) {
                    strVars[index] = null;
                }
                break;

            case 2:
                int source = stream.readInt(1);
                switch (source) {
                    case 1:
                        int sourceIndex = stream.readInt(2);
                        strVars[index] = strVars[sourceIndex];
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Layout: a table kind byte, a 2-byte destination slot and a count byte, read for every kind.
     * Kind 0 evaluates an arithmetic chain of count values into intVars. Kinds 1 to 3 (strings,
     * images, sprites) either clear the slot (type 0, 4 bytes skipped) or copy the reference from
     * another slot of the same table (type 2, one byte skipped, then a 2-byte source index), so
     * both slots then refer to the same object.
     */
    private void storeVar() {
        int kind = stream.readInt(1);
        int slot = stream.readInt(2);
        int count = stream.readInt(1);

        int result;
        int type;

        switch (kind) {
            case 0:
                // As in evalExpr, count must be at least 1.
                int[] values = new int[count];
                int[] ops = new int[count - 1];

                for (int i = 0; i < count; i++) {
                    values[i] = readValue();
                }

                for (int i = 0; i < count - 1; i++) {
                    ops[i] = stream.readInt(1);
                }

                result = calculate(values, ops);
                intVars[slot] = result;
                values = null;
                ops = null;
                break;

            case 1:
                type = stream.readInt(1);
                switch (type) {
                    case 0:
                        stream.readInt(4);
                        strVars[slot] = null;
                        break;

                    case 2:
                        stream.readInt(1);
                        int sourceIndex = stream.readInt(2);
                        strVars[slot] = strVars[sourceIndex];
                        break;
                }
                break;

            case 2:
                type = stream.readInt(1);
                switch (type) {
                    case 0:
                        stream.readInt(4);
                        images[slot] = null;
                        break;

                    case 2:
                        stream.readInt(1);
                        int sourceIndex = stream.readInt(2);
                        images[slot] = images[sourceIndex];
                        break;
                }
                break;

            case 3:
                type = stream.readInt(1);
                switch (type) {
                    case 0:
                        stream.readInt(4);
                        sprites[slot] = null;
                        break;

                    case 2:
                        stream.readInt(1);
                        int sourceIndex = stream.readInt(2);
                        sprites[slot] = sprites[sourceIndex];
                        break;
                }
                break;
        }
    }

    /**
     * Thread body for setRunning(true): runs the top-level block once on the new thread, starting
     * from the position reset left the reader at.
     */
    public void run() {
        runBlock();
    }

    /**
     * Stepped entry point: runs one pass from the top frame until the script yields, stops,
     * returns or reaches the end of its count. setRunning(false) must come first, to clear the
     * stack and push the start frame.
     */
    public void resume() {
        runFrame();
    }

    private void pushFrame(SmallIntArray item) {
        frames.push(item);
    }

    private SmallIntArray popFrame() {
        return (SmallIntArray) frames.pop();
    }

    private boolean hasNoFrames() {
        return frames.isEmpty();
    }

    /**
     * The state passed in is 0 for the start frame and 1 for the frames pushed before each
     * statement.
     */
    private SmallIntArray newFrame(int state) {
        return new SmallIntArray(state);
    }
}
