// Stand-in for the AirBop push-notification service's application base class, which is not
// served here. It is a plain Application; it registers with no push service.
package com.mivorio.dev137436.app381280;

import android.app.Application;

public class AirBopApplication extends Application {
}
