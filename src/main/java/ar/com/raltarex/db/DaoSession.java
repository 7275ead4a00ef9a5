package ar.com.raltarex.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Holds one DAO per entity, each built from its own copy of the registered config.
 */
public class DaoSession extends de.greenrobot.dao.AbstractDaoSession {

    private final de.greenrobot.dao.internal.DaoConfig companyIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig userCompanyIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig descriptionItemIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig contactIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig extraIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig serviceIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig notificationIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig phoneIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig areaIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig internIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig messageIdentityScope;
    private final de.greenrobot.dao.internal.DaoConfig callLogEntryIdentityScope;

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
     * null and the clone() call on it throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, de.greenrobot.dao.identityscope.IdentityScopeType type, Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, de.greenrobot.dao.internal.DaoConfig> daoConfigMap) {
        super(db);

        // The config is copied before type is applied to it, so sessions built from the same
        // DaoMaster do not change each other's config.
        companyIdentityScope = daoConfigMap.get(CompanyDao.class).clone();
        companyIdentityScope.initIdentityScope(type);

        userCompanyIdentityScope = daoConfigMap.get(UserCompanyDao.class).clone();
        userCompanyIdentityScope.initIdentityScope(type);

        descriptionItemIdentityScope = daoConfigMap.get(DescriptionItemDao.class).clone();
        descriptionItemIdentityScope.initIdentityScope(type);

        contactIdentityScope = daoConfigMap.get(ContactDao.class).clone();
        contactIdentityScope.initIdentityScope(type);

        extraIdentityScope = daoConfigMap.get(ExtraDao.class).clone();
        extraIdentityScope.initIdentityScope(type);

        serviceIdentityScope = daoConfigMap.get(ServiceDao.class).clone();
        serviceIdentityScope.initIdentityScope(type);

        notificationIdentityScope = daoConfigMap.get(NotificationDao.class).clone();
        notificationIdentityScope.initIdentityScope(type);

        phoneIdentityScope = daoConfigMap.get(PhoneDao.class).clone();
        phoneIdentityScope.initIdentityScope(type);

        areaIdentityScope = daoConfigMap.get(AreaDao.class).clone();
        areaIdentityScope.initIdentityScope(type);

        internIdentityScope = daoConfigMap.get(InternDao.class).clone();
        internIdentityScope.initIdentityScope(type);

        messageIdentityScope = daoConfigMap.get(MessageDao.class).clone();
        messageIdentityScope.initIdentityScope(type);

        callLogEntryIdentityScope = daoConfigMap.get(CallLogEntryDao.class).clone();
        callLogEntryIdentityScope.initIdentityScope(type);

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
        registerDao(Company.class, companyDao);
        registerDao(UserCompany.class, userCompanyDao);
        registerDao(DescriptionItem.class, descriptionItemDao);
        registerDao(Contact.class, contactDao);
        registerDao(Extra.class, extraDao);
        registerDao(Service.class, serviceDao);
        registerDao(Notification.class, notificationDao);
        registerDao(Phone.class, phoneDao);
        registerDao(Area.class, areaDao);
        registerDao(Intern.class, internDao);
        registerDao(Message.class, messageDao);
        registerDao(CallLogEntry.class, callLogEntryDao);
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
