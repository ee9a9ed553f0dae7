/*
 * Orders JSON records by one of five schemes, chosen by sortKind. Scheme 0 sorts by booking date,
 * then receipt number in natural order, then sequence, then id. Scheme 1 sorts by id alone, and
 * scheme 2 by message date, falling back to creation date, then id. Scheme 3 sorts by issue date,
 * then receipt number ignoring case. Any other value sorts by receipt number ignoring case, then
 * parsed creation time, then id. Missing fields read as empty strings or 0 through optString and
 * optLong.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

public final class ReceiptComparator implements Comparator {
    public final int sortKind;

    public ReceiptComparator(WorkspaceSyncManager manager, int sortKind) {
        this.sortKind = sortKind;
    }

    public ReceiptComparator(int sortKind) {
        this.sortKind = sortKind;
    }

    @Override
    public final int compare(Object left, Object right) {
        // rightIndex is used only by scheme 2, where it starts the right side's whitespace scan at
        // 0.
        int rightIndex = 0;
        JSONObject leftObject = (JSONObject) left;
        JSONObject rightObject = (JSONObject) right;
        switch (sortKind) {
            case 0:
                // Dates compare as trimmed strings, so the order is chronological only when the
                // text sorts lexically, as zero-padded year-first text does.
                int bookedOrder = leftObject.optString("bookedOn").trim().compareTo(rightObject.optString("bookedOn").trim());
                if (bookedOrder != 0) {
                    return bookedOrder;
                }
                String leftReceipt = leftObject.optString("receiptNo").trim();
                String rightReceipt = rightObject.optString("receiptNo").trim();
                // Natural order: digit runs compare by numeric value, other characters case-insensitively.
                // Once the loop breaks, leftPos holds the comparison result.
                int leftPos = 0;
                int rightPos = 0;
                while (true) {
                    if (leftPos < leftReceipt.length() && rightPos < rightReceipt.length()) {
                        char leftChar = leftReceipt.charAt(leftPos);
                        char rightChar = rightReceipt.charAt(rightPos);
                        // A digit that faces a non-digit goes down the character path, so it
                        // compares against a letter by its lowercased char value.
                        if (!Character.isDigit(leftChar) || !Character.isDigit(rightChar)) {
                            int charOrder = Character.compare(Character.toLowerCase(leftChar), Character.toLowerCase(rightChar));
                            if (charOrder != 0) {
                                leftPos = charOrder;
                                break;
                            }
                            leftPos++;
                            rightPos++;
                        } else {
                            // Both indices scan to the end of their digit runs, so whole numbers
                            // are compared rather than single digits.
                            int leftEnd = leftPos;
                            while (leftEnd < leftReceipt.length() && Character.isDigit(leftReceipt.charAt(leftEnd))) {
                                leftEnd++;
                            }
                            int rightEnd = rightPos;
                            while (rightEnd < rightReceipt.length() && Character.isDigit(rightReceipt.charAt(rightEnd))) {
                                rightEnd++;
                            }
                            String leftDigits = leftReceipt.substring(leftPos, leftEnd);
                            String rightDigits = rightReceipt.substring(rightPos, rightEnd);
                            // Leading zeros are stripped, but one zero is kept when the run is all
                            // zeros: "007" becomes "7" and "000" becomes "0".
                            String leftTrimmed = leftDigits.replaceFirst("^0+(?!$)", "");
                            String rightTrimmed = rightDigits.replaceFirst("^0+(?!$)", "");
                            // A longer trimmed run is the larger number, so length decides first,
                            // with no parsing and so no overflow on long runs; for example, "12"
                            // against "9" gives 1.
                            leftPos = Integer.compare(leftTrimmed.length(), rightTrimmed.length());
                            if (leftPos != 0) {
                                break;
                            }
                            // Trimmed digit runs of equal length compare lexically, which matches
                            // numeric order.
                            int digitOrder = leftTrimmed.compareTo(rightTrimmed);
                            if (digitOrder != 0) {
                                leftPos = digitOrder;
                                break;
                            }
                            // Runs with the same value differ only in padding, and fewer leading
                            // zeros sorts first, so "7" comes before "007".
                            leftPos = Integer.compare(leftDigits.length(), rightDigits.length());
                            if (leftPos != 0) {
                                break;
                            }
                            // Both indices move past their equal-length runs and the scan goes on.
                            leftPos = leftEnd;
                            rightPos = rightEnd;
                        }
                    } else {
                        // When one string runs out, the shorter remainder sorts first: "A1"
                        // against "A1b" ends with remainders 0 and 1, giving -1.
                        leftPos = Integer.compare(leftReceipt.length() - leftPos, rightReceipt.length() - rightPos);
                        break;
                    }
                }
                if (leftPos != 0) {
                    return leftPos;
                }
                // Receipt numbers that tie in natural order, such as "r10" and "R10", fall through
                // to sequence and then id.
                int sequenceOrder = Long.compare(leftObject.optLong("sequence"), rightObject.optLong("sequence"));
                return sequenceOrder != 0 ? sequenceOrder : leftObject.optString("id").compareTo(rightObject.optString("id"));
            case 1:
                return leftObject.optString("id").compareTo(rightObject.optString("id"));
            case 2:
                // messageDate is replaced by createdAt when it is empty or all whitespace; the
                // scan stops at the first non-whitespace code point and keeps messageDate.
                String leftDate = leftObject.optString("messageDate");
                int leftLength = leftDate.length();
                int leftIndex = 0;
                while (true) {
                    if (leftIndex >= leftLength) {
                        leftDate = leftObject.optString("createdAt");
                        break;
                    }
                    // Reading by code point makes a surrogate pair count as one character, and the
                    // index advances by two.
                    int codePoint = Character.codePointAt(leftDate, leftIndex);
                    if (!Character.isWhitespace(codePoint)) {
                        leftDate = leftObject.optString("messageDate");
                        break;
                    }
                    leftIndex += Character.charCount(codePoint);
                }
                String rightDate = rightObject.optString("messageDate");
                int rightLength = rightDate.length();
                while (true) {
                    if (rightIndex >= rightLength) {
                        rightDate = rightObject.optString("createdAt");
                        break;
                    }
                    int rightCodePoint = Character.codePointAt(rightDate, rightIndex);
                    if (!Character.isWhitespace(rightCodePoint)) {
                        rightDate = rightObject.optString("messageDate");
                        break;
                    }
                    rightIndex += Character.charCount(rightCodePoint);
                }
                // The raw untrimmed strings are compared, so leading spaces in a non-blank
                // messageDate affect the order.
                int dateOrder = leftDate.compareTo(rightDate);
                return dateOrder == 0 ? leftObject.optString("id").compareTo(rightObject.optString("id")) : dateOrder;
            case 3:
                // Issue dates compare exactly, without the trimming that scheme 0 applies.
                int issuedOrder = leftObject.optString("issuedOn").compareTo(rightObject.optString("issuedOn"));
                return issuedOrder == 0 ? leftObject.optString("receiptNo").compareToIgnoreCase(rightObject.optString("receiptNo")) : issuedOrder;
            default:
                int receiptOrder = leftObject.optString("receiptNo").compareToIgnoreCase(rightObject.optString("receiptNo"));
                if (receiptOrder != 0) {
                    return receiptOrder;
                }
                // Both createdAt strings pass through WorkspaceSyncManager.parseTimeMillis and
                // compare as longs.
                int createdOrder = Long.compare(WorkspaceSyncManager.parseTimeMillis(leftObject.optString("createdAt")), WorkspaceSyncManager.parseTimeMillis(rightObject.optString("createdAt")));
                return createdOrder == 0 ? leftObject.optString("id").compareTo(rightObject.optString("id")) : createdOrder;
        }
    }
}
