/*
 * Date helpers built on Calendar in the JVM default time zone: truncating to the start or end of a
 * day, adding days, formatting and converting LocalDateTime. The current moment comes from
 * TimeServiceHelper, so getNowDate and getFirstDayOfMonth follow the time that service returns.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日期工具（当前时间取自 TimeServiceHelper）。
 */
public class DateUtil {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /** 今天（不含时间）。 */
    public static Date getNowDate() {
        // Truncation goes through getDayFirst, so the result is today at 00:00:00.000.
        return formatDate(TimeServiceHelper.now());
    }

    /** 去掉时间部分（当天 00:00:00.000）；null 为 null。 */
    public static Date formatDate(Date date) {
        return getDayFirst(date);
    }

    /** 加 days 天（可为负）。 */
    public static Date getNextDate(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar carries over month and year boundaries, e.g. the 30th of a 31-day month plus 3
        // days lands on the 2nd of the next month.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 显示用日期文本 yyyy-MM-dd；null 为空串。 */
    public static String getDateFormat(Date date) {
        return getDateFormat(date, DATE_PATTERN);
    }

    /** 按 pattern 格式化；null 为空串。 */
    public static String getDateFormat(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A null or empty pattern falls back to yyyy-MM-dd; a new formatter is created per call,
        // since SimpleDateFormat instances are not thread-safe and this one is never shared.
        return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DATE_PATTERN : pattern).format(date);
    }

    /** 当天 00:00:00.000。 */
    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so the start of day is midnight in that
        // zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 当天 23:59:59.999。 */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** LocalDateTime（系统时区）转 Date。 */
    public static Date asDate(LocalDateTime dateTime) {
        // Local times that fall in a daylight-saving gap or overlap are resolved by the rules of
        // atZone.
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** 本月第一天 00:00:00。 */
    public static Date getFirstDayOfMonth() {
        Calendar c = Calendar.getInstance();
        // Starting from today's midnight, setting the day to 1 keeps the time at 00:00:00.000.
        c.setTime(getNowDate());
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }
}
