/*
 * Shows one Link in a WebView inside the app. The Link arrives CBOR-encoded in the fragment
 * arguments and is decoded in onCreate. It then supplies the bar title, the analytics screen name
 * and the URL loaded once the view exists. The bar's left and right buttons step back and forward
 * through the WebView history, while its back button leaves the fragment. The two history buttons
 * are enabled and dimmed to match what the WebView allows, checked on start and after each page
 * finishes.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.fragment_web.*
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Link
import uk.valledor.nomify.utilities.NomAnalytics

class WebFragment : BaseFragment() {
    lateinit var link: Link

    /**
     * A getter rather than a stored value because link is set only in onCreate; reading it any
     * earlier would throw for the uninitialised lateinit.
     */
    override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = link.title,
            leftIcon = R.drawable.ic_arrow_left,
            rightIcon = R.drawable.ic_arrow_right,
            backIcon = R.drawable.ic_arrow_left,
            backListener = View.OnClickListener { baseActivity?.unwindFragment() },
            leftListener = View.OnClickListener { webView.goBack() },
            rightListener = View.OnClickListener { webView.goForward() },
        )
    }

    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(
            view: WebView,
            url: String?
        ) {
            super.onPageFinished(view, url)

            updateWebNavButtons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments lack the link bytes, so instances are meant to be made through
        // newInstance.
        link = Cbor.decodeFromByteArray(
            deserializer = Link.serializer(),
            requireArguments().getByteArray(ARG_LINK)!!
        )
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "WebFragment - ${link.title}")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.webViewClient = webViewClient
        webView.loadUrl(link.link)
    }

    override fun onStart() {
        super.onStart()

        updateWebNavButtons()
    }

    private fun updateWebNavButtons() {
        // If customBar is null nothing changes, but webView is read without a null check, so this
        // must run only while the view exists.
        customBar?.buttonLeftImage?.isEnabled = webView.canGoBack()
        customBar?.buttonRightImage?.isEnabled = webView.canGoForward()

        // dim the history buttons that cannot be used
        customBar?.buttonLeftImage?.alpha = if (webView.canGoBack()) 1.0f else 0.4f
        customBar?.buttonRightImage?.alpha = if (webView.canGoForward()) 1.0f else 0.4f
    }

    companion object {
        private const val ARG_LINK = "link"

        /**
         * The Link is serialised to bytes so it fits in a Bundle; onCreate reverses this with the
         * same serializer.
         */
        fun newInstance(
            link: Link
        ) = WebFragment().apply {
            arguments = Bundle().apply {
                putByteArray(
                    ARG_LINK,
                    Cbor.encodeToByteArray(
                        serializer = Link.serializer(),
                        link
                    )
                )
            }
        }
    }
}
