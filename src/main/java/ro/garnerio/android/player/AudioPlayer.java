/*
 * Plays a list of JSON-described audio streams through one reused MediaPlayer and reports progress
 * to a weakly held delegate. play() turns the current entry into a stream URL with getStreamURL,
 * which may query a balancer over HTTP. It then takes audio focus and a Wi-Fi lock, starts the
 * notify service in foreground mode and prepares asynchronously. onPrepared starts playback and a
 * periodic ping timer. Stop(), onError, onCompletion and focus loss all undo this through Stop(),
 * which keeps focus, the lock and the foreground state only while a transient focus loss waits to
 * resume. m_isPreparing blocks playItem, next and prev from switching items mid-prepare.
 */
package ro.garnerio.android.player;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.translations.Tr;

public class AudioPlayer implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioPlayer"; // logger tag

    public enum AudioStreamType {
        RTSP, HLS, SHOUTCAST
    }

    /**
     * Started with a boolean "isPlaying" extra. On true it enters the foreground with the static
     * m_notification, which play() sets just before starting it. On false, stopForeground(true)
     * leaves the foreground and removes that notification. Any exception, such as from a missing
     * extras bundle, is logged and swallowed. START_STICKY lets the system recreate the service
     * after it is killed, and such a restart may deliver a null intent, which ends in the catch.
     */
    public static class AudioPlayerNotifyService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startID) {
            try {
                boolean isPlaying = intent.getExtras().getBoolean("isPlaying");
                Log.i(TAG, "service onStart | playing: " + isPlaying + " | self: " + this);
                if (isPlaying)
                    startForeground(3818593, m_notification);
                else
                    stopForeground(true);
            } catch (Exception e) {
                Log.i(TAG, "notify onStartCommand exception: " + e.getMessage());
                e.printStackTrace();
            }
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * OnCompletion is also delivered through AudioItemOnError, because a stream ending stops the
     * player the same way a failure does.
     */
    public enum AudioPlayerError {
        PlayException, OnError, OnCompletion, InvalidBalancerReply, GeoProtected
    }

    /**
     * Each callback receives m_currentIndex as it stands at the moment of the call.
     */
    public interface AudioPlayerDelegate {
        void AudioItemChanged(int index);

        void AudioItemPauseChanged(boolean isPaused);

        void AudioItemPrepareStart(int index);

        void AudioItemPrepareStop(int index);

        void AudioItemOnError(int index, AudioPlayerError error, String message);

    }

    /**
     * Supplies the Activity used as context for system services, startService and the package
     * lookup, and builds the notification shown for an entry.
     */
    public interface AudioPlayerGlobalHandler {
        Notification getNotification(JSONObject entry);

        Activity getActivity();
    }

    /**
     * When non-empty, this name replaces the server host taken from the entry or the balancer
     * reply. getStreamURL reads it each time, so a change applies from the next play().
     */
    public void setServerOverrideName(String value) {
        this.m_serverOverrideName = value;
    }

    /**
     * Playlist of entry objects. play() does nothing while it is null or empty.
     */
    JSONArray m_items = null;

    /**
     * setItems, next and prev keep this in range; playItem stores the caller's index as given.
     */
    int m_currentIndex = 0;
    /**
     * Sent as "publisher" to the balancer and in the stream and ping query strings.
     */
    public int m_publisherID = 0;
    public String m_deviceID = "";
    MediaPlayer m_player = null;
    String m_playURL = null;
    /**
     * Static so the notify service, which the system instantiates separately, can read the
     * notification chosen by the last play().
     */
    static Notification m_notification;
    /**
     * Starts true. play() clears it before preparing, and Stop() sets it again.
     */
    boolean m_isPaused = true;
    boolean m_isPreparing = false;
    /**
     * Set true by getStreamURL when the country check rejects an entry.
     */
    boolean m_isGeoProtected;
    private String m_serverOverrideName;

    /**
     * Notifies the delegate on every call, even when the value is unchanged.
     */
    void setIsPaused(boolean value) {
        m_isPaused = value;
        if (m_delegate.get() != null)
            m_delegate.get().AudioItemPauseChanged(m_isPaused);
    }

    /**
     * Reports start or stop for the current index on every call, even when the value is unchanged.
     */
    void setIsPreparing(boolean value) {
        m_isPreparing = value;
        if (m_delegate.get() != null) {
            if (m_isPreparing)
                m_delegate.get().AudioItemPrepareStart(m_currentIndex);
            else
                m_delegate.get().AudioItemPrepareStop(m_currentIndex);
        }
    }

    AudioPlayerGlobalHandler m_globalHandler;
    WifiManager.WifiLock m_wifiLock;
    boolean m_isWifiLocked;

    /**
     * Acquires or releases only on a change of state, so repeated calls stay balanced against the
     * reference-counted WifiLock, which needs one release per acquire.
     */
    void setWifiLock(boolean value) {
        if (m_isWifiLocked && !value) {
            m_wifiLock.release();
            m_isWifiLocked = false;
        } else if (!m_isWifiLocked && value) {
            m_wifiLock.acquire();
            m_isWifiLocked = true;
        }
    }

    boolean m_isAudioFocused;

    /**
     * Uses the same edge-only pattern as setWifiLock, so abandonAudioFocus runs at most once per
     * request. This player is the listener, so focus changes arrive at onAudioFocusChange.
     */
    void setAudioFocus(boolean value) {
        if (m_isAudioFocused && !value) {
            AudioManager am = (AudioManager) m_globalHandler.getActivity().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this);
            m_isAudioFocused = false;
        } else if (!m_isAudioFocused && value) {
            AudioManager am = (AudioManager) m_globalHandler.getActivity().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            m_isAudioFocused = true;
        }
    }

    /**
     * A weak reference, so every use re-reads get(), which returns null once the delegate is
     * collected.
     */
    WeakReference<AudioPlayerDelegate> m_delegate = new WeakReference<>(null);

    /**
     * Built by getStreamURL and fetched once in onPrepared to obtain m_pingHash.
     */
    String m_pingURLFull;
    /**
     * Prefix ending in "hash=", to which each timer ping appends m_pingHash.
     */
    String m_pingURLHash;
    /**
     * Seconds between pings. Zero or less disables the timer.
     */
    int m_pingDelay;
    String m_pingHash;
    Timer m_pingTimer;
    /**
     * Set on a transient focus loss during playback. While it is true, Stop() keeps focus, the
     * Wi-Fi lock and the foreground notification so that regaining focus can resume.
     */
    boolean m_shouldResumeOnFocusGain;

    /**
     * getActivity() must already return an Activity here, because the Wi-Fi lock is created now
     * and acquired later by play().
     */
    public AudioPlayer(AudioPlayerGlobalHandler globalHandler) {
        m_globalHandler = globalHandler;

        m_wifiLock = ((WifiManager) globalHandler.getActivity().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "streaming-audio-player-lock");
        m_isWifiLocked = false;
        m_isAudioFocused = false;

        m_pingURLFull = null;
        m_pingURLHash = null;
        m_pingDelay = 30;
        m_pingHash = null;
        m_pingTimer = null;
    }

    public void setDelegate(AudioPlayerDelegate delegate) {
        m_delegate = new WeakReference<>(delegate);
    }

    /**
     * Keeps the current index when it still fits and wraps it otherwise. For example, index 5 with
     * 3 items becomes 5 % 3 = 2. An empty list resets it to 0.
     */
    public void setItems(JSONArray items) {
        m_items = items;
        m_currentIndex = m_items.length() > 0 ? m_currentIndex % m_items.length() : 0;
    }

    /**
     * Ignored while an item is preparing. Otherwise it sets the index and restarts playback, even
     * when that item is already playing.
     */
    public void playItem(int index) {
        Log.i(TAG, "playItem #" + index + " will ignore the request: " + m_isPreparing);

        if (!m_isPreparing) {
            m_currentIndex = index;
            play();
        }
    }

    public void next() {
        if (!m_isPreparing) {
            // Wraps forward: with 4 items, index 3 becomes 0.
            m_currentIndex = m_items.length() > 0 ? (m_currentIndex + 1) % m_items.length() : 0;
            play();
        }
    }

    public void prev() {
        if (!m_isPreparing) {
            // Wraps backward: index 0 becomes length - 1.
            m_currentIndex = m_items.length() > 0 ? (m_currentIndex != 0 ? m_currentIndex - 1 : m_items.length() - 1) : 0;
            play();
        }
    }

    /**
     * Unlike playItem, next and prev, this does not check m_isPreparing. Toggling mid-prepare,
     * when m_isPaused is already false, calls Stop(), which resets the player and clears the
     * preparing state.
     */
    public void togglePlay() {
        Log.i(TAG, "togglePlay | player: " + m_player + " | preparing: " + m_isPreparing + " | paused: " + m_isPaused);
        {
            if (m_player == null)
                play();
            else {
                if (m_isPaused)
                    play();
                else
                    Stop();
            }
        }
    }

    /**
     * Does nothing before the first play() creates the player.
     */
    public void Stop() {
        if (m_player != null) {
            Log.i(TAG, "Stop()");
            // With a transient focus loss pending, the release steps are skipped so the
            // AUDIOFOCUS_GAIN branch can call play() again under the same focus and lock.
            if (!m_shouldResumeOnFocusGain) {
                setAudioFocus(false);
                setWifiLock(false);

                Intent svc = new Intent(m_globalHandler.getActivity().getApplicationContext(), AudioPlayerNotifyService.class);
                svc.putExtra("isPlaying", false);
                Log.i(TAG, "starting service (play:false): " + m_globalHandler.getActivity().startService(svc));
            }
            if (m_pingTimer != null) {
                m_pingTimer.cancel();
                m_pingTimer = null;
            }
            // If reset() throws, the failure is logged and the flags below are still updated.
            try {
                m_player.reset();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to stop the player while was preparing. Exception: " + e.getMessage());
            }
            if (m_isPreparing)
                setIsPreparing(false);
            setIsPaused(true);
        }

    }

    public int currentItem() {
        return m_currentIndex;
    }

    /**
     * Returns -1 when no item is preparing.
     */
    public int currentlyPreparingItem() {
        return m_isPreparing ? m_currentIndex : -1;
    }

    public boolean isPaused() {
        return m_isPaused;
    }

    void play() {
        if (m_items != null && m_items.length() > 0) {
            if (m_delegate.get() != null)
                m_delegate.get().AudioItemChanged(m_currentIndex);

            // Cancels the previous item's ping timer so it does not keep pinging with an old hash.
            if (m_pingTimer != null) {
                m_pingTimer.cancel();
                m_pingTimer = null;
            }

            setIsPaused(false);

            // An existing player is reset so it can accept a new data source. Listeners are
            // registered only once, when the player is created.
            if (m_player != null) {
                m_player.reset();
            }

            if (m_player == null) {
                m_player = new MediaPlayer();
                m_player.reset();
                m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_player.setOnInfoListener(this);
                m_player.setOnErrorListener(this);
                m_player.setOnCompletionListener(this);
                m_player.setOnPreparedListener(this);
            }


            try {
                JSONObject entry = JsonEX.getObject(m_items, m_currentIndex);
                Log.i(TAG, "entry: " + entry.toString(1));

                // Focus, the lock and the foreground service are set up before the URL is
                // resolved, so any failure below reaches Stop() in the catch, which undoes them.
                setAudioFocus(true);
                setWifiLock(true);
                m_notification = m_globalHandler.getNotification(entry);
                Log.i(TAG, "notify class: " + AudioPlayerNotifyService.class);
                Intent svc = new Intent(m_globalHandler.getActivity().getApplicationContext(), AudioPlayerNotifyService.class);
                svc.putExtra("isPlaying", true);
                Log.i(TAG, "starting service (play:true): " + m_globalHandler.getActivity().startService(svc));

                // getStreamURL returns null after reporting its own error (empty balancer reply or
                // geo block). That null then ends in the catch below.
                m_playURL = getStreamURL(entry);
                Log.i(TAG, "play url: " + m_playURL);

                m_player.setDataSource(m_globalHandler.getActivity().getApplicationContext(), Uri.parse(m_playURL));

                // Set just before prepareAsync. onPrepared, onError or Stop() clears it.
                setIsPreparing(true);
                m_player.setVolume(1.0f, 1.0f);
                m_player.prepareAsync();
            } catch (Exception e) {
                // Cleared before Stop() so Stop() does not report a second prepare-stop.
                setIsPreparing(false);
                Stop();
                Log.i(TAG, "play error: " + e);
                e.printStackTrace();
                if (m_delegate.get() != null)
                    m_delegate.get().AudioItemOnError(m_currentIndex, AudioPlayerError.PlayException, Tr.ERROR_CANNOT_START_CONTENT.get());
            }


        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setIsPreparing(false);

        if (Common.stringIsNotEmpty(m_pingURLFull)) {
            m_pingHash = Common.stringWithContentsOfURL(m_pingURLFull);
            Log.i(TAG, "ping hash: " + m_pingHash);
            if (m_pingDelay > 0) {
                m_pingTimer = new Timer();
                m_pingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String response = Common.stringWithContentsOfURL(m_pingURLHash + m_pingHash);
                        Log.i(TAG, "ping reply: " + response);
                    }
                }, m_pingDelay * 1000, m_pingDelay * 1000);
            }
        }

        mp.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onInfo called with (" + what + "," + extra + ")");
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError called with (" + what + "," + extra + ")");

        setIsPreparing(false);
        Stop();
        m_player.reset();

        if (m_delegate.get() != null)
            m_delegate.get().AudioItemOnError(m_currentIndex, AudioPlayerError.OnError, Tr.ERROR_STOPPED_CONTENT.get());
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion called");

        setIsPreparing(false);
        Stop();
        m_player.reset();

        if (m_delegate.get() != null)
            m_delegate.get().AudioItemOnError(m_currentIndex, AudioPlayerError.OnCompletion, Tr.ERROR_STOPPED_CONTENT.get());
    }

    public String getStreamURL(JSONObject entry) {

        StringBuilder streamURL = new StringBuilder();

        String server = null;
        String provider = null;
        String country = null;

        AudioStreamType streamType = AudioStreamType.RTSP;
        // Any value other than "hls" or "shoutcast", including a missing key, gives RTSP.
        String stype = entry.optString("stream type", "rtsp");
        if (stype.equals("hls"))
            streamType = AudioStreamType.HLS;
        else if (stype.equals("shoutcast"))
            streamType = AudioStreamType.SHOUTCAST;
        //else RTSP by default


        String indexName = entry.optString("index name", "index.audio-balancer.example");
        int indexPort = entry.optInt("index port", 80);

        // The presence of "audio server" selects direct mode and skips the balancer, but the index
        // host is still asked for the country code.
        boolean isDirectURL = entry.has("audio server");
        String streamName = entry.optString("audio stream name");
        String appName = entry.optString("application name");
        String appInst = entry.optString("application instance");

        String geoProtection = entry.optString("geoProtection", "");

        if (isDirectURL) {
            if (Common.stringIsEmpty(m_serverOverrideName))
                server = entry.optString("audio server");

            country = Common.stringWithContentsOfURL("http://" + indexName + ":" + indexPort + "/getCountryCode");
        } else {
            String indexAddr;
            // The "live" application sends only the instance and publisher to the balancer,
            // without file and app.
            if ("live".equals(appName))
                indexAddr = String.format("http://%s:%d/getUrl?inst=%s&publisher=%d", indexName, indexPort, appInst, m_publisherID);
            else
                indexAddr = String.format("http://%s:%d/getUrl?file=%s&app=%s&inst=%s&publisher=%d", indexName, indexPort, streamName, appName, appInst, m_publisherID);

            Log.i(TAG, "balancer request: " + indexAddr);
            String response = Common.stringWithContentsOfURL(indexAddr);
            Log.i(TAG, "balancer response: " + response);
            if (Common.stringIsEmpty(response)) {
                if (m_delegate.get() != null)
                    m_delegate.get().AudioItemOnError(m_currentIndex, AudioPlayerError.InvalidBalancerReply, Tr.ERROR_CANNOT_START_CONTENT.get());
                return null;
            }

            // The reply is parsed as &-separated key=value pairs. For example,
            // "server=s2&country=XX&provider=p" sets all three values. Unknown keys are ignored,
            // and a repeated key overwrites the earlier one.
            String[] kvStrings = response.split("&");
            for (int i = 0; i < kvStrings.length; ++i) {
                if (kvStrings[i].startsWith("server=")) {
                    if (Common.stringIsEmpty(m_serverOverrideName))
                        server = kvStrings[i].substring("server=".length());
                } else if (kvStrings[i].startsWith("country="))
                    country = kvStrings[i].substring("country=".length());
                else if (kvStrings[i].startsWith("provider="))
                    provider = kvStrings[i].substring("provider=".length());
            }
        }

        // Applied after both branches, so a non-empty override wins in direct and balancer mode
        // alike.
        if (!Common.stringIsEmpty(m_serverOverrideName))
            server = m_serverOverrideName;


        if (streamType == AudioStreamType.RTSP)
            streamURL.append("rtsp://");
        else
            streamURL.append("http://");

        streamURL.append(server);

        // A port of 0, or no port key, leaves the port out of the URL.
        int port = entry.optInt("server port", 0);
        if (port != 0)
            streamURL.append(":").append(port);


        if (Common.stringIsNotEmpty(appName)) {
            streamURL.append("/").append(appName);
        }
        if (Common.stringIsNotEmpty(appInst))
            streamURL.append("/").append(appInst);

        // The stream name is appended even when empty, leaving a trailing "/".
        streamURL.append("/").append(streamName);
        if (streamType == AudioStreamType.HLS)
            streamURL.append("/playlist.m3u8");

        String finalURL;
        // Blocks only when both geoProtection and country are non-empty and differ. For example,
        // "RO" against "DE" is blocked, while an empty country lets the stream through.
        if (Common.stringIsNotEmpty(geoProtection) && Common.stringIsNotEmpty(country) && country.compareTo(geoProtection) != 0) {
            m_isGeoProtected = true;
            if (m_delegate.get() != null) {
                m_delegate.get().AudioItemOnError(m_currentIndex, AudioPlayerError.GeoProtected, Tr.ERROR_CONTENT_GEO_RO.get());
            }
            finalURL = null;
        } else {
            StringBuilder params = new StringBuilder();
            params.append("publisher=").append(m_publisherID);
            if (Common.stringIsNotEmpty(m_deviceID))
                params.append("&id=").append(m_deviceID);

            if (Common.stringIsNotEmpty(provider)) {
                params.append("&provider=").append(provider);
            }

            String otherParams = entry.optString("other params");
            if (Common.stringIsNotEmpty(otherParams))
                params.append("&").append(otherParams);

            // SHOUTCAST URLs get no query parameters, although the ping URL below still carries
            // them.
            if (streamType != AudioStreamType.SHOUTCAST) {
                if (streamURL.indexOf("?") == -1)
                    streamURL.append("?");
                else
                    streamURL.append("&");

                streamURL.append(params.toString());
            }

            // The ping state is reset only when the entry is not geo-blocked.
            m_pingURLFull = null;
            m_pingURLHash = null;
            m_pingHash = null;
            m_pingDelay = entry.optInt("ping delay", 30);

            String pingURL = entry.optString("ping url");
            if (Common.stringIsNotEmpty(pingURL)) {
            }

            // The separator depends on whether pingURL already has a query: "p?a=1" gives
            // "p?a=1&hash=", and "p" gives "p?hash=".
            m_pingURLHash = pingURL + (pingURL.indexOf("?") == -1 ? "?" : "&") + "hash=";
            m_pingURLFull = pingURL + (pingURL.indexOf("?") == -1 ? "?" : "&") + params.toString();
            m_pingURLFull += "&stream=" + streamName;
            if (Common.stringIsNotEmpty(appName)) {
                m_pingURLFull += "&appname=" + appName;
            }
            if (Common.stringIsNotEmpty(appInst)) {
                m_pingURLFull += "&appinst=" + appInst;
            }

            Activity self = m_globalHandler.getActivity();

            m_pingURLFull += "&imei=" + Common.getIMEI(self, "NULL");
            m_pingURLFull += "&imsi=" + Common.getIMSI(self, "NULL");
            m_pingURLFull += "&mac=" + Common.getMAC(self, "NULL");

            try {
                // If the package lookup fails, the error is only logged and vname and vcode are
                // left out.
                PackageInfo pInfo = self.getApplicationContext().getPackageManager().getPackageInfo(self.getApplicationContext().getPackageName(), 0);
                m_pingURLFull += "&vname=" + pInfo.versionName;
                m_pingURLFull += "&vcode=" + pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            finalURL = streamURL.toString();

            Log.i(TAG, "balancer clip url: " + finalURL);
            Log.i(TAG, "balancer ping url: " + m_pingURLFull);
        }

        return finalURL;

    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "focus change: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (m_player != null)
                    m_player.setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // only a transient loss gives the focus back
                if (!m_isPaused && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    m_shouldResumeOnFocusGain = true;
                setIsPreparing(false);
                Stop();
                m_player.reset();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                if (m_shouldResumeOnFocusGain && m_isPaused)
                    play();
                else if (m_player != null)
                    m_player.setVolume(1.0f, 1.0f);

                m_shouldResumeOnFocusGain = false;

                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (m_player != null)
                    m_player.setVolume(1.0f, 1.0f);
                // A may-duck gain only restores full volume and drops any pending resume.
                m_shouldResumeOnFocusGain = false;
                break;
            default:
                break;
        }
    }

}
