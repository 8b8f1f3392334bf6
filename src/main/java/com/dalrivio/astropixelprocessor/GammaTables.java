/*
 * Builds two 65536-entry tables that map each 16-bit sample to a curved 16-bit output. One has a
 * linear toe below a threshold and a power segment above it; the other is a pure power curve. Both
 * static fields stay null until init runs.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.image.ShortLookupTable;

public final class GammaTables {
    private static ShortLookupTable srgbTable;
    private static ShortLookupTable gammaTable;

    public void init(){
        srgbTable = buildSrgbTable();
        gammaTable = buildGammaTable();
    }

    private ShortLookupTable buildSrgbTable() {
        final short[] t = new short[65536];
        /* sRGB-style curve for 16 bit: linear segment below the threshold, power curve above it */
        final double da = 0.00304;
        for (int i = 0; i < 65536; i++) {
            double y = i/65535.0;
            if (y <= da) y *= 12.92;
            else if (y > da) y = power(y, 0.4166666666666667) * 1.055 - 0.055;
            // The short cast keeps the low 16 bits, and ShortLookupTable reads entries as
            // unsigned, so values above 32767 survive.
            t[i] = (short) (y*65535.0);
        }
        return new ShortLookupTable(0,t);
    }

    /* For 16-bit gamma LUT 65536 = 2^16*/
    private ShortLookupTable buildGammaTable() {
        final short[] t = new short[65536];
        double g = 0.454706;
        for (int i = 0; i < 65536; i++) {
            double a = i/65535.0;
            a = power(a,g);
            t[i] = (short) (a*65535.0);
        }
        return new ShortLookupTable(0,t);
    }

    private static double power(double base, double exponent) {
        // A base of 0 gives a log of negative infinity, so this returns 0 for any positive
        // exponent.
        return Math.exp(Math.log(base)*exponent);
    }

}
