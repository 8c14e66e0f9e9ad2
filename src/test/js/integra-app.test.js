// Runs the panel script src/main/assets/public/integra-app.js on a fake window and document, with a
// fake Capacitor that records the plugin calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');

const script = fs.readFileSync(`${__dirname}/../../main/assets/public/integra-app.js`, 'utf8');

function page() {
    const calls = [];
    const window = {};
    const document = { title: 'Pedido 7', handlers: [], addEventListener(type, handler) { this.handlers.push(handler); } };
    const inject = new Function('window', 'document', script);
    inject(window, document);
    inject(window, document);
    // Capacitor's bridge arrives after the script, as it may at document start.
    const saved = new Promise((resolve) => {
        window.Capacitor = { Plugins: { IntegraNativo: {
            imprimirPagina: (options) => calls.push(['imprimirPagina', options]),
            salvarArquivo: (options) => resolve(options),
        } } };
    });
    const click = (href) => {
        const event = { prevented: false, preventDefault() { this.prevented = true; },
            target: { closest: () => ({ href, getAttribute: () => 'nota 7.pdf' }) } };
        document.handlers.forEach((handler) => handler(event));
        return event;
    };
    return { window, document, calls, saved, click };
}

test('acts once, though injected twice', () => {
    assert.strictEqual(page().document.handlers.length, 1);
});

test('window.print prints natively with the page title', () => {
    const { window, calls } = page();
    window.print();
    assert.deepStrictEqual(calls, [['imprimirPagina', { titulo: 'Pedido 7' }]]);
});

test('a blob: download link is saved through the plugin in base64', async () => {
    const { click, saved } = page();
    const event = click(URL.createObjectURL(new Blob(['oi'], { type: 'application/pdf' })));
    assert.ok(event.prevented);
    assert.deepStrictEqual(await saved, { base64: 'b2k=', mime: 'application/pdf', nome: 'nota 7.pdf' });
});

test('an https download link is left to the download listener', () => {
    assert.strictEqual(page().click('https://gestaointegracompras.com.br/nota.pdf').prevented, false);
});
