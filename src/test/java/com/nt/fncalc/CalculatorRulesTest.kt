/*
 * Checks handleInput and evaluateExpression directly, without any UI: how keys extend the entry
 * and how results are formatted.
 */
package com.nt.fncalc

import com.nt.fncalc.ui.evaluateExpression
import com.nt.fncalc.ui.handleInput
import org.junit.Assert.assertEquals
import org.junit.Test

// The rules of handleInput and evaluateExpression that the calculator's keys rest on.
class CalculatorRulesTest {
    @Test
    fun firstKeyReplacesZeroLaterKeysAppend() {
        assertEquals("5", handleInput("5", "0"))
        assertEquals("5+", handleInput("+", "5"))
    }

    @Test
    fun fractionsRoundHalfEvenToTwoPlaces() {
        // 1/8 = 0.125 rounds half-even to 0.12 because 2 is even, and 10/4 = 2.5 is padded to
        // 2.50.
        assertEquals("0.12", evaluateExpression("1/8"))
        assertEquals("2.50", evaluateExpression("10/4"))
    }

    @Test
    fun wholeResultsHaveNoDecimals() {
        assertEquals("5", evaluateExpression("2.5*2"))
        // 10^12 is printed in full, with no exponent.
        assertEquals("1000000000000", evaluateExpression("1000000*1000000"))
    }

    @Test
    fun invalidExpressionsGiveError() {
        assertEquals("Error", evaluateExpression("1/0"))
        assertEquals("Error", evaluateExpression("(0-1)^0.5")) // NaN
    }
}
