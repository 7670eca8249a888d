/*
 * Callback that a FinishListenable calls once it has finished.
 */
package com.raltatia.datacollection.measurements;

public interface OnFinishListener {
    void onFinish();
}
