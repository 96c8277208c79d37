/*
 * A Runnable that builds and shows its AlertDialog whenever the task is run.
 */
package com.pelvero

import android.app.AlertDialog

internal class ShowInstallLauncherDialog(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() {
        builder.create().show()
    }
}
