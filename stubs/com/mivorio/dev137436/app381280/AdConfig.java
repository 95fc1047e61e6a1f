// Stand-in for the ad service's configuration, which is not served here.
package com.mivorio.dev137436.app381280;

public final class AdConfig {
  public enum AdPlacement {
    NONE
  }

  private AdConfig() {
  }
}
