// Stand-in for Permissions4M's listener wrapper (not served by any registry here). Own code: the
// listener a fragment passes with its request.
package com.joker.api.wrapper;

public class ListenerWrapper {

    public interface PermissionRequestListener {
        void permissionGranted(int requestCode);

        void permissionDenied(int requestCode);

        void permissionRationale(int requestCode);
    }
}
