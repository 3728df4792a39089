package com.Torvevio.Tamer.Hossni;

/**
 * Holds the shared {@link ConstantToken} instance.
 */
final class ConstantHolder
{
    /**
     * The single shared instance, created once when the class is loaded.
     */
    public static final ConstantToken token = new ConstantToken((byte) 0);
}
