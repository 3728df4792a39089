package com.Torvevio.Tamer.Hossni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {

    /**
     * The returned dialog is not shown yet; the caller decides when to call show on it.
     */
    static AlertDialog createAboutDialog(Context ctx) {
        String appName = ctx.getString(R.string.app_name);
        String title = ctx.getString(R.string.about_dialog_title, appName);

        // The same themed context feeds both the inflater and the builder, so the custom view and
        // the dialog frame share one style.
        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(ctx, R.style.AboutDialog);

        View dialogView = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView versionView = (TextView) dialogView.findViewById(R.id.app_version);
        if (versionView != null) {
            // Resolves to an empty string when the package lookup fails, so the row still renders
            // with a blank version.
            String version = getAppVersion(ctx);
            versionView.setText(Html.fromHtml(
                    ctx.getString(R.string.about_dialog_app_version, version)));
        }

        TextView devView = (TextView) dialogView.findViewById(R.id.app_developer);
        if (devView != null) {
            // The developer name is wrapped in bold tags before formatting, and Html.fromHtml
            // turns those tags into styled text; the row is made visible whatever the layout's
            // default is.
            devView.setText(Html.fromHtml(
                    ctx.getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>")));
            devView.setVisibility(View.VISIBLE);
        }

        TextView buildView = (TextView) dialogView.findViewById(R.id.build_version);
        if (buildView != null) {
            buildView.setText(
                    ctx.getString(R.string.about_dialog_build_version, "4.6.0/332"));
        }

        TextView copyrightView = (TextView) dialogView.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(
                    ctx.getString(R.string.about_dialog_copyright, "2016"));
        }

        View separator = dialogView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // This view, the three after it and the notice below are all set to GONE, so they take no
        // space in the dialog.
        View andromoSection = dialogView.findViewById(R.id.about_andromo);
        if (andromoSection != null) {
            andromoSection.setVisibility(View.GONE);
        }

        View logoView = dialogView.findViewById(R.id.andromo_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }

        View bannerView = dialogView.findViewById(R.id.andromo_banner);
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }

        TextView customText = (TextView) dialogView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        AnalyticsTracker.isEnabled();

        View analyticsNotice = dialogView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // A null click listener on OK still closes the dialog, because AlertDialog buttons dismiss
        // it by default.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    private static String getAppVersion(Context ctx) {
        String version = "";
        try {
            android.content.pm.PackageInfo pkgInfo =
                    ctx.getPackageManager().getPackageInfo(
                            ctx.getPackageName(), PackageManager.GET_META_DATA);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }
}
