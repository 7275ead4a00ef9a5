package ar.com.raltarex.events;

import ar.com.raltarex.db.Notification;

/**
 * Event carrying either a notification or a dismissal flag.
 */
public class NotificationHolder {

	public final Notification notification;
	public final boolean isDismissed;

	public NotificationHolder(Notification notification) {
		this.notification = notification;
		this.isDismissed = false;
	}

	/**
	 * The notification is null in this form, so receivers should read isDismissed.
	 */
	public NotificationHolder(boolean isDismissed) {
		this.notification = null;
		this.isDismissed = isDismissed;
	}
}
