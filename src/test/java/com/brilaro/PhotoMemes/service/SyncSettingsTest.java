package com.brilaro.PhotoMemes.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.SettingDetailActivity;
import com.brilaro.PhotoMemes.gui.SyncStatusDetailActivity;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Automatic sync turned off on the sync settings page, and a calendar's status page reading the
 * service's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

    static class Connection implements ServiceConnection {
        PhotoCalendarServer.ServerBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (PhotoCalendarServer.ServerBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private static TextView row(SettingDetailActivity screen, int position, int id) {
        ListView list = (ListView) screen.findViewById(R.id.setting_detail_list);
        return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void automaticSyncTurnedOffShowsOnTheSyncPages() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues account = new ContentValues();
        account.put("sid", "s1");
        account.put("type", 1);
        app.getContentResolver().insert(PhotoCalendarContract.AccountTable.contentUri, account);
        CalendarModel.getInstance().syncCalendar(2);

        Intent page = new Intent("com.brilaro.PhotoMemes.action.SETTING_DETAIL");
        page.putExtra("title", "Backup");
        page.putExtra("index", 2);
        SettingDetailActivity sync = Robolectric.buildActivity(SettingDetailActivity.class, page).setup().get();
        row(sync, 0, R.id.switch_off).performClick();

        assertEquals(0, CalendarModel.getInstance().getSyncCount());
        assertEquals(sync.getString(R.string.guide_auto_sync_off), row(sync, 1, R.id.section_guide).getText().toString());

        ContentValues calendar = new ContentValues();
        calendar.put("name", "Family");
        calendar.put("type", 0);
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri, calendar));
        Intent detail = new Intent("com.brilaro.PhotoMemes.action.SYNC_DETAIL");
        detail.putExtra("calendar", calendarId);
        detail.putExtra("title", "Family");
        SyncStatusDetailActivity status = Robolectric.buildActivity(SyncStatusDetailActivity.class, detail).setup().get();
        TextView header = (TextView) ((ListView) status.findViewById(R.id.sync_detail_list)).getChildAt(0)
                .findViewById(R.id.sync_status);
        assertEquals(status.getString(R.string.checking_backup_status), header.getText().toString());

        // the photo count of the calendar, as the service reports it
        Connection connection = new Connection();
        app.bindService(new Intent(app, PhotoCalendarServer.class), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle photos = new Bundle();
        photos.putInt("total", 0);
        connection.binder.server.syncService.onBundleReady(0x21, photos, String.valueOf(calendarId));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(status.getString(R.string.not_synced), header.getText().toString());
    }
}
