<#-- Publishing of an analysis (/mine/publish/view/index?themeId=...): its published flows (/mine/publish/listPublish),
     their schedules (/mine/publish/listJob: run, pause, restart, delete) and services (/mine/publish/listService). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="流程发布">
<@admin.script/>
<h3>流程发布</h3>
<label>分析 <input id="themeId" size="34" value="${(RequestParameters.themeId)!}"></label> <button type="button" id="show">查询</button> <span id="msg"></span>
<h4>已发布流程</h4>
<table id="flows"><thead><tr><th></th><th>名称</th><th>发布人</th><th>发布时间</th><th>调度</th><th>服务</th></tr></thead><tbody></tbody></table>
<button id="removeFlow">删除</button>
<h4>调度</h4>
<table id="jobs"><thead><tr><th></th><th>名称</th><th>状态</th><th>下次运行</th><th>成功</th><th>失败</th></tr></thead><tbody></tbody></table>
<button id="runJob">启动</button> <button id="pauseJob">暂停</button> <button id="restartJob">恢复</button> <button id="deleteJob">删除</button>
<h4>服务</h4>
<table id="services"><thead><tr><th></th><th>名称</th><th>类型</th><th>地址</th><th>运行状态</th><th>成功</th><th>失败</th></tr></thead><tbody></tbody></table>
<button id="deleteService">删除</button>
<script>
(function () {
  var jobs = {};
  function theme() { return document.getElementById('themeId').value; }
  function show() {
    post('/mine/publish/listPublish', {themeId: theme()}).then(function (rows) {
      table('flows', rows, ['name', 'authorName', 'publishTime', 'relatedJobs', 'relatedServices']);
    });
    post('/mine/publish/listJob', {themeId: theme(), page: 1, rows: 100}).then(function (grid) {
      var rows = (grid && grid.rows) || [];
      rows.forEach(function (j) { jobs[j.id] = j; j.name = j.trigger ? j.trigger.name : ''; j.state = j.trigger ? j.trigger.status : '';
        j.next = j.trigger ? j.trigger.nexttime : ''; });
      table('jobs', rows, ['name', 'state', 'next', 'successCount', 'failedCount']);
    });
    post('/mine/publish/listService', {themeId: theme(), page: 1, rows: 100}).then(function (grid) {
      var rows = (grid && grid.rows) || [];
      rows.forEach(function (s) { s.address = s.serviceHost ? s.serviceHost + ':' + s.servicePort : ''; });
      table('services', rows, ['name', 'type', 'address', 'launchState', 'successCount', 'failedCount']);
    });
  }
  function jobAction(url) {
    return function () {
      checked('jobs').forEach(function (id) { post(url, {id: id, triggerId: jobs[id].jobId}).then(show); });
    };
  }
  document.getElementById('show').onclick = show;
  document.getElementById('runJob').onclick = jobAction('/mine/publish/runJob');
  document.getElementById('pauseJob').onclick = jobAction('/mine/publish/pauseJob');
  document.getElementById('restartJob').onclick = jobAction('/mine/publish/restartJob');
  document.getElementById('deleteJob').onclick = jobAction('/mine/publish/deleteJob');
  document.getElementById('removeFlow').onclick = function () {
    checked('flows').forEach(function (id) { post('/mine/publish/deletePublish', {id: id}).then(show); });
  };
  document.getElementById('deleteService').onclick = function () {
    checked('services').forEach(function (id) { post('/mine/publish/deleteService', {id: id}).then(show); });
  };
  if (theme()) show();
})();
</script>
</@layout.page>
