// Stand-in for the JPush push client, which no registry here serves: init registers nothing.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void init(Context context) {
        Log.i("JPushInterface", "push client stand-in: init for " + context.getPackageName());
    }
}
