// Stand-in for AgentWeb's client base classes: the app's WebViewClient/WebChromeClient subclasses extend these; they
// show AgentWeb's error page on a main-frame error, drive its progress indicator, and run the page's file chooser
// through FileCompressor.
package com.just.agentweb

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.just.agentweb.filechooser.FileCompressor

open class WebViewClient : android.webkit.WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) (view.tag as? AgentWeb)?.showErrorPage()
    }
}

open class WebChromeClient : android.webkit.WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        (view.tag as? AgentWeb)?.onProgress(newProgress)
    }

    override fun onShowFileChooser(
        view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
    ): Boolean {
        val activity = view.context as? ComponentActivity ?: return false
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "agentweb_file_chooser", ActivityResultContracts.StartActivityForResult()
        ) {
            launcher?.unregister()
            val uris = FileChooserParams.parseResult(it.resultCode, it.data)
            FileCompressor.getInstance().compressFile("agentweb_file_chooser", uris, callback)
        }
        launcher.launch(params.createIntent())
        return true
    }
}

class DefaultWebClient {
    /**
     * This stub's OpenOtherPageWays has only DISALLOW, while AgentWeb's
     * DefaultWebClient.OpenOtherPageWays also offers ASK and DERECT.
     */
    enum class OpenOtherPageWays { DISALLOW }
}
