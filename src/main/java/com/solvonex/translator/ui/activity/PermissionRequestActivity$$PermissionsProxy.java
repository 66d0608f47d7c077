/*
 * Forwards Permissions4M results for PermissionRequestActivity to the activity's callback methods
 * by request code, and runs a fixed chain of requests: storage with code 2, then record audio with
 * code 3, then overlay with code 4. Each step starts the next one whether the previous permission
 * was granted or denied, so one refusal never stops the chain, and code 4 ends it. Rationale calls
 * are passed through by code, and codes other than 2, 3 and 4 are ignored.
 */
package com.solvonex.translator.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.wrapper.AnnotationWrapper;

public class PermissionRequestActivity$$PermissionsProxy implements AnnotationWrapper.PermissionsProxy<PermissionRequestActivity> {
   @Override
   public void startSyncRequestPermissionsMethod(PermissionRequestActivity target) {
        // The chain begins with the storage permission; its result comes back through granted or
        // denied with code 2.
        Permissions4M.requestPermission(target,"android.permission.WRITE_EXTERNAL_STORAGE",2);
   }

   @Override
   public void granted(PermissionRequestActivity target, int requestCode) {
      switch (requestCode) {
         case 2: 
         target.onPermissionGranted(2);
         Permissions4M.requestPermission(target,"android.permission.RECORD_AUDIO",3);
         break;
         case 3: 
         target.onPermissionGranted(3);
         Permissions4M.requestPermission(target,"android.permission.SYSTEM_ALERT_WINDOW",4);
         break;
         case 4: 
         target.onPermissionGranted(4);
         break;
         default: 
         break;
      }
   }

   @Override
   public void denied(PermissionRequestActivity target, int requestCode) {
      switch (requestCode) {
         case 2: 
         target.onPermissionDenied(2);
         // A denial also moves on, so after code 2 is refused the record audio request still
         // follows.
         Permissions4M.requestPermission(target,"android.permission.RECORD_AUDIO",3);
         break;
         case 3: 
         target.onPermissionDenied(3);
         Permissions4M.requestPermission(target,"android.permission.SYSTEM_ALERT_WINDOW",4);
         break;
         case 4: 
         target.onPermissionDenied(4);
         break;
         default: 
         break;
      }
   }

   @Override
   public void rationale(PermissionRequestActivity target, int requestCode) {
      switch (requestCode) {
         case 2: 
         target.showPermissionRationale(2);
         break;
         case 3: 
         target.showPermissionRationale(3);
         break;
         case 4: 
         target.showPermissionRationale(4);
         break;
         default: 
         break;
      }
   }

   @Override
   public boolean customRationale(PermissionRequestActivity target, int requestCode) {
      // No request code uses a custom rationale; false is returned for every code.
      return false;
   }

   @Override
	public void intent(PermissionRequestActivity target, int requestCode, Intent intent) {
	}
}
