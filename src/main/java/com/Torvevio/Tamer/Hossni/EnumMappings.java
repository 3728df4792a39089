/*
 * Holds four static int arrays, one per enum, each indexed by a constant's ordinal and holding a
 * case number that starts at 1. Constants not listed, or absent at run time, keep 0. All arrays
 * are filled once in the static initializer when the class is first used.
 */
package com.Torvevio.Tamer.Hossni;

// Ordinal lookup tables used by switch statements over these enums.
final class EnumMappings {
    /**
     * Sized from PlaylistMode.values() despite its field name, so every PlaylistMode ordinal is a
     * valid index.
     */
    static final int[] $SwitchMap$com$Torvevio$Tamer$Hossni$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$Torvevio$Tamer$Hossni$PlaylistError;
    static final int[] $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState;
    static final int[] $SwitchMap$com$Torvevio$Tamer$Hossni$RepeatMode;

    static {
        try {
            // Each store sits in its own try, so a NoSuchFieldError for one constant leaves that
            // slot 0 while the others are still filled.
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Example: if SHUFFLE has ordinal 1, index 1 holds 2.
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Each remaining array is allocated just before its stores; filling it first would throw
        // NullPointerException.
        $SwitchMap$com$Torvevio$Tamer$Hossni$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState = new int[PlayerState.values().length];
        try {
            // Preparing, Stopped, Playing and Paused map to 1 through 4, in that order.
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$Torvevio$Tamer$Hossni$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$Torvevio$Tamer$Hossni$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
