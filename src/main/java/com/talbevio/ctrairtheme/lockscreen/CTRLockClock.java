/*
 * Lock-screen digital clock whose date line shows the full weekday, the unpadded day and the full
 * month name, in the lock screen's current locale.
 */
package com.talbevio.ctrairtheme.lockscreen;

import android.content.Context;

import com.talbevio.lockscreen.LockScreenUtils;
import com.talbevio.lockscreen.component.LockScreenDigitalClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CTRLockClock extends LockScreenDigitalClock {
    public CTRLockClock(Context context) {
        super(context);
    }

	@Override
    protected String getDateString(Date date) {
        // The locale is fetched again on each call.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, d MMMM", LockScreenUtils.getCurLocale());
        return sdfDate.format(date);
    }

}
