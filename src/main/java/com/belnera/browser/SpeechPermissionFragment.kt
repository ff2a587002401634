/*
 * A headless fragment that turns the permission result for the speech request code into one
 * granted flag for the callback registered beforehand; with no callback set, the result is
 * dropped.
 */
package com.belnera.browser

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/**
 * 无界面 Fragment：SpeechRecognitionHandler 经它的 requestPermissions 申请麦克风权限，
 * RECORD_AUDIO 的结果（请求码 [SpeechRecognitionHandler.REQ_RECORD_AUDIO]）交给回调。
 */
class SpeechPermissionFragment : Fragment() {

    private var onPermissionResult: ((Boolean) -> Unit)? = null

    fun setOnPermissionResult(callback: (Boolean) -> Unit) {
        onPermissionResult = callback
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes only go to super and never reach the callback.
        if (requestCode != SpeechRecognitionHandler.REQ_RECORD_AUDIO) return
        // An empty result (the request was interrupted) counts as denied.
        val idx = permissions.indexOf(android.Manifest.permission.RECORD_AUDIO)
        // The range check on idx covers grant arrays shorter than the permission list.
        val granted = idx >= 0 && idx < grantResults.size &&
            grantResults[idx] == PackageManager.PERMISSION_GRANTED
        onPermissionResult?.invoke(granted)
    }
}
