/*
 * Android service that runs archive extraction for clients bound through LocalBinder and keeps a
 * notification in step with it. A start command spawns a worker that builds a RarFile or
 * ZipExtractor, registers the service as its ServiceCallback and calls extract; the task's
 * callbacks then update the notification and forward to the optional ExtractionCallback listener.
 * Password, next-volume and overwrite prompts set pending flags that getPendingRequest reports,
 * and the client answers through submitPassword, submitVolume or respondToPrompt. When extraction
 * ends, the outcome is saved in RecentFileStore, the notification becomes dismissable and the
 * service stops itself.
 */
package com.seldarex.unrar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.seldarex.kkdrj.R;

import java.util.Random;

/**
 * Runs one extraction at a time on a worker thread and mirrors its state in a notification. A
 * non-null archive means a task is running, and a new start command is refused until it is
 * cleared, as it is while an accepted command's worker has yet to create its archive.
 */
public class SimpleUnrarService extends Service implements ServiceCallback {

    /**
     * Set by onError and cleared in onExtractionStarted; at the end it selects the failed status
     * and message unless the run was cancelled.
     */
    private boolean errorOccurred;

    /**
     * Gives in-process clients the service object itself, so they call its methods directly.
     */
    public class LocalBinder extends Binder {

        public SimpleUnrarService getService() {
            return SimpleUnrarService.this;
        }
    }

    /**
     * Assigned on the worker thread for the length of a run and read by client calls; while it is
     * null the getters return null and the submit methods skip the archive.
     */
    private ArchiveTask archive;
    /**
     * Replaced by a random id when each run starts, so each run normally posts its own
     * notification.
     */
    private int notificationId = 818;
    private ExtractionCallback listener;

    private String currentFileName;
    private int progressPercent;

    private boolean passwordRequested;

    private String passwordFileName;

    private String volumeName;

    private String existingFileName;

    private boolean fileExistsPending;

    private boolean volumeRequested;

    private InterstitialAd interstitialAd;

    /**
     * onProgress redraws the notification only when the current value exceeds this; it starts at
     * -1, so a first report of 0 still draws.
     */
    private int lastProgress;

    /**
     * Set when a start command is accepted, until its worker thread has created the archive.
     */
    private volatile boolean taskStarting;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private Handler handler;
    private NotificationCompat.Builder notificationBuilder;

    private IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private static final String CHANNEL_ID = "unrar-channel";


    public SimpleUnrarService() {
    }

    /**
     * Frees the CPU while extraction waits for the user. The respond, submit and cancel methods
     * acquire the lock again. The lock is not reference counted, so one release undoes any number
     * of acquires.
     */
    private void showActionNotification() {
        if (wakeLock != null) {
            wakeLock.release();
            DebugLog.debug("Wakelock released");
        }
        DebugLog.debug("Action Needed.");
        notificationBuilder.setContentText("Action needed. Click to continue.");
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public String getDestName() {
        if (archive != null) {
            return archive.getDestName();
        }
        return null;
    }

    /**
     * Flags the prompt for getPendingRequest and frees the CPU. The return is always null; the
     * answer reaches the archive later through submitPassword.
     */
    @Override
    public String requestPassword(String fileName) {
        DebugLog.debug("Password requested.");
        passwordRequested = true;
        passwordFileName = fileName;
        showActionNotification();
        if (listener != null) {
            listener.onChoice(1);
        }
        return null;
    }

    /**
     * Passes the user's choice to the archive as its mode and clears only the overwrite prompt;
     * password and volume prompts are cleared by their own submit methods.
     */
    public void respondToPrompt(int result) {
        if (wakeLock != null) {
            wakeLock.acquire();
            DebugLog.debug("Wakelock acquired");
        }
        if (archive != null) {
            archive.setMode(result);
        }
        existingFileName = null;
        fileExistsPending = false;
    }

    public void createNotificationChannel(Context context) {
        // Notification channels exist only from Android O; on older versions nothing is created
        // and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                "Simple Unrar", NotificationManager.IMPORTANCE_LOW);
        chan.setDescription("Simple Unrar Notification");
        notificationManager.createNotificationChannel(chan);
    }

    public void setListener(ExtractionCallback listener) {
        this.listener = listener;
    }

    public void setCancelled(boolean cancelled) {
        if (archive != null) {
            archive.setCancelled(cancelled);
        }
    }

    /**
     * Reads the archive's path and destination, so it must run while archive is still set; the
     * worker clears it only after extract returns. A cancelled run that also reported an error is
     * saved as 3, because cancel overrides the error status. A failure while saving history is
     * printed, and the notification is still updated.
     */
    @Override
    public void onExtractionEnded(boolean cancelled, long duration) {
        try {
            // 1 = success, 2 = failed, 3 = cancelled
            int status = errorOccurred ? 2 : 1;
            if (cancelled) {
                status = 3;
            }
            RecentItem item = new RecentItem(0, archive.getArchivePath(), archive.getDestName(),
                    status, 0);
            RecentFileStore store = new RecentFileStore(this);
            store.addItem(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, RecentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A request code taken from the clock keeps this PendingIntent separate from the one set
        // at start, and FLAG_CANCEL_CURRENT drops any earlier intent with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        String str = getString(R.string.complete_time) + UnrarUtils.formatDuration(duration);
        if (cancelled) {
            str += " " + getString(R.string.canceled_str);
        } else if (errorOccurred) {
            str += " " + getString(R.string.failed_or_error);
        }
        notificationBuilder.setContentText(str);
        // Turning off ongoing and filling the bar lets the user swipe the finished notification
        // away.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(100, 100, false);

        notificationManager.notify(notificationId, notificationBuilder.build());

        lastProgress = 0;
        if (listener != null) {
            listener.onComplete(cancelled, duration);
        }

        // The handler was made in onCreate on the service's main thread, so the ad loads there
        // rather than on whichever thread ended the extraction.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAdIfNeeded();
                }
            });
        }
        DebugLog.debug("Extraction ended.");
    }

    /**
     * The bar uses the item's current and total values, while the text shows the per-file percent
     * saved by onFileStarted. It always returns false.
     */
    @Override
    public boolean onProgress(ArchiveItem item) {
        int percent = item.getCurrent();
        if (percent > lastProgress) {
            notificationBuilder.setContentText(getString(R.string.extracting_txt) + currentFileName + " (" + progressPercent + "%)");
            notificationBuilder.setProgress(item.getTotal(), item.getCurrent(), false);
            notificationManager.notify(notificationId, notificationBuilder.build());
            lastProgress = percent;
        }
        if (listener != null) {
            listener.onTotalProgress(item);
        }
        return false;
    }

    /**
     * Stores the file name and percent for the notification text that onProgress draws.
     */
    @Override
    public boolean onFileStarted(String fileName, int percent) {
        currentFileName = fileName;
        progressPercent = percent;
        if (listener != null) {
            listener.onExtractProgress(fileName, percent);
        }
        return false;
    }

    @Override
    public String requestVolume(String volumeName) {
        DebugLog.debug("Volume requested.");
        volumeRequested = true;
        this.volumeName = volumeName;
        showActionNotification();
        if (listener != null) {
            listener.onChoice(3);
        }
        return null;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public void onError(String message, int type) {
        errorOccurred = true;
        if (listener != null) {
            listener.onError(message, type);
        }
    }

    // 2 = file conflict, 1 = password, 3 = next volume, -1 = none
    public int getPendingRequest() {
        // If several prompts are pending, the file conflict wins, then the password, then the
        // volume.
        if (fileExistsPending) {
            return 2;
        } else if (passwordRequested) {
            return 1;
        } else if (volumeRequested) {
            return 3;
        }
        return -1;
    }

    /**
     * Same pattern as requestPassword, for an existing target file; the answer arrives through
     * respondToPrompt.
     */
    @Override
    public boolean onFileExists(String fileName) {
        DebugLog.debug(fileName + "Exists.");
        fileExistsPending = true;
        existingFileName = fileName;
        showActionNotification();
        if (listener != null) {
            listener.onChoice(2);
        }
        return false;
    }

    /**
     * Takes the wake lock again and cancels the archive's extraction.
     */
    public void cancel() {
        if (wakeLock != null) {
            wakeLock.acquire();
            DebugLog.debug("Wakelock acquired");
        }
        if (archive != null) {
            archive.cancel();
        }
    }

    /**
     * Retakes the lock released when the prompt was shown, hands the password to the archive and
     * clears the password prompt.
     */
    public void submitPassword(String newPassword) {
        if (wakeLock != null) {
            wakeLock.acquire();
            DebugLog.debug("Wakelock acquired");
        }
        if (archive != null) {
            archive.setPassword(newPassword);
        }
        passwordFileName = null;
        passwordRequested = false;
    }

    public String getArchivePath() {
        if (archive != null) {
            return archive.getArchivePath();
        }
        return null;
    }

    /**
     * Same steps as submitPassword, for the next volume's name.
     */
    public void submitVolume(String volumeName) {
        if (wakeLock != null) {
            wakeLock.acquire();
            DebugLog.debug("Wakelock acquired");
        }
        if (archive != null) {
            archive.setVolumeName(volumeName);
        }
        this.volumeName = null;
        volumeRequested = false;
    }

    public String getArchiveName() {
        if (archive != null) {
            return archive.getArchiveName();
        }
        return null;
    }

    public String getExistingFileName() {
        return existingFileName;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getPasswordFileName() {
        return passwordFileName;
    }

    /**
     * Returns false in the short window after a start command is accepted but before the worker
     * creates the archive; onStartCommand also checks taskStarting to cover that window.
     */
    public boolean isTaskRunning() {
        return archive != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Counts completed runs in shared preferences and loads an interstitial on every second one:
     * with a stored 0, the count becomes 1 and no ad loads; with a stored 1, it resets to 0 and an
     * ad is requested and shown once it has loaded.
     */
    public void showAdIfNeeded() {
        int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("total_task_completed", 0);
        if (count < 1) {
            count++;
        } else {
            count = 0;
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

            });
            interstitialAd.loadAd(adRequest);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("total_task_completed", count).apply();
    }

    /**
     * Creates the builder that onProgress, onExtractionEnded and showActionNotification use, so
     * the task must call this before any of them. It also reads the archive's name, so archive
     * must already be set. All prompt flags and per-run progress state are reset here.
     */
    @Override
    public void onExtractionStarted() {
        notificationId = (new Random()).nextInt(65000);
        createNotificationChannel(this);
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Intent intent = new Intent(this, SimpleUnrarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setSmallIcon(R.drawable.ic_notif_small);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher));
        notificationBuilder.setContentTitle(archive.getArchiveName());
        notificationBuilder.setContentText(getString(R.string.extracting_txt));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        notificationBuilder.setProgress(100, 0, false);
        errorOccurred = false;
        notificationManager.notify(notificationId, notificationBuilder.build());
        lastProgress = -1;

        passwordRequested = false;
        fileExistsPending = false;
        volumeRequested = false;

        currentFileName = null;
        progressPercent = 0;

        if (listener != null) {
            listener.onExtractionStarted(archive.getArchiveName(), archive.getDestName());
        }
        DebugLog.debug("Extraction started.");
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onIdle() {
    }

    /**
     * The wake lock is not made here; the worker creates a new one for each run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = null;

        handler = new Handler();

        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Acts only if a run has started: the last notification stays but is no longer ongoing, so it
     * can be dismissed.
     */
    @Override
    public void onDestroy() {
        if (notificationBuilder != null && notificationManager != null) {
            notificationBuilder.setOngoing(false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * A busy service only shows a toast and keeps the current run. Any command other than 1,
     * including 0 when the extra is missing, does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (archive != null || taskStarting) {
            DebugLog.debug("Already a task in progress.");
            Toast.makeText(this, "Already a task in progress.", Toast.LENGTH_SHORT).show();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            DebugLog.debug("Null intent.");
            return START_NOT_STICKY;
        }
        int command = intent.getIntExtra("ARCHIVE_INFO_COMMAND", 0);
        final String fileName = intent.getStringExtra("ARCHIVE_INFO_FILE_NAME");
        final String outPath = intent.getStringExtra("ARCHIVE_INFO_DEST_NAME");
        final boolean keepBrokenFiles = intent.getBooleanExtra("ARCHIVE_INFO_KEEP_BROKEN_NAME", false);
        final String[] selectedFiles = intent.getStringArrayExtra("ARCHIVE_INFO_SELECTED_FILES");

        switch (command) {
            case 1: // start command
                // Set on this thread before the worker starts, so a second start that arrives
                // before the worker assigns archive is refused.
                taskStarting = true;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (archive != null) {
                                archive.close();
                                archive = null;
                            }
                            // A fresh lock for each run. Because it is not reference counted, one
                            // release frees it however many times the prompt answers took it
                            // again.
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "simple_unrar_service");
                            wakeLock.setReferenceCounted(false);
                            wakeLock.acquire();
                            DebugLog.debug("Wakelock acquired");

                            // The check is case-sensitive; every name not ending in ".rar" goes to
                            // ZipExtractor.
                            if (fileName.endsWith(".rar")) {
                                archive = new RarFile(SimpleUnrarService.this, fileName);
                                archive.setListener(SimpleUnrarService.this);
                            } else {
                                archive = new ZipExtractor(SimpleUnrarService.this, fileName);
                                archive.setListener(SimpleUnrarService.this);
                            }
                            // Cleared only after archive is set, so onStartCommand sees at least
                            // one of the two as busy throughout startup.
                            taskStarting = false;

                            archive.setDestName(outPath);
                            archive.setKeepBrokenFiles(keepBrokenFiles);
                            archive.setSelectedFiles(selectedFiles);
                            DebugLog.debug("Calling extract.");

                            // Runs on this worker thread; once it returns, the task is dropped, so
                            // isTaskRunning reports false and a new start is accepted.
                            archive.extract();
                            archive = null;
                            if (wakeLock != null) {
                                wakeLock.release();
                            }
                            DebugLog.debug("Wakelock released");
                        } catch (Exception rarException) {
                            rarException.printStackTrace();
                            if (wakeLock != null) {
                                wakeLock.release();
                            }
                            taskStarting = false;
                            archive = null;
                        }
                        // Asks the service to stop after either path.
                        stopSelf();
                    }
                });
                t.start();
                break;
        }
        return START_NOT_STICKY;
    }

}
