<#-- Chart themes (ThemeController): the themes, enabled or disabled; a new theme is uploaded as an
     ECharts theme JSON file. The pages load the enabled ones from /theme/tempothemes. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.theme>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<table id="themes">
  <thead><tr><th></th><th>${text.code}</th><th>${text.name}</th><th>${text.status}</th></tr></thead>
  <tbody></tbody>
</table>
<button id="enable">${text.enable}</button> <button id="disable">${text.disable}</button> <button id="remove">${text.remove}</button>
<fieldset><legend>${text.create}</legend>
<form id="themeForm">
<label>${text.code} <input name="code"></label>
<label>${text.name} <input name="name"></label>
<label>${text.describe} <input name="describe"></label>
<input type="file" name="file" accept=".json">
<button type="button" id="save">${text.save}</button>
</form></fieldset>
<script>
(function () {
  function load() {
    post('/theme/listThemes', {page: 1, rows: 100}).then(function (grid) {
      table('themes', grid.rows, ['code', 'name', 'status']);
    });
  }
  function each(url, status) {
    Promise.all(checked('themes').map(function (id) { return post(url, {id: id, status: status}); })).then(load);
  }
  document.getElementById('enable').onclick = function () { each('/theme/updateStatus', '1'); };
  document.getElementById('disable').onclick = function () { each('/theme/updateStatus', '0'); };
  document.getElementById('remove').onclick = function () { each('/theme/delete'); };
  document.getElementById('save').onclick = function () {
    fetch(contextPath + '/theme/create', {method: 'POST', credentials: 'same-origin',
        headers: {'Request-Csrf-Token': csrfToken}, body: new FormData(document.getElementById('themeForm'))}).then(load);
  };
  load();
})();
</script>
</@layout.page>
