package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker type, whose library (play-services-analytics-impl) no
 * registry serves. GoogleAnalyticsSender only declares a field of this type and sends nothing, so
 * the type has no members.
 */
public class Tracker {
}
