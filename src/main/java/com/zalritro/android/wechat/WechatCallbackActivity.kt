/*
 * Receives WeChat SDK callbacks, turns each one into a WechatCallbackPayload and starts the intent
 * from createMainActivityIntent, then finishes. onCreate and onNewIntent pass the intent to
 * IWXAPI, which reports through onReq or onResp. An unhandled intent, any request, or any response
 * that is not a SendAuth response yields WECHAT_CALLBACK_FAILED.
 */
package com.zalritro.android.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WechatCallbackActivity : Activity(), IWXAPIEventHandler {
  /**
   * Kept so onNewIntent reuses it; if it is null, every intent counts as unhandled.
   */
  private var api: IWXAPI? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = createWechatApi()
    val handled = api?.handleIntent(intent, this) == true

    if (!handled) {
      forwardResult(
        WechatCallbackPayload(
          code = null,
          state = null,
          errorCode = "WECHAT_CALLBACK_FAILED",
          errorMessage = "微信回调处理失败，请稍后重试。"
        )
      )
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls see this callback.
    setIntent(intent)

    val handled = intent != null && api?.handleIntent(intent, this) == true
    if (!handled) {
      forwardResult(
        WechatCallbackPayload(
          code = null,
          state = null,
          errorCode = "WECHAT_CALLBACK_FAILED",
          errorMessage = "微信回调处理失败，请稍后重试。"
        )
      )
    }
  }

  override fun onReq(req: BaseReq?) {
    forwardResult(
      WechatCallbackPayload(
        code = null,
        state = null,
        errorCode = "WECHAT_CALLBACK_FAILED",
        errorMessage = "收到未识别的微信请求。"
      )
    )
  }

  override fun onResp(resp: BaseResp?) {
    // Only SendAuth responses are expected; other command types get the generic failure.
    if (resp == null || resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
      forwardResult(
        WechatCallbackPayload(
          code = null,
          state = null,
          errorCode = "WECHAT_CALLBACK_FAILED",
          errorMessage = "收到未识别的微信登录响应。"
        )
      )
      return
    }

    // A matching type does not guarantee the class, so a safe cast guards the field reads.
    val authResp = resp as? SendAuth.Resp
    if (authResp == null) {
      forwardResult(
        WechatCallbackPayload(
          code = null,
          state = null,
          errorCode = "WECHAT_CALLBACK_FAILED",
          errorMessage = "微信登录响应无效。"
        )
      )
      return
    }

    // ERR_OK keeps the code and state. Cancel and deny keep only the state. Other codes use the
    // trimmed errStr, so "  timeout " becomes "timeout", and a blank errStr falls back to the
    // fixed message.
    val payload = when (authResp.errCode) {
      BaseResp.ErrCode.ERR_OK -> WechatCallbackPayload(
        code = authResp.code,
        state = authResp.state,
        errorCode = null,
        errorMessage = null
      )

      BaseResp.ErrCode.ERR_USER_CANCEL -> WechatCallbackPayload(
        code = null,
        state = authResp.state,
        errorCode = "WECHAT_AUTH_CANCELLED",
        errorMessage = "你已取消微信登录。"
      )

      BaseResp.ErrCode.ERR_AUTH_DENIED -> WechatCallbackPayload(
        code = null,
        state = authResp.state,
        errorCode = "WECHAT_AUTH_DENIED",
        errorMessage = "微信登录授权被拒绝。"
      )

      else -> WechatCallbackPayload(
        code = null,
        state = authResp.state,
        errorCode = "WECHAT_CALLBACK_FAILED",
        errorMessage = authResp.errStr?.trim().takeUnless { it.isNullOrBlank() } ?: "微信登录失败，请稍后重试。"
      )
    }

    forwardResult(payload)
  }

  private fun forwardResult(payload: WechatCallbackPayload) {
    // Finishing right away keeps this activity from staying open after the result is passed on.
    startActivity(createMainActivityIntent(this, payload))
    finish()
  }
}
