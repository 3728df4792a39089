package com.Torvevio.Tamer.Hossni;

/**
 * A running track-info task, as the screens keep it to cancel it. AsyncTask's cancel(boolean) implements it.
 */
interface AsyncMediaTask
{
    /**
     * onDestroy calls this with true, so a running fetch may be interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
