/*
 * Forwards consent-form callbacks to a named Unity game object through UnitySendMessage, using
 * each callback's name as the message method. consentForm must be assigned before loading
 * completes.
 */
package com.google.ads.consent;

import com.unity3d.player.UnityPlayer;

public class DerivedConsentFormListener extends ConsentFormListener
{
    private String gameObject;
    public ConsentForm consentForm;
    
    public DerivedConsentFormListener(final String gameObject) {
        this.gameObject = gameObject;
    }
    
    @Override
    public void onConsentFormLoaded() {
        // A null consentForm here throws before Unity is notified.
        consentForm.show();
        UnityPlayer.UnitySendMessage(gameObject, "onConsentFormLoaded", "");
    }
    
    @Override
    public void onConsentFormError(final String reason) {
        UnityPlayer.UnitySendMessage(gameObject, "onConsentFormError", reason);
    }
    
    @Override
    public void onConsentFormOpened() {
        UnityPlayer.UnitySendMessage(gameObject, "onConsentFormOpened", "");
    }
    
    @Override
    public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
        // The payload is the status ordinal followed by Y or N, so ordinal 1 with true gives "1Y";
        // a null userPrefersAdFree throws on unboxing.
        UnityPlayer.UnitySendMessage(gameObject, "onConsentFormClosed", consentStatus.ordinal() + (userPrefersAdFree ? "Y" : "N"));
    }
}
