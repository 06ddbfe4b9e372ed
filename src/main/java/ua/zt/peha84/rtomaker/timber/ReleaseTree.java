package ua.zt.peha84.rtomaker.timber;

import timber.log.Timber;

/**
 * Even errors and their throwables reach no output through this tree.
 */
public class ReleaseTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Release builds drop all log output.
    }
}
