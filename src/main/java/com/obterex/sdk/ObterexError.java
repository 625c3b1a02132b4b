package com.obterex.sdk;

/**
 * The errors that the SDK's calls report to the game, each with its code and text.
 */
public enum ObterexError {

    FacebookUserCanceledAction(3001, "The user cancelled the Facebook action"),
    FacebookException(3002, "Facebook reported an error"),
    FacebookNotLoggedIn(3003, "The user is not logged in to Facebook"),
    FacebookGetUserDataFailed(3004, "Reading the Facebook user's data failed"),
    FacebookGetFriendsDataFailed(3005, "Reading the Facebook friends failed");

    private final int intValue;
    private final String errorMsg;

    ObterexError(int intValue, String errorMsg) {
        this.intValue = intValue;
        this.errorMsg = errorMsg;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
