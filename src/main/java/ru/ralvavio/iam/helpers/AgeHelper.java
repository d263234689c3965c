/*
 * Computes ages from birth dates and picks the plural word form for an age count. Birthday strings
 * are split on hyphens as year-month-day and passed to the numeric getAge, which compares them
 * against the device's current date. A malformed string throws while parsing, and the Profile and
 * User overloads return 0 when data is missing.
 */
package ru.ralvavio.iam.helpers;

import java.util.Calendar;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class AgeHelper {

    /**
     * Picks a form from the last two digits: 11-19, and endings 0 or 5-9, give the 10_20 form,
     * endings 2-4 give 1_5, and ending 1 gives 1. For example, 21 gives n10 21 and n1 1, so
     * agehelper_1; null gives "".
     */
    public static String pluralAge(Integer number) {
        if(number == null) return "";
        String age = App.getContext().getString(R.string.agehelper_10_20);
        Integer n10 = Math.abs(number) % 100;
        Integer n1 = n10 % 10;
        if (n10 > 10 && n10 < 20) age = App.getContext().getString(R.string.agehelper_10_20);
        else if (n1 > 1 && n1 < 5) age = App.getContext().getString(R.string.agehelper_1_5);
        else if (n1 == 1) age = App.getContext().getString(R.string.agehelper_1);
        return age;
    }

    public static int getAge(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        int y, m, d;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH) + 1;
        d = cal.get(Calendar.DAY_OF_MONTH);

        int age = y - year;
        // Takes one year off while this year's birthday is still ahead; month is 1-based, matching
        // the +1 above.
        if (month > m) {
            age--;
        } else if (month == m) {
            if (day > d) {
                age--;
            }
        }

        return age;
    }

    public static int getAge(final String birthday) {
        int age = 0;

        if (birthday != null) {
            String[] bD = birthday.split("-");
            int year = Integer.parseInt(bD[0]);
            int month = Integer.parseInt(bD[1]);
            int day = Integer.parseInt(bD[2]);
            age = getAge(year, month, day);
        }

        return age;
    }

    public static int getAge(final Profile p) {
        if (p != null && p.birthday != null) return getAge(p.birthday);
        return 0;
    }

    public static int getAge(final User u) {
        if (u != null && u.age != null) return u.age;
        return 0;
    }

    public static int getYear(final String birthday) {
        int year = 0;
        if (birthday != null) {
            String[] bD = birthday.split("-");
            year = Integer.parseInt(bD[0]);
        }
        return year;
    }
}
