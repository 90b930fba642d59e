package com.seldarex.unrar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric does not play by itself: it creates SimpleUnrarService and
 * hands its binder to whoever binds it, as the system would.
 */
public class AppHost {

    public static SimpleUnrarService bindService() {
        Application application = RuntimeEnvironment.getApplication();
        SimpleUnrarService service = Robolectric.buildService(SimpleUnrarService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SimpleUnrarService.class), service.onBind(null));
        return service;
    }
}
