/*
 * Checks that an interstitial's ad unit ID can be set only once, a second setAdUnitId throwing
 * IllegalStateException with a fixed message, and that loading and then showing the ad update the
 * state reached through its fields.
 */
package com.google.android.gms.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void unitIdIsSetOnceThenTheAdLoadsAndShows() {
        InterstitialAd interstitial = new InterstitialAd(RuntimeEnvironment.getApplication());
        interstitial.setAdUnitId("unit-1");
        try {
            interstitial.setAdUnitId("unit-2");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("The ad unit ID can only be set once on InterstitialAd.", e.getMessage());
        }

        // The request is built from a fresh builder with a zero byte as the second argument.
        AdRequest request = new AdRequest(new AdRequest.Builder(), (byte) 0);
        interstitial.loadAd(request);
        assertEquals("unit-1", interstitial.a.e.adUnitId);
        assertSame(request.b, interstitial.a.e.loaded.a);
        assertSame(request.b.i, interstitial.a.a.a);
        assertTrue(request.b.i.a.contains(AdRequest.a));

        // The count is read before show so the check holds whatever the starting value.
        int shows = interstitial.a.e.shows;
        interstitial.show();
        assertEquals(shows + 1, interstitial.a.e.shows);
    }
}
