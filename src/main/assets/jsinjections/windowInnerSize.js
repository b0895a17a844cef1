// Injected into HTML items (HtmlLoadInjection): the page sees the item's size as the window size,
// even before the view has its final size.
(function () {
    var width = ${width}, height = ${height};
    try {
        Object.defineProperty(window, 'innerWidth', { get: function () { return width; }, configurable: true });
        Object.defineProperty(window, 'innerHeight', { get: function () { return height; }, configurable: true });
    } catch (e) {}
})();
