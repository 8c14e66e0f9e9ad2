package br.com.belsania.app;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

// Ponte com o sistema do aparelho:
// - Injeta o script integra-app.js nas paginas do painel.
// - Salva arquivos recebidos em base64 no cache e em Downloads/Integra.
// - Imprime a pagina atual ou um HTML avulso pelo PrintManager do Android.
@CapacitorPlugin(name = "IntegraNativo")
public class IntegraNativoPlugin extends Plugin {

    private WebView webImpressao;

    @Override
    public void load() {
        // Injecao nativa no inicio de cada documento da WebView: o script
        // integra-app.js chega antes dos scripts da pagina.
        String script = lerScript();
        // An empty script means the asset could not be read, so both injection paths are skipped.
        if (script.isEmpty()) return;
        try {
            // Older WebView builds lack document-start injection and rely only on the page-loaded
            // listener below.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Document-start injection runs only on these two exact origins; any other host or
                // scheme gets nothing.
                HashSet<String> permitidas = new HashSet<>(Arrays.asList(
                    "https://gestaointegracompras.com.br",
                    "https://www.gestaointegracompras.com.br"
                ));
                WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), script, permitidas);
            }
        } catch (Exception e) {
            /* fallback logo abaixo */
        }
        // Rede de seguranca: reinjeta ao terminar de carregar, se a pagina for
        // do painel. The Bridge.Builder replaces the bridge's listeners once the plugins have
        // loaded, so the listener is added on the main thread, after the bridge is built.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                String url = view.getUrl();
                // This is a substring match on the whole URL, not an origin check. On pages that
                // already got the document-start script, the script runs a second time here, so it
                // has to tolerate running twice.
                if (url != null && url.contains("gestaointegracompras.com.br")) {
                    view.evaluateJavascript(script, null);
                }
            }
        }));
    }

    private String lerScript() {
        // Le public/integra-app.js dos assets; devolve vazio se falhar.
        try (InputStream in = getContext().getAssets().open("public/integra-app.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Salva o arquivo (enviado em base64) no cache privado e, no Android 10+,
    // uma copia em Downloads/Integra; depois o abre, se pedido. O trabalho
    // roda numa thread propria.
    @PluginMethod
    public void salvarArquivo(PluginCall call) {
        final String base64 = call.getString("base64");
        final String mime = call.getString("mime", "application/octet-stream");
        // Boolean.TRUE.equals also treats a null value as false instead of throwing on unboxing.
        final boolean abrir = Boolean.TRUE.equals(call.getBoolean("abrir", true));
        final String nome = call.getString("nome", "arquivo");
        if (base64 == null || base64.isEmpty()) {
            call.reject("Arquivo vazio");
            return;
        }
        // Each run of \ / : * ? " < > | becomes one '-', so "nota 1/2:final.pdf" becomes "nota
        // 1-2-final.pdf".
        final String nomeSeguro = nome.replaceAll("[\\\\/:*?\"<>|]+", "-");

        // Decoding and file writes run off the UI thread; only opening the file and resolving go
        // back to it.
        new Thread(() -> {
            try {
                // Invalid base64 throws here and ends in the reject below.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

                // Sempre salva no cache privado e abre um content:// via FileProvider.
                Context ctx = getContext();
                File dir = new File(ctx.getCacheDir(), "arquivos");
                if (!dir.exists()) dir.mkdirs();
                // A later file with the same name overwrites this cache copy.
                File arquivo = new File(dir, nomeSeguro);
                try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                    saida.write(bytes);
                }
                // The authority has to match the one the FileProvider is declared with. A file
                // outside its configured paths makes this throw.
                Uri uriCache = FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", arquivo);

                // Copia visivel em Downloads/Integra pelo MediaStore (Android 10+).
                String local = nomeSeguro;
                // RELATIVE_PATH and the Downloads collection only exist from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        ContentValues valores = new ContentValues();
                        valores.put(MediaStore.MediaColumns.DISPLAY_NAME, nomeSeguro);
                        valores.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        valores.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/Integra");
                        ContentResolver resolver = ctx.getContentResolver();
                        Uri destino = resolver.insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores);
                        if (destino != null) {
                            try (OutputStream saida = resolver.openOutputStream(destino)) {
                                if (saida != null) saida.write(bytes);
                            }
                            // local reports the public path only when the MediaStore insert
                            // returned a row.
                            local = "Downloads/Integra/" + nomeSeguro;
                        }
                    } catch (Exception ignorado) { /* mantem so a copia do cache */ }
                }

                // The opened and returned URI is always the cache copy, never the MediaStore one.
                final String localFinal = local;
                getActivity().runOnUiThread(() -> {
                    if (abrir) abrirArquivo(uriCache, mime, nomeSeguro);
                    JSObject resultado = new JSObject();
                    resultado.put("local", localFinal);
                    resultado.put("uri", uriCache.toString());
                    call.resolve(resultado);
                });
            } catch (Exception e) {
                call.reject("Falha ao salvar: " + e.getMessage());
            }
        }).start();
    }

    // Abre o arquivo salvo com um app do tipo, ou oferece envio caso o
    // aparelho nao tenha app para o tipo.
    private void abrirArquivo(Uri uri, String mime, String nomeExibicao) {
        Intent abrir = new Intent(Intent.ACTION_VIEW);
        abrir.setDataAndType(uri, mime);
        abrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(abrir);
        } catch (ActivityNotFoundException e) {
            // Sem app para o tipo: abre a folha de compartilhamento como alternativa.
            Intent enviar = new Intent(Intent.ACTION_SEND);
            enviar.setType(mime);
            enviar.putExtra(Intent.EXTRA_STREAM, uri);
            enviar.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // The chooser carries the same read grant as the view intent.
                getActivity().startActivity(Intent.createChooser(enviar, "Abrir ou enviar " + nomeExibicao));
            } catch (Exception ignorado) { /* nenhum app disponivel */ }
        }
    }

    // Aciona a impressao nativa do Android (PrintManager) com o conteudo da
    // WebView principal: o usuario escolhe a impressora/saida na folha do sistema.
    @PluginMethod
    public void imprimirPagina(PluginCall call) {
        final String titulo = call.getString("titulo", "Integra");
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager gerenciador = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adaptador = getBridge().getWebView().createPrintDocumentAdapter(titulo);
                gerenciador.print(titulo, adaptador, new PrintAttributes.Builder().build());
                // Resolving means the system print dialog was opened, not that anything printed.
                call.resolve();
            } catch (Exception e) {
                call.reject("Falha ao imprimir: " + e.getMessage());
            }
        });
    }

    // Impressao a partir de um HTML: renderiza o HTML em uma WebView
    // isolada - a pagina real do sistema nunca e tocada - e, ao terminar de
    // carregar, abre a impressao nativa.
    @PluginMethod
    public void imprimirHtml(PluginCall call) {
        final String html = call.getString("html", "");
        final String baseUrl = call.getString("baseUrl", "https://gestaointegracompras.com.br/");
        final String titulo = call.getString("titulo", "Integra");
        getActivity().runOnUiThread(() -> {
            try {
                WebView temporaria = new WebView(getActivity());
                // With JavaScript off, the HTML is printed as static markup.
                temporaria.getSettings().setJavaScriptEnabled(false);
                temporaria.getSettings().setLoadsImagesAutomatically(true);
                temporaria.setWebViewClient(new WebViewClient() {
                    private boolean feito = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once for one load.
                        if (feito) return; // evita disparar a dialog uma segunda vez
                        feito = true;
                        // Pequeno atraso para o layout do HTML ja estar aplicado. The WebView is
                        // never attached, so its own postDelayed would never run: the main looper's does.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                PrintManager gerenciador = (PrintManager) getActivity()
                                    .getSystemService(Context.PRINT_SERVICE);
                                PrintDocumentAdapter adaptador = view.createPrintDocumentAdapter(titulo);
                                gerenciador.print(titulo, adaptador,
                                    new PrintAttributes.Builder().build());
                                // The call resolves once the print dialog is opened for this
                                // WebView.
                                call.resolve();
                            } catch (Exception e) {
                                call.reject("Falha ao imprimir: " + e.getMessage());
                            }
                        }, 600);
                    }
                    // Returning true cancels every navigation, so only the loaded HTML is ever
                    // shown.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // HTML local: bloqueia qualquer link/redirect para nao sair
                        // do conteudo de impressao.
                        return true;
                    }
                });
                // This keeps a reference to the detached WebView until the next imprimirHtml
                // replaces it.
                webImpressao = temporaria;
                // baseUrl resolves relative image and CSS links in the HTML; by default they
                // resolve against the panel root.
                temporaria.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                call.reject("Falha ao preparar a impressao: " + e.getMessage());
            }
        });
    }
}
