// Injetado pelo IntegraNativoPlugin nas paginas do painel, no inicio do documento e de novo ao
// terminar de carregar: leva a impressao e os downloads blob:/data: do painel ao plugin nativo.
(function () {
    if (window.__integraApp) return; // injetado duas vezes: age uma vez so
    window.__integraApp = true;

    // No inicio do documento a ponte do Capacitor pode ainda nao existir: busca o plugin no uso.
    function plugin() {
        return window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.IntegraNativo;
    }

    window.print = function () {
        var nativo = plugin();
        if (nativo) nativo.imprimirPagina({ titulo: document.title });
    };

    // O DownloadListener da MainActivity so baixa http(s); blob: e data: vao em base64 ao plugin.
    document.addEventListener('click', function (evento) {
        var link = evento.target && evento.target.closest && evento.target.closest('a[download]');
        var nativo = plugin();
        if (!link || !nativo || !/^(blob|data):/.test(link.href)) return;
        evento.preventDefault();
        var nome = link.getAttribute('download') || 'arquivo';
        fetch(link.href).then(function (resposta) {
            return resposta.blob();
        }).then(function (dados) {
            return dados.arrayBuffer().then(function (buffer) {
                var bytes = new Uint8Array(buffer), binario = '';
                for (var i = 0; i < bytes.length; i += 0x8000) {
                    binario += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
                }
                nativo.salvarArquivo({ base64: btoa(binario), mime: dados.type || 'application/octet-stream', nome: nome });
            });
        });
    }, true);
})();
