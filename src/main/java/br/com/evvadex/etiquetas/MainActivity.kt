/*
 * Hosts one site in a full-screen WebView and lets its pages send print data to a printer on the
 * local network. onCreate sets up the WebView. Links that leave the site's https host go to an
 * external app, and camera or file-picker requests from the page are handled here. Those system
 * requests finish later in onRequestPermissionsResult and onActivityResult, which answer the
 * request parked in a field. Pages call Ponte.imprimir through the JavaScript bridge: it checks
 * the current page and the IP, writes the data on a background thread, and reports back through
 * responder, which runs a page callback on the main thread.
 */
package br.com.evvadex.etiquetas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private val site = Uri.parse(BuildConfig.SITE_URL)
    private val ui = Handler(Looper.getMainLooper())
    private var pedidoCamera: PermissionRequest? = null
    private var escolhaArquivo: ValueCallback<Array<Uri>>? = null
    @Volatile private var urlAtual = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sem XML de tela: o site inteiro mora num WebView em tela cheia.
        web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        setContentView(web)

        CookieManager.getInstance().setAcceptCookie(true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            // Adds an app marker to the default user agent string, so server requests show they
            // came from this app.
            userAgentString = "$userAgentString EtiquetasApp/${BuildConfig.VERSION_NAME}"
        }

        // The bridge is exposed to every page this WebView loads, which is why imprimir checks the
        // page host again on each call.
        web.addJavascriptInterface(Ponte(), "EtiquetasAndroid")
        web.webViewClient = object : WebViewClient() {
            // Só o site do Etiquetas navega aqui; o resto vai pro navegador de verdade.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val alvo = req.url
                // Both host and scheme must match, so an http link to the same host is also sent
                // to an external app.
                if (alvo.host == site.host && alvo.scheme == "https") return false
                // If no app handles the link, the exception is dropped but true is still returned,
                // so the WebView doesn't load it either.
                try { startActivity(Intent(Intent.ACTION_VIEW, alvo)) } catch (_: Exception) {}
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                urlAtual = url
            }
            override fun onPageFinished(view: WebView, url: String) {
                urlAtual = url
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main page is replaced.
                if (!req.isForMainFrame) return
                // Página de tentar de novo, sem mostrar a tela branca de erro do navegador.
                view.loadDataWithBaseURL(null,
                    "<html><body style=\"font-family:sans-serif;padding:28px;color:#0b2b5e\">\n" +
                    "<h2>Sem conexão com o sistema</h2>" +
                    "<p>Confira se o aparelho está no Wi-Fi e tente de novo.</p>\n" +
                    "<button style=\"font-size:18px;padding:14px 22px;border-radius:12px;border:0;background:#0b2b5e;color:#fff\"\n" +
                    "  onclick=\"location.href='${BuildConfig.SITE_URL}'\">Tentar de novo</button></body></html>",
                    "text/html", "utf-8", null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Câmera liberada só quando a página rodando é o próprio Etiquetas.
            override fun onPermissionRequest(request: PermissionRequest) {
                val doSite = request.origin.host == site.host
                if (doSite && request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // Held until onRequestPermissionsResult answers code 10; only the latest
                        // pending request is kept, and an earlier one is denied first.
                        pedidoCamera?.deny()
                        pedidoCamera = request
                        ActivityCompat.requestPermissions(this@MainActivity,
                            arrayOf(Manifest.permission.CAMERA), 10)
                    }
                } else {
                    request.deny()
                }
            }
            // Seletor de arquivo do próprio aparelho.
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>,
                                           params: FileChooserParams): Boolean {
                // Any earlier callback is answered with null first, so the page that opened it is
                // not left waiting.
                escolhaArquivo?.onReceiveValue(null)
                escolhaArquivo = cb
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(params.createIntent(), 20)
                    true
                } catch (_: Exception) { escolhaArquivo = null; false }
            }
        }

        // When the activity is recreated, the history saved by onSaveInstanceState is restored
        // instead of reloading the home page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(site.toString())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 10) {
            // The field is cleared before answering, so a later result can't answer the same
            // request twice.
            val p = pedidoCamera
            pedidoCamera = null
            // An empty grantResults, as when the dialog is dismissed, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                p?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                p?.deny()
            }
        }
    }

    @Deprecated("startActivityForResult simples para o seletor de foto")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 20) {
            // parseResult turns the picker result into the Uri array the page expects, or null if
            // cancelled. The callback is then cleared so the next chooser starts fresh.
            escolhaArquivo?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            escolhaArquivo = null
        }
    }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); web.saveState(out) }

    /**
     * Flushing on pause writes in-memory cookies to storage, so the session survives if the
     * process is killed in the background.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    @Deprecated("voltar dentro do site")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // Ponte com a página: imprime na Zebra pela rede interna.
    inner class Ponte {
        /**
         * Same version number as the user agent marker set in onCreate.
         */
        @JavascriptInterface fun versao(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun imprimir(id: String, ip: String, porta: String, zpl: String) {
            // Só a página do Etiquetas fala com a impressora.
            if (Uri.parse(urlAtual).host != site.host) {
                responder(id, false, "Página não autorizada.", true); return
            }
            // A porta that isn't an integer falls back to 9100, e.g. "abc" gives 9100. An integer
            // such as "70000" parses fine and is then rejected by the range check below.
            val p = porta.toIntOrNull() ?: 9100
            if (!ipInterno(ip) || p !in 1..65535) {
                responder(id, false, "O IP $ip não é da rede interna.", true); return
            }
            // Network I/O can't run on the main thread, and the bridge call returns at once; the
            // page learns the outcome only through responder.
            Thread {
                var conectou = false
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(ip, p), 5000)
                        // Marks whether the failure came after connecting, so nada_enviado tells
                        // the page whether any data may have reached the printer.
                        conectou = true
                        s.soTimeout = 20000
                        val out = s.getOutputStream()
                        // The zpl text is written as plain UTF-8 bytes with no framing.
                        out.write(zpl.toByteArray(Charsets.UTF_8))
                        out.flush()
                        // Pequena espera antes de fechar o socket.
                        Thread.sleep(200)
                    }
                    // Runs only after use has closed the socket, so an error while closing also
                    // ends in the catch.
                    responder(id, true, null)
                } catch (_: Exception) {
                    responder(id, false, if (conectou)
                        "A conexão com a Zebra caiu no meio do envio."
                    else
                        "Não consegui falar com a Zebra $ip na porta $p. " +
                        "Confira se o aparelho está no Wi-Fi da empresa.", nadaEnviado = !conectou)
                }
            }.start()
        }
    }

    private fun ipInterno(ip: String): Boolean {
        // Only dotted four-part numbers pass, so host names are refused before getByName is
        // reached.
        if (!Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(ip)) return false
        val alvo = try { InetAddress.getByName(ip) } catch (_: Exception) { return false }
        return alvo is Inet4Address && alvo.isSiteLocalAddress
    }

    private fun responder(id: String, ok: Boolean, erro: String? = null, nadaEnviado: Boolean = false) {
        val json = JSONObject().put("ok", ok)
        if (erro != null) json.put("erro", erro)
        if (nadaEnviado) json.put("nada_enviado", true)
        // JSONObject.quote turns the id into a JS string literal, and the JSON text is a valid JS
        // object. For example, a failed connection gives
        // {"ok":false,"erro":"…","nada_enviado":true}. The && guard skips the call if the page
        // defines no __etqRetorno.
        val js = "window.__etqRetorno && window.__etqRetorno(${JSONObject.quote(id)}, $json)"
        // evaluateJavascript must run on the main thread, while responder is called from both the
        // bridge thread and the socket thread.
        ui.post { web.evaluateJavascript(js, null) }
    }
}
