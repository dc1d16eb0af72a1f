/*
 * Supplies news feed pages through a process-wide singleton that picks between a network fetch and
 * an in-memory copy of the last fetched page. getNewsFeeds first checks alwaysLoadFromServer, then
 * the one-shot loadFromServerNextTime flag. Otherwise it returns the cached list, fetching from
 * the server when that list is empty. RemoteSource posts form requests with OkHttp and delivers
 * results on the main thread through mainHandler. Each successful server page overwrites
 * LocalSource's list before the caller sees it.
 */
package com.mivelin.activity.newsfeed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.NewsFeed;
import com.mivelin.network.WebServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class NewsFeedRepo {
    /**
     * Used between callers and the repository, and between the repository and RemoteSource.
     * RemoteSource invokes it on the main thread.
     */
    public interface NewsFeedCallback<T> {
        void onSuccess(T data);

        void onError(String errorMessage);
    }

    private RemoteSource remoteSource;
    private LocalSource localSource;
    /**
     * One-shot flag, consumed and reset by the next getNewsFeeds call that is not already forced
     * to the server.
     */
    private boolean loadFromServerNextTime;
    /**
     * Once set, stays set, and it takes priority over both other paths.
     */
    private boolean alwaysLoadFromServer;
    /**
     * Callbacks posted here run on the main looper, so callers can update views directly.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The instance is built when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class NewsFeedRepoHolder {
        private static NewsFeedRepo instance = new NewsFeedRepo();
    }

    private NewsFeedRepo() {
        remoteSource = new RemoteSource();
        localSource = new LocalSource();
    }

    public static NewsFeedRepo getInstance() {
        return NewsFeedRepoHolder.instance;
    }

    public void readNotification(){
        remoteSource.readNotification();
    }

    public void getNewsFeeds(NewsFeedCallback<List<NewsFeed>> callback, int pageSize, int startAt) {
        if (alwaysLoadFromServer) {
            getNewsFeedsFromServer(callback, pageSize, startAt);
            return;
        }
        // Cleared before the request so that only one call bypasses the cache.
        if (loadFromServerNextTime) {
            loadFromServerNextTime = false;
            getNewsFeedsFromServer(callback, pageSize, startAt);
            return;
        }
        List<NewsFeed> newsFeedList = getNewsFeedsFromLocal();
        // Unlike server results, which arrive later, a cached list is delivered synchronously
        // inside this call. The callback receives the cache list object itself, and pageSize and
        // startAt are ignored on this path.
        if (newsFeedList != null && newsFeedList.size() > 0) {
            callback.onSuccess(newsFeedList);
        } else {
            getNewsFeedsFromServer(callback, pageSize, startAt);
        }
    }

    private void getNewsFeedsFromServer(NewsFeedCallback<List<NewsFeed>> callback, int pageSize, int startAt) {
        remoteSource.getNewsFeeds(new NewsFeedCallback<List<NewsFeed>>() {
            @Override
            public void onSuccess(List<NewsFeed> newsFeeds) {
                // The cache keeps only the most recent page, so a cached read after paging returns
                // that page, not the first one.
                localSource.updateNewsFeedList(newsFeeds);
                callback.onSuccess(newsFeeds);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        }, pageSize, startAt);
    }

    private List<NewsFeed> getNewsFeedsFromLocal() {
        return localSource.getNewsFeeds();
    }

    public void setLoadFromServerNextTime(boolean loadFromServerNextTime) {
        this.loadFromServerNextTime = loadFromServerNextTime;
    }

    public void setAlwaysLoadFromServer(boolean alwaysLoadFromServer) {
        this.alwaysLoadFromServer = alwaysLoadFromServer;
    }

    private static class RemoteSource {
        public void readNotification(){
            // Both requests go to the server prefix URL and name their action in the form field t.
            // The session id comes from the current user.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder();
            HttpUrl url = urlBuilder.build();

            FormBody body = new FormBody.Builder()
                    .add("t", "notificationRead")
                    .add("appVersion", "3.0.1")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("a", "w")
                    .add("m", "o")
                    .add("nid", "ALL")
                    .build();

            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();

            // Failures are ignored and the response body is only logged, so no result reaches a
            // caller.
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("repo","response.body().string()"+response.body().string());
                }
            });
        }

        /**
         * getFeeds also appears as a query parameter on the URL. startAt and pageSize travel as
         * form strings, for example startAt 20 and pageSize 20.
         */
        public void getNewsFeeds(NewsFeedCallback<List<NewsFeed>> callback, int pageSize, int startAt) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                    .addQueryParameter("t", "getFeeds");
            HttpUrl url = urlBuilder.build();

            FormBody body = new FormBody.Builder()
                    .add("t", "getFeeds")
                    .add("appVersion", "3.0.1")
                    .add("sid", UserManager.getUser().sessionId)
                    .add("a", "r")
                    .add("m", "o")
                    .add("feedId", "0")
                    .add("startAt", "" + startAt)
                    .add("pageSize", "" + pageSize)
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();
            // OkHttp runs these callbacks on a background thread, so each outcome is handed to
            // mainHandler before it reaches the caller.
            WebServiceManager.get().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            // Reading the body string consumes and closes the response. Any parse
                            // failure is reported through onError with the HTTP status message.
                            List<NewsFeed> newsFeeds = NewsFeed.getNewsFeeds(response.body().string());
                            mainHandler.post(() -> callback.onSuccess(newsFeeds));
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onError(response.message()));
                        }

                    } else {
                        // The unsuccessful response is closed here because its body is never read.
                        response.close();
                        mainHandler.post(() -> callback.onError(response.message()));
                    }
                }
            });
        }
    }

    private static class LocalSource {
        /**
         * Static, so all instances share the cached page. The list object itself is kept and only
         * its contents are replaced.
         */
        public static List<NewsFeed> newsFeedList = new ArrayList<>();

        public List<NewsFeed> getNewsFeeds() {
            return newsFeedList;
        }

        public void updateNewsFeedList(List<NewsFeed> newsFeeds) {
            // A null page empties the cache, so the next cache-eligible getNewsFeeds falls through
            // to the server.
            newsFeedList.clear();
            if (newsFeeds != null)
                newsFeedList.addAll(newsFeeds);
        }
    }
}
