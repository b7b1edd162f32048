package com.welnonor.valink

import android.net.VpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.proceedToggle(server: ServerStore.Server) {
    // The probe does network I/O, so it runs on Dispatchers.IO instead of the main thread.
    val r = withContext(Dispatchers.IO) { server.probe() }
    DiagLog.info("启动前探测 ${server.endpoint}：${r.message}")
    if (r.authenticated) {
        if (!r.ok) {
            // 认证通过但探测未成功：按探测失败处理，并提示切换网络。
            DiagLog.error(getString(R.string.probe_failed) + r.message)
            VpnState.update("error", r.message)
            renderStatus()
            showSwitchNetworkDialog()
            return
        }
        // TOFU：节点尚未保存指纹时，写回探测到的指纹；已保存的指纹与探测结果不符时不连接。
        if (r.fingerprint.isNotEmpty() && r.fingerprint != server.fingerprint) {
            if (server.fingerprint.isNotEmpty()) {
                val mismatch = "证书指纹与已保存的不一致"
                DiagLog.error(getString(R.string.probe_failed) + mismatch)
                VpnState.update("error", mismatch)
                renderStatus()
                showSwitchNetworkDialog()
                return
            }
            ServerStore.upsert(server.copy(fingerprint = r.fingerprint))
        }
        // Re-read the selection so a fingerprint saved just above is used; fall back to the probed
        // server when nothing is selected.
        val selected = ServerStore.getSelected() ?: server
        VpnState.update("connecting", getString(R.string.connecting_to, selected.displayName(getString(R.string.node_default))))
        renderStatus()
        // prepare returns an intent only when the user must still grant VPN consent; pendingStart
        // keeps the node for after that result.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            pendingStart = selected
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startVpnService(selected)
        }
    } else {
        DiagLog.error(getString(R.string.probe_failed) + r.message)
        // 先判断是否因套餐原因被拒，是则弹出专属对话框。
        val denyReason = planDenyReason()
        if (denyReason != null) {
            VpnState.update("error", denyReason)
            renderStatus()
            showPlanDeniedDialog(denyReason)
            return
        }
        VpnState.update("error", getString(R.string.auth_failed, r.message))
        renderStatus()
        // 已登录时静默重新同步一次。
        if (AccountStore.isLoggedIn) {
            autoSyncIfLoggedIn(true)
        }
        showSwitchNetworkDialog()
    }
}
