// Web items (PLItemViewWeb): lay the page out at the item's size (or the viewport /
// viewportHeight options), ${pageWidth} x ${pageHeight} CSS pixels, scaled to fit the view.
(function () {
    var content = 'width=${pageWidth}, height=${pageHeight}';
    var meta = document.querySelector('meta[name="viewport"]');
    if (!meta) {
        meta = document.createElement('meta');
        meta.name = 'viewport';
        (document.head || document.documentElement).appendChild(meta);
    }
    meta.setAttribute('content', content);
})();
