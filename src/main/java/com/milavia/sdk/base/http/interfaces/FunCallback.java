package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunResponse;

/** The answer to a request: any HTTP status goes to onResponse; no answer at all to onFailure. */
public interface FunCallback {

    void onResponse(FunResponse response);

    void onFailure(FunHttpException error);
}
