// Defines replaceCssRules(list), called right after this script (PLWebViewXWalk). list is an array
// of { selectorText, attribute, value }: every CSS rule whose selector is selectorText gets
// style[attribute] = value (attribute is the camelCase style property, e.g. backgroundColor).
function replaceCssRules(list) {
    if (!list || !list.length) return;
    var sheets = document.styleSheets;
    for (var s = 0; s < sheets.length; s++) {
        var rules;
        try { rules = sheets[s].cssRules || sheets[s].rules; } catch (e) { continue; } // cross-origin sheet
        if (!rules) continue;
        for (var r = 0; r < rules.length; r++) {
            var rule = rules[r];
            if (!rule.selectorText || !rule.style) continue;
            for (var i = 0; i < list.length; i++) {
                if (rule.selectorText === list[i].selectorText) {
                    rule.style[list[i].attribute] = list[i].value;
                }
            }
        }
    }
}
