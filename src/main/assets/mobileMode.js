// Web items with the mobileEnabled option (PLItemViewWeb): lay the page out for the device width.
(function () {
    var content = 'width=device-width, initial-scale=1';
    var meta = document.querySelector('meta[name="viewport"]');
    if (!meta) {
        meta = document.createElement('meta');
        meta.name = 'viewport';
        (document.head || document.documentElement).appendChild(meta);
    }
    meta.setAttribute('content', content);
})();
