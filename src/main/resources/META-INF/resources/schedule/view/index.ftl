<#import "/common/layout.ftl" as layout>
<@layout.page title=i18ndict?eval_json.i18ndict.quartz.title>
<style>
body{font-family:sans-serif;font-size:13px;margin:12px}
table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px}
fieldset{margin-bottom:12px}label{margin-right:10px}
</style>
<h3>定时任务</h3>
<fieldset><legend>新建</legend>
<form id="newForm">
<label>名称 <input name="name" required></label>
<label>周期 <select name="triggertype">
<option value="-2">分</option><option value="-1">时</option><option value="0">天</option><option value="1">周</option>
<option value="2">月</option><option value="3">季度</option><option value="4">半年</option><option value="5">年</option></select></label>
<label>间隔 <input name="interval" value="1" size="3"></label>
<label>循环方式 <select name="runType"><option value="">默认</option>
<option value="inner-day">当天时间段内</option><option value="outer-day">跨天时间段</option>
<option value="inner-month">月内</option><option value="outer-month">跨月</option>
<option value="inner-year">年内</option><option value="outer-year">跨年</option></select></label>
<label>执行日 <input name="rundate" size="8" placeholder="1,3,5"></label><br>
<label>开始日期 <input name="starttime" type="date" required></label>
<label>开始时间 <input name="stime" placeholder="HH:mm:ss" size="8"></label>
<label>结束时间 <input name="etime" placeholder="HH:mm:ss" size="8"></label>
<label>截止日期 <input name="endtime" type="date"></label><br>
<label>优先级 <input name="priority" value="5" size="3"></label>
<label>失败重试次数 <input name="retryNum" size="3"></label>
<label>脚本 <input name="code" size="50"></label>
<button type="submit">保存</button>
</form>
</fieldset>
<form id="query"><label>名称 <input name="name"></label><button type="submit">查询</button></form>
<table>
<thead><tr><th>名称</th><th>周期</th><th>间隔</th><th>状态</th><th>下次执行</th><th>上次执行</th><th>成功</th><th>失败</th><th>耗时(ms)</th><th></th></tr></thead>
<tbody id="rows"></tbody>
</table>
<script>
var base = contextPath + '/schedule';
function post(url, data) {
	return fetch(base + url, {method: 'POST', credentials: 'same-origin',
		headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(data)});
}
function load() {
	var q = new FormData(document.getElementById('query'));
	post('/page', {type: 'script', name: q.get('name'), page: 1, rows: 100}).then(function (r) { return r.json(); }).then(function (grid) {
		var body = document.getElementById('rows');
		body.innerHTML = '';
		(grid.rows || []).forEach(function (t) {
			var tr = document.createElement('tr');
			[t.name, t.triggertype, t.interval, t.status, t.nexttime, t.prevtime, t.successCount, t.failedCount, t.cost].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var td = document.createElement('td');
			[['暂停', '/pause'], ['重启', '/restart'], ['立即执行', '/manual'], ['删除', '/delete']].forEach(function (a) {
				var b = document.createElement('button');
				b.textContent = a[0];
				b.onclick = function () {
					post(a[1], {id: t.id}).then(function (r) { return r.text(); }).then(function (s) {
						if (s === '1') { alert('任务正在运行，不能暂停'); }
						load();
					});
				};
				td.appendChild(b);
			});
			if (t.logs && t.logs.length) {
				var f = document.createElement('form');
				f.method = 'post';
				f.action = base + '/downloadLog';
				f.style.display = 'inline';
				f.innerHTML = '<input type="hidden" name="id"><button>日志</button>';
				f.elements.id.value = t.logs[0].id;
				td.appendChild(f);
			}
			tr.appendChild(td);
			body.appendChild(tr);
		});
	});
}
document.getElementById('query').onsubmit = function (e) { e.preventDefault(); load(); };
document.getElementById('newForm').onsubmit = function (e) {
	e.preventDefault();
	var f = new FormData(e.target), t = {jobcode: 'script'};
	f.forEach(function (v, k) { if (k !== 'code' && v !== '') { t[k] = v; } });
	t.param = JSON.stringify({code: f.get('code')});
	post('/save', {trigger: JSON.stringify(t)}).then(function (r) { return r.json(); }).then(function (res) {
		if (!res.scuccess) { alert(res.msg || '保存失败'); }
		load();
	});
};
load();
</script>
</@layout.page>
