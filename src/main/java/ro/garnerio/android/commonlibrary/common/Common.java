/*
 * Static helpers for strings, hex, URL-safe Base64, HTTP requests and JSON parsing. Most plain
 * HTTP helpers share one lazily built Apache HttpClient, held in g_httpClient, which
 * ensureHttpClient creates or re-times before each request. A timeout of -1 falls back to
 * g_default_timeout, which setDefaultTimeout changes for later calls. Requests either run on a
 * thread-pool AsyncTask whose result the caller waits for, or run directly on the calling thread;
 * HTTPS posts build their own short-lived client. The JSON helpers fetch a string that way, using
 * GET when postParams is null and POST otherwise, then parse it with JSONTokener.
 * backgroundCallToURL posts without waiting for any result.
 */
package ro.garnerio.android.commonlibrary.common;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * String, hex, Base64, HTTP and JSON helpers, with the device helpers it extends, so callers reach
 * all of them through Common. The network and JSON helpers report failure by returning an empty
 * string, an empty JSONObject or an empty JSONArray rather than null.
 */
public class Common extends DeviceHelpers {

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Check if string is null OR empty.
     * @param lpszString
     * @return
     */
    public static boolean stringIsEmpty(String lpszString) {
        return lpszString == null || lpszString.length() == 0;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Check if string exists and is not empty. Inverse of stringIsEmpty.
     * @param lpszString
     * @return
     */
    public static boolean stringIsNotEmpty(String lpszString) {
        return lpszString != null && lpszString.length() > 0;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * If given argument is NOT null, then the string is returned, else returns an empty string.
     * @param lpszString
     * @return
     */
    public static String safeString(String lpszString) {
        return lpszString == null ? "" : lpszString;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Append the path to given base URI and make sure there is a "/" character between them.
     *
     * @param baseUrl base URLSTR
     * @param path The path component to be appended
     * @return the joined URLSTR
     */
    public static String stringByAppendingUrlPath(String baseUrl, String path) {
        // A null base becomes empty, so a null base with path "a" gives "/a". path itself must not
        // be null, since startsWith is called on it.
        if (baseUrl == null) {
            baseUrl = "";
        }

        if (baseUrl.endsWith("/")) {
            if (path.startsWith("/")) {
                return baseUrl + path.substring(1);
            } else {
                return baseUrl + path;
            }
        } else {
            if (path.startsWith("/")) {
                return baseUrl + path;
            } else {
                return baseUrl + "/" + path;
            }
        }
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Gets the last URL path component with no query.
     * @param urlString
     * @return
     */
    public static String stringWithLastURLPathComponent(String urlString) {
        String final_path = urlString.replaceFirst(".*/([^/?]+).*", "$1");

        return final_path;
    }

    /**
     * Lowercase digits for each nibble value 0 to 15, so the output of hexStringFromByteArray is
     * always lowercase.
     */
    private static final char[] hexMap = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Emits two characters per byte, high nibble first, so the result is twice data.length long;
     * an empty array gives "". data must not be null.
     */
    public static String hexStringFromByteArray(byte[] data){
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < data.length; i++){
            // The byte is sign-extended to int before the shift. The mask keeps only the high
            // nibble: byte 0xA5 (-91) becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA, and masks to 10,
            // which gives 'a'.
            sb.append(hexMap[(data[i] >>> 4) & 0x0F]);
            sb.append(hexMap[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Converts a HEX string representation into a byte[] (byte array).
     * @param lpszString
     * @return
     */
    public static byte[] hexStringToByteArray(String lpszString) {
        byte[] rez;

        if (Common.stringIsEmpty(lpszString)) {
            rez = new byte[0];
        } else {
            // Lowercasing lets uppercase digits such as "A5" decode the same as "a5".
            lpszString = lpszString.toLowerCase(Locale.US);

            // Integer division drops a trailing odd character, so "a5f" decodes to one byte and
            // the "f" is ignored.
            rez = new byte[(lpszString.length() / 2)];
            byte curr_part = 0;
            int str_index = 0;
            char curr_char;

            for (int byte_index = 0; byte_index < rez.length; ++byte_index, str_index += 2) {

                curr_char = lpszString.charAt(str_index);
                curr_part = 0;
                // A character that is not a hex digit contributes 0 to its nibble, so parsing
                // never throws on bad input.
                if (curr_char >= '0' && curr_char <= '9') {
                    curr_part = (byte) (curr_char - '0');
                } else if (curr_char >= 'a' && curr_char <= 'f') {
                    curr_part = (byte) (curr_char - 'a' + 10);
                }

                // The compound shift narrows back to byte. For "a5", 10 << 4 is 160, stored as
                // -96, and adding 5 gives -91, which is 0xA5.
                curr_part <<= 4;
                curr_char = lpszString.charAt(str_index + 1);
                if (curr_char >= '0' && curr_char <= '9') {
                    curr_part += (byte) (curr_char - '0');
                } else if (curr_char >= 'a' && curr_char <= 'f') {
                    curr_part += (byte) (curr_char - 'a' + 10);
                }

                rez[byte_index] = curr_part;
            }
        }

        return rez;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Converts to ASCII string a Base64Url string.
     * @param lpsString
     * @return
     */
    public static String optUrlSafeBase64DecodedString(String lpsString) {
        String rez = "";
        try {
            // Maps the URL-safe alphabet back to standard Base64: '-' to '+', '_' to '/', and '.'
            // to '=' padding. Android's Base64.DEFAULT decoding then accepts it.
            lpsString = lpsString.replace("-", "+");
            lpsString = lpsString.replace("_", "/");
            lpsString = lpsString.replace(".", "=");

            // A null input throws on the first replace, and malformed Base64 makes decode throw.
            // In both cases the catch leaves the result as "".
            byte[] raw_decoded_data = Base64.decode(lpsString, Base64.DEFAULT);
            // The decoded bytes are turned into text with the platform default charset.
            rez = new String(raw_decoded_data);
        } catch (Throwable t) {
            // NOP
        }

        return rez;
    }

    /**
     * Transform a string into the UTF-8 encoding.
     * @param lpszString
     * @return encoded string or an empty string on failure.
     */
    public static String optUtfEncodedString(String lpszString) {
        String rez = "";
        try {
            String outputEncoding = "UTF-8";
            // The charset is UTF-8 whatever the variable name says.
            Charset utf16Charset = Charset.forName(outputEncoding);
            // Charset.encode replaces characters it cannot encode, such as a lone surrogate, with
            // the charset's replacement bytes. The round trip therefore returns the same text,
            // except that such characters come back as '?'. A null argument throws and ends in "".
            ByteBuffer bb = utf16Charset.encode(lpszString);

            // The backing array can be longer than the encoded bytes, so only the range 0 to
            // limit() is decoded. Decoding the whole array would add trailing zero characters.
            byte[] encodedChar = bb.array();
            rez = new String(encodedChar, 0, bb.limit(), outputEncoding);
        } catch (Throwable t) {
            Log.e("Common", "UTF issue:" + t.getMessage());
        }

        return rez;
    }

    //---------------------------------------------------------------------------------------------
    // HTTP/S and URL
    //---------------------------------------------------------------------------------------------

    public static final int DEFAULT_TIMEOUT_BASE = 8 * 1000;

    /**
     * Shared by ensureHttpClient and every GET, POST and background call. It is built once, on
     * first use, and kept for the life of the process.
     */
    private static HttpClient g_httpClient = null;

    /**
     * In milliseconds. It is used by overloads without a timeout, by a -1 timeout, and by
     * createHttpsClient. It starts at 8000.
     */
    private static int g_default_timeout = DEFAULT_TIMEOUT_BASE;

    /**
     * Set timeout for each call.
     * @param newTimeout
     */
    public static void setDefaultTimeout(int newTimeout) {
        // Zero and negative values are logged and ignored, so the default always stays positive.
        if (newTimeout > 0) {
            g_default_timeout = newTimeout;
        } else {
            Log.e("Common", "invalid new default timeout: " + newTimeout);
        }
    }

    public static int getDefaultTimeout() {
        return g_default_timeout;
    }

    private static void ensureHttpClient(int timeout) {
        // Only negative values fall back to the default. Zero passes through, and Apache
        // HttpClient reads 0 as no timeout.
        if (timeout < 0) {
            timeout = g_default_timeout;
        }

        if (g_httpClient == null) {
            // The throwaway client supplies default params and a scheme registry. Its manager is
            // replaced by a ThreadSafeClientConnManager, so pool threads running requests at the
            // same time can share one client.
            DefaultHttpClient tmp_http_client = new DefaultHttpClient();
            ClientConnectionManager mgr = tmp_http_client.getConnectionManager();

            HttpParams http_params = tmp_http_client.getParams();
            HttpConnectionParams.setSoTimeout(http_params, timeout);
            HttpConnectionParams.setConnectionTimeout(http_params, timeout);

            g_httpClient = new DefaultHttpClient(
                    new ThreadSafeClientConnManager(http_params, mgr.getSchemeRegistry()), http_params);
        } else {
            // Later calls rewrite the timeouts on the single shared params object. The most recent
            // caller's timeout therefore applies to every request on the client from then on,
            // including ones already running.
            HttpParams http_params = g_httpClient.getParams();
            HttpConnectionParams.setSoTimeout(http_params, timeout);
            HttpConnectionParams.setConnectionTimeout(http_params, timeout);
        }
    }

    /* -------------------------------------------------------------------------------------------- */

    /**
     * Debug method to download webpages or larger content and create a final string.
     * @param urlString
     * @return
     */
    public static String debugStringWithContentsOfURL(String urlString) {
        try {
            final URL url = new URL(urlString);
            // Runs on the calling thread through URL.openStream, with no timeout and the platform
            // default charset. On Android's main thread the network access throws, and the catch
            // below returns "".
            final BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            final StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);  // line separator lost here
            }
            in.close();

            return sb.toString();
        } catch (Exception e) {
            Log.i("Common", "debugStringWithContentsOfURL exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Execute the loading of a string from a url.
     * @param urlStr
     * @return
     */
    public static String stringWithContentsOfURL(String urlStr) {
        // Blocks until the request finishes, using the default timeout in milliseconds.
        return stringWithContentsOfURL(urlStr, g_default_timeout);
    }

    public static String stringWithContentsOfURL(final String urlString, final int timeout) {
        if (stringIsEmpty(urlString)) {
            return "";
        }

        try {
            // get() blocks the calling thread until the background request finishes. Only the
            // network I/O moves off the caller. The thread pool lets this run from inside another
            // AsyncTask's doInBackground too.
            return new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        // ensureHttpClient runs on the worker thread, just before the request, so
                        // the shared client's timeout is set to this call's value.
                        ensureHttpClient(timeout);

                        HttpGet httpget = new HttpGet(urlString);
                        Log.i("Common", "url:" + urlString + " | request:" + httpget);

                        long time = System.currentTimeMillis();
                        // Any HTTP status is accepted, so the body of an error response is
                        // returned like a normal one.
                        HttpResponse response = g_httpClient.execute(httpget);
                        time = System.currentTimeMillis() - time;

                        Log.i("Common", "done in " + time + "ms | url: " + urlString);

                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole body as one token, decoded with the platform default charset.
                        // An empty body makes next() throw, which ends in "" through the catch.
                        String rez = new Scanner(response.getEntity().getContent())
                                .useDelimiter("\\A").next();
                        if (stringIsEmpty(rez)) {
                            rez = "";
                        }

                        return rez;
                    } catch (Exception e) {
                        Log.i("Common", "stringWithContentsOfURL timeout:" + timeout + " exception:" + e.getMessage());
                        e.printStackTrace();
                    }

                    return "";
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString).get();
        } catch (Exception e) {
            // Reached when get() fails, for example when the waiting thread is interrupted or the
            // task cannot be scheduled.
            Log.e("Common", "stringWithContentsOfURL timeout:" + timeout + " Could not retrieve contents of URL: " + urlString);
            Log.e("Common", "exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Execute the loading of a string from a url with a POST request having the name-value pairs.
     * @param urlStr
     * @param postData
     * @return
     */
    public static String stringWithContentsOfURL(String urlStr, List<NameValuePair> postData) {
        return stringWithContentsOfURL(urlStr, postData, g_default_timeout);
    }

    /**
     * POST counterpart of the GET overload. It uses the same blocking AsyncTask pattern and the
     * same shared client, and returns "" on an empty URL or on any failure.
     */
    public static String stringWithContentsOfURL(final String urlString, final List<NameValuePair> postData, final int timeout) {
        if (stringIsEmpty(urlString)) {
            return "";
        }

        try {
            return new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        ensureHttpClient(timeout);

                        HttpPost httppost = new HttpPost(urlString);
                        // The name-value pairs are sent as an application/x-www-form-urlencoded
                        // body.
                        httppost.setEntity(new UrlEncodedFormEntity(postData));
                        Log.i("Common", "url:" + urlString + " | request:" + httppost);

                        long time = System.currentTimeMillis();
                        HttpResponse response = g_httpClient.execute(httppost);
                        time = System.currentTimeMillis() - time;

                        Log.i("Common", "done in " + time + "ms | url: " + urlString);

                        // The Scanner is closed in finally, which closes the response stream after
                        // the body is read or after next() throws on an empty body.
                        Scanner s = new Scanner(response.getEntity().getContent());
                        try {
                            String rez = s.useDelimiter("\\A").next();
                            Log.i("Common", "response: " + rez );

                            return rez;
                        } finally {
                            s.close();
                        }
                    } catch (Exception e) {
                        Log.i("Common", "stringWithContentsOfURL-name-val exception:" + e.getMessage());
                        e.printStackTrace();
                    }

                    return "";
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString).get();
        } catch (Exception e) {
            Log.e("Common", "stringWithContentsOfURL-name-val Could not retrieve contents of URL: " + urlString);
            Log.e("Common", "exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /* -------------------------------------------------------------------------------------------- */
    /* -------------------------------------------  HTTPS  ------------------------------------------ */
    /* -------------------------------------------------------------------------------------------- */

    private static HttpClient createHttpsClient() {
        // A fresh client is built for every HTTPS request. It is not shared with g_httpClient; the
        // default timeout applies to it as well.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, g_default_timeout);
        HttpConnectionParams.setSoTimeout(params, g_default_timeout);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Sets the charset recorded in the client parameters for content.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // Sends "Expect: 100-continue", so the client waits for the server's go-ahead before
        // sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);

        // Uses the library's default SSL socket factory, with the browser-compatible hostname rule
        // for certificate names.
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        SchemeRegistry schReg = new SchemeRegistry();
        // Only "https" on port 443 is registered. A plain "http" URL given to this client fails
        // with a scheme-not-registered error.
        schReg.register(new Scheme("https", sslFactory, 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schReg);

        return (new DefaultHttpClient(conMgr, params));
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Performs a HTTPs network request.
     *
     * @param urlString
     * @param postData
     * @return
     */
    public static String getHttpsString(final String urlString, final List<NameValuePair> postData) {
        if (stringIsEmpty(urlString)) {
            return "";
        }

        try {
            return new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Starts as "", so an empty body, which makes next() throw, or any other
                    // failure returns "".
                    String rez = "";
                    try {
                        HttpPost httppost = new HttpPost(urlString);
                        httppost.setEntity(new UrlEncodedFormEntity(postData));

                        // A new client and connection manager are built for each call. The finally
                        // block shuts the manager down once the body has been read.
                        HttpClient httpClient = createHttpsClient();
                        HttpResponse response = httpClient.execute(httppost);

                        Scanner s = new Scanner(response.getEntity().getContent());
                        try {
                            rez = s.useDelimiter("\\A").next();
                        } finally {
                            s.close();
                            httpClient.getConnectionManager().shutdown();
                        }
                    } catch (Exception e) {
                        Log.i("Common", "getHttpsString exception:" + e.getMessage());
                        e.printStackTrace();
                    }

                    return rez;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            Log.e("Common", "getHttpsString Could not retrieve contents of URL: " + urlString);
            Log.e("Common", "getHttpsString exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /* -------------------------------------------  HTTPS  ------------------------------------------ */

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONObject from a string.
     * @param main_json
     * @return
     */
    public static JSONObject jsonDictWithString(String main_json) {
        JSONObject rezult = null;

        try {
            // nextValue reads only the first JSON value, so "{}x" parses as {}. Top-level text
            // that is an array or a scalar fails the cast, and an empty string throws. Either way
            // the catch returns an empty JSONObject.
            rezult = (JSONObject) new JSONTokener(main_json).nextValue();
        } catch (Exception e) {
            Log.e("Common", "jsonDictWithString failed:" + main_json);
            rezult = new JSONObject();
        }

        // Guarantees a non-null result, so callers never need a null check.
        if (rezult == null) {
            rezult = new JSONObject();
        }

        return rezult;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONArray from a string.
     * @param main_json
     * @return
     */
    public static JSONArray jsonArrayWithString(String main_json) {
        JSONArray rezult = null;

        try {
            // Same rules as jsonDictWithString: a top-level object fails the cast, and an empty or
            // invalid string throws. Either way the result is an empty JSONArray.
            rezult = (JSONArray) new JSONTokener(main_json).nextValue();
        } catch (Exception e) {
            Log.e("Common", "jsonArrayWithString failed:" + main_json);
            rezult = new JSONArray();
        }

        if (rezult == null) {
            rezult = new JSONArray();
        }

        return rezult;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONObject loading its IntputStream from a URLSTR string.
     * @param urlStr
     * @return
     */
    public static JSONObject jsonDictWithContentsOfURL(String urlStr) {
        return jsonDictWithContentsOfURL(urlStr, g_default_timeout);
    }

    /**
     * Create a JSONObject loading its IntputStream from a URLSTR string.
     * @param urlStr
     * @return
     */
    public static JSONObject jsonDictWithContentsOfURL(String urlStr, int timeout) {
        return jsonDictWithContentsOfURL(urlStr, null, timeout);
    }

    /**
     * Create a JSONObject loading its IntputStream from a URLSTR string.
     * @param urlStr
     * @return
     */
    public static JSONObject jsonDictWithContentsOfURL(String urlStr, List<NameValuePair> postParams) {
        return jsonDictWithContentsOfURL(urlStr, postParams, g_default_timeout);
    }

    public static JSONObject jsonDictWithContentsOfURL(String urlStr, List<NameValuePair> postParams, int timeout) {
        String res;
        // A null postParams means GET, and any list, even an empty one, means POST. A failed
        // download gives "", which fails to parse and yields an empty object, so a network error
        // looks the same as an empty response.
        if (postParams != null) res = stringWithContentsOfURL(urlStr, postParams, timeout);
        else res = stringWithContentsOfURL(urlStr, timeout);

        // create JSONObject structure of this:
        JSONObject rezult = null;

        try {
            rezult = (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception e) {
            Log.e("Common", "jsonDictWithContentsOfURL failed:" + urlStr);
            rezult = new JSONObject();
        }

        if (rezult == null) {
            rezult = new JSONObject();
        }

        return rezult;
    }

    /**
     * Create a JSONObject loading its IntputStream from a URLSTR string.
     * @param urlStr
     * @return
     */
    public static JSONObject jsonDictWithContentsOfURL(String urlStr, int timeout, int retrys) {
        String res;
        try {
            // Unlike the other JSON helpers, the whole download and parse sit inside one try. Any
            // failure, including an interrupt during the sleep, ends in an empty JSONObject.
            res = stringWithContentsOfURL(urlStr, timeout);

            // Retry retrys times if download fails
            int retry_idx = 0;
            // retrys counts total attempts. With retrys = 3, the checks 0<2 and 1<2 pass, so two
            // retries follow the first call, then 2<2 ends the loop. A retrys of 1 or less makes a
            // single attempt. Retrying stops as soon as a non-empty string arrives.
            while (retry_idx++ < (retrys - 1) && stringIsEmpty(res)) {
                Log.i("Common", "jsonDictWithContentsOfURL Download failed. Retry #" + retry_idx);
                // Waits 100 ms between attempts, on the calling thread.
                Thread.sleep(100);

                res = stringWithContentsOfURL(urlStr);
            }

            // create JSONObject structure of this:
            JSONObject rezult = (JSONObject) new JSONTokener(res).nextValue();
            if (rezult != null) {
                return rezult;
            }

        } catch (Exception e) {
            Log.e("Common", "jsonDictWithContentsOfURL failed:" + urlStr);
            Log.e("Common", "exception:" + e.getMessage());
        }

        return new JSONObject();
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONArray loading its IntputStream from a URL string.
     * @param urlStr
     * @return
     */
    public static JSONArray jsonArrayWithContentsOfURL(String urlStr) {
        return jsonArrayWithContentsOfURL(urlStr, g_default_timeout);
    }

    public static JSONArray jsonArrayWithContentsOfURL(String urlStr, int timeout) {
        // Always uses GET; there is no POST variant for arrays. A failed download gives "", which
        // parses to an empty JSONArray.
        String res = stringWithContentsOfURL(urlStr, timeout);

        // create JSONArray structure of this:
        JSONArray rezult = null;

        try {
            rezult = (JSONArray) new JSONTokener(res).nextValue();
        } catch (Exception e) {
            Log.e("Common", "jsonArrayWithContentsOfURL failed:" + urlStr);
            rezult = new JSONArray();
        }

        if (rezult == null) {
            rezult = new JSONArray();
        }

        return rezult;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Function which does string loading and creation synchronously, on the calling thread.
     * @param urlStr
     * @return
     */
    public static String directStringWithContentsOfURL(String urlStr) {
        return directStringWithContentsOfURL(urlStr, g_default_timeout);
    }

    /**
     * Runs on the calling thread and blocks it until the response is read or the timeout expires.
     * On Android's main thread the network access throws, and the catch returns "".
     */
    public static String directStringWithContentsOfURL(String urlString, List<NameValuePair> postData, int timeout) {
        if (stringIsEmpty(urlString)) {
            return "";
        }

        // Called outside the try, so the shared client exists and carries this timeout before the
        // request is built.
        ensureHttpClient(timeout);

        try {
            HttpPost httppost = new HttpPost(urlString);
            httppost.setEntity(new UrlEncodedFormEntity(postData));
            Log.i("Common", "directStringWithContentsOfURL:" + urlString);

            long time = System.currentTimeMillis();
            HttpResponse response = g_httpClient.execute(httppost);
            time = System.currentTimeMillis() - time;

            Log.i("Common", "directStringWithContentsOfURL done in " + time + "ms, url:" + urlString);

            Scanner s = new Scanner(response.getEntity().getContent());
            String rez;

            try {
                // As in the AsyncTask variants, an empty body makes next() throw and ends in "".
                rez = s.useDelimiter("\\A").next();
                if (stringIsEmpty(rez)) {
                    rez = "";
                }
            } finally {
                s.close();
            }

            return rez;
        } catch (Exception e) {
            Log.e("Common", "directStringWithContentsOfURL-name-val failed:" + urlString);
            Log.e("Common", "exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * GET counterpart of the direct POST overload. It follows the same order: empty-URL check,
     * ensureHttpClient, then execute, read and close.
     */
    public static String directStringWithContentsOfURL(String urlStr, int timeout) {
        if (stringIsEmpty(urlStr)) {
            return "";
        }

        // Even a rejected request re-times the shared client, since this runs before the try.
        ensureHttpClient(timeout);

        try {
            HttpGet httpget = new HttpGet(urlStr);
            Log.i("Common", "directStringWithContentsOfURL:" + urlStr);

            long time = System.currentTimeMillis();
            HttpResponse response = g_httpClient.execute(httpget);
            time = System.currentTimeMillis() - time;

            Log.i("Common", "directStringWithContentsOfURL done in " + time + "ms, url:" + urlStr);

            Scanner s = new Scanner(response.getEntity().getContent());
            String rez;

            try {
                rez = s.useDelimiter("\\A").next();
                if (stringIsEmpty(rez)) {
                    rez = "";
                }
            } finally {
                s.close();
            }

            return rez;
        } catch (Exception e) {
            Log.e("Common", "directStringWithContentsOfURL failed:" + urlStr);
            Log.e("Common", "exception:" + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONObject from a URL with all INPUT DATA and OPEN and LOAD it INLINE.
     * @param urlStr
     * @return
     */
    public static JSONObject directJsonDictWithContentsOfURL(String urlStr) {
        return directJsonDictWithContentsOfURL(urlStr, g_default_timeout);
    }

    public static JSONObject directJsonDictWithContentsOfURL(String urlStr, int timeout) {
        return directJsonDictWithContentsOfURL(urlStr, null, timeout);
    }

    public static JSONObject directJsonDictWithContentsOfURL(String urlStr, List<NameValuePair> postParams) {
        return directJsonDictWithContentsOfURL(urlStr, postParams, g_default_timeout);
    }

    public static JSONObject directJsonDictWithContentsOfURL(String urlStr, List<NameValuePair> postParams, int timeout) {
        String res;

        // Chooses direct GET or direct POST by whether postParams is null, mirroring
        // jsonDictWithContentsOfURL without the AsyncTask.
        if (postParams != null) res = directStringWithContentsOfURL(urlStr, postParams, timeout);
        else res = directStringWithContentsOfURL(urlStr, timeout);

        // create JSONObject structure of this:
        JSONObject rez = null;

        try {
            rez = (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception e) {
            // Logs the raw response next to the parse error, which helps tell invalid JSON apart
            // from an empty download.
            Log.e("Common", "directJsonDictWithContentsOfURL exception:" + e.getMessage() + " | url =" + urlStr + " \n data= " + res);
            rez = new JSONObject();
        }

        if (rez == null) {
            rez = new JSONObject();
        }

        return rez;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Create a JSONArray from a URL with all INPUT DATA and OPEN and LOAD it INLINE.
     * @param urlStr
     * @return
     */
    public static JSONArray directJsonArrayWithContentsOfURL(String urlStr) {
        return directJsonArrayWithContentsOfURL(urlStr, g_default_timeout);
    }

    public static JSONArray directJsonArrayWithContentsOfURL(String urlStr, int timeout) {
        // Always uses direct GET. The parse rules match jsonArrayWithString, and any failure
        // returns an empty JSONArray.
        String res = directStringWithContentsOfURL(urlStr, timeout);

        // create JSONArray structure of this:
        JSONArray rez = null;

        try {
            rez = (JSONArray) new JSONTokener(res).nextValue();
        } catch (Exception e) {
            Log.e("Common", "directJsonArrayWithContentsOfURL failed:" + urlStr);
            rez = new JSONArray();
        }

        if (rez == null) {
            rez = new JSONArray();
        }

        return rez;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Method that launches a background task that makes the POST call without blocking the
     * calling thread and won't expect a response.
     * @param urlStr
     * @param postData
     */
    public static void backgroundCallToURL(final String urlStr, final List<NameValuePair> postData) {
        backgroundCallToURL(urlStr, postData, g_default_timeout);
    }

    /**
     * Returns at once. On an empty URL it only logs a warning and no task is started.
     */
    public static void backgroundCallToURL(final String urlStr, final List<NameValuePair> postData, final int timeout) {
        Log.i("Common", "backgroundCallToURL");

        if (Common.stringIsEmpty(urlStr)) {
            Log.w("Common", "backgroundCallToURL: empty url. Aborting network request");
            return;
        }

        // Fire and forget: returns at once, the response is read and dropped, and any failure is
        // only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The measured time also covers client setup in ensureHttpClient, not just the
                    // request.
                    long time = System.currentTimeMillis();

                    ensureHttpClient(timeout);

                    HttpPost httppost = new HttpPost(urlStr);
                    httppost.setEntity(new UrlEncodedFormEntity(postData));
                    HttpResponse response = g_httpClient.execute(httppost);
                    // consumed, so the shared client gets its connection back
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }

                    time = System.currentTimeMillis() - time;
                    Log.i("Common", "backgroundCallToURL: done in " + time + "ms, url:" + urlStr);
                } catch (Throwable t) {
                    Log.e("Common", "backgroundCallToURL exception:" + t.getMessage() + " for url:" + urlStr);
                }

                return null;
            }
        }.execute();
    }

    /* -------------------------------------------------------------------------------------------- */

    /**
     * Appends "key=value" to a query string, prefixed by '?' for the first key and '&' otherwise.
     * Nothing is appended when the value is null or empty.
     * @param strBuilder
     * @param key
     * @param strValue
     * @param firstKey
     * @return whether the next appended key is still the first one
     */
    public static boolean appendKey(StringBuilder strBuilder, String key, String strValue,
                                    boolean firstKey) {

        if (strValue != null && strValue.length() > 0) {
            if (firstKey) {
                strBuilder.append('?');
            } else {
                strBuilder.append('&');
            }

            // Key and value are appended as given, without URL encoding, so callers must encode
            // them beforehand.
            strBuilder.append(key);
            strBuilder.append('=');
            strBuilder.append(strValue);

            firstKey = false;
        }

        // Feed the returned flag into the next call so that only the first non-empty value gets
        // '?'.
        return firstKey;
    }

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Does nothing.
     */
    public static void PrintStack() {
    }

}
