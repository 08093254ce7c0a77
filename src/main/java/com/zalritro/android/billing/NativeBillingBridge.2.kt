package com.zalritro.android.billing

import org.json.JSONArray
import org.json.JSONObject

/**
 * These action names match the prefixes the injected script passes to makeRequestId, so keep them
 * in step.
 */
private const val ACTION_PURCHASE = "billing_purchase"
private const val ACTION_THEME_PURCHASE = "billing_theme_purchase"
private const val ACTION_RESTORE = "billing_restore"
private const val ACTION_THEME_RESTORE = "billing_theme_restore"
private const val ACTION_FEATURE_PURCHASE = "billing_feature_purchase"
private const val ACTION_FEATURE_RESTORE = "billing_feature_restore"
private const val ACTION_MANAGE = "billing_manage"

/**
 * Error codes reported to the page. They are fixed strings the page can match on.
 */
private const val CODE_INVALID = "BILLING_INVALID_REQUEST"
private const val CODE_NOT_READY = "BILLING_NOT_READY"
private const val CODE_UNSUPPORTED = "BILLING_UNSUPPORTED"
private const val CODE_FAILED = "BILLING_ACTION_FAILED"

fun buildOld6BridgeAugmentationScript(
  runtimeJson: String,
  updateRuntimeJson: String,
  wechatRuntimeJson: String
): String =
  """
    (function () {
      try {
        var nativeBridge = window.Old6Bridge;
        var nativeBilling = window.Old6BillingBridge;
        var nativeUpdate = window.Old6AppUpdateBridge;
        var nativeWechat = window.Old6WechatBridge;
        var billingRuntime = $runtimeJson;
        var updateRuntime = $updateRuntimeJson;
        var wechatRuntime = $wechatRuntimeJson;
        if (!nativeBridge || !nativeBilling || !nativeUpdate || !nativeWechat) return;
        if (window.__old6AndroidBridgeInstalled) {
          if (window.Old6Bridge) {
            window.Old6Bridge.__billingRuntime = billingRuntime;
            window.Old6Bridge.__appUpdateRuntime = updateRuntime;
            window.Old6Bridge.__wechatRuntime = wechatRuntime;
          }
          return;
        }
        window.__old6AndroidBridgeInstalled = true;
        var billingRequests = window.__old6BillingRequests || (window.__old6BillingRequests = Object.create(null));
        var updateRequests = window.__old6AppUpdateRequests || (window.__old6AppUpdateRequests = Object.create(null));
        var wechatRequests = window.__old6WechatRequests || (window.__old6WechatRequests = Object.create(null));
        var makeRequestId = function (prefix) {
          return (prefix || 'req') + '_' + Date.now().toString(36) + '_' + Math.random().toString(36).slice(2, 8);
        };
        window.__old6NativeBillingResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && billingRequests[requestId]) {
              var entry = billingRequests[requestId];
              delete billingRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:billing-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.__old6NativeAppUpdateResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && updateRequests[requestId]) {
              var entry = updateRequests[requestId];
              delete updateRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:app-update-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.__old6NativeWechatResult = function (result) {
          try {
            var resolved = result;
            if (typeof result === 'string') {
              resolved = JSON.parse(result);
            }
            var requestId = resolved && resolved.requestId;
            if (requestId && wechatRequests[requestId]) {
              var entry = wechatRequests[requestId];
              delete wechatRequests[requestId];
              if (resolved.ok) {
                entry.resolve(resolved);
              } else {
                entry.reject(resolved);
              }
            }
            try {
              window.dispatchEvent(new CustomEvent('old6:wechat-result', { detail: resolved }));
            } catch (_) {}
            return resolved;
          } catch (_) {
            return null;
          }
        };
        window.Old6Bridge = {
          __native: true,
          __billingRuntime: billingRuntime,
          __appUpdateRuntime: updateRuntime,
          __wechatRuntime: wechatRuntime,
          share: function (title, text, url) {
            if (nativeBridge.share) nativeBridge.share(title || '', text || '', url || '');
          },
          download: function (url, filename, mimeType) {
            if (nativeBridge.download) nativeBridge.download(url || '', filename || '', mimeType || '');
          },
          downloadBase64: function (dataUrl, filename, mimeType) {
            if (nativeBridge.downloadBase64) nativeBridge.downloadBase64(dataUrl || '', filename || '', mimeType || '');
          },
          getAppInfo: function () {
            return nativeBridge.getAppInfo ? nativeBridge.getAppInfo() : null;
          },
          onUnreadCountChanged: function (count) {
            var n = Number(count);
            if (!isFinite(n) || n < 0) n = 0;
            if (nativeBridge.onUnreadCountChanged) nativeBridge.onUnreadCountChanged(Math.floor(n));
          },
          setSessionToken: function (token) {
            if (nativeBridge.setSessionToken) nativeBridge.setSessionToken(token || '');
          },
          getBillingRuntime: function () {
            return Object.assign({}, billingRuntime);
          },
          getUpdateRuntime: function () {
            return Object.assign({}, updateRuntime);
          },
          getWechatRuntime: function () {
            return Object.assign({}, wechatRuntime);
          },
          wechatLogin: function (request) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('wechat_login');
              wechatRequests[requestId] = { resolve: resolve, reject: reject };
              nativeWechat.wechatLogin(requestId, JSON.stringify(request || {}));
            });
          },
          purchaseAddon: function (storeId, addonCode, interval) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseAddon(requestId, storeId || '', addonCode || '', interval || '');
            });
          },
          purchaseThemePack: function (storeId, themeKey, productId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_theme_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseThemePack(requestId, storeId || '', themeKey || '', productId || '');
            });
          },
          purchaseFeatureProduct: function (storeId, addonCode, productId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_feature_purchase');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.purchaseFeatureProduct(requestId, storeId || '', addonCode || '', productId || '');
            });
          },
          restorePurchases: function (storeId) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.restorePurchases(requestId, storeId || '');
            });
          },
          restoreThemePurchases: function (storeId, productIds) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_theme_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (Array.isArray(productIds)) {
                try {
                  payload = JSON.stringify(productIds);
                } catch (_) {}
              }
              nativeBilling.restoreThemePurchases(requestId, storeId || '', payload || '');
            });
          },
          restoreFeaturePurchases: function (storeId, addonCode, productIds) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_feature_restore');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (Array.isArray(productIds)) {
                try {
                  payload = JSON.stringify(productIds);
                } catch (_) {}
              }
              nativeBilling.restoreFeaturePurchases(requestId, storeId || '', addonCode || '', payload || '');
            });
          },
          manageSubscriptions: function () {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('billing_manage');
              billingRequests[requestId] = { resolve: resolve, reject: reject };
              nativeBilling.manageSubscriptions(requestId);
            });
          },
          checkForAppUpdate: function (policy) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_check');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              var payload = '';
              if (typeof policy === 'string') {
                payload = policy;
              } else if (policy && typeof policy === 'object') {
                try {
                  payload = JSON.stringify(policy);
                } catch (_) {}
              }
              nativeUpdate.checkForAppUpdate(requestId, payload || '');
            });
          },
          startAppUpdate: function (mode, storeUrl) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_start');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              nativeUpdate.startAppUpdate(requestId, mode || '', storeUrl || '');
            });
          },
          openAppStore: function (storeUrl) {
            return new Promise(function (resolve, reject) {
              var requestId = makeRequestId('app_update_open_store');
              updateRequests[requestId] = { resolve: resolve, reject: reject };
              nativeUpdate.openAppStore(requestId, storeUrl || '');
            });
          }
        };
      } catch (_) {}
    })();
    true;
  """.trimIndent()

/**
 * Trims the value and turns null, empty or whitespace-only input into null, so "  " gives null and
 * " a " gives "a".
 */
private fun clean(value: String?): String? = value?.trim().takeUnless { it.isNullOrEmpty() }

/**
 * The fallback id is built only from the prefix and the millisecond clock, so two fallbacks in the
 * same millisecond are identical.
 */
private fun safeRequestId(value: String?, prefix: String): String =
  clean(value) ?: "${prefix}_${System.currentTimeMillis()}"

/**
 * Same rule as clean: the value is trimmed, and blank becomes null.
 */
private fun nullIfBlank(value: String?): String? = value?.trim().takeUnless { it.isNullOrEmpty() }

/**
 * Returns null for malformed text and for JSON whose top level is not an object.
 */
private fun toJsonObjectOrNull(json: String): JSONObject? =
  runCatching { JSONObject(json) }.getOrNull()

/**
 * Builds a map in the order keys() yields. Nested objects become maps recursively, and a top-level
 * JSON null becomes a Kotlin null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    var value = opt(key)
    if (value is JSONObject) {
      value = value.toMap()
    } else if (value is JSONArray) {
      // Only nested objects inside arrays are converted; other elements are kept as they are.
      val array = value
      value = buildList {
        for (index in 0 until array.length()) {
          var item = array.opt(index)
          if (item is JSONObject) item = item.toMap()
          add(item)
        }
      }
    } else if (value == JSONObject.NULL) {
      value = null
    }
    map[key] = value
  }
  return map
}

/**
 * Returns an empty set for null or blank input, and also when the text is not a JSON array,
 * because a parse failure discards everything. Entries are trimmed, blank ones are dropped and
 * duplicates collapse, so [" a ","a",""] gives {"a"}.
 */
private fun parseProductIdSet(raw: String?): Set<String> {
  val cleaned = clean(raw) ?: return emptySet()
  return runCatching {
    val array = JSONArray(cleaned)
    val productIds = mutableSetOf<String>()
    for (index in 0 until array.length()) {
      // optString turns non-string entries into their text form, so 12 becomes "12".
      val value = array.optString(index)?.trim().orEmpty()
      if (value.isNotEmpty()) productIds.add(value)
    }
    productIds
  }.getOrDefault(emptySet())
}
