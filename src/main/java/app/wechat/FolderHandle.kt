package app.wechat

import android.os.Handler
import android.os.Looper

/**
 * Holds the handler that runs a folder's work on its looper.
 */
open class FolderHandle(val handler: LooperHandler) {
    /**
     * A Handler on [looper] for the folder and its index.
     */
    class LooperHandler(looper: Looper, val folder: String, val index: Int) : Handler(looper)
}
