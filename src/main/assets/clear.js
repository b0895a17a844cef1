// Clears the client-side storage of the current origin. Run by PLClearCache and PLStoragePurger,
// wrapped in (function() { ... })(), in a blank page under a data: and a file: origin.
try { window.localStorage && window.localStorage.clear(); } catch (e) {}
try { window.sessionStorage && window.sessionStorage.clear(); } catch (e) {}
try {
    if (window.indexedDB && indexedDB.databases) {
        indexedDB.databases().then(function (dbs) {
            dbs.forEach(function (db) { if (db.name) indexedDB.deleteDatabase(db.name); });
        });
    }
} catch (e) {}
try {
    if (window.caches && caches.keys) {
        caches.keys().then(function (keys) { keys.forEach(function (key) { caches.delete(key); }); });
    }
} catch (e) {}
try {
    document.cookie.split(';').forEach(function (c) {
        var name = c.split('=')[0].trim();
        if (name) document.cookie = name + '=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/';
    });
} catch (e) {}
