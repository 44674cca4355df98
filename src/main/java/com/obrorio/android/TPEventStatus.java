package com.obrorio.android;

/** What an event reports to its status listener: whether it has offers to show. */
public enum TPEventStatus {
    /**
     * Only two states; a new one changes every listener that switches on it.
     */
    HAS_OFFERS, NO_OFFERS
}
