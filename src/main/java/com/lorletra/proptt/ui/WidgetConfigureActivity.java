/*
 * Handles the configure step for a newly placed home widget. It counts the widgets already placed
 * and the repository's channels of type "1". When there are more widgets than those channels plus
 * three, it refuses the widget with a toast. Otherwise it records in the repository whether the
 * widget set is full and broadcasts an update for the new widget id. On every path with extras it
 * hands the widget id back to the host, and it finishes in all cases.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;

import app.model2.PTTRepository2;

import java.util.ArrayList;

public class WidgetConfigureActivity extends Activity {

  private String className = getClass().getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int result = RESULT_CANCELED;

    // Setting canceled first means leaving early keeps the host from adding the widget; with no
    // extras this is the only result set.
    setResult(RESULT_CANCELED);

    Bundle b = getIntent().getExtras();
    if (b != null) {
      // A missing id falls back to 0, and that 0 is still returned in the result intent.
      int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

      AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
      // The returned ids already include the widget being configured, so the count below counts it
      // too.
      int[] appWidgetIds =
          widgetManager.getAppWidgetIds(new ComponentName(this, ProPTTWidget.class));


      PTTRepository2 pttRepository = PTTRepository2.initInstance(this);

      SparseArray<ProPttChannel> channelList = pttRepository.getChannels();

      ArrayList<ProPttChannel> audioList = new ArrayList<>();
      DLog.log("", "onChannelUpdated channels.size() : " + channelList.size());
      for (int i = 0; i < channelList.size(); i++) {
        ProPttChannel channel = channelList.valueAt(i);
        if (channel.getChannelType().equals("1")) {
          audioList.add(channel);
        }
      }

      // Example: with 2 type "1" channels the limit is 5, so a sixth widget gets the toast and the
      // result stays RESULT_CANCELED.
      if (appWidgetIds.length > audioList.size() + 3) {
        Toast.makeText(this, R.string.NotCreatedWidget, Toast.LENGTH_SHORT).show();
      } else {

        int channelCnt = pttRepository.getWidgetIdCount();
        int activeChannelCnt = pttRepository.getActiveChannelCount();
        int allCount = appWidgetIds.length;
        // the larger of the two counts decides whether the widget limit is exceeded
        if (channelCnt > activeChannelCnt) {
          // Example: widget-id count 2, active count 1, 2 audio channels and 5 placed widgets
          // gives 5 > 4, so the full flag is set.
          if (allCount > audioList.size() + pttRepository
                  .getWidgetIdCount()) {
            pttRepository.setFullWidget(true);
          } else {
            pttRepository.setFullWidget(false);
          }
        } else {
          if (allCount > audioList.size() + pttRepository
                  .getActiveChannelCount()) {
            pttRepository.setFullWidget(true);
          } else {
            pttRepository.setFullWidget(false);
          }
        }

        result = RESULT_OK;
        // a widget with a configure screen is drawn first when that screen asks for it
        sendBroadcast(new Intent(this, ProPTTWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
      }


      Intent resultValue = new Intent();

      // EXTRA_APPWIDGET_ID 는 설정 액티비티로 유입될때 위젯 정보를 가지고 있어야 합니다.
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

      setResult(result, resultValue);
    }
    finish();
  }

}
