<#import "/common/layout.ftl" as layout>
<@layout.page title=logmanagement?eval_json.logmanagement.title>
<style>
body{font-family:sans-serif;font-size:13px;margin:12px}
table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px}
form{margin-bottom:10px}label{margin-right:10px}
</style>
<h3>日志管理</h3>
<form id="query">
<label>人员 <input name="personName"></label>
<label>功能模块 <input name="functionModel"></label>
<label>业务模块 <select name="operationModel"><option value="all">全部</option>
<option value="0">数据管理</option><option value="1">数据分析</option><option value="2">数据门户</option>
<option value="3">成果管理</option><option value="4">系统配置</option><option value="5">登录登出</option></select></label>
<label>日志类型 <select name="logType"><option value="all">全部</option>
<option value="0">操作日志</option><option value="1">访问日志</option><option value="2">登录日志</option><option value="3">错误日志</option></select></label>
<label>结果 <select name="booleanSuccess"><option value="all">全部</option><option value="1">成功</option><option value="0">失败</option></select></label>
<label>开始 <input name="startTime" type="date"></label>
<label>结束 <input name="endTime" type="date"></label>
<button type="submit">查询</button>
<a href="../export">导出</a>
<a href="logstatistics">统计</a>
</form>
<form id="importForm"><label>导入(zip或csv) <input type="file" name="log" required></label><button type="submit">导入</button></form>
<table>
<thead><tr><th>时间</th><th>人员</th><th>用户名</th><th>部门</th><th>业务模块</th><th>功能模块</th><th>操作信息</th><th>结果</th><th>IP</th></tr></thead>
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
function load(page) {
	var data = new URLSearchParams(new FormData(document.getElementById('query')));
	data.set('page', page || 1);
	data.set('rows', 20);
	fetch(base + '/listLogManagement', {method: 'POST', credentials: 'same-origin', body: data})
		.then(function (r) { return r.json(); }).then(function (grid) {
		var body = document.getElementById('rows');
		body.innerHTML = '';
		(grid.rows || []).forEach(function (l) {
			var tr = document.createElement('tr');
			[new Date(l.createTime).toLocaleString(), l.fullName, l.userCode, l.deptName, l.module, l.funcModule, l.message,
				l.status === '1' ? '成功' : '失败', l.ip].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			body.appendChild(tr);
		});
		document.getElementById('pager').textContent = grid.page + ' / ' + grid.total + ' (' + grid.records + ')';
	});
}
document.getElementById('query').onsubmit = function (e) { e.preventDefault(); load(1); };
document.getElementById('importForm').onsubmit = function (e) {
	e.preventDefault();
	fetch(base + '/import', {method: 'POST', credentials: 'same-origin', body: new FormData(e.target)})
		.then(function (r) { return r.text(); }).then(function (ok) { alert(ok === 'true' ? '导入成功' : '导入失败'); load(1); });
};
load(1);
</script>
</@layout.page>
