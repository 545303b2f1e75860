/*
 * Handles the results of several activity launchers with one callback type, where mode picks how
 * result and target are cast and what follows. Each branch casts target with an unchecked as, so
 * the target must match the mode or a ClassCastException is thrown. URIs from image picking either
 * start an avatar upload or are stored and previewed with Coil. A permission map decides whether
 * an incoming call continues, and any other mode refreshes a MeFragment.
 */
package app.ui.insets

import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope

import app.chat2.AvatarUploadAction
import app.chat3.MeFragment

import coil.Coil
import coil.request.ImageRequest

import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.AddPayoutAccountActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.R

import kotlinx.coroutines.launch

/**
 * Mode-switched callback shared by activity results.
 */
class ModeCallback<O>(val mode: Int, val target: Any?) : ActivityResultCallback<O> {

    override fun onActivityResult(result: O) {
        when (mode) {
            9 -> {
                // A null URI leaves the target untouched.
                val uri = result as Uri?
                if (uri != null) {
                    val activity = target as AccountCenterActivity
                    activity.lifecycleScope.launch { AvatarUploadAction(activity, uri).execute() }
                }
            }
            10 -> {
                val uri = result as Uri?
                if (uri != null) {
                    val activity = target as AddPayoutAccountActivity
                    activity.payoutCodeUri = uri
                    val imageView: ImageView = activity.findViewById(R.id.qrPreview)
                    val loader = Coil.imageLoader(imageView.context)
                    val builder = ImageRequest.Builder(imageView.context)
                    builder.data(uri)
                    builder.target(imageView)
                    loader.enqueue(builder.build())
                    activity.findViewById<TextView>(R.id.pickImageText)
                        .setText("\u5df2\u9009\u62e9\u6536\u6b3e\u7801\uff0c\u53ef\u91cd\u65b0\u4e0a\u4f20")
                }
            }
            11 -> {
                // The map is only cast; permissions are re-read with checkSelfPermission.
                result as Map<*, *>
                val activity = target as IncomingCallActivity
                val audioGranted = activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                // CAMERA matters only when callType() is "video": an audio call with RECORD_AUDIO
                // granted proceeds even if CAMERA was denied.
                val cameraReady = activity.callType() != "video"
                        || activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                if (audioGranted && cameraReady) {
                    activity.proceedWithCall()
                } else {
                    activity.finishCall("permission_denied")
                }
            }
            else -> {
                // The result is cast but not read, so the fragment refreshes whatever the result
                // code.
                result as ActivityResult
                (target as MeFragment).refresh()
            }
        }
    }
}
