<#-- Data cache (CacheConfigController): local cache or Redis, its servers and pool, the clear job;
     test the connection, save, clear the cache;
     the cache type applies from the next start. Server passwords go DES-encoded (des.js, keys a1 B1 C1). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.cache>
<@layout.page title=text.title>
<@admin.script/>
<script src="${springMacroRequestContext.contextPath}/js/des.js"></script>
<h3>${text.title}</h3>
<form id="config">
<fieldset><legend>缓存</legend>
<label>启用 <select name="CACHE_IS_USED"><option value="false">否</option><option value="true">是</option></select></label>
<label>类型 <select name="CACHE_SERVER"><option value="ehcache">本地缓存</option><option value="redis">Redis</option></select></label>
</fieldset>
<fieldset><legend>Redis</legend>
<label>部署方式 <select name="CACHE_REDIS_DEPLOY"><option value="stand-alone">单机</option><option value="cluster">集群</option><option value="shard-cluster">分片集群</option></select></label>
<label>最大连接数 <input name="CACHE_REDIS_POOL_MAX_ACTIVE" value="50" size="5"></label>
<label>最大空闲连接数 <input name="CACHE_REDIS_POOL_MAX_IDLE" value="30" size="5"></label>
<label>最大等待(毫秒) <input name="CACHE_REDIS_POOL_MAX_WAIT" value="1800" size="6"></label>
<label>借用时验证 <select name="CACHE_REDIS_POOL_TEST_ON_BORROW"><option value="false">否</option><option value="true">是</option></select></label>
<table id="hosts"><thead><tr><th>地址</th><th>端口</th><th>密码</th></tr></thead><tbody></tbody></table>
<button type="button" id="addHost">添加服务器</button>
</fieldset>
<fieldset><legend>自动清理</legend>
<label>方式 <select name="CACHE_CLEAR_JOB_TYPE_KEY"><option value="clear_job_disable">不清理</option><option value="interval">间隔</option><option value="fixed_time">定时</option></select></label>
<label>间隔(小时) <input name="CACHE_CLEAR_JOB_INTERVAL_TIME_VALUE_KEY" value="8" size="3"></label>
<label>时 <input name="CACHE_CLEAR_JOB_FIXED_HOUR_VALUE_KEY" value="23" size="3"></label>
<label>分 <input name="CACHE_CLEAR_JOB_FIXED_MINITE_VALUE_KEY" value="30" size="3"></label>
</fieldset>
</form>
<button id="test">测试连接</button> <button id="save">保存</button> <button id="clear">清除缓存</button> <span id="msg"></span>
<script>
(function () {
  var prefix = 'CACHE_REDIS_', keys = ['a1', 'B1', 'C1'], rows = 0;
  function addHost(ip, port, pass) {
    rows++;
    var tr = document.querySelector('#hosts tbody').insertRow();
    [['IP', ip], ['PORT', port], ['PASS', pass]].forEach(function (f) {
      var input = document.createElement('input');
      input.name = prefix + f[0] + '_KEY_' + rows;
      input.value = f[1] || '';
      if (f[0] === 'PASS') { input.type = 'password'; }
      tr.insertCell().appendChild(input);
    });
  }
  function params() {
    var o = form('config');
    Object.keys(o).forEach(function (k) {
      if (k.indexOf(prefix + 'PASS_KEY_') === 0) { o[k] = strEnc(o[k], keys[0], keys[1], keys[2]); }
    });
    return o;
  }
  function show(r) { document.getElementById('msg').textContent = r.status ? '成功' : '失败：' + r.msg; }
  post('/cacheconfig/loadCacheConfig').then(function (config) {
    Object.keys(config).forEach(function (k) {
      var field = document.querySelector('#config [name="' + k + '"]');
      if (field) { field.value = config[k]; }
    });
    (config[prefix + 'HOSTS_KEY'] || '').split(',').forEach(function (h) {
      if (h) { var p = h.split(':'); addHost(p[0], p[1], p[2]); }
    });
    if (!rows) { addHost('127.0.0.1', '6379', ''); }
  });
  document.getElementById('addHost').onclick = function () { addHost('', '', ''); };
  document.getElementById('test').onclick = function () { post('/cacheconfig/test', params()).then(show); };
  document.getElementById('save').onclick = function () { post('/cacheconfig/saveCacheConfig', params()).then(show); };
  document.getElementById('clear').onclick = function () { post('/cacheconfig/clearCache').then(show); };
})();
</script>
</@layout.page>
