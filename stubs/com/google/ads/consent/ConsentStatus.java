// Stand-in for the consent SDK's statuses (an ad service that no registry serves); the engine
// receives their ordinal.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
