/*
 * Drives the CheckRecentRun service under Robolectric and reads what it leaves behind: the stored
 * day count and weekday, the reminder notification, whether it stopped itself, and the next
 * AlarmManager alarm. Each test resets TestState, seeds the shared SettingsStore, then calls
 * run(), because creating the service is what does its work. One test follows the reminder's tap
 * into GalleryActivityNew over a fake MediaStore. Another sweeps the JVM-wide time zone and locale
 * defaults.
 */
package com.talvoria.pop_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talvoria.pop_inputgallary.gallery.BucketAdapter;
import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_main.R;
import com.talvoria.testing.FakeMediaStore;
import com.talvoria.testing.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CheckRecentRunTest {
    private Context app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(app);
    }

    /**
     * Each call builds and creates a fresh service instance, and creation alone is enough to count
     * the day, post the reminder and schedule the alarm these tests check.
     */
    private CheckRecentRun run() {
        return Robolectric.buildService(CheckRecentRun.class).create().get();
    }

    private Notification reminder() {
        // Looks the reminder up by its id 131315 in the shadow NotificationManager, which returns
        // null when nothing was posted under that id; the counting test relies on that null.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(131315);
    }

    private static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void afterSevenCountedDaysTheReminderIsPostedAndTheCountRestarts() {
        settings.setEnabled(true);
        settings.setDayCount(7);
        CheckRecentRun service = run();
        assertEquals("We Miss You!", shadowOf(reminder()).getContentTitle());
        assertEquals(R.mipmap.icon128, reminder().getSmallIcon().getResId());
        assertEquals(0, settings.getDayCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        FakeMediaStore.install(new Object[]{1, "Movies", "/sdcard/Movies/a.mp4"});
        // The notification's PendingIntent is unwrapped to the Intent it was built from and
        // launched directly, as a tap on the reminder would launch it.
        Intent tap = shadowOf(reminder().contentIntent).getSavedIntent();
        GalleryActivityNew gallery = Robolectric.buildActivity(GalleryActivityNew.class, tap).setup().get();
        assertTrue(gallery.gridView.getAdapter() instanceof BucketAdapter);
    }

    @Test
    public void theNextAlarmIsTomorrowAtFourPmOnEveryWeekdayWhateverDayStartsTheWeek() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            for (Locale weekStart : new Locale[]{Locale.US, Locale.GERMANY}) {
                Locale.setDefault(weekStart);
                // Zones a day apart make each weekday today in turn.
                for (int day = 0; day < 7; day++) {
                    // Day d gives a raw offset of d days. For d = 3 that is 259,200,000 ms ahead
                    // of UTC, which moves local time three weekdays on, so the seven passes cover
                    // every weekday under both the Sunday-first US week and the Monday-first
                    // German week.
                    TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.DAYS.toMillis(day), "day" + day));
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                    run();
                    Calendar alarm = Calendar.getInstance();
                    alarm.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                            .getNextScheduledAlarm().getTriggerAtMs());
                    String when = weekStart + " " + tomorrow.getTime();
                    // The trigger time is read back in the same zone. Comparing DAY_OF_YEAR pins
                    // the exact date, and across New Year both sides read day 1 alike.
                    assertEquals(when, tomorrow.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
                    assertEquals(when, 16, alarm.get(Calendar.HOUR_OF_DAY));
                    assertEquals(when, 0, alarm.get(Calendar.MINUTE));
                }
            }
        } finally {
            // These defaults are process-wide, so they are put back even when an assertion fails;
            // otherwise later tests would run shifted by up to six days.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDayCountsOncePerNewWeekdayAndOnlyWhileEnabled() {
        settings.setEnabled(true);
        settings.setDayCount(3);
        run();
        assertEquals(4, settings.getDayCount());
        assertEquals(today(), settings.getWeekDay());
        run();
        assertEquals(4, settings.getDayCount());
        assertNull(reminder());

        settings.setEnabled(false);
        // One below today's weekday number never equals today's, so only the disabled flag can
        // keep the count at 4 on this run.
        settings.setWeekDay(today() - 1);
        run();
        assertEquals(4, settings.getDayCount());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
