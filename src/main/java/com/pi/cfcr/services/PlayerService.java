/*
 * Runs as a foreground service so the radio keeps playing in the background. On creation it posts
 * an ongoing low-importance notification that opens HomeActivity, and it takes the application's
 * player. The static start and stop methods send START or STOP intents through
 * startForegroundService: START acquires a high-performance Wi-Fi lock, and STOP calls stopSelf.
 * onDestroy, reached through STOP, task removal or the system, kills the player and releases the
 * lock. isServiceStarted is true between onCreate and onDestroy.
 */
package com.pi.cfcr.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pi.cfcr.CFCRApplication;
import com.pi.cfcr.R;
import com.pi.cfcr.home.HomeActivity;
import com.pi.cfcr.player.IRadioPlayer;

import java.util.Objects;

public class PlayerService extends Service {

	public static final String CMD_START = "START";
	public static final String CMD_STOP = "STOP";

	/**
	 * Null until the first START command.
	 */
	private WifiManager.WifiLock wifiLock;

	private static final int SERVICE_NOTIFICATION_ID = 2100;
	private static final int SERVICE_NOTIFICATION_REQUEST_CODE = 2101;

	private static final String SERVICE_CHANNEL_SERVICE_ID = "CFCR Channel Service Id"; //$NON-NLS-1$
	private static final String SERVICE_CHANNEL_SERVICE_NAME = "CFCR Channel Service Name"; //$NON-NLS-1$


	/**
	 * radio player
	 */
	private IRadioPlayer player = null;


	/**
	 * whether the service is currently running
	 */
	public static Boolean isServiceStarted = false;

	public PlayerService() {
		wifiLock = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, which runs before the first onStartCommand, because a service
		// started with startForegroundService must promote itself to the foreground soon after it
		// starts.
		startForeground(SERVICE_NOTIFICATION_ID, createNotification());
		isServiceStarted = true;

		// The player comes from the application object, so the service kills the same instance
		// that the UI controls.
		this.player = CFCRApplication.getInstance().getPlayer();
	}

	private Notification createNotification() {
		// Releases before Android O have no notification channels, so there the builder is given
		// an id that it does not use.
		String notificationChannelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : ""; //$NON-NLS-1$

		Intent notificationIntent = new Intent(this, HomeActivity.class);

		// Marked immutable, because newer Android releases require every PendingIntent to declare
		// its mutability.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_NOTIFICATION_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);

		return builder.setOngoing(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.service_notification_title))
				.setContentText(getString(R.string.service_notification_message))
				.setContentIntent(pendingIntent)
				.build();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private String createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(
				SERVICE_CHANNEL_SERVICE_ID,
				SERVICE_CHANNEL_SERVICE_NAME,
				NotificationManager.IMPORTANCE_LOW);
		// Creating a channel whose id already exists leaves that channel as it is, so repeated
		// service starts are harmless.
		notificationManager.createNotificationChannel(channel);

		return SERVICE_CHANNEL_SERVICE_ID;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isServiceStarted = false;

		ensurePlayerDisposed();
		// The player is killed before the Wi-Fi lock is released.
		ensureWifiLockDisposed();
	}

	private void ensurePlayerDisposed() {
		if (this.player != null) {
			this.player.killPlayer();
		}
	}

	private void ensureWifiLockDisposed() {
		if (wifiLock != null) {
			wifiLock.release();
		}
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
		// Swiping the app away stops the service, and onDestroy then ends playback.
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system passes when it restarts the service, becomes an empty
		// string that matches no case.
		switch (Objects.requireNonNull(intent == null ? "" : intent.getAction())) {
			case CMD_START:
				startPlaying();
				break;
			case CMD_STOP:
				stopPlaying();
				break;
		}
		// Keeps Service's default return value, which asks the system to recreate the service if
		// it is killed.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Acquires a Wi-Fi lock to keep streaming while playing
	 */
	private void startPlaying() {
		// Each START releases the lock that an earlier one acquired, then creates and acquires a new
		// one.
		ensureWifiLockDisposed();
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CFCR.PlayerService.WifiLock");
		// Holds the Wi-Fi radio at full performance so the stream is not throttled while the
		// screen is off.
		this.wifiLock.acquire();
	}

	private void stopPlaying() {
		stopSelf();
	}

	public static void start(Context context) {
		command(context, CMD_START);
	}

	public static void stop(Context context) {
		command(context, CMD_STOP);
	}

	private static void command(Context context, String action) {
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(action);
		// A STOP sent while the service is not running first creates it, so onCreate still posts
		// the notification before stopSelf takes it down.
		ContextCompat.startForegroundService(context, intent);
	}
}
