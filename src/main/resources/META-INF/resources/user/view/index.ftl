<#-- Login accounts (PFUserInfoController /userinfo/view/index): list; enable, disable, reset the
  password (to the initial one), unlock, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.userinfo>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>姓名或编码 <input id="name"></label> <button id="query">查询</button>
<table id="users"><thead><tr><th></th><th>账号</th><th>姓名</th><th>编码</th><th>部门</th><th>状态</th><th>锁定时间</th></tr></thead><tbody></tbody></table>
<button data-url="/userinfo/updateUserStatus" data-status="1">启用</button>
<button data-url="/userinfo/updateUserStatus" data-status="0">停用</button>
<button data-url="/userinfo/initUserPassword">重置密码</button>
<button data-url="/userinfo/unlockUser">解锁</button>
<button data-url="/userinfo/deleteUserByIds">删除</button>
<span id="msg"></span>
<script>
(function () {
  function list() {
    post('/userinfo/listUsers', {name: document.getElementById('name').value, page: 1, rows: 100}).then(function (grid) {
      (grid.rows || []).forEach(function (u) { u.state = u.status == 1 ? '启用' : '停用'; });
      table('users', grid.rows, ['userName', 'name', 'userCode', 'deptName', 'state', 'passLocked']);
    });
  }
  document.getElementById('query').onclick = list;
  document.querySelectorAll('button[data-url]').forEach(function (b) {
    b.onclick = function () {
      var params = {ids: checked('users').join(',')};
      if (b.dataset.status) {
        params.status = b.dataset.status;
      }
      post(b.dataset.url, params).then(function (r) {
        document.getElementById('msg').textContent = r.status === 'true' ? '成功' : (r.msg || '失败');
        list();
      });
    };
  });
  list();
})();
</script>
</@layout.page>
