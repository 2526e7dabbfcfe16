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
        h interstitial = new h(RuntimeEnvironment.getApplication());
        interstitial.a("unit-1");
        try {
            interstitial.a("unit-2");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("The ad unit ID can only be set once on InterstitialAd.", e.getMessage());
        }

        c_2 request = new c_2(new c_2.a_2(), (byte) 0);
        interstitial.a(request);
        assertEquals("unit-1", interstitial.a.e.adUnitId);
        assertSame(request.b, interstitial.a.e.loaded.a);
        assertSame(request.b.i, interstitial.a.a.a);
        assertTrue(request.b.i.a.contains(c_2.a));

        int shows = interstitial.a.e.shows;
        interstitial.a();
        assertEquals(shows + 1, interstitial.a.e.shows);
    }
}
