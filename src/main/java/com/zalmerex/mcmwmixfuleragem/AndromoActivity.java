package com.zalmerex.mcmwmixfuleragem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every screen: sets its layout and toolbar, and navigates up to its parent.
 */
public abstract class AndromoActivity extends Activity {
    /** Tells whether one of a screen's parent classes is in the app. */
    public static class ParentChecker {
        /**
         * The theme argument is not read. A screen counts as reachable only when one of its listed
         * parent class names loads.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Tries the names in array order and returns the first class that loads. Returns null when the
     * array is empty or no name loads.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the toolbar lookup, or findViewById finds no toolbar. The
        // up arrow is shown only when a parent class can be loaded.
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if ((toolbar != null) && (isToolbarEnabled())) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting to the decor view runs the ad load on a later loop pass, after a subclass's own
        // onCreate has returned.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** The toolbar's colors go to the screen once its own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // -1 for the accent tells onToolbarSwatchReady that the theme gives none.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Gets the toolbar's colors, -1 for one it has none of. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Loads ads once the screen is shown. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button navigates. CLEAR_TOP brings back an existing parent instance
        // instead of stacking a new one, and this screen then finishes.
        Class<?> parent = (item.getItemId() == android.R.id.home) && isParentReachable() ? parentClass(this) : null;
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses hand over retained state through onRetainCustomNonConfigurationInstance
     * instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
