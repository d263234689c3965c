package ru.ralvavio.iam.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;
import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

/**
 * Loads images into views off the main thread. A server image at a pixel size is requested as
 * url + "/" + size (size 0 asks for the original); sources that are not http(s) URLs are files:
 * absolute paths or names in MediaStorage. Bitmaps are kept in App.ic (memory) and the raw
 * downloads in the cache folder (file cache). Results reach views and callbacks on the main
 * thread.
 */
public class ImageHelper {

    public interface BitmapCallback {
        /**
         * bitmap is null when loading failed.
         */
        void onResult(Bitmap bitmap);
    }

    public interface LocalImageCallback {
        void onResult(Bitmap bitmap, boolean fileDoesntExist);
    }

    public interface ResourceDownloadCallback {
        void onUpdateProgress(int percents);

        /**
         * localUri is the absolute path of the downloaded file.
         */
        void onFinish(String localUri);

        /**
         * The image arrived but could not be stored.
         */
        void onFinishBitmapOnly(Bitmap bitmap);

        void onError();
    }

    private static final String TAG = ImageHelper.class.getSimpleName();

    private static final int PLAIN = 0;
    private static final int ROUND = 1;
    private static final int BLUR = 2;

    private static final int BLUR_SIZE = 100;
    private static final int BLUR_RADIUS = 5;

    private static final int PROGRESS = 0;
    private static final int FINISH = 1;
    private static final int BITMAP = 2;
    private static final int ERROR = 3;

    private static final int[] MALE_AVATARS = {R.drawable.avatar_male_anon_c_red,
            R.drawable.avatar_male_anon_c_blue,
            R.drawable.avatar_male_anon_c_green,
            R.drawable.avatar_male_anon_c_yellow};
    private static final int[] FEMALE_AVATARS = {R.drawable.avatar_female_anon_c_red,
            R.drawable.avatar_female_anon_c_blue,
            R.drawable.avatar_female_anon_c_green,
            R.drawable.avatar_female_anon_c_yellow};

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
    /**
     * Media downloads get their own thread, so a batch of them does not hold up list images. One
     * thread, because MediaStorage names files by the millisecond and parallel copies could clash.
     */
    private static final ExecutorService sDownloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * The key of the latest load for each view; older loads that finish later leave the view
     * alone. Main thread only.
     */
    private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();
    private static final Set<Integer> sSmallSizes = new HashSet<Integer>();
    /**
     * Callbacks of the media downloads running, by message row id. A second request for the same
     * message joins the running download.
     */
    private static final Map<Long, List<ResourceDownloadCallback>> sDownloads =
            new HashMap<Long, List<ResourceDownloadCallback>>();

    private static SSLSocketFactory sSSF;
    private static HttpClient sClient;

    /**
     * https downloads trust what this factory trusts. Without it the platform default is used.
     */
    public static synchronized void setSSF(SSLSocketFactory sf) {
        sSSF = sf;
        sClient = null;
    }

    public static void loadImage(String url, int width, ImageView imageView, boolean memCache,
                                 boolean fileCache, BitmapCallback callback) {
        load(url, width, PLAIN, imageView, memCache, fileCache, callback, null);
    }

    /**
     * Blocks the calling thread; returns null on failure.
     */
    public static Bitmap getImage(String url, int width, boolean memCache, boolean fileCache) {
        return url == null ? null : obtain(url, width, PLAIN, memCache, fileCache);
    }

    public static void setUserRoundedPhoto(int size, String url, ImageView imageView, Bitmap placeholder) {
        setUserRoundedPhoto(size, url, imageView, placeholder, null, null);
    }

    /**
     * Shows placeholder (null clears the view) until the round photo of size px arrives. The
     * progress bar is shown while downloading and hidden when loading ends.
     */
    public static void setUserRoundedPhoto(int size, String url, ImageView imageView, Bitmap placeholder,
                                           BitmapCallback callback, ProgressBar progressBar) {
        if (!load(url, size, ROUND, imageView, true, true, callback, progressBar) && imageView != null) {
            imageView.setImageBitmap(placeholder);
        }
    }

    /**
     * List adapters register the avatar sizes they load, so getSmallUserRoundedPhoto can find
     * those photos in the cache.
     */
    public static void addSmallImageSize(int size) {
        if (sSmallSizes.add(size)) {
            Prefs.addIntProperty("smallImageWidth", size);
        }
    }

    /**
     * A round photo of url already in the memory cache at one of the small sizes, or null.
     */
    public static Bitmap getSmallUserRoundedPhoto(String url) {
        for (int size : sSmallSizes) {
            Bitmap bitmap = memGet(key(ROUND, url, size));
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    public static void setAvatar(User user, ImageView imageView, ProgressBar progressBar) {
        setAvatar(user, imageView, progressBar, viewSize(imageView));
    }

    public static void setAvatar(User user, ImageView imageView, ProgressBar progressBar, int size) {
        setAvatar(UserHelper.getAvatarUrl(user), user != null ? user.sex : null, true, imageView,
                progressBar, size);
    }

    public static void setAvatar(Profile profile, ImageView imageView, ProgressBar progressBar) {
        setAvatar(UserHelper.getAvatarUrl(profile), profile != null ? profile.sex : null, false, imageView,
                progressBar, viewSize(imageView));
    }

    private static void setAvatar(String url, Integer sex, boolean useCache, ImageView imageView,
                                  ProgressBar progressBar, int size) {
        if (url == null) {
            setDefaultRoundAvatar(imageView, sex, useCache);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            setUserRoundedPhoto(size, url, imageView, null, null, progressBar);
        }
    }

    public static void setDefaultRoundAvatar(ImageView imageView, Integer sex, boolean useCache) {
        sPending.remove(imageView);
        imageView.setImageBitmap(getDefaultRoundAvatar(sex, useCache));
    }

    /**
     * The anonymous avatar for the sex (0 is female, anything else, null included, male) in the
     * current colour theme. useCache keeps the decoded avatar in the memory cache.
     */
    public static Bitmap getDefaultRoundAvatar(Integer sex, boolean useCache) {
        int theme = ThemeHelper.getCurrentTheme();
        if (theme < 1 || theme > 4) {
            theme = 1;
        }
        int resId = (sex != null && sex == 0 ? FEMALE_AVATARS : MALE_AVATARS)[theme - 1];
        String key = "avatar:" + resId;
        Bitmap bitmap = useCache ? memGet(key) : null;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resId);
            if (bitmap != null) {
                bitmap = roundCorner(bitmap, 0);
                if (useCache) {
                    memPut(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * A circle of size x size px cut from the middle of bitmap; size 0 keeps its shorter side.
     */
    public static Bitmap roundCorner(Bitmap bitmap, int size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (size <= 0) {
            size = side;
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static void setDefaultBg(ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(ThemeHelper.getThemeColor(imageView.getContext())));
    }

    /**
     * A blurred copy of the image as the background. A null url changes nothing.
     */
    public static void setBlurBackground(String url, ImageView imageView) {
        if (url != null) {
            load(url, BLUR_SIZE, BLUR, imageView, true, true, null, null);
        }
    }

    /**
     * With a null profile the user's own profile is loaded first.
     */
    public static void setBlurBackgroundWithMyProfile(final ImageView imageView, Profile profile) {
        if (profile != null) {
            setBlurOrDefaultBackground(UserHelper.getAvatarUrl(profile), imageView);
        } else {
            api().getMyProfile(false, new ApiCallback<Profile>() {
                @Override
                public void callback(ApiResult<Profile> result) {
                    if (result.result != null) {
                        setBlurBackgroundWithMyProfile(imageView, result.result);
                    }
                }
            });
        }
    }

    /**
     * With a null user the user is loaded by userId first.
     */
    public static void setBlurBackgroundWithUser(String userId, final ImageView imageView, User user) {
        if (user != null) {
            setBlurOrDefaultBackground(UserHelper.getAvatarUrl(user), imageView);
        } else {
            api().getUserProfile(userId, new ApiCallback<User>() {
                @Override
                public void callback(ApiResult<User> result) {
                    if (result.result != null) {
                        setBlurOrDefaultBackground(UserHelper.getAvatarUrl(result.result), imageView);
                    }
                }
            });
        }
    }

    private static void setBlurOrDefaultBackground(String url, ImageView imageView) {
        if (url == null) {
            setDefaultBg(imageView);
        } else {
            setBlurBackground(url, imageView);
        }
    }

    public static void loadFileFromMediaStorage(String src, ImageView imageView) {
        loadFileFromMediaStorage(src, imageView, screenSize());
    }

    public static void loadFileFromMediaStorage(String src, ImageView imageView, int size) {
        load(src, size, PLAIN, imageView, true, false, null, null);
    }

    /**
     * Decodes the file at the absolute path localUri into imageView; the callback tells whether the
     * file is missing.
     */
    public static void loadLocalImage(final String localUri, final ImageView imageView,
                                      final LocalImageCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean missing = localUri == null || !new File(localUri).exists();
                final Bitmap bitmap = missing ? null : obtain(localUri, screenSize(), PLAIN, false, false);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            callback.onResult(bitmap, missing);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads the media (src) of the message row into MediaStorage and stores its path in the
     * row's localMediaUri. A file already there is reported at once. callback may be null.
     */
    public static void downloadMediaFile(final long messageId, ResourceDownloadCallback callback) {
        synchronized (sDownloads) {
            List<ResourceDownloadCallback> callbacks = sDownloads.get(messageId);
            boolean running = callbacks != null;
            if (!running) {
                callbacks = new ArrayList<ResourceDownloadCallback>();
                sDownloads.put(messageId, callbacks);
            }
            if (callback != null) {
                callbacks.add(callback);
            }
            if (running) {
                return;
            }
        }
        sDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageModel message = App.activeRecordBase.findByID(MessageModel.class, messageId);
                    if (message == null || message.src == null) {
                        report(messageId, ERROR, null);
                        return;
                    }
                    if (message.localMediaUri != null && new File(message.localMediaUri).exists()) {
                        report(messageId, FINISH, message.localMediaUri);
                        return;
                    }
                    byte[] data = fetch(message.src, messageId);
                    String name = MediaStorage.copyFile(new ByteArrayInputStream(data), mediaExtension(message));
                    if (name == null) {
                        Bitmap bitmap = "image".equals(message.type) ? decode(data, null, screenSize()) : null;
                        report(messageId, bitmap != null ? BITMAP : ERROR, bitmap);
                        return;
                    }
                    // Read again, so fields changed during the download are not overwritten.
                    message = App.activeRecordBase.findByID(MessageModel.class, messageId);
                    message.localMediaUri = MediaStorage.getFilePath(name);
                    message.save();
                    report(messageId, FINISH, message.localMediaUri);
                } catch (Exception | OutOfMemoryError e) {
                    Log.w(TAG, "media download failed: " + e);
                    report(messageId, ERROR, null);
                }
            }
        });
    }

    private static String mediaExtension(MessageModel message) {
        String name = Uri.parse(message.src).getLastPathSegment();
        String ext = name != null ? FileHelper.getExtension(name) : null;
        if (ext == null) {
            ext = "image".equals(message.type) ? "jpg" : "3gp";
        }
        return ext;
    }

    /**
     * Passes a download event to the callbacks registered so far, on the main thread. Any event
     * but progress ends the download.
     */
    private static void report(long messageId, final int event, final Object value) {
        final List<ResourceDownloadCallback> callbacks;
        synchronized (sDownloads) {
            callbacks = new ArrayList<ResourceDownloadCallback>(sDownloads.get(messageId));
            if (event != PROGRESS) {
                sDownloads.remove(messageId);
            }
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ResourceDownloadCallback callback : callbacks) {
                    if (event == PROGRESS) {
                        callback.onUpdateProgress((Integer) value);
                    } else if (event == FINISH) {
                        callback.onFinish((String) value);
                    } else if (event == BITMAP) {
                        callback.onFinishBitmapOnly((Bitmap) value);
                    } else {
                        callback.onError();
                    }
                }
            }
        });
    }

    /**
     * Scales the image at src down to fit maxWidth x maxHeight (never up) and writes it to dst as
     * JPEG. Returns false on any failure.
     */
    public static boolean resizeBitmap(Context context, Uri src, Uri dst, int maxWidth, int maxHeight,
                                       int quality) {
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(resolver, src, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth,
                    (float) maxHeight / options.outHeight));
            int width = Math.max(1, Math.round(options.outWidth * scale));
            int height = Math.max(1, Math.round(options.outHeight * scale));
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decodeStream(resolver, src, options);
            if (bitmap == null) {
                return false;
            }
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            OutputStream out = resolver.openOutputStream(dst);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "resize failed: " + e);
            return false;
        }
    }

    private static Bitmap decodeStream(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Writes a JPEG into the app's public images folder and lets the gallery index it. Returns the
     * file path, or null on failure.
     */
    public static String saveImageToGallery(Bitmap bitmap) {
        String path = FileHelper.getResourceDir("image") + "/" + FileHelper.getUniqueFileName() + ".jpg";
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return null;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "save to gallery failed: " + e);
            return null;
        }
        MediaScannerConnection.scanFile(App.getContext(), new String[]{path}, new String[]{"image/jpeg"}, null);
        return path;
    }

    /**
     * Delivers at once from the memory cache, or else loads on a worker and delivers on the main
     * thread. Returns true only for the first case.
     */
    private static boolean load(final String src, final int size, final int kind, final ImageView imageView,
                                final boolean memCache, final boolean fileCache, final BitmapCallback callback,
                                final ProgressBar progressBar) {
        final String key = key(kind, src, size);
        Bitmap cached = src != null && memCache ? memGet(key) : null;
        if (imageView != null) {
            sPending.put(imageView, key);
        }
        if (cached != null || src == null) {
            deliver(key, cached, imageView, callback, progressBar);
            return cached != null;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = obtain(src, size, kind, memCache, fileCache);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(key, bitmap, imageView, callback, progressBar);
                    }
                });
            }
        });
        return false;
    }

    private static void deliver(String key, Bitmap bitmap, ImageView imageView, BitmapCallback callback,
                                ProgressBar progressBar) {
        if (imageView == null || key.equals(sPending.get(imageView))) {
            if (imageView != null) {
                sPending.remove(imageView);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (callback != null) {
            callback.onResult(bitmap);
        }
    }

    private static String key(int kind, String src, int size) {
        return kind + ":" + src + "/" + size;
    }

    /**
     * Runs on the calling thread: memory cache, then file cache, then network (or the local file).
     */
    private static Bitmap obtain(String src, int size, int kind, boolean memCache, boolean fileCache) {
        String key = key(kind, src, size);
        Bitmap bitmap = memCache ? memGet(key) : null;
        if (bitmap != null) {
            return bitmap;
        }
        try {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                String url = size > 0 ? src + "/" + size : src;
                File file = fileCache ? cacheFile(url) : null;
                if (file != null && file.exists()) {
                    bitmap = decode(null, file.getPath(), size);
                }
                if (bitmap == null) {
                    byte[] data = fetch(url, -1);
                    if (file != null) {
                        writeFile(file, data);
                    }
                    bitmap = decode(data, null, size);
                }
            } else {
                bitmap = decode(null, src.startsWith("/") ? src : MediaStorage.getFilePath(src), size);
            }
            if (bitmap != null && kind == ROUND) {
                bitmap = roundCorner(bitmap, size);
            } else if (bitmap != null && kind == BLUR) {
                bitmap = blur(bitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "loading " + src + " failed: " + e);
            bitmap = null;
        }
        if (bitmap != null && memCache) {
            memPut(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes bytes, or the file at path, subsampled by a power of two while the shorter side
     * stays at least size.
     */
    private static Bitmap decode(byte[] data, String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size > 0) {
            options.inJustDecodeBounds = true;
            if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                BitmapFactory.decodeFile(path, options);
            }
            int side = Math.min(options.outWidth, options.outHeight);
            int sample = 1;
            while (side / (sample * 2) >= size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(path, options);
    }

    /**
     * GET url into memory. With a messageId (not -1) the percentage read is reported to that
     * download's callbacks.
     */
    private static byte[] fetch(String url, long messageId) throws IOException {
        HttpResponse response = client().execute(new HttpGet(url));
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK || entity == null) {
            if (entity != null) {
                entity.consumeContent();
            }
            throw new IOException("HTTP " + status + " for " + url);
        }
        long total = entity.getContentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? (int) total : 8192);
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int percents = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (messageId != -1 && total > 0 && done * 100 / total != percents) {
                    percents = (int) (done * 100 / total);
                    report(messageId, PROGRESS, percents);
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static synchronized HttpClient client() {
        if (sClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 20000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            ConnManagerParams.setMaxTotalConnections(params, 10);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sSSF != null ? sSSF : SSLSocketFactory.getSocketFactory(), 443));
            sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return sClient;
    }

    private static File cacheFile(String url) throws Exception {
        File dir = new File(App.getContext().getCacheDir(), "images");
        dir.mkdirs();
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        return new File(dir, new BigInteger(1, digest).toString(16));
    }

    /**
     * A failed write leaves no partial file behind.
     */
    private static void writeFile(File file, byte[] data) {
        File tmp = null;
        try {
            tmp = File.createTempFile("img", ".tmp", file.getParentFile());
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * Scaled to BLUR_SIZE px wide, then three box-blur passes in each direction.
     */
    private static Bitmap blur(Bitmap bitmap) {
        int width = BLUR_SIZE;
        int height = Math.max(1, bitmap.getHeight() * BLUR_SIZE / bitmap.getWidth());
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, 1, width);
            boxBlur(pixels, height, width, width, 1);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages every pixel with its BLUR_RADIUS neighbours on each side along a line. Lines start
     * lineStride apart; pixels of a line lie step apart.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStride) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStride;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - BLUR_RADIUS);
                int to = Math.min(length - 1, i + BLUR_RADIUS);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xff;
                    g += (line[j] >> 8) & 0xff;
                    b += line[j] & 0xff;
                }
                int n = to - from + 1;
                pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    private static Bitmap memGet(String key) {
        ImageCache cache = App.ic;
        return cache != null ? cache.getBitmapFromMemCache(key) : null;
    }

    private static void memPut(String key, Bitmap bitmap) {
        ImageCache cache = App.ic;
        if (cache != null) {
            cache.addBitmapToCache(key, bitmap);
        }
    }

    /**
     * The fixed width, else the fixed height, else the laid-out width, else 100 dp.
     */
    private static int viewSize(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && params.width > 0) {
            return params.width;
        }
        if (params != null && params.height > 0) {
            return params.height;
        }
        if (imageView.getWidth() > 0) {
            return imageView.getWidth();
        }
        return Math.round(100 * imageView.getResources().getDisplayMetrics().density);
    }

    private static int screenSize() {
        DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    private static Api api() {
        return RoboGuice.getBaseApplicationInjector(App.getContext()).getInstance(Api.class);
    }
}
