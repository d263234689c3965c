/*
 * Formats elapsed time as a localized relative phrase, computes midnight timestamps, and turns
 * day, month and year into a long-form date string. getChatDate picks the largest whole unit among
 * days, hours and minutes, and asks the private helpers for the plural word that matches the
 * count.
 */
package ru.ralvavio.iam.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;

public class DateHelper {
    public static String getChatDate(long timestamp) {
        String res;
        // ms holds whole seconds elapsed, e.g. 90000 gives days 1 and so "1 " plus the one-day
        // form. A future timestamp gives a negative value, so no unit is positive and the "now"
        // string is returned.
        long ms = (System.currentTimeMillis() - timestamp) / 1000;
        long days = ms / (3600 * 24);

        if (days > 0) {
            res = days + " " + dateDays(days);
        } else {
            long hours = ms / 3600;
            if (hours > 0) {
                res = hours + " " + dateHours(hours);
            } else {
                long minutes = ms / 60;
                if (minutes > 0) {
                    res = minutes + " " + App.getContext().getString(R.string.datehelper_min);
                } else {
                    res = App.getContext().getString(R.string.datehelper_now);
                }
            }
        }
        return res;
    }

    private static String dateHours(long hours) {
        String res;
        // Plural scheme: 11-19, and endings 0 or 5-9, use the 10_20 form, endings 2-4 use 1_5, and
        // ending 1 uses 1; e.g. 22 hours gives the 1_5 form.
        if (hours > 10 && hours < 20) {
            res = App.getContext().getString(R.string.datehelper_hours_10_20);
        } else {
            long lastDigit = hours % 10;
            if (lastDigit > 1 && lastDigit < 5) {
                res = App.getContext().getString(R.string.datehelper_hours_1_5);
            } else if (lastDigit == 1) {
                res = App.getContext().getString(R.string.datehelper_hours_1);
            } else {
                res = App.getContext().getString(R.string.datehelper_hours_10_20);
            }
        }
        return res;
    }

    private static String dateDays(long days) {
        String res;
        // Same scheme as dateHours; only 11-19 are special-cased, so 111 days ends in 1 and gets
        // the 1 form.
        if (days > 10 && days < 20) {
            res = App.getContext().getString(R.string.datehelper_days_10_20);
        } else {
            long lastDigit = days % 10;
            if (lastDigit > 1 && lastDigit < 5) {
                res = App.getContext().getString(R.string.datehelper_days_1_5);
            } else if (lastDigit == 1) {
                res = App.getContext().getString(R.string.datehelper_days_1);
            } else {
                res = App.getContext().getString(R.string.datehelper_days_10_20);
            }
        }
        return res;
    }

    public static long getTodayStart() {
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR, 0);
        // Calendar resolves with the hour field set last, here HOUR_OF_DAY, so the result is local
        // midnight of the current day.
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        return todayStart;
    }

    public static long getYesterdayStart() {
        // Steps back a fixed 24 hours from today's start.
        return getTodayStart() - 24L * 3600 * 1000;
    }

    public static String getStringDate(int day,int month,int year)
    {
        String  returnDate=null;

        try {
            // Builds a string such as 5-3-year from the parts. The default lenient parser accepts
            // unpadded numbers and rolls over out-of-range values, e.g. day 32 of month 1 becomes
            // February 1. Output uses the default locale's long format, and a parse failure
            // returns null.
            Date parsedDate = new SimpleDateFormat("dd-MM-yyyy").parse(day + "-" + month + "-" + year);
            returnDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(parsedDate);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }
}
