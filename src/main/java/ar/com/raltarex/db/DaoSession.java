package ar.com.raltarex.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Holds one DAO per entity, each built from its own copy of the registered config.
 */
public class DaoSession extends de.a.a.c_2 {

    private final de.a.a.b.a_2 companyIdentityScope;
    private final de.a.a.b.a_2 userCompanyIdentityScope;
    private final de.a.a.b.a_2 descriptionItemIdentityScope;
    private final de.a.a.b.a_2 contactIdentityScope;
    private final de.a.a.b.a_2 extraIdentityScope;
    private final de.a.a.b.a_2 serviceIdentityScope;
    private final de.a.a.b.a_2 notificationIdentityScope;
    private final de.a.a.b.a_2 phoneIdentityScope;
    private final de.a.a.b.a_2 areaIdentityScope;
    private final de.a.a.b.a_2 internIdentityScope;
    private final de.a.a.b.a_2 messageIdentityScope;
    private final de.a.a.b.a_2 callLogEntryIdentityScope;

    private final CompanyDao companyDao;
    private final UserCompanyDao userCompanyDao;
    private final DescriptionItemDao descriptionItemDao;
    private final ContactDao contactDao;
    private final ExtraDao extraDao;
    private final ServiceDao serviceDao;
    private final NotificationDao notificationDao;
    private final PhoneDao phoneDao;
    private final AreaDao areaDao;
    private final InternDao internDao;
    private final MessageDao messageDao;
    private final CallLogEntryDao callLogEntryDao;

    /**
     * daoConfigMap must contain every DAO class registered in DaoMaster; a missing entry returns
     * null and the a() call on it throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, de.a.a.a.d type, Map<Class<? extends de.a.a.a_2<?, ?>>, de.a.a.b.a_2> daoConfigMap) {
        super(db);

        // The config is copied before type is applied to it, so sessions built from the same
        // DaoMaster do not change each other's config.
        companyIdentityScope = daoConfigMap.get(CompanyDao.class).a();
        companyIdentityScope.a(type);

        userCompanyIdentityScope = daoConfigMap.get(UserCompanyDao.class).a();
        userCompanyIdentityScope.a(type);

        descriptionItemIdentityScope = daoConfigMap.get(DescriptionItemDao.class).a();
        descriptionItemIdentityScope.a(type);

        contactIdentityScope = daoConfigMap.get(ContactDao.class).a();
        contactIdentityScope.a(type);

        extraIdentityScope = daoConfigMap.get(ExtraDao.class).a();
        extraIdentityScope.a(type);

        serviceIdentityScope = daoConfigMap.get(ServiceDao.class).a();
        serviceIdentityScope.a(type);

        notificationIdentityScope = daoConfigMap.get(NotificationDao.class).a();
        notificationIdentityScope.a(type);

        phoneIdentityScope = daoConfigMap.get(PhoneDao.class).a();
        phoneIdentityScope.a(type);

        areaIdentityScope = daoConfigMap.get(AreaDao.class).a();
        areaIdentityScope.a(type);

        internIdentityScope = daoConfigMap.get(InternDao.class).a();
        internIdentityScope.a(type);

        messageIdentityScope = daoConfigMap.get(MessageDao.class).a();
        messageIdentityScope.a(type);

        callLogEntryIdentityScope = daoConfigMap.get(CallLogEntryDao.class).a();
        callLogEntryIdentityScope.a(type);

        // DAOs are built only after every config has been copied and given the type, so each
        // receives a fully set-up config.
        companyDao = new CompanyDao(companyIdentityScope, this);
        userCompanyDao = new UserCompanyDao(userCompanyIdentityScope, this);
        descriptionItemDao = new DescriptionItemDao(descriptionItemIdentityScope, this);
        contactDao = new ContactDao(contactIdentityScope, this);
        extraDao = new ExtraDao(extraIdentityScope, this);
        serviceDao = new ServiceDao(serviceIdentityScope, this);
        notificationDao = new NotificationDao(notificationIdentityScope, this);
        phoneDao = new PhoneDao(phoneIdentityScope, this);
        areaDao = new AreaDao(areaIdentityScope, this);
        internDao = new InternDao(internIdentityScope, this);
        messageDao = new MessageDao(messageIdentityScope, this);
        callLogEntryDao = new CallLogEntryDao(callLogEntryIdentityScope, this);

        // Registers each entity class with its DAO, so the base session can route work for an
        // entity to the right DAO.
        a(Company.class, companyDao);
        a(UserCompany.class, userCompanyDao);
        a(DescriptionItem.class, descriptionItemDao);
        a(Contact.class, contactDao);
        a(Extra.class, extraDao);
        a(Service.class, serviceDao);
        a(Notification.class, notificationDao);
        a(Phone.class, phoneDao);
        a(Area.class, areaDao);
        a(Intern.class, internDao);
        a(Message.class, messageDao);
        a(CallLogEntry.class, callLogEntryDao);
    }
    
    public CompanyDao getCompanyDao() {
        return companyDao;
    }

    public UserCompanyDao getUserCompanyDao() {
        return userCompanyDao;
    }

    public DescriptionItemDao getDescriptionItemDao() {
        return descriptionItemDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ExtraDao getExtraDao() {
        return extraDao;
    }

    public ServiceDao getServiceDao() {
        return serviceDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public PhoneDao getPhoneDao() {
        return phoneDao;
    }

    public AreaDao getAreaDao() {
        return areaDao;
    }

    public InternDao getInternDao() {
        return internDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public CallLogEntryDao getCallLogEntryDao() {
        return callLogEntryDao;
    }

}
