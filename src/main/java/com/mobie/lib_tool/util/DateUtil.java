/*
 * Formats the current time, measures or compares the gap between two date strings, and renders
 * durations and second-based timestamps as text. Each method builds its own SimpleDateFormat, so
 * no formatter is shared between calls. In the parsing methods a parse failure is printed and
 * turned into 0 instead of being thrown.
 */
package com.mobie.lib_tool.util;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * @Title: 日期工具類
 */
public class DateUtil {

    /**
     * secondDiff and compareDate need both strings to match this pattern down to the second.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_SIMPLE = "yyyy-MM-dd";

    /**
     * 獲取UTC時間
     */
    @NonNull
    public static String getCurrentUTCTime() {
        // GMT is set on the formatter, so the result differs from the device's local time by its
        // zone offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return  dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 格式化日期
     * @param formatStr
     */
    public static String getCurrentTime(String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        return  sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 相差天数，不足1天按1天计算，结束日期早于开始日期1天以上或解析失败返回0
     */
    public static long dateDiff(String beginDate, String endDate,String format) {
        // Truncating division means 1 day 23 h yields 1. Any gap under a whole day in either
        // direction, such as an end 5 hours before the begin, truncates to 0 and yields 1. Only an
        // end a full day or more earlier yields 0.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long day = 0L;
        try {
            long diff = Objects.requireNonNull(sdf.parse(endDate)).getTime() - Objects.requireNonNull(sdf.parse(beginDate)).getTime();
            day = diff / (24 * 60 * 60 * 1000);
            // These remainders only feed the log line below and do not change the result.
            long hour = (diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));
            long min = ((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000) / (60 * 1000));
            long sec = (((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000) % (60 * 1000)) / 1000);
            LogcatUtil.logMsg("时间差：" + day + "天" + hour + "小时" + min + "分钟" + sec + "秒");
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
        if (day >= 1) {
            return day;
        } else if (day == 0){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 計算毫秒數差
     */
    public static long secondDiff(String beginDate, String endDate) {
        // Returns milliseconds, negative when end is earlier. A parse failure gives 0, the same
        // value as two equal times.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        long diff;
        try {
            diff = Objects.requireNonNull(sdf.parse(endDate)).getTime() - Objects.requireNonNull(sdf.parse(beginDate)).getTime();

        } catch (ParseException e) {
            e.printStackTrace();
            diff = 0;
        }
        return diff;
    }

    /**
     * 比较大小
     * @param time1
     * @param time2
     * @return 当 time1 < time2 返回 负数；
     *         当 time1 = time2 返回 0；
     *         当 time1 > time2 返回 正数；
     */
    public static int compareDate(String time1, String time2) {
        // Long.compare returns exactly -1, 0 or 1. Any exception also yields 0, so unreadable
        // input compares as equal.
        DateFormat df = new SimpleDateFormat(FORMAT);
        try {
            //转换为date类型
            Date date1 = df.parse(time1);
            Date date2 = df.parse(time2);
            if (date1 == null || date2 == null){
                return 0;
            }
            return Long.compare(date1.getTime(),date2.getTime());
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 将毫秒时间转化为 00:00:00 的形式
     */
    public static String timeToString(long milliSeconds) {
        // Hours do not wrap at 24 and are padded only when they have one digit: 3723000 ms gives
        // 01:02:03, and 90000000 ms gives 25:00:00.
        String mHour, mMinute, mSecond, mTimeString;

        mHour = String.valueOf(milliSeconds / (60 * 60 * 1000));
        mMinute = String.valueOf((milliSeconds % (60 * 60 * 1000)) / (60 * 1000));
        mSecond = String.valueOf((milliSeconds % (60 * 1000)) / 1000);
        if (mHour.length() == 1) {
            mTimeString = "0" + mHour + ":";
        } else {
            mTimeString = mHour + ":";
        }

        if (mMinute.length() == 1) {
            mTimeString = mTimeString + "0" + mMinute + ":";
        } else {
            mTimeString = mTimeString + mMinute + ":";
        }

        if (mSecond.length() == 1) {
            mTimeString = mTimeString + "0" + mSecond;
        } else {
            mTimeString = mTimeString + mSecond;
        }
        return mTimeString;
    }

    /**
     * 时间戳（秒）转换日期
     */
    public static String timeStamp2Date(String timeStamp) {
        if(timeStamp == null || timeStamp.isEmpty() || timeStamp.equals("null"))
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_SIMPLE);
        // Appending "000" turns seconds into milliseconds, so "86400" becomes 86400000.
        // Non-numeric text throws NumberFormatException, and the date is shown in the device's
        // default zone.
        return sdf.format(new Date((Long.valueOf(timeStamp+"000"))));
    }
}
