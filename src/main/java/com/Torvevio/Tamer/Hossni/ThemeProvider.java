package com.Torvevio.Tamer.Hossni;

import android.content.Context;
import android.graphics.drawable.Drawable;

// Resolves a named theme's action bar background; the app ships none, so the theme's own bar stays.
final class ThemeProvider {
    Drawable resolveTheme(Context context, String themeName) {
        // Always null, so callers must keep the default bar on a null drawable.
        return null;
    }
}
