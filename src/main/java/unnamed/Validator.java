/*
 * Holds static checks for contacts and typed input: whether a contact entry may be shown, and
 * whether an email address passes a strict or a loose test. It also checks that a day/month/year
 * date falls between 1900 and now, and that text is digits with an optional leading plus. The
 * email and date checks split their text with RepaintRegion.split.
 */
package unnamed;

import java.util.Calendar;

public final class Validator {
    /**
     * Rejects null entries, entries whose kind has no account, and hidden entries. Kind 4 is
     * rejected only when the store state is 6 and the entry is locked. Other kinds are rejected
     * when their status is 6.
     */
    public static boolean isDisplayable(Contact entry) {
        if (entry == null) {
            return false;
        } else {
            if (AccountStore.getInstance().getAccount(entry.getKind()) == null) {
                return false;
            } else if (entry.isHidden()) {
                return false;
            } else if (entry.getKind() == 4) {
                if (AccountStore.getInstance().getState() == 6 && entry.isLocked()) {
                    return false;
                } else {
                    return true;
                }
            } else if (entry.getStatus() == 6 || entry.isHidden()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean isValidEmail(byte type, String address) {
        if (address != null && !address.trim().equals("")) {
            String[] parts = RepaintRegion.split(address, '@');
            // Requires exactly one '@'.
            if (parts.length != 2) {
                return false;
            } else if (!parts[0].equals("") && !parts[1].equals("") && parts[1].indexOf('.') != -1) {
                // The local part may be at most 64 characters and the domain at most 48.
                if (parts[0].length() <= 64 && parts[1].length() <= 48) {
                    if (!isAllowedChars(parts[0])) {
                        return false;
                    } else {
                        String[] domainParts = RepaintRegion.split(parts[1], '.');
                        for (int i = 0; i < domainParts.length; ++i) {
                            // An empty label, as in "a@b..c", or a label with a rejected character
                            // fails the address.
                            if (domainParts[i].length() == 0 || !isAllowedChars(domainParts[i])) {
                                return false;
                            }
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Accepts letters, digits, underscore, hyphen, dot and apostrophe. Spaces and all other ASCII
     * punctuation up to DEL are rejected, while control characters below space and non-ASCII
     * characters are let through. For example, "john.doe-1" passes and "a+b" fails at '+'.
     */
    private static boolean isAllowedChars(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);

        for (int i = 0; i < chars.length; ++i) {
            if (!Character.isDigit(chars[i]) && !Character.isUpperCase(chars[i]) && !Character.isLowerCase(chars[i]) && chars[i] != '_' && (' ' <= chars[i] && chars[i] <= '&' || '(' <= chars[i] && chars[i] <= ',' || chars[i] == '/' || ':' <= chars[i] && chars[i] <= '@' || '[' <= chars[i] && chars[i] <= '^' || chars[i] == '`' || '{' <= chars[i] && chars[i] <= '\u007f')) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEnabled(byte type) {
        return true;
    }

    public static boolean isWellFormedEmail(String address) {
        if (address != null && !address.trim().equals("")) {
            String[] parts = RepaintRegion.split(address, '@');
            if (parts.length != 2) {
                return false;
            } else if (!parts[0].trim().equals("") && !parts[1].trim().equals("") && parts[1].indexOf('.') != -1) {
                String[] domainParts = RepaintRegion.split(parts[1], '.');
                // Only the first two domain labels must be non-blank.
                return domainParts.length < 2 ? false : !domainParts[0].trim().equals("") && !domainParts[1].trim().equals("");
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isValidDate(String text) {
        try {
            if (text == null || text.trim().equals("")) {
                return false;
            } else {
                // Expects day/month/year in that order.
                String[] parts = RepaintRegion.split(text, '/');
                if (parts.length != 3) {
                    return false;
                } else if (!parts[0].equals("") && !parts[1].equals("") && !parts[2].equals("")) {
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.DAY_OF_MONTH, Integer.valueOf(parts[0]).intValue());
                    // The month is typed from 1 and stored from 0, so "06" becomes Calendar.JUNE.
                    date.set(Calendar.MONTH, Integer.valueOf(parts[1]).intValue() - 1);
                    date.set(Calendar.YEAR, Integer.valueOf(parts[2]).intValue());
                    date.getTime();
                    Calendar minDate = Calendar.getInstance();
                    minDate.set(Calendar.DAY_OF_MONTH, 1);
                    minDate.set(Calendar.MONTH, Calendar.JANUARY);
                    minDate.set(Calendar.YEAR, 1900);
                    date.getTime();
                    // The date must be strictly before now and after 1 January 1900. For example,
                    // "15/06/1985" passes.
                    return date.before(Calendar.getInstance()) && date.after(minDate);
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Allows '+' only at index 0, so "+123" passes and "1+2" fails. An empty string returns true.
     */
    public static boolean isNumeric(String text) {
        boolean valid = true;

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (!(valid = valid && (c >= '0' && c <= '9' || c == '+' && i == 0))) {
                break;
            }
        }

        return valid;
    }
}
