/*
 * Flags an event whose address holds any non-digit character by returning 1, with one leading '+'
 * allowed. An empty address returns 0, and Character.isDigit also accepts non-ASCII Unicode
 * digits.
 */
package com.norsavia.internal2;

class NonNumericChecker {
    public int checkNumeric(MonitorEvent event) {
        String number = event.address;

        for (int i = 0; i < number.length(); i++) {
            char character = number.charAt(i);

            if (i == 0 && character == '+') {
                continue;
            }

            if (!Character.isDigit(character)) {
                return 1;
            }
        }

        return 0;
    }
}
