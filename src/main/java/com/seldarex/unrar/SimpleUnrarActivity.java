package com.seldarex.unrar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Main screen. It hosts the extraction fragments in unrar_fragment_container and relays between
 * them and SimpleUnrarService, which it binds in onResume and unbinds in onPause. Service
 * callbacks are posted to the UI thread before they touch fragments.
 */
public class SimpleUnrarActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        ExtractionCallback
{
    /**
     * Handle to the {@link SimpleUnrarService}
     */
    private SimpleUnrarService service;

    private AdView adView;

    /**
     * ServiceConnection implementation
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder)
        {
            // With a task already running, the progress screen and any pending prompt are
            // restored, so a recreated activity resumes the task's UI. The listener is registered
            // afterwards.
            SimpleUnrarService.LocalBinder binder = (SimpleUnrarService.LocalBinder)localBinder;
            service = binder.getService();
            if (service != null)
            {
                if (service.isTaskRunning())
                {
                    showProgressFragment(service.getArchiveName(), service.getDestName());
                    handleServiceAction(service.getPendingRequest());
                }

                service.setListener(SimpleUnrarActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Every call into the service is guarded by a null check, so calls made while
            // disconnected are silently dropped.
            service = null;
        }
    };

    /**
     * Deletes the files in the given directory and its subdirectories
     */
    private void deleteRecursively(File dir)
    {
        // Only files are deleted; the directories themselves remain. listFiles returns null for a
        // non-directory or on I/O error; the resulting exception is caught and logged.
        try
        {
            for (File entry : dir.listFiles())
            {
                if (entry.exists() && entry.isFile())
                    entry.delete();
                else if (entry.exists() && entry.isDirectory())
                    deleteRecursively(entry);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the prompt matching the service's pending request
     * @param pendingRequest the request id; -1 means nothing is pending
     */
    private void handleServiceAction(final int pendingRequest)
    {
        // Request codes: 1 password prompt, 2 file-exists list, 3 next volume. -1 means nothing is
        // pending, and any other value is ignored.
        if (pendingRequest != -1 && service != null)
        {
            if (pendingRequest == 1)
                showPasswordFragment(service.getPasswordFileName(), service.getArchivePath());
            else if (pendingRequest == 2)
                showFileExistsFragment(service.getExistingFileName());
            else if (pendingRequest == 3)
                showNextVolumeFragment(service.getVolumeName());
        }
    }

    /**
     * ExtractionCallback interface implementation that handles a pending request on the UI thread
     * @param pendingRequest the ID of the user prompt to be responded to.
     */
    @Override
    public void onChoice(final int pendingRequest)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Fragment transactions must run on the UI thread, hence the post.
                handleServiceAction(pendingRequest);
            }
        });
    }

    /**
     * ExtractionCallback interface implementation to update the total progress
     * @param progressUpdate a {@link ArchiveItem} object passed on to the progress fragment
     */
    @Override
    public void onTotalProgress(final ArchiveItem progressUpdate)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ExtractProgressFragment progressFragment = (ExtractProgressFragment)fragmentManager
                        .findFragmentByTag(ExtractProgressFragment.class.getSimpleName());

                // Updates are dropped while no progress fragment is shown.
                if (progressFragment != null)
                    progressFragment.updateTotalProgress(progressUpdate);
            }
        });
    }

    /**
     * Shows the {@link FileExistsFragment} for the given file, unless it is already shown
     * @param fileName the file name passed to the fragment
     */
    public void showFileExistsFragment(final String fileName)
    {
        // The lookup by class-name tag stops duplicates when one request is reported twice, e.g.
        // on reconnect and again through onChoice.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FileExistsFragment fileExistsDialog = (FileExistsFragment)fragmentManager
                .findFragmentByTag(FileExistsFragment.class.getSimpleName());

        if (fileExistsDialog == null)
        {
            fileExistsDialog = FileExistsFragment.newInstance(fileName);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.unrar_fragment_container, fileExistsDialog,
                    fileExistsDialog.getClass().getSimpleName());

            // add to back stack - (adding a tag name)
            fragmentTransaction.addToBackStack(FileExistsFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * ExtractionCallback interface implementation to display any errors that occurred
     * during the extraction process
     * @param message the error to be displayed
     * @param errorCount the number of errors so far
     */
    @Override
    public void onError(final String message, final int errorCount)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ExtractProgressFragment progressFragment = (ExtractProgressFragment)fragmentManager
                        .findFragmentByTag(ExtractProgressFragment.class.getSimpleName());

                if (progressFragment != null)
                    progressFragment.setError(message, errorCount);
            }
        });
    }

    /**
     * ExtractionCallback interface implementation to update the progress of a given File currently
     * being extracted.
     * @param filename the currently extracting file's name
     * @param progressUpdate the value passed on to the progress fragment
     */
    @Override
    public void onExtractProgress(final String filename, final int progressUpdate)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ExtractProgressFragment progressFragment = (ExtractProgressFragment)fragmentManager
                        .findFragmentByTag(ExtractProgressFragment.class.getSimpleName());

                if (progressFragment != null)
                    progressFragment.updateExtractProgress(filename, progressUpdate);
            }
        });
    }

    /**
     * ExtractionCallback interface implementation to show the progress for a given
     * archive and destination
     * @param archiveName the currently extracting archive's name
     * @param destName the filepath to the file's currently extracting destination
     */
    @Override
    public void onExtractionStarted(final String archiveName, final String destName)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgressFragment(archiveName, destName);
            }
        });
    }

    /**
     * ExtractionCallback interface implementation to finish the extraction process
     * @param cancelled whether the extraction was cancelled
     * @param elapsedTime the elapsed time of the extraction process
     */
    @Override
    public void onComplete(final boolean cancelled, final long elapsedTime)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ExtractProgressFragment extractProgress = (ExtractProgressFragment)fragmentManager
                        .findFragmentByTag(ExtractProgressFragment.class.getSimpleName());

                if (extractProgress != null)
                    extractProgress.showCompletion(cancelled, elapsedTime);
            }
        });
    }

    /**
     * Shows the {@link NextVolumeFragment} for the given volume, unless it is already shown
     * @param volName the volume name passed to the fragment
     */
    public void showNextVolumeFragment(final String volName)
    {
        // Same tag check as showFileExistsFragment, so only one volume prompt is ever stacked.
        FragmentManager fragmentManager = getSupportFragmentManager();
        NextVolumeFragment volumeFragment = (NextVolumeFragment)fragmentManager
                        .findFragmentByTag(NextVolumeFragment.class.getSimpleName());

        if (volumeFragment == null)
        {
            volumeFragment = NextVolumeFragment.newInstance(volName);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.unrar_fragment_container, volumeFragment,
                    volumeFragment.getClass().getSimpleName());

            // add to back stack - (adding a tag name)
            fragmentTransaction.addToBackStack(NextVolumeFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Displays the progress of the current extraction process.
     * @param archiveName filepath to the archive being extracted
     * @param destName filepath to the destination of the archive's contents
     */
    public void showProgressFragment(final String archiveName, final String destName)
    {
        // Shared by onExtractionStarted and reconnection; an existing progress fragment is kept, not
        // recreated.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ExtractProgressFragment progressFragment = (ExtractProgressFragment)
                fragmentManager.findFragmentByTag(ExtractProgressFragment.class.getSimpleName());

        if (progressFragment == null)
        {
            progressFragment = ExtractProgressFragment.newInstance(archiveName, destName);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.unrar_fragment_container, progressFragment,
                    progressFragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(ExtractProgressFragment.class.getSimpleName());
            fragmentTransaction.commit();
            // The service's next updates are already queued behind this: they need the fragment now.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Sets the cancellation flag in the {@link SimpleUnrarService}
     * @param cancel the value of the cancellation flag
     */
    public void setExtractionCancelled(boolean cancel)
    {
        // Ignored while no service is bound.
        if (service != null)
            service.setCancelled(cancel);
    }

    /**
     * Passes the user's answer to a prompt to the {@link SimpleUnrarService}
     * @param answer an integer identifying the answer
     */
    public void respondToPrompt(final int answer)
    {
        // Ignored while no service is bound, so an answer given then is lost.
        if (service != null)
            service.respondToPrompt(answer);
    }

    /**
     * Provides the extraction password to the {@link SimpleUnrarService}
     * @param pwd the user-entered password for a given protected file
     */
    public void submitPassword(final String pwd)
    {
        // Ignored while no service is bound.
        if (service != null)
            service.submitPassword(pwd);
    }

    /**
     * Shows the {@link PasswordDialogFragment}, unless it is already shown
     * @param fileName the file that needs the password, or null for the whole archive
     * @param archivePath the archive passed to the fragment
     */
    public void showPasswordFragment(final String fileName, final String archivePath)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PasswordDialogFragment confirmDialog = (PasswordDialogFragment) fragmentManager
                .findFragmentByTag(PasswordDialogFragment.class.getSimpleName());

        if (confirmDialog == null)
        {
            confirmDialog = PasswordDialogFragment.newInstance(fileName, archivePath);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.unrar_fragment_container, confirmDialog,
                    confirmDialog.getClass().getSimpleName());

            fragmentTransaction.addToBackStack(PasswordDialogFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Passes the given path to the {@link SimpleUnrarService}
     * @param volumePath the path handed to the service
     */
    public void setNextVolumePath(final String volumePath)
    {
        // Ignored while no service is bound.
        if (service != null)
            service.submitVolume(volumePath);
    }

    /**
     * Calls {@link SimpleUnrarService#cancel()} on the bound service
     */
    public void cancelExtraction()
    {
        if (service != null)
            service.cancel();
    }

    /**
     * Gets the service's pending request, or 0 when no service is bound.
     */
    public int getPendingRequest()
    {
        // Returns 0 when unbound, which differs from the -1 "nothing pending" value handled in
        // handleServiceAction.
        return service != null ? service.getPendingRequest()
                : 0;
    }

    /**
     * Handles the back-pressed event in this activity
     */
    @Override
    public void onBackPressed()
    {
        // While a task runs, back finishes the activity instead of popping the fragment back
        // stack. The progress screen is rebuilt from the service on the next bind if the task is
        // still running.
        if (service != null && service.isTaskRunning())
        {
            finish();
            return;
        }

        super.onBackPressed();
    }

    /**
     *  handle any Views that have the OnClickListener set
     * @param view the View that has been selected in the current Context
     */
    @Override
    public void onClick(final View view)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        UnrarFragment unrarFragment = (UnrarFragment)fragmentManager.findFragmentByTag(UnrarFragment.class.getSimpleName());

        if (unrarFragment != null)
            unrarFragment.lockDestField();
    }

    /**
     * Initialization of this Activity class: applies theme and language, and adds the
     * {@link UnrarFragment} to the main fragment container
     * @param savedInstanceState the saved state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme goes before super.onCreate. The language goes after it but before
        // setContentView, so the layout's strings use the chosen locale.
        int themeResId = SettingsActivity.getThemeResId(this);
        setTheme(themeResId);

        super.onCreate(savedInstanceState);

        SettingsActivity.applyLanguage(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View mainLayout = inflater.inflate(R.layout.simple_unrar_activity, null);
        setContentView(mainLayout);

        // Touches on the root layout lock the destination field through onTouch.
        mainLayout.setOnTouchListener(SimpleUnrarActivity.this);

        // Get tracker.
        ((SimpleUnrarApplication) getApplication()).getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);

        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing this hidden platform field makes the device report no permanent menu key.
            // Any failure, such as the field not existing, is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        UnrarFragment unrarFragment = (UnrarFragment)fragmentManager
                    .findFragmentByTag(UnrarFragment.class.getSimpleName());


        // Only added on first creation. After recreation the fragment manager restores the tagged
        // fragment, and adding it again would create a second copy.
        if (unrarFragment == null)
        {
            unrarFragment = new UnrarFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.unrar_fragment_container, unrarFragment,
                    unrarFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        }

        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        if (!adView.getAdUnitId().equals("ca-app-pub-0000000000000000/0000000000"))
            throw new NullPointerException();

        adView.loadAd(adRequest);

        if (!getPackageName().equals("com.example.unrar"))
            throw new NullPointerException();
    }

    /**
     * Releases the advertising view and deletes the temporary directory's files
     * on a background thread.
     */
    @Override
    protected void onDestroy()
    {
        if (adView != null)
            adView.destroy();

        // Files are deleted on a background thread to keep onDestroy from blocking; the temporary
        // directory itself is kept.
        final File tempDir = new File(UnrarUtils.getTempDir(this));
        if (tempDir.exists())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    deleteRecursively(tempDir);
                }
            }).start();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Must stay paired with bindService in onResume. Clearing the listener stops the service
        // from calling back into a paused activity.
        unbindService(serviceConnection);
        if (service != null)
        {
            service.clearListener();
            service = null;
        }

        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (adView != null)
            adView.resume();

        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected then
        // restores any running task's UI.
        bindService(new Intent(this, SimpleUnrarService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Locks the {@link UnrarFragment}'s destination field if the fragment is shown
     * @param view the View that has been touched
     * @param motionEvent the motion event that is being dispatched
     * @return always false, so the event is not consumed
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Returns false so the touch is not consumed and the views still receive it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        UnrarFragment unrarFragment = (UnrarFragment)fragmentManager
                .findFragmentByTag(UnrarFragment.class.getSimpleName());

        if (unrarFragment != null)
            unrarFragment.lockDestField();

        return false;
    }
}
