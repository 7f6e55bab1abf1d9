/*
 * Lists the status values that the playback API returns and places under `WVStatusKey` in its
 * events. `fromCode` turns an integer code from the native layer into one of them.
 */
package com.ralrivel.drmapi.android;

public enum WVStatus
{
    /**
     * The only success value. `WVPlayback` returns it once a task is dispatched, before that
     * task's own result is known.
     */
    OK,
    NotInitialized,
    AlreadyInitialized,
    CantConnectToMediaServer,
    BadMedia,
    CantConnectToDrmServer,
    NotLicensed,
    LicenseDenied,
    LostConnection,
    LicenseExpired,
    AssetExpired,
    NotLicensedByRegion,
    LicenseRequestLimitReached,
    BadURL,
    FileNotPresent,
    NotRegistered,
    AlreadyRegistered,
    NotPlaying,
    AlreadyPlaying,
    FileSystemError,
    AssetDBWasCorrupted,
    ClockTamperDetected,
    MandatorySettingAbsent,
    SystemCallError,
    OutOfMemoryError,
    TamperDetected,
    PendingServerNotification,
    HardwareIDAbsent,
    OutOfRange,
    HeartbeatError;

    /**
     * Codes 0 to 29 map to the constants in the order they are declared, counting from `OK` at 0.
     * For example, 6 gives `NotLicensed` and 19 gives `FileSystemError`.
     */
    public static WVStatus fromCode(int code)
    {
        // Every branch, the `default` included, assigns `retval`, so the result is never null.
        WVStatus retval = null;
        switch(code)
        {
            // Each case number equals the ordinal of the constant it returns. A constant added to
            // the enum needs a matching case here, or its code falls to `default`.
            case 0:
                retval = WVStatus.OK;
                break;
            case 1:
                retval = WVStatus.NotInitialized;
                break;
            case 2:
                retval = WVStatus.AlreadyInitialized;
                break;
            case 3:
                retval = WVStatus.CantConnectToMediaServer;
                break;
            case 4:
                retval = WVStatus.BadMedia;
                break;
            case 5:
                retval = WVStatus.CantConnectToDrmServer;
                break;
            case 6:
                retval = WVStatus.NotLicensed;
                break;
            case 7:
                retval = WVStatus.LicenseDenied;
                break;
            case 8:
                retval = WVStatus.LostConnection;
                break;
            case 9:
                retval = WVStatus.LicenseExpired;
                break;
            case 10:
                retval = WVStatus.AssetExpired;
                break;
            case 11:
                retval = WVStatus.NotLicensedByRegion;
                break;
            case 12:
                retval = WVStatus.LicenseRequestLimitReached;
                break;
            case 13:
                retval = WVStatus.BadURL;
                break;
            case 14:
                retval = WVStatus.FileNotPresent;
                break;
            case 15:
                retval = WVStatus.NotRegistered;
                break;
            case 16:
                retval = WVStatus.AlreadyRegistered;
                break;
            case 17:
                retval = WVStatus.NotPlaying;
                break;
            case 18:
                retval = WVStatus.AlreadyPlaying;
                break;
            case 19:
                retval = WVStatus.FileSystemError;
                break;
            case 20:
                retval = WVStatus.AssetDBWasCorrupted;
                break;
            case 21:
                retval = WVStatus.ClockTamperDetected;
                break;
            case 22:
                retval = WVStatus.MandatorySettingAbsent;
                break;
            case 23:
                retval = WVStatus.SystemCallError;
                break;
            case 24:
                retval = WVStatus.OutOfMemoryError;
                break;
            case 25:
                retval = WVStatus.TamperDetected;
                break;
            case 26:
                retval = WVStatus.PendingServerNotification;
                break;
            case 27:
                retval = WVStatus.HardwareIDAbsent;
                break;
            case 28:
                retval = WVStatus.OutOfRange;
                break;
            case 29:
                retval = WVStatus.HeartbeatError;
                break;
            default:
                retval = WVStatus.NotLicensedByRegion;
		        break;
        }
        return retval;
    }
}
