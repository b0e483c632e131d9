/*
 * Adapts LocalVideosLoader to SourcePlus by running one full scan on an AsyncTask and delivering
 * the whole result as a single, final batch.
 */
package com.prirovik.videos.models;

import android.content.Context;
import android.os.AsyncTask;

import com.prirovik.videos.beans.LocalVideo;
import com.prirovik.videos.source.plusplus.SourcePlus;

import java.util.List;

public class LocalVideosSource extends SourcePlus<LocalVideo>{

    private Context context;
    private Loader loader;

    public LocalVideosSource(Context context){
        this.context = context;
    }

    @Override
    protected void doLoadNext() {
        // A scan starts only if no task is held; the reference is cleared only by stop, which
        // reload calls before loadNext.
        if (loader == null){
            loader = new Loader();
            loader.execute(0);
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (loader != null){
            loader.cancel(true);
            loader = null;
        }
    }

    class Loader extends AsyncTask<Integer, Integer, List<LocalVideo>> {

        @Override
        protected List<LocalVideo> doInBackground(Integer... params) {
            LocalVideosLoader localVideosLoader = new LocalVideosLoader();
            return localVideosLoader.load(context);
        }

        @Override
        protected void onPostExecute(List<LocalVideo> localVideos) {
            super.onPostExecute(localVideos);
            // Marked as the last batch before delivery, so listeners already see hasMoreData
            // false; a cancelled task does not reach here.
            onNoMoreData();
            onDataGot(localVideos);
        }
    }
}
