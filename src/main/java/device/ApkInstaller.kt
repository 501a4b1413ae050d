/*
 * Opens the system package installer for an APK file by sending a view intent. From Android 7.0 on
 * it uses a FileProvider content URI, and before that a file URI.
 */
package device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * 描述:apk安装器
 */
object ApkInstaller {
    fun installApk(context: Context?, file: File?) {
        if (!file?.exists()!!) return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以上，通过FileProvider创建一个content类型的Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The authority has to match the FileProvider declared for this package, which is the
            // package name plus ".fileprovider".
            val authority = context!!.packageName + ".fileprovider"
            FileProvider.getUriForFile(context, authority, file!!)
        } else Uri.fromFile(file)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context?.startActivity(intent)
    }
}
