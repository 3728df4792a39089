package com.Torvevio.Tamer.Hossni;

/** MANUAL: next asked for by the user; AUTOMATIC: end of a track (honours RepeatMode.ONE_TRACK). */
public enum AdvanceMode {
    /**
     * The prev and next buttons call moveToNext with MANUAL.
     */
    MANUAL, AUTOMATIC
}
