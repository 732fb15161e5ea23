<#-- Published algorithms awaiting approval (PersonalController.approve, /personal/listApproveAlgorithm, /personal/approve). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="算法审批">
<@admin.script/>
<h3>算法审批</h3>
<table id="algs"><thead><tr><th></th><th>编号</th><th>名称</th><th>类别</th><th>创建人</th><th>审批</th></tr></thead><tbody></tbody></table>
<button id="approve">审批通过</button>
<script>
(function () {
  function list() {
    post('/personal/listApproveAlgorithm', {page: 1, rows: 100}).then(function (grid) {
      table('algs', grid.rows, ['nodeId', 'name', 'subType', 'createUserName', 'approve']);
    });
  }
  document.getElementById('approve').onclick = function () {
    checked('algs').forEach(function (id) { post('/personal/approve', {id: id}).then(list); });
  };
  list();
})();
</script>
</@layout.page>
