/* The plugin metadata a page asked for (PluginController /plugin/listVisualPlugins): contentMd5 holds
   the digest of each plugin type; a type whose digest the browser has not stored is loaded again from
   /plugin/loadPlugins and kept in sessionStorage; all end up in window.TempoPlugins. */
(function (window) {
  var digests = ${contentMd5};
  var loc = "${locale}";
  var store = window.sessionStorage;
  var stale = [];
  window.TempoPlugins = window.TempoPlugins || {};
  for (var t in digests) {
    var kept = store ? store.getItem("tempo.plugin." + loc + "." + t) : null;
    var entry = kept ? JSON.parse(kept) : null;
    if (entry && entry.md5 === digests[t]) {
      window.TempoPlugins[t] = entry.content;
    } else {
      stale.push(t);
    }
  }
  if (stale.length > 0) {
    var xhr = new XMLHttpRequest();
    xhr.open("POST", (window.contextPath || "") + "/plugin/loadPlugins", false);
    xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    xhr.send("type=" + encodeURIComponent(stale.join(",")));
    var loaded = JSON.parse(xhr.responseText);
    for (var i = 0; i < stale.length; i++) {
      var e = loaded[stale[i]];
      if (e) {
        window.TempoPlugins[stale[i]] = e.content;
        if (store) store.setItem("tempo.plugin." + loc + "." + stale[i], JSON.stringify(e));
      }
    }
  }
})(window);
