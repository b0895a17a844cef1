// PLScript: runs the item's "plscript" option, one command per line, e.g.
//     wait(2000)
//     type("#user", "screen1")
//     click("#login")
// PLItemViewWeb injects this file, then "var plcode = new PLScript();", one "plcode.<command>(...)"
// per line (command names lower-cased) and "plcode.run();", all inside one function.
// run() performs the queued steps in order and calls PLInterface.onStep() after each one, so the
// player drops that line; if a step loads a new page, the remaining lines run after that load.
//
// Commands (a target is a CSS selector, or x, y page coordinates):
//   wait(ms)                    pause
//   click(selector) / click(x, y)
//   type(selector, text)        set the value of an input and fire input/change
//   submit(selector)            submit a form (or the form the element belongs to)
//   scroll(x, y)                scroll the window to x, y
//   navigate(url)               load url
//   reload()                    reload the page
function PLScript() {
    this.steps = [];
}

PLScript.prototype.element = function (target, y) {
    if (typeof target === 'number' && typeof y === 'number') {
        return document.elementFromPoint(target, y);
    }
    return document.querySelector(target);
};

PLScript.prototype.add = function (delay, action) {
    this.steps.push({ delay: delay || 0, action: action });
    return this;
};

PLScript.prototype.wait = function (ms) {
    return this.add(parseInt(ms, 10) || 0, function () {});
};

PLScript.prototype.click = function (target, y) {
    var self = this;
    return this.add(0, function () {
        var el = self.element(target, y);
        if (el) el.click();
    });
};

PLScript.prototype.type = function (target, text) {
    var self = this;
    return this.add(0, function () {
        var el = self.element(target);
        if (!el) return;
        el.focus();
        el.value = text;
        el.dispatchEvent(new Event('input', { bubbles: true }));
        el.dispatchEvent(new Event('change', { bubbles: true }));
    });
};

PLScript.prototype.submit = function (target) {
    var self = this;
    return this.add(0, function () {
        var el = self.element(target);
        var form = el && (el.tagName === 'FORM' ? el : el.form);
        if (form) form.submit();
    });
};

PLScript.prototype.scroll = function (x, y) {
    return this.add(0, function () { window.scrollTo(x || 0, y || 0); });
};

PLScript.prototype.navigate = function (url) {
    return this.add(0, function () { window.location.href = url; });
};

PLScript.prototype.reload = function () {
    return this.add(0, function () { window.location.reload(); });
};

PLScript.prototype.run = function () {
    var steps = this.steps;
    var index = 0;
    function next() {
        if (index >= steps.length) return;
        var step = steps[index++];
        setTimeout(function () {
            try { step.action(); } catch (e) { console.log('plscript: ' + e); }
            try { if (typeof PLInterface !== 'undefined') PLInterface.onStep(); } catch (e) {}
            next();
        }, step.delay);
    }
    next();
};
