package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * One camera-page event for GoogleAnalyticsSender.sendGACameraAnalyticsItems, which sends nothing.
 */
public class AnalyticsItem {
}
