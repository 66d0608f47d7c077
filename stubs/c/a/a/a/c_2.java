// Stand-in for Fabric, the crash-reporting kit loader reached as c.a.a.a (not served by any
// registry here). Own code: start-up goes to the log.
package c.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class c_2 {
    private final Context context;
    private final List<Object> kits;

    private c_2(Context context, List<Object> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Starts Fabric with the built instance. */
    public static c_2 a(c_2 fabric) {
        Log.i("Fabric", "started with " + fabric.kits + " in " + fabric.context.getPackageName());
        return fabric;
    }

    /** Builder. */
    public static class a_2 {
        private final Context context;
        private Object[] kits = new Object[0];

        public a_2(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The kits to start. */
        public a_2 a(Object... kits) {
            this.kits = kits;
            return this;
        }

        /** Builds the instance. */
        public c_2 a() {
            return new c_2(context, Arrays.asList(kits));
        }
    }
}
