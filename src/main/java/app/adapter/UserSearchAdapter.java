/*
 * Binds user search results to one of three row layouts chosen per row from the repository's
 * friend map. The four listener setters must run before rows are built, since getView attaches
 * whichever listener is set at that moment. A click handler reads the row index from the button's
 * tag and can fetch the user with getItem. The results list is held by reference, so the caller
 * changes it and then calls notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;

import app.model2.ConversationState;
import app.model2.PTTRepository2;

/**
 * User search results, one JSONObject per row ("UserID", URL-encoded "Name"). The row follows the
 * user's state in the friend map: a received request (20) offers accept and deny, a sent request
 * (10) offers undo, anyone else offers add. Each button carries the row position as its tag.
 */
public class UserSearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList results;
    private PTTRepository2 settings;

    /**
     * Each of the four listeners stays null until its setter runs; setOnClickListener(null) then
     * leaves that button without a handler.
     */
    private View.OnClickListener addListener;
    private View.OnClickListener deleteListener;
    private View.OnClickListener acceptListener;
    private View.OnClickListener denyListener;

    public UserSearchAdapter(Context context, ArrayList results) {
        this.inflater = LayoutInflater.from(context);
        this.results = results;
        this.settings = PTTRepository2.initInstance(context);
    }

    public void setOnAddClickListener(View.OnClickListener listener) {
        this.addListener = listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        this.deleteListener = listener;
    }

    public void setOnAcceptClickListener(View.OnClickListener listener) {
        this.acceptListener = listener;
    }

    public void setOnDenyClickListener(View.OnClickListener listener) {
        this.denyListener = listener;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return (JSONObject) results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject user = getItem(position);
        String userId = user.optString("UserID");
        String name;
        try {
            // Names arrive URL-encoded, e.g. "x+y" decodes to "x y"; if decoding throws, such as
            // on a malformed % sequence, the raw text is shown instead.
            name = URLDecoder.decode(user.optString("Name"), "UTF-8");
        } catch (Exception e) {
            name = user.optString("Name");
        }

        // The friend state's number is read through ConversationState.getUnreadCount; a user
        // missing from the map counts as 0 and gets the add row.
        ConversationState state = (ConversationState) settings.getFriendMap().get(userId);
        int status = state != null ? state.getUnreadCount() : 0;

        // The three row kinds use different layouts, so each row is inflated fresh.
        View view;
        if (status == 20) {
            view = inflater.inflate(R.layout.custom_user_search_list1, parent, false);
            View okButton = view.findViewById(R.id.img_ok_button);
            // The position is boxed as an Integer tag, which is how the shared listener learns
            // which result's button was tapped.
            okButton.setTag(position);
            okButton.setOnClickListener(acceptListener);
            View xButton = view.findViewById(R.id.img_x_button);
            xButton.setTag(position);
            xButton.setOnClickListener(denyListener);
            ((TextView) view.findViewById(R.id.txt_result_user_name)).setText(name);
            ((TextView) view.findViewById(R.id.txt_result_user_id)).setText(userId);
        } else if (status == 10) {
            view = inflater.inflate(R.layout.custom_user_search_list2, parent, false);
            View undoButton = view.findViewById(R.id.btn_undo);
            undoButton.setTag(position);
            undoButton.setOnClickListener(deleteListener);
            ((TextView) view.findViewById(R.id.txt_result_user_name2)).setText(name);
            ((TextView) view.findViewById(R.id.txt_result_user_id2)).setText(userId);
        } else {
            // Every status other than 20 or 10, including 0 for users not in the friend map, falls
            // into this add row.
            view = inflater.inflate(R.layout.custom_user_search_list3, parent, false);
            View addButton = view.findViewById(R.id.btn_add);
            addButton.setTag(position);
            addButton.setOnClickListener(addListener);
            ((TextView) view.findViewById(R.id.txt_result_user_name3)).setText(name);
            ((TextView) view.findViewById(R.id.txt_result_user_id3)).setText(userId);
        }
        return view;
    }
}
