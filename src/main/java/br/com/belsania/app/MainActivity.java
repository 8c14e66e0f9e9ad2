package br.com.belsania.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra os recursos nativos antes da ponte ser montada, para a WebView
        // ja nascer com eles.
        registerPlugin(IntegraNativoPlugin.class);
        super.onCreate(savedInstanceState);

        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            // Without this listener, download links in the WebView do nothing.
            webView.setDownloadListener((url, userAgent, contentDisposition, mime, length) ->
                baixar(url, userAgent, contentDisposition, mime)
            );
        }
    }

    // Envia o link do arquivo para o DownloadManager do Android: ele baixa em
    // segundo plano, com notificacao, reaproveitando os cookies da sessao.
    private void baixar(String url, String userAgent, String contentDisposition, String mime) {
        // DownloadManager only handles http and https. blob:, data: and null URLs are dropped
        // silently.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        try {
            // The name comes from Content-Disposition, then the URL, with an extension from the
            // mime type.
            String nome = URLUtil.guessFileName(url, contentDisposition, mime);
            DownloadManager.Request pedido = new DownloadManager.Request(Uri.parse(url));

            // Repassa o cookie de sessao para a rota autenticada baixar de fato.
            String cookie = CookieManager.getInstance().getCookie(url);
            // DownloadManager fetches outside the WebView, so the session cookie must be sent by
            // hand.
            if (cookie != null) pedido.addRequestHeader("Cookie", cookie);
            if (userAgent != null) pedido.addRequestHeader("User-Agent", userAgent);
            if (mime != null) pedido.setMimeType(mime);

            pedido.setTitle(nome);
            pedido.setDescription("Integra Compras Coletivas");
            pedido.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the public Downloads/Integra folder is used. Older versions write to the
            // app-specific folder, which needs no storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                pedido.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "Integra/" + nome);
            } else {
                // Android 9 ou anterior: pasta de Downloads propria do app.
                pedido.setDestinationInExternalFilesDir(
                    this, Environment.DIRECTORY_DOWNLOADS, nome);
            }

            DownloadManager gerenciador = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (gerenciador != null) gerenciador.enqueue(pedido);
            // The toast appears even when no DownloadManager service was returned.
            Toast.makeText(this, "Baixando " + nome + "...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Nao foi possivel baixar o arquivo.", Toast.LENGTH_LONG).show();
        }
    }
}
