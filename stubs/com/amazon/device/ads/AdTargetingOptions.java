// Stand-in for the Amazon ad SDK: no targeting options.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
