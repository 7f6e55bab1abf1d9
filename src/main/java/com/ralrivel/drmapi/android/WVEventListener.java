package com.ralrivel.drmapi.android;

import java.util.HashMap;

/**
 * Receives the engine's events with their attributes.
 */
public interface WVEventListener
{
    WVStatus onEvent(WVEvent event, HashMap<String, Object> attributes);
}
