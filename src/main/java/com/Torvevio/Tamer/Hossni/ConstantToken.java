/*
 * Instances can only be made inside this package, through the byte constructor, which ignores its
 * argument.
 */
package com.Torvevio.Tamer.Hossni;

public final class ConstantToken
{

    private ConstantToken() {
        // disallow instantiation
    }

    ConstantToken(byte unused) {
        this();
    }
}
