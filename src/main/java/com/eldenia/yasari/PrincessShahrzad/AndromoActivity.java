package com.eldenia.yasari.PrincessShahrzad;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the content view, shows the framework action bar with
 * the screen title and the up arrow, and reports the theme's toolbar colours.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (relative to the package) of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called once the content is built; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int iconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read. getActionBar is null when
        // the theme has no action bar, and then the up arrow and visibility are left alone.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            if (isToolbarEnabled()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /** The subclass's onCreate has inflated its views by now, so the swatch can colour them. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A styleId of 0 means the theme sets no toolbar_theme. No style is read then, and the
        // icon colour passed on is -1.
        int styleId = ThemeUtils.resolveStyleAttr(this, R.attr.toolbar_theme);
        int iconColor = styleId != 0 ? ThemeUtils.themeIconColor(ThemeUtils.obtainStyle(this, styleId)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), iconColor);
    }

    /** Sets the screen title, which the action bar shows. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Shows the options menu the subclass has filled. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        // Always returns true; the inflater, the menu and addCommonItems are not used.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, returning to whatever started it, and only when a parent
        // is reachable. Other items go to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for screens that load their ad after the content. */
    public void onDelayedAdLoad() {
    }

    /**
     * Final, so subclasses keep state through onRetainCustomNonConfigurationInstance instead. Null
     * keeps nothing.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether the up arrow leads somewhere. */
    public static class NavigationHelper {

        /** True when the screen list names a parent screen other than this activity. */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Returns true at the first name that is not this class. An empty array, or one naming
            // only this class, gives false.
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!(prefix + name).equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
