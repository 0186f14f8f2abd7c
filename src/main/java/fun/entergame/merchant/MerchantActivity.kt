/*
 * Shows the merchant app's state as one vertical column of views, rebuilt from scratch each time
 * the session's screen LiveData changes. The MerchantSession lives in a ViewModelStore that is
 * handed across configuration changes, so a recreated activity attaches to the same session, and
 * the store is cleared only when the activity finishes. Taps call back into session methods, and
 * the browser's result comes back through onActivityResult. The English or Simplified Chinese
 * choice lives only in this activity and its saved state; strings are resolved through a
 * configuration context set to that locale, so the app's own resources are never changed.
 */
package `fun`.entergame.merchant

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.util.Locale

/**
 * R holds no layout, so each screen is built in code, every view taking its id from R.id.
 */
class MerchantActivity : Activity() {
    /**
     * Public so that tests can call enter, loadStorefronts and signOut on it directly.
     */
    lateinit var session: MerchantSession
    /**
     * Handed on through onRetainNonConfigurationInstance, so the session outlives recreation.
     */
    private lateinit var store: ViewModelStore
    private lateinit var layout: LinearLayout
    private var chinese = false
    /**
     * Held in a field because observeForever is not tied to a lifecycle, so onDestroy must remove
     * this same instance or the old activity would keep drawing.
     */
    private val draw = Observer<MerchantScreen> { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation there is nothing retained, so a new store is made; after a rotation
        // the previous activity's store comes back here.
        store = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        session = ViewModelProvider(
            store,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[MerchantSession::class.java]
        // Saved state wins, so a rotation keeps the user's choice. Otherwise the first system
        // locale must equal zh_CN exactly: a zh_TW or plain zh locale starts in English.
        chinese = savedInstanceState?.getBoolean("chinese")
            ?: (resources.configuration.locales[0] == Locale.SIMPLIFIED_CHINESE)
        layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)
        // LiveData hands an observer that is added later the current value, if one is set, so a
        // recreated activity redraws at once.
        session.screen.observeForever(draw)
    }

    override fun onRetainNonConfigurationInstance() = store

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("chinese", chinese)
    }

    override fun onDestroy() {
        session.screen.removeObserver(draw)
        // A rotation also destroys the activity, but only a finishing activity clears the store
        // and its session.
        if (isFinishing) store.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // AppAuth answers a dismissed browser with an intent too; only RESULT_OK carries a redirect.
        session.browserReturned(data.takeIf { resultCode == RESULT_OK })
    }

    private fun show(screen: MerchantScreen) {
        val locale = if (chinese) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH
        val texts = createConfigurationContext(
            Configuration(resources.configuration).apply { setLocale(locale) },
        )
        // Views are appended in call order, so the order of these calls is the top-to-bottom order
        // of the screen.
        fun add(view: TextView, id: Int, text: String, click: (() -> Unit)?) = layout.addView(
            view.apply {
                this.id = id
                this.text = text
                if (click != null) setOnClickListener { click() }
            },
        )
        fun label(id: Int, vararg lines: String) = add(TextView(this), id, lines.joinToString("\n"), null)
        // Buttons take a resource id and resolve it in the chosen locale; labels take text that is
        // already resolved.
        fun button(id: Int, text: Int, click: () -> Unit) = add(Button(this), id, texts.getString(text), click)

        // Nothing is kept between screens; every view is made again, including the language
        // button.
        layout.removeAllViews()
        val title = when (screen) {
            is MerchantScreen.Storefronts -> R.string.storefronts
            is MerchantScreen.Selected -> R.string.storefront_details
            else -> R.string.app_name
        }
        label(R.id.screen_title, texts.getString(title))
        when (screen) {
            is MerchantScreen.SignedOut -> {
                screen.message?.let { label(R.id.status_message, texts.getString(it)) }
                button(R.id.sign_in, R.string.sign_in) { session.signIn() }
            }
            is MerchantScreen.Loading -> label(R.id.status_message, texts.getString(screen.message))
            is MerchantScreen.OpenBrowser -> try {
                // Request code 0 is not checked when the result comes back. With no activity to
                // handle the intent, the session is told to sign out with the no-browser message.
                startActivityForResult(session.authorizationIntent(screen.request), 0)
            } catch (error: ActivityNotFoundException) {
                session.signOut(R.string.no_browser)
            }
            is MerchantScreen.Storefronts -> {
                val rows = screen.result.rows
                // The notice and the empty-list text share one label, one per line. A notice on an
                // empty list gives two lines.
                val messages = listOfNotNull(
                    screen.notice?.message,
                    R.string.no_storefronts.takeIf { rows.isEmpty() },
                )
                if (messages.isNotEmpty()) {
                    label(R.id.status_message, *messages.map(texts::getString).toTypedArray())
                }
                for (storefront in rows) {
                    val name = TextView(this).apply {
                        id = R.id.storefront_title
                        text = texts.getString(R.string.storefront_listing, storefront.name, storefront.tenant)
                    }
                    layout.addView(
                        LinearLayout(this).apply {
                            // Every row has the same id, so findViewById finds only the first;
                            // rows are told apart by their position.
                            id = R.id.storefront_row
                            addView(name)
                            setOnClickListener { session.enter(storefront) }
                        },
                    )
                }
                screen.result.webSetup?.let {
                    // The code names no web page, so the text only says what to do there.
                    val setup = if (it == WebSetup.CREATE) {
                        R.string.create_storefront_on_web
                    } else {
                        R.string.resume_storefront_on_web
                    }
                    label(
                        R.id.web_setup,
                        texts.getString(setup),
                        texts.getString(R.string.choose_same_organization_on_web),
                    )
                }
                button(R.id.retry, R.string.refresh_storefronts) { session.loadStorefronts() }
                button(R.id.switch_organization, R.string.switch_organization) {
                    session.signIn(switchOrganization = true)
                }
                button(R.id.sign_out, R.string.sign_out) { session.signOut() }
            }
            is MerchantScreen.Selected -> {
                val storefront = screen.storefront
                // Only "CN" gives the China label; any other country code, not just "US", is shown
                // as the US.
                val region = if (storefront.country == "CN") R.string.country_cn else R.string.country_us
                label(
                    R.id.status_message,
                    storefront.name,
                    storefront.tenant,
                    texts.getString(R.string.storefront_region, texts.getString(region), storefront.timeZone),
                )
                button(R.id.back_to_storefronts, R.string.back_to_storefronts) {
                    session.loadStorefronts()
                }
            }
            is MerchantScreen.Failed -> {
                label(R.id.status_message, texts.getString(screen.error.message))
                button(R.id.retry, R.string.try_again) { session.loadStorefronts() }
                button(R.id.sign_out, R.string.sign_out) { session.signOut() }
            }
        }
        // Always the last view on every screen, the OpenBrowser screen included.
        val language = texts.getString(if (chinese) R.string.simplified_chinese else R.string.english)
        add(Button(this), R.id.language, texts.getString(R.string.language, language)) {
            chinese = !chinese
            // Redraws the current screen in the other language without telling the session.
            session.screen.value?.let(::show)
        }
    }
}
