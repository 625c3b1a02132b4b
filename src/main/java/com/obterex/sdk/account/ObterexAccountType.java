package com.obterex.sdk.account;

/**
 * The kinds of account that a player signs in with.
 */
public enum ObterexAccountType {
    Facebook
}
