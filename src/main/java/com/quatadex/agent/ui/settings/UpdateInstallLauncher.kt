package com.quatadex.agent.ui.settings

import android.content.Intent

import com.quatadex.agent.update.InstallLaunchResult
import com.quatadex.agent.update.UpdateManifest

import java.io.File

/** 更新安装的调起入口。 */
interface UpdateInstallLauncher {
    /** 为已下载的 [apkFile]（对应 [manifest]）准备安装，并返回调起结果。 */
    fun prepareInstall(apkFile: File, manifest: UpdateManifest): InstallLaunchResult

    /** 允许安装未知来源应用的设置页 Intent。 */
    fun openUnknownSourcesSettings(): Intent
}
