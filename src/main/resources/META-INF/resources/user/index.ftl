<#-- Users (UserController /user/view/index): list; enable, disable, reset the password, unlock, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.user>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>账号 <input id="userId"></label> <button id="query">查询</button>
<table id="users"><thead><tr><th></th><th>账号</th><th>状态</th><th>语言</th></tr></thead><tbody></tbody></table>
<button data-url="/user/updateUserStatus" data-status="1">启用</button>
<button data-url="/user/updateUserStatus" data-status="0">停用</button>
<button data-url="/user/initUserPassword">重置密码</button>
<button data-url="/user/unlockUser">解锁</button>
<button data-url="/user/deleteUserById">删除</button>
<span id="msg"></span>
<script>
(function () {
  function list() {
    var params = {sidx: 'userName', sord: 'asc', page: 1, rows: 100};
    if (document.getElementById('userId').value) {
      params.userId = document.getElementById('userId').value;
    }
    post('/user/listUsers', params).then(function (grid) {
      (grid.rows || []).forEach(function (u) { u.state = u.status == 1 ? '启用' : '停用'; });
      table('users', grid.rows, ['userName', 'state', 'locale']);
    });
  }
  document.getElementById('query').onclick = list;
  document.querySelectorAll('button[data-url]').forEach(function (b) {
    b.onclick = function () {
      var params = {};
      params[b.dataset.name || 'userIds'] = JSON.stringify(checked('users'));
      if (b.dataset.status) {
        params.status = b.dataset.status;
      }
      post(b.dataset.url, params).then(function (r) {
        document.getElementById('msg').textContent = r === true ? '成功' : '失败';
        list();
      });
    };
  });
  list();
})();
</script>
</@layout.page>
