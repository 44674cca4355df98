package com.obrorio.android.flows;

/** A flow that a FlowRunner runs; made by the caller's FlowFactory. */
public interface Flow {
}
