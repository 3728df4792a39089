package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Performs launches of activities.
 */
public final class ActivityLauncher
{

    /**
     * Launches an {@link android.app.Intent Intent} given a calling activity.
     *
     * @param activity     The activity to launch the intent.
     * @param intent       The intent to execute.
     */
    public static void launchIntent(Activity activity, Intent intent)
    {

        // The launch is handed to LifecycleTracker, so the activity starts when the tracker runs
        // the action, not necessarily right away.
        LifecycleTracker.prepare();
        LifecycleTracker.runWhenReady(activity, new StartActivityAction(activity, intent));
    }

    /**
     * Launches a class of this package given its simple name. An {@link android.app.Activity Activity} is started
     * with an intent; any other class is instantiated and its {@code runIntent} methods are invoked.
     *
     * @param activity     The calling activity.
     * @param className    The class name relative to the package name.
     * @param payload 	   A name for the activity, used only in the error message.
     */
    public static void launchActivityByName(final Activity activity, final String className, String payload)
    {
        // The simple name is resolved against the application's package name. For example, "Foo"
        // in package "a.b" becomes "a.b.Foo".
        final String classToLaunch = activity.getPackageName() + "." + className;

        try {

            Class<?> clazz;
            Class<Activity> activityClazz = Activity.class;
            clazz = Class.forName(classToLaunch);

            // Activity subclasses are started through an intent. Any other class is instantiated
            // and driven through its runIntent methods.
            if (activityClazz.isAssignableFrom(clazz)) {
                Intent intent = new Intent(activity, clazz);

                // CLEAR_TOP brings an existing instance of the target to the front and closes the
                // activities above it, instead of stacking a duplicate.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                LifecycleTracker.prepare();
                LifecycleTracker.runWhenReady(activity, new StartActivityAction(activity, intent));

            } else {
                Object instance;

                // newInstance needs an accessible no-argument constructor. Otherwise the
                // instantiation or access exception below is caught and the launch does nothing.
                instance = clazz.newInstance();

                // Only methods declared on the class itself are searched, not inherited ones.
                // Every method named runIntent is called with the activity.
                for (Method method: clazz.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, activity);
                        } catch (final InvocationTargetException exception) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class name ends the launch after this message is logged.
            String message =
                    "Unknown class '" + classToLaunch + "' for '" + payload
                            + "' activity.";
            Log.e("ActivityLauncher", message, e);

        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }

}
