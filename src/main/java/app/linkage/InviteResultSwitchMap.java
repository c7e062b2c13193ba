/*
 * Translates each InviteResult constant's ordinal into a fixed case number from 1 to 5, so code
 * switching on those numbers does not depend on the enum's declaration order.
 */
package app.linkage;

class InviteResultSwitchMap {

    /**
     * Sized by values() so every ordinal is a valid index; any entry never assigned stays 0.
     */
    static final int[] ordinalMap = new int[InviteResult.values().length];

    static {
        // A constant missing at run time raises NoSuchFieldError here, and catching it lets the
        // remaining entries still be filled.
        try {
            ordinalMap[InviteResult.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignored: enum constant not present
        }
        try {
            ordinalMap[InviteResult.TOO_MANY_INVITES.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignored
        }
        try {
            ordinalMap[InviteResult.NOT_ONLINE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // ignored
        }
        try {
            ordinalMap[InviteResult.ALREADY_INVITED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // ignored
        }
        try {
            ordinalMap[InviteResult.FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            // ignored
        }
    }
}
