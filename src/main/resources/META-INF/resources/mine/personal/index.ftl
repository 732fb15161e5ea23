<#-- The user's own algorithms (PersonalController.index): upload a jar (/personal/uploadJar), keep it
     (/personal/saveOrUpdate), publish or withdraw it (/personal/publish), remove it (/personal/remove). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="个人算法">
<@admin.script/>
<h3>个人算法 <small>${userName!}</small></h3>
<fieldset><legend>上传算法包</legend>
<input type="file" id="jar" accept=".jar"> <button type="button" id="upload">上传</button>
<form id="algForm" style="display:none">
<label>编号 <input name="nodeId" readonly></label>
<label>名称 <input name="name"></label>
<label>类别 <input name="subType"></label>
<label>语言 <input name="lang"></label>
<label>说明 <input name="remark" size="40"></label>
<input type="hidden" name="baseResPath"><input type="hidden" name="image"><input type="hidden" name="jarPath">
<button type="button" id="save">保存</button>
</form>
<span id="msg"></span>
</fieldset>
<table id="algs"><thead><tr><th></th><th>编号</th><th>名称</th><th>类别</th><th>状态</th><th>审批</th></tr></thead><tbody></tbody></table>
<button id="publish">发布/取消发布</button> <button id="remove">删除</button>
<script>
(function () {
  function list() {
    post('/personal/listOwnAlgorithm', {page: 1, rows: 100}).then(function (grid) {
      table('algs', grid.rows, ['nodeId', 'name', 'subType', 'status', 'approve']);
    });
  }
  document.getElementById('upload').onclick = function () {
    var data = new FormData();
    data.append('userFile', document.getElementById('jar').files[0]);
    fetch(contextPath + '/personal/uploadJar', {method: 'POST', credentials: 'same-origin',
        headers: {'Request-Csrf-Token': csrfToken}, body: data}).then(function (r) { return r.json(); }).then(function (r) {
      var f = document.getElementById('algForm');
      document.getElementById('msg').textContent = r.error || '';
      ['nodeId', 'name', 'subType', 'lang', 'remark', 'baseResPath', 'image', 'jarPath'].forEach(function (k) { f.elements[k].value = r[k] || ''; });
      f.style.display = r.error ? 'none' : '';
    });
  };
  document.getElementById('save').onclick = function () {
    post('/personal/saveOrUpdate', form('algForm')).then(function (r) {
      document.getElementById('msg').textContent = r.status === 'true' ? '成功' : (r.error || '失败');
      list();
    });
  };
  document.getElementById('publish').onclick = function () {
    checked('algs').forEach(function (id) { post('/personal/publish', {id: id}).then(list); });
  };
  document.getElementById('remove').onclick = function () {
    checked('algs').forEach(function (id) { post('/personal/remove', {id: id}).then(list); });
  };
  list();
})();
</script>
</@layout.page>
