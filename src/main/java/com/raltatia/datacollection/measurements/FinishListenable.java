package com.raltatia.datacollection.measurements;

/**
 * Something that tells its listeners when it has finished.
 */
public interface FinishListenable {
    void addListener2(OnFinishListener onFinishListener);

    void removeListener2(OnFinishListener onFinishListener);
}
