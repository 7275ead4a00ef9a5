package ar.com.raltarex.db;

import ar.com.raltarex.services.AppUtils;

import java.util.List;

/**
 * Holds queries built once on first use and kept in static fields; every later call gets a copy
 * through b(), so parameters set on that copy do not touch the stored one.
 */
public class AppQueries {

	private static de.a.a.c.e<Company> companyByObjectIdQuery;
	private static de.a.a.c.e<Company> companiesByNameQuery;
	private static de.a.a.c.e<UserCompany> userCompaniesByNameQuery;
	private static de.a.a.c.e<Contact> contactsByCompanyIdQuery;
	private static de.a.a.c.e<Contact> contactByObjectIdQuery;
	private static de.a.a.c.c_2<Contact> unsyncedContactsCountQuery;
	private static de.a.a.c.e<Contact> contactByIdQuery;
	private static de.a.a.c.e<Notification> notificationByObjectIdQuery;
	private static de.a.a.c.c_2<Notification> unreadNotificationsCountQuery;
	private static de.a.a.c.c_2<Service> activeServicesCountQuery;
	private static de.a.a.c.c_2<Contact> contactsWithoutExtrasCountQuery;
	private static de.a.a.c.c_2<Contact> pendingContactsCountQuery;
	private static de.a.a.c.c_2<UserCompany> userCompaniesNoneCountQuery;
	private static de.a.a.c.e<Service> serviceByObjectIdQuery;
	private static de.a.a.c.e<Intern> pendingInternsQuery;
	private static de.a.a.c.e<Phone> flaggedPhonesQuery;
	private static de.a.a.c.c_2<Contact> contactsNoneCountQuery;

	private static de.a.a.c.e<UserCompany> userCompaniesNoneQuery;
	private static de.a.a.c.e<Contact> pendingDeleteContactsQuery;
	private static de.a.a.c.e<Contact> contactsWithExtrasQuery;
	private static de.a.a.c.e<Service> servicesInRangeQuery;
	private static de.a.a.c.e<DescriptionItem> descriptionsForCompanyQuery;
	private static de.a.a.c.e<CallLogEntry> allCallLogsQuery;
	private static de.a.a.c.e<CallLogEntry> callLogsByContactQuery;
	private static de.a.a.c.e<Notification> notificationsQuery;
 	
	public static Company findCompanyByObjectId(DaoSession daoSession, String objectId) {
		
		// The query is built from the DaoSession of the first call and reused for later calls,
		// whatever session they pass.
		if (companyByObjectIdQuery == null) {
			
			de.a.a.c.f<Company> qb = daoSession.getCompanyDao().g();
			// The null given here is only a placeholder; parameter 0 is set on each copy before it
			// runs.
			qb.a(CompanyDao.Properties.objectIdColumn.a((Object)null));
			companyByObjectIdQuery = qb.a();
		}

		de.a.a.c.e<Company> query = companyByObjectIdQuery.b();
		query.a(0, objectId);
		// d() returns a single result, so each objectId is expected to match at most one row.
		return query.d();
	}
	
	public static List<UserCompany> searchUserCompaniesByName(DaoSession daoSession, String nameSubstring) {

		if (userCompaniesByNameQuery == null) {

			de.a.a.c.f<UserCompany> qb = daoSession.getUserCompanyDao().g();
			// Combined with c(); parameter 0 fills the name condition.
			qb.a(qb.c(UserCompanyDao.Properties.nameProperty
							.a(null),
					UserCompanyDao.Properties.pendingApiActionProperty.b(UserCompany.SyncAction.DELETE.ordinal())));
			qb.a(UserCompanyDao.Properties.nameProperty);

			userCompaniesByNameQuery = qb.a();
		}

		de.a.a.c.e<UserCompany> query = userCompaniesByNameQuery.b();
		// Wrapping the argument in % matches names that contain it anywhere, e.g. "ab" becomes
		// "%ab%". An empty string becomes "%%" and matches every name.
		query.a(0, "%" + nameSubstring + "%");
		List<UserCompany> userCompaniesList = query.c();
		
		return userCompaniesList;
	}
		
	public static List<Company> searchCompaniesByName(DaoSession daoSession, String nameSubstring) {

		// These two static flags are set on every call and change state shared by all query
		// builders.
		de.a.a.c.f.a = true;
		de.a.a.c.f.b = true;

		if (companiesByNameQuery == null) {

			de.a.a.c.f<Company> qb = daoSession.getCompanyDao().g();
			qb.a(CompanyDao.Properties.nameColumn.a(null));
			// Joins contacts on the company id, so a company with several matching contacts
			// appears once per contact; removeDuplicates below collapses these.
			qb.a(CompanyDao.Properties.idColumn, Contact.class, ContactDao.Properties.CompanyIdProperty).a(ContactDao.Properties.PendingApiActionProperty.b(Contact.ApiAction.DELETE.ordinal()));
			qb.a(CompanyDao.Properties.nameColumn);

			companiesByNameQuery = qb.a();
		}

		de.a.a.c.e<Company> query = companiesByNameQuery.b();
		query.a(0, "%" + nameSubstring + "%");
		List<Company> companiesList = query.c();
		
		// Modifies the list in place before it is returned.
		AppUtils.removeDuplicates(companiesList);
		return companiesList;
	}
	
	public static List<Contact> findContactsByCompanyId(DaoSession daoSession,
			long companyId) {

		if (contactsByCompanyIdQuery == null) {

			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(ContactDao.Properties.CompanyIdProperty.a((Object)null));
			qb.a(ContactDao.Properties.PendingApiActionProperty.b(Contact.ApiAction.DELETE.ordinal()));
			qb.a(ContactDao.Properties.NameProperty);

			contactsByCompanyIdQuery = qb.a();
		}

		de.a.a.c.e<Contact> query = contactsByCompanyIdQuery.b();
		// companyId fills parameter 0, the placeholder given on CompanyIdProperty.
		query.a(0, companyId);
		List<Contact> contacts = query.c();

		return contacts;
	}
	
	public static Contact findContactByObjectId(DaoSession daoSession,
			String objectId) {

		if (contactByObjectIdQuery == null) {

			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(ContactDao.Properties.ObjectIdProperty.a((Object)null));

			contactByObjectIdQuery = qb.a();
		}

		de.a.a.c.e<Contact> query = contactByObjectIdQuery.b();
		query.a(0, objectId);
		return query.d();
	}
	
	public static long countPendingContacts(DaoSession daoSession) {

		if (unsyncedContactsCountQuery == null) {
			de.a.a.c.f.a = true;
			de.a.a.c.f.b = true;
			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(
				qb.c(
						ContactDao.Properties.PendingApiActionProperty
									.b(Contact.ApiAction.DELETE.ordinal()),
						ContactDao.Properties.CompanyIdProperty.c(0)
					)
			);
			unsyncedContactsCountQuery = qb.b();
		}

		// The count query is copied before it runs, just like the list queries.
		de.a.a.c.c_2<Contact> countQ = unsyncedContactsCountQuery.b();
		long count = countQ.c();
		return count;
	}
	
	public static long countUnsyncedContacts(DaoSession daoSession) {

		if (pendingContactsCountQuery == null) {
			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(
					qb.c(
							ContactDao.Properties.PendingApiActionProperty
								.b(Contact.ApiAction.DELETE.ordinal()),
			
						ContactDao.Properties.UserCompanyIdProperty.c(0)
					)
			);
			
			pendingContactsCountQuery = qb.b();
		}

		de.a.a.c.c_2<Contact> countQ = pendingContactsCountQuery.b();
		long count = countQ.c();
		return count;		
	}
	
	public static Contact findContactById(DaoSession daoSession,
			long id) {

		if (contactByIdQuery == null) {

			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			// The id given when the query is first built is used only as its initial value;
			// parameter 0 is set again on each call.
			qb.a(ContactDao.Properties.ExtraIdProperty.a(id));

			contactByIdQuery = qb.a();
		}

		de.a.a.c.e<Contact> query = contactByIdQuery.b();
		query.a(0, id);
		return query.d();
	}
	
	public static Notification findNotificationByObjectId(DaoSession daoSession,
			String objectId) {

		if (notificationByObjectIdQuery == null) {

			de.a.a.c.f<Notification> qb = daoSession.getNotificationDao().g();
			qb.a(NotificationDao.Properties.objectId.a((Object)null));

			notificationByObjectIdQuery = qb.a();
		}

		de.a.a.c.e<Notification> query = notificationByObjectIdQuery.b();
		query.a(0, objectId);
		return query.d();
	}
	
	public static long countUnreadNotifications(DaoSession daoSession) {

		if (unreadNotificationsCountQuery == null) {
			de.a.a.c.f<Notification> qb = daoSession.getNotificationDao().g();
			qb.a(NotificationDao.Properties.isNew.a(true));
			unreadNotificationsCountQuery = qb.b();
		}

		de.a.a.c.c_2<Notification> countQ = unreadNotificationsCountQuery.b();
		long count = countQ.c();
		return count;		
	}
	
	public static long countActiveServices(DaoSession daoSession) {

		if (activeServicesCountQuery == null) {
			de.a.a.c.f<Service> qb = daoSession.getServiceDao().g();
			qb.a(ServiceDao.Properties.isSubscribed.a(true));
			activeServicesCountQuery = qb.b();
		}

		de.a.a.c.c_2<Service> countQ = activeServicesCountQuery.b();
		long count = countQ.c();
		return count;		
	}
	
	public static long countContactsWithoutExtras(DaoSession daoSession) {

		if (contactsWithoutExtrasCountQuery == null) {
			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			// Joins Contact to Extra through ExtraIdProperty and counts contacts whose Extra
			// matches the pendingAPIAction condition.
			qb.a(ContactDao.Properties.ExtraIdProperty, Extra.class).a(ExtraDao.Properties.pendingAPIAction.b(Contact.ApiAction.NONE.ordinal()));
			contactsWithoutExtrasCountQuery = qb.b();
		}

		de.a.a.c.c_2<Contact> countQ = contactsWithoutExtrasCountQuery.b();
		long count = countQ.c();
		return count;		
	}
	
	public static Service findServiceByObjectId(DaoSession daoSession,
			String objectId) {

		if (serviceByObjectIdQuery == null) {

			de.a.a.c.f<Service> qb = daoSession.getServiceDao().g();
			qb.a(ServiceDao.Properties.objectId.a((Object)null));

			serviceByObjectIdQuery = qb.a();
		}

		de.a.a.c.e<Service> query = serviceByObjectIdQuery.b();
		query.a(0, objectId);
		return query.d();
	}
	
	public static List<Intern> listPendingInterns(DaoSession daoSession) {

		if (pendingInternsQuery == null) {	

			de.a.a.c.f<Intern> qb = daoSession.getInternDao().g();
			qb.a(InternDao.Properties.isFavoriteColumn.a(true)).a(InternDao.Properties.nameColumn);

			pendingInternsQuery = qb.a();
		}

		de.a.a.c.e<Intern> query = pendingInternsQuery.b();
		return query.c();
	}
	
	public static List<Phone> listFlaggedPhones(DaoSession daoSession) {

		if (flaggedPhonesQuery == null) {

			de.a.a.c.f<Phone> qb = daoSession.getPhoneDao().g();
			qb.a(PhoneDao.Properties.isFavorite.a(true)).a(PhoneDao.Properties.name);

			flaggedPhonesQuery = qb.a();
		}

		de.a.a.c.e<Phone> query = flaggedPhonesQuery.b();
		return query.c();
	}
	
	public static List<UserCompany> listUserCompaniesNone(
			DaoSession daoSession) {
		
		if (userCompaniesNoneQuery == null) {
			de.a.a.c.f<UserCompany> qb = daoSession.getUserCompanyDao().g();
			qb.a(UserCompanyDao.Properties.pendingApiActionProperty
					.b(UserCompany.SyncAction.NONE.ordinal()));
			qb.a(UserCompanyDao.Properties.nameProperty);
			
			userCompaniesNoneQuery = qb.a();
		}

		de.a.a.c.e<UserCompany> query = userCompaniesNoneQuery.b();
		return query.c();
	}

	public static List<Contact> listPendingDeleteContacts(DaoSession daoSession) {

		if (pendingDeleteContactsQuery == null) {

			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(ContactDao.Properties.CompanyIdProperty.c(0));
			qb.a(ContactDao.Properties.PendingApiActionProperty.b(Contact.ApiAction.DELETE));
			qb.a(ContactDao.Properties.CompanyIdProperty);

			pendingDeleteContactsQuery = qb.a();
		}

		de.a.a.c.e<Contact> query = pendingDeleteContactsQuery.b();
		return query.c();
	}
	
	public static List<Contact> listContactsWithExtras(DaoSession daoSession) {

		if (contactsWithExtrasQuery == null) {
			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(ContactDao.Properties.ExtraIdProperty, Extra.class).a(ExtraDao.Properties.pendingAPIAction.a(Contact.ApiAction.POST.ordinal()));
			
			contactsWithExtrasQuery = qb.a();
		}

		de.a.a.c.e<Contact> query = contactsWithExtrasQuery.b();
		return query.c();
	}
	
	public static List<Service> findServicesInRange(DaoSession daoSession, long id1, long id2) {
		
		if (servicesInRangeQuery == null) {	

			de.a.a.c.f<Service> qb = daoSession.getServiceDao().g();
			// Two conditions with no extra ones; the contactId condition is parameter 0 and the
			// companyId condition is parameter 1.
			qb.a(
					ServiceDao.Properties.contactId.a((Object)null),
					ServiceDao.Properties.companyId.a((Object)null),
					new de.a.a.c.h[0]
				);
			
			// Sorted by isSubscribed first, then by name as the second key.
			qb.b(ServiceDao.Properties.isSubscribed);
			qb.a(ServiceDao.Properties.name);

			servicesInRangeQuery = qb.a();
		}

		de.a.a.c.e<Service> query = servicesInRangeQuery.b();
		query.a(0, id1);
		query.a(1, id2);
		return query.c();
	}
	
	public static List<DescriptionItem> listDescriptionsForCompany(DaoSession daoSession, long companyId) {
		
		if (descriptionsForCompanyQuery == null) {	

			de.a.a.c.f<DescriptionItem> qb = daoSession.getDescriptionItemDao().g();
			qb.a(DescriptionItemDao.Properties.contactId.a((Object)null));
			qb.a(DescriptionItemDao.Properties.type);

			descriptionsForCompanyQuery = qb.a();
		}

		de.a.a.c.e<DescriptionItem> query = descriptionsForCompanyQuery.b();
		query.a(0, companyId);
		return query.c();
	}
	
	public static List<CallLogEntry> listAllCallLogs(DaoSession daoSession) {
		
		if (allCallLogsQuery == null) {
			
			de.a.a.c.f<CallLogEntry> qb = daoSession.getCallLogEntryDao().g();
			// Orders entries by date using b(), the other ordering method from a().
			qb.b(CallLogEntryDao.Properties.date);

			allCallLogsQuery = qb.a();
		}

		de.a.a.c.e<CallLogEntry> query = allCallLogsQuery.b();
		return query.c();
	}
	
	public static List<CallLogEntry> listCallLogsByContact(DaoSession daoSession, long contactId) {
		
		if (callLogsByContactQuery == null) {
			de.a.a.c.f<CallLogEntry> qb = daoSession.getCallLogEntryDao().g();
			
			// contactId here only serves as the initial value; parameter 0 is reset on every call.
			qb.a(CallLogEntryDao.Properties.contactId.a(contactId));

			callLogsByContactQuery = qb.a();
		}

		de.a.a.c.e<CallLogEntry> query = callLogsByContactQuery.b();
		query.a(0, contactId);
		return query.c();
	}
	
	public static long countUserCompaniesNone(DaoSession daoSession) {

		if (userCompaniesNoneCountQuery == null) {

			de.a.a.c.f<UserCompany> qb = daoSession.getUserCompanyDao().g();
			qb.a(UserCompanyDao.Properties.pendingApiActionProperty.b(UserCompany.SyncAction.NONE.ordinal()));
			userCompaniesNoneCountQuery = qb.b();
		}

		de.a.a.c.c_2<UserCompany> countQ = userCompaniesNoneCountQuery.b();
		return countQ.c();
	}
	
	public static long countContactsNone(DaoSession daoSession) {

		if (contactsNoneCountQuery == null) {

			de.a.a.c.f<Contact> qb = daoSession.getContactDao().g();
			qb.a(ContactDao.Properties.PendingApiActionProperty.b(Contact.ApiAction.NONE.ordinal()));
			qb.a(ContactDao.Properties.CompanyIdProperty);
			contactsNoneCountQuery = qb.b();
		}

		de.a.a.c.c_2<Contact> countQ = contactsNoneCountQuery.b();
		return countQ.c();
	}
	
	/**
	 * Sums three counts as a long, then narrows to int, which keeps only the low 32 bits if the
	 * total passes Integer.MAX_VALUE.
	 */
	public static int countAllNone(DaoSession daoSession) {

		long count = 0;
		count += countContactsNone(daoSession);
		count += countContactsWithoutExtras(daoSession);
		count += countUserCompaniesNone(daoSession);
		return (int) count;
	}
	
	public static List<Notification> listNotificationsOrdered(DaoSession daoSession) {

		if (notificationsQuery == null) {

			de.a.a.c.f<Notification> qb = daoSession.getNotificationDao().g();
			qb.b(NotificationDao.Properties.date);
			
			notificationsQuery = qb.a();
		}

		de.a.a.c.e<Notification> query = notificationsQuery.b();

		List<Notification> notificationsList = query.c();
		
		return notificationsList;
	}
	
}
