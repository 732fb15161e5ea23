<#-- The data view (DataViewController /dataview/main): the data sources, their tables, the columns and a page of rows
     of the chosen table (listDatasource, listAllTables, tableInfo, tableDatas, getTableDatasCount). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="数据查看">
<@admin.script/>
<h3>数据查看</h3>
<label>数据源 <select id="ds"></select></label>
<label>表 <select id="table"></select></label>
<label>页 <input id="page" value="1" size="3"></label> <button id="show">查看</button> <span id="count"></span>
<table id="rows"><thead><tr></tr></thead><tbody></tbody></table>
<script>
var isAdmin = ${isAdmin?c};
function pick(id) { return document.getElementById(id); }
function option(select, value, text) { var o = document.createElement('option'); o.value = value; o.textContent = text; select.appendChild(o); }
post('/dataview/listDatasource').then(function (list) {
  list.forEach(function (ds) { option(pick('ds'), ds.dsId, ds.name); });
  pick('ds').onchange();
});
pick('ds').onchange = function () {
  pick('table').innerHTML = '';
  post('/dataview/listAllTables', {dsId: pick('ds').value}).then(function (r) {
    (r.data || []).forEach(function (t) { option(pick('table'), JSON.stringify(t), t.title || t.name); });
  });
};
pick('show').onclick = function () {
  var t = JSON.parse(pick('table').value);
  var params = {dsId: pick('ds').value, name: t.name, schema: t.schema || '', catalog: t.catalog || '', type: t.type || 'TABLE',
      page: pick('page').value, rows: '20'};
  post('/dataview/getColRowDatas', params).then(function (r) {
    var head = document.querySelector('#rows thead tr'), body = document.querySelector('#rows tbody');
    head.innerHTML = ''; body.innerHTML = '';
    (r.cols || []).forEach(function (c) { var th = document.createElement('th'); th.textContent = c.title || c.name; head.appendChild(th); });
    ((r.rows || {}).rows || []).forEach(function (row) {
      var tr = body.insertRow();
      (r.cols || []).forEach(function (c) { tr.insertCell().textContent = row[c.name] == null ? '' : row[c.name]; });
    });
  });
  post('/dataview/getTableDatasCount', params).then(function (r) { pick('count').textContent = '共 ' + r.dataGridCount + ' 行'; });
};
</script>
</@layout.page>
