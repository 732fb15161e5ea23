<#-- Projects (ProjectController /project/view/index): the user's projects, a new project, the links to a project's
     resources and achievements. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title=i18ndict?eval_json.project.title>
<@admin.script/>
<h3>${i18ndict?eval_json.project.title}</h3>
<fieldset><legend>新建项目</legend>
<form id="newProject">
<label>名称 <input name="name" required></label>
<label>描述 <input name="descr" size="40"></label>
<button type="submit">保存</button> <span id="msg"></span>
</form>
</fieldset>
<table id="projects">
<thead><tr><th></th><th>名称</th><th>描述</th><th>创建人</th><th>创建时间</th><th></th></tr></thead>
<tbody></tbody>
</table>
<script>
function load() {
  post('/project/listAllProjects').then(function (rows) {
    table('projects', rows, ['NAME', 'DESCR', 'USERNAME', 'CREATETIME'], 'ID');
    document.querySelectorAll('#projects tbody tr').forEach(function (tr, i) {
      var id = rows[i].ID;
      tr.insertCell().innerHTML = '<a href="' + contextPath + '/resource/view/index?projectId=' + encodeURIComponent(id) + '">资源</a> '
        + '<a href="' + contextPath + '/achieve/view/index?project=' + encodeURIComponent(id) + '">成果</a>';
    });
  });
}
document.getElementById('newProject').onsubmit = function (e) {
  e.preventDefault();
  var f = form('newProject');
  post('/project/saveProject', {p: JSON.stringify({name: f.name, descr: f.descr}), privileges: '[]'}).then(function (r) {
    document.getElementById('msg').textContent = r && r.ID ? '已保存' : (r && r.msg ? r.msg : '保存失败');
    load();
  });
};
load();
</script>
</@layout.page>
