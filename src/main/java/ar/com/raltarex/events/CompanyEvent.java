package ar.com.raltarex.events;

import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;

import java.util.List;

/**
 * Representa un evento de action, ya sea un click en la compania o bien un cambio en la suscripcion de los contactos,
 * los contactos asociados a esta compania se pueden obtener de {@link #unsubscribedContacts}, {@link #subscribedContacts}.
 * Si solo esta marcado para remover, contiene la lista de remover en {@link #unsubscribedContacts}
 * y la lista de los que se agregan en {@link #subscribedContacts}.
 * Esto es para el caso que hayamos removido unos contactos y agregado nuevos al mismo tiempo.
 */
public class CompanyEvent {

	/**
	 * CompanyClick comes only from the single-argument constructor; every other constructor yields
	 * ContactSubscription.
	 */
	public enum EventType {
		ContactSubscription,
		CompanyClick;
	}

	/**
	 * Null when the event was built from the two-list constructor.
	 */
	public final CompanyPojo company;
	public final List<ContactPojo> unsubscribedContacts;
	public final List<ContactPojo> subscribedContacts;

	public final EventType eventType;

	public CompanyEvent(CompanyPojo company) {
		this.company = company;
		this.subscribedContacts = null;
		this.unsubscribedContacts = null;
		this.eventType = EventType.CompanyClick;
	}

	/**
	 * Subscription change with no company attached; company stays null.
	 */
	public CompanyEvent(List<ContactPojo> removableContacts, List<ContactPojo> subscribedContacts) {
		this(null, removableContacts, subscribedContacts);
	}

	/**
	 * Either list may be null as passed. Removals and additions can travel in the same event.
	 */
	public CompanyEvent(CompanyPojo company, List<ContactPojo> removableContacts, List<ContactPojo> subscribedContacts) {
		this.company = company;
		this.subscribedContacts = subscribedContacts;
		this.unsubscribedContacts = removableContacts;
		this.eventType = EventType.ContactSubscription;
	}
}
