// Stand-in for the Intercom support SDK: it keeps the conversations it was asked to open.
package unnamed

import android.content.Context

class IntercomLauncher {
    val opened = java.util.Collections.synchronizedList(ArrayList<String?>())

    /** Opens the messenger for [userId]. */
    fun present(context: Context?, userId: String?) {
        opened.add(userId)
    }
}
