/*
 * Pattern lock-screen cancel component that keeps all base-class behaviour, passing the context
 * through.
 */
package com.talbevio.ctrairtheme.lockscreen;

import android.content.Context;

import com.talbevio.lockscreen.component.LockScreenPatternCancel;

public class CTRLockScreenPatternCancel extends LockScreenPatternCancel {

    public CTRLockScreenPatternCancel(Context context) {
        super(context);
    }
}
