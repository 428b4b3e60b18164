/*
 * Provides one shared HTTP client for two jobs: downloading a URL into an app-private cache file,
 * and requesting JSON from a configured server. Each entry point first loads the base URL and uuid
 * from the application's manifest meta-data through initialize. fetchFile and requestJson then
 * hand the work to an AsyncTask, while downloadFile and getFileContent run on the calling thread.
 * Downloads report a cache file name through a CacheCallback. For JSON requests the query string
 * is built on the caller's thread, and JsonRequestTask fetches, caches and checks the reply before
 * calling a JsonCallback. Cache files are named from a SHA-1 of the request and aged by their
 * modification time.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.melronex.appcore.R;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebClient {
    /**
     * Both timeouts are shared by the download connection and the JSON connection, and a change
     * applies to connections opened afterwards.
     */
    public static int readTimeout = 10000; // milliseconds
    public static int connectTimeout = 15000; // milliseconds

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    static {
        // Pinned to UTC, so formatted times do not depend on the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final String LOG_TAG = "net.melronex.appcore.net.WebsiteConnector";
    /**
     * Created lazily by getInstance; initialize sets it back to null when the package lookup fails
     * before a base URL is known.
     */
    protected static WebClient instance = null;
    /**
     * Filled from manifest meta-data by initialize unless already set; setUuid can replace uuid at
     * any time.
     */
    protected String baseUrl, uuid;
    /**
     * cacheEnabled is passed to each JsonRequestTask as its useCache flag, which decides whether
     * GET replies may be served from a cache file.
     */
    protected boolean initialized, cacheEnabled;

    protected WebClient() {
    }

    public enum HttpMethod {
        GET,
        POST,
    }

    public interface CacheCallback {
        public void onStart();

        public void onResult(String error, String fileName);
    }

    public interface JsonCallback {
        public void onJsonResult(String error, JSONObject json);
    }

    /**
     * Creates the shared instance under the class lock on first use, or again after initialize has
     * dropped it.
     */
    public static WebClient getInstance() {
        synchronized (WebClient.class) {
            if (instance == null) {
                instance = new WebClient();
            }
        }
        return instance;
    }

    /**
     * Runs downloadFile on a DownloadTask worker thread, and the result reaches the callback in
     * onPostExecute. If initialize fails, the callback gets the initializationFailed message at
     * once on the calling thread.
     */
    public void fetchFile(Context context, String url, Date minimumDate, CacheCallback callback) {
        if (!this.initialized) {
            if (!initialize(context)) {
                callback.onResult(context.getString(R.string.initializationFailed), null);
                return;
            }
        }

        new DownloadTask(context, callback, minimumDate).execute(url);
    }

    /**
     * Works synchronously: on a cache miss it opens the connection on the calling thread, and it
     * calls the callback before returning. A cached file counts as fresh when it was modified at
     * or after minimumDate or, with no minimumDate, within the last five hours.
     */
    public void downloadFile(Context context, String url, Date minimumDate, CacheCallback callback) {
        if (!this.initialized) {
            if (!initialize(context)) {
                callback.onResult(context.getString(R.string.initializationFailed), null);
                return;
            }
        }

        String errorMessage = null;
        String cacheFileName = null;
        String urlData = url;

        try {
            int index = url.lastIndexOf("&url=");
            if (index != -1) {
                urlData = url.substring(index + 5);
                urlData = urlData.replaceAll("%2F", "/").replaceAll("%3A", ":");
            }
            String urlHash = null;
            try {
                // The cache file is named after the SHA-1 of the target URL, so the same target
                // always maps to the same file. Base64.DEFAULT ends with a line break, which trim
                // removes. '/' is replaced because it cannot appear in a file name. The 20-byte
                // digest gives "cache-" plus 28 characters.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(urlData.getBytes("UTF-8"));
                urlHash = Base64.encodeToString(digest, Base64.DEFAULT).replace('/', '_').trim();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            }
            if (urlHash != null) {
                cacheFileName = String.format("cache-%s", urlHash);
            }
            File cacheFile = null;
            if (cacheFileName != null) {
                cacheFile = context.getFileStreamPath(cacheFileName);
            }

            // Without minimumDate the window is 1000*60*60*5 = 18,000,000 ms, so a file written
            // four hours ago is reused and one written six hours ago is downloaded again.
            if (cacheFile != null && cacheFile.exists()
                    && ((minimumDate != null && cacheFile.lastModified() >= minimumDate.getTime()) || (minimumDate == null && cacheFile.lastModified() >= (new Date().getTime() - 1000 * 60 * 60 * 5)))) {
                Log.d(LOG_TAG, String.format("Using cached file %s for %s", cacheFileName, urlData));
            } else {
                String outputLocation = Uri.parse(urlData).toString();
                Log.d(LOG_TAG, String.format("Downloading file %s to %s", outputLocation, cacheFileName));
                if (callback != null) {
                    // onStart fires only when a download is about to start, never on a cache hit.
                    callback.onStart();
                }
                URL obj = new URL(outputLocation);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(WebClient.readTimeout);
                con.setConnectTimeout(WebClient.connectTimeout);
                con.connect();
                // A non-200 reply reads the error stream into the downloadFailed message and
                // writes nothing to the cache, but cacheFileName stays set and reaches the
                // callback together with the error.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    InputStream connInput = con.getErrorStream();
                    byte[] data = new byte[4096];
                    int bytes;
                    StringBuilder errorContent = new StringBuilder();
                    while ((bytes = connInput.read(data)) > 0) {
                        errorContent.append(new String(data, 0, bytes));
                    }
                    errorMessage = String.format(context.getString(R.string.downloadFailed), errorContent);
                    Log.e(LOG_TAG, errorMessage);
                    connInput.close();
                } else {
                    InputStream connInput = con.getInputStream();
                    // MODE_PRIVATE creates the file or replaces one of the same name, so a refresh
                    // overwrites the stale copy.
                    FileOutputStream fileOutput = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                    byte[] data = new byte[4096];
                    int bytes;
                    while ((bytes = connInput.read(data)) > 0) {
                        fileOutput.write(data, 0, bytes);
                    }
                    connInput.close();
                    fileOutput.close();
                }
            }
        } catch (Exception e) {
            // Any failure reports the target URL and a null file name, and drops a partly written
            // cache file.
            errorMessage = String.format(context.getString(R.string.downloadFailed), urlData);
            Log.e(LOG_TAG, errorMessage, e);
            if (cacheFileName != null)
                context.deleteFile(cacheFileName);
            cacheFileName = null;
        }

        // On success cacheFileName names a file in the app's files directory, the same one
        // getFileStreamPath resolves.
        if (callback != null) {
            callback.onResult(errorMessage, cacheFileName);
        }
    }

    /**
     * Same as fetchFile, which already runs the work on a DownloadTask.
     */
    public void fetchFileAsync(Context context, String url, Date minimumDate, CacheCallback callback) {
        fetchFile(context, url, minimumDate, callback);
    }

    /**
     * Runs downloadFile synchronously and returns the cache file name it reported, not the file's
     * text. On any error, or when the collected name is empty, the result is null.
     */
    public String getFileContent(Context context, String url, Date minimumDate) {
        final StringBuilder content = new StringBuilder();
        downloadFile(context, url, minimumDate, new CacheCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String error, String fileName) {
                if (error != null || fileName == null) {
                    return;
                }
                content.append(fileName);
            }
        });
        return (content.toString().isEmpty() ? null : content.toString());
    }

    /**
     * Calls initialize while the flag is unset but ignores its result, so the value is null when
     * the meta-data has no base URL.
     */
    public String getBaseUrl(Context context) {
        if (!this.initialized) {
            initialize(context);
        }

        return this.baseUrl;
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * Reads the BaseUrl and Uuid meta-data keys into the shared instance rather than into this.
     * Values already set are kept, so a uuid given to setUuid before the first request wins over
     * the manifest. It returns true once the package info is found, even when the keys are absent
     * from the meta-data bundle.
     */
    public boolean initialize(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (instance.baseUrl == null) {
                instance.baseUrl = (String) ai.metaData.get("net.melronex.appcore.BaseUrl");
            }
            Object uuidValue = ai.metaData.get("net.melronex.appcore.Uuid");
            // An Integer value is stored as its decimal string, so 42 becomes "42"; values of
            // other types leave uuid unset.
            if (uuidValue != null && instance.uuid == null) {
                if(uuidValue instanceof String) {
                    instance.uuid = (String) uuidValue;
                } else if(uuidValue instanceof Integer) {
                    instance.uuid = ((Integer) uuidValue).toString();
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Dropping the singleton while no base URL is known lets the next getInstance start
            // over with fresh fields.
            if (WebClient.instance.baseUrl == null) {
                WebClient.instance = null;
            }
            return false;
        }
    }

    /**
     * Same as requestJsonWithFlags with the uuid flag on.
     */
    public void requestJson(Context context, HttpMethod method, String url, HashMap<String, String> params, JsonCallback callback) {
        requestJsonWithFlags(context, method, url, params, true, callback);
    }

    /**
     * Builds the final URL on the caller's thread, then sends it through a JsonRequestTask. The
     * uuid flag controls only the stored uuid; a uuid entry in params is appended regardless.
     */
    public void requestJsonWithFlags(Context context, HttpMethod method, String url, HashMap<String, String> params, boolean uuid, JsonCallback callback) {
        if (!this.initialized) {
            if (!initialize(context)) {
                callback.onJsonResult(context.getString(R.string.initializationFailed), null);
                return;
            }
        }

        // A relative url is joined to baseUrl with a slash, and an absolute http or https url is
        // kept. For example, url items, base URL B and an English locale give B/items?lang=en.
        // Because ?lang= is always present, every later parameter starts with &.
        url = String.format("%s?lang=%s", (!url.startsWith("http://") && !url.startsWith("https://") ? (baseUrl + "/" + url) : url), Locale.getDefault().getLanguage());
        if (this.uuid != null && uuid) {
            url += "&uuid=" + this.uuid;
        }
        // cmd and uuid are moved out of params into the query string, so they travel in the URL
        // even for POST and the caller's map loses those keys.
        if (params.containsKey("cmd")) {
            try {
                url += "&cmd=" + URLEncoder.encode(params.get("cmd"), "UTF-8");
                params.remove("cmd");
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
        if (params.containsKey("uuid")) {
            try {
                url += "&uuid=" + URLEncoder.encode(params.get("uuid"), "UTF-8");
                params.remove("uuid");
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
        new JsonRequestTask(context, callback, method, params, cacheEnabled).execute(url);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Wraps downloadFile in an AsyncTask. The download runs in doInBackground, and the caller's
     * callback receives the file name or the error in onPostExecute on the main thread.
     */
    protected class DownloadTask extends AsyncTask<String, Integer, String> {
        private CacheCallback callback;
        private Context context;
        private Date date;
        /**
         * Written on the worker thread by the inner callback and read later in onPostExecute.
         */
        private String errorMessage;

        DownloadTask(Context context, CacheCallback callback, Date date) {
            this.callback = callback;
            this.context = context;
            this.date = date;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only a single URL is accepted; any other count becomes the error.
            if (urls.length != 1) {
                this.errorMessage = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", urls.length);
            } else {
                String url = urls[0];
                final StringBuilder content = new StringBuilder();
                downloadFile(this.context, url, this.date, new CacheCallback() {
                    @Override
                    public void onStart() {
                        // onStart is forwarded from the worker thread. It is skipped when there is
                        // no callback or when the Activity context is finishing or destroyed.
                        if (callback == null) {
                            return;
                        } else if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                            Log.w(LOG_TAG, "Not calling onStartDownloading since activity seems pretty dead");
                            return;
                        }
                        callback.onStart();
                    }

                    @Override
                    public void onResult(String error, String fileName) {
                        // An error wins even when a file name comes with it, as after a non-200
                        // reply, so the task reports failure and returns null.
                        if (error != null || fileName == null) {
                            errorMessage = error;
                            return;
                        }
                        content.append(fileName);
                    }
                });
                if (this.errorMessage == null) {
                    return content.toString();
                }
            }
            return null;
        }

        protected void onPostExecute(String fileName) {
            // When the Activity context is finishing or destroyed, neither the result nor the
            // error is delivered; the error is only logged.
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                if (errorMessage != null) {
                    Log.e(LOG_TAG, "Got error: " + errorMessage);
                }
                Log.w(LOG_TAG, "Not calling callback since activity seems pretty dead");
                return;
            }
            // A non-null file name means success; null pairs with the error message collected in
            // doInBackground.
            if (fileName != null && callback != null) {
                callback.onResult(null, fileName);
            } else if (fileName == null && callback != null) {
                callback.onResult(errorMessage, null);
            }
        }
    }

    /**
     * Sends one GET or POST request, which may be answered from a 24-hour GET cache, and checks
     * the JSON envelope. It calls the callback directly from doInBackground, so the callback runs
     * on the worker thread and onPostExecute has nothing left to do.
     */
    public static class JsonRequestTask extends AsyncTask<String, Integer, JSONObject> {
        private JsonCallback callback;
        private Context context;
        private HttpMethod method;
        /**
         * Extra request headers, applied after the fixed ones, so an entry with the same name
         * replaces a fixed value.
         */
        private HashMap<String, String> headers;
        private HashMap<String, String> params;
        /**
         * When set, this string replaces the encoded params entirely and becomes the query suffix
         * or the POST body.
         */
        private String paramsPrefix;
        /**
         * rawResponse skips the success/result envelope check and delivers the whole object;
         * errorReported records that the callback already received an error.
         */
        private boolean rawResponse, useCache, errorReported = false;

        public JsonRequestTask(Context context, JsonCallback callback, HttpMethod method, HashMap<String, String> params, boolean useCache) {
            this.useCache = useCache;
            this.callback = callback;
            this.context = context;
            this.method = method;
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            BufferedReader bufferedReader = null;
            StringBuilder stringBuilder = null;

            JSONObject resultJson = null;
            boolean post = method == HttpMethod.POST;
            String errorMessage = null;

            if (urls.length != 1) {
                errorMessage = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", urls.length);
            } else {
                String url = urls[0];
                String cacheFileName = null;
                try {
                    // Each entry with a non-null value adds &key=value, with only the value
                    // URL-encoded; for example {q: "a b"} gives &q=a+b, and entries with null
                    // values are left out.
                    StringBuilder postParams = new StringBuilder((this.paramsPrefix == null ? "" : this.paramsPrefix));
                    if (this.params != null && this.paramsPrefix == null) {
                        for (Map.Entry<String, String> e : this.params.entrySet()) {
                            if (e.getValue() != null) {
                                postParams.append("&");
                                postParams.append(e.getKey());
                                postParams.append("=");
                                postParams.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                            }
                        }
                    }
                    String urlHash = null;
                    // The cache key covers the URL plus the parameter string, so the same path
                    // with other parameters uses another file.
                    String urlData = url + postParams.toString();
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        byte[] digest = md.digest(urlData.getBytes(UTF_8));
                        urlHash = Base64.encodeToString(digest, Base64.DEFAULT).replace('/', '_').trim();
                    } catch (NoSuchAlgorithmException ignored) {
                    }
                    if (urlHash != null) {
                        cacheFileName = String.format("cache-%s", urlHash);
                    }

                    // Cached replies are read only for GET with useCache, and only when written
                    // within 1000*60*60*24 = 86,400,000 ms, so a file from 25 hours ago is fetched
                    // again.
                    if (!post && useCache && cacheFileName != null) {
                        File cacheFile = context.getFileStreamPath(cacheFileName);
                        if (cacheFile.exists() && cacheFile.lastModified() >= (new Date().getTime() - 1000 * 60 * 60 * 24)) {
                            InputStream in = context.openFileInput(cacheFileName);
                            bufferedReader = new BufferedReader(new InputStreamReader(in));
                            stringBuilder = new StringBuilder();
                            try {
                                String currentLine;
                                while ((currentLine = bufferedReader.readLine()) != null) {
                                    // readLine drops line breaks, so each line is stored back with
                                    // a newline; the JSON parser ignores them.
                                    stringBuilder.append(currentLine).append("\n");
                                }
                                bufferedReader.close();
                            } catch (IOException e) {
                                // an unreadable cache file falls back to the network request
                                stringBuilder = null;
                            }
                        }

                    }
                    if (stringBuilder == null) {
                        // GET sends the parameters in the URL, and POST keeps the URL bare and
                        // sends them as the body.
                        URL obj = new URL(url + (post ? "" : postParams.toString()));
                        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                        // Output is enabled only when there is a body, which is written after
                        // connect.
                        con.setDoOutput(post && postParams.length() > 0);
                        con.setRequestMethod(method.toString());
                        con.setRequestProperty("Accept-Charset", "UTF-8");
                        con.setRequestProperty("Accept", "application/json");
                        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.8 (KHTML, like Gecko) Version/9.1.3 Safari/601.7.8");
                        con.setReadTimeout(WebClient.readTimeout);
                        con.setConnectTimeout(WebClient.connectTimeout);
                        if (this.headers != null && this.headers.size() > 0) {
                            for (HashMap.Entry<String, String> header : this.headers.entrySet()) {
                                con.setRequestProperty(header.getKey(), header.getValue());
                            }
                        }
                        Log.d(LOG_TAG, String.format("%s", String.format("Sending %s request: %s", method, obj)));
                        con.connect();
                        if (post && postParams.length() > 0) {
                            DataOutputStream postOutput = new DataOutputStream(con.getOutputStream());
                            postOutput.writeBytes(postParams.toString());
                            postOutput.flush();
                            postOutput.close();
                        }
                        try {
                            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8), 8);
                            stringBuilder = new StringBuilder();
                            String currentLine;
                            while ((currentLine = bufferedReader.readLine()) != null) {
                                stringBuilder.append(currentLine).append("\n");
                            }
                            // The body is read before the status is checked. A non-200 status with
                            // a readable body turns that body into the error message. Only 200
                            // responses to GET are written to the cache, and a failure reply is
                            // removed again below.
                            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                errorMessage = stringBuilder.toString();
                            } else if (!post && cacheFileName != null) {
                                FileOutputStream fileOutput = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                                fileOutput.write(stringBuilder.toString().getBytes(UTF_8));
                                fileOutput.close();
                            }
                        } catch (FileNotFoundException e) {
                            // getInputStream throws FileNotFoundException for some error statuses.
                            // That error body is then parsed as JSON below, because errorMessage
                            // is still null at this point. Without a body the request failed.
                            if (con.getErrorStream() == null)
                                throw e;
                            bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), UTF_8), 8);
                            stringBuilder = new StringBuilder();
                            String currentLine;
                            while ((currentLine = bufferedReader.readLine()) != null) {
                                stringBuilder.append(currentLine).append("\n");
                            }
                        }
                    }

                    // The expected envelope is {success: true, result: ...}. Unless rawResponse is
                    // set, anything else takes its error field when present and loses its cached
                    // copy. For example {success: true} without result is removed from the cache
                    // but still reported as success below.
                    if (errorMessage == null) {
                        try {
                            resultJson = new JSONObject(stringBuilder.toString());
                            if (!this.rawResponse && !(resultJson.has("success") && resultJson.getBoolean("success") && resultJson.has("result"))) {
                                if (resultJson.has("error")) {
                                    errorMessage = resultJson.getString("error");
                                }
                                // a failure reply is not kept in the cache
                                if (!post && cacheFileName != null)
                                    context.deleteFile(cacheFileName);
                            }
                        } catch (JSONException e) {
                            if (!post && cacheFileName != null)
                                context.deleteFile(cacheFileName);
                            // Unparseable text, whether from the network or the cache, becomes the
                            // invalidResponse message.
                            errorMessage = context.getString(R.string.invalidResponse);
                            Log.e(LOG_TAG, String.format("JSON exception for response: %s%n", stringBuilder.toString()), e);
                        }
                    }
                } catch (IOException e) {
                    // Network and file failures, including the FileNotFoundException rethrown
                    // above, end here as requestFailed.
                    errorMessage = context.getString(R.string.requestFailed);
                    Log.e(LOG_TAG, errorMessage, e);
                }
            }


            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                if (errorMessage != null) {
                    Log.e(LOG_TAG, "Got error: " + errorMessage);
                }
                Log.w(LOG_TAG, "Not calling callback since activity seems pretty dead");
            }
            // An error reaches the callback together with any parsed object, so a body {error:
            // "x"} arrives as ("x", that object), and the task then returns null.
            if (errorMessage != null) {
                this.errorReported = true;
                this.callback.onJsonResult(errorMessage, resultJson);
                resultJson = null;
            }
            if (resultJson != null) {
                try {
                    // getBoolean throws when success is missing. For example {success: false}
                    // without an error field fails at getString and falls through to
                    // requestFailed.
                    if (!this.rawResponse && resultJson.getBoolean("success")) {
                        this.callback.onJsonResult(null, resultJson);
                    } else {
                        if (!this.rawResponse) {
                            String error = resultJson.getString("error");
                            String errorLabel = String.format("%s", error);
                            Log.w(LOG_TAG, error);
                            this.callback.onJsonResult(errorLabel, null);
                        } else {
                            this.callback.onJsonResult(null, resultJson);
                        }
                    }
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "JSONException triggered", e);
                    this.callback.onJsonResult(context.getString(R.string.requestFailed), null);
                }
            } else if (!this.errorReported) {
                this.callback.onJsonResult(context.getString(R.string.requestFailed), null);
            }

            // The returned object goes to onPostExecute, which does nothing with it.
            return resultJson;
        }

        protected void onPostExecute(JSONObject result) {
        }
    }
}
