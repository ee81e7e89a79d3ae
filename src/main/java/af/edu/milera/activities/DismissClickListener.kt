/*
 * Dialog button listener that only dismisses the clicked dialog.
 */
package af.edu.milera.activities

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
