// Stand-in for the start-up of the third-party SDKs (analytics, push), which are not served here.
// It starts nothing.
package com.mivorio.dev137436.app381280;

public final class AppInitializer {
  private AppInitializer() {
  }

  public static void initialize() {
  }
}
