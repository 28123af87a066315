/*
 * Runtime exception that tags an error with a domain string and a GpmWebViewErrorCode, on top of
 * the usual message and cause. The detail getters look one level into the cause. toJson writes the
 * exception and its chain of causes as JSONObjects nested under "error" keys, and toString returns
 * that JSON as text.
 */
package com.caltato.webview

import android.content.ContentValues
import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONObject

class GpmWebViewException : RuntimeException {
    companion object {
        const val serialVersionUID = 1L
        /**
         * Code written for causes that are not GpmWebViewException and so have no code of their
         * own.
         */
        private const val DEFAULT_THROWABLE_ERROR_CODE = -1
    }

    /** define your domain that the error belong to */
    private val domain: String
    /** the exception code */
    private val code: GpmWebViewErrorCode

    /**
     * detailDomain is null, and detailCode is 0, unless the direct cause is a GpmWebViewException.
     * The is-check runs first, so isOwnCause never sees a null cause here.
     */
    val detailDomain: String?
        get() {
            return if (cause is GpmWebViewException && !isOwnCause) (cause as GpmWebViewException).domain else null
        }
    val detailCode: Int
        get() {
            return if (cause is GpmWebViewException && !isOwnCause) (cause as GpmWebViewException).code.value else 0
        }
    val detailMessage: String?
        get() {
            return cause?.message
        }

    constructor(domain: String, code: GpmWebViewErrorCode, text: String?) : super(text) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, throwable: Throwable?) : super(throwable) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?, error: Throwable?) : super(message, error) {
        this.domain = domain
        this.code = code
    }

    /**
     * The format string must not be null, since !! throws first. For example, ("%d items", 3)
     * gives the message "3 items".
     */
    constructor(domain: String, code: GpmWebViewErrorCode, textWithFormat: String?, vararg args: Any?) : this(domain, code, String.format(textWithFormat!!, *args))

    private val isOwnCause: Boolean
        get() = cause!! === this

    /**
     * Other throwables get their class name as domain and -1 as code. Recursion stops at a null
     * cause or a self-cause. A nested GpmWebViewException switches back to its own toJson.
     */
    private fun causeToJson(t: Throwable): JSONObject {
        val json: JSONObject
        if (t is GpmWebViewException) {
            json = t.toJson()
        } else {
            json = JSONObject()
            json.put("domain", t::class.java.toString())
            json.put("code", DEFAULT_THROWABLE_ERROR_CODE)
            json.put("message", t.message)
            val cause = t.cause
            if (cause != null && cause !== t) {
                json.put("error", causeToJson(cause))
            }
        }
        return json
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("domain", domain)
            json.put("code", code)
            json.put("message", message)
            if ((cause != null) && !isOwnCause) {
                json.put("error", causeToJson(cause!!))
            }
        } catch (e: Exception) {
            Logger.e(ContentValues.TAG, Log.getStackTraceString(e))
        }
        return json
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
