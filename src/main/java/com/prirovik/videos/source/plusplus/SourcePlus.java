/*
 * Generic paged data source: loadNext asks a subclass's doLoadNext for a batch, the subclass
 * reports back through onDataGot, onError or onNoMoreData, and registered listeners hear of
 * loading, results, errors and every change to the accumulated list. A reload flag makes the next
 * delivered batch replace the list instead of appending to it.
 */
package com.prirovik.videos.source.plusplus;

import java.util.ArrayList;
import java.util.List;

public abstract class SourcePlus<D> {

    protected boolean hasMoreData = true;
    protected boolean reload;
    private boolean loading;

    private ArrayList<SourceListener> listeners = new ArrayList<SourceListener>();

    private ArrayList<D> lists = new ArrayList<D>();

    protected SourcePlus(){}

    public void registerSourceListener(SourceListener listener){
        listeners.add(listener);
    }

    public void unregisterSourceListener(SourceListener listener){
        listeners.remove(listener);
    }

    public boolean loadNext(){
        if (!hasMoreData()){
            // Dropping the flag here keeps a later batch from wiping the list when no load was
            // started.
            reload = false;
            return false;
        }

        loading = true;
        onLoading();
        doLoadNext();

        return true;
    }

    public void reset(){
        hasMoreData = true;
        stop();
        clearData();
        dataChange();
    }

    public void reload(){
        hasMoreData = true;
        reload = true;

        // Stopping first lets a subclass cancel an in-flight load before the new one starts.
        stop();

        onReload();

        loadNext();
    }

    protected void onReload() {
    }

    public void stop(){}

    public int getCount(){
        return lists.size();
    }

    public D getData(int index){
        return lists.get(index);
    }

    public void swap(List<D> newData){
        lists.clear();
        lists.addAll(newData);
        dataChange();
    }

    public List<D> getLists(){
        // Returns a copy, so callers can keep or change it without touching the source's list.
        return new ArrayList<>(lists);
    }

    public void release(){
        stop();
        listeners.clear();
        // Listeners are cleared before reset, so its change notification reaches nobody.
        reset();
    }

    public boolean hasMoreData(){
        return hasMoreData;
    }

    public boolean isLoading(){
        return loading;
    }

    protected abstract void doLoadNext();

    protected void onLoading(){
        loading = true;
        for (SourceListener listener : listeners){
            listener.onLoading(this);
        }
    }

    protected void onDataGot(List<D> newItems){
        loading = false;
        // On reload the old items are dropped only now, so the previous list stays visible until
        // new data arrives; null items then leave it empty.
        if (reload){
            reload = false;
            clearData();
        }
        if (newItems != null)
            lists.addAll(newItems);

        for (SourceListener listener : listeners){
            listener.onDataGot(this);
        }
        dataChange();
    }

    protected void clearData(){
        lists.clear();
    }

    protected void onNoMoreData(){
        hasMoreData = false;
    }

    protected void onError(Object error){
        loading = false;
        for (SourceListener listener : listeners){
            listener.onError(this, error);
        }
    }

    protected void dataChange(){
        for (SourceListener listener : listeners){
            listener.onDataChanged(this);
        }
    }

    public static interface SourceListener {

        public void onLoading(SourcePlus source);

        public void onDataGot(SourcePlus source);

        public void onError(SourcePlus source, Object error);

        public void onDataChanged(SourcePlus source);
    }
}
