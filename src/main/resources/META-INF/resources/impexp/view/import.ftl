<#-- Import into a data source (ImpExpController, /resourceimpexp/view/import): its tables (/resourceimpexp/getTables,
     by the data source's code) and the columns of the chosen one (/resourceimpexp/getColumns). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="导入">
<@admin.script/>
<h3>导入</h3>
<label>数据源编码 <input id="code"></label> <input id="searchWord" placeholder="表名"> <button id="tables">查询表</button>
<span id="msg"></span>
<table id="tableList"><thead><tr><th></th><th>表</th><th>模式</th></tr></thead><tbody></tbody></table>
<button id="columns">列</button>
<table id="columnList"><thead><tr><th></th><th>列</th><th>类型</th><th>说明</th></tr></thead><tbody></tbody></table>
<script>
(function () {
  var tables = [];
  function code() { return document.getElementById('code').value; }
  document.getElementById('tables').onclick = function () {
    post('/resourceimpexp/getTables', {code: code(), searchWord: document.getElementById('searchWord').value}).then(function (r) {
      document.getElementById('msg').textContent = r.flag ? '' : r.msg;
      tables = r.data || [];
      tables.forEach(function (t, i) { t.index = i; });
      table('tableList', tables, ['title', 'schema'], 'index');
    });
  };
  document.getElementById('columns').onclick = function () {
    var t = tables[checked('tableList')[0]];
    if (!t) return;
    post('/resourceimpexp/getColumns', {dataSourceCode: code(), tableName: t.name, schema: t.schema || '',
        catalog: t.catalog || ''}).then(function (r) {
      document.getElementById('msg').textContent = r.flag ? '' : r.msg;
      table('columnList', r.data, ['name', 'type', 'title'], 'name');
    });
  };
})();
</script>
</@layout.page>
