// Stand-in for the Facebook SDK's share.Sharer, which is not served: only its Result type.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
