// Stand-in for the Facebook Audience Network SDK: the error every load ends in here.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
