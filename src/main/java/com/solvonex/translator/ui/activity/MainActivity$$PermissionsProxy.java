/*
 * Routes Permissions4M results for MainActivity by request code: only code 6, the value of
 * MainActivity's LOCK_SCREEN, reaches its overlay granted, denied and rationale handlers, while
 * the intent and rationale callbacks do nothing.
 */
package com.solvonex.translator.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.wrapper.AnnotationWrapper;

public class MainActivity$$PermissionsProxy implements AnnotationWrapper.PermissionsProxy<MainActivity> {

    @Override
    public void intent(MainActivity target, int requestCode, Intent intent) {

    }

    @Override
    public void granted(MainActivity target, int requestCode) {
        switch (requestCode){
            case 6:
                target.onOverlayPermissionGranted();
                break;
        }
    }

    @Override
    public void denied(MainActivity target, int requestCode) {
        switch (requestCode){
            case 6:
                target.onOverlayPermissionDenied();
                break;
        }
    }

    @Override
    public void rationale(MainActivity target, int requestCode) {
    }

    /**
     * For code 6 the activity shows its own rationale dialog and true is returned; any other code
     * returns false.
     */
    @Override
    public boolean customRationale(MainActivity target, int requestCode) {
        switch (requestCode){
            case 6:
                target.showPermissionRationale();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void startSyncRequestPermissionsMethod(MainActivity target) {
        Permissions4M.requestPermission(target, "null", 0);

    }
}
