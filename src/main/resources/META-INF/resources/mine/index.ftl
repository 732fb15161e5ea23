<#-- The mining designer (MiningController.index): the operators of the palette (/mine/load), and a flow of
     the analysis: its JSON run in the configured mode (/mine/excuteFlow), its status and log polled
     (/mineProcess/getExecuteStatusLog), stopped (/mine/stopFlow), and its node insights (/mine/searchInsightNodeInfo). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="数据挖掘">
<@admin.script/>
<h3>数据挖掘 <small>${userName!} ${orgName!}</small></h3>
<fieldset><legend>流程</legend>
<form id="flowForm">
<label>分析 <input name="analyseId" size="34" value="${(RequestParameters.subjectId)!}"></label>
<label>流程 <input name="flowId" size="34"></label><br>
<textarea name="flow" rows="12" cols="100" placeholder='{"name":"...","children":[...],"connections":[...]}'></textarea><br>
<button type="button" id="run">运行</button> <button type="button" id="stop">停止</button>
</form>
<p>状态：<span id="status"></span></p>
<pre id="log" style="max-height:200px;overflow:auto"></pre>
</fieldset>
<fieldset><legend>节点挖掘结果</legend>
<label>节点 <input id="nodeId"></label> <button type="button" id="insight">查询</button>
<pre id="insights" style="max-height:300px;overflow:auto"></pre>
</fieldset>
<fieldset><legend>算子</legend><div id="palette"></div></fieldset>
<script>
(function () {
  var run = {};
  function poll() {
    if (!run.exid) return;
    post('/mineProcess/getExecuteStatusLog', {exid: run.exid, mineServiceInfo: run.mineServiceInfo}).then(function (r) {
      document.getElementById('status').textContent = r.status || '';
      document.getElementById('log').textContent = r.message || '';
      if (['FINISHED', 'FAILED', 'KILLED'].indexOf(r.status) < 0) setTimeout(poll, 2000);
    });
  }
  document.getElementById('run').onclick = function () {
    post('/mine/excuteFlow', form('flowForm')).then(function (r) {
      run = r;
      document.getElementById('status').textContent = r.message || '';
      if (r.status) poll();
    });
  };
  document.getElementById('stop').onclick = function () {
    post('/mine/stopFlow', {exId: run.exid || '', mineServiceInfo: run.mineServiceInfo || ''}).then(poll);
  };
  document.getElementById('insight').onclick = function () {
    post('/mine/searchInsightNodeInfo', {nodeId: document.getElementById('nodeId').value, pid: form('flowForm').flowId})
      .then(function (r) { document.getElementById('insights').textContent = JSON.stringify(r, null, 2); });
  };
  post('/mine/load').then(function (r) {
    var html = '';
    Object.keys(r.alg || {}).forEach(function (type) {
      var ops = r.alg[type];
      if (!Object.keys(ops).length) return;
      html += '<h4>' + type + '</h4><ul>';
      Object.keys(ops).forEach(function (id) { html += '<li>' + id + ' ' + (ops[id].name || '') + ' <small>' + (ops[id].entry || '') + '</small></li>'; });
      html += '</ul>';
    });
    document.getElementById('palette').innerHTML = html;
  });
})();
</script>
</@layout.page>
