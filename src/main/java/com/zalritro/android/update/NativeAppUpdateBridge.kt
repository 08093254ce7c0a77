package com.zalritro.android.update

private const val ACTION_CHECK = "app_update_check"

private const val ACTION_START = "app_update_start"

private const val ACTION_OPEN_STORE = "app_update_open_store"

private const val ACTION_STATE = "app_update_state"

private const val CODE_FAILED = "APP_UPDATE_FAILED"

/**
 * Blank or whitespace-only strings become null, so they count as absent.
 */
private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A missing id falls back to prefix plus current millis, e.g. "check_123". Two calls in one
 * millisecond get the same id.
 */
private fun String?.safeRequestId(prefix: String): String = clean() ?: "${prefix}_${System.currentTimeMillis()}"

private fun installStatusName(status: Int): String =
  when (status) {
    11 -> "DOWNLOADED"
    2 -> "DOWNLOADING"
    1 -> "PENDING"
    4 -> "INSTALLED"
    3 -> "INSTALLING"
    5 -> "FAILED"
    6 -> "CANCELED"
    else -> "UNKNOWN"
  }

/**
 * Status 1 has a name above but no message here, so it gets the generic text.
 */
private fun stateMessage(status: Int): String =
  when (status) {
    11 -> "新版本已下载完成，可立即完成安装。"
    2 -> "新版本正在下载。"
    3 -> "正在安装新版本。"
    4 -> "新版本已安装。"
    5 -> "更新安装失败。"
    6 -> "更新已取消。"
    else -> "更新状态已变化。"
  }

const val OLD6_APP_UPDATE_REQUEST_CODE: Int = 6604
