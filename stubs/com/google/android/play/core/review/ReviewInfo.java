// Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review), not the real
// library: an opaque token for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
