/*
 * Drives MainActivity under Robolectric and checks, through shadows of its WebView, activity and
 * application, how it loads the site, routes links, handles load errors, camera and file requests,
 * back presses and label printing. Most tests share the lazily built activity and reach its
 * WebView through web. The printing tests go through imprimir, which calls the page bridge
 * directly and pumps the main looper until the answer comes back as evaluated JavaScript. They
 * need the zebra.ip and zebra.arquivo system properties, and expect that bytes sent to that
 * address on port 9100 get appended to that file.
 */
package br.com.evvadex.etiquetas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built once per test instance, after create, start and resume; abreOSiteDoLancador builds its
     * own activity from the launcher intent instead.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * A getter, not a stored value, so after recreation it follows the current content view.
     */
    private val web get() = webDe(activity)
    private val zebra = System.getProperty("zebra.ip")

    /**
     * Assumes the WebView is the first child of the content view; the cast throws otherwise.
     */
    private fun webDe(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * principal chooses main frame or subresource, which paginaSemConexao uses to tell a page
     * failure from an image failure.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * resposta stays null while the decision is pending, becomes the granted resource list on
     * grant and false on deny.
     */
    private class Camera(origem: String) : PermissionRequest() {
        var resposta: Any? = null
        private val uri = Uri.parse(origem)
        override fun getOrigin() = uri
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { resposta = resources.toList() }
        override fun deny() { resposta = false }
    }

    /** Reports a load of [pagina], calls the bridge as the page does and returns the JSON answered to it. */
    private fun imprimir(id: String, pagina: String, ip: String, porta: String, zpl: String = "^XA^XZ"): String {
        // Fires the load callbacks and loads pagina so the bridge's page check sees it as the
        // current page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl(pagina)
        shadowOf(Looper.getMainLooper()).idle()
        (shadowOf(web).getJavascriptInterface("EtiquetasAndroid") as MainActivity.Ponte).imprimir(id, ip, porta, zpl)
        // The answer arrives asynchronously, so each round runs posted main-thread work and checks
        // the last script, for up to 200 rounds of 50 ms before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(web).lastEvaluatedJavascript ?: ""
            // For id 1 a script ending in ("1", {"ok":true}) yields {"ok":true}. Only the last
            // script is read, so ids must differ between calls in one test.
            if (js.contains("(\"$id\", ")) return js.substringAfter("(\"$id\", ").removeSuffix(")")
            Thread.sleep(50)
        }
        // fail throws; the return only satisfies the String result type.
        fail("a página não teve resposta"); return ""
    }

    @Test fun abreOSiteDoLancador() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val classe = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controle = Robolectric.buildActivity(classe, intent).setup()
        assertEquals(R.style.Tema, controle.get().applicationInfo.theme)
        val web = webDe(controle.get())
        assertEquals("https://app.example", shadowOf(web).lastLoadedUrl)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && !allowFileAccess && !allowContentAccess)
            assertTrue(userAgentString.endsWith(" EtiquetasApp/1.0.2"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals("1.0.2", (shadowOf(web).getJavascriptInterface("EtiquetasAndroid") as MainActivity.Ponte).versao())
        // After recreate the restored history entry is loaded, so the last URL becomes /lotes
        // rather than the start page.
        shadowOf(web).pushEntryToHistory("https://app.example/lotes")
        controle.recreate()
        assertEquals("https://app.example/lotes", shadowOf(webDe(controle.get())).lastLoadedUrl)
    }

    @Test fun linksForaDoSiteVaoParaOutroApp() {
        val cliente = shadowOf(web).webViewClient
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://app.example/lotes")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Plain http on the site's own host is treated as outside too, so the scheme matters and
        // not only the host.
        for (url in listOf("http://app.example/lotes", "https://outro.example/")) {
            assertTrue(cliente.shouldOverrideUrlLoading(web, pedido(url)))
            val fora = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, fora.action to fora.dataString)
        }
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // client must still return true.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://outro.example/")))
    }

    @Test fun paginaSemConexao() {
        val erro = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sem rede"
        }
        val cliente = shadowOf(web).webViewClient
        // A subresource error must not replace the page, so nothing is loaded. Only the main-frame
        // error builds the offline page with a retry link to the start URL.
        cliente.onReceivedError(web, pedido("https://app.example/logo.png", false), erro)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        cliente.onReceivedError(web, pedido("https://app.example"), erro)
        val pagina = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(pagina.contains("Sem conexão com o sistema") && pagina.contains("location.href='https://app.example'"))
    }

    @Test fun cameraSoParaOSite() {
        val chrome = shadowOf(web).webChromeClient
        val video = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val aceito = Camera("https://app.example")
        // Without the system permission, the request stays pending while the activity asks for
        // CAMERA with code 10.
        chrome.onPermissionRequest(aceito)
        assertNull(aceito.resposta)
        val pedidoSistema = shadowOf(activity).lastRequestedPermission
        assertEquals(10 to listOf(Manifest.permission.CAMERA), pedidoSistema.requestCode to pedidoSistema.requestedPermissions.toList())
        activity.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(video, aceito.resposta)
        val dispensado = Camera("https://app.example")
        chrome.onPermissionRequest(dispensado)
        // An empty result, as from a dismissed dialog, counts as a denial.
        activity.onRequestPermissionsResult(10, arrayOf(), intArrayOf())
        assertEquals(false, dispensado.resposta)
        // Once the permission is held, the next request is granted at once. Another origin is
        // still denied.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val jaPermitido = Camera("https://app.example")
        chrome.onPermissionRequest(jaPermitido)
        assertEquals(video, jaPermitido.resposta)
        val outro = Camera("https://outro.example")
        chrome.onPermissionRequest(outro)
        assertEquals(false, outro.resposta)
    }

    @Test fun seletorDeArquivo() {
        val escolha = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = escolha
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val recebidos = mutableListOf<List<Uri>?>()
        val pagina = ValueCallback<Array<Uri>> { recebidos += it?.toList() }
        val chrome = shadowOf(web).webChromeClient
        assertTrue(chrome.onShowFileChooser(web, pagina, params))
        // The picker is started for a result with request code 20.
        assertEquals(20, shadowOf(activity).nextStartedActivityForResult.requestCode)
        val foto = Uri.parse("content://fotos/1")
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_OK, Intent().setData(foto))
        // Two choosers in a row, then a cancel, must give exactly two nulls: one for the replaced
        // pending callback and one for the cancelled picker.
        chrome.onShowFileChooser(web, pagina, params)
        chrome.onShowFileChooser(web, pagina, params)
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(foto), null, null), recebidos)
        shadowOf(activity.application).checkActivities(true)
        // With no app able to pick files, the client returns false.
        assertFalse(chrome.onShowFileChooser(web, pagina, params))
    }

    @Test fun voltarNoHistorico() {
        shadowOf(web).pushEntryToHistory("https://app.example")
        shadowOf(web).pushEntryToHistory("https://app.example/lotes")
        // With two entries, the first back goes back in the WebView. The second finds no earlier
        // entry and finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun imprimeNaZebra() {
        // Only the bytes appended after antes are compared, so earlier runs don't matter.
        val recebido = File(System.getProperty("zebra.arquivo"))
        val antes = recebido.length()
        // The non-ASCII text checks that the ZPL arrives as its UTF-8 bytes.
        val zpl = "^XA^FO20,20^FDAção nº 7^FS^XZ"
        assertEquals("""{"ok":true}""", imprimir("1", "https://app.example/lotes", zebra, "9100", zpl))
        val bytes = zpl.toByteArray(Charsets.UTF_8)
        // Waits, up to 100 times 50 ms, until at least the expected byte count has arrived.
        repeat(100) { if (recebido.length() < antes + bytes.size) Thread.sleep(50) }
        assertEquals(zpl, String(recebido.readBytes().copyOfRange(antes.toInt(), recebido.length().toInt()), Charsets.UTF_8))
    }

    @Test fun recusasEFalhasDaImpressao() {
        val site = "https://app.example/lotes"
        // Every refusal or failure also reports nada_enviado as true.
        val nada = ""","nada_enviado":true}"""
        assertEquals("""{"ok":false,"erro":"Página não autorizada."$nada""", imprimir("1", "https://outro.example/", zebra, "9100"))
        // A public address, a host name and a port above 65535 all get the same
        // not-internal-network message, naming only the IP.
        for ((ip, porta) in listOf("203.0.113.5" to "9100", "zebra.local" to "9100", zebra to "70000"))
            assertEquals("""{"ok":false,"erro":"O IP $ip não é da rede interna."$nada""", imprimir(ip + porta, site, ip, porta))
        // A non-numeric port is not refused, and the print still succeeds.
        assertEquals("""{"ok":true}""", imprimir("2", site, zebra, "abc"))
        // Port 9101 is expected to refuse the connection, which produces the message naming
        // address and port.
        assertEquals("""{"ok":false,"erro":"Não consegui falar com a Zebra $zebra na porta 9101. """ +
            """Confira se o aparelho está no Wi-Fi da empresa."$nada""", imprimir("3", site, zebra, "9101"))
    }
}
