/*
 * Stand-in for the Facebook SDK's GraphResponse: the reply to a GraphRequest. Its callers read
 * only the JSON object handed over beside it.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
