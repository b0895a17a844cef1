// Auto-scroll for web items with the autoscroll option (PLItemViewWeb). The player replaces the
// options line below with the item's options and wraps this file in a function. Options arrive as
// strings:
//   container     CSS selector of the element to scroll (default: the page)
//   tickSize      pixels per step (default 1)
//   tickInterval  ms between steps (default 30)
//   tickDelay     ms to wait at the top and at the bottom before moving on (default 3000)
var opts = {};
var container = null;
if (opts.container) container = document.querySelector(opts.container);
if (!container) container = document.scrollingElement || document.documentElement || document.body;
var tickSize = parseInt(opts.tickSize, 10) || 1;
var tickInterval = parseInt(opts.tickInterval, 10) || 30;
var tickDelay = parseInt(opts.tickDelay, 10);
if (isNaN(tickDelay)) tickDelay = 3000;

function atBottom() {
    return container.scrollTop + container.clientHeight >= container.scrollHeight - 1;
}

function tick() {
    if (atBottom()) {
        setTimeout(function () {
            container.scrollTop = 0;
            setTimeout(tick, tickDelay);
        }, tickDelay);
        return;
    }
    container.scrollTop += tickSize;
    setTimeout(tick, tickInterval);
}

if (opts.enabled !== false) setTimeout(tick, tickDelay);
