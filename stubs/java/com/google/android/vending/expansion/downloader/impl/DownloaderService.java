// Replacement for the downloader library's DownloaderService (no registry serves the library):
// asks Google Play's licence server (a stand-in that refuses) for the expansion files and tells
// each registered client the resulting state.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {

    private static final String TAG = "DownloaderService";

    public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.PENDING_INTENT";

    private static final long RETRY_DELAY = 60 * 1000;

    private final List<Messenger> mClients = new ArrayList<Messenger>();

    private int mState = IDownloaderClient.STATE_FETCHING_URL;

    private PendingIntent mNotificationIntent;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClients.add(msg.replyTo);
                sendState(msg.replyTo);
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mNotificationIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        // The alarm starts the service again should the check not come to an answer
        setRetryAlarm(true);
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // PlayLicenseServer refuses every request in this stub, so each start ends in
        // STATE_FAILED_UNLICENSED with the retry alarm cancelled. The library's service checks the
        // licence with the server and, when allowed, goes on to download the files.
        if (!PlayLicenseServer.allowsAccess(getPackageName(), getPublicKey(), getSALT())) {
            setRetryAlarm(false);
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        return START_NOT_STICKY;
    }

    private void setRetryAlarm(boolean set) {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(EXTRA_PENDING_INTENT, mNotificationIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (set) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY, alarm);
        } else {
            alarmManager.cancel(alarm);
        }
    }

    private void setState(int state) {
        mState = state;
        for (Messenger client : mClients) {
            sendState(client);
        }
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to reach a download client", e);
        }
    }
}
