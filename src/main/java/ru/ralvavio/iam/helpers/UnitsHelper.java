/*
 * Formats heights, weights and distances for display in metric or imperial units. The unit system
 * comes from the stored UNITS_KEY preference or, when none is stored, from the default locale's
 * country. Each formatter calls getCurrentUnitSystem afresh, so a changed setting applies to the
 * next string produced. Inputs arrive in centimetres, kilograms and metres and are converted only
 * for the imperial system.
 */
package ru.ralvavio.iam.helpers;

import java.util.Locale;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.Consts;
import ru.ralvavio.iam.R;

public class UnitsHelper {
    // Unit systems: 1 is metric, 2 is imperial
    public static int getCurrentUnitSystem() {
        int result;

        // A stored choice always wins. Otherwise only the country codes US, LR and MM give
        // imperial (2), and every other country gives metric (1).
        if (Prefs.containsKey("UNITS_KEY")) {

            result = Prefs.getIntProperty("UNITS_KEY");

        } else {
            String country_code = Locale.getDefault().getCountry();

            result = (!"US".equals(country_code)) && (!"LR".equals(country_code)) && (!"MM".equals(country_code)) ?
                    1 : 2;
        }

        return result;
    }

    public static String getCurrentUnitSystemTitle() {
        String result;

        // Only the value 2 picks the imperial title; any other number falls back to the metric
        // title.
        if (getCurrentUnitSystem() == 2) {
            result = App.getContext().getString(R.string.prefs_units_values_imperial);
        } else {
            result = App.getContext().getString(R.string.prefs_units_values_metric);
        }

        return result;
    }

    public static String getCurrentUnitSystemShortTitle() {
        String result;

        // Here only 1 means kilometres, so a stored value other than 1 or 2 yields the miles title
        // even though the full title above reads metric.
        if (getCurrentUnitSystem() == 1) {
            result = App.getContext().getString(R.string.km_title);
        } else {
            result = App.getContext().getString(R.string.miles_title);
        }

        return result;
    }

    public static String getUserHeight(Integer height) {
        String result;

        // A null height yields an empty string rather than a unit label.
        if (height != null) {
            if (getCurrentUnitSystem() == 2) {
                // Converts centimetres to total inches, then splits them into whole feet and the
                // remaining inches. The int casts truncate both parts rather than rounding them
                // when the string is built.
                double inches = height.intValue() / Consts.ONE_INCH_IN_CM;
                double feet = inches / Consts.ONE_INCH_IN_FEET;

                inches = inches % Consts.ONE_INCH_IN_FEET;

                result = (int) feet + "\' " + (int) inches + "\"";
            } else {
                result = height.toString() + " " + App.getContext().getString(R.string.height_unit_cm);
            }
        } else {
            result = "";
        }

        return result;
    }

    public static String getDistance(Long distance) {
        String result;

        if (distance != null) {
            if (getCurrentUnitSystem() == 2) {
                // Converts metres to yards. Above 1759 yards the distance is shown in miles
                // rounded to the nearest whole one, so 2640 yards (1.5 miles) shows as 2; 1759
                // yards or less shows as whole yards, truncated.
                Double imperial_distance = distance.longValue() / Consts.ONE_YARD_IN_METERS;

                if (imperial_distance > 1759L) {
                    final int miles = (int) Math.round(imperial_distance / 1760L);

                    result = String.format(Locale.US, App.getContext().getString(R.string.miles), miles * 1);
                } else {
                    final int yards = (int) (imperial_distance * 1);

                    result = String.format(Locale.US, App.getContext().getString(R.string.yd), yards);
                }
            } else {
                // Metric distances of 1000 m or more use integer division, so 1999 m shows as 1
                // km; shorter distances are shown in metres unchanged.
                if (distance.longValue() > 999L) {
                    result = (distance.longValue() / 1000) + " " + App.getContext().getString(R.string.km);
                } else {
                    result = distance + " " + App.getContext().getString(R.string.m);
                }
            }
        } else {
            result = "";
        }

        return result;
    }

    public static String getUserWeight(Integer weight) {
        String result = "";

        if (weight != null) {
            if (getCurrentUnitSystem() == 2) {

                // Kilograms are converted to pounds, and the cast truncates the result toward
                // zero.
                final int weightInPounds = (int) (weight / Consts.ONE_LB_IN_KG);

                result = String.format(Locale.US, App.getContext().getString(R.string.weight_unit_lbs), weightInPounds);

            } else {
                result = weight + " " + App.getContext().getString(R.string.weight_unit_kg);
            }
        }

        return result;
    }

    /**
     * Converts whole miles to metres, and the int cast drops any fraction.
     */
    public static int milesToMeters(final int miles) {
        return (int) (miles * Consts.METERS_IN_ONE_MILE);
    }
}
