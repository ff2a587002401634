/*
 * Static factories that each build one Android platform object (a notification channel group, a
 * binder given a string, or a tracing-config builder); no state is shared, so calls may happen in
 * any order.
 */
package ca.da.da;

import android.app.NotificationChannelGroup;
import android.os.Binder;
import android.webkit.TracingConfig;

public final /* synthetic */ class r$a$$ExternalSyntheticApiModelOutline0 {
    /**
     * The body is empty, so a call does nothing except make sure this class is loaded.
     */
    public static /* synthetic */ void preload() {
    }

    /**
     * The string becomes the group's id and the char sequence its user-visible name.
     */
    public static /* synthetic */ NotificationChannelGroup m(String string, CharSequence charSequence) {
        return new NotificationChannelGroup(string, charSequence);
    }

    public static /* synthetic */ Binder m(String string) {
        return new Binder(string);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
}
