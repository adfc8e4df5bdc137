/*
 * Declares what an activity exposes through this library: a support action bar, menu inflation and
 * invalidation, action-mode start and finish notifications, and progress-bar controls, plus
 * options-menu callbacks.
 */
package com.actionbarsherlock.app;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public interface SherlockActivityBase {
    abstract void onActionModeFinished(ActionMode mode);

    abstract void onActionModeStarted(ActionMode mode);

    abstract ActionMode startActionMode(ActionMode.Callback callback);

    abstract ActionBar getSupportActionBar();

    abstract void supportInvalidateOptionsMenu();

    abstract MenuInflater getSupportMenuInflater();

    abstract void setSupportProgressBarIndeterminateVisibility(boolean visible);

    abstract void setSupportProgressBarIndeterminate(boolean indeterminate);

    abstract void setSupportProgress(int progress);

    abstract void setSupportSecondaryProgress(int secondaryProgress);

    abstract void setSupportProgressBarVisibility(boolean visible);

    abstract void invalidateOptionsMenu();

    /**
     * These callbacks take this package's Menu and MenuItem types rather than the platform's.
     */
    abstract boolean onCreateOptionsMenu(Menu menu);

    abstract boolean onPrepareOptionsMenu(Menu menu);

    abstract boolean onOptionsItemSelected(MenuItem item);
}
