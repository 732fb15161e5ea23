<#-- Employees (OrgUserController): list, add (with a login account, enabled, its password set by
  the accounts page), remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.orguser>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>姓名 <input id="name"></label> <button id="query">查询</button>
<table id="users"><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th><th>账号</th></tr></thead><tbody></tbody></table>
<button id="remove">删除</button> <span id="msg"></span>
<fieldset><legend>新建</legend>
<form id="userForm">
<label>部门 <select name="deptId" id="depts"></select></label>
<label>姓名 <input name="name"></label>
<label>编码 <input name="code"></label>
<label>邮箱 <input name="email"></label>
<label>登录账号 <input name="userName"></label>
<button type="button" id="save">保存</button>
</form></fieldset>
<script>
(function () {
  function list() {
    post('/orguser/listOrgUser', {name: document.getElementById('name').value, page: 1, rows: 100}).then(function (grid) {
      table('users', grid.rows, ['name', 'code', 'deptName', 'userName']);
    });
  }
  post('/org/listOrg', {parentId: '1', page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (o) { document.getElementById('depts').add(new Option(o.name, o.id)); });
  });
  document.getElementById('query').onclick = list;
  document.getElementById('save').onclick = function () {
    var f = form('userForm');
    var account = f.userName;
    delete f.userName;
    f.systemUser = account ? 1 : 0;
    post('/orguser/save', {orgUser: JSON.stringify(f), userInfo: JSON.stringify({userName: account, status: 1})}).then(function (r) {
      document.getElementById('msg').textContent = r.success ? '成功' : (r.error || '失败');
      list();
    });
  };
  document.getElementById('remove').onclick = function () {
    post('/orguser/remove', {ids: JSON.stringify(checked('users'))}).then(function () { list(); });
  };
  list();
})();
</script>
</@layout.page>
