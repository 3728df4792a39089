package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

// Action bar and options menu glue shared by the player screens.
final class ActivityUtils {
    // The only player type; every PLAYER_TYPE extra is 0.
    static int getDefaultPlayerType(Context context) {
        return 0;
    }

    /**
     * Only the home-as-up flag is always applied. A null background leaves the bar's current
     * drawable as it is.
     */
    static void configureActionBar(ActionBar actionBar, boolean homeAsUp, Drawable background) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
        }
    }

    /**
     * playerType is not read, so every type gets the activity's own title.
     */
    static void applyPlayerType(Activity activity, ActionBar actionBar, int playerType) {
        actionBar.setTitle(activity.getTitle());
    }

    // The single player type has nothing of its own to show on the bar.
    static void updateActionBar(ActionBar actionBar, int playerType) {
    }

    // The About item of default_options_menu opens the About dialog (dialog id 0).
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        // Any item other than About is reported as not handled.
        return false;
    }

    /**
     * playerType is not read; every type is named after the app.
     */
    static String getPlayerName(Context context, int playerType) {
        return context.getString(R.string.app_name);
    }
}
