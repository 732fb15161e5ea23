<#-- Task queues of the cluster (QueueController, /jobqueue/view/index): the queues (/jobqueue/listQueues, save, remove)
     and their users (/jobqueue/listQueueUser, listUnSelectUserByQueueId, saveUser, deleteUsers). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="任务队列">
<@admin.script/>
<h3>任务队列</h3>
<table id="queues"><thead><tr><th></th><th>名称</th><th>队列</th></tr></thead><tbody></tbody></table>
<button id="remove">删除</button> <span id="msg"></span>
<fieldset><legend>新建</legend>
<form id="queueForm"><label>名称 <input name="name"></label> <label>队列 <input name="code"></label>
<button type="button" id="save">保存</button></form></fieldset>
<fieldset><legend>队列的用户（勾选一个队列）</legend>
<table id="users"><thead><tr><th></th><th>用户</th></tr></thead><tbody></tbody></table>
<button id="removeUsers">移除</button>
<p><label>用户 <select id="candidates"></select></label> <button id="addUser">添加</button></p>
</fieldset>
<script>
(function () {
  function queue() { return checked('queues')[0]; }
  function list() {
    post('/jobqueue/listQueues', {page: 1, rows: 100}).then(function (grid) {
      table('queues', grid.rows, ['name', 'code']);
      document.querySelectorAll('#queues tbody input').forEach(function (b) { b.onchange = users; });
    });
  }
  function users() {
    if (!queue()) return;
    post('/jobqueue/listQueueUser', {queueId: queue(), page: 1, rows: 100}).then(function (grid) {
      table('users', grid.rows, ['userName']);
    });
    post('/jobqueue/listUnSelectUserByQueueId', {queueId: queue()}).then(function (rows) {
      document.getElementById('candidates').innerHTML = (rows || []).map(function (u) {
        return '<option value="' + u.id + '">' + u.name + '</option>';
      }).join('');
    });
  }
  document.getElementById('save').onclick = function () {
    post('/jobqueue/save', {queue: JSON.stringify(form('queueForm'))}).then(function (r) {
      document.getElementById('msg').textContent = r.msg || '';
      list();
    });
  };
  document.getElementById('remove').onclick = function () {
    post('/jobqueue/remove', {ids: checked('queues').join(',')}).then(list);
  };
  document.getElementById('addUser').onclick = function () {
    post('/jobqueue/saveUser', {data: JSON.stringify([{userId: document.getElementById('candidates').value, queueId: queue()}])}).then(users);
  };
  document.getElementById('removeUsers').onclick = function () {
    post('/jobqueue/deleteUsers', {data: JSON.stringify(checked('users'))}).then(users);
  };
  list();
})();
</script>
</@layout.page>
