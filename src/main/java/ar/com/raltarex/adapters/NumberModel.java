/*
 * Abstract data behind PhoneNumberAdapter's two-level list of groups and their children. Each is
 * an Item with display text, a checked state, and click and WhatsApp actions. The group and child
 * types pick how a row is bound, and getId feeds the adapter's stable ids.
 */
package ar.com.raltarex.adapters;

public abstract class NumberModel {

    public abstract int groupCount();

    public abstract int childCount(int group);

    public abstract GroupItem getGroup(int position);

    public abstract ChildItem getChild(int parent, int position);

    public enum GroupType {AREA, PHONE, MESSAGE}

    public enum ChildType {INTERN, PHONE, MESSAGE}

    public static abstract class Item {

        public abstract String getTitle();

        public abstract String getSubtitle();

        public abstract boolean isWhatsappVisible();

        public abstract boolean isChecked();

        public abstract void setChecked(boolean checked);

        public abstract void performClick();

        public abstract void openWhatsapp();
    }

    public static abstract class GroupItem extends Item {

        public abstract GroupType getType();

        public abstract long getId();
    }

    public static abstract class ChildItem extends Item {

        public abstract ChildType getType();

        public abstract long getId();
    }
}
