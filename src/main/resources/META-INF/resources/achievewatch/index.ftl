<#-- Achievement overview (AchieveWatchController /achieveWatch/index): the projects with their managers and users,
     filtered by name and creation date; a project's resources and a theme's scenes with their publish state. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title=i18ndict?eval_json.i18ndict.achieve.title>
<@admin.script/>
<h3>${i18ndict?eval_json.i18ndict.achieve.title}</h3>
<form id="filter">
<label>项目名称 <input name="name"></label>
<label>创建自 <input name="startDate" type="date"></label>
<label>至 <input name="endDate" type="date"></label>
<button type="submit">查询</button>
</form>
<p id="summary"></p>
<table id="projects">
<thead><tr><th></th><th>项目</th><th>创建人</th><th>创建时间</th><th>管理者</th><th>使用者</th></tr></thead>
<tbody></tbody>
</table>
<table id="resources">
<thead><tr><th></th><th>资源</th><th>类型</th><th>创建人</th><th>状态</th><th>设备</th></tr></thead>
<tbody></tbody>
</table>
<script>
function resources(url, id) {
  post(url, {id: id}).then(function (rows) {
    table('resources', rows, ['NAME', 'TYPE', 'UNAME', 'STATE', 'DEVICE'], 'ID');
    document.querySelectorAll('#resources tbody tr').forEach(function (tr, i) {
      if (rows[i].TYPE === 'visual') {
        tr.onclick = function () { resources('/achieveWatch/getScene', rows[i].ID); };
      }
    });
  });
}
function load() {
  var f = form('filter'), filter = {};
  if (f.name) { filter.name = f.name; }
  if (f.startDate) { filter.startDate = new Date(f.startDate).getTime(); }
  if (f.endDate) { filter.endDate = new Date(f.endDate).getTime(); }
  post('/achieveWatch/getProject', {filter: JSON.stringify(filter)}).then(function (r) {
    document.getElementById('summary').textContent = '项目 ' + r.projectCount + '，资源 ' + r.resourceCount;
    var rows = (r.projects || []).map(function (p) {
      return {PROJECTID: p.PROJECTID, PROJECTNAME: p.PROJECTNAME, USERNAME: p.USERNAME, PROJECTCREATETIME: p.PROJECTCREATETIME,
        ADMINS: (p.ADMINS || []).join(','), USES: (p.USES || []).join(',')};
    });
    table('projects', rows, ['PROJECTNAME', 'USERNAME', 'PROJECTCREATETIME', 'ADMINS', 'USES'], 'PROJECTID');
    document.querySelectorAll('#projects tbody tr').forEach(function (tr, i) {
      tr.onclick = function () { resources('/achieveWatch/getTheme', rows[i].PROJECTID); };
    });
  });
}
document.getElementById('filter').onsubmit = function (e) { e.preventDefault(); load(); };
load();
</script>
</@layout.page>
