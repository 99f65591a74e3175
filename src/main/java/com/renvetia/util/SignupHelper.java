/*
 * Holds the fixed form-field keys and error-header name for signup, and classifies an error string
 * by which field name it mentions.
 */
package com.renvetia.util;

public class SignupHelper {
    private final static String TAG = "SignupHelper";

    private final static String HTTP_RESPONSE_ERROR_HEADER = "x-error";
    private final static String USERNAME = "username";
    private final static String PASSWORD = "password";
    private final static String FIRST_NAME = "first_name";
    private final static String LAST_NAME = "last_name";
    private final static String EMAIL = "email";

    public boolean hasEmailError(String error) {
        // Case-insensitive substring match: "Invalid Email address" lowercases to contain "email",
        // so this is true. A null error throws NullPointerException.
        return error.toLowerCase().contains(EMAIL.toLowerCase());
    }

    public boolean hasUsernameError(String error) {
        // Same rule with "username"; one message can match both this and hasEmailError.
        return error.toLowerCase().contains(USERNAME.toLowerCase());
    }

    public String getEmailParam() {
        return EMAIL;
    }

    public String getFirstNameParam() {
        return FIRST_NAME;
    }

    public String getHttpResponseErrorHeader() {
        return HTTP_RESPONSE_ERROR_HEADER;
    }

    public String getLastNameParam() {
        return LAST_NAME;
    }

    public String getPasswordParam() {
        return PASSWORD;
    }

    public String getUsernameParam() {
        return USERNAME;
    }
}
