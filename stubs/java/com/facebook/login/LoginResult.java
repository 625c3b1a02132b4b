/* Stand-in for the Facebook SDK's login.LoginResult (see com.facebook.FacebookSdk): a finished login. */
package com.facebook.login;

public class LoginResult {
}
