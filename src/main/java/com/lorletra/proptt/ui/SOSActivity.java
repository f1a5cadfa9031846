/*
 * Shows an SOS alert for one channel. The channel is looked up in the repository's channel map by
 * the "channelID" extra and shown with the "senderName" extra and, when available, a rounded
 * location parsed from the channel's playback title. Close finishes. Look opens MainActivity with
 * the same extras plus the "sos" message type, then finishes. Unlike the other screens it extends
 * plain Activity, not RootActivity.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;

public class SOSActivity extends Activity {

    /**
     * Static, and reassigned from PTTRepository2.initInstance on every onCreate.
     */
    protected static PTTRepository2 repository;
    private int channelId;
    ProPttChannel channel;
    private TextView closeButton;
    private TextView lookButton;
    private TextView contentText;
    private TextView detailText;
    private String senderName;

    public static String messageTypeSos = "sos";

    /**
     * Expects "latitude|longitude" in the trimmed playback title. Each part is parsed and cast to
     * int, truncating toward zero, and its sign picks S/N or W/E while the minus sign stays in the
     * number. For example, "-33.9|151.2" gives "(-33S 151E)". A blank title, a count other than
     * two parts, or any exception such as non-numeric text or a null title returns null.
     */
    public Spanned formatLocation(ProPttChannel channel) {
        Spanned friendLacation = null;
        try {
            String mLatLong = channel.getPlaybackTitle().trim();

            if (mLatLong.length() > 0) {

                // expected format: latitude|longitude
                String[] separated = mLatLong.split("\\|");

                if (separated != null && separated.length == 2) {
                    String latitude = separated[0];
                    String longitude = separated[1];

                    String LatitudeFormatted = "";

                    String LongitudeFormatted = "";

                    if (Double.parseDouble(latitude) < 0) {
                        LatitudeFormatted = (int) Double.parseDouble(latitude)
                                + "S ";
                    } else {
                        LatitudeFormatted = (int) Double.parseDouble(latitude)
                                + "N ";
                    }

                    if (Double.parseDouble(longitude) < 0) {
                        LongitudeFormatted = (int) Double
                                .parseDouble(longitude) + "W";
                    } else {
                        LongitudeFormatted = (int) Double
                                .parseDouble(longitude) + "E";
                    }
                    // Built from plain text with no tags, so fromHtml only turns it into a
                    // Spanned.
                    friendLacation = Html.fromHtml("(" + LatitudeFormatted
                            + LongitudeFormatted + ")");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return friendLacation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_sos_dialog);
        repository = PTTRepository2.initInstance(this);
        closeButton = (TextView) findViewById(R.id.txt_close_button);
        lookButton = (TextView) findViewById(R.id.txt_look_button);
        contentText = (TextView) findViewById(R.id.dialog_content);
        detailText = (TextView) findViewById(R.id.dialog_content3);
        // A missing channel id defaults to 0 and is looked up like any other key.
        channelId = getIntent().getIntExtra("channelID", 0);
        senderName = getIntent().getStringExtra("senderName");
        // If no channel matches, both text lines keep their layout defaults, but the buttons are
        // still wired.
        channel = repository.getChannelMap().get(channelId);
        if (channel != null) {
            try {
                contentText.setText("[" + channel.getDisplayName() + " - "
                        + senderName + "]");
                if (channel.getPlaybackTitle() != "") {
                    detailText.setText(formatLocation(channel));
                    // A null location leaves the detail line empty instead of showing an
                    // unparsable title.
                    if (formatLocation(channel) == null) {
                        detailText.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                // The same channel id and sender are forwarded, tagged with the "sos" message
                // type.
                intent.putExtra("channelID", channelId);
                intent.putExtra("senderName", senderName);
                intent.putExtra("messageType", messageTypeSos);
                startActivity(intent);
                // Finishing after the start closes the alert so it does not stay behind
                // MainActivity.
                finish();

            }
        });
    }

}
