/*
 * Wraps a native Windows video player that is addressed by a long handle. start() spawns a daemon
 * thread that creates the player, publishes its handle and blocks in the native message loop until
 * the loop ends, then deletes the player. Control and frame methods on other threads take the
 * playSync lock and act only while the handle is non-zero, so they never reach a deleted player.
 * close() may come before, during or after the loop, and isClosed makes a player created after it
 * close at once. Frames are read into a reused FrameData and drawn with applyFrameTexture.
 */
package com.evbetia.player.platform.impl.ui.view.win.d3d;

import com.evbetia.player.model.base.Loggable;

import java.io.File;

public class WinNativeVideo extends Loggable {

    // passed to the native player on creation
    public static final boolean USE_VIDEO_PROCESS_STUB = false;
    public static final boolean USE_VIDEO_PLAYBACK_STUB = false;

    // video callback event codes
    public static final int VE_NONE = 0;
    public static final int VE_PLAY_COMPLETE = 1;
    public static final int VE_PLAY_PAUSED = 3;
    public static final int VE_CLOCK_SET = 4;
    public static final int VE_PLAY_STARTED = 5;
    public static final int VE_PLAY_LOOP_RESTART = 6;

    // partial player errors
    public static final int VE_PLAY_UNKNOWN = 65535;                   // 0x0000FFFFL
    public static final int VE_PLAY_WARNING = 983040;                  // 0x000F0000L
    public static final int VE_CMD_WARNING = (VE_PLAY_WARNING + 4096); // 0x000F1000L
    public static final int VE_PLAY_ERROR = 0xF0000000;                // 0xF0000000L
    public static final int VE_PLAY_ERROR_WRONG_STATE = (VE_PLAY_ERROR + 0x100000); // 0xF0100000L
    public static final int VE_INIT_ERROR = (VE_PLAY_ERROR + 0x200000);  // 0xF0200000L

    public static final int PLAYER_OK = 0;
    public static final int PLAYER_E_BAD_HANDLE = -1;        // 0xFFFFFFFFL Handle error
    public static final int PLAYER_E_BAD_DEVICE = -200;      // 0xFFFFFF38L
    public static final int PLAYER_E_NOT_INITIALIZED = -2;   // 0xFFFFFFFEL Not initialized
    public static final int PLAYER_E_COMMAND_ERROR = -50;    // 0xFFFFFFCEL COMMAND error
    public static final int PLAYER_NOT_READY = -3;           // 0xFFFFFFFDL
    public static final int PLAYER_DATA_SKIP = 18;
    public static final int PLAYER_NO_DATA = 19;

    /**
     * Maps a native result code to its constant name, or to "0x" plus hex. Codes up to
     * Integer.MAX_VALUE, negatives included, are cast to int and matched, so -1L gives
     * "PLAYER_E_BAD_HANDLE" and 19 gives "PLAYER_NO_DATA". Larger values go straight to hex, so
     * the unsigned 0xFFFFFFFFL gives "0xffffffff". An unmatched negative such as -5 gives
     * "0xfffffffffffffffb", because Long.toHexString prints the full 64-bit pattern.
     */
    public static String getPlayerResultLabel(long code) {
        if (code <= Integer.MAX_VALUE) {
            int code1 = (int) code;
            switch (code1) {
                case PLAYER_OK: // 0x0
                    return "PLAYER_OK";
                case PLAYER_NOT_READY: // 0xFFFFFFFD
                    return "PLAYER_NOT_READY";
                case PLAYER_E_COMMAND_ERROR: // 0xFFFFFFCE
                    return "PLAYER_E_COMMAND_ERROR";
                case PLAYER_E_BAD_HANDLE: // 0xFFFFFFFF
                    return "PLAYER_E_BAD_HANDLE";
                case PLAYER_E_BAD_DEVICE: //0xFFFFFF38L
                    return "PLAYER_E_BAD_DEVICE";
                case PLAYER_E_NOT_INITIALIZED: //0xFFFFFFFE
                    return "PLAYER_E_NOT_INITIALIZED";
                case PLAYER_NO_DATA:
                    return "PLAYER_NO_DATA";
                case PLAYER_DATA_SKIP:
                    return "PLAYER_DATA_SKIP";
                default:
                    break;
            }
        }
        return new StringBuilder().append("0x").append(Long.toHexString(code)).toString();
    }

    /**
     * Returns the new player's handle; runLoop treats 0 as a failed creation.
     */
    private native static long _nCreate(long hwndParent, String mediaFile, float startPosition, float endPosition,
        float soundVolume, boolean isLoopEnabled, IWinNativeVideoCallback callback, boolean useVideoProcessStub, boolean useVideoPlaybackStub);

    /**
     * Blocks the calling video thread until the player's message loop ends; runLoop logs a
     * non-zero result.
     */
    private native static long _nRunMessageLoop(long handle);

    private native static void _nDelete(long handle);

    public native static void _nShutdownCleanup();

    public static void shutdownCleanup() {
        _nShutdownCleanup();
    }

    private native static void _nClose(long handle);

    private native static boolean _nPlay(long handle);

    private native static boolean _nPause(long handle);

    private native static boolean _nResume(long handle);

    private native static boolean _nSetLoopEnabled(long handle, boolean isLoopEnabled);

    private native static boolean _nGetLoopEnabled(long handle);

    private native static boolean _nSetSoundVolume(long handle, float soundVolume);

    private native static float _nGetSoundVolume(long handle);

    private native static boolean _nSetPosition(long handle, double position);

    private native static double _nGetPosition(long handle);

    private native static double _nGetDuration(long handle);

    /**
     * Captured once in the constructor; it gates the allocatedPlayers accounting and the early
     * closed check in the video thread, while log lines check isLogDebug() each time.
     */
    boolean isDebug;

    public WinNativeVideo() {
        isDebug = isLogDebug();
    }

    private native static int _nGetFrameTexture(long handle, long[] data);

    private native static int _nApplyFrameTexture(long handle, long hD3DContext, long surface3d, int sampler, int targetPixelWidth, int targetPixelHeight, float alpha, long d3dData[]);

    /**
     * Count of live video threads across all instances. It is kept only when isDebug, changed
     * under the class lock, and logged as an error once it exceeds 16.
     */
    static volatile int allocatedPlayers = 0;

    /**
     * Handle of the running native player. It is 0 before creation, after close() and once the
     * loop has ended, and it is written only while holding playSync.
     */
    private volatile long handle = 0;
    /**
     * Serialises every native call on the handle with close() and with runLoop publishing and
     * deleting the player.
     */
    Object playSync = new Object();

    /**
     * Runs on the video thread. A failed creation is logged and reported to the callback with zero
     * codes, leaving handle at 0 so control methods stay inert.
     */
    private void runLoop(long hwndParent,
        String mediaFile, float startPosition, float endPosition,
        float soundVolume, boolean isLoopEnabled, IWinNativeVideoCallback callback) {
        // The file name is worked out only when debug logging is on, because it is used only in
        // log messages.
        String fileName = isLogDebug() ? new File(mediaFile).getName() : null;
        long handle = _nCreate(hwndParent, mediaFile, startPosition, endPosition, soundVolume, isLoopEnabled, callback, USE_VIDEO_PROCESS_STUB, USE_VIDEO_PLAYBACK_STUB);
        if (handle == 0) {
            String errMsg = new StringBuilder().append("video decoder creation has failed ").append(mediaFile).toString();
            logError(errMsg);
            callback.onError(0, 0, 0, errMsg);
            return;
        }
        synchronized (playSync) {
            if (isLogDebug()) {
                logDebug(new StringBuilder().append("entering video message loop ").append(fileName).toString());
            }
            // If close() ran while the player was being created, the player is closed at once and
            // never published, so control methods keep seeing 0. The message loop below still
            // runs, and the player is deleted when it returns.
            if (!isClosed) {
                this.handle = handle;
            } else {
                _nClose(handle);
            }
        }
        // handle is non-zero inside loop,
        // so other methods can be executed freely in other threads

        long runResult = _nRunMessageLoop(handle);
        if (runResult != 0 && isDebug) {
            if (isLogDebug()) {
                logDebug(new StringBuilder().append("message loop finished with code ").append(runResult).append(" ").append(fileName).toString());
            }
        }

        // Clearing the handle and deleting the player under the same lock means no control method
        // can be inside a native call with this handle when _nDelete runs.
        synchronized (playSync) {
            this.handle = 0;
            if (isLogDebug()) {
                logDebug(new StringBuilder().append("destroying video ").append(fileName).toString());
            }
            _nDelete(handle);
        }
    }

    /**
     * Always returns true; creation results and errors reach the caller later through callback,
     * from the daemon thread. The thread name takes the last 8 characters of mediaFile, so a path
     * shorter than 8 characters throws StringIndexOutOfBoundsException here before any thread
     * starts.
     */
    public boolean start(long hwndParent, String mediaFile, float startPosition, float endPosition,
        float soundVolume, boolean isLoopEnabled, IWinNativeVideoCallback callback) {
        Thread videoThread
            = new Thread(() -> {
                // In debug mode an instance that is already closed exits before creating a player;
                // otherwise that case is handled inside runLoop.
                if (isDebug) {
                    synchronized (playSync) {
                        if (isClosed) {
                            return;
                        }
                        logDebug("video thread starting");
                        synchronized (WinNativeVideo.class) {
                            allocatedPlayers++;
                            if (allocatedPlayers > 16) {
                                logError(new StringBuilder()
                                    .append("==============================\nhave ")
                                    .append(allocatedPlayers)
                                    .append(" instances, there may be a player leak without calling close")
                                    .toString());
                            }
                        }
                    }
                }
                try {
                    runLoop(hwndParent, mediaFile, startPosition, endPosition, soundVolume, isLoopEnabled, callback);
                } catch (Throwable t) {
                    // Any throwable from runLoop is printed and passed to the callback as text. An
                    // exception thrown by the callback itself is ignored, so the close and
                    // accounting below still run.
                    t.printStackTrace();
                    try {
                        callback.onError(0, 0, 0, new StringBuilder().append(t).toString());
                    } catch (Exception e) {
                    }
                    // Closes the player only if the failure came after its handle was published.
                    if (handle != 0) {
                        close();
                    }
                }
                if (isDebug) {
                    synchronized (WinNativeVideo.class) {
                        allocatedPlayers--;
                        if (allocatedPlayers < 0) {
                            logError(new StringBuilder()
                                .append("==============================\nhave ")
                                .append(allocatedPlayers)
                                .append(" instances, something wrong")
                                .toString());
                        }
                    }
                    if (isLogDebug()) {
                        logDebug(new StringBuilder().append("video thread finished ").append(mediaFile).toString());
                    }
                }

            }, new StringBuilder().append("DxVideoThread-..").append(mediaFile.substring(mediaFile.length() - 8, mediaFile.length())).toString()
            );
        // A daemon thread, so a running video does not keep the JVM alive.
        videoThread.setDaemon(true);
        videoThread.start();
        return true;
    }

    /**
     * Set by close() and never cleared, so any player created later for this instance is closed
     * immediately by runLoop.
     */
    boolean isClosed = false;

    /**
     * Can be called more than once, and later calls only reset the fields. It does not delete the
     * player; that is left to runLoop after the message loop returns.
     */
    public void close() {
        synchronized (playSync) {
            if (handle != 0) {
                _nClose(handle);
            }
            handle = 0;
            isClosed = true;
        }
    }

    /**
     * Like the other control methods, this returns a neutral value (false, 0, or -1 for volume)
     * without any native call when no player is published.
     */
    public boolean play() {
        synchronized (playSync) {
            return handle != 0 ? _nPlay(handle) : false;
        }
    }

    public boolean pause() {
        synchronized (playSync) {
            return handle != 0 ? _nPause(handle) : false;
        }
    }

    public boolean resume() {
        synchronized (playSync) {
            return handle != 0 ? _nResume(handle) : false;
        }
    }

    public boolean setLoopEnabled(boolean isLoopEnabled) {
        synchronized (playSync) {
            return handle != 0 ? _nSetLoopEnabled(handle, isLoopEnabled) : false;
        }
    }

    public boolean getLoopEnabled() {
        synchronized (playSync) {
            return handle != 0 ? _nGetLoopEnabled(handle) : false;
        }
    }

    public boolean setSoundVolume(float soundVolume) {
        synchronized (playSync) {
            return handle != 0 ? _nSetSoundVolume(handle, soundVolume) : false;
        }
    }

    /**
     * Reads through the instance field under the lock and returns -1 when no player is published.
     */
    public float getSoundVolume(long handle) {
        synchronized (playSync) {
            return this.handle != 0 ? _nGetSoundVolume(this.handle) : -1f;
        }
    }

    public boolean setPosition(double position) {
        synchronized (playSync) {
            return handle != 0 ? _nSetPosition(handle, position) : false;
        }
    }

    public double GetPosition() {
        synchronized (playSync) {
            return handle != 0 ? _nGetPosition(handle) : 0;
        }
    }

    public double GetDuration() {
        synchronized (playSync) {
            return handle != 0 ? _nGetDuration(handle) : 0;
        }
    }

    /**
     * Holds the four values the native frame call writes into data, in order width, height, pixel
     * format and texture handle, plus that call's result code.
     */
    public static class FrameData {

        protected long[] data = new long[4];
        int error;

        public int getWidth() {
            return (int) data[0];
        }

        public int getHeight() {
            return (int) data[1];
        }

        public long getFormat() {
            return data[2];
        }

        public long getTextureHandle() {
            return data[3];
        }

        /**
         * A frame is usable only when the native call returned 0 and produced a non-zero texture
         * handle.
         */
        public boolean isValid() {
            return error == 0 && data[3] != 0;
        }

        public int getError() {
            return error;
        }
    }

    /**
     * A single instance reused by getFrame, so each call overwrites what the previous caller
     * received.
     */
    private FrameData frameData = new FrameData();

    /**
     * Sets error to -100 without touching data when no player is published. Width, height and
     * texture may still hold values from an earlier frame, but isValid() reports false.
     */
    public FrameData getFrame() {
        synchronized (playSync) {
            if (handle != 0) {
                frameData.error = _nGetFrameTexture(handle, frameData.data);
            } else {
                frameData.error = -100;
            }
        }
        return frameData;
    }

    /**
     * @return error code
     */
    public int applyFrameTexture(long hD3DContext,
        int sampler,
        int targetPixelWidth, int targetPixelHeight, float alpha, FrameData frameData) {

        // Returns -110 without a native call when no player is published or the frame is not
        // valid. Otherwise it returns the native result, passing 0 as surface3d together with the
        // frame's four values.
        synchronized (playSync) {
            if (handle == 0 || !frameData.isValid()) {
                return -110;
            }
            return _nApplyFrameTexture(handle, hD3DContext, 0, sampler, targetPixelWidth, targetPixelHeight, alpha, frameData.data);
        }
    }
}
