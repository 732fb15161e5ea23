<#-- Upload an Excel file as Hive tables (DataViewController /dataview/uploaddata): the file is resolved
     (/uploaddata/resolveFile: its sheets, the table and field names made from them, the first rows), the chosen sheets
     are saved into a Hive data source (/uploaddata/saveFile), and the uploads are listed (/uploaddata/listRecord). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="上传数据">
<@admin.script/>
<h3>上传数据</h3>
<form id="upload"><input type="file" name="file" accept=".xlsx"> <label>Hive 数据源 <select name="dsId" id="ds"></select></label></form>
<button id="resolve">解析</button> <button id="save">保存选中的Sheet页</button> <span id="msg"></span>
<div id="sheets"></div>
<h4>上传记录</h4>
<table id="records"><thead><tr><th></th><th>文件#Sheet页</th><th>表名</th><th>上传时间</th></tr></thead><tbody></tbody></table>
<script>
var meta = null;
function pick(id) { return document.getElementById(id); }
function send(url) {
  var data = new FormData(pick('upload'));
  if (meta) { data.append('sheetConfigStr', JSON.stringify(meta)); }
  return fetch(contextPath + url, {method: 'POST', credentials: 'same-origin', headers: {'Request-Csrf-Token': csrfToken}, body: data})
    .then(function (r) { return r.json(); });
}
post('/dataview/listHiveDatasource').then(function (list) {
  list.forEach(function (ds) { var o = document.createElement('option'); o.value = ds.dsId; o.textContent = ds.name; pick('ds').appendChild(o); });
});
function records() { post('/uploaddata/listRecord', {page: '1', rows: '50'}).then(function (g) { table('records', g.rows, ['source', 'tableName', 'uploadTime']); }); }
pick('resolve').onclick = function () {
  meta = null;
  send('/uploaddata/resolveFile').then(function (r) {
    pick('msg').textContent = r.flag ? '' : r.msg;
    pick('sheets').innerHTML = '';
    if (!r.flag) { return; }
    meta = r.metaData;
    meta.sheetMetadatas.forEach(function (s) {
      var div = document.createElement('div'), box = document.createElement('input');
      box.type = 'checkbox'; box.onchange = function () { s.selected = box.checked; };
      div.appendChild(box);
      div.appendChild(document.createTextNode(' ' + s.name + ' → ' + s.tablename + ' (' + (s.columns || []).map(function (c) { return c.columnName + ' ' + c.type; }).join(', ') + ')'));
      var pre = document.createElement('pre'); pre.textContent = (r.data[s.name] || []).map(function (row) { return row.join('\t'); }).join('\n');
      div.appendChild(pre);
      pick('sheets').appendChild(div);
    });
  });
};
pick('save').onclick = function () { send('/uploaddata/saveFile').then(function (r) { pick('msg').textContent = r.flag ? '已保存' : r.msg; records(); }); };
records();
</script>
</@layout.page>
