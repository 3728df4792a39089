/*
 * Play order modes: SEQUENTIAL keeps array order, SHUFFLE makes the builder randomise it.
 */
package com.Torvevio.Tamer.Hossni;

public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
