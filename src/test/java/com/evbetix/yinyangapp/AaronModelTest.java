/*
 * Checks that AaronModel gives the same lunar phase, 25 within 1e-3, at 5400 and at two
 * LUNAR_PERIOD_DEGREES below it.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AaronModelTest {

    @Test
    public void lunarPhaseBeforeTheStartRepeatsEachPeriod() {
        AaronModel model = new AaronModel();
        assertEquals(25, model.getLunarPhase(5400), 1e-3);
        assertEquals(25, model.getLunarPhase(5400 - 2 * AaronModel.LUNAR_PERIOD_DEGREES), 1e-3);
    }
}
