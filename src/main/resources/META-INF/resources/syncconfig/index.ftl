<#-- Organisation/user sync mapping (SyncController): the node name or value each field of the sync
     messages is read from (type 1 organisations, 2 users, 3 both); the value and description are edited. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.orgsync>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<table id="configs">
  <thead><tr><th></th><th>${text.type}</th><th>${text.key_code}</th><th>${text.key_value}</th><th>${text.xpath_or_value}</th><th>${text.description}</th></tr></thead>
  <tbody></tbody>
</table>
<button id="save">${text.save}</button> <span id="msg"></span>
<script>
(function () {
  var rows = [];
  function load() {
    post('/syncAction/listall', {page: 1, rows: 1000}).then(function (grid) {
      rows = grid.rows;
      table('configs', rows, ['type', 'keyCode', 'keyValue', 'xPathOrValue', 'description']);
      document.querySelectorAll('#configs tbody tr').forEach(function (tr, i) {
        [4, 5].forEach(function (c) {
          var input = document.createElement('input');
          input.value = tr.cells[c].textContent;
          input.name = c === 4 ? 'xPathOrValue' : 'description';
          tr.cells[c].textContent = '';
          tr.cells[c].appendChild(input);
        });
      });
    });
  }
  document.getElementById('save').onclick = function () {
    var trs = document.querySelectorAll('#configs tbody tr');
    var saves = [];
    trs.forEach(function (tr, i) {
      if (!tr.cells[0].firstChild.checked) return;
      var row = rows[i];
      row.xPathOrValue = tr.cells[4].firstChild.value;
      row.description = tr.cells[5].firstChild.value;
      saves.push(post('/syncAction/edit', {syncConfigInfo: JSON.stringify(row)}));
    });
    Promise.all(saves).then(function () { document.getElementById('msg').textContent = text.saved; load(); });
  };
  load();
})();
</script>
</@layout.page>
