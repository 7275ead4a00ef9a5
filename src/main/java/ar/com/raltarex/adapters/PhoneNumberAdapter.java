/*
 * Feeds a NumberModel into advrecyclerview's expandable list, where areas, phones and messages
 * appear as groups and interns, phones and messages as their children. Counts, stable ids and row
 * content all come from the model, and the adapter only picks a layout and sets each row's views
 * by item type. Row actions call back into the model items: the favorite box calls setChecked, and
 * the action and WhatsApp buttons call performClick and openWhatsapp. Whether a group can expand
 * follows from the clickable state set during binding, and MESSAGE groups run their click instead
 * of expanding.
 */
package ar.com.raltarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

public class PhoneNumberAdapter extends AbstractExpandableItemAdapter<
        PhoneNumberAdapter.GroupViewHolder, PhoneNumberAdapter.ChildViewHolder> {

    private static final String TAG = PhoneNumberAdapter.class.getSimpleName();

    private final NumberModel data;

    public PhoneNumberAdapter(NumberModel data) {
        this.data = data;
        // Turned on in the constructor because RecyclerView rejects this change once the adapter
        // has observers. With it on, row identity comes from getGroupId and getChildId.
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount() {
        return data.groupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return data.childCount(groupPosition);
    }

    // The model's ids are 32-bit hashes and advrecyclerview takes 28-bit ids, so the low 4 bits
    // are dropped.
    @Override
    public long getGroupId(int groupPosition) {
        // A model id of 100 becomes 6, since 100 >> 4 = 6. The shift is arithmetic, so a negative
        // id stays negative.
        return data.getGroup(groupPosition).getId() >> 4;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Children get the same shift, so a child id of 4096 becomes 256.
        return data.getChild(groupPosition, childPosition).getId() >> 4;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Each level has a single view type, so a recycled holder may have shown any group type
        // before. That is why every bind branch resets visibility, text and clickability.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_number_group, parent, false);
        // Create the holder
        return new GroupViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_number_child, parent, false);
        // Create the holder
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, final int groupPosition, int viewType) {
        final NumberModel.GroupItem group = data.getGroup(groupPosition);

        // Text
        holder.title.setText(group.getTitle());
        // Hidden first because only PHONE groups with a visible WhatsApp number show it again, and
        // a recycled holder may still show it.
        holder.whatsapp.setVisibility(View.GONE);

        // Initialize based on type
        switch (group.getType()) {
            // AREA rows hide the action button but still set its listener. They show the expand
            // arrow and are clickable, which lets onCheckCanExpandOrCollapseGroup allow expanding.
            case AREA:
                holder.action.setVisibility(View.GONE);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.performClick();
                    }
                });
                holder.subtitle.setText(group.getSubtitle());
                holder.favorite.setVisibility(View.GONE);
                holder.indicator.setVisibility(View.VISIBLE);
                holder.itemView.setClickable(true);
                break;
            // PHONE groups are not clickable, so they never expand. The call button runs the
            // group's performClick.
            case PHONE:
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.performClick();
                    }
                });
                holder.action.setImageResource(R.drawable.ic_call);
                holder.subtitle.setText(group.getSubtitle());
                // The listener is removed before setChecked, so setting the recycled box to this
                // group's state does not call setChecked on whatever item the old listener held.
                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(group.isChecked());
                if (group.isWhatsappVisible()) {
                    holder.whatsapp.setVisibility(View.VISIBLE);
                }
                holder.favorite.setVisibility(View.VISIBLE);
                holder.indicator.setVisibility(View.GONE);
                holder.itemView.setClickable(false);
                break;
            // MESSAGE rows are clickable, but onHookGroupExpand turns the expand into
            // performClick. Their info button gets no listener here.
            case MESSAGE:
                holder.action.setOnClickListener(null);
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setImageResource(R.drawable.ic_info);
                holder.subtitle.setText("");
                holder.favorite.setVisibility(View.GONE);
                holder.indicator.setVisibility(View.GONE);
                holder.itemView.setClickable(true);
                break;
        }

        // Favorite checkbox
        holder.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                group.setChecked(isChecked);
            }
        });

        // Whatsapp button
        holder.whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.openWhatsapp();
            }
        });

        // Expand indicator
        final int expandState = holder.getExpandStateFlags();
        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                bgResId = R.drawable.ic_arrow_pressed;
            } else {
                bgResId = R.drawable.ic_arrow_normal;
            }

            holder.indicator.setImageResource(bgResId);
        }
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // As with groups, the WhatsApp button is hidden first and each type then sets what it
        // shows, since a recycled child may have been any type.
        final NumberModel.ChildItem item = data.getChild(groupPosition, childPosition);

        // Text
        holder.title.setText(item.getTitle());
        holder.whatsapp.setVisibility(View.GONE);

        // Initialize based on type
        switch (item.getType()) {
            // Only PHONE children can show the WhatsApp button. Like INTERN children, they ignore
            // taps on the row itself and leave the call to the action button.
            case PHONE:
                holder.itemView.setClickable(false);
                holder.itemView.setOnClickListener(null);
                holder.action.setImageResource(R.drawable.ic_call);
                holder.subtitle.setText(item.getSubtitle());
                // Cleared for the same reason as in group binding, before the recycled box takes
                // this item's state.
                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(item.isChecked());
                if (item.isWhatsappVisible()) {
                    holder.whatsapp.setVisibility(View.VISIBLE);
                }
                holder.favorite.setVisibility(View.VISIBLE);
                break;
            // INTERN children show the call icon and the favorite box but never the WhatsApp
            // button.
            case INTERN:
                holder.itemView.setClickable(false);
                holder.itemView.setOnClickListener(null);
                holder.action.setImageResource(R.drawable.ic_call);
                holder.subtitle.setText(item.getSubtitle());
                holder.favorite.setOnCheckedChangeListener(null);
                holder.favorite.setChecked(item.isChecked());
                holder.favorite.setVisibility(View.VISIBLE);
                break;
            // A tap anywhere on a MESSAGE row runs performClick, as does the action button set
            // below.
            case MESSAGE:
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.performClick();
                    }
                });
                holder.action.setImageResource(R.drawable.ic_info);
                holder.subtitle.setText("");
                holder.favorite.setVisibility(View.GONE);
                break;
        }

        // Favorite checkbox
        holder.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
            }
        });

        // Action button
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.performClick();
            }
        });

        // Whatsapp button
        holder.whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.openWhatsapp();
            }
        });
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, final int groupPosition, final int x,
                                                          final int y, boolean expand) {
        // Expansion is allowed only for rows bound as clickable and enabled. With the bind rules
        // above, that means AREA and MESSAGE groups, and PHONE groups never expand.
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    @Override
    public boolean onHookGroupExpand(int groupPosition, final boolean fromUser) {
        NumberModel.GroupItem group = data.getGroup(groupPosition);
        // A MESSAGE group runs its click and returns false, which stops the library from expanding
        // it. Other types get the default behaviour.
        if (group.getType() == NumberModel.GroupType.MESSAGE) {
            group.performClick();
            return false;
        }

        return super.onHookGroupExpand(groupPosition, fromUser);
    }

    /**
     * Basic ViewHolder with common views shared among Areas and toggles for children.
     */
    public static abstract class BaseViewHolder extends AbstractExpandableItemViewHolder {

        public FrameLayout container;
        public TextView title;
        public TextView subtitle;
        public ImageView action;
        public CheckBox favorite;
        public ImageView whatsapp;

        public BaseViewHolder(View v) {
            super(v);

            container = (FrameLayout) v.findViewById(R.id.container);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            action = (ImageView) v.findViewById(R.id.action);
            favorite = (CheckBox) v.findViewById(R.id.favorite);
            whatsapp = (ImageView) v.findViewById(R.id.whatsapp);
        }
    }

    /**
     * ViewHolder for the area switcher with a 'chevron' icon.
     */
    public static class GroupViewHolder extends BaseViewHolder {

        public ImageView indicator;

        public GroupViewHolder(View v) {
            super(v);
            indicator = (ImageView) v.findViewById(R.id.indicator);
        }
    }

    /**
     * ViewHolder for the area children, with common elements among toggles.
     */
    public static class ChildViewHolder extends BaseViewHolder {
        public ChildViewHolder(View v) {
            super(v);
        }
    }

}
