// Stand-in for the AirBop push service's Application base. Push is not rebuilt here: no
// registration and no network; it is the plain Application.
package com.garravel.characters;

import android.app.Application;

public class AirBopApplication extends Application {
}
