/*
 * Supplies NotificationAlarmClass with this app's icon and app id, and with an explicit alarm
 * intent naming this receiver class so the alarm and boot broadcasts reach it.
 */
package garlera.applications.presentations;

import android.content.Context;
import android.content.Intent;

import garlera.applications.allmakers.DrawableIds;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.NotificationAlarmClass;

/**
 * The app's notification alarm receiver (declared in the manifest for the alarm and for
 * BOOT_COMPLETED). NotificationScheduler uses getNotificationSmallIcon and getNotificationLargeIcon as the small and
 * large icon of this app's notifications.
 */
public class PresentationsNotificationAlarmClass extends NotificationAlarmClass {

	@Override
	public int getNotificationSmallIcon() {
		// Small and large icons are one drawable, so both slots of a notification show the same
		// image.
		return DrawableIds.notificationIcon;
	}

	@Override
	public int getNotificationLargeIcon() {
		return DrawableIds.notificationIcon;
	}

	/**
	 * The presentations channel and tag ("pr") of NotificationScheduler.
	 */
	@Override
	public int getAppId() {
		return MainGarleRaClass.EXTAPP_PRESENTER;
	}

	/**
	 * Explicit, because implicit broadcasts do not reach manifest receivers.
	 */
	@Override
	public Intent createAlarmIntent(Context context) {
		return new Intent(context, PresentationsNotificationAlarmClass.class);
	}
}
