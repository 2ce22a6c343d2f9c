// The pages' call to the app's /api/: through the bridge AndroidBackend when the page runs in the
// app, else over HTTP to the app's server. Answers { status, body }.
async function request(url, method, body) {
    const options = { method: method, body: JSON.stringify(body || {}) };
    if (window.AndroidBackend) {
        const res = JSON.parse(AndroidBackend.handleFetch(url, JSON.stringify(options)));
        return { status: res.status, body: res.body };
    }
    const init = method === 'GET' ? {} : { method: method, headers: { 'Content-Type': 'application/json' }, body: options.body };
    const res = await fetch(url, init);
    const text = await res.text();
    let parsed = text;
    try { parsed = JSON.parse(text); } catch (e) { }
    return { status: res.status, body: parsed };
}
