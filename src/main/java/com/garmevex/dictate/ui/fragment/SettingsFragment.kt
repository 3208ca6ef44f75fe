/*
 * Shows the signed-in user's settings as one sectioned RecyclerView list and turns taps and
 * sub-screen results into presenter calls. Dagger fills the presenters and the router in onCreate,
 * and each is then attached to this fragment as its view. The settings presenter loads the user,
 * and each showSettings or showUpdateDone callback rebuilds the whole list from that user in
 * bindSettingsList. Sub-screens for the security PIN, contact mail and signature report back
 * through Observers, whose results go to presenters. Failures come back as delayed error dialogs,
 * kept one at a time in errorDialog, each with a retry action.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.SimpleItemAnimator

import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.list.adapter.SettingsAdapter
import com.garmevex.dictate.common.list.item.SettingsButtonItem
import com.garmevex.dictate.common.list.item.SettingsHeaderItem
import com.garmevex.dictate.common.list.item.SettingsItem
import com.garmevex.dictate.common.list.item.SettingsSelectItem
import com.garmevex.dictate.common.list.item.SettingsTextItem
import com.garmevex.dictate.common.list.item.SettingsToggleItem
import com.garmevex.dictate.common.navigation.SettingsRouter
import com.garmevex.dictate.common.navigation.removeFragment
import com.garmevex.dictate.common.util.OnBackPressedListener
import com.garmevex.dictate.common.util.appVersionName
import com.garmevex.dictate.common.util.isDarkModeSupported
import com.garmevex.dictate.common.util.isIntercomAvailable
import com.garmevex.dictate.common.util.saveBitmapToFile
import com.garmevex.dictate.common.util.trackScreen
import com.garmevex.dictate.common.view.decoration.SettingsDividerDecoration
import com.garmevex.dictate.di.component.DaggerSettingsComponent
import com.garmevex.dictate.di.component.SettingsComponent
import com.garmevex.dictate.di.module.ApiCallsModule
import com.garmevex.dictate.di.module.CountObserverPresenterModule
import com.garmevex.dictate.di.module.RetrofitCallsModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.request.DevelopMode
import com.garmevex.dictate.rules.domain.request.checkDevelopMode
import com.garmevex.dictate.rules.presenter.ContactMailPresenter
import com.garmevex.dictate.rules.presenter.SettingsPresenter
import com.garmevex.dictate.rules.presenter.SignaturePresenter
import com.garmevex.dictate.storage.calculateUsedStorage
import com.garmevex.dictate.ui.view.custom.StickyLayoutManagerWrapper

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment(),
    SettingsPresenter.SettingsView,
    SignaturePresenter.SignatureView,
    ContactMailPresenter.ContactMailView, OnBackPressedListener {

    private var progressShown = false
    private var loading = false
    // Set once in onCreate from isIntercomAvailable; bindSettingsList appends the Intercom row
    // only when it is true.
    private var intercomEnabled = false
    // Holds the one dialog on screen: every new dialog dismisses the previous one first, each
    // button clears it, and onDestroy dismisses it.
    private var errorDialog: AlertDialog? = null
    private val viewLocation = IntArray(2)

    // Handed to the adapter, together with itemClickListener, only when bindSettingsList first
    // creates the adapter.
    private val settingsClickListener = SettingsClickListener(this)

    @Inject
    lateinit var settingsPresenter: SettingsPresenter

    @Inject
    lateinit var signaturePresenter: SignaturePresenter

    @Inject
    lateinit var settingsRouter: SettingsRouter

    @Inject
    lateinit var contactMailPresenter: ContactMailPresenter

    // First is the version name, second the package name; getAppInfo puts the installed version first.
    private val appInfo = "1.16.2" to "com.garmevex.beacon.dictate"

    //Inject
    private val component: SettingsComponent by lazy {
        // Built on first access, which is the inject call at the start of onCreate, with new
        // module instances for this component.
        DaggerSettingsComponent.builder()
            .appComponent(dictateApplication().appComponent)
            .apiCallsModule(ApiCallsModule())
            .retrofitCallsModule(RetrofitCallsModule())
            .countObserverPresenterModule(CountObserverPresenterModule())
            .build()
    }

    // Tags are adapter positions; rows hidden for this user move the later toggles up
    private val itemClickListener = View.OnClickListener { view ->
        val pos = view.tag as? Int ?: return@OnClickListener
        // Taps before the user and its settings have loaded are ignored.
        val u = settingsPresenter.user ?: return@OnClickListener
        val s = u.userSettings ?: return@OnClickListener
        // Mirrors the condition under which bindSettingsList removes the PIN row from the account
        // section.
        val hiddenSecurityPin = if (u.securityPin == null && !s.allowSecurityPin) 1 else 0
        // The Intercom term reads the user's intercomEnabled setting.
        val hiddenRowCount = (if (!s.intercomEnabled) 1 else 0) + hiddenSecurityPin
        // Example with every optional row shown (intercom on, PIN row kept, dark mode supported):
        // hiddenRowCount is 0, so confirm upload is 15 and dark mode is 14. With intercom off it
        // drops to 14 and 13. hiddenRowCount already counts a hidden PIN row.
        val confirmUploadPosition =
            15 - hiddenRowCount - (if (isDarkModeSupported()) 0 else 1)

        // Position 5 stays fixed because every row that can be hidden comes after it. The first
        // matching branch wins: with dark mode unsupported and nothing hidden,
        // confirmUploadPosition is 15 - 0 - 1 = 14, which equals the dark mode branch, so position
        // 14 toggles confirm upload.
        when (pos) {
            5 -> settingsPresenter.toggleReceiveNotifications()
            confirmUploadPosition -> toggleConfirmUpload()
            14 - hiddenRowCount -> toggleDarkMode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come first, because the lateinit presenters and router are used a few
        // lines below and would throw if still unset.
        component.inject(this)
        super.onCreate(savedInstanceState)
        trackScreen(requireActivity(), "Settings screen")
        checkIntercomAvailability()
        settingsPresenter.attachView(this)
        signaturePresenter.attachView(this)
        contactMailPresenter.attachView(this)
        settingsRouter.attach(this)
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the fragment.
        errorDialog?.dismiss()
        errorDialog = null
        settingsPresenter.destroy()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once views exist, because the showSettings callback touches them.
        // Swipe refresh passes true instead of false.
        settingsPresenter.loadSettings(false)
        // Needed so that onOptionsItemSelected receives the toolbar's home button.
        this.setHasOptionsMenu(true)
        setupToolbar()
        setupSwipeRefresh()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_settings
    }

    /**
     * Estimate user used data.
     */
    override fun estimateAppFileSize(): Long {
        // Answers the presenter with the storage total that calculateUsedStorage computes for this
        // context.
        return calculateUsedStorage(requireContext())
    }

    /**
     * Get application version and package name.
     */
    override fun getAppInfo(): Pair<String, String> {
        // Only the version is replaced, read from the installed package; the package name stays
        // the literal from appInfo.
        return appInfo.copy(first = appVersionName(requireContext()))
    }

    /**
     * Get application version sdk.
     */
    override fun systemVersion(): String {
        // The API level as a decimal string, for example "29".
        return "${Build.VERSION.SDK_INT}"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Same steps as onBackPressed.
                closeFragment(TAG)
                navigator().goBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun pushToken(): String {
        return currentPushToken()
    }

    override fun ready(): Boolean {
        // showErrorDialog checks this after its delay, so no dialog is built for a detached
        // fragment.
        return isAdded
    }

    private fun checkIntercomAvailability() {
        intercomEnabled = isIntercomAvailable()
    }

    /**
     * Hide the refresher. The refresher must go down for finish the refresh process.
     */
    private fun hideRefreshing() {
        // Clearing the flag stops the pull-to-refresh spinner after a refresh started by the
        // listener in setupSwipeRefresh.
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * This function send request to the presenter to log out the user.
     */
    internal fun logOutUser() {
        // Marks the adapter as loading before the request. showErrorDialog clears it if logout
        // fails.
        setLoading(true)
        settingsPresenter.logOutUser()
    }

    /**
     * Show progress to the user.
     */
    override fun showLoading() {
        // The progress bar sits inside the error container, so the container is shown while the
        // list, warning and start views are hidden.
        containerErrorView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        swipeRefreshLayout.visibility = View.GONE
        warningView.visibility = View.GONE
        startViewView.visibility = View.GONE
    }

    /**
     * Hide progress dialog and show recycler view.
     */
    override fun showSettings() {
        hideRefreshing()
        // Visibility is switched only when coming from the loading or error state, but the list is
        // rebuilt on every call.
        if (swipeRefreshLayout.visibility != View.VISIBLE) {
            swipeRefreshLayout.visibility = View.VISIBLE
            containerErrorView.visibility = View.GONE
            progressBar.visibility = View.GONE
            warningView.visibility = View.GONE
            startViewView.visibility = View.GONE
        }
        bindSettingsList()
    }

    override fun showSyncError() {
        //Empty.
    }

    override fun showUserLoadError() {
        try {
            // Handler() binds to the calling thread's Looper and throws when that thread has none,
            // which the catch logs. After 300 ms the isAdded check keeps a detached fragment from
            // navigating.
            android.os.Handler().postDelayed({
                if (isAdded) {
                    navigateToLogin()
                }
            }, 300)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    override fun showInvalidToken() {
        try {
            // Same delayed, guarded redirect to login as in showUserLoadError.
            android.os.Handler().postDelayed({
                if (isAdded) {
                    navigateToLogin()
                }
            }, 300)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    override fun showUserLogout() {
        navigateToLogin()
    }

    override fun showUserLogoutError(errorMessage: ErrorMessage) {
        // Try again reruns logOutUser, which sets the loading state again before calling the
        // presenter.
        showErrorDialog(errorMessage) {
            logOutUser()
        }
    }

    override fun onUserContactMailUpdateError(errorMessage: ErrorMessage) {
        showErrorDialog(errorMessage, ContactMailRetry(contactMailPresenter))
    }

    override fun onUserContactMailSaved() {
        // The list is rebuilt before the confirmation dialog opens. Without a context the dialog
        // is skipped.
        showUpdateDone()
        context?.let {
            errorDialog?.dismiss()
            errorDialog = AlertDialog.Builder(it, R.style.AppDialog)
                .setTitle(R.string.contactEmail_dialog_confirmation_title)
                .setMessage(R.string.contactEmail_dialog_confirmation_message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    errorDialog?.dismiss()
                    errorDialog = null
                }
                .setCancelable(false)
                .show()
        }
    }

    override fun onSignatureUpdateSaved() {
        showUpdateDone()
    }

    override fun onSignatureUpdateError(errorMessage: ErrorMessage) {
        showErrorDialog(errorMessage, SignatureRetry(signaturePresenter))
    }

    override fun showUpdateDone() {
        bindSettingsList()
    }

    /**
     * Show dialog error case.
     *
     * @param errorMessage: the error data class w/code and message to show the user.
     * @param retry: the function to repeat if case processed error.
     */
    private fun showErrorDialog(errorMessage: ErrorMessage, retry: () -> Unit) {
        try {
            // The dialog is built 1000 ms later, and only if the fragment is still added by then.
            android.os.Handler().postDelayed({
                if (ready()) {
                    fun getTryAgainAction(retry: () -> Unit): DialogInterface.OnClickListener {
                        return DialogInterface.OnClickListener {
                            dialogInterface, which ->
                            errorDialog?.dismiss()
                            errorDialog = null
                            retry()
                        }
                    }

                    fun getCloseAction(): DialogInterface.OnClickListener {
                        return DialogInterface.OnClickListener {
                                dialogInterface, which ->
                            errorDialog?.dismiss()
                            errorDialog = null
                        }
                    }

                    // Starts as the error code and is then reused to hold the string resource id
                    // for codes 600 to 602.
                    var messageIndex: Int = errorMessage.code

                    // Codes 600, 601 and 602 map to local strings, and only 600 formats the code
                    // into its text. For example, code 601 shows the internet error string and
                    // drops the server message.
                    val message = if (messageIndex in 600..602) {
                        when (messageIndex) {
                            600 -> {
                                messageIndex = R.string.unknown_error
                                resources.getString(messageIndex, errorMessage.code)
                            }
                            601 -> {
                                messageIndex = R.string.internet_error
                                resources.getString(messageIndex)
                            }
                            602 -> {
                                messageIndex = R.string.connection_timeout
                                resources.getString(messageIndex)
                            }
                            else -> {
                                resources.getString(messageIndex)
                            }
                        }
                    } else {
                        // Other codes show the server message followed by a formatted error-code
                        // line, for example the message, then the error_code string filled with
                        // 500. Code 429 shows the message alone.
                        if (errorMessage.code != 429) {
                            "${errorMessage.message}\n${String.format(resources.getString(R.string.error_code), errorMessage.code)}"
                        } else {
                            errorMessage.message
                        }
                    }

                    // Clears the adapter's loading flag that logOutUser set, so the list reacts
                    // again once the request has failed.
                    setLoading(false)

                    errorDialog?.dismiss()
                    // Not cancelable, so the user must press Cancel or Try again. Both clear
                    // errorDialog, and Try again then runs retry.
                    errorDialog = AlertDialog.Builder(requireContext(), R.style.AppDialog)
                        .setTitle(R.string.error_happen)
                        .setMessage(message)
                        .setNegativeButton(R.string.cancel, getCloseAction())
                        .setPositiveButton(R.string.try_again, getTryAgainAction(retry))
                        .setCancelable(false)
                        .show()
                }
            }, 1000)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * Bind settings items to recycler view.
     */
    private fun bindSettingsList() {
        // Without a loaded user the current list is left unchanged.
        val u = settingsPresenter.user ?: return

        //Header Settings list.
        val headerSettingsTileList = resources.getStringArray(R.array.settings_header).mapIndexed {idx, e ->
            SettingsHeaderItem(idx, e)
        }

        //Dictation Settings list.
        val priorities = resources.getStringArray(R.array.priorities)

        // Stored priorities are 1-based. Priority 1 shows the first array entry, while 0 or a
        // value past the array (such as 4 with three entries) shows the select-priority prompt.
        val priority = u.priority - 1
        val priorityText = if (priority in 0..priorities.lastIndex) {
            priorities[priority]
        } else {
            resources.getString(R.string.select_priority)
        }

        val dictationSettingsTileList = resources.getStringArray(R.array.dictation_settings).mapIndexed {idx, e ->
            when (idx) {
                // Index 0 is priority and 1 is group. Every later index is treated as document
                // type.
                0 -> { //Priority
                    SettingsSelectItem(idx, e, priorityText, resources.getString(R.string.select_priority))
                }
                1 -> { //Group
                    SettingsSelectItem(idx, e, u.group?.name, resources.getString(R.string.select_group))
                }
                else -> { //Document type
                    SettingsSelectItem(idx, e, u.documentType?.title, resources.getString(R.string.select_document_type))
                }
            }
        }

        //Notification Settings list.
        val notificationSettingsTileList = resources.getStringArray(R.array.notification_settings).mapIndexed {idx, e ->
            val toggle = u.userSettings?.notifyPendingApproval ?: false
            // Every notification row gets the same notifyPendingApproval value.
            SettingsToggleItem(idx, e, toggle)
        }

        //My Account Settings list
        val myAccountTileList = resources.getStringArray(R.array.my_account).mapIndexed { idx, s ->
            when (idx) {
                1 -> {
                    // The safe call yields null when the address is null, and != false treats that
                    // like empty. Null or empty shows "configure"; otherwise the !! below runs
                    // only after this check has found a non-empty address.
                    SettingsTextItem(idx, s, if (u.userSettings?.contactEmailAddress?.isNullOrEmpty() != false) {
                        resources.getString(R.string.configure)
                    } else {
                        u.userSettings!!.contactEmailAddress!!
                    }, false)
                }
                0 -> {
                    SettingsTextItem(idx, s, settingsPresenter.user?.email ?: "")
                }
                2, 3 -> {
                    SettingsTextItem(idx, s, resources.getString(R.string.configure), false)
                }
                4 -> {
                    SettingsTextItem(idx, "", s)
                }
                else -> {
                    SettingsTextItem(idx, s)
                }
            }
        }.toMutableList()

        // Removing index 3 drops the fourth account row. It happens before the Intercom row is
        // appended, so that append is not affected.
        if (u.securityPin == null) {
            if (u.userSettings?.allowSecurityPin != true) {
                myAccountTileList.removeAt(3)
            }
        }

        //App Settings list.
        val placeholderCount = if (isDarkModeSupported()) 1 else 0

        // Row ids move up by one when the dark mode toggle is present.
        val appSettingsTileList = resources.getStringArray(R.array.app_settings).mapIndexed { idx, s ->
            when (idx) {
                1 -> {
                    SettingsTextItem(idx + placeholderCount, "", s)
                }
                0 -> {
                    SettingsTextItem(idx + placeholderCount, s, appVersionName(requireContext()) + if (DevelopMode.getInstance().enabled) " - ${checkDevelopMode()}" else "")
                }
                else -> {
                    SettingsTextItem(idx + placeholderCount, s)
                }
            }
        }.toMutableList<SettingsItem>()

        if (placeholderCount == 1) {
            // Reads the same preference file and key that toggleDarkMode writes, so the toggle
            // shows the stored choice.
            val isDarkModeEnabled = requireContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("forceDarkMode", false)
            appSettingsTileList.add(0, SettingsToggleItem(0, resources.getString(R.string.dark_mode), isDarkModeEnabled))
        }

        val confirmUploadTile = SettingsToggleItem(0, resources.getString(R.string.confirm_send_upload), u.confirmUploadEnabled)
        // Inserting at placeholderCount puts confirm upload right after dark mode when that row
        // exists, or first otherwise. This gives the dark mode position plus one that
        // itemClickListener expects.
        appSettingsTileList.add(placeholderCount, confirmUploadTile)

        if (intercomEnabled) {
            // Appended at the end of the account section, so its presence shifts every app
            // settings row down by one.
            myAccountTileList.add(SettingsTextItem(2, "", resources.getString(R.string.intercom_text)))
        }

        //Log out button item
        val logOutButton = SettingsButtonItem(0, resources.getString(R.string.logout))

        settingsRecyclerView.apply {
            // An existing adapter is emptied and refilled in the same section order as the first
            // build.
            val settingsAdapter = (adapter as? SettingsAdapter)?.apply { clearItems() }

            if (settingsAdapter != null) {
                settingsAdapter.addItem(headerSettingsTileList[0])
                dictationSettingsTileList.map { settingsAdapter.addItem(it) }

                settingsAdapter.addItem(headerSettingsTileList[1])
                notificationSettingsTileList.map { settingsAdapter.addItem(it) }

                settingsAdapter.addItem(headerSettingsTileList[2])
                myAccountTileList.map { settingsAdapter.addItem(it) }

                settingsAdapter.addItem(headerSettingsTileList[3])
                appSettingsTileList.map { settingsAdapter.addItem(it) }
                settingsAdapter.addItem(logOutButton)

                settingsAdapter.refresh()
                // Returning here matters: the decoration, layout manager and adapter below are set
                // up once, and running them again would stack another divider decoration on each
                // rebind.
                return
            }

            // Allows the RecyclerView to assume that adapter changes do not alter its own size.
            setHasFixedSize(true)

            addItemDecoration(
                SettingsDividerDecoration(
                    requireContext(),
                    R.drawable.recycler_view_settings_divider,
                    resources.getDimensionPixelOffset(R.dimen.settings_divider_distance)
                )
            )

            val adapter = SettingsAdapter(settingsClickListener, itemClickListener).apply {
                // Row order here (four headers, each followed by its section, then logout) must
                // match the positions that itemClickListener computes.
                setHasStableIds(true)
                addItem(headerSettingsTileList[0])
                dictationSettingsTileList.map { addItem(it) }

                addItem(headerSettingsTileList[1])
                notificationSettingsTileList.map { addItem(it) }

                addItem(headerSettingsTileList[2])
                myAccountTileList.map { addItem(it) }

                addItem(headerSettingsTileList[3])
                appSettingsTileList.map { addItem(it) }
                addItem(logOutButton)
            }

            this.adapter = adapter

            // The layout manager is given the same adapter instance that was just set on the list.
            layoutManager = StickyLayoutManagerWrapper(requireContext(), adapter)

            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
    }

    /**
     * Setup sticky refresher by setting colors and listener.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(
            R.color.progressBarPrimary,
            R.color.colorAccentSecondary,
            R.color.colorAccentQuaternary
        )

        swipeRefreshLayout.setOnRefreshListener {
            // Reloads with true; showSettings then stops the spinner through hideRefreshing.
            settingsPresenter.loadSettings(true)
        }
    }

    /**
     * Configure toolbar and show "up" button.
     */
    private fun setupToolbar() {
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(settingsToolbar)

            supportActionBar?.apply {
                // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }
    }

    /**
     * Opens the login screen.
     */
    private fun navigateToLogin() {
        navigator().openLogin(true, true)
    }

    /**
     * Update toggle option.
     */
    private fun toggleConfirmUpload() {
        settingsPresenter.toggleConfirmUpload()
    }

    /**
     * Load toggle data from memory and change the state.
     */
    private fun toggleDarkMode() {
        // Guards direct calls too, since itemClickListener can reach this only through position
        // arithmetic.
        if (!isDarkModeSupported()) return

        requireActivity().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).let {
            // The new value is the inverse of the stored one: it is saved with apply() and then
            // applied as night mode yes or no.
            val beforeToggle = it.getBoolean("forceDarkMode", false)
            it.edit().putBoolean("forceDarkMode", !beforeToggle).apply()

            // AppCompat applies the default night mode to its running activities, and the list's
            // toggle reads the saved key on the next bind.
            AppCompatDelegate.setDefaultNightMode(if (!beforeToggle) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Stores whether a request is running and passes it to the settings adapter.
     */
    private fun setLoading(loading: Boolean) {
        // The loading field holds the last value passed here, and the adapter gets the same value
        // as its loading flag.
        this.loading = loading

        (settingsRecyclerView.adapter as? SettingsAdapter)?.setLoading(loading)
    }

    /**
     * Navigate user to Register Security Pin fragment.
     */
    internal fun openSecurityPin() {
        // Removes any earlier PIN fragment so that only one is shown.
        removeFragment(RegisterSecurityPinFragment.TAG)
        settingsRouter.showSecurityPin(
            this,
            Observer { wasRemoved ->
                removeFragment(RegisterSecurityPinFragment.TAG)
                // The fragment is removed for every result, but the message is shown only when the
                // PIN was removed.
                if (wasRemoved) {
                    navigator().showMessage(
                        resources.getString(R.string.security_pin),
                        resources.getString(R.string.your_pin_has_been_removed)
                    )
                }
            }
        )
    }

    private fun saveSignature(bitmap: Bitmap) {
        // Whatever saveBitmapToFile passes to its callback is sent to the signature presenter.
        saveBitmapToFile(bitmap) {
            signaturePresenter.updateSignature(it)
        }
    }

    internal fun showContactMailFragment() {
        val u = settingsPresenter.user
        val s = u?.userSettings

        val contactMail = s?.contactEmailAddress
        removeFragment(ContactMailFragment.TAG)
        // The current address, possibly null, pre-fills the screen. The lambda's contactMail
        // shadows the outer value, and only a non-null, non-blank result closes the fragment and
        // updates the address; a blank one leaves the screen open.
        settingsRouter.showContactMail(contactMail, this, Observer { contactMail ->
            val shouldExecuteHook = contactMail != null && contactMail.isNotBlank()

            if (shouldExecuteHook) {
                removeFragment(ContactMailFragment.TAG)
                contactMailPresenter.updateContactMail(contactMail)
            }
        })
    }

    internal fun showSignatureFragment() {
        removeFragment(SignatureFragment.TAG)
        settingsRouter.showSignature(
            this,
            Observer { signature ->
                removeFragment(SignatureFragment.TAG)
                // The fragment is removed for every result, and a null signature saves nothing.
                if (signature == null) return@Observer
                saveSignature(signature)
            }
        )
    }

    override fun onBackPressed(): Boolean {
        closeFragment(TAG)
        navigator().goBack()
        // Performs the same close-and-go-back as the toolbar up button.
        return false
    }

    companion object {
        /**
         * The fully qualified class name, used when closing this fragment.
         */
        val TAG: String = SettingsFragment::class.java.name
    }
}
