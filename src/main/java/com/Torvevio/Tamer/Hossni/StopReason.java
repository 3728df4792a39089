/*
 * Why a PlaylistStore load stops; CANCELLED makes load return early.
 */
package com.Torvevio.Tamer.Hossni;

public enum StopReason {
    CANCELLED
}
