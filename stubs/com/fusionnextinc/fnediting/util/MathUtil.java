// Stand-in for the editing engine's MathUtil (the engine is not served).
package com.fusionnextinc.fnediting.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {
    /** a / b rounded half up to scale decimals. */
    public static float divide(float a, float b, int scale) {
        return new BigDecimal(a).divide(new BigDecimal(b), scale, RoundingMode.HALF_UP).floatValue();
    }
}
