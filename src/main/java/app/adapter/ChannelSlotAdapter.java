/*
 * Builds rows for a slot-picking list. Positions 0, 1 and 2 stand for three fixed slots, and their
 * icon and connection text come from the repository's slot channels rather than from the channel
 * list. Later positions are drawn from the channel list itself. The statuses list runs parallel to
 * the channels, and the state of its BillingItem at a row's index decides whether that row's radio
 * is selected. A slot or channel that already has a widget id is shown dimmed, disabled and
 * without a radio. The shared view fields are overwritten by each getView call, so they hold only
 * the last fixed-slot row drawn.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;
import java.util.List;

import app.model.ProPttChannel;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

public class ChannelSlotAdapter extends BaseAdapter {

    /**
     * Indexed in step with channels. Each element is cast to BillingItem, and a state of 1 marks
     * that row's radio as selected. It needs at least as many elements as channels, or getView
     * throws for the missing positions.
     */
    private ArrayList slotStatuses;
    private Context context;
    private LayoutInflater inflater;
    private List<ProPttChannel> channels = new ArrayList<ProPttChannel>();
    private PTTRepository2 appData;
    /**
     * Scratch references used only by the three fixed-slot cases. Each call for positions 0 to 2
     * replaces them with the children of the view it just inflated.
     */
    private ImageView slotImage, slotRadio;
    private TextView slotText;
    private View slotView0, slotView1, slotView2;

    /**
     * Both lists are kept by reference, so later changes to them show up the next time the list
     * draws.
     */
    public ChannelSlotAdapter(Context context, List<ProPttChannel> objects, ArrayList statuses) {

        channels = objects;
        this.context = context;
        appData = PTTRepository2.initInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        slotStatuses = statuses;
    }

    public ProPttChannel getItem(int position) {
        return channels.get(position);
    }

    public int getCount() {
        return channels.size();
    }

    /**
     * Every row reports id 0, so row ids cannot tell rows apart.
     */
    public long getItemId(int position) {

        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // The channel is read before the switch, so even the fixed slots need the channel list to
        // be long enough. The value itself is used only for positions past 2.
        final ProPttChannel channel = channels.get(position);

        switch (position) {

            // Slot 0 uses icon A and repository slot 0. The text shows the slot channel's display
            // name only when that channel exists and is connected; otherwise it shows
            // NotConnected.
            case 0: {
                slotView0 = inflater.inflate(R.layout.dialog_select_slot_channel, parent, false);

                slotImage = (ImageView) ViewHolderUtil.findCachedView(slotView0, R.id.slot_image);
                slotRadio = (ImageView) ViewHolderUtil.findCachedView(slotView0, R.id.slot_radio);
                slotText = (TextView) ViewHolderUtil.findCachedView(slotView0, R.id.slot_text);

                slotImage.setBackgroundResource(R.drawable.icon_ch_a);

                ProPttChannel pc = appData.getChannelAt(0);

                if(((BillingItem)slotStatuses.get(position)).getState() == 1) {
                    slotRadio.setSelected(true);
                } else {
                    slotRadio.setSelected(false);
                }

                if (pc != null) {
                    if (!pc.isConnected()) {
                        slotText.setText(R.string.NotConnected);
                    } else {
                        slotText.setText(pc.getDisplayName());
                    }
                } else {
                    slotText.setText(R.string.NotConnected);
                    slotText.setEnabled(true);
                }

                // With no widget id for the slot, the row is enabled, fully opaque and keeps its
                // radio. With a widget id, the row and its text are disabled, the text is faded to
                // 0.2 alpha and the radio is hidden, although the radio's selected state is still
                // set above.
                if (appData.getWidgetIdForSlot(0) == null) {
                    slotText.setEnabled(true);
                    slotView0.setEnabled(true);
                    slotText.setAlpha(1.0f);
                    slotRadio.setVisibility(View.VISIBLE);
                } else {
                    slotText.setEnabled(false);
                    slotView0.setEnabled(false);
                    slotText.setAlpha(0.2f);
                    slotRadio.setVisibility(View.INVISIBLE);
                }

                return slotView0;
            }
            // Same steps as slot 0, with icon B and repository slot 1.
            case 1: {
                slotView1 = inflater.inflate(R.layout.dialog_select_slot_channel, parent, false);

                slotImage = (ImageView) ViewHolderUtil.findCachedView(slotView1, R.id.slot_image);
                slotRadio = (ImageView) ViewHolderUtil.findCachedView(slotView1, R.id.slot_radio);
                slotText = (TextView) ViewHolderUtil.findCachedView(slotView1, R.id.slot_text);

                slotImage.setBackgroundResource(R.drawable.icon_ch_b);

                ProPttChannel pc = appData.getChannelAt(1);

                if(((BillingItem)slotStatuses.get(position)).getState() == 1) {
                    slotRadio.setSelected(true);
                } else {
                    slotRadio.setSelected(false);
                }

                if (pc != null) {
                    if (!pc.isConnected()) {
                        slotText.setText(R.string.NotConnected);
                    } else {
                        slotText.setText(pc.getDisplayName());
                    }
                } else {
                    slotText.setText(R.string.NotConnected);
                    slotText.setEnabled(true);
                }

                if (appData.getWidgetIdForSlot(1) == null) {
                    slotText.setEnabled(true);
                    slotView1.setEnabled(true);
                    slotText.setAlpha(1.0f);
                    slotRadio.setVisibility(View.VISIBLE);
                } else {
                    slotText.setEnabled(false);
                    slotView1.setEnabled(false);
                    slotText.setAlpha(0.2f);
                    slotRadio.setVisibility(View.INVISIBLE);
                }

                return slotView1;
            }
            // Same steps as slot 0, with icon C and repository slot 2.
            case 2: {
                slotView2 = (inflater.inflate(R.layout.dialog_select_slot_channel, parent, false));

                slotImage = (ImageView) ViewHolderUtil.findCachedView(slotView2, R.id.slot_image);
                slotRadio = (ImageView) ViewHolderUtil.findCachedView(slotView2, R.id.slot_radio);
                slotText = (TextView) ViewHolderUtil.findCachedView(slotView2, R.id.slot_text);

                slotImage.setBackgroundResource(R.drawable.icon_ch_c);

                ProPttChannel pc = appData.getChannelAt(2);

                if(((BillingItem)slotStatuses.get(position)).getState() == 1) {
                    slotRadio.setSelected(true);
                } else {
                    slotRadio.setSelected(false);
                }

                if (pc != null) {
                    if (!pc.isConnected()) {
                        slotText.setText(R.string.NotConnected);
                    } else {
                        slotText.setText(pc.getDisplayName());
                    }
                } else {
                    slotText.setText(R.string.NotConnected);
                    slotText.setEnabled(true);
                }

                if (appData.getWidgetIdForSlot(2) == null) {
                    slotText.setEnabled(true);
                    slotView2.setEnabled(true);
                    slotText.setAlpha(1.0f);
                    slotRadio.setVisibility(View.VISIBLE);
                } else {
                    slotText.setEnabled(false);
                    slotView2.setEnabled(false);
                    slotText.setAlpha(0.2f);
                    slotRadio.setVisibility(View.INVISIBLE);
                }

                return slotView2;
            }
        }

        // Positions 3 and up get a fresh row. Only channels whose type string is "1" are filled
        // in; any other type returns the bare inflated layout. A null type would throw at the
        // equals call.
        View view = inflater.inflate(R.layout.dialog_select_slot_channel, parent, false);


        final ImageView slot_image = (ImageView) ViewHolderUtil.findCachedView(view, R.id.slot_image);
        final ImageView slot_radio = (ImageView) ViewHolderUtil.findCachedView(view, R.id.slot_radio);
        final TextView slot_text = (TextView) ViewHolderUtil.findCachedView(view, R.id.slot_text);

        if (channel.getChannelType().equals("1")) {

            if(((BillingItem)slotStatuses.get(position)).getState() == 1) {
                slot_radio.setSelected(true);
            } else {
                slot_radio.setSelected(false);
            }
            // These rows always show the default profile picture, whatever the connection state
            // is.
            slot_image.setBackgroundResource(R.drawable.profile_default);

            // Same enable, fade and radio rule as the fixed slots, but the widget id is looked up
            // by channel instead of by slot index.
            if (appData.getWidgetIdForChannel(channel) == null) {
                slot_text.setEnabled(true);
                view.setEnabled(true);
                slot_text.setAlpha(1.0f);
                slot_radio.setVisibility(View.VISIBLE);
            } else {
                slot_text.setEnabled(false);
                view.setEnabled(false);
                slot_text.setAlpha(0.2f);
                slot_radio.setVisibility(View.INVISIBLE);
            }

            if (!channel.isConnected()) {
                slot_text.setText(R.string.NotConnected);
            } else {
                // For a connected channel, the text becomes the user id of the other participant,
                // looked up in the contact map. If that user is missing from the map, the text
                // keeps the layout's default.
                String otherUserId = channel.findOtherUserId();

                UserProfile otherUser = appData.getContactMap().get(otherUserId);
                if (otherUser != null) {
                    String channelName = otherUser.getUserId();
                    slot_text.setText(channelName);
                }
            }
        }

        return view;
    }
}
