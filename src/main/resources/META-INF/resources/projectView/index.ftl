<#-- The resources of a project (ResourceController /resource/view/index?projectId=): the mining resources with their
     flows and the visual analyses with their scenes; rename, open. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title=i18ndict?eval_json.resource.title>
<@admin.script/>
<h3>${i18ndict?eval_json.resource.title}</h3>
<p>项目 <span id="project" data-id="${(projectId!"")?html}">${(projectId!"")?html}</span></p>
<table id="resources">
<thead><tr><th></th><th>名称</th><th>类型</th><th>创建人</th><th>创建时间</th><th>子资源</th><th></th></tr></thead>
<tbody></tbody>
</table>
<pre id="opened"></pre>
<script>
var projectId = document.getElementById('project').dataset.id;
function rename(id, type) {
  var name = prompt('新名称');
  if (name) {
    post('/resource/updateResourceName', {id: id, name: name, type: type}).then(function (r) {
      if (r.status !== 'true') { alert('名称不可用'); }
      load();
    });
  }
}
function open(id) {
  post('/resource/getResourceById', {id: id}).then(function (r) {
    document.getElementById('opened').textContent = r.name + '\n' + (r.content || '');
  });
}
function load() {
  post('/resource/queryResource', {parentId: projectId}).then(function (rows) {
    table('resources', rows, ['NAME', 'TYPE', 'USERNAME', 'CREATETIME'], 'ID');
    document.querySelectorAll('#resources tbody tr').forEach(function (tr, i) {
      var r = rows[i], children = tr.insertCell(), actions = tr.insertCell();
      post('/resource/queryResourceByParentId', {parentId: r.ID}).then(function (subs) {
        (subs || []).forEach(function (s) {
          var a = document.createElement('a');
          a.href = 'javascript:void(0)';
          a.textContent = s.name + ' ';
          a.onclick = function () { open(s.id); };
          children.appendChild(a);
          var b = document.createElement('button');
          b.textContent = '重命名';
          b.onclick = function () { rename(s.id, r.TYPE); };
          children.appendChild(b);
        });
      });
      var b = document.createElement('button');
      b.textContent = '重命名';
      b.onclick = function () { rename(r.ID, r.TYPE); };
      actions.appendChild(b);
    });
  });
}
load();
</script>
</@layout.page>
