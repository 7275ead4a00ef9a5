package ar.com.raltarex.events;

import ar.com.raltarex.db.Notification;

/**
 * Event carrying either a notification or a refresh request.
 */
public class NotificationHolder {

	public final Notification notification;
	public final boolean refreshRequested;

	public NotificationHolder(Notification notification) {
		this.notification = notification;
		this.refreshRequested = false;
	}

	/**
	 * The notification is null in this form, so receivers should read refreshRequested.
	 */
	public NotificationHolder(boolean refreshRequested) {
		this.notification = null;
		this.refreshRequested = refreshRequested;
	}
}
