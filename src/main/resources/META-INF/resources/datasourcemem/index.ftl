<#-- Web data sources (WebMemController /webMemAction/index): HTTP answers (JSON, CSV, XML) mapped to tables. A source is
     tried (getDataList: the first 50 rows through SQL), saved (saveorupdate), listed by folder (list) and removed. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="WEB数据源">
<@admin.script/>
<h3>WEB数据源</h3>
<form id="source">
<input type="hidden" name="id"><input type="hidden" name="pid" value="-1"><input type="hidden" name="selecttype" value="http">
<label>名称 <input name="name"></label> <label>编码(表名) <input name="code"></label><br>
<label>地址 <input name="url" size="60"></label>
<label>方法 <select name="requestType"><option>get</option><option>post</option></select></label>
<label>格式 <select name="dataType"><option>json</option><option>csv</option><option>xml</option></select></label>
<label>CSV 含标题行 <select name="csvContainsHead"><option value="1">是</option><option value="0">否</option></select></label><br>
<label>字段映射 [{name, title, type, xpath}] <textarea name="mappings" rows="3" cols="80"></textarea></label><br>
<label>请求参数 [{paramName, paramValue}] <input name="params" size="60"></label>
<label>请求头 <input name="headers" size="40"></label>
</form>
<button id="try">预览</button> <button id="save">保存</button> <button id="remove">删除选中</button> <span id="msg"></span>
<table id="preview"><thead><tr></tr></thead><tbody></tbody></table>
<table id="list"><thead><tr><th></th><th>名称</th><th>编码</th><th>地址</th><th>格式</th></tr></thead><tbody></tbody></table>
<script>
function pick(id) { return document.getElementById(id); }
function load() { post('/webMemAction/list', {pid: '-1', page: '1', rows: '50'}).then(function (g) { table('list', (g || {}).rows, ['name', 'code', 'url', 'dataType']); }); }
pick('try').onclick = function () {
  post('/webMemAction/getDataList', form('source')).then(function (r) {
    pick('msg').textContent = r.flag ? '' : r.msg + ' ' + (r.moreInfo || '');
    var rows = r.data || [], head = document.querySelector('#preview thead tr'), body = document.querySelector('#preview tbody');
    head.innerHTML = ''; body.innerHTML = '';
    var names = rows.length ? Object.keys(rows[0]) : [];
    names.forEach(function (n) { var th = document.createElement('th'); th.textContent = n; head.appendChild(th); });
    rows.forEach(function (row) { var tr = body.insertRow(); names.forEach(function (n) { tr.insertCell().textContent = row[n]; }); });
  });
};
pick('save').onclick = function () { post('/webMemAction/saveorupdate', form('source')).then(function (r) { pick('msg').textContent = r.flag ? '已保存' : r.msg; load(); }); };
pick('remove').onclick = function () { post('/webMemAction/remove', {ids: JSON.stringify(checked('list'))}).then(load); };
load();
</script>
</@layout.page>
