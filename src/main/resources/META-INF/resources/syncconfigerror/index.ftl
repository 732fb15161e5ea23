<#-- Sync error log (SyncErrorController): what the organisation and user sync could not do; cleared at once. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.orgsync>
<@layout.page title=text.error_title>
<@admin.script/>
<h3>${text.error_title}</h3>
<table id="errors">
  <thead><tr><th></th><th>${text.type}</th><th>${text.content}</th><th>${text.createtime}</th></tr></thead>
  <tbody></tbody>
</table>
<button id="clear">${text.clear}</button>
<script>
(function () {
  function load() {
    post('/syncErrorAction/listall', {page: 1, rows: 100}).then(function (grid) {
      table('errors', grid.rows, ['type', 'content', 'createTime']);
    });
  }
  document.getElementById('clear').onclick = function () { post('/syncErrorAction/clear', {}).then(load); };
  load();
})();
</script>
</@layout.page>
