/*
 * Shows an expandable list where each BillingItem in notices is one group with exactly one child.
 * A group row shows getProductId as its heading, and getPrice parsed in the minute format and
 * reformatted as a long date with medium time. It also shows a new icon driven by getQuantity and
 * an arrow that follows the expanded state. The child row shows the same item's getTitle. Rows are
 * reused when convertView is supplied, and sub-views are found through
 * ViewHolderUtil.findCachedView.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.BillingItem;
import app.model2.DateFormats;

import com.lorletra.proptt.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NoticeAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    /**
     * Built once per adapter in the default locale at construction and reused for every group row.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.MEDIUM);
    /**
     * Elements are cast to BillingItem wherever they are read.
     */
    ArrayList notices;

    public NoticeAdapter(Context context, ArrayList notices) {
        inflater = LayoutInflater.from(context);
        this.notices = notices;
    }

    /**
     * Fails with a cast error if the element is not a BillingItem.
     */
    public BillingItem getNotice(int position) {
        return (BillingItem) notices.get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null root means the layout's root layout_ attributes are not
            // applied to the child row.
            convertView = inflater.inflate(R.layout.custom_notices_expandable_child, null);
        }
        TextView noticeContent = (TextView) ViewHolderUtil.findCachedView(convertView, R.id.notice_content);
        // The text comes from the group's item and childPosition is ignored, which works because
        // each group has a single child.
        noticeContent.setText(((BillingItem) notices.get(groupPosition)).getTitle());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group always expands to exactly one child row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return notices.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_notices_expandable_group, parent, false);
        }
        TextView noticeTitle = (TextView) ViewHolderUtil.findCachedView(convertView, R.id.notice_title);
        TextView noticeDate = (TextView) ViewHolderUtil.findCachedView(convertView, R.id.notice_date);
        ImageView notice_new_icon = (ImageView) ViewHolderUtil.findCachedView(convertView, R.id.new_icon);

        BillingItem item = (BillingItem) notices.get(groupPosition);
        noticeTitle.setText(item.getProductId());
        try {
            // Any failure in parsing, including a null price, falls to the catch below. The catch
            // shows the raw getPrice string, so a value not in the minute format is displayed
            // unchanged.
            Date originDate = DateFormats.getMinuteFormat().parse(item.getPrice());

            String modifiedDate = dateFormat.format(originDate);

            noticeDate.setText(modifiedDate);
        } catch (Exception e) {
            noticeDate.setText(item.getPrice());
        }


        // A quantity of exactly 1 hides the icon but keeps its space, because it uses INVISIBLE
        // rather than GONE. Any other value, such as 0 or 2, shows it.
        if (item.getQuantity() == 1) {
            notice_new_icon.setVisibility(View.INVISIBLE);
        } else {
            notice_new_icon.setVisibility(View.VISIBLE);
        }

        ((ImageView) convertView.findViewById(R.id.notices_arrow))
                .setImageResource(isExpanded ? R.drawable.icon_arrow_up
                        : R.drawable.icon_arrow_down);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows never take selection.
        return false;
    }
}
