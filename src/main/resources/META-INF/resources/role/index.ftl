<#-- Roles (RoleController): the roles of a department; add, remove; a role's members: add, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.role>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>部门 <select id="dept"><option value="1">-</option></select></label>
<table id="roles"><thead><tr><th></th><th>名称</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
<button id="remove">删除角色</button> <span id="msg"></span>
<fieldset><legend>新建</legend>
<form id="roleForm">
<label>名称 <input name="name"></label>
<label>编码 <input name="roleCode"></label>
<label>排序 <input name="sort" value="1" size="3"></label>
<input type="hidden" name="roleType" value="0">
<button type="button" id="save">保存</button>
</form></fieldset>
<fieldset><legend>成员（勾选一个角色）</legend>
<table id="members"><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
<button id="removeMembers">移除</button>
<p><label>员工 <select id="employees"></select></label> <button id="addMember">添加</button></p>
</fieldset>
<script>
(function () {
  var dept = document.getElementById('dept');
  var employees = {};
  function show(r) {
    document.getElementById('msg').textContent = r.msg === 'succeed' ? '成功' : (r.msg || '失败');
    list();
  }
  function role() {
    return checked('roles')[0];
  }
  function list() {
    post('/role/listRoles', {parentId: dept.value, name: '', page: 1, rows: 100}).then(function (grid) {
      table('roles', grid.rows, ['name', 'roleCode', 'deptName']);
      document.querySelectorAll('#roles tbody input').forEach(function (b) { b.onchange = members; });
      members();
    });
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
  post('/org/listOrg', {parentId: '1', page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (o) { dept.add(new Option(o.name, o.id)); });
  });
  post('/orguser/listOrgUser', {page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (u) {
      employees[u.id] = u;
      document.getElementById('employees').add(new Option(u.name + ' (' + u.code + ')', u.id));
    });
  });
  dept.onchange = list;
  document.getElementById('save').onclick = function () {
    var f = form('roleForm');
    f.deptId = dept.value;
    f.deptName = dept.options[dept.selectedIndex].text;
    post('/role/saveRole', f).then(show);
  };
  document.getElementById('remove').onclick = function () {
    post('/role/deleteRoles', {data: JSON.stringify(checked('roles'))}).then(show);
  };
  document.getElementById('addMember').onclick = function () {
    var u = employees[document.getElementById('employees').value];
    post('/role/saveUserRole', {data: JSON.stringify([{roleId: role(), userId: u.id, deptId: u.deptId}])}).then(members);
  };
  document.getElementById('removeMembers').onclick = function () {
    post('/role/deleteUserRoles', {data: JSON.stringify(checked('members'))}).then(members);
  };
  list();
})();
</script>
</@layout.page>
