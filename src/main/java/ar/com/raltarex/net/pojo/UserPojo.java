/*
 * Holds a user account: id, secret, email, plusId, auth token, update date, and three lists of
 * companies, user companies and subscribed services. The lists start empty, so their getters
 * return non-null lists until a setter passes null.
 */
package ar.com.raltarex.net.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserPojo {

    private String objectId;

    private String secret;

    private String email;

    private String plusId;

    private String authToken;

    private List<CompanyPojo> entities = new ArrayList<>();

    private List<UserCompanyPojo> userEntities = new ArrayList<>();

    private List<ServicePojo> subscribedServices = new ArrayList<>();

    private Date updatedAt;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * The id accessors read and write the objectId field.
     */
    public String getId() {
        return objectId;
    }

    public void setId(String objectId) {
        this.objectId = objectId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPlusId() {
        return plusId;
    }

    /**
     * setUserId stores into plusId, which getPlusId returns; the class has no setPlusId.
     */
    public void setUserId(String userId) {
        this.plusId = userId;
    }

    /**
     * getCompanies and setCompanies work on the entities field, and the user-company accessors
     * work on userEntities.
     */
    public List<CompanyPojo> getCompanies() {
        return entities;
    }

    public void setCompanies(List<CompanyPojo> companies) {
        this.entities = companies;
    }

    public List<UserCompanyPojo> getUserCompanies() {
        return userEntities;
    }

    public void setUserCompanies(List<UserCompanyPojo> userCompanies) {
        this.userEntities = userCompanies;
    }

    public List<ServicePojo> getSubscribedServices() {
        return subscribedServices;
    }

    /**
     * Replaces the list reference itself: the caller's list is kept, not copied.
     */
    public void setSubscribedServices(List<ServicePojo> subscribedServices) {
        this.subscribedServices = subscribedServices;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
