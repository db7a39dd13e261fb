/*
 * Stand-in for the Facebook SDK's Sharer: names the result a share reports to its callback.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {

        public Result() {
        }
    }
}
