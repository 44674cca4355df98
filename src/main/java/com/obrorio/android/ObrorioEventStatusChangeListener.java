package com.obrorio.android;

/** Told on the main thread when an event's status changes. */
public interface ObrorioEventStatusChangeListener {
    /**
     * The event is the caller-facing ObrorioEvent, not the internal Event.
     */
    void statusChanged(ObrorioEvent event, TPEventStatus status);
}
