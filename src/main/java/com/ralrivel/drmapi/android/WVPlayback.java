/*
 * Drives a native DRM engine through one object. `initialize` creates the `DrmContext` and starts
 * a `DrmInitializer` session. Later operations first check that the engine exists and reports
 * `isInitialized()`, then build a `BaseSession` task for it. Each operation has an asynchronous
 * form, which calls `start()` on the task, and a `Synchronous` form, which calls `run()` on the
 * caller's thread. `play` creates a `LocalHostProxy` kept in `playback` and returns its URL.
 * `stop` and `terminate` end that proxy, and `terminate` also drops the engine so that
 * `initialize` can be called again.
 */
package com.ralrivel.drmapi.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ralrivel.drm.internal.JNI;
import com.ralrivel.drm.internal.LocalMediaServer;
import com.ralrivel.drm.internal.HttpProxyDataSource;
import com.ralrivel.drm.internal.DrmInitializer;
import com.ralrivel.drm.internal.LocalHostProxy;
import com.ralrivel.drm.internal.NowOnlineTask;
import com.ralrivel.drm.internal.QueryStatusTask;
import com.ralrivel.drm.internal.QueryAllTask;
import com.ralrivel.drm.internal.RegisterTask;
import com.ralrivel.drm.internal.RequestLicenseTask;
import com.ralrivel.drm.internal.DrmContext;
import com.ralrivel.drm.internal.BaseSession;
import com.ralrivel.drm.internal.TerminateTask;
import com.ralrivel.drm.internal.UnregisterTask;
import com.ralrivel.drm.internal.DrmException;

import java.util.HashMap;

public class WVPlayback
{
    /**
     * Null until `initializeInternal` runs, and null again after `terminate` on an initialized
     * engine. Being non-null is what blocks a second `initialize`, while `isInitialized()` gates
     * every other operation.
     */
    private DrmContext engine;
    /**
     * Absolute path of the app's files directory, recorded by `initialize`. `buildSessionParams`
     * uses it as `WVAssetDBPathKey` when the caller's map has no such key.
     */
    private String assetDbPath;
    /**
     * Prefix that `resolvePath` puts before relative play paths. Both `initialize` and
     * `setCredentials` set it from `WVAssetRootKey`, or to `/sdcard/media/` when the key is
     * absent.
     */
    private String assetRootPath;
    /**
     * Set once per `initialize`, stripped to letters and digits. `buildSessionParams` copies it
     * into every session's parameters, including those built later by `setCredentials`.
     */
    private String androidId;
    private String wifiMacAddress;

    /**
     * Proxy created by the last successful `play`. `stop` and `terminate` call `fail()` on it and
     * then null it.
     */
    private LocalHostProxy playback;

    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------

    // T
    //--------------------------------------------------------------------------

    /*
    * Release DRM resources
    */
    public WVStatus terminate()
    {
        return dispatchTerminate(true);
    }

    public WVStatus terminateSynchronous()
    {
        return dispatchTerminate(false);
    }

    /*
    * hook for terminate(); stops any playback before releasing the engine
    */
    private WVStatus dispatchTerminate(boolean async)
    {
        // Any playback proxy is ended first, before the engine is checked or released, so it is
        // stopped even when the engine is not initialized.
        if(playback != null)
        {
            playback.fail(WVStatus.OK, "Terminate command received");
            playback = null;
        }

        WVStatus retval;
        if(engine != null && engine.isInitialized())
        {
            // Termination runs as a session like every other engine command, on its own thread in
            // async mode or inline otherwise.
            BaseSession session = new TerminateTask(engine);
            if(async)
                session.start();
            else
                session.run();
            // The reference is cleared as soon as the task is dispatched, even while an async
            // `TerminateTask` is still running, which lets `initialize` create a fresh engine
            // right away.
            engine = null;
            retval = WVStatus.OK;
        }
        else
        {
            // An engine that exists but is not initialized is left in place here.
            retval = WVStatus.NotInitialized;
        }
        return retval;
    }

    // S
    //--------------------------------------------------------------------------

    /*
    * Store a string in the Secure DB
    */
    public WVStatus secureStore(String str)
    {
        WVStatus status = WVStatus.NotInitialized;
        // Without an initialized engine nothing is stored, and `NotInitialized` is returned.
        if(engine != null && engine.isInitialized())
        {
            // The native result is an integer code, turned into a status by `WVStatus.fromCode`.
            status = WVStatus.fromCode(JNI.getInstance().secureStore(str));
        }
        return status;
    }


    /*
    * Retrieve a string from the secure DB
    */
    public String secureRetrieve()
    {
        String retval = null;

        // With no engine the method returns null and sends no event. With an uninitialized engine
        // it sends a `SecureStore` event carrying `NotInitialized` and also returns null, so null
        // alone does not tell these cases apart.
        if(engine != null)
        {
            if(!engine.isInitialized())
            {
                HashMap<String, Object> createMap = new HashMap<String, Object>();
                createMap.put("WVStatusKey", WVStatus.NotInitialized);
                createMap.put("WVErrorKey", "Not initialized (wp:sr)");
                // The event is skipped when `initialize` was given no listener.
                if(engine.getListener() != null)
                    engine.getListener().onEvent(WVEvent.SecureStore, createMap);
            }
            else
            {
                retval = JNI.getInstance().secureRetrieve();
            }
        }
        return retval;
    }

    /*
    * Apply new credentials to an initialized engine
    */
    public WVStatus setCredentials(HashMap<String, Object> params)
    {
        WVStatus retval;
        if(engine != null && engine.isInitialized())
        {
            // The asset root is reset from these params, so leaving out `WVAssetRootKey` here
            // restores the `/sdcard/media/` default.
            resolveAssetRootPath(params);
            if(params.containsKey("WVInitialMediaplayerConnectionTimeout"))
            {
                // The value is in seconds and is stored in milliseconds, e.g. 15 becomes 15000. It
                // must be an `Integer`, or the cast throws.
                engine.setConnectionTimeout(((Integer)params.get("WVInitialMediaplayerConnectionTimeout")) * 1000);
            }
            // The session parameters again carry the device identifiers recorded at `initialize`.
            DrmInitializer initializer = new DrmInitializer(engine, buildSessionParams(params));
            try
            {
                // Only `generateNonce` is run, on the caller's thread. The initializer is never
                // started as a session here.
                initializer.generateNonce();
            }
            catch (DrmException err)
            {
                // A failure returns the status carried by the `DrmException`, not a generic error.
                return err.getStatus();
            }
            retval = WVStatus.OK;
        }
        else
        {
            retval = WVStatus.NotInitialized;
        }
        return retval;
    }

    // R
    //--------------------------------------------------------------------------

    public WVStatus requestLicense(long startDate, long purchaseDate, long duration)
    {
        return dispatchLicenseRequest(startDate, purchaseDate, duration, true);
    }

    public WVStatus requestLicenseSynchronous(long startDate, long purchaseDate, long duration)
    {
        return dispatchLicenseRequest(startDate, purchaseDate, duration, false);
    }

    public WVStatus requestLicense(String assetName)
    {
        return dispatchLicenseRequestForAsset(assetName, true);
    }

    public WVStatus requestLicenseSynchronous(String assetName)
    {
        return dispatchLicenseRequestForAsset(assetName, false);
    }

    /*
    * hook for requestLicense(String assetPath)
    */
    private WVStatus dispatchLicenseRequestForAsset(String assetPath, boolean async)
    {
        WVStatus retval = WVStatus.OK;
        BaseSession session;
        if(engine != null && engine.isInitialized())
        {
            // `assetPath` is passed as given. Unlike `play`, no `resolvePath` is applied, and
            // there is no argument check.
            session = new RequestLicenseTask(engine, assetPath);
            if(async)
                session.start();
            else
                session.run();
        }
        else
        {
            retval = WVStatus.NotInitialized;
        }
        return retval;
    }

    /*
    * hook for requestLicense(long startDate, long purchaseDate, long duration)
    */
    private WVStatus dispatchLicenseRequest(long startDate, long purchaseDate, long duration, boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // Any negative date or duration is refused as `NotLicensed` without creating a task.
            // Zero values pass through to the task.
            if(startDate < 0 || purchaseDate < 0 || duration < 0)
            {
                retval = WVStatus.NotLicensed;
            }
            else
            {
                BaseSession session = new RequestLicenseTask(engine, startDate, purchaseDate, duration);
                if(async)
                    session.start();
                else
                    session.run();
                retval = WVStatus.OK;
            }
        }
        return retval;
    }

    /*
    * Registers an asset.
    */
    public WVStatus registerAsset(String assetPath)
    {
        return dispatchRegisterAsset(assetPath, true);
    }

    public WVStatus registerAssetSynchronous(String assetPath)
    {
        return dispatchRegisterAsset(assetPath, false);
    }

    /*
    * hook for registerAsset(String assetPath)
    */
    private WVStatus dispatchRegisterAsset(String assetPath, boolean async)
    {
        WVStatus retval;
        if(engine != null && engine.isInitialized())
        {
            BaseSession session = new RegisterTask(engine, assetPath);
            if(async)
                session.start();
            else
                session.run();
            retval = WVStatus.OK;
        }
        else
        {
            retval = WVStatus.NotInitialized;
        }
        return retval;
    }

    // I
    //--------------------------------------------------------------------------

    public WVStatus initialize(Context context, HashMap<String, Object> params, WVEventListener listener)
    {
        return initializeInternal(context, params, listener, true);
    }

    public WVStatus initializeSynchronous(Context context, HashMap<String, Object> params, WVEventListener listener)
    {
        return initializeInternal(context, params, listener, false);
    }

    /*
    * hook for initialize(Context context, HashMap<String, Object> params, WVEventListener listener)
    */
    private WVStatus initializeInternal(Context context, HashMap<String, Object> params, WVEventListener listener, boolean async)
    {
        WVStatus retval = WVStatus.OK;

        // Any existing engine blocks this, even one whose initialization has not yet finished.
        if(engine != null)
        {
            retval = WVStatus.AlreadyInitialized;
        }
        else
        {

            // Identifiers keep only ASCII letters and digits, and a null value becomes an empty
            // string.
            androidId = stripNonAlphanumeric(Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            String androidIdMsg = "Android ID: " + androidId;
            WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wmgr.getConnectionInfo();
            wifiMacAddress = stripNonAlphanumeric(info.getMacAddress());
            String wifiMacMsg = "Wifi MAC: " + wifiMacAddress;
            assetDbPath = context.getFilesDir().getAbsolutePath();
            String assetDbMsg = "Default asset DB Path: " + assetDbPath;

            // Must run before `play`, because `resolvePath` reads `assetRootPath` without a null
            // check.
            resolveAssetRootPath(params);

            // The engine is stored before the session is dispatched, so a second `initialize`
            // during an async initialization already sees it.
            engine = new DrmContext(listener, context);
            BaseSession session = new DrmInitializer(engine, buildSessionParams(params));
            // The timeout is set after the session is built but before it is started or run.
            if(params.containsKey("WVInitialMediaplayerConnectionTimeout"))
            {
                engine.setConnectionTimeout(((Integer)params.get("WVInitialMediaplayerConnectionTimeout")) * 1000);
            }
            // The `OK` returned here means only that initialization was dispatched.
            if(async)
                session.start();
            else
                session.run();
        }
        return retval;
    }

    // P
    //--------------------------------------------------------------------------

    public String play(String url)
    {
        return play(url, 0);
    }

    // use the given offset
    public String play(String url, long relOffset)
    {
        // `canPlay` has already sent any `PlayFailed` event, so returning null here needs nothing
        // more.
        if(!canPlay(url))
        {
            return null;
        }

        String fileName = resolvePath(url);
        try
        {
            if(fileName.startsWith("http://"))
            {
                playback = new HttpProxyDataSource(engine, fileName);
            }
            else
            {
                playback = new LocalMediaServer(engine, fileName, relOffset);
            }
        }
        catch (DrmException err)
        {
            // On failure `playback` keeps its previous value, and the error reaches the listener
            // as `PlayFailed` with `NotPlaying`. The error text gets the `(wp:p)` suffix.
            HashMap<String, Object> createMap = new HashMap<String, Object>();
            createMap.put("WVStatusKey", WVStatus.NotPlaying);
            createMap.put("WVAssetPathKey", fileName);
            createMap.put("WVErrorKey", err.getMessage() + " (wp:p)");
            engine.getListener().onEvent(WVEvent.PlayFailed, createMap);
            return null;
        }

        // The caller gets the proxy's own URL, not the input `url`.
        return playback.getUrl();
    }

    /**
     * Plays from a chunked random access file.
     */
    public String play(WVChunkedRandomAccessFile f)
    {
        // The fixed name `ChunkedRandomAccessFile` fills the asset path in any `PlayFailed` event,
        // since there is no URL.
        if(!canPlay("ChunkedRandomAccessFile"))
        {
            return null;
        }

        try
        {
            // No path resolution and no offset apply to a chunked file.
            playback = new LocalMediaServer(engine, f);
        }
        catch (DrmException err)
        {
            HashMap<String, Object> createMap = new HashMap<String, Object>();
            createMap.put("WVStatusKey", WVStatus.NotPlaying);
            createMap.put("WVAssetPathKey", "ChunkedRandomAccessFile");
            createMap.put("WVErrorKey", err.getMessage() + " (wp:p)");
            engine.getListener().onEvent(WVEvent.PlayFailed, createMap);
            return null;
        }

        return playback.getUrl();
    }

    // Q
    //--------------------------------------------------------------------------

    public WVStatus queryAssetStatus(long startDate, long purchaseDate, long duration)
    {
        return dispatchAssetStatus(startDate, purchaseDate, duration, true);
    }

    public WVStatus queryAssetStatusSynchronous(long startDate, long purchaseDate, long duration)
    {
        return dispatchAssetStatus(startDate, purchaseDate, duration, false);
    }

    /*
    * Query status for specific asset file/url
    */
    public WVStatus queryAssetStatus(String assetPath)
    {
        return dispatchQueryAssetStatus(assetPath, true);
    }

    public WVStatus queryAssetStatusSynchronous(String assetPath)
    {
        return dispatchQueryAssetStatus(assetPath, false);
    }


    /*
    * Query status of all assets
    */
    public WVStatus queryAssetsStatus()
    {
        return dispatchQueryAssets(true);
    }

    public WVStatus queryAssetsStatusSynchronous()
    {
        return dispatchQueryAssets(false);
    }

    /*
     * hook for queryAssetStatus(long startDate, long purchaseDate, long duration)
     */
    private WVStatus dispatchAssetStatus(long startDate, long purchaseDate, long duration, boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // Same rule as license requests: any negative argument yields `NotLicensed`, and no
            // task is created.
            if(startDate < 0 || purchaseDate < 0 || duration < 0)
            {
                retval = WVStatus.NotLicensed;
            }
            else
            {
                BaseSession session = new QueryStatusTask(engine, startDate, purchaseDate, duration);
                if(async)
                    session.start();
                else
                    session.run();
                retval = WVStatus.OK;
            }
        }
        return retval;
    }

    /*
    * hook for queryAssetStatus(String assetPath)
    */
    private WVStatus dispatchQueryAssetStatus(String assetPath, boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // The path is passed unresolved, as in `registerAsset` and `requestLicense`.
            BaseSession session = new QueryStatusTask(engine, assetPath);
            if(async)
                session.start();
            else
                session.run();
            retval = WVStatus.OK;
        }
        return retval;
    }

    /*
    * hook for queryAssetsStatus()
    */
    private WVStatus dispatchQueryAssets(boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // One task covers every asset, so per-asset results can only come from the task
            // itself.
            BaseSession session = new QueryAllTask(engine);
            if(async)
                session.start();
            else
                session.run();
            retval = WVStatus.OK;
        }
        return retval;
    }

    // N
    //--------------------------------------------------------------------------

    public WVStatus nowOnline()
    {
        return dispatchNowOnline(true);
    }

    public WVStatus nowOnlineSynchronous()
    {
        return dispatchNowOnline(false);
    }

    /*
    * hook for nowOnline()
    */
    private WVStatus dispatchNowOnline(final boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // `async` is declared final, though nothing here captures it.
            BaseSession session = new NowOnlineTask(engine);
            if(async)
                session.start();
            else
                session.run();
            retval = WVStatus.OK;
        }
        return retval;
    }

    // L
    //--------------------------------------------------------------------------

    public boolean isRooted()
    {
        // `DrmContext.initializeNative()` is called first when no initialized engine exists, so
        // the JNI check can run before `initialize` or after `terminate`.
        if((engine == null) || (!engine.isInitialized()))
        {
            DrmContext.initializeNative();
        }

        return JNI.getInstance().isRooted();
    }

    public void logDebugInfo()
    {
    }

    /*
    * Stop play back
    */
    public WVStatus stop()
    {
        WVStatus retval = WVStatus.OK;
        // With no active proxy this returns `NotPlaying`. Otherwise the proxy is failed with `OK`
        // and dropped, so the next `play` creates a new one.
        if(playback == null)
        {
            retval = WVStatus.NotPlaying;
        }
        else
        {
            playback.fail(WVStatus.OK, "Stop command received");
            playback = null;
        }
        return retval;
    }


    // U
    //--------------------------------------------------------------------------

    /*
    * Unregister an asset.
    */
    public WVStatus unregisterAsset(String assetPath)
    {
        return dispatchUnregisterAsset(assetPath, true);
    }

    public WVStatus unregisterAssetSynchronous(String assetPath)
    {
        return dispatchUnregisterAsset(assetPath, false);
    }

    /*
    * hook for unregisterAsset(String assetPath)
    */
    private WVStatus dispatchUnregisterAsset(String assetPath, boolean async)
    {
        WVStatus retval;
        if(engine == null || !engine.isInitialized())
        {
            retval = WVStatus.NotInitialized;
        }
        else
        {
            // Dispatched like `registerAsset`, with the path passed unresolved.
            BaseSession session = new UnregisterTask(engine, assetPath);
            if(async)
                session.start();
            else
                session.run();
            retval = WVStatus.OK;
        }
        return retval;
    }

    // Static
    //--------------------------------------------------------------------------

    /*
    * Asset DB Delete interface.
    */
    public static WVStatus deleteAssetDB(Context context)
    {
        // Uses the same files directory that `initialize` records as the default asset DB path. It
        // needs no engine.
        String dbPath = context.getFilesDir().getAbsolutePath();
        return deleteAssetDB(dbPath);
    }

    public static WVStatus deleteAssetDB(String dbPath)
    {
        WVStatus retval;

        // A null or empty path returns `FileSystemError` without a native call.
        if (dbPath == null || dbPath.length() == 0)
            retval = WVStatus.FileSystemError;
        else
        {
            // The native delete gives no result that is read here, so any non-empty path reports
            // `OK`.
            JNI.getInstance().deleteAsset(dbPath);
            retval = WVStatus.OK;
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    // Implementation Methods
    //--------------------------------------------------------------------------

    private String resolvePath(String url)
    {
        // Absolute URLs are not joined to the root at all.
        if (url.startsWith("http://") || url.startsWith("file://"))
            return url;

        // A slash is added only when the root does not end with one and `url` does not start with
        // one. `/data/media` plus `a.mp4` gives `/data/media/a.mp4`, `/sdcard/media/` plus `a.mp4`
        // gives `/sdcard/media/a.mp4`, and an empty root plus `a.mp4` gives `/a.mp4`. An empty
        // `url` throws at `charAt(0)`.
        if ((assetRootPath.length() == 0 || assetRootPath.charAt(assetRootPath.length()-1) != '/') &&
            (url.charAt(0) != '/'))
            return assetRootPath + "/" + url;
        else
            return assetRootPath + url;
    }

    private void resolveAssetRootPath(HashMap<String, Object> params)
    {
        // A `WVAssetRootKey` value that is not a `String` throws `ClassCastException` here.
        if (params.containsKey("WVAssetRootKey"))
            assetRootPath = (String) params.get("WVAssetRootKey");
        else
            assetRootPath = "/sdcard/media/";
    }

    private boolean canPlay(String url)
    {
        // With no engine there is no listener to tell, so the refusal is silent. Every later
        // refusal sends `PlayFailed` with the `url`.
        if(engine == null)
            return false;

        if(!engine.isInitialized())
        {
            HashMap<String, Object> createMap = new HashMap<String, Object>();
            createMap.put("WVStatusKey", WVStatus.NotInitialized);
            createMap.put("WVAssetPathKey", url);
            createMap.put("WVErrorKey", "Unable to play. Not initialized (wp:p)");
            engine.getListener().onEvent(WVEvent.PlayFailed, createMap);
            return false;
        }

        // A new play is refused only while the previous proxy reports `isProcessing()`. An idle
        // previous proxy is simply replaced by the caller.
        if(playback != null && playback.isProcessing())
        {
            HashMap<String, Object> createMap = new HashMap<String, Object>();
            createMap.put("WVStatusKey", WVStatus.NotPlaying);
            createMap.put("WVAssetPathKey", url);
            createMap.put("WVErrorKey", "Unable to play. Previous command still being processed (wp:p)");
            engine.getListener().onEvent(WVEvent.PlayFailed, createMap);
            return false;
        }

        return true;
    }

    private HashMap<String, Object> buildSessionParams(HashMap<String, Object> params)
    {
        // Works on a copy, so the caller's map is never changed. The five device keys always
        // overwrite caller values, while `WVAssetDBPathKey` is added only when absent.
        HashMap<String, Object> myparams = new HashMap<String, Object>(params);
        myparams.put("WVAndroidIDKey", androidId);
        myparams.put("WVWifiMacKey", wifiMacAddress);
        myparams.put("WVHWDeviceKey", stripNonAlphanumeric(Build.DEVICE));
        myparams.put("WVHWModelKey", stripNonAlphanumeric(Build.MODEL));
        // The process's Android UID is passed as a decimal string.
        myparams.put("WVUIDKey", Integer.toString(android.os.Process.myUid()));

        if(!myparams.containsKey("WVAssetDBPathKey"))
            myparams.put("WVAssetDBPathKey", assetDbPath);

        return myparams;
    }

    /**
     * Keeps ASCII letters and digits only, e.g. `AB:cd-12` becomes `ABcd12`. Null becomes an empty
     * string, so callers never receive null.
     */
    private static String stripNonAlphanumeric(String str)
    {
        return ((str == null) ? "" : str.replaceAll("[^a-zA-Z0-9]", ""));
    }



}
