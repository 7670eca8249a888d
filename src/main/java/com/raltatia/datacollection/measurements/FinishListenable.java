package com.raltatia.datacollection.measurements;

/**
 * Something that tells its listeners when it has finished.
 */
public interface FinishListenable {
    /**
     * To remove a listener later, the same instance must be passed to removeFinishListener.
     */
    void addFinishListener(OnFinishListener onFinishListener);

    void removeFinishListener(OnFinishListener onFinishListener);
}
