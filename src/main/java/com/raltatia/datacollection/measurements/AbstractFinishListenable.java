/*
 * Keeps finish listeners and calls each of them when a subclass reports completion through
 * notifyFinished. The copy-on-write list lets a listener add or remove listeners during
 * notification without disturbing the loop in progress.
 */
package com.raltatia.datacollection.measurements;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractFinishListenable implements FinishListenable {
    private CopyOnWriteArrayList<OnFinishListener> listeners = new CopyOnWriteArrayList<>();

    public void notifyFinished() {
        for (OnFinishListener listener : listeners) {
            listener.onFinish();
        }
    }

    @Override
    public void addFinishListener(OnFinishListener onFinishListener) {
        // Null and duplicate registrations are ignored, so each listener fires at most once per
        // notifyFinished call.
        if (onFinishListener != null && !listeners.contains(onFinishListener)) {
            listeners.add(onFinishListener);
        }
    }

    @Override
    public void removeFinishListener(OnFinishListener onFinishListener) {
        if (onFinishListener != null && listeners.contains(onFinishListener)) {
            listeners.remove(onFinishListener);
        }
    }
}
