<#-- Descriptions of the published scenes (SceneDescriptionController /sceneDescription/desclist): the list, searched by
     name, and the description of the chosen scene, edited and saved (design-time and published scene alike). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title=i18ndict?eval_json.i18ndict.scenedesc.title>
<@admin.script/>
<h3>${i18ndict?eval_json.i18ndict.scenedesc.title}</h3>
<form id="query"><label>名称 <input name="name"></label><button type="submit">查询</button></form>
<table id="scenes">
<thead><tr><th></th><th>成果</th><th>可视化分析</th><th>项目</th><th>创建人</th><th>创建时间</th></tr></thead>
<tbody></tbody>
</table>
<form id="edit" style="display:none">
<input type="hidden" name="id">
<label>描述 <input name="description" size="60"></label><br>
<label>详细描述<br><textarea name="richDescription" rows="6" cols="80"></textarea></label><br>
<button type="submit">保存</button> <span id="msg"></span>
</form>
<script>
function load() {
  post('/sceneDescription/getRuntimeSceneDescList', {name: form('query').name, page: 1, rows: 100}).then(function (grid) {
    var rows = (grid && grid.rows) || [];
    table('scenes', rows, ['name', 'secenename', 'projectname', 'author', 'createtime'], 'id');
    document.querySelectorAll('#scenes tbody tr').forEach(function (tr, i) {
      tr.onclick = function () { edit(rows[i].id); };
    });
  });
}
function edit(id) {
  post('/sceneDescription/getRuntimeSceneForDesc', {id: id}).then(function (r) {
    var f = document.getElementById('edit');
    f.style.display = '';
    f.id.value = id;
    f.description.value = r.description || '';
    f.richDescription.value = r.richDescription || '';
  });
}
document.getElementById('query').onsubmit = function (e) { e.preventDefault(); load(); };
document.getElementById('edit').onsubmit = function (e) {
  e.preventDefault();
  post('/sceneDescription/editSceneDescription', form('edit')).then(function (ok) {
    document.getElementById('msg').textContent = ok === true ? '已保存' : '保存失败';
  });
};
load();
</script>
</@layout.page>
