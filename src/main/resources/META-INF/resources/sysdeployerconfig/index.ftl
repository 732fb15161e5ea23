<#-- Deployment of the mining engine (SysDeployerConfigController, POST /sysdeployerconfig/view/index): its settings
     (/sysdeployerconfig/getParams, updatePlatformConfig), the Hadoop and Hive site files (deployHadoopSiteFile,
     verifyHadoopHive), the engine's jars on HDFS (deployToHdfsConfig, getAllHdfsJar) and the deployment log (getLogInfo). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="挖掘部署">
<@admin.script/>
<h3>挖掘部署</h3>
<form id="params">
<fieldset><legend>运行方式</legend>
<label>方式 <select name="masterType"><option value="merit-process">内嵌</option><option value="yarn-client">yarn-client</option><option value="yarn-cluster">yarn-cluster</option></select></label>
<label>本机地址 <select name="localIp" id="ips"></select></label>
</fieldset>
<fieldset><legend>参数</legend><div id="fields"></div></fieldset>
</form>
<button id="save">保存</button> <span id="msg"></span>
<fieldset><legend>Hadoop/Hive 配置文件</legend>
<form id="site"><input type="file" name="file"> <button type="button" id="upload">上传</button></form>
<button id="verify">验证</button>
</fieldset>
<fieldset><legend>HDFS 上的算法包</legend>
<button id="deploy">分发</button> <button id="jars">列出</button> <button id="log">日志</button>
</fieldset>
<pre id="out" style="max-height:400px;overflow:auto"></pre>
<script>
(function () {
  var fields = ['hadoopUserName', 'hadoopVersion', 'hiveVersion', 'bHadoopOverride', 'bHiveOverride', 'jobQueueName',
    'kerberos', 'hdfsRootPath', 'driverCpu', 'manageMemory', 'exeProcessNum', 'totalExecutorCores', 'executorMemory',
    'localcpuThreshold', 'localmemThreshold', 'modelPath', 'checkpointPath', 'flowxmlPath', 'databankfilePath',
    'sparkContextMode', 'sparkUiPort', 'rServerPort', 'openTensorflow', 'hdfsPrincipal', 'hivePrincipal', 'yarnPrincipal',
    'hbasePrincipal'];
  var box = document.getElementById('fields');
  fields.forEach(function (f) {
    box.insertAdjacentHTML('beforeend', '<label>' + f + ' <input name="' + f + '" size="20"></label><br>');
  });
  function out(r) { document.getElementById('out').textContent = typeof r === 'string' ? r : JSON.stringify(r, null, 1); }
  post('/sysdeployerconfig/getParams').then(function (p) {
    document.getElementById('ips').innerHTML = (p.ips || []).map(function (ip) {
      return '<option>' + ip + '</option>';
    }).join('');
    Object.keys(p).forEach(function (k) {
      var field = document.querySelector('#params [name="' + k + '"]');
      if (field && p[k] != null) { field.value = p[k]; }
    });
  });
  document.getElementById('save').onclick = function () {
    post('/sysdeployerconfig/updatePlatformConfig', form('params')).then(function (r) {
      document.getElementById('msg').textContent = r || '已保存';
    });
  };
  document.getElementById('upload').onclick = function () {
    fetch(contextPath + '/sysdeployerconfig/deployHadoopSiteFile', {method: 'POST', credentials: 'same-origin',
        headers: {'Request-Csrf-Token': csrfToken}, body: new FormData(document.getElementById('site'))})
      .then(function (r) { return r.json(); }).then(out);
  };
  document.getElementById('verify').onclick = function () { post('/sysdeployerconfig/verifyHadoopHive').then(out); };
  document.getElementById('deploy').onclick = function () { post('/sysdeployerconfig/deployToHdfsConfig').then(out); };
  document.getElementById('jars').onclick = function () { post('/sysdeployerconfig/getAllHdfsJar').then(out); };
  document.getElementById('log').onclick = function () { post('/sysdeployerconfig/getLogInfo').then(out); };
})();
</script>
</@layout.page>
