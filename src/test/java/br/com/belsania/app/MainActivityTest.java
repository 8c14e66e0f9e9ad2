/*
 * Drives MainActivity under Robolectric and checks each native job end to end: the first load,
 * downloads handed to DownloadManager, script injection on page load, saving files, and printing.
 * Calls reach the plugin as a page's do: send posts a JSON message to the bridge's "androidBridge"
 * interface, and answer idles the main looper until the WebView's last evaluated script carries
 * that callback id, then parses its JSON argument. Two shadows fill gaps in Robolectric:
 * HostWebView maps each print adapter to the WebView that made it, and RecordingPrintManager maps
 * each job title to its adapter, so a test can go from title to printed WebView. Both maps are
 * static and shared across tests.
 */
package br.com.belsania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Each job through MainActivity as Robolectric starts it, with the plugin reached through Capacitor's
// bridge as a page reaches it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostWebView.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {
    // The address the activity loads at start; download URLs, page loads and imprimirHtml's
    // baseUrl are all built from it.
    static final String PANEL = "https://gestaointegracompras.com.br";

    MainActivity activity;
    WebView webView;
    // Counter for callback ids; send pre-increments it, so a test's calls are c1, c2, and so on,
    // each unique within the test.
    int calls;

    @Before
    public void start() {
        // Gives WebView.getCurrentWebViewPackage a package to report while the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // jobs is static and outlives each test, so it is emptied before setup; otherwise the
        // check that no job exists before the print delay could see jobs left by earlier tests.
        RecordingPrintManager.jobs.clear();
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before any test body.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startLoadsThePanel() {
        // The plugin must be registered under the name pages post to.
        assertNotNull(activity.getBridge().getPlugin("IntegraNativo"));
        assertEquals(PANEL, shadowOf(webView).getLastLoadedUrl());
        System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadLinkBecomesOneRequest() throws Exception {
        String url = PANEL + "/relatorios/baixar?id=7";
        // The cookie is stored for the exact download URL, so the listener can read it back and
        // forward it as the Cookie header.
        CookieManager.getInstance().setCookie(url, "sessao=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(
            url, "IntegraUA", "attachment; filename=\"pedido 7.pdf\"", "application/pdf", 10);
        // A blob: URL must not become a request; the count that follows stays at 1.
        shadowOf(webView).getDownloadListener().onDownloadStart(
            "blob:" + PANEL + "/1234", "IntegraUA", null, "application/pdf", 10);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        var request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        // The headers list is the failure message, so a mismatch shows what was sent.
        assertTrue(request.getRequestHeaders().toString(), request.getRequestHeaders().containsAll(java.util.List.of(
            android.util.Pair.create("Cookie", "sessao=abc"), android.util.Pair.create("User-Agent", "IntegraUA"))));
        assertEquals("application/pdf", request.getMimeType());
        // The title is the filename from Content-Disposition with its quotes removed.
        assertEquals("pedido 7.pdf", request.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Integra/pedido 7.pdf"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Baixando pedido 7.pdf...", ShadowToast.getTextOfLatestToast());

        // Where the public Downloads folder can't be used, the error toast.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Replacing the folder with a plain file of the same name makes the destination unusable;
        // both steps must succeed or the setup itself fails.
        assertTrue(downloadsFolder.delete() && downloadsFolder.createNewFile());
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "IntegraUA", null, "application/pdf", 10);
        // Still 1: the failed download adds no request and ends in the error toast instead.
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Nao foi possivel baixar o arquivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelScriptIsInjectedWhenAPanelPageLoads() throws Exception {
        // From here on, each loadUrl runs the client's page-load callbacks, which is where the
        // script is injected.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://outro.com.br/");
        shadowOf(Looper.getMainLooper()).idle();
        // A page outside the panel gets no script at all.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        webView.loadUrl(PANEL + "/pedidos");
        shadowOf(Looper.getMainLooper()).idle();
        // The expected script is the whole asset read as UTF-8, so editing the asset changes the
        // expectation with it.
        try (InputStream script = activity.getAssets().open("public/integra-app.js")) {
            assertEquals(new String(script.readAllBytes(), "UTF-8"), shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void salvarArquivoSavesOpensAndCopiesToDownloads() throws Exception {
        // Robolectric stands in for the device's MediaStore: it records the row and takes the copy's bytes.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The first inserted row gets id 1 under the Downloads URI; the stream registered for that
        // URI receives the copy's bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), copy);
        // The slash and colon in nome both become dashes, as the cached path shows: "nota
        // 1/2:final.pdf" is saved as "nota 1-2-final.pdf".
        JSONObject saved = call("salvarArquivo", "{\"base64\":\"b2k=\",\"mime\":\"application/pdf\",\"nome\":\"nota 1/2:final.pdf\"}");
        File cached = new File(activity.getCacheDir(), "arquivos/nota 1-2-final.pdf");
        assertEquals("oi", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
        Uri uri = Uri.parse(saved.getJSONObject("data").getString("uri"));
        assertTrue(uri.toString().startsWith("content://br.com.belsania.app.fileprovider/"));
        // "local" reports the folder as Downloads/Integra, while the MediaStore row stores
        // RELATIVE_PATH as Download/Integra.
        assertEquals("Downloads/Integra/nota 1-2-final.pdf", saved.getJSONObject("data").getString("local"));
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/Integra", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("oi", copy.toString("UTF-8"));
        // By default Robolectric starts any intent, so the first save opens the file with
        // ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With no app for the type, the system's share sheet is offered instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new ResolveInfo());
        saved = call("salvarArquivo", "{\"base64\":\"b2k=\",\"mime\":\"text/plain\",\"nome\":\"nota.txt\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(saved.getJSONObject("data").getString("uri")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty payload is rejected with "Arquivo vazio"; a payload that fails to save gives
        // "Falha ao salvar: " followed by the failure's message.
        assertEquals("Arquivo vazio", error(call("salvarArquivo", "{\"base64\":\"\"}")));
        assertTrue(error(call("salvarArquivo", "{\"base64\":\"a\"}")).startsWith("Falha ao salvar: "));
    }

    @Test
    public void imprimirPaginaPrintsTheMainWebView() throws Exception {
        // The job is recorded under its title, and its adapter leads back to the bridge's own
        // WebView.
        assertTrue(call("imprimirPagina", "{\"titulo\":\"Pedido 7\"}").getBoolean("success"));
        assertSame(webView, HostWebView.printed.get(RecordingPrintManager.jobs.get("Pedido 7")));
    }

    @Test
    public void imprimirHtmlPrintsASeparateWebViewAfterItLoads() throws Exception {
        // send, not call: the answer only arrives once printing has happened, which this test
        // drives step by step.
        String id = send("imprimirHtml", "{\"html\":\"<p>Pedido 7</p>\",\"baseUrl\":\"" + PANEL + "/pedidos/\",\"titulo\":\"Pedido 7\"}");
        // The plugin keeps its print WebView in the private field webImpressao; it is created
        // later on the main looper, so the test polls until it is set.
        java.lang.reflect.Field field = IntegraNativoPlugin.class.getDeclaredField("webImpressao");
        field.setAccessible(true);
        Object plugin = activity.getBridge().getPlugin("IntegraNativo").getInstance();
        idleUntil(() -> webViewOf(field, plugin) != null);
        WebView printed = webViewOf(field, plugin);
        assertEquals(PANEL + "/pedidos/", shadowOf(printed).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Pedido 7</p>", shadowOf(printed).getLastLoadDataWithBaseURL().data);

        // The test fires onPageFinished itself, which starts the delay before printing.
        shadowOf(printed).getWebViewClient().onPageFinished(printed, PANEL + "/pedidos/");
        // Nothing at 599 ms and a job at 600 ms pins the delay after page finish to exactly 600
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(answer(id).getBoolean("success"));
        assertSame(printed, HostWebView.printed.get(RecordingPrintManager.jobs.get("Pedido 7")));
        // The print WebView's client returns true for a main-frame request to another site, so it
        // doesn't navigate away.
        assertTrue(shadowOf(printed).getWebViewClient().shouldOverrideUrlLoading(printed, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://outro.com.br/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));
    }

    // field.get throws a checked exception, which a BooleanSupplier lambda can't; wrapping it in
    // AssertionError lets idleUntil use this.
    static WebView webViewOf(java.lang.reflect.Field field, Object plugin) {
        try {
            return (WebView) field.get(plugin);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // Posts a call to IntegraNativo as a page does, through Capacitor's "androidBridge" interface.
    String send(String method, String options) {
        // Pre-increment, so the first id in a test is c1.
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"IntegraNativo\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    // The answer that Capacitor evaluates in the WebView: window.Capacitor.fromNative({...}).
    JSONObject answer(String id) throws Exception {
        // Matching key and quoted value together keeps c1 from matching c12's answer.
        String callback = "\"callbackId\":\"" + id + "\"";
        // String.valueOf turns a null (nothing evaluated yet) into "null", so contains doesn't
        // throw while waiting.
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(callback));
        String js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue("no answer to " + id, js.contains(callback));
        // Capacitor wraps the answer as fromNative({...}); the text between the first '(' and the
        // last ')' is the JSON object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    static String error(JSONObject answer) throws Exception {
        // Failed calls answer with an error object whose message holds the plugin's text.
        return answer.getJSONObject("error").getString("message");
    }

    // The plugin's methods run on Capacitor's own thread, then post to the main looper.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; on timeout it returns quietly, leaving
        // callers to assert on what they got.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // The host's WebView where Robolectric's lacks it: a finished load's progress, and a print adapter that
    // knows its WebView; PrintManager records each job.
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Static, so tests can look up an adapter taken from RecordingPrintManager.jobs and find
         * the WebView it was created for.
         */
        static final Map<PrintDocumentAdapter, WebView> printed = new HashMap<>();
        /**
         * Robolectric injects the WebView this shadow belongs to, which is what each adapter is
         * mapped to.
         */
        @RealObject WebView view;

        @Implementation
        protected int getProgress() {
            // Always 100, so any progress read sees a finished load.
            return 100;
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // The adapter's layout and write do nothing; tests only check which WebView produced
            // it.
            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                        LayoutResultCallback callback, Bundle extras) {}
                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                        WriteResultCallback callback) {}
            };
            printed.put(adapter, view);
            return adapter;
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final Map<String, PrintDocumentAdapter> jobs = new HashMap<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // A later job with the same title replaces the earlier one.
            jobs.put(name, adapter);
            // No real PrintJob exists, so the caller gets null.
            return null;
        }
    }
}
