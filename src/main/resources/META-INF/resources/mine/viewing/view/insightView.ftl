<#-- The mining results of a flow (MiningController.insightView): its insights (/mine/searchInsightInfo) and
     one insight's content (/mine/searchInsightInfoById). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="挖掘结果">
<@admin.script/>
<h3>挖掘结果</h3>
<label>流程 <input id="flowId" size="34" value="${(RequestParameters.flowId)!}"></label> <button type="button" id="search">查询</button>
<table id="insights"><thead><tr><th></th><th>节点</th><th>端口</th><th>类型</th><th>时间</th></tr></thead><tbody></tbody></table>
<pre id="info" style="max-height:400px;overflow:auto"></pre>
<script>
(function () {
  document.getElementById('search').onclick = function () {
    post('/mine/searchInsightInfo', {flowId: document.getElementById('flowId').value}).then(function (rows) {
      table('insights', rows, ['nodeLabel', 'portLabel', 'portType', 'lastUpdated']);
      document.querySelectorAll('#insights tbody input').forEach(function (b) {
        b.onchange = function () {
          post('/mine/searchInsightInfoById', {id: b.value}).then(function (r) {
            document.getElementById('info').textContent = JSON.stringify(r, null, 2);
          });
        };
      });
    });
  };
})();
</script>
</@layout.page>
