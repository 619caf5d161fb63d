package nl.sybelix.common.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * Cache files are looked up by name in the app cache directory, and their freshness comes from the
 * file's last-modified time.
 */
public class CacheManager {

    public final static String JSON_CACHE_ASSETS_DIR = "jsoncache";
    public final static String IMAGE_CACHE_ASSETS_DIR = "imagecache";

    /**
     * Check if json file is still valid (cache timeout) and contains valid json
     */
    public static boolean isValidCacheFile(File cacheFile, Integer cacheMaxAgeInSeconds, Context context) {
        //Check if file exists and still contains valid cache data
        if (fileExists(cacheFile) && isValid(cacheFile, cacheMaxAgeInSeconds, context)) {
            //Get json doc out of cache
            JsonElement result = readFromJson(cacheFile, JsonElement.class);

            // Only a document that parses to a JSON element counts; a fresh but unparseable file
            // is rejected.
            if (result != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if json string is actually valid json, because it can be anything we need to check it before caching
     */
    public static boolean isValidJson(String json) {
        boolean isJson;
        try {
            // Gson returns null for empty input, so an empty string is reported as not JSON.
            JsonElement result = new GsonHelper().createGson().fromJson(json, JsonElement.class);
            isJson = result != null;
        } catch (Exception e) {
            isJson = false;
        }

        return isJson;
    }

    /**
     * Returns null when the file is missing, stale while online, or unparseable.
     */
    public static <T> T getResultFromFile(File cacheFile, Integer cacheMaxAgeInSeconds, Context context, Class<T> outputClass) {
        //Check if file exists and still contains valid cache data
        if (fileExists(cacheFile)) {
            Timber.d("Cache file " + cacheFile.getPath() + " found");

            if (isValid(cacheFile, cacheMaxAgeInSeconds, context)) {
                //Get json doc out of cache
                return readFromJson(cacheFile, outputClass);
            }
        } else {
            Timber.d("File with filename " + cacheFile.getPath() + " doesn't exist");
        }

        return null;
    }

    public static boolean isValid(File cacheFile, Integer cacheMaxAgeInSeconds, Context context) {
        long now = System.currentTimeMillis(); //now

        // lastModified is 0 for a missing file, giving an age since the epoch, so such a file is
        // valid only offline.
        long date = cacheFile.lastModified();
        // Age in whole seconds, truncated: 119999 ms gives 119 s. A last-modified time in the
        // future gives a negative age, which always counts as fresh.
        long diffInSeconds = now - date;
        diffInSeconds = diffInSeconds / 1000;
        //Check if the cache time still is valid

        //An outdated file is still valid when there is no network available
        return ((diffInSeconds < cacheMaxAgeInSeconds) || !isNetworkAvailable(context));

    }

    /**
     * Copies until read returns 0 or less, then closes both streams, including the one passed in.
     */
    public static void writeFile(File file, InputStream data) throws IOException {
        OutputStream output = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int length = 0;

        while ((length = data.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }

        output.close();
        data.close();
    }

    /**
     * Returns false instead of throwing on failure; characters are encoded with the platform
     * default charset.
     */
    public static boolean writeFile(File file, String data) {

        boolean ret = false;

        OutputStreamWriter outWriter = null;
        try {
            FileOutputStream outStream = new FileOutputStream(file);

            outWriter = new OutputStreamWriter(outStream);

            outWriter.write(data);
            outWriter.close();

            ret = true;
        } catch (IOException e) {
            Timber.w("File write failed: " + e.toString());

            if (outWriter != null) {
                try {
                    outWriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Read an object of the given class from a json file
     */
    public static <T> T readFromJson(File cacheFile, Class<T> outputClass) {
        InputStream inputStream;
        try {
            // A missing file yields null rather than an exception.
            inputStream = new FileInputStream(cacheFile);
        } catch (FileNotFoundException e1) {
            Timber.e(e1);
            return null;
        }

        return readFromJson(inputStream, outputClass);
    }

    /**
     * Closing the reader also closes the given stream. Any parse or type error is logged and
     * yields null.
     */
    public static <T> T readFromJson(InputStream inputStream, Class<T> outputClass) {
        T results = null;
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream));
            results = new GsonHelper().createGson().fromJson(jsonReader, outputClass);
            jsonReader.close();
        } catch (Exception e) {
            Timber.e(e, "Cannot read json: " + e.getMessage());

            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (Exception e2) {
                Timber.e(e2, "Cannot close jsonReader: " + e2.getMessage());
            }
        }

        return results;
    }

    /**
     * Helper method to check if file exists, its not a directory
     */
    public static boolean fileExists(File file) {
        return (file.exists() && !file.isDirectory());
    }

    /**
     * Write json and image assets to disk
     */
    public static void writeAssetsToCache(Context context) {
        Timber.d("Checking assets...");
        writeJsonAssetsToFile(context);
        writeImageAssetsToFile(context);
    }

    private static void writeJsonAssetsToFile(Context context) {
        AssetManager assetManager = context.getAssets();

        try {
            // An IOException from listing or opening any asset stops the rest of the list.
            String[] fileList = assetManager.list(JSON_CACHE_ASSETS_DIR);
            for (int i = 0; i < fileList.length; i++) {
                // Asset files keep their own names in the cache directory; the interceptor finds
                // one only if its name equals the MD5 of a request URL.
                File cacheFile = new File(context.getCacheDir(), fileList[i]);

                //Check if there is already a file existing
                if (!fileExists(cacheFile)) {
                    // An existing file is never overwritten, so a response already cached from the
                    // server wins over the bundled copy.
                    Timber.d("Writing json asset " + fileList[i] + " to file.");
                    InputStream inputStream = assetManager.open(JSON_CACHE_ASSETS_DIR + "/" + fileList[i]);

                    if (inputStream.available() == 0) {
                        Timber.w("Inputstream not available for file " + fileList[i]);
                        inputStream.close();
                        continue;
                    }

                    //Check if, when we were able to read from the inputstream, that it can constructed to a json doc
                    JsonElement result = readFromJson(inputStream, JsonElement.class);
                    if (result != null) {
                        // The asset is written back as re-serialized by Gson, not byte for byte.
                        writeFile(cacheFile, new Gson().toJson(result));
                    }
                    //Mark the file as outdated so it is only used when there is no network
                    if(!cacheFile.setLastModified(0)){
                        // When parsing failed no file was written, so setting the time fails and
                        // this warning is logged.
                        Timber.w("Error, cannot set last modified date");
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private static void writeImageAssetsToFile(Context context) {
        AssetManager assetManager = context.getAssets();

        try {
            String[] fileList = assetManager.list(IMAGE_CACHE_ASSETS_DIR);
            // Images get the time of this copy, unlike JSON assets set to 0, so they count as
            // fresh until their max age passes.
            long now = System.currentTimeMillis();

            for (int i = 0; i < fileList.length; i++) {
                File cacheFile = new File(context.getCacheDir(), fileList[i]);

                //Check if there is already a file existing
                if (!fileExists(cacheFile)) {
                    Timber.d("Writing image asset " + fileList[i] + " to file.");
                    InputStream inputStream = assetManager.open(IMAGE_CACHE_ASSETS_DIR + "/" + fileList[i]);

                    if (inputStream.available() == 0) {
                        Timber.d("Inputstream not available for file " + fileList[i]);
                        inputStream.close();
                        continue;
                    }

                    writeFile(cacheFile, inputStream);
                    //Set an actual timestamp
                    if(!cacheFile.setLastModified(now)){
                        Timber.w("Error, cannot set last modified date");
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }


    /**
     * Check if network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network; the call needs the
        // ACCESS_NETWORK_STATE permission.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String generateMD5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset before hashing.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // & binds tighter than |, so the byte is masked and then given a ninth bit to keep
                // its leading zero: 0x0A becomes 0x10A, "10a", then "0a". The result is 32
                // lowercase hex digits.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1,3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }
}
