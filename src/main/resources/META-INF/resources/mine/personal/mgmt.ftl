<#-- All users' algorithms (PersonalController.mgmt, /personal/listAllAlgorithm): publish or withdraw, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="算法管理">
<@admin.script/>
<h3>算法管理</h3>
<table id="algs"><thead><tr><th></th><th>编号</th><th>名称</th><th>类别</th><th>创建人</th><th>状态</th><th>审批</th></tr></thead><tbody></tbody></table>
<button id="publish">发布/取消发布</button> <button id="remove">删除</button>
<script>
(function () {
  function list() {
    post('/personal/listAllAlgorithm', {page: 1, rows: 100}).then(function (grid) {
      table('algs', grid.rows, ['nodeId', 'name', 'subType', 'createUserName', 'status', 'approve']);
    });
  }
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
