// Stand-in for androidx.appcompat's AppCompatActivity, which the registries reached here don't serve:
// a plain Activity, all that CacheController.loadAdInActivity needs of it.
package androidx.appcompat.app

import android.app.Activity

/**
 * The real class extends FragmentActivity; this one adds nothing to Activity.
 */
open class AppCompatActivity : Activity()
