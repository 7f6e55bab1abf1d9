package com.ralrivel.drmapi.android;

/**
 * Events the engine reports to its listener.
 */
public enum WVEvent
{
    Initialized,
    InitializeFailed,
    Terminated,
    Playing,
    PlayFailed,
    Stopped,
    LicenseReceived,
    LicenseRequestFailed,
    EndOfList,
    QueryStatus,
    Registered,
    Unregistered,
    SecureStore
}
