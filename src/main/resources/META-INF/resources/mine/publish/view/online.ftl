<#-- The online services started from this platform (MineSyncServeController.all, /mine/sync/allprocess), their
     run logs (/mine/sync/onlinelog/{id}). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="实时服务">
<@admin.script/>
<h3>实时服务</h3>
<table id="services"><thead><tr><th></th><th>名称</th><th>项目</th><th>主题</th><th>用户</th><th>运行方式</th><th>应用</th></tr></thead><tbody></tbody></table>
<button id="log">运行日志</button>
<pre id="out" style="max-height:400px;overflow:auto"></pre>
<script>
(function () {
  post('/mine/sync/allprocess').then(function (rows) {
    table('services', rows, ['name', 'projectName', 'analyseName', 'userName', 'type', 'appId']);
  });
  document.getElementById('log').onclick = function () {
    checked('services').forEach(function (id) {
      post('/mine/sync/onlinelog/' + id).then(function (r) {
        document.getElementById('out').textContent = (r.stdError || '') + '\n=======================\n' + (r.stdOut || '');
      });
    });
  };
})();
</script>
</@layout.page>
