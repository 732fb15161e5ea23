<#-- Achievements of a project (AchievementManageController /achieve/view/index?project=): its visual analyses
     (themes) and, for the chosen one, the publishing panel of /achieve/achieve.ftl. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#import "/achieve/achieve.ftl" as achieve>
<@layout.page title=i18ndict?eval_json.achieve.title>
<@admin.script/>
<h3>${i18ndict?eval_json.achieve.title}</h3>
<table id="themes">
<thead><tr><th></th><th>可视化分析</th><th>创建人</th><th>创建时间</th><th></th></tr></thead>
<tbody></tbody>
</table>
<@achieve.panel/>
<script>
var projectId = new URLSearchParams(location.search).get('project');
post('/achieve/loadAllVisuals', {projectId: projectId}).then(function (rows) {
  table('themes', rows, ['NAME', 'USERNAME', 'CREATETIME'], 'ID');
  document.querySelectorAll('#themes tbody tr').forEach(function (tr, i) {
    var b = document.createElement('button');
    b.textContent = '发布管理';
    b.onclick = function () { showTheme(rows[i].ID, rows[i].NAME); };
    tr.insertCell().appendChild(b);
  });
});
</script>
</@layout.page>
