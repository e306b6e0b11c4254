/*
 * Stand-in for the StartApp ad SDK, which no registry here serves: an ad as its listeners see it.
 */
package com.startapp.android.publish.adsCommon;

public class Ad {
}
