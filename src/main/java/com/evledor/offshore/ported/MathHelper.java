/*
 * Numeric helpers for remainders and rounding. remainder works in BigDecimal on the decimal forms
 * of its arguments, mod shifts Java's % result to take the divisor's sign, and roundToPlaces
 * rounds half up at a given scale.
 */
package com.evledor.offshore.ported;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathHelper {
    public static final String TAG = "d";

    public static double ceil( double d ) {
        return Math.ceil( d );
    }

    public static double remainder( double x, double y ) {
        // NOTE: use of x % y usually gives unexpected results, so BigDecimal is used instead

        boolean divisible = false;
        // valueOf goes through Double.toString, so 0.3 and 0.1 stay exact decimals and give a
        // remainder of 0.0, where 0.3 % 0.1 gives 0.09999999999999998.
        BigDecimal nX = BigDecimal.valueOf( x );
        BigDecimal nY = BigDecimal.valueOf( y );
        BigDecimal nRemainder = nX.remainder( nY );
        BigDecimal nZeroish = BigDecimal.valueOf( 0.0 );
        divisible = nRemainder.equals( nZeroish );

        StringBuilder dbg = new StringBuilder();
        dbg.append(  "remainder = " + nRemainder + "; divisible = " + divisible );

        // return remainder.
        return nRemainder.doubleValue();
    }

    /**
     * x modulo y with the sign of y, so mod(-10, 360) is 350.
     */
    public static double mod( double x, double y ) {
        double r = x % y;
        // Only a nonzero r whose sign differs from y's is shifted: mod(10, -360) gives r = 10,
        // then 10 + -360 = -350.
        return (r != 0 && (r < 0) != (y < 0)) ? r + y : r;
    }

    public static long roundToLong( double a ) {
        return Math.round( a );
    }

    public static double roundToPlaces( double a, int places ) {
        if ( 0 > places )
            throw new IllegalArgumentException( "CMath.round -- 'places' can't be negative" );

        if ( Double.isNaN( a ) )
            throw new IllegalArgumentException( "CMath.round -- value is 'NaN'!" );

        // new BigDecimal(double) keeps the exact binary value, so 2.675 at 2 places becomes 2.67,
        // and infinities throw NumberFormatException.
        BigDecimal bd = new BigDecimal( a );
        bd = bd.setScale( places, RoundingMode.HALF_UP );

        return bd.doubleValue();
    }
}
