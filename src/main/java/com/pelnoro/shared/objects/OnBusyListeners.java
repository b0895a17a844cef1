/*
 * Fan-out OnBusyListener that tracks a busy flag and forwards busy, ready and dispose events to
 * two sets of listeners: persistent ones from add and one-shot ones from addOnce. onState is the
 * usual entry point. It ignores a repeat of the current flag, calls onBusy for true and onReady
 * for false, and onReady ends by calling onDispose. With useMainLooper, any event raised off the
 * main thread is reposted to the UI thread and the original call returns at once.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.ArrayList;

public class OnBusyListeners<T> implements OnBusyListener {

    /**
     * Selects the instances whose busy flag is set.
     */
    public static Predicate<OnBusyListeners> filterByTrueState = new Predicate<OnBusyListeners>() {
        @Override
        public boolean apply(OnBusyListeners input) {
            return input.isBusy();
        }
    };
    private boolean state = false;
    private boolean useMainLooper;
    /**
     * Persistent listeners; itemsOnce holds listeners that are dropped at the next onReady.
     */
    private ConcurrentHashSet<OnBusyListener<T>> items;
    private ConcurrentHashSet<OnBusyListener<T>> itemsOnce;

    public OnBusyListeners() {
        this.useMainLooper = false;
        this.items = new ConcurrentHashSet<OnBusyListener<T>>();
        this.itemsOnce = new ConcurrentHashSet<OnBusyListener<T>>();
    }

    public OnBusyListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;
        this.items = new ConcurrentHashSet<OnBusyListener<T>>();
        this.itemsOnce = new ConcurrentHashSet<OnBusyListener<T>>();
    }

    public boolean isBusy() {
        return this.state;
    }

    public void clear() {
        this.items.clear();
        this.itemsOnce.clear();
    }

    public void remove(OnBusyListener listener) {
        if (listener != null) this.items.remove(listener);
        if (listener != null) this.itemsOnce.remove(listener);
    }

    public void add(OnBusyListener<T> listener) {
        if (listener != null) this.items.add(listener);
    }

    public void addOnce(OnBusyListener<T> listener) {
        if (listener != null && !itemsOnce.contains(listener))
            this.itemsOnce.add(listener);
    }

    @Override
    public void onBusy(final Object object) {
        // Unlike onReady and onDispose, onBusy does nothing at all when both sets are empty.
        if (this.isEmpty()) return;

        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(new Runnable() {
                public void run() {
                    onBusy(object);
                }
            });
            return;
        }

        // Both sets are copied first, so listeners that add or remove listeners while being called
        // do not change this round of calls.
        ReversedIterator iter = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.items));
        ReversedIterator iterOnce = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.itemsOnce));
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iter) {
            if (next == null) continue;
            next.onBusy(object);
        }
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iterOnce) {
            if (next == null) continue;
            next.onBusy(object);
        }
    }

    @Override
    public void onReady(final Object object) {
        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(new Runnable() {
                public void run() {
                    onReady(object);
                }
            });
            return;
        }

        ReversedIterator iter = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.items));
        ReversedIterator iterOnce = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.itemsOnce));
        // The one-shot set is emptied after its snapshot is taken, so a once listener still gets
        // this onReady but not the onDispose that follows. For a listener L from addOnce,
        // onState(true) gives L.onBusy, and onState(false) gives L.onReady; the onDispose after it
        // reaches only persistent listeners.
        this.itemsOnce.clear();
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iter) {
            if (next == null) continue;
            next.onReady(object);
        }
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iterOnce) {
            if (next == null) continue;
            next.onReady(object);
        }
        // The call is already on the required thread here, so onDispose runs directly instead of
        // being posted.
        this.onDispose(object);
    }

    public void onState(final boolean state, final T object) {
        if (this.state == state) return;

        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(new Runnable() {
                public void run() {
                    onState(state, object);
                }
            });
            return;
        }

        // The flag is written only on the thread that dispatches, after any repost.
        this.state = state;
        if (state) this.onBusy(object);
        else this.onReady(object);
    }

    @Override
    public void onDispose(final Object object) {
        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(new Runnable() {
                public void run() {
                    onDispose(object);
                }
            }, 0L);
            return;
        }

        ReversedIterator iter = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.items));
        ReversedIterator iterOnce = new ReversedIterator(new ArrayList<OnBusyListener<T>>(this.itemsOnce));
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iter) {
            if (next == null) continue;
            next.onDispose(object);
        }
        for (OnBusyListener next : (ReversedIterator<OnBusyListener>) iterOnce) {
            if (next == null) continue;
            next.onDispose(object);
        }
    }

    private boolean isEmpty() {
        return ListsEx.isEmpty(this.items) && ListsEx.isEmpty(this.itemsOnce);
    }
}
