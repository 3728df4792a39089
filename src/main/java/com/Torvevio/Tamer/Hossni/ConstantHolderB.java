package com.Torvevio.Tamer.Hossni;

/**
 * Holds the shared {@link ConstantTokenB} instance.
 */
final class ConstantHolderB
{

    /**
     * The single shared instance, created once when the class is loaded.
     */
    public static final ConstantTokenB token = new ConstantTokenB((byte) 0);
}
