<#-- The flow runs of this platform (ProcessesController.index): the running processes (/processController/getAllProcesses),
     their output (/processController/getProcessLogs) and stopping one (/processController/kill). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="任务进程">
<@admin.script/>
<h3>任务进程</h3>
<table id="processes"><thead><tr><th></th><th>运行编号</th><th>类型</th><th>状态</th></tr></thead><tbody></tbody></table>
<button id="logs">日志</button> <button id="kill">停止</button>
<pre id="out" style="max-height:400px;overflow:auto"></pre>
<script>
(function () {
  function list() {
    post('/processController/getAllProcesses').then(function (r) {
      var ps = r.processes || {};
      table('processes', Object.keys(ps).map(function (id) {
        return {id: id, type: ps[id].jobType, status: ps[id].processStatus};
      }), ['id', 'type', 'status']);
    });
  }
  document.getElementById('logs').onclick = function () {
    checked('processes').forEach(function (id) {
      post('/processController/getProcessLogs', {exeId: id}).then(function (r) {
        document.getElementById('out').textContent = (r.stdError || '') + '\n=======================\n' + (r.stdOut || '');
      });
    });
  };
  document.getElementById('kill').onclick = function () {
    checked('processes').forEach(function (id) { post('/processController/kill', {pid: id}).then(list); });
  };
  list();
})();
</script>
</@layout.page>
