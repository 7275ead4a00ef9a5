/*
 * Holds one DAO per entity for a single session over the shared database. The constructor copies
 * each config from the master's map and gives the copy a new identity scope of the requested type,
 * so each session keeps its own object cache. It then builds each DAO on its copy and registers it
 * under its entity class, so the base session's generic calls reach the right DAO. The getters
 * return these DAOs, and AppQueries reaches its tables through them.
 */
package ar.com.raltarex.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DaoSession extends de.greenrobot.dao.AbstractDaoSession {

    /**
     * Per-session configs; each carries this session's identity scope and is passed to the
     * matching DAO below.
     */
    private final de.greenrobot.dao.internal.DaoConfig companyDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig userCompanyDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig descriptionItemDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig contactDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig extraDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig serviceDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig notificationDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig phoneDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig areaDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig internDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig messageDaoConfig;
    private final de.greenrobot.dao.internal.DaoConfig callLogEntryDaoConfig;

    /**
     * The DAOs are created once in the constructor and never replaced, so each getter returns the
     * same instance for the life of this session.
     */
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

        // Cloning before initIdentityScope leaves the master's shared config unchanged, so every
        // session starts from the same template.
        companyDaoConfig = daoConfigMap.get(CompanyDao.class).clone();
        companyDaoConfig.initIdentityScope(type);

        userCompanyDaoConfig = daoConfigMap.get(UserCompanyDao.class).clone();
        userCompanyDaoConfig.initIdentityScope(type);

        descriptionItemDaoConfig = daoConfigMap.get(DescriptionItemDao.class).clone();
        descriptionItemDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        extraDaoConfig = daoConfigMap.get(ExtraDao.class).clone();
        extraDaoConfig.initIdentityScope(type);

        serviceDaoConfig = daoConfigMap.get(ServiceDao.class).clone();
        serviceDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        phoneDaoConfig = daoConfigMap.get(PhoneDao.class).clone();
        phoneDaoConfig.initIdentityScope(type);

        areaDaoConfig = daoConfigMap.get(AreaDao.class).clone();
        areaDaoConfig.initIdentityScope(type);

        internDaoConfig = daoConfigMap.get(InternDao.class).clone();
        internDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        callLogEntryDaoConfig = daoConfigMap.get(CallLogEntryDao.class).clone();
        callLogEntryDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, and each DAO also receives this
        // session, which it attaches to the entities it loads.
        companyDao = new CompanyDao(companyDaoConfig, this);
        userCompanyDao = new UserCompanyDao(userCompanyDaoConfig, this);
        descriptionItemDao = new DescriptionItemDao(descriptionItemDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        extraDao = new ExtraDao(extraDaoConfig, this);
        serviceDao = new ServiceDao(serviceDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        phoneDao = new PhoneDao(phoneDaoConfig, this);
        areaDao = new AreaDao(areaDaoConfig, this);
        internDao = new InternDao(internDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        callLogEntryDao = new CallLogEntryDao(callLogEntryDaoConfig, this);

        // registerDao maps each entity class to its DAO, so the base session's insert, update,
        // delete and load calls work for these twelve classes.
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
    
    /**
     * Objects loaded through the returned DAO share this session's identity scope with other
     * queries in the same session.
     */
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
