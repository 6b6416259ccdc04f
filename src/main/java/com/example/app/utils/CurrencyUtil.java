/*
 * Money helpers that turn both doubles into BigDecimal, combine them exactly and send every result
 * through one rounding step.
 */
package com.example.app.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算: exact decimal arithmetic, rounded half up to 2 decimals.
 */
public class CurrencyUtil {

    private static double round(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double add(double v1, double v2) {
        // valueOf works from the double's shortest decimal text, so 0.1 plus 0.2 sums to exactly
        // 0.3 before rounding.
        return round(BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)));
    }

    public static double sub(double v1, double v2) {
        return round(BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)));
    }

    public static double mul(double v1, double v2) {
        return round(BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)));
    }
}
