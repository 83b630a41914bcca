/*
 * Declares the ViewUtil class, which has no members.
 */
package jp.co.dradania.exilimconnectnext.util;

public class ViewUtil {
}
