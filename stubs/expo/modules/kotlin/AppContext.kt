// Stand-in for the host: Expo's app context, the Android context and the activity on screen.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null)
