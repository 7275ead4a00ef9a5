/*
 * Describes one runtime permission request: its name, whether it is mandatory, and the string
 * resource ids for the rationale dialog's title and message. Instances are made with the nested
 * Builder and are Parcelable, so PermissionActivity can keep an in-progress request in its saved
 * state and restore it after recreation.
 */
package ar.com.raltarex.activities.permission;

import android.os.Parcel;
import android.os.Parcelable;

public class DexPermission implements Parcelable {

    private final String name;
    private final boolean mandatory;
    /**
     * 0 means unset: the rationale dialog then skips the title, and for messageRes it falls back
     * to a default text naming the permission.
     */
    private int titleRes;
    private int messageRes;

    DexPermission(String name, boolean mandatory) {
        this.name = name;
        this.mandatory = mandatory;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; mandatory comes back true
     * for any nonzero byte.
     */
    protected DexPermission(Parcel in) {
        name = in.readString();
        mandatory = in.readByte() != 0;
        titleRes = in.readInt();
        messageRes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (mandatory ? 1 : 0));
        dest.writeInt(titleRes);
        dest.writeInt(messageRes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable framework uses this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<DexPermission> CREATOR = new Creator<DexPermission>() {
        @Override
        public DexPermission createFromParcel(Parcel in) {
            return new DexPermission(in);
        }

        @Override
        public DexPermission[] newArray(int size) {
            return new DexPermission[size];
        }
    };

    public int getTitleRes() {
        return titleRes;
    }

    void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public static class Builder {

        private final String name;
        private int titleRes;
        private int messageRes;
        private boolean mandatory;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
            return this;
        }

        public Builder setMessageRes(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /**
         * mandatory defaults to false and the resource ids to 0 when their setters were not
         * called.
         */
        public DexPermission build() {
            DexPermission permission = new DexPermission(name, mandatory);
            permission.setMessageRes(messageRes);
            permission.setTitleRes(titleRes);

            return permission;
        }
    }
}
