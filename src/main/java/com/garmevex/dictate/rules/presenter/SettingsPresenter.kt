package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.ApiCalls
import com.garmevex.dictate.rules.domain.request.Session
import com.garmevex.dictate.rules.domain.request.send
import javax.inject.Inject

class SettingsPresenter @Inject constructor(private val api: ApiCalls, private val session: Session) {

    interface SettingsView {
        fun ready(): Boolean
        fun showLoading()
        fun showSettings()
        fun showSyncError()
        fun showUserLoadError()
        fun showInvalidToken()
        fun showUserLogout()
        fun showUserLogoutError(errorMessage: ErrorMessage)
        fun showUpdateDone()
        fun estimateAppFileSize(): Long
        fun getAppInfo(): Pair<String, String>
        fun systemVersion(): String
        fun pushToken(): String
    }

    private var view: SettingsView? = null
    /** The view while its fragment is attached; answers that come later skip it. */
    private val readyView: SettingsView? get() = view?.takeIf { it.ready() }

    /** The signed-in user, shared with the other settings presenters. */
    val user: User? get() = session.user

    fun attachView(view: SettingsView) {
        this.view = view
    }

    fun destroy() {
        view = null
    }

    /** A refresh keeps the list on screen; the first load shows the progress. */
    fun loadSettings(refresh: Boolean) {
        if (!refresh) view?.showLoading()
        api.user().send({ readyView?.showUserLoadError() }, { readyView?.showInvalidToken() }) { user ->
            session.user = user
            readyView?.showSettings()
            syncDevice()
        }
    }

    fun toggleReceiveNotifications() {
        val settings = user?.userSettings ?: return
        updateSettings("notifyPendingApproval", !settings.notifyPendingApproval)
    }

    fun toggleConfirmUpload() {
        val user = user ?: return
        updateSettings("confirmUploadEnabled", !user.confirmUploadEnabled)
    }

    fun logOutUser() {
        api.logout().send({ readyView?.showUserLogoutError(it) }, { readyView?.showInvalidToken() }) {
            session.user = null
            readyView?.showUserLogout()
        }
    }

    /** A failed change binds the list again, so the toggle shows the state the server kept. */
    private fun updateSettings(name: String, value: Any) {
        api.updateSettings(mapOf(name to value)).send({ readyView?.showUpdateDone() }, { readyView?.showInvalidToken() }) { user ->
            session.user = user
            readyView?.showUpdateDone()
        }
    }

    /** Tells the server about this installation: push token, versions and the storage used. */
    private fun syncDevice() {
        val view = readyView ?: return
        val device = mapOf(
            "pushToken" to view.pushToken(),
            "appVersion" to view.getAppInfo().first,
            "packageName" to view.getAppInfo().second,
            "systemVersion" to view.systemVersion(),
            "usedStorage" to view.estimateAppFileSize()
        )
        api.syncDevice(device).send({ readyView?.showSyncError() }) {}
    }
}
