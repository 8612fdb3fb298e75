/*
 * Shows an app update prompt that downloads an APK from the given url with the Fetch library and
 * then starts installing it. One status field drives everything. Fetch listener callbacks and the
 * enqueue error path set it. updateDownloadUi maps it to whether the progress group or the action
 * button is visible. gotoDownloadApk reads it to decide between starting a download, installing
 * the finished file, or doing nothing while a download runs. The fetch field is lateinit and only
 * assigned in initListener, so every download path relies on that method having run first.
 */
package com.beldera.app.v.common.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogUpdateVersionBinding
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.invisible
import com.beldera.app.utils.visible
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func
import java.io.File

class UpdateVersionDialog(private val activity: Activity, private val url: String, private val version: String, private val gotoDownload: Boolean = false)
    : BaseDialog<DialogUpdateVersionBinding>(activity,width = ScreenUtils.getAppScreenWidth()) {

    //状态 -1 失败  0 等待下载  1 下载中  2 下载完成
    private var downloadStatus = 0
    /**
     * Empty until onCompleted stores the path Fetch reports, after which the install button reuses
     * it.
     */
    private var filePath = ""
    private lateinit var fetch: Fetch
    /**
     * Stays -1 until enqueue reports a request id, and the close button checks it before
     * cancelling.
     */
    private var downloadId = -1
    @SuppressLint("SetTextI18n")
    override fun initListener() {
        dataBinding.tvVersion.text = "V${version}"

        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(activity)
            .setDownloadConcurrentLimit(3)
            .build()
        fetch = Fetch.getInstance(fetchConfiguration)
        fetch.addListener(object: AbstractFetchListener(){
            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
                // Every progress event sets the status back to 1 and pushes the percentage Fetch
                // reports to the bar and the label.
                downloadStatus = 1
                updateProgress(download.progress)
            }

            override fun onError(
                download: Download,
                error: Error,
                throwable: Throwable?
            ) {
                super.onError(download, error, throwable)
                downloadStatus = -1
                updateDownloadUi()
            }

            override fun onCompleted(download: Download) {
                super.onCompleted(download)
                filePath = download.file
                // installApk runs before the status becomes 2, but the button still switches to
                // install afterwards, so the user can retry installing from this dialog.
                installApk(filePath)
                downloadStatus = 2
                updateDownloadUi()
            }
        })
        ClickDelayUtils.doClickDelay(dataBinding.ivClose){
            // Cancels only when a request was actually enqueued. Otherwise closing just dismisses
            // the dialog.
            if (downloadId != -1){
                fetch.cancel(downloadId)
            }
            dismiss()
        }
        ClickDelayUtils.doClickDelay(dataBinding.tvSure){
            gotoDownloadApk()
        }
    }

    fun gotoDownloadApk(){
        // With an empty url, the action button and the automatic start do nothing.
        if (url.isEmpty()) return
        // Status 1 matches neither branch, so taps while a download runs are ignored.
        if (downloadStatus == 2){
            installApk(filePath)
        }else if (downloadStatus == 0 || downloadStatus == -1){
            downloadApk(url)
        }
    }


    override fun show() {
        super.show()
        // When gotoDownload is true, the download starts as soon as the dialog appears, without
        // waiting for a tap.
        if (gotoDownload){
            gotoDownloadApk()
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateDownloadUi(){
        // Any value other than -1 to 2 leaves the views as they are.
        when(downloadStatus){
            -1 -> { //下载失败
                invisible(dataBinding.groupProgress)
                visible(dataBinding.tvSure)
                dataBinding.tvSure.text = context.getString(R.string.app_update_download_retry)
            }
            0->{ //等待下载
                invisible(dataBinding.groupProgress)
                visible(dataBinding.tvSure)
                dataBinding.tvSure.text = context.getString(R.string.app_update_download_now)
            }
            1->{ //下载中
                visible(dataBinding.groupProgress)
                invisible(dataBinding.tvSure)
            }
            2->{ //下载完成
                invisible(dataBinding.groupProgress)
                visible(dataBinding.tvSure)
                dataBinding.tvSure.text = context.getString(R.string.app_update_install_now)
            }
            else->{}
        }
    }

    fun updateProgress(progress: Int){
        dataBinding.progressBar.progress = progress
        // For example, a progress of 42 shows "42%".
        dataBinding.tvProgress.text = "$progress%"
    }

    private fun downloadApk(url: String) {
        // The status is set to 1 before enqueueing, so a second tap during the enqueue is already
        // ignored.
        downloadStatus = 1
        updateDownloadUi()
        // The name comes from the app name, so every download targets the same path, and any
        // earlier file there is deleted before writing.
        val fileName = AppUtils.getAppName()
        val filePath: String = AppApplication.instance.getUpdateVersionFilePath(fileName)
        if (File(filePath).exists()){
            FileUtils.delete(filePath)
        }
        val request = Request(url, filePath)
        // The success callback records the id for cancelling. The failure callback logs the error
        // and sets the status to -1, so the button offers a retry.
        fetch.enqueue(request, Func<Request> {
            downloadId = it.id
        },Func<Error> {
            LogUtils.e(it)
            downloadStatus = -1
            updateDownloadUi()
        })
    }


    private fun installApk(filePath: String){
        // From Android O, installing needs the unknown-sources permission. Without it, the user is
        // sent to that settings screen for this package instead of the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.packageManager.canRequestPackageInstalls()) {
                AppUtils.installApp(filePath)
            } else {
                val packageURI: Uri = Uri.parse("package:" + activity.packageName)
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }

        } else {
            AppUtils.installApp(filePath)
        }
    }

}
