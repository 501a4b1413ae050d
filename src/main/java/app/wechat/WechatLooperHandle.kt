/*
 * Hands FolderHandle a LooperHandler built from the given looper, folder and index.
 */
package app.wechat

import android.os.Looper

class WechatLooperHandle(looper: Looper, folder: String, index: Int) : FolderHandle(FolderHandle.LooperHandler(looper, folder, index)) {
}
