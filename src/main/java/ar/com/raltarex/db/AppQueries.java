/*
 * Static lookup helpers run greenDAO queries against the entity tables: single rows by objectId or
 * extraId, name searches, filtered lists and row counts. Each method builds its query from the
 * given DaoSession's DAO only while its field is null, using eq(null) or like(null) placeholders,
 * and then fills those placeholders by index on the per-thread copy. Once a field is set, the
 * session passed on later calls is not consulted for that query, so all callers share the queries
 * built from the first session used. Enum states such as DELETE, NONE and POST are compared by
 * ordinal, so reordering those enum constants changes which stored rows match. countPendingActions
 * adds three of the count methods together.
 */
package ar.com.raltarex.db;

import ar.com.raltarex.services.AppUtils;

import java.util.List;

/**
 * Holds queries built once on first use and kept in static fields; every later call gets a copy
 * through forCurrentThread(), so parameters set on that copy do not touch the stored one.
 */
public class AppQueries {

	/**
	 * Each field holds one built query and stays null until its method first runs; Query fields
	 * return rows, while CountQuery fields return only a row count.
	 */
	private static de.greenrobot.dao.query.Query<Company> companyByObjectIdQuery;
	private static de.greenrobot.dao.query.Query<Company> companiesByNameQuery;
	private static de.greenrobot.dao.query.Query<UserCompany> userCompaniesByNameQuery;
	private static de.greenrobot.dao.query.Query<Contact> contactsByCompanyIdQuery;
	private static de.greenrobot.dao.query.Query<Contact> contactByObjectIdQuery;
	private static de.greenrobot.dao.query.CountQuery<Contact> publicContactsCountQuery;
	private static de.greenrobot.dao.query.Query<Contact> contactByExtraIdQuery;
	private static de.greenrobot.dao.query.Query<Notification> notificationByObjectIdQuery;
	private static de.greenrobot.dao.query.CountQuery<Notification> unreadNotificationsCountQuery;
	private static de.greenrobot.dao.query.CountQuery<Service> activeServicesCountQuery;
	private static de.greenrobot.dao.query.CountQuery<Contact> pendingExtrasContactsCountQuery;
	private static de.greenrobot.dao.query.CountQuery<Contact> userContactsCountQuery;
	private static de.greenrobot.dao.query.CountQuery<UserCompany> pendingUserCompaniesCountQuery;
	private static de.greenrobot.dao.query.Query<Service> serviceByObjectIdQuery;
	private static de.greenrobot.dao.query.Query<Intern> favoriteInternsQuery;
	private static de.greenrobot.dao.query.Query<Phone> favoritePhonesQuery;
	private static de.greenrobot.dao.query.CountQuery<Contact> pendingContactsCountQuery;

	private static de.greenrobot.dao.query.Query<UserCompany> pendingUserCompaniesQuery;
	private static de.greenrobot.dao.query.Query<Contact> contactsToSubscribeQuery;
	private static de.greenrobot.dao.query.Query<Contact> contactsWithExtrasQuery;
	private static de.greenrobot.dao.query.Query<Service> servicesByContactOrCompanyQuery;
	private static de.greenrobot.dao.query.Query<DescriptionItem> descriptionsForContactQuery;
	private static de.greenrobot.dao.query.Query<CallLogEntry> allCallLogsQuery;
	private static de.greenrobot.dao.query.Query<CallLogEntry> callLogsByContactQuery;
	private static de.greenrobot.dao.query.Query<Notification> notificationsQuery;
 	
	/**
	 * Returns the Company whose ObjectId equals objectId, or null when no row matches.
	 */
	public static Company findCompanyByObjectId(DaoSession daoSession, String objectId) {
		
		if (companyByObjectIdQuery == null) {
			
			de.greenrobot.dao.query.QueryBuilder<Company> qb = daoSession.getCompanyDao().queryBuilder();
			// eq(null) only reserves parameter slot 0; the real value is supplied on each call
			// through setParameter.
			qb.where(CompanyDao.Properties.ObjectId.eq(null));
			companyByObjectIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Company> query = companyByObjectIdQuery.forCurrentThread();
		query.setParameter(0, objectId);
		// unique() returns a single result, so each objectId is expected to match at most one row.
		return query.unique();
	}
	
	/**
	 * Matches names containing nameSubstring and leaves out user companies marked DELETE, sorted
	 * by name. A row whose PENDING_APIACTION is NULL makes the notEq test NULL in SQL, so that row
	 * is left out as well.
	 */
	public static List<UserCompany> searchUserCompaniesByName(DaoSession daoSession, String nameSubstring) {

		if (userCompaniesByNameQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<UserCompany> qb = daoSession.getUserCompanyDao().queryBuilder();
			// Combined with and(); parameter 0 fills the name condition.
			qb.where(qb.and(UserCompanyDao.Properties.Name
							.like(null),
					UserCompanyDao.Properties.PendingApiAction.notEq(UserCompany.SyncAction.DELETE.ordinal())));
			qb.orderAsc(UserCompanyDao.Properties.Name);

			userCompaniesByNameQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<UserCompany> query = userCompaniesByNameQuery.forCurrentThread();
		// Wrapping the text in % gives a contains-match: "sa" becomes "%sa%" and matches "Casa". A
		// null argument becomes "%null%", and any % or _ in the input act as wildcards. SQLite's
		// LIKE ignores case only for ASCII letters.
		query.setParameter(0, "%" + nameSubstring + "%");
		return query.list();
	}
		
	/**
	 * Returns companies whose name contains nameSubstring and that have at least one contact not
	 * marked DELETE, sorted by name.
	 */
	public static List<Company> searchCompaniesByName(DaoSession daoSession, String nameSubstring) {

		// These switches are static on QueryBuilder and are read when a query is built, so they
		// affect every query built after this point, not only this one.
		de.greenrobot.dao.query.QueryBuilder.LOG_SQL = true;
		de.greenrobot.dao.query.QueryBuilder.LOG_VALUES = true;

		if (companiesByNameQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Company> qb = daoSession.getCompanyDao().queryBuilder();
			qb.where(CompanyDao.Properties.Name.like(null));
			// The inner join on Contact.CompanyId = Company.DbId yields one row per matching
			// contact. A company with three non-deleted contacts therefore comes back three times,
			// and a company with none does not come back at all.
			qb.join(CompanyDao.Properties.DbId, Contact.class, ContactDao.Properties.CompanyId).where(ContactDao.Properties.PendingApiAction.notEq(Contact.ApiAction.DELETE.ordinal()));
			qb.orderAsc(CompanyDao.Properties.Name);

			companiesByNameQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Company> query = companiesByNameQuery.forCurrentThread();
		query.setParameter(0, "%" + nameSubstring + "%");
		List<Company> companiesList = query.list();
		
		// The repeated rows produced by the join are the reason the list is passed to
		// AppUtils.removeDuplicates before it is returned.
		AppUtils.removeDuplicates(companiesList);
		return companiesList;
	}
	
	/**
	 * Lists the given company's contacts that are not marked DELETE, sorted by name; the separate
	 * where() calls are combined with AND.
	 */
	public static List<Contact> findContactsByCompanyId(DaoSession daoSession,
			long companyId) {

		if (contactsByCompanyIdQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(ContactDao.Properties.CompanyId.eq(null));
			qb.where(ContactDao.Properties.PendingApiAction.notEq(Contact.ApiAction.DELETE.ordinal()));
			qb.orderAsc(ContactDao.Properties.Name);

			contactsByCompanyIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Contact> query = contactsByCompanyIdQuery.forCurrentThread();
		// companyId fills parameter 0, the placeholder given on CompanyId.
		query.setParameter(0, companyId);
		return query.list();
	}
	
	/**
	 * Returns the Contact with this objectId or null; greenDAO's unique() throws a DaoException if
	 * more than one row matches.
	 */
	public static Contact findContactByObjectId(DaoSession daoSession,
			String objectId) {

		if (contactByObjectIdQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(ContactDao.Properties.ObjectId.eq(null));

			contactByObjectIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Contact> query = contactByObjectIdQuery.forCurrentThread();
		query.setParameter(0, objectId);
		return query.unique();
	}
	
	/**
	 * Counts contacts not marked DELETE whose CompanyId is above zero; a NULL CompanyId fails
	 * gt(0) and is not counted.
	 */
	public static long countPublicContacts(DaoSession daoSession) {

		if (publicContactsCountQuery == null) {
			// These lines sit inside the build block, so they run only on the first call.
			de.greenrobot.dao.query.QueryBuilder.LOG_SQL = true;
			de.greenrobot.dao.query.QueryBuilder.LOG_VALUES = true;
			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(
				qb.and(
						ContactDao.Properties.PendingApiAction
									.notEq(Contact.ApiAction.DELETE.ordinal()),
						ContactDao.Properties.CompanyId.gt(0)
					)
			);
			publicContactsCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Contact> countQ = publicContactsCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Same count as countPublicContacts, but keyed on UserCompanyId > 0, so a contact with both
	 * ids set is counted by both methods.
	 */
	public static long countUserContacts(DaoSession daoSession) {

		if (userContactsCountQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(
					qb.and(
							ContactDao.Properties.PendingApiAction
								.notEq(Contact.ApiAction.DELETE.ordinal()),
			
						ContactDao.Properties.UserCompanyId.gt(0)
					)
			);
			
			userContactsCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Contact> countQ = userContactsCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Returns the Contact linked to this extraId, or null when none is linked.
	 */
	public static Contact findContactByExtraId(DaoSession daoSession,
			long extraId) {

		if (contactByExtraIdQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			// The extraId given when the query is first built is used only as its initial value;
			// parameter 0 is set again on each call.
			qb.where(ContactDao.Properties.ExtraId.eq(extraId));

			contactByExtraIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Contact> query = contactByExtraIdQuery.forCurrentThread();
		query.setParameter(0, extraId);
		return query.unique();
	}
	
	/**
	 * Returns the Notification with this objectId, or null when no row matches.
	 */
	public static Notification findNotificationByObjectId(DaoSession daoSession,
			String objectId) {

		if (notificationByObjectIdQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Notification> qb = daoSession.getNotificationDao().queryBuilder();
			qb.where(NotificationDao.Properties.ObjectId.eq(null));

			notificationByObjectIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Notification> query = notificationByObjectIdQuery.forCurrentThread();
		query.setParameter(0, objectId);
		return query.unique();
	}
	
	/**
	 * Counts notifications whose IsNew flag is true; a NULL flag does not match and is not
	 * counted.
	 */
	public static long countUnreadNotifications(DaoSession daoSession) {

		if (unreadNotificationsCountQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<Notification> qb = daoSession.getNotificationDao().queryBuilder();
			qb.where(NotificationDao.Properties.IsNew.eq(true));
			unreadNotificationsCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Notification> countQ = unreadNotificationsCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Counts services whose isSubscribed flag is true.
	 */
	public static long countActiveServices(DaoSession daoSession) {

		if (activeServicesCountQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<Service> qb = daoSession.getServiceDao().queryBuilder();
			qb.where(ServiceDao.Properties.isSubscribed.eq(true));
			activeServicesCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Service> countQ = activeServicesCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * A contact whose ExtraId has no matching Extra row drops out of the inner join, so it is not
	 * counted.
	 */
	public static long countContactsWithPendingExtras(DaoSession daoSession) {

		if (pendingExtrasContactsCountQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			// Joins Contact to Extra through ExtraId and counts contacts whose Extra
			// matches the pendingAPIAction condition.
			qb.join(ContactDao.Properties.ExtraId, Extra.class).where(ExtraDao.Properties.pendingAPIAction.notEq(Extra.PostMode.NONE.ordinal()));
			pendingExtrasContactsCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Contact> countQ = pendingExtrasContactsCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Returns the Service with this objectId or null; more than one match makes unique() throw.
	 */
	public static Service findServiceByObjectId(DaoSession daoSession,
			String objectId) {

		if (serviceByObjectIdQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Service> qb = daoSession.getServiceDao().queryBuilder();
			qb.where(ServiceDao.Properties.objectId.eq(null));

			serviceByObjectIdQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Service> query = serviceByObjectIdQuery.forCurrentThread();
		query.setParameter(0, objectId);
		return query.unique();
	}
	
	/**
	 * Lists favorite interns sorted by name; the query takes no parameters, so the per-thread copy
	 * is listed unchanged.
	 */
	public static List<Intern> listFavoriteInterns(DaoSession daoSession) {

		if (favoriteInternsQuery == null) {	

			de.greenrobot.dao.query.QueryBuilder<Intern> qb = daoSession.getInternDao().queryBuilder();
			qb.where(InternDao.Properties.IsFavorite.eq(true)).orderAsc(InternDao.Properties.Name);

			favoriteInternsQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Intern> query = favoriteInternsQuery.forCurrentThread();
		return query.list();
	}
	
	/**
	 * Lists favorite phones sorted by name, built the same way as listFavoriteInterns.
	 */
	public static List<Phone> listFavoritePhones(DaoSession daoSession) {

		if (favoritePhonesQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Phone> qb = daoSession.getPhoneDao().queryBuilder();
			qb.where(PhoneDao.Properties.IsFavorite.eq(true)).orderAsc(PhoneDao.Properties.Name);

			favoritePhonesQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Phone> query = favoritePhonesQuery.forCurrentThread();
		return query.list();
	}
	
	/**
	 * Lists user companies whose pending action is anything other than NONE, DELETE included,
	 * sorted by name; countPendingUserCompanies counts the same rows.
	 */
	public static List<UserCompany> listPendingUserCompanies(
			DaoSession daoSession) {
		
		if (pendingUserCompaniesQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<UserCompany> qb = daoSession.getUserCompanyDao().queryBuilder();
			qb.where(UserCompanyDao.Properties.PendingApiAction
					.notEq(UserCompany.SyncAction.NONE.ordinal()));
			qb.orderAsc(UserCompanyDao.Properties.Name);
			
			pendingUserCompaniesQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<UserCompany> query = pendingUserCompaniesQuery.forCurrentThread();
		return query.list();
	}

	/**
	 * Lists contacts with CompanyId above zero that are not marked DELETE, ordered by CompanyId so
	 * that each company's contacts come out next to each other.
	 */
	public static List<Contact> listContactsToSubscribe(DaoSession daoSession) {

		if (contactsToSubscribeQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(ContactDao.Properties.CompanyId.gt(0));
			qb.where(ContactDao.Properties.PendingApiAction.notEq(Contact.ApiAction.DELETE.ordinal()));
			qb.orderAsc(ContactDao.Properties.CompanyId);

			contactsToSubscribeQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Contact> query = contactsToSubscribeQuery.forCurrentThread();
		return query.list();
	}
	
	/**
	 * Lists contacts whose linked Extra is marked POST; the inner join excludes contacts that have
	 * no Extra row.
	 */
	public static List<Contact> listContactsWithExtras(DaoSession daoSession) {

		if (contactsWithExtrasQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.join(ContactDao.Properties.ExtraId, Extra.class).where(ExtraDao.Properties.pendingAPIAction.eq(Extra.PostMode.POST.ordinal()));
			
			contactsWithExtrasQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Contact> query = contactsWithExtrasQuery.forCurrentThread();
		return query.list();
	}
	
	/**
	 * Returns services attached either to contactId or to companyId.
	 */
	public static List<Service> findServicesByContactOrCompany(DaoSession daoSession, long contactId, long companyId) {
		
		if (servicesByContactOrCompanyQuery == null) {	

			de.greenrobot.dao.query.QueryBuilder<Service> qb = daoSession.getServiceDao().queryBuilder();
			qb.whereOr(
					ServiceDao.Properties.contactId.eq(null),
					ServiceDao.Properties.companyId.eq(null)
				);
			
			// Subscribed services come first because true sorts above false in descending order,
			// and name breaks ties: B unsubscribed, A subscribed and C subscribed come out as A,
			// C, B.
			qb.orderDesc(ServiceDao.Properties.isSubscribed);
			qb.orderAsc(ServiceDao.Properties.name);

			servicesByContactOrCompanyQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Service> query = servicesByContactOrCompanyQuery.forCurrentThread();
		// Slot 0 is the contactId condition and slot 1 is the companyId condition, in the order
		// they were given to whereOr.
		query.setParameter(0, contactId);
		query.setParameter(1, companyId);
		return query.list();
	}
	
	/**
	 * Lists one contact's description items, sorted by type.
	 */
	public static List<DescriptionItem> listDescriptionsForContact(DaoSession daoSession, long contactId) {
		
		if (descriptionsForContactQuery == null) {	

			de.greenrobot.dao.query.QueryBuilder<DescriptionItem> qb = daoSession.getDescriptionItemDao().queryBuilder();
			qb.where(DescriptionItemDao.Properties.contactId.eq(null));
			qb.orderAsc(DescriptionItemDao.Properties.type);

			descriptionsForContactQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<DescriptionItem> query = descriptionsForContactQuery.forCurrentThread();
		query.setParameter(0, contactId);
		return query.list();
	}
	
	/**
	 * Lists every call-log entry, newest date first.
	 */
	public static List<CallLogEntry> listAllCallLogs(DaoSession daoSession) {
		
		if (allCallLogsQuery == null) {
			
			de.greenrobot.dao.query.QueryBuilder<CallLogEntry> qb = daoSession.getCallLogEntryDao().queryBuilder();
			// Orders entries by date using orderDesc(), the other ordering method from orderAsc().
			qb.orderDesc(CallLogEntryDao.Properties.date);

			allCallLogsQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<CallLogEntry> query = allCallLogsQuery.forCurrentThread();
		return query.list();
	}
	
	public static List<CallLogEntry> listCallLogsByContact(DaoSession daoSession, long contactId) {
		
		if (callLogsByContactQuery == null) {
			de.greenrobot.dao.query.QueryBuilder<CallLogEntry> qb = daoSession.getCallLogEntryDao().queryBuilder();
			
			// As in findContactByExtraId, the contactId from the first call only seeds the
			// placeholder; setParameter below replaces it on every call.
			qb.where(CallLogEntryDao.Properties.contactId.eq(contactId));

			callLogsByContactQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<CallLogEntry> query = callLogsByContactQuery.forCurrentThread();
		query.setParameter(0, contactId);
		return query.list();
	}
	
	/**
	 * Counts user companies whose pending action is not NONE, the same condition
	 * listPendingUserCompanies uses.
	 */
	public static long countPendingUserCompanies(DaoSession daoSession) {

		if (pendingUserCompaniesCountQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<UserCompany> qb = daoSession.getUserCompanyDao().queryBuilder();
			qb.where(UserCompanyDao.Properties.PendingApiAction.notEq(UserCompany.SyncAction.NONE.ordinal()));
			pendingUserCompaniesCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<UserCompany> countQ = pendingUserCompaniesCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Counts contacts with any pending action other than NONE; the ordering added below does not
	 * change the count.
	 */
	public static long countPendingContacts(DaoSession daoSession) {

		if (pendingContactsCountQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Contact> qb = daoSession.getContactDao().queryBuilder();
			qb.where(ContactDao.Properties.PendingApiAction.notEq(Contact.ApiAction.NONE.ordinal()));
			qb.orderAsc(ContactDao.Properties.CompanyId);
			pendingContactsCountQuery = qb.buildCount();
		}

		de.greenrobot.dao.query.CountQuery<Contact> countQ = pendingContactsCountQuery.forCurrentThread();
		return countQ.count();
	}
	
	/**
	 * Adds the pending-contact, pending-extra and pending-user-company counts and then narrows the
	 * total to int. A contact with its own pending action and a pending Extra adds one to each of
	 * the first two counts, so 2 + 1 + 3 gives 6.
	 */
	public static int countPendingActions(DaoSession daoSession) {

		long count = 0;
		count += countPendingContacts(daoSession);
		count += countContactsWithPendingExtras(daoSession);
		count += countPendingUserCompanies(daoSession);
		return (int) count;
	}
	
	/**
	 * Lists all notifications, newest Date first.
	 */
	public static List<Notification> listNotificationsOrdered(DaoSession daoSession) {

		if (notificationsQuery == null) {

			de.greenrobot.dao.query.QueryBuilder<Notification> qb = daoSession.getNotificationDao().queryBuilder();
			qb.orderDesc(NotificationDao.Properties.Date);
			
			notificationsQuery = qb.build();
		}

		de.greenrobot.dao.query.Query<Notification> query = notificationsQuery.forCurrentThread();

		return query.list();
	}
	
}
