/*
 * Holds the outcome of a BVH conversion: an integer result code, swing event times in microseconds
 * (address, top, down, impact, follow), start and end positions, handedness, a sync value and a
 * device timestamp stored as separate fields. BVHManager sets the result code and later uses the
 * address, top and follow times minus startPos to locate swing frames. getTime joins the timestamp
 * fields into one instant and returns it as epoch milliseconds in a string.
 */
package ca.com.quaneza;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BvhResult {
    /**
     * Result code: 0, 1, 2 or 3, as assigned by BVHManager.
     */
    private int result;

    private int addressTimeUs;
    private int topTimeUs;
    private int downTimeUs;
    private int impactTimeUs;
    private int followTimeUs;
    private int startPos;
    private int endPos;
    private boolean isLefty;
    private double sync_us;

    //장치 시간
    private short year;
    /**
     * Month through second are kept as char and used only as small unsigned numbers, never as
     * characters.
     */
    private char month;
    private char day;
    private char hour;
    private char minute;
    private char second;

    public BvhResult() {
    }

    /**
     * Leaves handedness false and the sync value and all timestamp fields at zero.
     */
    public BvhResult(int result, int addressTimeUs, int topTimeUs, int downTimeUs, int impactTimeUs, int followTimeUs, int startPos, int endPos) {
        this.result = result;
        this.addressTimeUs = addressTimeUs;
        this.topTimeUs = topTimeUs;
        this.downTimeUs = downTimeUs;
        this.impactTimeUs = impactTimeUs;
        this.followTimeUs = followTimeUs;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public void setResult(int result) {
        this.result = result;
    }
    public int getResult() {
        return result;
    }

    public boolean isLefty() {
        return this.isLefty;
    }

    public void setLefty(boolean isLefty) {
        this.isLefty = isLefty;
    }

    public void setAddressTimeUs(int addressTimeUs) {
        this.addressTimeUs = addressTimeUs;
    }
    public int getAddressTimeUs() { return addressTimeUs; }

    public void setTopTimeUs(int topTimeUs) {
        this.topTimeUs = topTimeUs;
    }
    public int getTopTimeUs() {
        return topTimeUs;
    }

    public void setDownTimeUs(int downTimeUs) {
        this.downTimeUs = downTimeUs;
    }
    public int getDownTimeUs() {
        return downTimeUs;
    }

    public void setImpactTimeUs(int impactTimeUs) {
        this.impactTimeUs = impactTimeUs;
    }
    public int getImpactTimeUs() { return impactTimeUs; }

    public void setFollowTimeUs(int followTimeUs) {
        this.followTimeUs = followTimeUs;
    }
    public int getFollowTimeUs() {
        return followTimeUs;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }
    public int getStartPos() {
        return startPos;
    }

    /**
     * Sets the value that getEndPos returns.
     */
    public void setEndtPos(int endPos) {
        this.endPos = endPos;
    }
    public int getEndPos() {
        return endPos;
    }

    public void setSync_us(double sync_us) {
        this.sync_us = sync_us;
    }
    public double getSync_us() {
        return sync_us;
    }

    public void setYear(short year) {
        this.year = year;
    }
    public short getYear() {
        return year;
    }

    public void setMonth(char month) {
        this.month = month;
    }
    public char getMonth() {
        return month;
    }

    public void setDay(char day) {
        this.day = day;
    }
    public char getDay() {
        return day;
    }

    public void setHour(char hour) {
        this.hour = hour;
    }
    public char getHour() {
        return hour;
    }

    public void setMinute(char minute) {
        this.minute = minute;
    }
    public char getMinute() {
        return minute;
    }

    public void setSecond(char second) {
        this.second = second;
    }
    public char getSecond() { return second; }

    public String getTime() {
        // The char fields are cast to int so their numeric value is printed, zero-padded to two
        // digits, with the year padded to four.
        String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, (int) month, (int) day, (int) hour, (int) minute, (int) second);

        try {
            // SimpleDateFormat parses in the default time zone and is lenient by default, so
            // out-of-range fields such as month 13 roll over rather than fail.
            SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date to = transFormat.parse(time);
            // On success the string becomes milliseconds since the epoch; on ParseException the
            // formatted date text is returned instead.
            time = Long.toString(to.getTime());
        } catch (ParseException e) {
        }
        return time;
    }
}
