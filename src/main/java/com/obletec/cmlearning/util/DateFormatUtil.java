/*
 * Formats timestamps for display as relative text or dates, and parses webcast start and end
 * times. The relative strings come from string resources via UIUtils, so they follow the app
 * language.
 */
package com.obletec.cmlearning.util;

import com.obletec.cmlearning.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class DateFormatUtil {
    /**
     * 直播开始、结束时间的格式
     */
    private static final String WEBCAST_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 话题、评论、消息的时间：一分钟内“刚刚”，一小时内“N分钟前”，当天“N小时前”，
     * 今年“MM-dd HH:mm”，更早“yyyy-MM-dd HH:mm”。
     *
     * @param millis 毫秒时间戳
     */
    public static String getTopicTime(long millis) {
        long now = System.currentTimeMillis();
        // A timestamp in the future makes diff negative, so it falls into the first branch and
        // shows as just now.
        long diff = now - millis;
        Calendar nowCalendar = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        boolean sameYear = nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
        // Days are compared by year and day of year in the default time zone. So 23:00 yesterday,
        // viewed at 01:00 today, is not the same day and falls through to the date format.
        boolean sameDay = sameYear && nowCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);

        if (diff < 60 * 1000L) {
            return UIUtils.getString(R.string.time_just_now);
        } else if (diff < 60 * 60 * 1000L) {
            return UIUtils.getFormattedString(R.string.time_minutes_ago, diff / (60 * 1000L));
        } else if (sameDay) {
            // Whole hours, truncated: a diff of 3 h 40 min shows 3.
            return UIUtils.getFormattedString(R.string.time_hours_ago, diff / (60 * 60 * 1000L));
        } else if (sameYear) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
        }
    }

    /**
     * 解析直播时间（yyyy-MM-dd HH:mm:ss）
     */
    public static Date getWebcastTime(String time) throws ParseException {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe and should not be shared.
        return new SimpleDateFormat(WEBCAST_TIME_PATTERN, Locale.CHINA).parse(time);
    }
}
