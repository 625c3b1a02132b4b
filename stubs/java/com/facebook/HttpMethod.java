/* Stand-in for the Facebook SDK's HttpMethod (see FacebookSdk). */
package com.facebook;

public enum HttpMethod {
    GET, POST
}
