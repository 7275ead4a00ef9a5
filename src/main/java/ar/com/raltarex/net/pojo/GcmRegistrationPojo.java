/*
 * Carries a single GCM registration id through a getter and a setter; the field itself is
 * package-private.
 */
package ar.com.raltarex.net.pojo;

public class GcmRegistrationPojo {

    String gcmId;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

}
