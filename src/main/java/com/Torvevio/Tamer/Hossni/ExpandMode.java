/*
 * Declares AUTOMATIC as the only expand mode constant.
 */
package com.Torvevio.Tamer.Hossni;

public enum ExpandMode {
    AUTOMATIC
}
