/*
 * Drives the native game loop from the GLSurfaceView callbacks and answers the native code's calls
 * into Java: frame pacing, deferred record saves, audio and store pass-throughs, leaderboard
 * polling, and HTTP requests run by up to eight HttpDownloader workers. onSurfaceCreated must
 * finish native setup before onDrawFrame does any work, and doesExternalStoragePrivateFileExist
 * must pick internal or external storage before the other packres.bin methods use the path. Static
 * fields are shared with ScoreCallback and LoginHandler, which write leaderboard results and login
 * flags that the poll methods here read and clear. Records are private app files named by their
 * record id.
 */
package com.elritia.rugbykicks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Process;

import com.openfeint.api.ui.Dashboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer, DownloadListener {
    /**
     * Picks which packres.bin path every pack method uses; set only by
     * doesExternalStoragePrivateFileExist, true for the app data directory and false for external
     * storage.
     */
    private static boolean useInternalStorage = false;
    /**
     * Stream for the pack download: opened by javaDownloadFile, written from the downloader's
     * worker thread, and closed by closeHTTPConnection or cancelDownload.
     */
    private FileOutputStream downloadFile;
    /**
     * One deferred write slot filled by javaWriteRMSLater and flushed at the start of the next
     * frame; a second call before then replaces the first, so only the latest write survives.
     */
    private static String pendingWriteName = null;
    private static byte[] pendingWriteData = null;
    private static int pendingWriteLength = 0;

    // Render
    public boolean needsReload = false;
    /**
     * Static and set only at the end of onSurfaceCreated, so no frame calls native code before
     * nativeProjectInit has run.
     */
    public static boolean glReady = false;
    /**
     * Once exit sets it, frames, state saves and native HTTP callbacks are all skipped.
     */
    private boolean exiting = false;
    public int screenWidth = 320;
    public int screenHeight = 480;
    public int viewportX = 0;
    public int viewportY = 0;
    /**
     * -1 means no frame has run yet, so the first frame is not delayed.
     */
    private long lastFrameTime = -1;
    public int frameCount = 0;
    private boolean pendingDelete = false;
    // HTTP
    private HttpDownloader[] httpDownloaders = new HttpDownloader[8];
    /**
     * Request id per slot, -1 when empty; a slot counts as free only when its httpDownloaders
     * entry is null.
     */
    private int[] httpRequestIds = new int[8];
    /**
     * Slot of the most recently started request; cancelDownload and closeHTTPConnection act only
     * on this slot.
     */
    private int currentRequestSlot = 0;
    /**
     * Reused one-byte buffer for the DownloadSuccess record: 0 means no finished pack, 1 that it
     * was saved internally, 2 externally.
     */
    private static byte[] successFlag = { 0x1 };
    // Leaderboards
    private static String[] leaderboardIds = new String[3];
    public static boolean userChanged = false;
    public static boolean replaceType = false;
    /**
     * Minimum milliseconds between frame starts; 1 until javaOpenFeintInit sets 33, which caps the
     * loop near 30 frames a second (1000 / 33 ≈ 30).
     */
    private static long frameIntervalMillis = 1L;
    /**
     * Leaderboard poll stage: 0 idle, 1 requests due, 2 waiting for all three results, 3 done.
     */
    private static int scoresPollState;
    /**
     * Indexed like leaderboardIds; ScoreCallback stores the fetched score, 0 when none came back,
     * or -1 after a failure.
     */
    public static long[] leaderboardScores;
    /**
     * Counts ScoreCallback results of either kind; javaGetScoresPoll subtracts one for each
     * failure it retries.
     */
    public static int scoresReceived;
    public DemoActivity activity;

    private native void nativeExit();

    private native void nativeHttpConnectionFailure(int requestTag,
            int requestId);

    private native void nativeHttpConnectionSuccess(int requestTag,
            int requestId, byte[] result, int resultLength);

    private native void nativeProjectInit(int beginning_heap, int current_heap);

    private native int nativeProjectRun(int windowFocus);

    private native void nativeSaveState();

    private native void nativeSetScreenSize(int w, int h, int x, int y);

    public native void nativeResume();

    static {
        leaderboardScores = new long[3];
    }

    /**
     * Returns the whole lastuser file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String readLastUser(DemoActivity activity) {
        String lastUser = null;
        try {
            FileInputStream fileInputStream = activity.openFileInput("lastuser");
            int fileSize = (int) fileInputStream.getChannel().size();
            byte[] fileData = new byte[fileSize];
            fileInputStream.read(fileData, 0, fileSize);
            fileInputStream.close();
            lastUser = new String(fileData, "utf-8");
        } catch (Exception e) {}
        return lastUser;
    }

    /**
     * Replaces the lastuser file with data as UTF-8; failures are ignored.
     */
    public static void writeLastUser(DemoActivity activity, String data) {
        try (FileOutputStream f = activity.openFileOutput("lastuser", Context.MODE_PRIVATE)) {
            f.write(data.getBytes("utf-8"));
        } catch (Exception e) {}
    }

    /**
     * Marks all eight request slots empty and fills the static leaderboard ids, which
     * getLeaderboardScore indexes 0 to 2.
     */
    public DemoRenderer() {
        for (int i = 0; i < 8; i++) {
            httpRequestIds[i] = -1;
        }
        leaderboardIds[0] = "868416";
        leaderboardIds[1] = "868436";
        leaderboardIds[2] = "868426";
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Order matters: the store and native setup come first, then ads and any pending surface
        // reset, and glReady is set last so onDrawFrame waits for all of it. The heap sizes are
        // cast from long to int for the native call.
        activity.store = DDStore.getInstance(activity, activity.uiHandler);
        nativeProjectInit((int) Runtime.getRuntime().maxMemory(),
                (int) Runtime.getRuntime().totalMemory());
        DDAdvert.init(activity);
        if (this.needsReload) {
            ((DemoGLSurfaceView) activity.glSurfaceView).reset();
            this.needsReload = false;
        }
        glReady = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        // The viewport always starts at 0,0 and covers the full surface.
        this.viewportX = 0;
        this.viewportY = 0;
        nativeSetScreenSize(this.screenWidth, this.screenHeight, this.viewportX,
                this.viewportY);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Skips the frame, leaving lastFrameTime untouched, until the surface is set up, and while
        // a reload is pending or after exit.
        if (!glReady || this.needsReload || this.exiting) {
            return;
        }
        if (this.lastFrameTime != -1) {
            // Give others a slice of the time
            try {
                Thread.sleep(1);
            } catch (Exception e) {}
            // Wait until the correct millisecond
            while (System.currentTimeMillis() - this.lastFrameTime < frameIntervalMillis) {
                try {
                    // Example with frameIntervalMillis 33: last frame at 1000 ms and now 1010 ms
                    // gives diff 23, so it sleeps 23 ms; the loop re-checks the clock in case the
                    // sleep ended early or was interrupted.
                    long diff = frameIntervalMillis
                            - (System.currentTimeMillis() - this.lastFrameTime);
                    Thread.sleep(diff);
                } catch (Exception e) {}
            }
        }
        // Recorded before the native run, so the interval is measured from frame start to frame
        // start.
        this.lastFrameTime = System.currentTimeMillis();
        if (pendingWriteName != null) {
            // Deferred saves are written here, on the render thread, before this frame's native
            // run.
            javaWriteRMS(pendingWriteName, pendingWriteData, pendingWriteLength);
            pendingWriteName = null;
            pendingWriteData = null;
            pendingWriteLength = 0;
        }
        int runResult = nativeProjectRun(activity.windowFocus);
        // A native result of 1 ends the whole process at once, with no further Java shutdown.
        if (runResult == 1) {
            Process.killProcess(Process.myPid());
        }
        DDOpenFeint.flushPendingEvents();
        this.frameCount++;
    }

    public void saveState() {
        if (!this.exiting) {
            nativeSaveState();
        }
    }

    public void exit() {
        this.exiting = true;
        nativeExit();
    }

    public void cancelDownload() {
        // Only sets the worker's cancel flag; the slot stays occupied until closeHTTPConnection
        // frees it. The partial pack is then closed and deleted from whichever location
        // useInternalStorage selects.
        this.httpDownloaders[this.currentRequestSlot].cancel();
        try {
            this.downloadFile.close();
            if (useInternalStorage) {
                File file = new File(Environment.getDataDirectory(),
                        "/data/com.distinctivegame.rugbykicks/files/packres.bin");
                file.delete();
            } else {
                File file = new File(Environment.getExternalStorageDirectory(),
                        "/Android/data/com.distinctivegame.rugbykicks/files/packres.bin");
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getExternalStoragePrivateFileSize() {
        File file;
        if (useInternalStorage) {
            file = new File(Environment.getDataDirectory(),
                    "/data/com.distinctivegame.rugbykicks/files/packres.bin");
        } else {
            file = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/com.distinctivegame.rugbykicks/files/packres.bin");
        }
        // Returns the pack size in bytes cast to int, or -1 when the file does not exist.
        return file.exists() ? (int) file.length() : -1;
    }

    public byte[] getExternalStoragePrivateFileFilename() {
        File file;
        if (useInternalStorage) {
            file = new File(Environment.getDataDirectory(),
                    "/data/com.distinctivegame.rugbykicks/files/packres.bin");
        } else {
            file = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/com.distinctivegame.rugbykicks/files/packres.bin");
        }
        // Each char is cast to one byte, keeping only its low 8 bits, with no terminator or
        // charset step; javaDownloadFile turns the bytes back into a String.
        String path = file.getAbsolutePath();
        byte[] data = new byte[path.length()];
        for (int i = 0; i < path.length(); i++) {
            data[i] = (byte) path.charAt(i);
        }
        return data;
    }

    @Override
    public boolean writeDownloadPacketToOutputFile(byte[] buffer, int length) {
        // Called on the downloader's worker thread for each chunk; returning false makes that
        // download end with didError.
        try {
            this.downloadFile.write(buffer, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports where the pack lives as a code and sets useInternalStorage: -1 when external storage
     * is neither mounted nor read-only, 0 when external media is removed and no internal pack
     * exists, 1 when the pack must be downloaded to external storage, 2 when the internal file
     * exists, 3 when the external file exists.
     */
    public int doesExternalStoragePrivateFileExist() {
        if (pendingDelete) {
            File externalFile = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/com.distinctivegame.rugbykicks/files/packres.bin");
            externalFile.delete();
            File internalFile = new File(Environment.getDataDirectory(),
                    "/data/com.distinctivegame.rugbykicks/files/packres.bin");
            internalFile.delete();
            pendingDelete = false;
            return 0;
        }
        String state = Environment.getExternalStorageState();
        byte[] downloadSuccess = javaReadRMS("DownloadSuccess");
        // A missing record or a 0 flag means no finished pack: download externally unless the
        // media is removed.
        if (downloadSuccess == null || downloadSuccess[0] == 0) {
            if (Environment.MEDIA_REMOVED.equals(state)) {
                useInternalStorage = true;
                return 0;
            }
            useInternalStorage = false;
            return 1;
        }
        // Example: flag 1 selects internal; flag 2 selects external unless the media is removed,
        // in which case internal is tried.
        if (downloadSuccess[0] == 1) {
            useInternalStorage = true;
        } else if (Environment.MEDIA_REMOVED.equals(state)) {
            useInternalStorage = true;
        } else {
            useInternalStorage = false;
        }
        if (useInternalStorage) {
            File file = new File(Environment.getDataDirectory(),
                    "/data/com.distinctivegame.rugbykicks/files/packres.bin");
            if (file.exists()) {
                return 2;
            }
            if (Environment.MEDIA_REMOVED.equals(state)) {
                return 0;
            }
            // The internal pack is gone but external media is present, so the flag is reset to 0
            // and the pack must be downloaded again, this time externally.
            useInternalStorage = false;
            successFlag[0] = 0;
            javaWriteRMS("DownloadSuccess", successFlag, 1);
            return 1;
        }
        // Example: state MEDIA_MOUNTED with the external file present returns 3; MEDIA_SHARED
        // returns -1.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return -1;
        }
        File file = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/com.distinctivegame.rugbykicks/files/packres.bin");
        return file.exists() ? 3 : 1;
    }

    public boolean closeHTTPConnection() {
        // Frees only currentRequestSlot, so a slot taken by an earlier overlapping request stays
        // occupied.
        for (int i = 0; i < 8; i++) {
            if (i == this.currentRequestSlot) {
                this.httpDownloaders[i] = null;
                this.httpRequestIds[i] = -1;
            }
        }
        try {
            // Needs the stream javaDownloadFile opened; the flag written next records where the
            // pack went, which doesExternalStoragePrivateFileExist reads on later calls.
            this.downloadFile.close();
            if (useInternalStorage) {
                successFlag[0] = 1;
            } else {
                successFlag[0] = 2;
            }
            javaWriteRMS("DownloadSuccess", successFlag, 1);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void ddStoreBuy(int identifier) {
        DDStore.instance.buy(identifier);
    }

    @Override
    public void didCancel(int requestTag, int requestId) {
    }

    @Override
    public void didComplete(int requestTag, int requestId,
            byte[] resultBytes, int resultLength) {
        // Runs on the downloader's worker thread, not the render thread; nothing is forwarded once
        // exit has begun.
        if (!this.exiting) {
            nativeHttpConnectionSuccess(requestTag, requestId, resultBytes,
                    resultLength);
        }
    }

    @Override
    public void didError(int requestTag, int requestId) {
        if (!this.exiting) {
            nativeHttpConnectionFailure(requestTag, requestId);
        }
    }

    public int javaGetScoresPoll(int[] scores) {
        // Returns -1 without changing the stage while com.a.a.h.b.a().p() is false.
        if (!com.a.a.h.b.a().p()) {
            return -1;
        }
        switch (scoresPollState) {
            case 1:
                // Stage 1: clears the scores and requests all three; their ScoreCallback results
                // arrive later.
                scoresReceived = 0;
                for (int i = 0; i < 3; i++) {
                    leaderboardScores[i] = 0L;
                    getLeaderboardScore(i);
                }
                scoresPollState++;
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    // A -1 marks a failed fetch: it is requested again and its count taken back,
                    // so the stage moves on only when all three fetches have ended without
                    // failure. Example: results 500, -1, 0 give scoresReceived 3; this pass
                    // retries index 1 and drops the count to 2, and a later success brings it back
                    // to 3.
                    if (leaderboardScores[i] == -1L) {
                        getLeaderboardScore(i);
                        scoresReceived -= 1;
                        leaderboardScores[i] = 0L;
                    }
                }
                if (scoresReceived == 3) {
                    scoresPollState++;
                }
                break;
            default:
                break;
        }
        // From stage 2 on, the caller's array, which needs at least three entries, gets the
        // current scores truncated to int, with zeros for any still pending.
        if (scoresPollState >= 2) {
            for (int i = 0; i < 3; i++) {
                scores[i] = (int) leaderboardScores[i];
            }
        }
        if (scoresPollState == 3) {
            System.gc();
        }
        return scoresPollState;
    }

    public boolean javaLoggedIn() {
        boolean retval = com.a.a.h.b.a().f();
        // Starts a poll only from stage 0, so a finished poll at stage 3 is not restarted here.
        if (retval && com.a.a.h.b.a().p() && scoresPollState == 0) {
            scoresPollState = 1;
        }
        return retval;
    }

    public boolean javaOFGetNewScores() {
        // Consumes the flag LoginHandler sets on login and restarts the poll, unless one is
        // already waiting at stage 2.
        boolean retval = LoginHandler.loggedIn;
        if (retval) {
            LoginHandler.loggedIn = false;
            if (scoresPollState != 2) {
                scoresPollState = 1;
            }
        }
        return retval;
    }

    public boolean javaOFGetReplaceType() {
        return replaceType;
    }

    public boolean javaNetworkConnected() {
        return com.a.a.h.b.a().p();
    }

    public boolean javaOFUserChanged() {
        boolean retval = userChanged;
        // Read and clear, so each user change is reported once.
        userChanged = false;
        return retval;
    }

    public void javaOpenFeintInit() {
        if (!com.a.a.h.b.a().f()) {
            com.a.a.h.b.a().a(false);
        }
        frameIntervalMillis = 33L;
    }

    public void javaOpenDashBoard() {
        Dashboard.a();
    }

    public void javaOpenAchievements() {
        Dashboard.c();
    }

    public void javaOpenLeaderboard(String leaderboard) {
        Dashboard.a(leaderboard);
    }

    public void javaSubmitScore(String leaderboard, int score) {
        // Zero scores are never submitted.
        if (com.a.a.h.b.a().f() && score != 0) {
            new com.a.a.a.f(score).a(new com.a.a.a.d(leaderboard));
        }
    }

    public void javaSubmitAchievement(String achievement) {
        if (com.a.a.h.b.a().f()) {
            new com.a.a.a.a(achievement).b();
        }
    }

    public void javaHeyzapCheckIn() {
        // Posted to the UI thread instead of running on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                com.heyzap.sdk.e.b(activity);
            }
        });
    }

    public void getLeaderboardScore(int scoreNum) {
        // scoreNum must be 0 to 2; the ScoreCallback writes its result back to the same index of
        // leaderboardScores.
        com.a.a.a.e user = com.a.a.h.b.a().e();
        com.a.a.a.d leaderboard = new com.a.a.a.d(leaderboardIds[scoreNum]);
        com.a.a.a.d.a scoreRetrievedListener = new ScoreCallback(scoreNum);
        leaderboard.a(user, scoreRetrievedListener);
    }

    public void getUpdatePoints(String creditType, int vendPoints) {
    }

    public void getUpdatePointsFailed(String error) {
    }

    public void javaTapjoyShowOffers() {
        com.tapjoy.a.a(this.activity).b(this.activity);
    }

    public boolean javaHTTPConnection(int requestTag, int requestId,
            String url, byte[] postData) {
        return startDownloader(requestTag, requestId, url, postData, false);
    }

    // The pack download: streams into packres.bin where doesExternalStoragePrivateFileExist chose
    public boolean javaDownloadFile(int requestTag, int requestId, String url) {
        try {
            // The path follows the current useInternalStorage choice; parent directories are
            // created if needed and any older file is truncated. If opening fails, the error is
            // reported at once on the calling thread.
            File file = new File(new String(getExternalStoragePrivateFileFilename()));
            file.getParentFile().mkdirs();
            this.downloadFile = new FileOutputStream(file);
        } catch (IOException e) {
            didError(requestTag, requestId);
            return false;
        }
        return startDownloader(requestTag, requestId, url, null, true);
    }

    private boolean startDownloader(int requestTag, int requestId,
            String url, byte[] postData, boolean streamToFile) {
        int freeSlot = -1;
        // Takes the first empty slot; the HttpDownloader constructor starts its thread at once, so
        // the request is already running when this returns.
        for (int i = 0; i < 8; i++) {
            if (this.httpDownloaders[i] == null) {
                this.httpDownloaders[i] = new HttpDownloader(this,
                        requestTag, requestId, url, postData, streamToFile);
                this.httpRequestIds[i] = requestId;
                freeSlot = i;
                this.currentRequestSlot = i;
                break;
            }
        }
        if (freeSlot != -1) {
            return true;
        }
        // All eight slots are busy: the failure goes through didError as well as the false result.
        didError(requestTag, requestId);
        return false;
    }

    public String javaGetAppVersion() {
        return this.activity.getAppVersion();
    }

    public String javaGetPackage() {
        return this.activity.getBundlePackage();
    }

    public String javaGetOSVersion() {
        return DemoActivity.getOsVersion();
    }

    public void javaMusicVol(int musicId, int volume) {
        this.activity.setMusicVolume(volume);
    }

    public void javaMusicStop(int musicId) {
        DemoActivity.stopMusic();
    }

    public void javaPlayMusic(int musicId, int volume, int unused1,
            int unused2) {
        this.activity.playMusic(musicId, volume);
    }

    public void javaPlaySound(int soundId, int volume, int unused1, int unused2) {
        this.activity.playSound(soundId, volume);
    }

    public void javaSoundStop(int soundId) {
        DemoActivity.stopSound(soundId);
    }

    public void javaSoundStopAll() {
        DemoActivity.stopAllSounds();
    }

    public void javaSoundVol(int soundId, int volume) {
        this.activity.setSoundVolume(soundId, volume);
    }

    public void javaPauseAudio() {
        DemoActivity.pauseAllSounds();
    }

    public void javaResumeAudio() {
        DemoActivity.resumeAllSounds();
    }

    public void javaLoadSound() {
        this.activity.loadSounds();
    }

    public byte[] javaReadRMS(String rmsRecordId) {
        byte[] rmsData = null;
        try {
            // Reads the whole record in one call; returns null for a missing record or any
            // failure, including an Error such as running out of memory.
            FileInputStream fileInputStream = this.activity.openFileInput(rmsRecordId);
            int fileSize = (int) fileInputStream.getChannel().size();
            rmsData = new byte[fileSize];
            fileInputStream.read(rmsData, 0, fileSize);
            fileInputStream.close();
        } catch (Error error) {
            System.out.println("loadRMSFile: " + error);
        } catch (Exception e) {
            System.out.println("loadRMSFile: " + e);
        }
        return rmsData;
    }

    public boolean javaWriteRMS(String rmsRecordId, byte[] rmsData, int length) {
        // MODE_PRIVATE replaces the record with the first length bytes of rmsData.
        try (FileOutputStream f = this.activity.openFileOutput(rmsRecordId, Context.MODE_PRIVATE)) {
            f.write(rmsData, 0, length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean javaWriteRMSLater(String rmsRecordId, byte[] rmsData, int length) {
        // Keeps a reference to rmsData, not a copy, so the caller must not change the array before
        // the next frame writes it.
        pendingWriteName = rmsRecordId;
        pendingWriteData = rmsData;
        pendingWriteLength = length;
        return true;
    }

    public void javaVibrate(int msDuration) {
        this.activity.vibrate(msDuration);
    }

    public void javaWebView(String url) {
        this.activity.openUrl(url);
    }
}
