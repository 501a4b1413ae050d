/*
 * Lets any string be logged through Logger with a call on the string itself.
 */
package util

import logging.Logger

/**
 * 把字符串写入日志
 */
fun String.writeLog() {
    Logger.log(this)
}
