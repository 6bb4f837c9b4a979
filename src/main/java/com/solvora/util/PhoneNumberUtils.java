package com.solvora.util;

import com.solvora.R;
import com.solvora.SolvoraApplication;

public class PhoneNumberUtils {

    /**
     * Given a list of phone numbers, this method returns a comma-separated list of phone numbers
     * in E.164 format, if necessary.
     *
     * @param numbers The original list of numbers to change
     * @return A string of numbers in E.164 format
     */
    public static String convertToE164(String numbers) {
        // Inputs under six characters give "". Parts that shrink to six characters or fewer become
        // empty entries, so "12,+4412345678" gives ",+4412345678".
        if (numbers == null || numbers.length() < 6) {
            return "";
        }
        String result = "";
        String countryCode = getCountryCode();
        if (numbers.contains(",")) {
            String[] numberArray = numbers.split("\\s*,\\s*");
            for (int i = 0; i < numberArray.length; i++) {
                String tempNumber = PhoneNumberUtils.excludeNonNumerals(numberArray[i]);
                result += PhoneNumberUtils.checkIfCountryCodeNeedsAppend(countryCode, tempNumber) + ",";
            }
            // Remove trailing comma
            if (result.length() > 0) {
                result = result.substring(0, result.length() - 1);
            }
        } else {
            numbers = PhoneNumberUtils.excludeNonNumerals(numbers);
            result = PhoneNumberUtils.checkIfCountryCodeNeedsAppend(countryCode, numbers);
        }
        return result;
    }

    /**
     * Check if the country code is needed to be appended before using the given phone number
     */
    private static String checkIfCountryCodeNeedsAppend(String countryCode, String inputNumber) {
        if (inputNumber.length() <= 6) {
            return "";
        }
        if (!inputNumber.startsWith("+")) {
            if (inputNumber.startsWith("00")) {
                // Strip the international 00 prefix
                inputNumber = inputNumber.substring(2);
            }
            // With countryCode "44", "07700900123" becomes "+447700900123", and "00447700900123"
            // loses its 00 and also ends as "+447700900123".
            if (inputNumber.startsWith("0")) {
                inputNumber = countryCode + inputNumber.substring(1);
            }
            // Checked again after prepending, so a code stored with or without "+" ends up with
            // exactly one.
            if (!inputNumber.startsWith("+")) {
                // Add the leading + character
                inputNumber = "+" + inputNumber;
            }
        }
        return inputNumber;
    }

    /**
     * Remove common non-numeric characters
     *
     * @param text The original input string
     * @return The original string with those characters removed, or an empty string if six
     * characters or fewer remain
     */
    public static String excludeNonNumerals(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        text = text.replace("(", "");
        text = text.replace(")", "");
        text = text.replace("-", "");
        text = text.replace("#", "");
        text = text.replace("*", "");
        text = text.replace("/", "");
        text = text.replace(".", "");
        text = text.replace(" ", "");
        // Only the listed characters are removed. "+" is kept, and letters other than N remain.
        text = text.replace("N", "");
        text = text.replace(";", "");
        if (text.length() <= 6) {
            text = "";
        }
        return text;
    }

    /**
     * Returns the country code from prefs if available.
     * If not, it tries to get the country code of the number from user name and saves it in prefs
     *
     * @return Country code
     */
    private static String getCountryCode() {
        String code = PreferenceUtils.getFromPrefs(SolvoraApplication.context, "country-code", "");
        // When no code is found, "" is saved, so the lookup runs again on every call until the
        // user number matches.
        if (code == null || code.length() == 0) {
            String userNumber = PreferenceUtils.getFromPrefs(SolvoraApplication.context, "user-name", "");
            if (userNumber.startsWith("+")) {
                userNumber = userNumber.substring(1);
            }
            String[] codes = SolvoraApplication.context.getResources().getStringArray(R.array.countryCodeArray);
            // The first matching prefix wins, so the entry order in countryCodeArray decides
            // between codes that share leading digits.
            for (int i = 0; i < codes.length; i++) {
                if (userNumber.startsWith(codes[i])) {
                    code = codes[i];
                    break;
                }
            }
            PreferenceUtils.putInPrefs(SolvoraApplication.context, "country-code", code);
        }
        return code;
    }
}
