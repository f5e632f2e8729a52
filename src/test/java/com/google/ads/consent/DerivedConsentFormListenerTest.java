/*
 * Tests that the consent form listener forwards each form callback to the engine under the game
 * object name it was built with.
 */
package com.google.ads.consent;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DerivedConsentFormListenerTest {

    private static List<String> messages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void formEventsReachTheEngine() {
        DerivedConsentFormListener listener = new DerivedConsentFormListener("consent");
        // With a form attached, a loaded form is shown, so onConsentFormOpened reaches the engine
        // before onConsentFormLoaded.
        listener.consentForm = new ConsentForm(listener);

        listener.onConsentFormLoaded();
        listener.onConsentFormError("no network");
        // Closed sends the status ordinal followed by Y or N: PERSONALIZED is ordinal 2, and true
        // gives 2Y.
        listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, true);

        assertEquals(List.of("consent.onConsentFormOpened()", "consent.onConsentFormLoaded()",
                "consent.onConsentFormError(no network)", "consent.onConsentFormClosed(2Y)"), messages());
    }

    @Test
    public void closedSendsTheStatusOrdinalAndN() {
        // Without a form attached, closing still reports: NON_PERSONALIZED is ordinal 1, and false
        // gives N.
        new DerivedConsentFormListener("consent").onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
        assertEquals(List.of("consent.onConsentFormClosed(1N)"), messages());
    }
}
