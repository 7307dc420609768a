// Stand-in for com.afollestad.materialdialogs.GravityEnum (material-dialogs 0.9 is served only for the old
// support library, which this androidx app can't link against).
package com.afollestad.materialdialogs

import android.view.Gravity

enum class GravityEnum(val gravity: Int) {
    START(Gravity.START), CENTER(Gravity.CENTER_HORIZONTAL), END(Gravity.END)
}
