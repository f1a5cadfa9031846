package state;

/**
 * What the chart formatters (chart/format) take as their last argument and pass through; they
 * call none of its members.
 */
public class TalkState {
}
