<#import "/common/layout.ftl" as layout>
<@layout.page title=logmanagement?eval_json.logmanagement.funcmodule_log_statistics>
<style>
body{font-family:sans-serif;font-size:13px;margin:12px}
table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px}
form{margin-bottom:10px}label{margin-right:10px}
</style>
<h3>日志统计</h3>
<form id="query">
<label>人员 <input name="personName"></label>
<label>功能模块 <select name="funcType"><option value="all">全部</option></select></label>
<label>开始 <input name="startTime" type="date"></label>
<label>结束 <input name="endTime" type="date"></label>
<button type="submit">查询</button>
<a href="index">日志列表</a>
</form>
<table>
<thead><tr><th>日期</th><th>日志类型</th><th>功能模块</th><th>次数</th></tr></thead>
<tbody id="rows"></tbody>
</table>
<div id="pager"></div>
<script>
var base = contextPath + '/logManagement';
(function () {
	var f = document.getElementById('query'), day = 24 * 3600 * 1000;
	f.endTime.value = new Date().toISOString().substring(0, 10);
	f.startTime.value = new Date(Date.now() - 30 * day).toISOString().substring(0, 10);
})();
function post(url, data) {
	return fetch(base + url, {method: 'POST', credentials: 'same-origin', body: data}).then(function (r) { return r.json(); });
}
function load(page) {
	var data = new URLSearchParams(new FormData(document.getElementById('query')));
	data.set('page', page || 1);
	data.set('rows', 20);
	post('/listLogStatistics', data).then(function (grid) {
		var body = document.getElementById('rows');
		body.innerHTML = '';
		(grid.rows || []).forEach(function (s) {
			var tr = document.createElement('tr');
			[s.createTime, s.type, s.module, s.num].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			body.appendChild(tr);
		});
		document.getElementById('pager').textContent = grid.page + ' / ' + grid.total + ' (' + grid.records + ')';
	});
}
post('/getMenuItem', new URLSearchParams({menucode: 'log'})).then(function (items) {
	var sel = document.querySelector('select[name=funcType]');
	items.forEach(function (i) {
		var o = document.createElement('option');
		o.value = o.textContent = i.funcModule;
		sel.appendChild(o);
	});
});
document.getElementById('query').onsubmit = function (e) { e.preventDefault(); load(1); };
load(1);
</script>
</@layout.page>
