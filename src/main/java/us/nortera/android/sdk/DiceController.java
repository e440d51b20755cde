package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;

import app.dice.link.AccelerometerReadoutsHandler;
import app.dice.link.BatteryStateHandler;
import app.dice.link.ConnectionListener;
import app.dice.link.DiceStatisticsHandler;
import app.dice.link.DieCommand;
import app.dice.link.DisconnectHandler;
import app.dice.link.EmptyResponse;
import app.dice.link.FacePacket;
import app.dice.link.LedAnimationChannel;
import app.dice.link.LedAnimationPacket;
import app.dice.link.LedAnimationStep;
import app.dice.link.LedBlinkAnimation;
import app.dice.link.MagnetometerReadoutsHandler;
import app.dice.link.OrientationReadoutsHandler;
import app.dice.link.PacketFactory;
import app.dice.link.PacketParser;
import app.dice.link.PacketWrapper;
import app.dice.link.PairingConnector;
import app.dice.link.PowerModeHandler;
import app.dice.link.PStorageCommand;
import app.dice.link.PStorageInitPayload;
import app.dice.link.PStorageReadPayload;
import app.dice.link.PStorageResetPayload;
import app.dice.link.PStorageWritePayload;
import app.dice.link.ProximityPacket;
import app.dice.link.RepeatingTask;
import app.dice.link.ResetRequest;
import app.dice.link.RollPacket;
import app.dice.link.SimpleRequest;
import app.dice.link.SleepPayload;
import app.dice.link.SubscriptionRequest;
import app.dice.link.TapReadoutsHandler;
import app.dice.link.TemperatureReadoutsHandler;
import app.dice.link.TimeoutTask;
import app.dice.link.TouchPacket;
import app.dice.link.AuthTimeoutCallback;
import app.dice.link.AccelerometerConfigPayload;
import app.dice.link.MagnetometerConfigPayload;
import app.dice.link.OrientationConfigPayload;
import app.dice.link.ProximityConfigPayload;
import app.dice.link.SetModePayload;
import app.dice.link.EncoderRequest;
import app.dice.link.DeveloperKeyRequest;
import app.dice.link.AnimationStatusRequest;
import app.dice.link.ResponseHandler513;
import app.dice.link.ResponseHandler771;
import app.dice.link.SequenceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * All state is static and shared by every die. initiate registers the codecs and the connection
 * callback and must run before dice are connected. Argument errors are reported through
 * DiceEventDispatcher rather than thrown.
 */
public class DiceController
{
    private final static String logTag = DiceController.class.getSimpleName();
    /**
     * Communication threads. They contain all input and output stream. Provides easy cleanup
     */
    private static Map<Die, DieSession> connections = new HashMap<>();

    /**
     * Dice for which a connection was requested
     */
    private static List<Die> pendingDice = new ArrayList<>();

    /**
     * Collection of dice in authentication state (connection in progress)
     */
    private static LinkedHashSet<Die> authenticatingDice = new LinkedHashSet<>();

    /**
     * Collection of authenticated dice
     */
    private static LinkedHashSet<Die> authenticatedDice = new LinkedHashSet<>();

    /**
     * Parsers of the frame kinds
     */
    private static final Map<Byte, PacketParser<?>> parsers = new HashMap<>();

    /**
     * Decoders map
     */
    private static final Map<Integer, PacketFactory<?>> decoders = new HashMap<>();

    /**
     * Developer key
     */
    private static int[] developerKey;

    /**
     * Connection callback
     */
    private static final ConnectionEventHandler connectionListener = new ConnectionEventHandler();

    /**
     * Never instantiated; everything here is static.
     */
    private DiceController() {
    }

    /**
     * Authentication timeout
     */
    private static final long AUTH_TIMEOUT_MS = 30000;

    @Deprecated
    public static final long DEFAULT_DELAY_MS = 1600;

    /**
     * Connection timeout for dice that are not bonded
     */
    private static final long CONNECT_TIMEOUT_UNBONDED_MS = 50000;

    /**
     * Connection timeout for bonded dice
     */
    private static final long CONNECT_TIMEOUT_BONDED_MS = 13000;

    /**
     * Per-die authentication start in ms. The entry is absent before the link is up and -1 after
     * authentication ends. setAuthStartTime and isAuthTimedOut guard it with its own monitor.
     */
    private static Map<Die, Long> authStartTimes = new HashMap<>();

    /**
     * Authentication timeout task
     */
    private static final AuthTimeoutTask authTimeoutTask = new AuthTimeoutTask();

    /**
     * Timer for checking authentication timeouts.
     */
    private static RepeatingTask authTimer;

    public static void initiate(int[] developerKey) {
        // The key is eight ints. A null array throws NullPointerException here. The array is kept
        // by reference, so later changes by the caller change the key.
        if (developerKey.length != 8)
            throw new IllegalArgumentException(
                    "Developer key must have 8 bytes.");
        DiceController.developerKey = developerKey;
        // register the parsers of the frame kinds that the die sends
        registerParser((byte) 2, EncoderRequest.PARSER);
        registerParser((byte) 4, ResetRequest.PARSER);
        registerParser((byte) 6, DeveloperKeyRequest.PARSER);
        registerParser((byte) 7, AnimationStatusRequest.PARSER);

        // register inbound packets
        registerDecoder(259, AccelerometerReadoutsHandler.FACTORY);
        registerDecoder(516, BatteryStateHandler.FACTORY);
        registerDecoder(262, ProximityPacket.FACTORY);
        registerDecoder(261, TouchPacket.FACTORY);
        registerDecoder(258, MagnetometerReadoutsHandler.FACTORY);
        registerDecoder(257, RollPacket.FACTORY);
        registerDecoder(264, TapReadoutsHandler.FACTORY);
        registerDecoder(265, FacePacket.FACTORY);
        registerDecoder(515, PowerModeHandler.FACTORY);
        registerDecoder(260, TemperatureReadoutsHandler.FACTORY);
        registerDecoder(263, OrientationReadoutsHandler.FACTORY);
        registerDecoder(267, DiceStatisticsHandler.FACTORY);
        registerDecoder(513, ResponseHandler513.FACTORY);
        registerDecoder(266, LedAnimationPacket.FACTORY);
        registerDecoder(514, SleepPayload.FACTORY);
        registerDecoder(517, SetModePayload.FACTORY);
        registerDecoder(520, AccelerometerConfigPayload.FACTORY);
        registerDecoder(519, MagnetometerConfigPayload.FACTORY);
        registerDecoder(521, ProximityConfigPayload.FACTORY);
        registerDecoder(522, OrientationConfigPayload.FACTORY);
        registerDecoder(769, DisconnectHandler.PARSER);
        registerDecoder(770, SequenceResponse.PARSER);
        registerDecoder(771, ResponseHandler771.PARSER);
        registerDecoder(518, PStorageCommand.FACTORY);

        // Registered last, once all parsers and decoders are in place. Calling initiate again
        // overwrites the map entries with the same values.
        ConnectionRegistry.register(connectionListener);
    }

    /**
     * Both bounds are inclusive: with (0, 255), both 0 and 255 pass and 256 fails. The exception
     * is returned, not thrown, so each caller can route it to its own dispatch method; null means
     * the value is in range.
     */
    private static InvalidArgumentException checkRange(int v, String name, int start, int end) {
        if (v < start || v > end) {
            return new InvalidArgumentException(
                    "Argument " + name + ":" + v + " is out of specified range (" + start + ","
                            + end + ")");
        }
        return null;
    }

    /**
     * Same convention as checkRange: null when the condition holds.
     */
    private static InvalidArgumentException checkCondition(boolean condition, String message) {
        if (!condition)
            return new InvalidArgumentException(message);
        return null;
    }

    /**
     * Gets all registered parsers mapped by frame kind
     *
     * @return All registered parsers mapped by frame kind
     */
    @Deprecated
    static Map<Byte, PacketParser<?>> getParsers() {
        return parsers;
    }

    /**
     * Gets registered decoder for specific packet code
     *
     * @param packetCode Packet code for which decoder is requested
     * @return registered decoder for specific packet code
     */
    @Deprecated
    public static PacketFactory<?> getDecoder(int packetCode) {
        // Never returns null. Each call for an unregistered code builds a new factory that ignores
        // the packet bytes and yields an EmptyResponse.
        PacketFactory<?> result = decoders.get(packetCode);
        if (result == null) {
            // return empty packet factory when there is no decoder registered
            return new PacketFactory<EmptyResponse>() {
                @Override
                public EmptyResponse parse(Die m, byte[] packetData) {
                    return create();
                }

                @Override
                public EmptyResponse create() {
                    return new EmptyResponse();
                }
            };
        }
        return result;
    }

    @Deprecated
    public synchronized static void sendPacket(Die die, DieCommand packet) {
        // Same session lookup as sendRequest, but through enqueue.
        DieSession session = connections.get(die);
        if (session != null) {
            session.enqueue(packet);
        }
    }

    @Deprecated
    public synchronized static void sendRequest(DieCommand packet, Die die) {
        // Does nothing when the die has no session, so requests made before connect or after
        // cleanupDie are dropped without notice. Every public command in this class goes through
        // here. The class lock keeps the lookup from racing connect and cleanupDie.
        DieSession session = connections.get(die);
        if (session != null) {
            session.send(packet);
        }
    }

    public static Set<Die> getBondedDice() {
        return BluetoothManipulator.getBondedDice();
    }

    /**
     * Keys are Byte, so lookups must pass a Byte; an int key autoboxes to Integer and never
     * matches.
     */
    private synchronized static void registerParser(Byte kind, PacketParser<?> packetParser) {
        parsers.put(kind, packetParser);
    }

    private synchronized static void registerDecoder(int code,
            PacketFactory<?> packetFactory) {
        decoders.put(code, packetFactory);
    }

    /**
     * Answers a die's challenge with the sequence computed from the developer key
     */
    @Deprecated
    synchronized public static SequenceResponse createSequence(int challenge) {
        // Needs initiate first, since before it the key is null. The eight answer bytes land at
        // indices 0 to 7 in generator order.
        int[] sequenceNumbers = SequenceGenerator.encryptChallenge(getDeveloperKey(), challenge);
        SequenceResponse sequence = new SequenceResponse();
        int index = 0;
        for (int v : sequenceNumbers) {
            sequence.setKeyByte(index++, v);
        }
        return sequence;
    }

    private static int[] getDeveloperKey() {
        return developerKey;
    }

    /**
     * Disconnect all dice. Disconnection is done asynchronously.
     */
    synchronized public static void disconnectAllDice() {
        // disconnect authenticated dice
        // create copy of list to prevent ConcurentModificationException
        Iterator<Die> iterator = new LinkedHashSet<>(authenticatedDice).iterator();
        // iterator.remove only removes from the copy. disconnectDie does not take the die out of
        // authenticatedDice, so it stays there until cleanupDie runs for it.
        while (iterator.hasNext()) {
            disconnectDie(iterator.next());
            iterator.remove();
        }
        // disconnect authenticating dice
        iterator = new LinkedHashSet<>(authenticatingDice).iterator();
        while (iterator.hasNext()) {
            Die die = iterator.next();
            // Dice still authenticating are torn down at once instead of being asked to
            // disconnect. Each one gets a "Connection canceled." error after its cleanup.
            cleanupDie(die);
            DiceEventDispatcher.dispatchError(die,
                    new AuthenticationException("Connection canceled."));
            iterator.remove();
        }
        // cleanupDie has already removed each of these dice, so this only guarantees the set ends
        // empty.
        authenticatingDice.clear();
        // if authentication thread is running, stop if idle because authentication queue is empty
        stopAuthTimerIfIdle();
    }

    /**
     * Disconnect given die
     */
    synchronized public static void disconnectDie(Die die) {
        if (die == null)
            return;
        // This is asynchronous: only the 769 request is queued and the die flagged. The session
        // and set membership stay until cleanupDie, which resets the flag. A die with no session
        // gets the flag but no request.
        sendRequest(new SimpleRequest(769), die);
        die.setDisconnecting(true);
    }

    /**
     * Disconnect given die and clean all caches.
     */
    @Deprecated
    synchronized public static void cleanupDie(Die die) {
        // die must not be null; the lookups accept it, but setDisconnecting at the end would
        // throw. The entry in authStartTimes is left as is, and callers that need it gone call
        // clearAuthStartTime themselves.
        DieSession session = connections.get(die);
        if (session != null) {
            session.stopThreads();
            connections.remove(die);
        }
        pendingDice.remove(die);
        authenticatedDice.remove(die);
        authenticatingDice.remove(die);
        // if authentication thread is running, stop if idle because authentication queue is empty
        stopAuthTimerIfIdle();
        // The flags are cleared last, after the die has left every collection; a die that
        // kept its authenticated flag would read its next challenge as a deauthentication.
        die.setAuthenticated(false);
        die.setDisconnecting(false);
    }

    synchronized public static void connect(Die die) {
        if (die == null)
            return;
        // Only dice already in authenticatedDice are rejected, and the error is dispatched rather
        // than thrown.
        if (!(isDieAuthenticated(die))) {
            // A connect adds the die to authenticatingDice, pendingDice and, via startConnection,
            // connections; cleanupDie removes it from all three.
            authenticatingDice.add(die);
            startAuthTimer();
            pendingDice.add(die);
            startConnection(die);
        } else {
            DiceEventDispatcher.dispatchError(die, new InvalidArgumentException("Die is already " +
                    "connected."));
        }
    }

    /**
     * Gets timeout time of connecting to dice depending on bonded state
     * @param die Die for which timeout plan is set
     * @return Timeout time in milliseconds
     */
    private static long getConnectTimeout(Die die) {
        // Only BOND_NONE gets the long wait; a die that is mid-bonding gets the bonded 13 s.
        if (die.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            return CONNECT_TIMEOUT_UNBONDED_MS;
        }
        return CONNECT_TIMEOUT_BONDED_MS;
    }

    synchronized public static boolean isDieAuthenticated(Die die) {
        return authenticatedDice.contains(die);
    }

    /**
     * Starts connection
     *
     * @param die Die to be connected
     */
    private static void startConnection(Die die) {
        // By this point connect has already put the die in authenticatingDice and pendingDice.
        if (BluetoothManipulator.getContext() == null)
            throw new IllegalStateException("Object not properly initialised. Context is null.");
        // The session goes into connections before the connector starts, so finishAuthentication
        // can find it when onReady arrives.
        DieSession session = new DieSession(die);
        connections.put(die, session);
        PairingConnector connectTask = new PairingConnector(die, connectionListener, BluetoothManipulator.getContext());
        long connectTimeout = getConnectTimeout(die);
        // The TimeoutTask and the connector reference each other. The timeout is started first, so
        // it is already running when the connector begins.
        TimeoutTask timeoutTask = new TimeoutTask(connectTimeout, connectTask);
        connectTask.setTimeoutTask(timeoutTask);
        timeoutTask.start();
        connectTask.start();
    }

    /**
     * This method is called when dice connect successfully.
     *
     * @param die Die to be connected
     */
    private synchronized static void finishAuthentication(Die die) {
        SimpleRequest challengeRequest = new SimpleRequest(769);
        DieSession session = connections.get(die);
        // A null session means cleanupDie ran while the link was being set up, so only the timer
        // needs attention.
        if (session != null) {
            // start read and write communication threads
            session.startThreads();
            // start authentication. Set the time of authentication init time
            setAuthStartTime(die, System.currentTimeMillis());
            // send initial message
            sendRequest(challengeRequest, die);
        } else {
            // if authentication thread is running, stop if because authentication queue is empty
            stopAuthTimerIfIdle();
        }
    }

    @Deprecated
    public static void setAuthStartTime(Die die, long time) {
        synchronized (authStartTimes) {
            authStartTimes.put(die, time);
        }
    }

    /**
     * Checks if die timed out on authentication.
     */
    private static boolean isAuthTimedOut(Die die) {
        synchronized (authStartTimes) {
            // A die has no start time until finishAuthentication runs. A die still waiting for the
            // Bluetooth link is never timed out here; that wait is bounded by the connect
            // TimeoutTask instead.
            if (!authStartTimes.containsKey(die)) {
                return false;
            }
            Long startTime = authStartTimes.get(die);
            // start -1 is for dice which authenticated
            if (startTime == -1)
                return false;
            // The comparison is strictly greater: with a start at 1000 ms the die times out at
            // 31001 ms, not at 31000.
            return (System.currentTimeMillis() - startTime) > AUTH_TIMEOUT_MS;
        }
    }

    @Deprecated
    synchronized public static void clearAuthStartTime(Die die) {
        authStartTimes.remove(die);
    }

    private static synchronized void checkAuthTimeouts() {
        // Removing through the iterator first is what lets markAuthFailed and cleanupDie run
        // inside this loop. Their own authenticatingDice.remove then finds nothing, so the set is
        // not changed behind the live iterator and no ConcurrentModificationException follows.
        for (Iterator<Die> iterator = authenticatingDice.iterator(); iterator.hasNext(); ) {
            Die die = iterator.next();
            if (isAuthTimedOut(die)) {
                iterator.remove();
                markAuthFailed(die);
                cleanupDie(die);
                DiceEventDispatcher.dispatchError(die,
                        new AuthenticationException("Authentication procedure timed out."));
            }
        }
        // if authentication thread is running, stop if authentication queue is empty
        stopAuthTimerIfIdle();
    }

    /**
     * Periodically checks authentication status of dice.
     * If timed out then stops connection
     */
    private static class AuthTimeoutTask implements AuthTimeoutCallback {
        @Override
        public synchronized void cancel() {
            checkAuthTimeouts();
        }
    }

    private static synchronized void startAuthTimer() {
        if (authTimer == null) {
            // At most one timer exists. It is created lazily here and dropped in
            // stopAuthTimerIfIdle.
            authTimer = new RepeatingTask(50, authTimeoutTask, 100);
            authTimer.start();
        }
    }

    @Deprecated
    synchronized public static void stopAuthTimerIfIdle() {
        boolean idle = authenticatingDice.isEmpty();
        // Stops only when no die is authenticating. The field is nulled so the next connect
        // creates a fresh timer.
        if (authTimer != null && !authTimer.isInterrupted() && idle) {
            authTimer.interrupt();
            authTimer = null;
        }
    }

    @Deprecated
    synchronized public static void markAuthenticated(Die die) {
        // The -1 entry replaces any start time, so checkAuthTimeouts never times this die out.
        clearAuthStartTime(die);
        // set authentication inif time to -1 since authentication is done
        setAuthStartTime(die, -1);
        if (!authenticatedDice.contains(die))
            authenticatedDice.add(die);
        authenticatingDice.remove(die);
        stopAuthTimerIfIdle();
    }

    @Deprecated
    synchronized public static void markAuthFailed(Die die) {
        // Leaves the session in connections; checkAuthTimeouts follows this with cleanupDie.
        clearAuthStartTime(die);
        // set authentication inif time to -1 since authentication is done
        setAuthStartTime(die, -1);
        authenticatingDice.remove(die);
        stopAuthTimerIfIdle();
        pendingDice.remove(die);
    }

    public static void getDiceStatistics(Die die) {
        sendRequest(new SimpleRequest(267), die);
    }

    public static void sleep(Die die) {
        sendRequest(new PacketWrapper(514, new SleepPayload()), die);
    }

    public static void resetPStorage(Die die) {
        //Reset command
        sendRequest(
                new PacketWrapper(518, new PStorageCommand(1, new
                        PStorageResetPayload())), die);
    }

    public static void initializePStorageCommunication(Die die) {
        //Initialize command
        sendRequest(new PacketWrapper(518, new PStorageCommand(3, new PStorageInitPayload(0))), die);
    }

    public static void readPStorageValue(Die die, int handle) {
        // If the die has no value descriptions, end is -1 and every handle is rejected.
        InvalidArgumentException e = checkRange(handle, "handle", 0,
                die.valueDescriptions.size() - 1);
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        // Readability is checked only after the range check, because get(handle) would throw for a
        // handle out of range.
        e = checkCondition(die.valueDescriptions.get(handle).isReadable(), "Record " + handle +
                " is not readable");
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        //Read command
        sendRequest(new PacketWrapper(518,
                new PStorageCommand(5, new PStorageReadPayload(handle))), die);
    }


    public static void writePStorageValue(Die die, int handle, int value) {
        InvalidArgumentException e = checkRange(handle, "handle", 0,
                die.valueDescriptions.size() - 1);
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle
                + " is not writable");
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        // hasMaxValue false means no upper bound. The limit is inclusive, so a value equal to
        // getMaxValue passes.
        e = checkCondition((!die.valueDescriptions.get(handle).hasMaxValue())
                        || die.valueDescriptions.get(handle).getMaxValue() >= value,
                "Value exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMinValue())
                        || die.valueDescriptions.get(handle).getMinValue() <= value,
                "Value exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        //Write command
        sendRequest(new PacketWrapper(518,
                new PStorageCommand(7, new PStorageWritePayload(handle, new IntegerValue(value)))), die);
    }


    public static void writePStorageValue(Die die, int handle, int x, int y, int z) {
        InvalidArgumentException e = checkRange(handle, "handle", 0,
                die.valueDescriptions.size() - 1);
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle +
                " is not writable");
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        // Each component is checked against the same max and min of the record. All upper limits
        // are checked before any lower limit, so the first failing check decides the message.
        e = checkCondition((!die.valueDescriptions.get(handle).hasMaxValue())
                        || die.valueDescriptions.get(handle).getMaxValue() >= x,
                "Value x exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMaxValue())
                        || die.valueDescriptions.get(handle).getMaxValue() >= y,
                "Value y exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMaxValue())
                        || die.valueDescriptions.get(handle).getMaxValue() >= z,
                "Value z exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMinValue())
                        || die.valueDescriptions.get(handle).getMinValue() <= x,
                "Value x exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMinValue())
                        || die.valueDescriptions.get(handle).getMinValue() <= y,
                "Value y exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition((!die.valueDescriptions.get(handle).hasMinValue())
                        || die.valueDescriptions.get(handle).getMinValue() <= z,
                "Value z exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        //Write command
        sendRequest(new PacketWrapper(518,
                new PStorageCommand(7, new PStorageWritePayload(handle, new Vector3Value(new Vector3(x,y,z))))), die);
    }

    public static void writePStorageValue(Die die, int handle, String value) {
        InvalidArgumentException e = checkRange(handle, "handle", 0,
                die.valueDescriptions.size() - 1);
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        // Only null is refused; no length check is made here.
        e = checkCondition(value != null, "Value cannot be null");
        if (e != null) {
            DiceEventDispatcher.dispatchStorageError(die, e);
            return;
        }

        //Write command
        sendRequest(new PacketWrapper(518,
                new PStorageCommand(7, new PStorageWritePayload(handle, new String32Value(value)))), die);
    }

    public static void setMode(Die die, Constants.DieMode mode) {
        // Only these two modes are accepted. Null or any other value is reported through
        // dispatchSettingError and nothing is sent.
        InvalidArgumentException e = checkCondition(
                mode == Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS
                        || mode == Constants.DieMode.DIE_MODE_NORMAL, "Invalid mode");
        if (e != null) {
            DiceEventDispatcher.dispatchSettingError(die, e);
            return;
        }
        sendRequest(new PacketWrapper(517, new SetModePayload(mode.index())), die);
    }

    public static void subscribeBatteryState(Die die) {
        // A plain request for the code goes out before the subscription. Tap, LED state and roll
        // subscriptions send only the subscription.
        sendRequest(new SimpleRequest(516), die);
        sendRequest(new SubscriptionRequest(516, true), die);
    }

    public static void unsubscribeBatteryState(Die die) {
        sendRequest(new SubscriptionRequest(516, false), die);
    }

    public static void subscribeFaceReadouts(Die die) {
        sendRequest(new SimpleRequest(265), die);
        sendRequest(new SubscriptionRequest(265, true), die);
    }

    public static void unsubscribeFaceReadouts(Die die) {
        sendRequest(new SubscriptionRequest(265, false), die);
    }

    public static void subscribeTapReadouts(Die die) {
        sendRequest(new SubscriptionRequest(264, true), die);
    }

    public static void unsubscribeTapReadouts(Die die) {
        sendRequest(new SubscriptionRequest(264, false), die);
    }

    /**
     * @param freq Interval in Hz at which packets are received
     * @param type Contains bit flags to indicate what data fields should be included in the packet
     */
    public static void subscribeMagnetometerReadouts(Die die, int freq, int type) {
        InvalidArgumentException e = checkRange(freq, "freq", 1, 30);
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, e);
            return;
        }
        // At least one of bits 1 and 2 must be set, and other bits are not checked: type 4 is
        // rejected, type 5 accepted.
        e = checkCondition(((type & 1) != 0) || ((type & 2) != 0), "Invalid filter type");
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, e);
            return;
        }
        // Subscribing goes out as a 519 config packet, while unsubscribing uses
        // SubscriptionRequest on the readout code 258.
        sendRequest(new PacketWrapper(519, new MagnetometerConfigPayload(freq, type)), die);
    }

    public static void subscribeMagnetometerReadouts(Die die) {
        subscribeMagnetometerReadouts(die, 10, 1);
    }

    public static void unsubscribeMagnetometerReadouts(Die die) {
        sendRequest(new SubscriptionRequest(258, false), die);
    }

    /**
     * @param freq Interval in Hz at which packets are received
     */
    public static void subscribeProximityReadouts(Die die, int freq) {
        InvalidArgumentException e = checkRange(freq, "freq", 1, 10);
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_CAPACITIVE, e);
            return;
        }
        sendRequest(new PacketWrapper(521, new ProximityConfigPayload(freq)), die);
    }

    public static void subscribeProximityReadouts(Die die) {
        subscribeProximityReadouts(die, 5);
    }

    public static void unsubscribeProximityReadouts(Die die) {
        sendRequest(new SubscriptionRequest(262, false), die);
    }

    public static void subscribeTouchReadouts(Die die) {
        sendRequest(new SimpleRequest(261), die);
        sendRequest(new SubscriptionRequest(261, true), die);
    }

    public static void unsubscribeTouchReadouts(Die die) {
        sendRequest(new SubscriptionRequest(261, false), die);
    }

    public static void subscribeLedState(Die die) {
        sendRequest(new SubscriptionRequest(266, true), die);
    }

    public static void unsubscribeLedState(Die die) {
        sendRequest(new SubscriptionRequest(266, false), die);
    }

    /**
     * Makes request to die to send info about power mode
     */
    public static void subscribePowerMode(Die die) {
        sendRequest(new SimpleRequest(515), die);
        sendRequest(new SubscriptionRequest(515, true), die);
    }

    public static void unsubscribePowerMode(Die die) {
        sendRequest(new SubscriptionRequest(515, false), die);
    }

    /**
     * @param freq Interval in Hz at which packets are received
     */
    public static void subscribeOrientationReadouts(Die die, int freq) {
        InvalidArgumentException e = checkRange(freq, "freq", 1, 20);
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_ORIENTATION, e);
            return;
        }
        sendRequest(new PacketWrapper(522, new OrientationConfigPayload(freq)), die);
    }

    public static void subscribeOrientationReadouts(Die die) {
        subscribeOrientationReadouts(die, 10);
    }

    public static void unsubscribeOrientationReadouts(Die die) {
        sendRequest(new SubscriptionRequest(263, false), die);
    }

    public static void subscribeTemperatureReadouts(Die die) {
        sendRequest(new SimpleRequest(260), die);
        sendRequest(new SubscriptionRequest(260, true), die);
    }

    public static void unsubscribeTemperatureReadouts(Die die) {
        sendRequest(new SubscriptionRequest(260, false), die);
    }

    /**
     * Subscribes accelerometer update for data source by sending request to dice
     *
     * @param die Target die
     */
    public static void subscribeAccelerometerReadouts(Die die) {
        subscribeAccelerometerReadouts(die, 10, 1);
    }

    /**
     * @param freq Interval in Hz at which packets are received
     * @param type Contains bit flags to indicate what data fields should be included in
     *             the packet
     */
    public static void subscribeAccelerometerReadouts(Die die, int freq, int type) {
        InvalidArgumentException e = checkRange(freq, "freq", 1, 60);
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, e);
            return;
        }
        // At least one of bits 1, 2 or 4 must be set: type 8 is rejected, type 9 accepted.
        e = checkCondition(((type & 1) != 0) || ((type & 2) != 0) || ((type & 4)
                != 0), "Invalid filter type");
        if (e != null) {
            DiceEventDispatcher.dispatchError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, e);
            return;
        }
        sendRequest(new PacketWrapper(520, new AccelerometerConfigPayload(freq, type)), die);
    }

    /**
     * Unsubscribes accelerometer update for data source by sending request to dice
     *
     * @param die Target die
     */
    public static void unsubscribeAccelerometerReadouts(Die die) {
        sendRequest(new SubscriptionRequest(259, false), die);
    }

    /**
     * Subscribes roll data source by sending a request to dice
     *
     * @param die Die to be subscribed
     */
    public static void subscribeRolls(Die die) {
        sendRequest(new SubscriptionRequest(257, true), die);
    }

    /**
     * Unsubscribes roll data source by sending a request to dice
     *
     * @param die Die to be unsubscribed
     */
    public static void unsubscribeRolls(Die die) {
        sendRequest(new SubscriptionRequest(257, false), die);
    }

    /**
     * Sends LED animation request to die
     *
     * @param die            Destination die
     * @param ledMask        Mask defining target LED's
     * @param priority       priority of new animation
     * @param r              Red color component
     * @param g              Green color component
     * @param b              Blue color component
     * @param ledOnPeriod    LED ON period in ms
     * @param ledCyclePeriod LED cycle period in ms
     * @param blinkNumber    animation repetition number
     */
    public static void runBlinkAnimation(Die die, int ledMask, int priority, int r, int g, int b,
                                         int ledOnPeriod, int ledCyclePeriod, int blinkNumber) {
        // getAnimFps is null until the die reports it, and the duration math below needs it. Until
        // then the request is refused with an animation error and nothing is sent.
        DieException dieException = die.getAnimFps() == null ? new DieException("Die is not yet " +
                "fully initialized") : null;
        if (dieException != null) {
            DiceEventDispatcher.dispatchAnimationError(die, dieException);
            return;
        }

        InvalidArgumentException e = checkRange(priority, "priority", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(r, "r", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(g, "g", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(b, "b", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(ledOnPeriod, "ledOnPeriod", 0, 65535);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(ledCyclePeriod, "ledCyclePeriod", 0, 65535);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(blinkNumber, "blinkNumber", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }

        // Step lengths are milliseconds scaled by the die's animation rate with integer division.
        // ledOnPeriod 500 and ledCyclePeriod 1000 at 30 fps give 500*30/1000 = 15 on-ticks and
        // (1000-500)*30/1000 = 15 off-ticks. Periods shorter than 1000/fps truncate to 0, e.g. 20
        // ms at 30 fps. The second step is black and fills the rest of the cycle.
        LedAnimationPacket animationPkt = new LedAnimationPacket(
                new LedBlinkAnimation(87174,
                        priority, blinkNumber,
                        new LedAnimationChannel[]{new LedAnimationChannel(ledMask,
                                new LedAnimationStep[]{new LedAnimationStep(1, r,
                                        g, b, ledOnPeriod * die.getAnimFps()
                                        .intValue() / 1000), new LedAnimationStep(2, 0
                                        , 0, 0, (ledCyclePeriod - ledOnPeriod) * die
                                        .getAnimFps().intValue() / 1000)})}));

        sendRequest(new PacketWrapper(266, animationPkt), die);
    }

    /**
     * Sends simple fade animation to die. It repeats just one time.
     *
     * @param die           Die
     * @param ledMask       LED mask
     * @param priority      animation priority
     * @param r             RED importance
     * @param g             GREEN importance
     * @param b             BLUE importance
     * @param fadeInOutTime fade in and fade out duration
     * @param pauseTime     delay between fade in and fade out start
     */
    public static void runFadeAnimation(Die die, int ledMask, int priority, int r, int g, int b,
                                        int fadeInOutTime, int pauseTime) {
        runFadeAnimation(die, ledMask, priority, r, g, b, fadeInOutTime, pauseTime, 1);
    }

    /**
     * Sends simple fade animation to die.
     *
     * @param die              Die
     * @param ledMask          LED mask
     * @param priority         animation priority
     * @param r                RED importance
     * @param g                GREEN importance
     * @param b                BLUE importance
     * @param fadeInOutTime    fade in and fade out duration
     * @param pauseTime        delay between fade in and fade out start
     * @param repetitionNumber repeat number
     */
    public static void runFadeAnimation(Die die, int ledMask, int priority, int r, int g, int b,
                                        int fadeInOutTime, int pauseTime, int repetitionNumber) {
        DieException dieException = die.getAnimFps() == null ? new DieException("Die is not yet " +
                "fully initialized") : null;
        if (dieException != null) {
            DiceEventDispatcher.dispatchAnimationError(die, dieException);
            return;
        }
        InvalidArgumentException e = checkRange(priority, "priority", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(r, "r", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(g, "g", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(b, "b", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(fadeInOutTime, "fadeInOutTime", 0, 65535);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        e = checkRange(pauseTime, "pauseTime", 0, 65535);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        // Three steps, each duration converted as in runBlinkAnimation. fadeInOutTime 300 at 30
        // fps gives 9 ticks for the first and last step, and pauseTime holds the colour between
        // them. The last step ends at black. repetitionNumber and ledMask are passed on without a
        // range check.
        LedAnimationPacket animationPkt = new LedAnimationPacket(
                new LedBlinkAnimation(7403,
                        priority, repetitionNumber,
                        new LedAnimationChannel[]{new LedAnimationChannel(ledMask,
                                new LedAnimationStep[]{new LedAnimationStep(5, r,
                                        g, b, fadeInOutTime * die.getAnimFps()
                                        .intValue() / 1000), new LedAnimationStep(0, r
                                        , g, b, pauseTime * die.getAnimFps()
                                        .intValue() / 1000), new LedAnimationStep(6,
                                        0, 0, 0, fadeInOutTime *
                                        die.getAnimFps().intValue()
                                                / 1000)})}));

        sendRequest(new PacketWrapper(266, animationPkt), die);
    }

    public static void runStandardAnimation(Die die, int ledMask, int priority,
                                            Constants.LedAnimationType animation) {
        InvalidArgumentException e = checkRange(priority, "priority", 0, 255);
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        // A null animation fails all three comparisons and is reported as "Invalid animation
        // number" rather than throwing.
        e = checkCondition((animation == Constants.LedAnimationType.ANIMATION_CLEAR)
                        || (animation == Constants.LedAnimationType.ANIMATION_ROLL_OK) ||
                        (animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED),
                "Invalid animation number");
        if (e != null) {
            DiceEventDispatcher.dispatchAnimationError(die, e);
            return;
        }
        // These durations are raw and not scaled by getAnimFps. That is why this method makes no
        // initialization check, unlike the blink and fade methods.
        LedAnimationPacket animationPacket;
        if (animation == Constants.LedAnimationType.ANIMATION_ROLL_OK) {
            animationPacket = new LedAnimationPacket(new LedBlinkAnimation(
                    707704, priority, 1,
                    new LedAnimationChannel[]{new LedAnimationChannel(ledMask,
                            new LedAnimationStep[]{
                                    new LedAnimationStep(5, 0, 255, 0,
                                            10), new LedAnimationStep(0, 0, 255, 0,
                                    230), new LedAnimationStep(6, 0,
                                    0, 0, 10)})}));
        } else if (animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED) {
            animationPacket = new LedAnimationPacket(new LedBlinkAnimation(
                    70777417, priority, 1,
                    new LedAnimationChannel[]{new LedAnimationChannel(ledMask,
                            new LedAnimationStep[]{
                                    new LedAnimationStep(5, 255, 0, 0,
                                            10), new LedAnimationStep(0, 255
                                    , 0, 0, 200), new LedAnimationStep(6,
                                    0, 0, 0, 10)})}));
        } else {
            animationPacket = new LedAnimationPacket(new LedBlinkAnimation(
                    67347, priority, 1,
                    new LedAnimationChannel[]{new LedAnimationChannel(ledMask,
                            new LedAnimationStep[]{
                                    new LedAnimationStep(3, 0, 0, 0,
                                            1)})}));
        }
        sendRequest(new PacketWrapper(266, animationPacket), die);
    }

    /**
     * Remove authenticating die from authentication queue
     *
     * @param die Die to be removed
     */
    private static synchronized void removeAuthenticating(Die die) {
        authenticatingDice.remove(die);
        stopAuthTimerIfIdle();
    }

    /**
     * Runs callback in separate thread
     *
     * @param die     target die
     * @param command Command to be executed
     */
    static void runCallbackAsync(Die die, DieCommand command) {
        // Each callback gets a new thread, so callbacks for the same die may run concurrently and
        // in any order.
        CallbackThread thread = new CallbackThread(die, command);
        thread.start();
    }

    /**
     * Callback executor
     */
    static class CallbackThread extends Thread {
        private final String threadName =
                logTag + "." + CallbackThread.class.getSimpleName();

        Die targetDie;
        DieCommand command;

        CallbackThread(Die targetDie, DieCommand command) {
            this.targetDie = targetDie;
            this.command = command;
        }

        @Override
        public void run() {
            command.execute(targetDie);
        }

    }

    /**
     * Connection event dispatcher
     */
    private static class ConnectionEventHandler implements ConnectionListener, ConnectionCallbacks {

        /**
         * Errors are routed into onFailure, so they clean up the die and dispatch like any other
         * failure.
         */
        @Override
        public void onError(Die die, Exception exception) {
            connectionListener.onFailure(die, exception);
        }

        @Override
        public void onConnectionLost(Die die) {
            connectionListener.onDisconnected(die);
            DiceEventDispatcher.notifyStopped(die);
        }

        @Override
        synchronized public void onReady(Die connectedDie) {
            finishAuthentication(connectedDie);
        }

        /**
         * The start time is cleared and the die torn down before listeners hear of the error.
         * removeAuthenticating then only rechecks the timer, since cleanupDie already removed the
         * die.
         */
        synchronized public void onFailure(Die disconnectedDie, Exception reason) {
            clearAuthStartTime(disconnectedDie);
            cleanupDie(disconnectedDie);
            DiceEventDispatcher.dispatchError(disconnectedDie, reason);
            removeAuthenticating(disconnectedDie);
        }

        /**
         * Same teardown as onFailure, but no error is dispatched.
         */
        @Override
        public void onDisconnected(Die disconnectedDie) {
            clearAuthStartTime(disconnectedDie);
            cleanupDie(disconnectedDie);
            removeAuthenticating(disconnectedDie);

        }
    }

    /**
     * Registers connection listener
     */
    public static void registerDiceConnectionListener(DiceConnectionListener listener) {
        DiceEventDispatcher.addConnectionListener(listener);
    }

    /**
     * Unregisters connection listener
     */
    public static void unregisterDiceConnectionListener(DiceConnectionListener listener) {
        DiceEventDispatcher.removeConnectionListener(listener);
    }

    /**
     * Registers response listener for connecte dice
     *
     * @param listener Listener to be registered.
     */
    public static void registerDiceResponseListener(DiceResponseListener listener) {
        DiceEventDispatcher.addResponseListener(listener);
    }

    /**
     * Unregisters dice response listener
     *
     * @param listener Listener to be unregistered
     */
    public static void unregisterDiceResponseListener(DiceResponseListener listener) {
        DiceEventDispatcher.removeResponseListener(listener);
    }

    public static SoftwareVersion getMaxSupportedMajorSoftwareVersion() {
        return maxSupportedVersion;
    }

    private static SoftwareVersion maxSupportedVersion = new SoftwareVersion(1,0,0);

    private static RepeatingTask secondaryTimer;

}
