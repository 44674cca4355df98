package com.obrorio.android;

/** The caller's face of an event: the parent that an Event hands to its status listener. */
public interface ObrorioEvent {
}
