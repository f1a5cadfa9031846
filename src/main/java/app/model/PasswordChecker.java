/*
 * Validates a candidate password against a policy packed as single digits, plus two two-digit
 * fields, in a string, stopping at the first rule broken. checkPassword reads the minimum length
 * first, then counts character classes and checks class minimums, alphabetic or numeric runs,
 * keyboard runs, repeated characters, the username, the word "password", and finally the maximum
 * length. The outcome is a CheckResult whose code names the broken rule, 0 when all pass, and
 * whose message usually reads actual/required.
 */
package app.model;

public abstract class PasswordChecker {

    // prefs encodes the policy as digits at fixed positions; unparsable positions count as 0
    public static CheckResult checkPassword(String password, String username, String prefs) {
        CheckResult result = new PasswordChecker.CheckResult();
        result.code = 0;

        Integer minLength = 0;
        Integer maxLength = 0;
        Integer maxUpper = 0;
        Integer maxLower = 0;
        Integer maxLetter = 0;
        Integer maxNumber = 0;
        Integer maxSpecial = 0;
        Integer maxSequence = 0;
        Integer maxKeyboard = 0;
        Integer maxRepeat = 0;
        Integer orderId = 0;
        Integer accounts = 0;

        try { minLength = Integer.valueOf(prefs.substring(1, 3), 10);        } catch (Exception e) {}

        // Checked before any other field is parsed; with a minimum of 08 a 5-character password
        // returns code 1 with message "5/8".
        if (password.length() < minLength) { result.code = 1; result.message = password.length() + "/" + minLength; return result; }

        // Despite the max prefixes, these digits (positions 11 to 18, 20 and 21) act as minimum
        // counts, run lengths or on/off switches; 0 turns a rule off.
        try { maxUpper = Integer.valueOf(prefs.substring(11, 12), 10);       } catch (Exception e) {}
        try { maxLower = Integer.valueOf(prefs.substring(12, 13), 10);       } catch (Exception e) {}
        try { maxLetter = Integer.valueOf(prefs.substring(13, 14), 10);      } catch (Exception e) {}
        try { maxNumber = Integer.valueOf(prefs.substring(14, 15), 10);      } catch (Exception e) {}
        try { maxSpecial = Integer.valueOf(prefs.substring(15, 16), 10);     } catch (Exception e) {}
        try { maxSequence = Integer.valueOf(prefs.substring(16, 17), 10);    } catch (Exception e) {}
        try { maxKeyboard = Integer.valueOf(prefs.substring(17, 18), 10);    } catch (Exception e) {}
        try { maxRepeat = Integer.valueOf(prefs.substring(18, 19), 10);      } catch (Exception e) {}
        try { orderId = Integer.valueOf(prefs.substring(20, 21), 10);        } catch (Exception e) {}
        try { accounts = Integer.valueOf(prefs.substring(21, 22), 10);       } catch (Exception e) {}

        int numberCount = 0, specialCount = 0, upperCount = 0, lowerCount = 0;

        // An exception raised from here on is caught at the end and the result is returned at code
        // 0, since every failing rule returns before that.
        try {
            for (int i = 0; i < password.length(); i++) {
                char s = password.charAt(i);
                // Letters of any script count by case, and letters that are not upper case,
                // caseless ones included, count as lower; digits are next, and everything else,
                // spaces included, counts as special.
                if (Character.isLetter(s)) {
                    if (Character.isUpperCase(s)) {
                        upperCount++;
                    } else {
                        lowerCount++;
                    }
                } else if (Character.isDigit(s)) {
                    numberCount++;
                } else {
                    specialCount++;
                }
            }

            // The first failed minimum wins, in the order upper, lower, total letters, digits,
            // specials; a minimum of 2 digits with one digit present returns code 5, "1/2".
            if (maxUpper > 0 && upperCount < maxUpper)        { result.code = 2; result.message = upperCount + "/" + maxUpper; return result; }
            if (maxLower > 0 && lowerCount < maxLower)        { result.code = 3; result.message = lowerCount + "/" + maxLower; return result; }
            if (maxLetter > 0 && (upperCount + lowerCount) < maxLetter) { result.code = 4; result.message = (upperCount + lowerCount) + "/" + maxLetter; return result; }
            if (maxNumber > 0 && numberCount < maxNumber)       { result.code = 5; result.message = numberCount + "/" + maxNumber; return result; }
            if (maxSpecial > 0 && specialCount < maxSpecial)    { result.code = 6; result.message = specialCount + "/" + maxSpecial; return result; }

            if (maxSequence > 0) {
                String sequence_letter = "abcdefghijklmnopqrstuvwxyz";
                String sequence_letter_capital = sequence_letter.toUpperCase();
                String sequence_number = "0123456789";
                // Slides a window of maxSequence characters over the password and fails on a
                // window found in the ascending alphabet (either case) or the digits; with 3 and
                // "xabcx" the window "abc" returns code 10, message "3". A password shorter than
                // the window skips the loop.
                for (int i = 0; i < password.length() - maxSequence + 1; i++) {
                    String s = password.substring(i, maxSequence + i);
                    if (sequence_letter.indexOf(s) > -1 || sequence_letter_capital.indexOf(s) > -1 || sequence_number.indexOf(s) > -1) {
                        result.code = 10; result.message = maxSequence + "";
                        return result;
                    }
                }
            }

            if (maxKeyboard > 0) {
                String qwerty = "qwertyuiopasdfghjklzxcvbnm";
                // Same window scan against the three letter rows joined into one string, so a
                // window across a row end such as "pas" also matches; comparison is case-sensitive
                // against lower-case letters.
                for (int i = 0; i < password.length() - maxKeyboard + 1; i++) {
                    String s = password.substring(i, maxKeyboard + i);
                    if (qwerty.indexOf(s) > -1) {
                        result.code = 11; result.message = maxKeyboard + "";
                        return result;
                    }
                }
            }

            if (maxRepeat > 0) {
                // tr counts the current run of equal adjacent characters and longestRun the
                // longest closed run; the check after the loop closes the last run, so "abbb"
                // yields 3 only there.
                int tr = 1;
                int longestRun = 1;
                char fc = password.charAt(0);
                for (int i = 1; i < password.length(); i++) {
                    char ec = password.charAt(i);
                    if (fc == ec) {
                        tr++;
                    } else {
                        if (longestRun < tr) {
                            longestRun = tr;
                        }
                        tr = 1;
                    }
                    fc = ec;
                }
                if (longestRun < tr) {
                    longestRun = tr;
                }

                // A run equal to the digit already fails: with 3 and "aaab", longestRun 3 returns
                // code 12, "3/3".
                if (maxRepeat <= longestRun) {
                    result.code = 12; result.message = longestRun + "/" + maxRepeat;
                    return result;
                }
            }

            if (orderId == 1) {
                String acc = username;
                // Only the part before '@' is matched when '@' is not the first character,
                // ignoring case, so user "Bob@x" rejects "myBOBpass" with code 20; a null or empty
                // username skips the check.
                if (username != null && username.length() > 0) {
                    int at = username.indexOf('@');
                    if (at > 0) {
                        acc = username.substring(0, at);
                    }

                    if (password.toLowerCase().indexOf(acc.toLowerCase()) > -1) {
                        result.code = 20; result.message = "";
                        return result;

                    }
                }
            }

            // Case-insensitive, so "PassWord1" also returns code 21.
            if (accounts == 1 && password.toLowerCase().indexOf("password") > -1) {
                result.code = 21; result.message = "";
                return result;
            }

            // Two-digit field at positions 22 and 23, parsed only here, so it can fail only a
            // password that passed every earlier rule; 0 means no upper limit.
            try { maxLength = Integer.valueOf(prefs.substring(22, 24), 10);     } catch (Exception e) {}

            if (maxLength > 0 && password.length() > maxLength) {
                result.code = 22; result.message = password.length() + "/" + maxLength;
                return result;
            }

       }catch (Exception e) {e.printStackTrace();}
        return result;
    }

    /**
     * message stays null when code is 0 and is empty for codes 20 and 21.
     */
    public static class CheckResult {
        public int code;
        public String message;
    }
}
