// Stand-in for Permissions4M's annotation wrapper (not served by any registry here). Own code: the
// interface of the generated <Activity>$$PermissionsProxy classes.
package com.joker.api.wrapper;

import android.content.Intent;

public class AnnotationWrapper {

    /** Receives the outcome of the permission requests of one target (an activity). */
    public interface PermissionsProxy<T> {
        void intent(T target, int requestCode, Intent intent);

        void granted(T target, int requestCode);

        void denied(T target, int requestCode);

        void rationale(T target, int requestCode);

        /** true when the target shows its own rationale instead of the request going on. */
        boolean customRationale(T target, int requestCode);

        void startSyncRequestPermissionsMethod(T target);
    }
}
