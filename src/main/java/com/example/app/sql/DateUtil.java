/*
 * Formats the current moment in the device's default time zone; each call builds its own
 * SimpleDateFormat, so threads never share a formatter.
 */
package com.example.app.sql;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /** 标准时间格式 */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** 订单流水号的日期部分 */
    public static final String SERIAL_DATE_FORMAT = "yyMMddHHmmss";

    public static String getDateStr() {
        return getDateStr(DATE_TIME_FORMAT);
    }

    public static String getDateStr(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
