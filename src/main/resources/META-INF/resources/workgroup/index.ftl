<#-- Workgroups (WorkgroupController): list, add, remove; a workgroup's members: add, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.workgroup>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<table id="groups"><thead><tr><th></th><th>名称</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
<button id="remove">删除工作组</button> <span id="msg"></span>
<fieldset><legend>新建</legend>
<form id="groupForm">
<label>部门 <select name="deptId" id="dept"><option value="1">-</option></select></label>
<label>名称 <input name="name"></label>
<label>编码 <input name="workgroupCode"></label>
<label>排序 <input name="sort" value="1" size="3"></label>
<button type="button" id="save">保存</button>
</form></fieldset>
<fieldset><legend>成员（勾选一个工作组）</legend>
<table id="members"><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
<button id="removeMembers">移除</button>
<p><label>员工 <select id="employees"></select></label> <button id="addMember">添加</button></p>
</fieldset>
<script>
(function () {
  var groups = {}, employees = {};
  function show(r) {
    document.getElementById('msg').textContent = r.msg === 'succeed' ? '成功' : (r.msg || '失败');
    list();
  }
  function group() {
    return groups[checked('groups')[0]];
  }
  function list() {
    post('/workgroup/listWorkgroup', {page: 1, rows: 100}).then(function (grid) {
      (grid.rows || []).forEach(function (g) { groups[g.id] = g; });
      table('groups', grid.rows, ['name', 'workgroupCode', 'deptName']);
      document.querySelectorAll('#groups tbody input').forEach(function (b) { b.onchange = members; });
      members();
    });
  }
  function members() {
    if (!group()) {
      table('members', [], []);
      return;
    }
    post('/workgroup/listUserWorkgroup', {parentId: group().id, page: 1, rows: 100}).then(function (grid) {
      table('members', grid.rows, ['userName', 'userCode', 'deptName']);
    });
  }
  post('/org/listOrg', {parentId: '1', page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (o) { document.getElementById('dept').add(new Option(o.name, o.id)); });
  });
  post('/orguser/listOrgUser', {page: 1, rows: 1000}).then(function (grid) {
    (grid.rows || []).forEach(function (u) {
      employees[u.id] = u;
      document.getElementById('employees').add(new Option(u.name + ' (' + u.code + ')', u.id));
    });
  });
  document.getElementById('save').onclick = function () {
    var f = form('groupForm');
    var dept = document.getElementById('dept');
    f.deptName = dept.options[dept.selectedIndex].text;
    post('/workgroup/saveWorkgroup', f).then(show);
  };
  document.getElementById('remove').onclick = function () {
    var ids = checked('groups');
    post('/workgroup/deleteWorkgroups', {data: JSON.stringify(ids),
      names: JSON.stringify(ids.map(function (id) { return groups[id].name; }))}).then(show);
  };
  document.getElementById('addMember').onclick = function () {
    var u = employees[document.getElementById('employees').value];
    post('/workgroup/saveUserWorkgroup', {data: JSON.stringify([{workgroupId: group().id, userId: u.id, deptId: u.deptId,
      name: u.name, groupName: group().name}])}).then(members);
  };
  document.getElementById('removeMembers').onclick = function () {
    var ids = checked('members');
    post('/workgroup/deleteUserWorkgroups', {data: JSON.stringify(ids), names: JSON.stringify(ids), groupNmae: group().name}).then(members);
  };
  list();
})();
</script>
</@layout.page>
