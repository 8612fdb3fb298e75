// Stand-in for AgentWeb's FileCompressor: the registry of engines that get the files a page picked in its file chooser
// before they go back to the page (the last registered engine answers; with none, the files go back as picked).
package com.just.agentweb.filechooser

import android.net.Uri
import android.webkit.ValueCallback

class FileCompressor private constructor() {

    private val engines = ArrayList<FileCompressEngine>()

    fun registerFileCompressEngine(engine: FileCompressEngine) {
        engines.add(engine)
    }

    fun unregisterFileCompressEngine(engine: FileCompressEngine) {
        engines.remove(engine)
    }

    internal fun compressFile(eventKey: String, uris: Array<Uri>?, callback: ValueCallback<Array<Uri>>) {
        val engine = engines.lastOrNull()
        if (engine == null) callback.onReceiveValue(uris) else engine.compressFile(eventKey, uris, callback)
    }

    interface FileCompressEngine {
        fun compressFile(eventKey: String?, uriArray: Array<Uri>?, callback: ValueCallback<Array<Uri>>?)
    }

    companion object {
        private val instance = FileCompressor()

        fun getInstance() = instance
    }
}
