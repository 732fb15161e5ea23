<#-- System roles (RoleController /role/view/sysRole): the platform's roles (type 1) and their members: add, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.role>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<table id="roles"><thead><tr><th></th><th>名称</th><th>编码</th></tr></thead><tbody></tbody></table>
<fieldset><legend>成员（勾选一个角色）</legend>
<table id="members"><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
<button id="removeMembers">移除</button>
<p><label>员工 <select id="employees"></select></label> <button id="addMember">添加</button></p>
</fieldset>
<script>
(function () {
  var employees = {};
  function role() {
    return checked('roles')[0];
  }
  function members() {
    if (!role()) {
      table('members', [], []);
      return;
    }
    post('/role/listUserRole', {parentId: role(), page: 1, rows: 100}).then(function (grid) {
      table('members', grid.rows, ['userName', 'userCode', 'deptName']);
    });
  }
  post('/role/listRoles', {parentId: '1', name: '', page: 1, rows: 100}).then(function (grid) {
    table('roles', (grid.rows || []).filter(function (r) { return r.roleType == 1; }), ['name', 'roleCode']);
    document.querySelectorAll('#roles tbody input').forEach(function (b) { b.onchange = members; });
  });
  post('/orguser/listOrgUser', {page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (u) {
      employees[u.id] = u;
      document.getElementById('employees').add(new Option(u.name + ' (' + u.code + ')', u.id));
    });
  });
  document.getElementById('addMember').onclick = function () {
    var u = employees[document.getElementById('employees').value];
    post('/role/saveUserRole', {model: 'sysRole', data: JSON.stringify([{roleId: role(), userId: u.id, deptId: u.deptId}])}).then(members);
  };
  document.getElementById('removeMembers').onclick = function () {
    post('/role/deleteUserRoles', {model: 'sysRole', data: JSON.stringify(checked('members'))}).then(members);
  };
})();
</script>
</@layout.page>
