/*
 * Drives an LED controller on a USB serial port by sending it one text command at a time and
 * matching each newline-terminated reply to the command in flight. Commands wait in a queue.
 * onReady() takes the next one when the port is open, nothing is pending and status is READY, and
 * onResponse completes the pending command, runs its callback and resumes the queue. start opens
 * the port on the single LED executor and repeats a version request until the unit answers with a
 * number, then queues the reset commands. Animations are command lists with an optional trailing
 * local wait, and sync-data changes, screen events and the DPMS state decide whether the idle or
 * an active animation is pushed.
 */
package com.pelnoro.media_unit.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnIdleListeners;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ColorComponents;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerRange;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedUnit {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long NEW_MILLISECONDS = 60 * 60 * 1000;
    /**
     * start registers a listener here that pushes the idle animation; onIdle fires these
     * listeners.
     */
    public OnIdleListeners OnIdleListeners = new OnIdleListeners();
    /**
     * Firmware version parsed from the getVersionNumber reply. It is 0 until then and again after
     * stop. onResponse resumes the queue only when it is nonzero, and onReady(command) rejects
     * commands whose allowed range does not contain it.
     */
    public int version = 0;
    /**
     * Moves WAITING -> INITIALIZING in start, -> READY once the version reply arrives, -> BUSY
     * while a command is in flight and back to READY on its response; isError treats only
     * USB_NOT_SUPPORTED as an error.
     */
    public LedUnitStatusConstants status = LedUnitStatusConstants.STATUS_WAITING;
    /**
     * Solid color with all three components 0; onDpms queues it right after the stack clear.
     */
    private static final String COMMAND_CLEARANIMATIONSOLIDCOLOR = "addAnimationSolidColor 0 0 0";
    private static final String COMMAND_CLEARANIMATIONSTACK = "clearAnimationStack";
    private static final String COMMAND_CLEARLEDPOSITIONS = "clearLEDPositions";
    /**
     * waitfor and waituntil are handled in onReady(command) and never written to the port;
     * waituntil is first rewritten into a waitfor with the remaining milliseconds.
     */
    private static final String COMMAND_WAITFOR = "waitfor";
    private static final String COMMAND_WAITUNTIL = "waituntil";
    private static final String COMMAND_SETLEDCOUNT = "setLEDCount";
    /**
     * The port is configured as 1200 baud, 8 data bits, 1 stop bit, no parity, no flow control.
     */
    private static final int BAUD_RATE = 1200;
    /**
     * VERSION_TIMEOUT is the timeout of the getVersionNumber command, after which a TIMEOUT
     * response is injected; VERSION_INTERVAL is the delay before the next version request.
     */
    private static final int VERSION_TIMEOUT = 1000;
    private static final int VERSION_INTERVAL = 500;
    private static final String TAG = "LedUnit";
    /**
     * Ends every written command and separates lines read back from the unit.
     */
    private static final String DELIMITER = "\n";
    private static final Object instancelock = new Object();
    /**
     * Single instance, created and replaced under instancelock by getInstance.
     */
    private static LedUnit instance;
    private final Timer retrytimer = null;
    /**
     * Holds raw text from the read callback until complete responses can be taken out; a command
     * timeout clears it.
     */
    private final LedUnitResponseBuffer buffer = new LedUnitResponseBuffer();
    /**
     * Commands wait here in FIFO order until onReady polls them; a concurrent queue, because send
     * is reached from the constructor, listeners and the LED executor.
     */
    private final ConcurrentLinkedQueue<LedUnitCommand> queue = new ConcurrentLinkedQueue<>();
    private final Stack<LedUnitAnimation> animations = new Stack<>();
    /**
     * The serial library calls this with each chunk read. It appends the chunk, drains every
     * complete response the buffer now holds, and hands each one to onResponse on the LED executor
     * so responses are handled in order with the rest of the LED work.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            buffer.append(new String(bytes, StandardCharsets.UTF_8));
            while (true) {
                LedUnitResponse res = buffer.poll();
                if (res == null) {
                    break;
                }

                getExecutor().execute(() -> LedUnit.this.onResponse(res));
            }
        }
    };
    /**
     * True once onIdle has fired the idle listeners, so they fire once per idle period. Pushing a
     * non-idle animation, DPMS activation and an idle reload set it back to false.
     */
    private boolean isIdle = false;
    /**
     * Cancelled and nulled by onResponse and clear.
     */
    private Timer timer = null;
    private UsbSerialDevice port = null;
    /**
     * The one command in flight, or null; isReady requires null, and each response is matched to
     * this command.
     */
    private LedUnitCommand pending = null;
    /**
     * One thread for all LED work, so queue handling, responses and local waits never overlap; a
     * running local wait holds this thread until it ends.
     */
    private static final Executor ledExecutor = ExecutorsEx.newSingleThreadExecutor();

    /**
     * Count from the last setLEDCount written; clearLEDPositions resets it to 0.
     */
    private int ledCount = 0;
    /**
     * These two flags record that clearLEDPositions and clearAnimationStack were written, so
     * isRedundantMessage can skip repeats shortly after boot; onDpms resets both so its clears are
     * sent again.
     */
    private boolean isLedPositionsReset = false;
    private boolean isAnimationStackReset = false;

    /**
     * Idle animation set by the idle listener from start or by setIdleAnimation; sync changes
     * compare it with freshly built data.
     */
    private LedUnitAnimation idleAnimation;
    /**
     * Non-idle animation last played or updated, or null; sync changes rebuild it by id to spot
     * edits.
     */
    private LedUnitAnimation activeAnimation;

    /**
     * Queues the first stack clear and registers the sync, screen and DPMS listeners.
     */
    public LedUnit() {
        Log.d(TAG, "Initializing led unit object");
        // Only queued: port is still null, so isReady is false and the command waits for the first
        // onReady after start.
        send(COMMAND_CLEARANIMATIONSTACK);
        // While idle, a changed idle animation is replayed. Otherwise the active animation is
        // rebuilt from the new data by its id and, if its mandatory commands differ, it is updated
        // with the time its wait still has left.
        PLSyncJob.OnChangedListenersOnUI.add(_syncjob -> {
            Log.d(TAG, "Sync data change detected!");
            if (isIdle) {
                if (idleAnimation != null) {
                    if (!LedUnitAnimation.equals(getIdleAnimation(), idleAnimation)) {
                        Log.d(TAG, String.format("Reloading changed led idle animation %d", idleAnimation.id));
                        // onIdle returns at once when isIdle is true, so it must be cleared first;
                        // clear drops whatever queued commands the old idle animation left behind.
                        isIdle = false;
                        clear();
                        onIdle();
                    }
                }
            } else {
                if (activeAnimation != null) {
                    LedUnitAnimation freshActiveAnimation = getAnimation(activeAnimation.id);
                    if (freshActiveAnimation != null && !LedUnitAnimation.equals(freshActiveAnimation, activeAnimation)) {
                        Log.d(TAG, String.format("Reloading changed led active animation %d", activeAnimation.id));
                        onUpdateAnimation(freshActiveAnimation);
                    }
                }
            }
        });
        // Keeps newItems, a map from item id to the item's animation and item, which
        // validateAnimations prunes in two passes.
        PLScreenView.getInstance().OnScreenListeners.add(new OnScreenListenerSimple() {
            private final Map<String, Pair<LedUnitAnimation, PLItemBase>> newItems = new HashMap<>();

            @Override
            public void onLayerRendered(PLScreenView screen, PLViewView view, PLLayerView layer, PLItemViewBase itemView) {
            }

            @Override
            public void onLayerStateChanged(PLScreenView screen, PLViewView view, PLLayerView layerView, PLListState state) {
            }

            // The item's own ledNewPlaylistUpdate wins; the layer's is used only when the item has
            // none and layerView is not null.
            private LedUnitAnimation getAnimation(PLLayerView layerView, PLItemViewBase itemView) {
                LedUnitAnimation result = itemView.getObject().ledNewPlaylistUpdate;
                if (result == null && layerView != null) {
                    result = layerView.getObject().ledNewPlaylistUpdate;
                }
                return result;
            }

            private Date getPublishDate(PLLayerView layerView, PLItemViewBase itemView) {
                return layerView.getPublishDate(itemView.getObject());
            }

            // Selects ids whose animation has a positive created time and duration and whose
            // created + duration is still later than SystemClock.elapsedRealtime(); for example
            // created 10,000, duration 5,000 and now 12,000 gives 15,000 > 12,000, so the id is
            // selected.
            private List<String> getFinishedAnimations(PLLayer layer) {
                List<String> itemIds = new ArrayList<>();
                for (String itemId : newItems.keySet()) {
                    Pair<LedUnitAnimation, PLItemBase> entry = newItems.get(itemId);
                    if (entry != null
                            && entry.first.created > 0
                            && entry.first.getDuration() > 0
                            && entry.first.created + entry.first.getDuration() > SystemClock.elapsedRealtime()) {
                        itemIds.add(itemId);
                    }
                }
                return itemIds;
            }

            // Selects ids whose item is no longer among the layer's active items, compared with
            // ListsEx.contains.
            private List<String> getPurgableAnimations(PLLayer layer) {
                List<PLItemBase> activeItems = layer.list.getActiveItems();
                List<String> itemIds = new ArrayList<>();
                for (String itemId : newItems.keySet()) {
                    Pair<LedUnitAnimation, PLItemBase> entry = newItems.get(itemId);
                    if (entry != null) {
                        if (!ListsEx.contains(activeItems, entry.second)) {
                            itemIds.add(itemId);
                        }
                    }
                }
                return itemIds;
            }

            // Id lists are built before removal so newItems is never changed while its keys are
            // iterated. Purged entries have every command marked cancelled; an entry with a null
            // animation is left in the map.
            private void validateAnimations(PLLayer layer) {
                List<String> purgableAnimations = getPurgableAnimations(layer);
                if (!ListsEx.isEmpty(purgableAnimations)) {
                    for (String itemId : purgableAnimations) {
                        Log.d(TAG, String.format("Purged cancelled animation for %s", itemId));
                        Pair<LedUnitAnimation, PLItemBase> pair = newItems.get(itemId);
                        if (pair != null) {
                            if (pair.first != null) {
                                pair.first.cancel();
                                newItems.remove(itemId);
                            }
                        }
                    }
                }

                List<String> finishedAnimations = getFinishedAnimations(layer);
                if (!ListsEx.isEmpty(finishedAnimations)) {
                    for (String itemId : finishedAnimations) {
                        Log.d(TAG, String.format("Purged finished animation for %s", itemId));
                        newItems.remove(itemId);
                    }
                }
            }
        });
        // Forwards each DPMS change with its current active state.
        PLDpmsService.getInstance().OnChangedListenersOnUI.add(source -> onDpms(source.isActive()));
    }

    /**
     * Acts only while BUSY or INITIALIZING. It completes the pending command, runs its callback,
     * returns to READY and resumes the queue.
     */
    private void onResponse(LedUnitResponse res) {
        Log.d(TAG, "Response : " + res.messsage);
        if (status == LedUnitStatusConstants.STATUS_BUSY
                || status == LedUnitStatusConstants.STATUS_INITIALIZING) {
            // A TIMEOUT with nothing pending, as injected after a redundant command is skipped,
            // gets an empty placeholder command so the READY and resume steps still run.
            if (this.pending == null) {
                if (res.status == LedUnitResponseConstants.TIMEOUT) {
                    this.pending = new LedUnitCommand("");
                }
            }
            if (this.pending != null) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer.purge();
                    this.timer = null;
                }
                LedUnitCommand completed = this.pending;
                if (this.pending.callback != null) {
                    this.pending.callback.onResponse(this.pending, res);
                }
                // The callback has started another command, as the version callback does through
                // onReady(), so that command's pending state and BUSY status must not be reset
                // here. With an empty queue the callback leaves pending null, which also differs
                // from completed and returns.
                if (this.pending != completed) {
                    return;
                }
                this.status = LedUnitStatusConstants.STATUS_READY;
                this.pending = null;
                if (this.version != 0) {
                    // Resumes when more commands are queued, or when the reply text is anything
                    // other than "clearAnimationStack".
                    if (!queue.isEmpty() || !StringUtils.equalsIgnoreCase(res.messsage, COMMAND_CLEARANIMATIONSTACK)) {
                        Log.d(TAG, "Resume : " + version + " : " + res.messsage);
                        PLLog.d("Resume : " + version + " : " + res.messsage);
                        onReady();
                    }
                }
            }
        }
    }

    public LedUnitCommand getPending() {
        return pending;
    }

    /**
     * Requires an open port, no command in flight and READY status.
     */
    private boolean isReady() {
        if (port == null) {
            return false;
        }
        if (pending != null) {
            return false;
        }
        if (status != LedUnitStatusConstants.STATUS_READY) {
            return false;
        }
        return true;
    }

    /**
     * Only USB_NOT_SUPPORTED counts; the other failure statuses just leave the queue stalled.
     */
    private boolean isError() {
        return status == LedUnitStatusConstants.STATUS_USB_NOT_SUPPORTED;
    }

    /**
     * Skipped while DPMS is active or when already idle. The flag is set before the listeners run,
     * so a call made from them returns early.
     */
    private void onIdle() {
        if (PLDpmsService.getInstance().isActive()) {
            return;
        }
        if (isIdle) {
            return;
        }
        Log.d(TAG, "About to go idle...");
        isIdle = true;
        OnIdleListeners.onIdle();
    }

    /**
     * On activation the in-flight command is marked cancelled at once, outside the executor,
     * because a local wait may be holding the executor and checks this flag every 100 ms. The
     * reset then runs on the executor: it drops queued commands, clears the state and the reset
     * flags so the two clears are not skipped as redundant, and queues the stack clear and the
     * black solid color.
     */
    private void onDpms(boolean isActive) {
        if (isActive) {
            LedUnitCommand inFlight = pending;
            if (inFlight != null) {
                inFlight.cancelled = true;
            }
            getExecutor().execute(() -> {
                queue.clear();
                isIdle = false;
                activeAnimation = null;
                isLedPositionsReset = false;
                isAnimationStackReset = false;

                send(COMMAND_CLEARANIMATIONSTACK);
                send(COMMAND_CLEARANIMATIONSOLIDCOLOR);
                // A command still in flight is cancelled and its completion resumes the queue;
                // otherwise onReady() starts the queued clears now. On deactivation the idle
                // animation starts unless already idle.
                if (pending != null) {
                    pending.cancelled = true;
                } else {
                    onReady();
                }
            });
        } else {
            if (!isIdle) {
                onIdle();
            }
        }
    }

    /**
     * Sends the next command when ready, fails every queued command with UNSUPPORTEDDEVICE when
     * the USB device is unsupported, and in any other case, including an empty queue, goes idle
     * unless already idle.
     */
    private void onReady() {
        if (isReady() && !queue.isEmpty()) {
            Log.d(TAG, "Sending next unit command");
            PLLog.d("Sending next unit command");
            onReady(queue.poll());
            return;
        }
        if (isError()) {
            LedUnitCommand cmd;
            while ((cmd = queue.poll()) != null) {
                if (cmd.callback != null) {
                    cmd.callback.onResponse(cmd, new LedUnitResponse(LedUnitResponseConstants.UNSUPPORTEDDEVICE));
                }
            }
            return;
        }
        if (!isIdle) {
            onIdle();
        }
    }

    /**
     * Makes the command pending before any early return, so the response path finds it. Status
     * becomes BUSY only from READY; the version request keeps INITIALIZING.
     */
    private void onReady(final LedUnitCommand object) {
        pending = object;
        if (status == LedUnitStatusConstants.STATUS_READY) {
            status = LedUnitStatusConstants.STATUS_BUSY;
        }
        // A command outside its allowed version range completes at once with UNSUPPORTEDVERSION
        // and is never written.
        if (pending.version != null && !pending.version.contains(version)) {
            onResponse(new LedUnitResponse(LedUnitResponseConstants.UNSUPPORTEDVERSION));
            return;
        }
        if (pending.message != null) {
            String cmd = pending.message;
            if (cmd.startsWith(COMMAND_WAITUNTIL)) {
                // The waituntil argument is an absolute time in ms. With an end 5,000 ms after now
                // the command becomes "waitfor waituntil 5000"; an end already past gives 1.
                long time = new Date().getTime();
                long end = NumberUtils.parseLong(cmd.split(" ")[1]);
                long timeout = Math.max(1, end - time);
                cmd = String.format(Locale.ENGLISH, "%s %s %d", COMMAND_WAITFOR, COMMAND_WAITUNTIL, timeout);
            }
            // Wait commands are handled locally and never sent to the unit
            if (cmd.startsWith(COMMAND_WAITFOR)) {
                // "waitfor 7 3000" gives key "7" and timeout 3000. onUpdateAnimation and
                // onAnimation match the key against an animation id.
                String[] splits = cmd.split(" ");
                pending.command = COMMAND_WAITFOR;
                pending.key = splits[1];
                pending.timeout = NumberUtils.parseInt(splits[2]);
                Log.d(TAG, "Waiting for " + pending.timeout + " ms remaining");
                PLLog.d("Waiting for " + pending.timeout + " ms remaining");
                // Sleeps in steps of at most 100 ms on the LED executor, so a 250 ms wait sleeps
                // 100, 100 and 50. timeout is reread each pass, so onAnimation can lengthen a
                // running wait. The loop ends early on cancel or when pending becomes null, then
                // injects TIMEOUT to complete the command.
                getExecutor().execute(() -> {
                    pending.sent = new Date();
                    long continuation = 0;
                    do {
                        long remaining = (pending.timeout - continuation);
                        if (remaining > 0) {
                            long timespan = Math.min(100, remaining);
                            SystemClock.sleep(timespan);
                            continuation += timespan;
                        }
                        try {
                            if (object != null) {
                                if (object.cancelled) {
                                    pending.cancelled = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (pending != null && pending.timeout - continuation > 0 && !pending.cancelled);
                    onResponse(new LedUnitResponse(LedUnitResponseConstants.TIMEOUT));
                });
                // Waits return before the timeout scheduling below; their own loop completes them.
                return;
            }

            // The skipped command's callback is not run. pending is cleared while status stays
            // BUSY, so the TIMEOUT injected 100 ms later goes through the placeholder path, sets
            // READY and resumes the queue.
            if (isRedundantMessage(cmd)) {
                Log.d(TAG, "Skipped redundant command " + cmd);
                pending = null;
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        LedUnit.this.onResponse(new LedUnitResponse(LedUnitResponseConstants.TIMEOUT));
                    }
                }, 100);
                return;
            }

            // Records the count before writing, so a later "setLEDCount 120" after "setLEDCount
            // 120" is seen as redundant.
            if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_SETLEDCOUNT)) {
                String[] splits = StringUtils.split(cmd, " ");
                ledCount = NumberUtils.parseInt(CollectionsEx.getLast(splits));
            }

            if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_CLEARANIMATIONSTACK)) {
                isAnimationStackReset = true;
            }
            if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_CLEARLEDPOSITIONS)) {
                isLedPositionsReset = true;
                ledCount = 0;
            }

            // Encoded with String.getBytes() and the platform default charset, then ended by the
            // newline.
            port.write((cmd + DELIMITER).getBytes());
            Log.d(TAG, "Sent command " + cmd);
            // A breathe command gets a 500 ms timeout after writing, so the block below completes
            // it even if the unit sends no reply.
            if (StringUtils.startsWithIgnoreCase(cmd, "addAnimationBreathe")) {
                pending.timeout = 500;
            }
            PLLog.d("Sent command " + cmd);
        } else {
            // A command with no message, such as the empty placeholder, is not written and only
            // waits for its timeout.
            Log.d(TAG, "Waiting for " + pending.timeout + " ms");
            PLLog.d("Waiting for " + pending.timeout + " ms");
        }
        // Commands with a nonzero timeout get a TIMEOUT injected on the LED executor after that
        // many ms if still in flight. The receive buffer is cleared first, so a partial reply is not attributed to
        // the next command. With a timeout of 0, only a reply from the unit completes the command.
        if (pending != null && pending.timeout != 0) {
            final LedUnitCommand timed = pending;
            ThreadEx.runOnBackgroundThread(() -> getExecutor().execute(() -> {
                // The command already finished, so this late timeout must not complete whatever is
                // pending now.
                if (pending != timed) {
                    return;
                }
                buffer.clear();
                onResponse(new LedUnitResponse(LedUnitResponseConstants.TIMEOUT));
            }), pending.timeout);
        }
    }

    // Shortly after boot, setup commands that would not change the unit's state are skipped
    private boolean isRedundantMessage(String cmd) {
        // Applies during the first 60,000 ms: "setLEDCount 120" is skipped when ledCount is
        // already 120 but sent when it is 60, and the two clears are skipped once each has been
        // written.
        if (ApplicationEx.elapsedRealtime() < 60000L) {
            if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_SETLEDCOUNT)) {
                String[] splits = StringUtils.split(cmd, " ");
                int count = NumberUtils.parseInt(CollectionsEx.getLast(splits));
                if (count == ledCount) {
                    return true;
                }
            } else if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_CLEARANIMATIONSTACK)) {
                if (isAnimationStackReset) {
                    return true;
                }
            } else if (StringUtils.startsWithIgnoreCase(cmd, COMMAND_CLEARLEDPOSITIONS)) {
                if (isLedPositionsReset) {
                    return true;
                }
            }
        }
        return false;
    }

    private void send(String cmd) {
        send(cmd, null);
    }

    private void send(String cmd, LedUnitCallback onResponse) {
        send(cmd, onResponse, 0);
    }

    private void send(String cmd, LedUnitCallback onResponse, int minimumDuration) {
        send(cmd, onResponse, 0, null);
    }

    /**
     * Builds the command with its version range; a null range lets any version through.
     */
    private void send(String cmd, LedUnitCallback onResponse, int minimumDuration, IntegerRange allowedVersions) {
        send(new LedUnitCommand(cmd, onResponse, minimumDuration, allowedVersions));
    }

    /**
     * Enqueues, then starts the queue only when the unit is idle-ready or in error; otherwise the
     * response to the command in flight resumes the queue.
     */
    private void send(final LedUnitCommand obj) {
        queue.add(obj);

        if (isReady() || isError()) {
            onReady();
        }
    }

    private void send(LedUnitAnimation recipe) {
        send(recipe, null);
    }

    /**
     * Empty recipes, those without a mandatory command, are ignored. The callback goes only on the
     * last item, found by identity, which is the trailing wait when getItems adds one, so it fires
     * after the whole animation has played.
     */
    private void send(LedUnitAnimation recipe, LedUnitCallback onResponse) {
        if (LedUnitAnimation.isEmpty(recipe)) {
            return;
        }
        List<LedUnitCommand> items = recipe.getItems();
        for (LedUnitCommand item : items) {
            if (items.get(items.size() - 1) == item) {
                item.callback = onResponse;
                send(item);
            } else {
                send(item);
            }
        }
    }

    private void send(String lines[]) {
        send(lines, null);
    }

    /**
     * The callback goes only to the element that is reference-equal to the last array element.
     */
    private void send(String lines[], LedUnitCallback onResponse) {
        for (String cmd : lines) {
            if (cmd == lines[lines.length - 1]) {
                send(cmd, onResponse);
            } else {
                send(cmd);
            }
        }
    }

    /**
     * Resets version and status so start can proceed, detaches the read callback before closing
     * the port, and drops a pending version retry.
     */
    public void stop() {
        this.version = 0;
        this.status = LedUnitStatusConstants.STATUS_WAITING;

        if (this.port != null) {
            this.port.read(null);
            this.port.close();
        }

        ThreadEx.removeCallbacks(requestVersion);
    }

    /**
     * Adds the listener that pushes the idle animation, then does the port setup on the LED
     * executor. A failed open sets a failure status and leaves queued commands waiting; no serial
     * device sets USB_NOT_SUPPORTED, and onReady() then fails every queued command.
     */
    public void start(UsbDevice device, UsbDeviceConnection connection) {
        OnIdleListeners.add(() -> {
            idleAnimation = getIdleAnimation();
            if (idleAnimation != null) {
                getInstance().pushAnimation(idleAnimation);
            }
        });

        getExecutor().execute(() -> {
            stop();
            Log.d(TAG, "Starting " + status.name());
            PLLog.d("Starting " + status.name());
            if (status != LedUnit.LedUnitStatusConstants.STATUS_WAITING) {
                return;
            }
            Log.d(TAG, "Initializing");
            PLLog.d("Initializing");
            status = LedUnitStatusConstants.STATUS_INITIALIZING;
            // The rest runs on the LED executor again once SdCardListener.waitFor calls back for
            // the default idle animation file.
            SdCardListener.waitFor(LedUnit.getDefaultIdleAnimationFile(), () -> getExecutor().execute(() -> {
                //Copy the idle animation file locally if it is missing there
                if (!LedUnit.getDefaultIdleAnimationLocalFile().exists()) {
                    if (LedUnit.getDefaultIdleAnimationExternalFile().exists()) {
                        FileEx.copyFile(LedUnit.getDefaultIdleAnimationExternalFile(), LedUnit.getDefaultIdleAnimationLocalFile());
                    }
                }

                if (device != null && connection != null) {
                    port = UsbSerialDevice.createUsbSerialDevice(device, connection);
                }
                if (port != null) {
                    if (port.open()) {
                        Log.d(TAG, "Initializing port");
                        PLLog.d("Initializing port");
                        port.setBaudRate(BAUD_RATE);
                        port.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        port.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        port.setParity(UsbSerialInterface.PARITY_NONE);
                        port.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                        // The read callback is registered before the version request so its reply
                        // is captured.
                        port.read(mCallback);

                        Log.d(TAG, "Send version request");
                        PLLog.d("Send version request");
                        requestVersion();
                    } else {
                        if (port instanceof CDCSerialDevice) {
                            status = LedUnitStatusConstants.STATUS_CDC_DRIVER_NOT_WORKING;
                        } else {
                            status = LedUnitStatusConstants.STATUS_USB_DEVICE_NOT_WORKING;
                        }
                    }
                } else {
                    status = LedUnitStatusConstants.STATUS_USB_NOT_SUPPORTED;
                    onReady();
                }
            }));
        });
    }

    /**
     * Posts requestVersion to a background thread. The retry is scheduled and removed through this
     * same Runnable, which lets stop cancel it.
     */
    private final Runnable requestVersion = () -> ThreadEx.runOnBackgroundThread(this::requestVersion);

    /**
     * Bypasses the queue and writes getVersionNumber at once with a 1000 ms timeout. The two
     * clears are queued while status is still INITIALIZING, so they only wait, and onReady() then
     * sends the first. Reply "12" with SUCCESS gives version 12; any other result, including
     * TIMEOUT, retries after 500 ms.
     */
    private void requestVersion() {
        status = LedUnitStatusConstants.STATUS_INITIALIZING;
        onReady(new LedUnitCommand("getVersionNumber", (__pending, res) -> {
            Log.d(TAG, "Version number " + res.status.name() + " " + res.messsage);
            PLLog.d("Version number " + res.status.name() + " " + res.messsage);
            if (res.status == LedUnitResponseConstants.SUCCESS && StringUtils.isNumeric(res.messsage)) {
                send(COMMAND_CLEARLEDPOSITIONS);
                send(COMMAND_CLEARANIMATIONSTACK);
                status = LedUnitStatusConstants.STATUS_READY;
                version = NumberUtils.parseInt(res.messsage);
                pending = null;
                onReady();
            } else {
                status = LedUnitStatusConstants.STATUS_INITIALIZING;
                ThreadEx.runOnUIThread(requestVersion, VERSION_INTERVAL);
            }
        }, VERSION_TIMEOUT));
    }

    /**
     * With reinit an existing instance is stopped and replaced; the check and creation both run
     * under instancelock.
     */
    public static LedUnit getInstance(boolean reinit) {
        synchronized (instancelock) {
            if (instance != null && reinit) {
                instance.stop();
                instance = null;
            }
            if (instance == null) {
                instance = new LedUnit();
            }
        }
        return instance;
    }

    public static LedUnit getInstance() {
        return getInstance(false);
    }

    /**
     * Resets to READY, cancels the pending command, whose callback gets CANCELLED, and drops
     * queued commands without running their callbacks.
     */
    private void clear() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (status == LedUnitStatusConstants.STATUS_BUSY) {
            status = LedUnitStatusConstants.STATUS_READY;
        }

        if (pending != null) {
            pending.cancel();
            pending = null;
        }

        queue.clear();
    }

    /**
     * Empty animations are ignored. On the executor a non-idle animation ends the idle state, then
     * a stack clear and the animation's commands are queued, so the unit starts from an empty
     * stack.
     */
    public void pushAnimation(LedUnitAnimation animation, LedUnitCallback callback) {
        if (LedUnitAnimation.isEmpty(animation)) {
            return;
        }
        Log.d(TAG, String.format(Locale.ENGLISH, "New anim %d pushed to stack", animation.id));
        getExecutor().execute(() -> {
            if (!animation.idle) {
                isIdle = false;
            }
            send(COMMAND_CLEARANIMATIONSTACK);
            send(animation, callback);
        });
    }

    public void pushAnimation(LedUnitAnimation animation) {
        pushAnimation(animation, null);
    }

    public static Executor getExecutor() {
        return ledExecutor;
    }

    /**
     * Restarts an edited animation only while its own wait is in flight, keeping the time left.
     * Sent at T with timeout 10,000 and now T+4,000, the new copy plays for 6,000 ms. In every
     * other case activeAnimation is cleared and nothing is pushed.
     */
    public void onUpdateAnimation(LedUnitAnimation animation) {
        if (LedUnitAnimation.isEmpty(animation)) {
            activeAnimation = null;
            return;
        }

        LedUnitCommand command = getInstance().getPending();

        if (command == null || !COMMAND_WAITFOR.equals(command.command) || !String.valueOf(animation.id).equals(command.key)) {
            activeAnimation = null;
            return;
        }

        Date newEndTime = new Date();
        Date sent = command.sent != null ? command.sent : newEndTime;
        int timeout = (int) (sent.getTime() + command.timeout - newEndTime.getTime());
        LedUnitAnimation newAnimation = new LedUnitAnimation(animation, timeout);

        Log.d(TAG, String.format("Updating animation %d, playing for %d ms", newAnimation.id, timeout));

        activeAnimation = newAnimation;
        clear();
        pushAnimation(newAnimation);
    }


    /**
     * When this animation's wait is already running, the wait is lengthened instead of restarting
     * the animation. tail = now + duration - sent - timeout, clamped to 0..duration.
     */
    public void onAnimation(LedUnitAnimation animation) {
        if (LedUnitAnimation.isEmpty(animation)) {
            activeAnimation = null;
            return;
        }

        LedUnitCommand command = getInstance().getPending();


        if (command != null && COMMAND_WAITFOR.equals(command.command) && String.valueOf(animation.id).equals(command.key)) {
            if (command.sent != null) {

                // Sent at T with timeout 10,000 and duration 10,000, now T+4,000 gives 14,000 -
                // 10,000 = 4,000, so timeout becomes 14,000 and the wait ends a full duration from
                // now.
                int tailLength = (int) (new Date().getTime() + animation.getDuration() - command.sent.getTime());
                tailLength = Math.max(0, tailLength - command.timeout);
                tailLength = Math.min(animation.getDuration(), tailLength);

                command.timeout += tailLength;
                PLLog.d(String.format(Locale.ENGLISH, "Existing LED animation timeout increased %d ms to %d ms", tailLength, command.timeout));
                Log.v(TAG, String.format(Locale.ENGLISH, "Existing LED animation timeout increased %d ms to %d ms", tailLength, command.timeout));
            }
            return;
        }

        this.activeAnimation = animation;

        Log.d(TAG, String.format(Locale.ENGLISH, "Playing LED animation %d", animation.id));

        pushAnimation(activeAnimation);
    }

    /**
     * Builds the setup commands plus the recipe stored under id from the last saved sync data;
     * returns null without data, for id 0 or for an unknown id.
     */
    private LedUnitAnimation getAnimation(int id) {
        PLResponse data = PLSyncJob.getLastSavedData();
        if (data == null || id == 0) {
            return null;
        }
        LedUnitRecipe recipe = data.ledRecipes.get(id);
        if (recipe == null) {
            return null;
        }
        LedUnitAnimation animation = new LedUnitAnimation(data.ledSetupCommands, recipe);
        animation.id = id;

        return animation;
    }

    /**
     * Stores the animation and restarts the idle state; the listener added in start then sets
     * idleAnimation again from getIdleAnimation.
     */
    public void setIdleAnimation(LedUnitAnimation animation) {
        idleAnimation = animation;

        Log.d(TAG, String.format("Reloading changed led idle animation %d", animation.id));
        isIdle = false;
        clear();
        onIdle();
    }

    /**
     * A parseable "ledColor" option gives setup plus one solid-color command; otherwise the
     * default idle animation is used.
     */
    public static LedUnitAnimation getIdleAnimation() {
        PLResponse data = PLSyncJob.getLastSavedData();
        if (data != null
                && data.experimentalOptions != null
                && !StringUtils.isEmpty(data.experimentalOptions.get("ledColor"))) {
            ColorComponents components = ColorComponents.parse(data.experimentalOptions.get("ledColor"));
            if (components != null) {
                List<String> idleCommands = ListsEx.of(String.format(Locale.ENGLISH, "addAnimationSolidColor %d %d %d", components.red, components.green, components.blue));
                LedUnitRecipe idleRecipe = new LedUnitRecipe(idleCommands);
                LedUnitRecipe setupRecipe = getDefaultSetupRecipe();
                LedUnitAnimation animation = new LedUnitAnimation(setupRecipe, idleRecipe);
                animation.idle = true;
                return animation;
            }
        }
        return getDefaultIdleAnimation();
    }

    /**
     * Only Pusco unit types get one, others get null. The fixed color is replaced by the local
     * file's comma-separated commands when that file is readable and not empty.
     */
    public static LedUnitAnimation getDefaultIdleAnimation() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitTypeFromSystemProvider();
        if (UnitTypeConstants.isPusco(unitType)) {
            LedUnitRecipe idleRecipe = new LedUnitRecipe(ListsEx.of("addAnimationSolidColor 60 225 45"));

            File idleAnimationFile = getDefaultIdleAnimationLocalFile();
            if (idleAnimationFile.exists() && idleAnimationFile.canRead()) {
                String idleRecipes = FileEx.readString(idleAnimationFile);
                if (!StringUtils.isEmpty(idleRecipes)) {
                    idleRecipe = new LedUnitRecipe(ListsEx.of(StringUtils.split(idleRecipes, ",")));
                }
            }

            LedUnitRecipe setupRecipe = getDefaultSetupRecipe();
            LedUnitAnimation animation = new LedUnitAnimation(setupRecipe, idleRecipe);
            animation.idle = true;
            return animation;
        }
        return null;
    }

    /**
     * Prefers the internal-data copy and falls back to the data-folder file when the internal one
     * is missing.
     */
    public static File getDefaultIdleAnimationFile() {
        File internalFile = getDefaultIdleAnimationLocalFile();

        if (!internalFile.exists()) {
            return getDefaultIdleAnimationExternalFile();
        }
        return internalFile;
    }

    public static File getDefaultIdleAnimationExternalFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "idleLedCommands.dat");
    }

    public static File getDefaultIdleAnimationLocalFile() {
        return PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "idleLedCommands.dat");
    }

    /**
     * One setLEDCount command, using the wall LED count resource for the two wall types and the
     * floor count for every other type.
     */
    public static LedUnitRecipe getDefaultSetupRecipe() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitTypeFromSystemProvider();
        switch (unitType) {
            case PUSCO_WALL:
            case PUSCO_WALL_RK3399_BOX:
                List<String> setupCommands = ListsEx.of(String.format(Locale.ENGLISH, "%s %d", "setLEDCount", ContextEx.getInstance().getResources().getInteger(R.integer.PuscoLedCountWall)));
                LedUnitRecipe setupRecipe = new LedUnitRecipe(setupCommands);
                return setupRecipe;
            default:
                setupCommands = ListsEx.of(String.format(Locale.ENGLISH, "%s %d", "setLEDCount", ContextEx.getInstance().getResources().getInteger(R.integer.PuscoLedCountFloor)));
                setupRecipe = new LedUnitRecipe(setupCommands);
                return setupRecipe;
        }
    }

    public enum LedUnitStatusConstants {
        STATUS_WAITING, STATUS_INITIALIZING, STATUS_READY, STATUS_BUSY, STATUS_CDC_DRIVER_NOT_WORKING, STATUS_USB_DEVICE_NOT_WORKING, STATUS_USB_NOT_SUPPORTED, STATUS_TIMEOUT;
    }

    public enum LedUnitResponseConstants {
        SUCCESS, MESSAGETOOLARGE, TOOMANYPARAMETERS, INVLAIDCOMMAND, INVALIDPARAMETERS, TOOMANYANIMATIONS, UNSUPPORTEDVERSION, UNSUPPORTEDDEVICE, CANCELLED, TIMEOUT;
        private static Map<String, LedUnitResponseConstants> map = null;

        /**
         * Builds a case-insensitive name lookup on first use; unknown text gives null, which the
         * response buffer treats as a data line.
         */
        public static LedUnitResponseConstants tryValueOf(String text) {
            if (map == null) {
                map = new CaseInsenstiveHashMap<>();
                for (LedUnitResponseConstants response : values()) {
                    map.put(response.name(), response);
                }
            }
            return map.get(text);
        }
    }

    public interface LedUnitCallback {
        void onResponse(LedUnitCommand line, LedUnitResponse response);
    }

    // Collects lines received from the unit; lines are gathered until a status line ends the response
    private static class LedUnitResponseBuffer {
        /**
         * Index in data where the next unread line starts; data is only emptied by clear.
         */
        private int offset = 0;
        private StringBuilder data = new StringBuilder();
        private StringBuilder pending = new StringBuilder();

        public synchronized void clear() {
            offset = 0;
            data.setLength(0);
            pending.setLength(0);
        }

        /**
         * Reads lines until a status line or no complete line is left. Lines that are not status names are collected, and a
         * status line ends the response with the collected text, newlines removed. "12\nSUCCESS\n"
         * gives SUCCESS with message "12". A line without its newline yet stays in data until the
         * rest arrives.
         */
        public synchronized LedUnitResponse poll() {
            int idx;
            while ((idx = data.indexOf(LedUnit.DELIMITER, offset)) != -1) {
                String str = data.substring(offset, idx);
                str = str.trim().replaceAll("[\n\r]", "");
                offset = idx + 1;
                LedUnitResponseConstants code = LedUnitResponseConstants.tryValueOf(str);
                if (code != null) {
                    LedUnitResponse res = new LedUnitResponse(code, pending.toString().trim().replaceAll("[\r\n]", ""));
                    pending.setLength(0);
                    return res;
                } else {
                    pending.append(str);
                    pending.append(LedUnit.DELIMITER);
                }
            }
            return null;
        }

        public synchronized void append(String line) {
            data.append(line);
        }

    }

    /**
     * Recipe with an idle flag and an explicit duration in ms. getItems appends a waitfor for that
     * time, keyed by id.
     */
    public static class LedUnitAnimation extends LedUnitRecipe {
        public boolean idle = false;
        public long created = 0;
        public int duration = 0;
        public List<LedUnitCommand> _items;

        /**
         * Merges recipes in order, skipping nulls; the last non-null name wins and add drops a
         * command equal to the one before it.
         */
        public LedUnitAnimation(LedUnitRecipe[] sets) {
            for (LedUnitRecipe set : sets) {
                if (set != null) {
                    addAll(set.items);
                    if (set.name != null) {
                        this.name = set.name;
                    }
                }
            }
        }

        public LedUnitAnimation(LedUnitRecipe recipe) {
            this(new LedUnitRecipe[]{recipe});
        }

        /**
         * Copies items, id and name with a new duration; idle is not copied and stays false.
         */
        public LedUnitAnimation(LedUnitAnimation animation, int duration) {
            this.addAll(animation.items);
            this.id = animation.id;
            this.name = animation.name;
            this.duration = duration;
        }

        public LedUnitAnimation(LedUnitRecipe first, LedUnitRecipe second) {
            this(new LedUnitRecipe[]{first, second});
        }

        /**
         * Marks every item from getItems cancelled, the trailing wait included.
         */
        public void cancel() {
            for (LedUnitCommand cmd : getItems()) {
                cmd.cancelled = true;
            }
        }

        public void addAll(List<LedUnitCommand> items) {
            for (LedUnitCommand item : items) {
                add(item);
            }
        }

        /**
         * Drops only immediate repeats: [a, a, b] becomes [a, b] while [a, b, a] is kept; the
         * comparison ignores case.
         */
        public void add(LedUnitCommand item) {
            if (!LedUnitCommand.equals(item, CollectionsEx.getLast(this.items))) {
                items.add(item);
            }
        }

        public static LedUnitAnimation createIdleFromColor(String color) {
            LedUnitAnimation animation = new LedUnitAnimation(LedUnit.getDefaultSetupRecipe(), LedUnitRecipe.createFromColor(color));
            animation.idle = true;
            return animation;
        }

        @Override
        public List<LedUnitCommand> getItems() {
            // Built once and cached, so later changes to items, duration or length do not show.
            // With id 7, duration 0 and length 5 it appends "waitfor 7 5000".
            if (this._items == null) {
                List<LedUnitCommand> result = new ArrayList<>(items);
                if (duration > 0) {
                    String message = String.format(Locale.ENGLISH, "%s %s %d", COMMAND_WAITFOR, this.id, duration);
                    result.add(new LedUnitCommand(message));
                } else if (length > 0) {
                    String message = String.format(Locale.ENGLISH, "%s %s %d", COMMAND_WAITFOR, this.id, (this.length * 1000));
                    result.add(new LedUnitCommand(message));
                }
                this._items = result;
            }
            return _items;
        }

        /**
         * duration wins, then length seconds times 1000, then the sum of command timeouts.
         */
        @Override
        public int getDuration() {
            if (duration > 0) return duration;
            if (length > 0) return (length * 1000);
            return super.getDuration();
        }

    }

    /**
     * Ordered commands with an id, a name and a length in seconds.
     */
    public static class LedUnitRecipe {
        public List<LedUnitCommand> items;
        public String name = null;
        public int id = 0;
        public int length = 0;

        public LedUnitRecipe() {
            items = new ArrayList<>();
        }

        public LedUnitRecipe(LedUnitCommand[] items) {
            this.items = new ArrayList<>();
            Collections.addAll(this.items, items);
        }

        public LedUnitRecipe(String[] items) {
            this(ListsEx.of(items));
        }

        public int getDuration() {
            int result = 0;
            for (LedUnitCommand cmd : getItems()) {
                result += cmd.timeout;
            }
            return result;
        }

        public List<LedUnitCommand> getItems() {
            return items;
        }

        /**
         * Joins messages with commas, the format split again when the idle file is read.
         */
        public String toCommandStringList() {
            return StringUtils.join(ListsEx.transform(items, (item) -> item.message), ",");
        }

        public LedUnitRecipe(File file) throws JSONException {
            this(JSONObjectEx.parse(file));
        }

        /**
         * Reads "id" (default 0), "minVersion", "maxVersion" and "commands" with one "str" per
         * entry; every command gets the min..max range.
         */
        public LedUnitRecipe(JSONObjectEx data) throws JSONException {
            items = new ArrayList<>();
            id = data.getInt("id", 0);
            int minVersion = data.getInt("minVersion");
            int maxVersion = data.getInt("maxVersion");
            JSONArray commands = data.getJSONArray("commands");
            for (int y = 0; y < commands.length(); y++) {
                JSONObject row = commands.getJSONObject(y);
                items.add(new LedUnitCommand(row.getString("str"), null, 0, new IntegerRange(minVersion, maxVersion)));
            }
        }

        /**
         * Each element is a set with its own version range; all commands are appended in order and
         * id stays 0.
         */
        public LedUnitRecipe(JSONArray data) throws JSONException {
            items = new ArrayList<>();
            for (int x = 0; x < data.length(); x++) {
                JSONObject set = data.getJSONObject(x);
                int minVersion = set.getInt("minVersion");
                int maxVersion = set.getInt("maxVersion");
                JSONArray commands = set.getJSONArray("commands");
                for (int y = 0; y < commands.length(); y++) {
                    JSONObject row = commands.getJSONObject(y);
                    items.add(new LedUnitCommand(row.getString("str"), null, 0, new IntegerRange(minVersion, maxVersion)));
                }
            }
        }

        public LedUnitRecipe(List<String> cmds) {
            this();
            items.addAll(ListsEx.transform(cmds, (item) -> new LedUnitCommand(item)));
        }

        public static boolean isEmpty(LedUnitRecipe recipe) {
            if (recipe == null) {
                return true;
            }
            return recipe.isEmpty();
        }

        /**
         * Empty when no mandatory command remains: a recipe holding only setLEDCount counts as
         * empty, so send and pushAnimation skip it.
         */
        public boolean isEmpty() {
            return CollectionsEx.isEmpty(ListsEx.<LedUnitCommand>filter(items, (cmd) -> cmd.isMandatory()));
        }

        public static boolean equals(LedUnitRecipe recipe, LedUnitRecipe recipe2) {
            if (recipe == recipe2) {
                return true;
            }
            if (recipe == null || recipe2 == null) {
                return false;
            }
            return recipe.equals(recipe2);
        }

        /**
         * Compares only mandatory commands, in order, so differing setLEDCount or wait commands do
         * not make recipes unequal. This overloads rather than overrides Object.equals; the static
         * equals calls it with a LedUnitRecipe argument, so this version is chosen.
         */
        public boolean equals(LedUnitRecipe recipe) {
            if (recipe == null) {
                return false;
            }
            return LedUnitCommand.equals(ListsEx.filter(items, (cmd) -> cmd.isMandatory()), ListsEx.filter(recipe.items, (cmd) -> cmd.isMandatory()));
        }

        public static LedUnitRecipe createFromColor(String color) {
            ColorComponents components = ColorComponents.parse(color);
            if (components != null) {
                List<String> idleCommands = ListsEx.of(String.format(Locale.ENGLISH, "addAnimationSolidColor %d %d %d", components.red, components.green, components.blue));
                LedUnitRecipe idleRecipe = new LedUnitRecipe(idleCommands);
                LedUnitRecipe setupRecipe = getDefaultSetupRecipe();
                LedUnitAnimation idleAnimation = new LedUnitAnimation(setupRecipe, idleRecipe);
                idleAnimation.idle = true;
                return idleAnimation;
            }
            return null;
        }
    }

    /**
     * Recipes keyed by id in a SparseArray.
     */
    public static class LedUnitRecipeBook {
        public SparseArray<LedUnitRecipe> items = new SparseArray<>();

        public LedUnitRecipeBook() {
        }

        public LedUnitRecipe get(int id) {
            return items.get(id);
        }


        public static boolean isEmpty(LedUnitRecipeBook book) {
            if (book == null) {
                return true;
            }
            return ListsEx.isEmpty(book.items);
        }

        public static boolean equals(LedUnitRecipeBook book, LedUnitRecipeBook book2) {
            if ((book == null) != (book2 == null)) {
                return false;
            }
            if (book == null) {
                return true;
            }
            return book.items.equals(book2.items);
        }

        /**
         * Each key is a recipe id; a row without "id" gets the key as its id. Rows that throw
         * JSONException are logged and skipped.
         */
        public LedUnitRecipeBook(JSONObjectEx data) {
            this();
            for (String id : data.getAllKeys()) {
                try {
                    JSONObjectEx row = data.getJSONObject(id);
                    if (!row.has("id")) {
                        row.parent.put("id", Integer.valueOf(id));
                    }
                    LedUnitRecipe recipe = new LedUnitRecipe(row);
                    Log.d(TAG, "Adding recipe #" + recipe.id);
                    items.put(recipe.id, recipe);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * message is the text as written; command, key and sent are filled only for local waits,
     * version holds the allowed range, and cancelled is polled by running waits.
     */
    public static class LedUnitCommand {
        public String message;
        public int timeout;
        public LedUnitCallback callback;
        public Date sent;
        public boolean cancelled;
        public String command;
        public String key;
        public IntegerRange version;

        /**
         * Setup, clear and wait commands are not mandatory; only the rest decide whether a recipe
         * is empty or equal.
         */
        public boolean isMandatory() {
            if (StringUtils.startsWithIgnoreCase(message, COMMAND_SETLEDCOUNT)) {
                return false;
            }
            if (StringUtils.startsWithIgnoreCase(message, COMMAND_WAITFOR)) {
                return false;
            }
            if (StringUtils.startsWithIgnoreCase(message, COMMAND_WAITUNTIL)) {
                return false;
            }
            if (StringUtils.startsWithIgnoreCase(message, COMMAND_CLEARANIMATIONSTACK)) {
                return false;
            }
            if (StringUtils.startsWithIgnoreCase(message, COMMAND_CLEARLEDPOSITIONS)) {
                return false;
            }
            return true;
        }

        public void cancel() {
            cancelled = true;
            if (callback != null) {
                callback.onResponse(this, new LedUnitResponse(LedUnitResponseConstants.CANCELLED));
            }
        }

        /**
         * Lists of different sizes are unequal; otherwise commands are compared pairwise by index.
         */
        public static boolean equals(List<LedUnitCommand> first, List<LedUnitCommand> second) {
            if (ListsEx.size(first) != ListsEx.size(second)) {
                return false;
            }
            if (ListsEx.size(first) > 0) {
                for (int i = 0; i < first.size(); i++) {
                    if (equals(first.get(i), second.get(i)) == false) {
                        return false;
                    }
                }
            }
            return true;
        }

        public static boolean equals(LedUnitCommand command, LedUnitCommand command2) {
            if (command == command2) {
                return true;
            }
            if (command == null || command2 == null) {
                return false;
            }
            return command.equals(command2);
        }


        public static boolean isBuiltInCommand(String message) {
            if (message.startsWith(COMMAND_WAITUNTIL)) {
                return true;
            }
            return false;
        }

        /**
         * Two waituntil commands always match, whatever their times, so rebuilt data with new end
         * times does not count as a change; other messages match ignoring case.
         */
        public boolean equals(LedUnitCommand command) {
            if (isBuiltInCommand(this.message) && isBuiltInCommand(command.message)) {
                return true;
            }
            return StringUtils.equalsIgnoreCase(this.message, command.message);
        }

        public LedUnitCommand(String msg) {
            this(msg, null);
        }

        public LedUnitCommand(final String msg, final LedUnitCallback callback) {
            this(msg, callback, 0);
        }

        public LedUnitCommand(final String msg, final LedUnitCallback callback, int timeout) {
            this(msg, callback, timeout, null);
        }

        public LedUnitCommand(final String msg, final LedUnitCallback callback, int timeout, IntegerRange versions) {
            this.version = versions;
            this.message = msg;
            this.timeout = timeout;
            this.callback = callback;
        }
    }

    /**
     * status comes from the closing status line and messsage from the lines before it; responses
     * created locally have a null message.
     */
    public static class LedUnitResponse {
        public LedUnitResponseConstants status;
        public String messsage;


        public LedUnitResponse(LedUnitResponseConstants status) {
            this(status, null);
        }

        public LedUnitResponse(LedUnitResponseConstants status, String message) {
            super();
            this.status = status;
            this.messsage = message;
        }
    }
}
