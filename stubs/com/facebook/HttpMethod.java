// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here).
package com.facebook;

public enum HttpMethod {
    GET
}
