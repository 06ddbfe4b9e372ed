/*
 * At process start, plants a ReleaseTree so that later Timber calls anywhere in the app go to it.
 */
package ua.zt.peha84.rtomaker;

import android.app.Application;

import timber.log.Timber;

import ua.zt.peha84.rtomaker.timber.ReleaseTree;

public class ApplicationRTOMaker extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any tree is planted, so Timber has no tree to pass this message to.
        Timber.d("App created");
        Timber.plant(new ReleaseTree());
    }
}
