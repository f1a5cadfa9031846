package chart.format;

import state.TalkState;

/**
 * Maps a label at a given position to its displayed text.
 */
public interface LabelFormatter {
    String getFormattedLabel(String originalLabel, int position,
                             TalkState state);
}
