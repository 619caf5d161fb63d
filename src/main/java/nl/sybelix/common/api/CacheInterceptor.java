package nl.sybelix.common.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Base interceptor that serves responses from a file cache and stores fresh responses in it
 */
public abstract class CacheInterceptor implements Interceptor {

    /**
     * Concatenated with a number of seconds, this forms a header line whose value intercept reads
     * as the max age.
     */
    public static final String CACHE = "Cache-Control: ";
    private static final String DEFAULT_MIME_TYPE = "application/json; charset=utf-8";

    public static final String CACHE_HEADER_KEY = "Cache-Control";

    private Context mContext;
    private File mCacheDir;

    /**
     * Multipliers in seconds, the unit of the cache header value; for example 2 * DAYS = 172800.
     */
    public static final int SECONDS = 1;
    public static final int MINUTES = SECONDS * 60;
    public static final int HOURS = MINUTES * 60;
    public static final int DAYS = HOURS * 24;

    public CacheInterceptor(Context context) {
        mContext = context;
        mCacheDir = context.getCacheDir();
    }

    /**
     * Serve the request from the cache when a cache header is set, otherwise process it and pass it on
     * @param chain The chain used to proceed with the request
     * @return The response, either cached or from the server
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response;
        String cacheHeader = request.header(CACHE_HEADER_KEY);
        if (cacheHeader != null) {
            int cacheMaxAgeInSeconds = 0;
            try {
                // A value that is not an integer leaves the max age at 0, so a cached file is then
                // served only when there is no network.
                cacheMaxAgeInSeconds = Integer.parseInt(cacheHeader);
            } catch (Exception e) {
                Timber.e(e);
            }

            //Remove the query params from the url before hashing it into the cache file name
            String requestWithoutQueryParams = request.url().toString();
            String queryString = request.url().query();
            if(queryString != null) {
                // Requests that differ only in their query share one cache file. The "?" itself
                // stays in the string.
                requestWithoutQueryParams = requestWithoutQueryParams.replace(queryString, "");
            }
            // The hex digest is the file name in the cache directory, so a bundled JSON asset is
            // found only if it carries this same name.
            String urlHash = CacheManager.generateMD5(requestWithoutQueryParams);

            //Get cached response (if can't be found continue and get response from server)
            if ((response = getCachedResponse(request, cacheMaxAgeInSeconds, urlHash)) != null) {
                Log.d("API_TEST", "Cached reply for " + requestWithoutQueryParams);
            } else {
                Log.d("API_TEST", "API call for " + requestWithoutQueryParams);
                response = cacheAndExecute(chain, request, urlHash);
            }

        } else {
            //No cache header defined
            Log.d("API_TEST", "API call for " + request.url().toString());
            // processRequest is applied only here; requests carrying the cache header go out
            // without it.
            response = chain.proceed(processRequest(request));
        }

        return response;
    }

    /**
     * Execute the request and store a valid json result in the cache file
     * @param chain The chain used to proceed with the request
     * @param request The current request
     * @param urlHash The name of the cache file
     * @return The response from the server, or the cached one if the call was not successful
     * @throws IOException
     */
    private Response cacheAndExecute(Chain chain, Request request, String urlHash) throws IOException {
        Response response = chain.proceed(request);

        Response resp;
        //Check if API result is successful, otherwise fall back to cached response
        boolean isSuccessful = response.isSuccessful();
        Timber.d(String.format("cacheAndExecute() %s isSuccessful = %s", request.url().encodedPath(), isSuccessful));

        if (!isSuccessful) {
            Timber.d("response not successful try to load from cache");
            // Any file age is accepted as a fallback, but the file must still parse as JSON.
            resp = getCachedResponse(request, Integer.MAX_VALUE, urlHash);
            //If cache file is available return that one otherwise fall back to normal response
            if (resp != null) {
                response.close();
                return resp;
            }
            return response;
        }

        ResponseBody body = response.body();
        if (body != null) {
            MediaType contentType = body.contentType();

            // Reading the body consumes it, which is why a new response is built below from the
            // string.
            String reponseAsString = body.string();
            Timber.d(String.format("cache and execute reponse string = %s", reponseAsString));

            //Only cache valid json
            if(CacheManager.isValidJson(reponseAsString)) {
                //Create cache file
                try {
                    File cacheFile = new File(mCacheDir, urlHash);
                    // writeFile returns false instead of throwing on IO errors, so this catch only
                    // sees runtime exceptions.
                    CacheManager.writeFile(cacheFile, reponseAsString);
                    Timber.d("OK, created cache file: " + urlHash);
                } catch (Exception e) {
                    Timber.e(e, "Cannot write to cache file: " + urlHash);
                }
            }

            // Status and headers of the server response are not carried over; whenever a successful
            // response has a body the caller gets 200.
            resp = new Response.Builder().body(ResponseBody.create(contentType, reponseAsString)).request(request).code(200).message("OK").protocol(Protocol.HTTP_1_1).build();
        } else {
            resp = new Response.Builder().code(404).message("Not Found").protocol(Protocol.HTTP_1_1).request(request).build();
        }

        return resp;
    }

    /**
     * This returns data from the cache file (if its still valid)
     *
     * @param request              Request
     * @param cacheMaxAgeInSeconds Cache max age in seconds
     * @param urlHash              The name of the cache file
     * @return Return cache valid json if fresh json is not available
     */
    private Response getCachedResponse(Request request, int cacheMaxAgeInSeconds, String urlHash) {
        //Check if file is valid
        File cacheFile = new File(mCacheDir, urlHash);
        // The file is parsed as JSON here and read again below; an unparseable file counts as
        // absent and the request goes to the server.
        if (CacheManager.isValidCacheFile(cacheFile, cacheMaxAgeInSeconds, mContext)) {
            //if cache is valid, return the cached file
            try {
                InputStream inputStream = new FileInputStream(cacheFile);
                long size = cacheFile.length();
                // The whole file is held in memory.
                byte[] bytes = new byte[(int) size];
                inputStream.read(bytes);
                inputStream.close();

                // The content type is always application/json, while a fresh response keeps the
                // type sent by the server.
                Response.Builder response = new Response.Builder().request(request).body(ResponseBody.create(MediaType.parse("application/json"), bytes)).protocol(Protocol.HTTP_1_1).code(200).message("OK");
                return response.build();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Intercept the request
     * @param request The current request
     * @return The intercepted request
     * @throws IOException
     */
    protected abstract Request processRequest(Request request) throws IOException;
}
