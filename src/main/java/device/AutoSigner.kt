/*
 * Performs one background sign-in. It reads the saved token and, when location permission is
 * granted, sends the last known location with device details through ApiClient.postSync. A success
 * notification is shown only when the reply parses as JSON with status "100".
 */
package device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.hh.sign.SignApplication
import app.net.ApiClient
import org.json.JSONObject
import request.SignBody

/**
 * 描述:自动签到-通知栏
 */
object AutoSigner {
    fun autoSignIn() {
        val app = SignApplication.instance
        var token = app.getApplicationContext().getSharedPreferences(
            "sign_token",
            Context.MODE_PRIVATE
        ).getString("token", "")
        // 令牌不写入日志，只标明是否存在
        Log.d("ti-net", "通知签到:${if (token.isNullOrEmpty()) "" else "***"}")
        // An empty or missing token ends the run before any permission check or request.
        if (token.isNullOrEmpty()) {
            return
        }
        val finePermission = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarsePermission = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Both fine and coarse location must be granted.
        if (finePermission != PackageManager.PERMISSION_GRANTED || coarsePermission != PackageManager.PERMISSION_GRANTED) {
            Log.d("ti-net", "通知服务:无权限")
        } else {
            val location = LocationHelper.getLastKnownLocation(app)
            Log.d("ti-net", "通知签到-位置信息:${location?.longitude},${location?.latitude}")
            // The "push" tag ends up appended to the mac field of the request body by SignBody.
            val send = ApiClient.postSync(
                "MemberPush.aspx",
                SignBody("${location?.longitude}", "${location?.latitude}", "push").buildBody(),
                token
            )
            Log.d("ti-net", "通知签到-响应信息:${send}")
            // A null reply, a parse failure or a missing status field shows no notification,
            // because exceptions from the JSON are swallowed.
            if (send != null) {
                try {
                    val jsonObject = JSONObject(send)
                    val status = jsonObject.getString("status")
                    if (status.equals("100")) {
                        // Id 0 means each success replaces the previous success notification
                        // instead of adding another.
                        NotificationHelper.showNotification(
                            "签到服务",
                            "自动签到成功！",
                            0
                        )
                    }
                } catch (e: Exception) {

                }

            }
        }
    }
}
