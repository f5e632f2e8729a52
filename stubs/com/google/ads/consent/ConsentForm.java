// Stand-in for the consent SDK's form (an ad service that no registry serves): it knows its
// listener, and showing it tells the listener that the form opened.
package com.google.ads.consent;

public class ConsentForm {

    private final ConsentFormListener listener;

    public ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void show() {
        listener.onConsentFormOpened();
    }
}
